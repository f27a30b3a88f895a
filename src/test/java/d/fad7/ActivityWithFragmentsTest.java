/*
 * Exercises ActivityWithFragments as built by its ActivityBuilder. The tests cover the fragment
 * and title it shows, home-as-up handling, a toolbar taking the action bar's place under a theme
 * without one, and switching the action bar off. Robolectric records activities started through
 * the builder rather than launching them. startFromApp therefore takes the recorded intent and
 * runs the activity's setup with it.
 */
package d.fad7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.radio.online.fm.am.internet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.fragments.SplashFragment;

@RunWith(RobolectricTestRunner.class)
public class ActivityWithFragmentsTest
{
    /**
     * The builder starts from the application context. The recorded intent, with whatever flags
     * prepare added, is then used to build the activity and run create, start and resume.
     */
    private static ActivityController<ActivityWithFragments> startFromApp(final ActivityWithFragments.ActivityBuilder builder)
    {
        builder.start();
        final Application app = RuntimeEnvironment.getApplication();
        final Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityWithFragments.class, started).setup();
    }

    @Test
    public void builtActivityShowsItsFragmentAndTitle()
    {
        final Application app = RuntimeEnvironment.getApplication();
        final ActivityWithFragments activity = startFromApp(new ActivityWithFragments.ActivityBuilder(app, ActivityWithFragments.class)
            .prepare()
            .setFragment(SplashFragment.class)
            .setTitle(R.string.text__equalizer)).get();
        // Lets the fragment transaction commit before the container is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fad7_f5f48ccd__fragment_container) instanceof SplashFragment);
        assertEquals(app.getString(R.string.text__equalizer), activity.getSupportActionBar().getTitle().toString());
        final RecyclerView list = activity.findViewById(R.id.fad7_f5f48ccd__recycler_view);
        // Expects exactly three items in the activity's recycler view with this setup.
        assertEquals(3, list.getAdapter().getItemCount());
        // started outside an activity, so prepare() gave it a task of its own
        assertNotEquals(0, activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void homeAsUpFinishes()
    {
        final ActivityWithFragments activity = startFromApp(new ActivityWithFragments.ActivityBuilder(RuntimeEnvironment.getApplication(), ActivityWithFragments.class)
            .prepare()
            .setDisplayHomeAsUpEnabled(true)).get();

        // A menu item with the home id is what the up arrow delivers.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        assertTrue(activity.isFinishing());
    }

    @Test
    public void toolbarBecomesActionBarUnderThemeWithoutOne()
    {
        // Built but not started, so neither prepare nor FLAG_ACTIVITY_NEW_TASK is involved.
        final Intent intent = new ActivityWithFragments.ActivityBuilder(RuntimeEnvironment.getApplication(), ActivityWithFragments.class)
            .setTitle(R.string.text__rate_us)
            .build();
        final ActivityController<ActivityWithFragments> controller = Robolectric.buildActivity(ActivityWithFragments.class, intent);
        // The theme is set on the created but not yet set-up activity, so it is in place before
        // onCreate builds the layout.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        final ActivityWithFragments activity = controller.setup().get();

        final Toolbar toolbar = activity.findViewById(R.id.fad7_f5f48ccd__toolbar);
        // The theme provides no action bar, so the toolbar is shown and carries the builder's
        // title.
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(activity.getString(R.string.text__rate_us), toolbar.getTitle().toString());
    }

    @Test
    public void disabledActionBarLeavesNone()
    {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityWithFragments.class);
        final ActivityController<ActivityWithFragments> controller = Robolectric.buildActivity(ActivityWithFragments.class, intent);
        // Options are changed before setup, so onCreate already sees the action bar disabled.
        controller.get().getOptions().setActionBarEnabled(false);
        final ActivityWithFragments activity = controller.setup().get();

        assertNull(activity.getSupportActionBar());
    }
}
