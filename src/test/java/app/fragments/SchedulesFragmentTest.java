/*
 * Tests the schedules screen under Robolectric. Each test seeds channel and schedule rows through
 * PlayerTestRows, then opens the screen with showSchedules. That helper sets the
 * battery-optimization exemption first and then builds the activity from the intent that
 * SchedulesFragment.showSchedules started. The tests check the row texts, the ad slot, the
 * schedules-update service start after a row is switched off or deleted, and the exemption notice.
 * A click's database write is drained with runNextWrites before the stored values or the started
 * services are read, and the alarm jobs run by hand with runJob.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.radio.online.fm.am.internet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.activities.DialogWhenLargeActivity;
import app.providers.RadioChannelsProvider.Schedules;
import app.services.AlarmService;
import app.services.JobService;

@RunWith(RobolectricTestRunner.class)
public class SchedulesFragmentTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The exemption flag is set before the screen opens, so the screen finds it when it loads.
     * SchedulesFragment.showSchedules only records a start on the shadow application, so the
     * activity is built from the next started intent and run through setup.
     */
    private FragmentActivity showSchedules(final boolean exempt)
    {
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), exempt);
        SchedulesFragment.showSchedules(app);
        return Robolectric.buildActivity(DialogWhenLargeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private View firstRow(final FragmentActivity activity)
    {
        final RecyclerView list = activity.findViewById(R.id.fad7_f5f48ccd__recycler_view);
        // Waits until at least one row is bound, because the list may still be empty when setup
        // returns and getChildAt(0) would then give null.
        PlayerTestRows.await(() -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    @Test
    public void rowShowsTheChannelTimeAndDays()
    {
        PlayerTestRows.insertChannel(app, 5, "Jazz FM", 3, "Lyon");
        // The time in day is milliseconds after midnight: 8 * 3600000 + 30 * 60000 = 30600000,
        // which the row shows as a time starting with 8:30. The day flags are OR-ed bits, so
        // MONDAY | WEDNESDAY must be rendered as "Mon, Wed".
        PlayerTestRows.insertSchedule(app, 5, 8 * 3600000 + 30 * 60000, Schedules.MONDAY | Schedules.WEDNESDAY);
        final View row = firstRow(showSchedules(true));

        assertEquals("Jazz FM", ((TextView) row.findViewById(R.id.fragment__schedules__list_item__schedule__text__title)).getText().toString());
        // startsWith accepts whatever the time format puts after the hours and minutes.
        assertTrue(((TextView) row.findViewById(R.id.fragment__schedules__list_item__schedule__text__time_in_day)).getText().toString().startsWith("8:30"));
        assertEquals("Mon, Wed", ((TextView) row.findViewById(R.id.fragment__schedules__list_item__schedule__text__days_in_week)).getText().toString());
    }

    @Test
    public void withoutSchedulesTheAdSlotIsHidden()
    {
        final View ads = showSchedules(true).findViewById(R.id.fragment__ads);
        // With no schedule rows the ad slot must end up GONE. The wait covers the check running
        // after setup has returned.
        PlayerTestRows.await(() -> ads.getVisibility() == View.GONE);
        assertEquals(View.GONE, ads.getVisibility());
    }

    @Test
    public void switchingAScheduleOffReArmsAndItsAlarmNoLongerRings()
    {
        PlayerTestRows.insertChannel(app, 5, "Jazz FM", 3, "Lyon");
        PlayerTestRows.insertSchedule(app, 5, 8 * 3600000, Schedules.WHOLE_WEEK);
        // Runs the schedules update once before the switch, so the alarm the later check fires has
        // been armed while the schedule was still on.
        PlayerTestRows.runJob(JobService.ServiceIntentBuilder.forSchedulesUpdate(app).build());
        final View row = firstRow(showSchedules(true));

        row.findViewById(R.id.fragment__schedules__list_item__schedule__switch__enabled).performClick();
        // The switch's write takes effect only once pending writes are drained. After that the
        // row's enabled column must read 0, and a schedules-update intent must have been started.
        PlayerTestRows.runNextWrites(app);
        assertEquals(0, PlayerTestRows.scheduleValue(app, "enabled"));
        final Intent update = shadowOf(app).getNextStartedService();
        assertEquals(JobService.ServiceIntentBuilder.forSchedulesUpdate(app).build().getAction(), update.getAction());
        // Running that started update re-arms the alarms after the schedule has been disabled.
        PlayerTestRows.runJob(update);

        // Fires the alarm for the stored schedule id. No AlarmService start may follow, because
        // the schedule is off.
        PlayerTestRows.runJob(PlayerTestRows.fireAlarmOfSchedule(app, PlayerTestRows.scheduleValue(app, "_id")));
        assertNull(PlayerTestRows.nextStarted(app, AlarmService.class));
    }

    @Test
    public void deleteInTheRowMenuRemovesTheScheduleAndReArms()
    {
        PlayerTestRows.insertChannel(app, 5, "Jazz FM", 3, "Lyon");
        PlayerTestRows.insertSchedule(app, 5, 8 * 3600000, Schedules.WHOLE_WEEK);
        final FragmentActivity activity = showSchedules(true);
        firstRow(activity).findViewById(R.id.fragment__schedules__list_item__schedule__image__menu).performClick();
        final ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Position 0 clicks the popup menu's first entry, which this test expects to delete the
        // row.
        menu.performItemClick(null, 0, 0);
        PlayerTestRows.runNextWrites(app);
        assertEquals(JobService.ServiceIntentBuilder.forSchedulesUpdate(app).build().getAction(), shadowOf(app).getNextStartedService().getAction());

        final RecyclerView list = activity.findViewById(R.id.fad7_f5f48ccd__recycler_view);
        // The removed row leaves the list only after the list reloads, so the test waits until no
        // child views remain.
        PlayerTestRows.await(() -> list.getChildCount() == 0);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void withoutTheBatteryExemptionTheNoticeAsksForIt()
    {
        final FragmentActivity activity = showSchedules(false);
        // Idling lets the screen act on the missing exemption before visibilities are read: the
        // content must be GONE and the warning visible.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, activity.findViewById(R.id.content).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.battery_optimization_warning).getVisibility());
        // The warning's button must open the system request to ignore battery optimizations.
        activity.findViewById(R.id.button__battery_optimization).performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
