/*
 * Tests how the main screen handles its launch intent, an internal broadcast and the options menu.
 * start binds the services, builds the activity through resume and idles the main looper so that
 * posted work runs. The tests then read the application shadow's queues of started services and
 * activities. They cover the broadcast asking to play a channel, the tab index extra both at
 * launch and through onNewIntent, and the menu items for sorting, audio effects and schedules.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.Host;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;
import broadcast.internal.BroadcastHelper;
import d.fad7.ActivityWithFragments;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * The extra key the intent builder writes the tab index under. Reading it back checks that the
     * activity's current intent changes, not only the pager.
     */
    private static final String TAB = "a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX";

    private static ActivityController<MainActivity> start(final Intent intent)
    {
        Host.createBoundServices(RadioChannelPlayerService.class, RadioChannelsUpdaterService.class);
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void channelTapBroadcastStartsThePlayer()
    {
        final Application app = RuntimeEnvironment.getApplication();
        start(new MainActivity.MainActivityIntentBuilder(app).build());
        // The queue is emptied so that the next started service is the one the broadcast causes.
        while(shadowOf(app).getNextStartedService() != null) {
            // the services the screen starts by itself (resume, jobs)
        }

        // Channel id 7 is sent in the broadcast and must come out unchanged as the player's
        // channel extra. The -1 default below would show a missing extra.
        BroadcastHelper.sendInternalBroadcast(app, new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", 7L));
        shadowOf(Looper.getMainLooper()).idle();

        final Intent play = shadowOf(app).getNextStartedService();
        assertEquals(RadioChannelPlayerService.ACTION_PLAY, play.getAction());
        assertEquals(7L, play.getLongExtra(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1L));
    }

    @Test
    public void tabIndexOfTheIntentSelectsTheTab()
    {
        final Application app = RuntimeEnvironment.getApplication();
        // Tab index 2 must select the third page of the pager, both there and in the intent the
        // activity keeps.
        final ActivityController<MainActivity> controller = start(new MainActivity.MainActivityIntentBuilder(app).setTabIndex(2).build());
        final MainActivity activity = controller.get();
        final ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, activity.getIntent().getIntExtra(TAB, -1));

        // singleTask: a notification's intent comes back through onNewIntent
        controller.newIntent(new MainActivity.MainActivityIntentBuilder(app).setTabIndex(0).build());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, activity.getIntent().getIntExtra(TAB, -1));
    }

    @Test
    public void menuReachesSortAudioEffectsAndSchedules()
    {
        final Application app = RuntimeEnvironment.getApplication();
        final MainActivity activity = start(new MainActivity.MainActivityIntentBuilder(app).build()).get();
        // the first start is counted, so the next SplashActivity start is not a first start
        assertEquals(1, AppSettings.getAppStartCount(app));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action__schedules).isVisible());

        // onOptionsItemSelected returns true for a handled item, and sorting by most listened is
        // stored as 1.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action__sort_by__most_listened)));
        assertEquals(1, AppSettings.getRadioChannelsSortBy(app));

        // Cleared so that the next started activity is the one the menu item opens.
        shadowOf(app).clearNextStartedActivities();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action__audio_effects));
        final Intent effects = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogWhenLargeActivity.class.getName(), effects.getComponent().getClassName());
        // The screen opens through DialogWhenLargeActivity with a list of fragments, and the
        // string form of the first entry names the fragment class.
        assertTrue(effects.getParcelableArrayListExtra(ActivityWithFragments.EXTRA_FRAGMENTS).get(0).toString().contains("AudioEffectsFragment"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action__schedules));
        final Intent schedules = shadowOf(app).getNextStartedActivity();
        assertTrue(schedules.getParcelableArrayListExtra(ActivityWithFragments.EXTRA_FRAGMENTS).get(0).toString().contains("SchedulesFragment"));
    }
}
