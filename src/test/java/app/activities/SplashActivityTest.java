/*
 * Tests where a launcher start of SplashActivity leads. launch builds the splash from the
 * package's launch intent and returns the activity it started. With nothing saved, the wizard
 * opens on its welcome page. With a country code saved and the wizard marked as shown, the main
 * screen opens on tab 0 with the regions fragment present.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.radio.online.fm.am.internet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.fragments.RadioRegionsFragment;
import app.Host;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launch()
    {
        // Built from getLaunchIntentForPackage so that the splash receives the same intent as a
        // tap on the launcher icon.
        Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Pops the next started activity; it is null if the splash started none.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstStartOpensTheWizardOnItsWelcomePage()
    {
        final Intent next = launch();
        assertEquals(WizardActivity.class.getName(), next.getComponent().getClassName());
        final WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, next).setup().get();
        final ViewPager pager = wizard.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        // Index 0 of the fragment list is the first page the pager created.
        assertTrue(wizard.getSupportFragmentManager().getFragments().get(0) instanceof WizardActivity.WelcomeFragment);
    }

    @Test
    public void withACountrySavedAStartOpensTheBrowseTabWithTheRegions()
    {
        AppSettings.setWebServiceCountryCode(app, "DE");
        // Both settings are set together; this test covers only the case where both hold.
        AppSettings.setWizardShown(app, true);
        final Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The services must be registered before MainActivity is built from the splash's intent.
        Host.createBoundServices(RadioChannelPlayerService.class, RadioChannelsUpdaterService.class);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, main.<ViewPager>findViewById(R.id.pager).getCurrentItem());
        assertNotNull(Host.find(main.getSupportFragmentManager(), RadioRegionsFragment.class));
    }
}
