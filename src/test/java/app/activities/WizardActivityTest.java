/*
 * Tests the wizard's country page against ReplacementServer, which is started before each test.
 * countryPage opens the wizard, presses forward and polls, with up to 500 rounds of 20 ms looper
 * time plus a 20 ms sleep, until the CountrySelectorFragment's RecyclerView has an adapter. It
 * then idles 100 ms more so the items are bound. The tests check which countries are listed and in
 * what order, that a recreated screen still loads its list, the fallback to
 * RadioWebService.CHANNELS when the host can't be reached, and what OK saves and starts.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.radio.online.fm.am.internet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import app.ReplacementServer;
import app.services.RadioChannelsUpdaterService;
import app.services.RadioWebService;
import app.utils.AppSettings;

/** The wizard's country page against the replacement server (GB detected; DE 45, GB 41, NL 12 stations). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class WizardActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by countryPage so that a test can press OK on the same screen after the list has loaded.
     */
    private WizardActivity wizard;

    @Before
    public void startServer() throws Exception
    {
        ReplacementServer.start();
    }

    /** Opens the wizard, goes to the country page and waits for its list. */
    private RecyclerView countryPage() throws Exception
    {
        return countryPage(Robolectric.buildActivity(WizardActivity.class).setup().get());
    }

    private RecyclerView countryPage(WizardActivity screen) throws Exception
    {
        wizard = screen;
        wizard.findViewById(R.id.button__go_forward).performClick();
        RecyclerView list = null;
        // The loop stops once a list exists and has an adapter. After 500 rounds without one, it
        // returns null or a list without an adapter, and the test fails when it uses it.
        for (int i = 0; i < 500 && (list == null || list.getAdapter() == null); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (Fragment fragment : wizard.getSupportFragmentManager().getFragments())
                if (fragment instanceof WizardActivity.CountrySelectorFragment && fragment.getView() != null)
                    list = fragment.getView().findViewById(R.id.fad7_f5f48ccd__recycler_view);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list;
    }

    @Test
    public void countryPageListsTheServersCountriesWithFortyStationsDetectedFirst() throws Exception
    {
        final RecyclerView.Adapter<?> countries = countryPage().getAdapter();
        assertEquals(2, countries.getItemCount());
        // Item ids are the hash codes of the country codes, so the order is GB first, then DE. NL,
        // with the fewest stations, is not listed at all.
        assertEquals("GB".hashCode(), countries.getItemId(0));
        assertEquals("DE".hashCode(), countries.getItemId(1));
    }

    @Test
    public void aScreenTurnedWhileTheListLoadsShowsTheList() throws Exception
    {
        // the first page's list starts loading at creation; the turn destroys its fragment
        final RecyclerView.Adapter<?> countries = countryPage(Robolectric.buildActivity(WizardActivity.class).setup().recreate().get()).getAdapter();
        assertEquals(2, countries.getItemCount());
    }

    @Test
    public void withTheServerDownTheBuiltInListIsShown() throws Exception
    {
        // Nothing listens on 127.0.0.2: the server and the country-code endpoint are out of reach
        final String host = System.getProperty("radio.server.host");
        System.setProperty("radio.server.host", "127.0.0.2");
        try
        {
            assertEquals(RadioWebService.CHANNELS.size(), countryPage().getAdapter().getItemCount());
        }
        finally
        {
            System.setProperty("radio.server.host", host);
        }
    }

    @Test
    public void okSavesTheCountryStartsTheDownloadAndOpensTheMainScreen() throws Exception
    {
        // Position 1 is DE, given the order the first test checks.
        countryPage().findViewHolderForAdapterPosition(1).itemView.performClick();
        wizard.findViewById(R.id.button__ok).performClick();

        assertEquals("DE", AppSettings.getWebServiceCountryCode(app));
        Intent started;
        // Other service starts are skipped until the update-all-regions action. If the queue
        // empties first, started is null and the check below fails.
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !RadioChannelsUpdaterService.updateAllRegionsAction.equals(started.getAction()))
        {
            // the services the screens start by themselves
        }
        assertEquals(RadioChannelsUpdaterService.updateAllRegionsAction, started.getAction());
        // the first download fetches the channels of every region
        assertTrue(started.getBooleanExtra(RadioChannelsUpdaterService.updateAllRegionsAtOnceExtra, false));
        // After the download request, the main screen is the next activity started.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
