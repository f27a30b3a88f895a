/*
 * Builds the main screen with its services bound and returns it once the main looper is idle. The
 * tests then read the options menu from the activity shadow and select items directly with
 * RoboMenuItem. Car mode is visible and opens CarModeActivity. The pro entry is hidden, but
 * selecting it still opens a subscription dialog whose buy button ends in an error toast, with no
 * subscription saved and ads still on.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.Menu;

import com.radio.online.fm.am.internet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import app.Host;
import app.fragments.SubscriptionFragment;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;

/** The menu entries BaseActivity handles, as MainActivity shows them. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuEntriesTest
{
    /**
     * Each test gets a fresh Application from Robolectric, so settings written in one test do not
     * reach the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity start()
    {
        Host.createBoundServices(RadioChannelPlayerService.class, RadioChannelsUpdaterService.class);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, new MainActivity.MainActivityIntentBuilder(app).build()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void carModeIsOfferedAndTheProRewardedAndShareEntriesAreNot()
    {
        final MainActivity main = start();
        final Menu menu = shadowOf(main).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action__car_mode).isVisible());
        assertFalse(menu.findItem(R.id.action__subscribe_to_pro_version).isVisible());
        // The rewarded-video entry is missing from the menu, so findItem returns null. The items
        // above exist but are invisible.
        assertNull(menu.findItem(R.id.action__no_ads_rewarded_video));
        assertFalse(menu.findItem(R.id.action__share_db_files).isVisible());

        shadowOf(app).clearNextStartedActivities();
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.action__car_mode)));
        assertEquals(CarModeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void proDialogOpensButThePurchaseStaysUnavailable()
    {
        final MainActivity main = start();
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.action__subscribe_to_pro_version)));
        shadowOf(Looper.getMainLooper()).idle();
        // The last SubscriptionFragment in the list is kept. If none is found, dialog stays null
        // and the click below throws.
        SubscriptionFragment dialog = null;
        for(androidx.fragment.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            dialog = fragment instanceof SubscriptionFragment ? (SubscriptionFragment)fragment : dialog;
        }
        // The buy click must produce the generic error toast and leave no subscription saved, with
        // ads still shown.
        dialog.requireView().findViewById(R.id.cmd__buy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.msg__unknown_error_try_again), ShadowToast.getTextOfLatestToast());
        assertFalse(AppSettings.hasSubscription(app));
        assertTrue(AppSettings.AdsSettings.shouldShowAds(app));
    }
}
