/*
 * Tests ScheduleItemFragment's weekday labels and the whole path of a new schedule.
 * startNewSchedule starts the editor activity, then a channel picker result and a time are
 * entered. Saving queues a provider write and a JobService schedules update. Running that update
 * sets an exact alarm at the next occurrence of the chosen time.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import com.radio.online.fm.am.internet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.activities.DialogWhenLargeActivity;
import app.providers.RadioChannelsProvider;
import app.providers.RadioChannelsProvider.Schedules;
import app.services.JobService;
import app.utils.TimeFormatter;
import d.sp.ProviderUris;

@RunWith(RobolectricTestRunner.class)
public class ScheduleItemFragmentTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void daysAreLabelledByTheirOwnBits()
    {
        // Each day's label comes from its own bit, listed in week order starting from Monday,
        // whatever other bits are set.
        assertEquals("Mon, Thu, Sun", ScheduleItemFragment.formatDaysInWeek(Schedules.MONDAY | Schedules.THURSDAY | Schedules.SUNDAY).toString());
        assertEquals("Tue, Wed, Fri, Sat", ScheduleItemFragment.formatDaysInWeek(Schedules.TUESDAY | Schedules.WEDNESDAY | Schedules.FRIDAY | Schedules.SATURDAY).toString());
        // With no days set, the result is null, not an empty string.
        assertNull(ScheduleItemFragment.formatDaysInWeek(0));
    }

    @Test
    public void savingANewScheduleStoresItAndReArmsTheAlarms()
    {
        PlayerTestRows.insertChannel(app, 5, "Jazz FM", 3, "Lyon");
        ScheduleItemFragment.startNewSchedule(app);
        // The editor is built from the intent that startNewSchedule started, so it gets the same
        // extras the app sends.
        final FragmentActivity editor = Robolectric.buildActivity(DialogWhenLargeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        final ScheduleItemFragment fragment = (ScheduleItemFragment) editor.getSupportFragmentManager().findFragmentById(R.id.fad7_f5f48ccd__fragment_container);

        // the channel picker answers with the channel's item URI
        fragment.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(
                ProviderUris.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class), 5)));
        final TimePicker picker = editor.findViewById(R.id.fragment__schedule_item__time_picker);
        picker.setHour(7);
        picker.setMinute(45);
        final TextView channel = editor.findViewById(R.id.fragment__schedule_item__text__radio_channel);
        // Waits until the picked channel has loaded and its name is shown before saving.
        PlayerTestRows.await(() -> "Jazz FM".contentEquals(channel.getText()));
        shadowOf(editor).clickMenuItem(R.id.action__save);
        // Save only queues the write; running it here stores the row that is read back below.
        PlayerTestRows.runNextWrites(app);

        assertEquals(5, PlayerTestRows.scheduleValue(app, "channel_id"));
        // 07:45 as milliseconds of the day: 25200000 + 2700000 = 27900000.
        assertEquals(7 * 3600000 + 45 * 60000, PlayerTestRows.scheduleValue(app, "time_in_day"));
        // The days were never touched, so the stored value is WHOLE_WEEK.
        assertEquals(Schedules.WHOLE_WEEK, PlayerTestRows.scheduleValue(app, "days_in_week"));
        assertEquals(1, PlayerTestRows.scheduleValue(app, "enabled"));
        assertTrue(editor.isFinishing());
        // runNextWrites consumed the queue up to the write batch, so the next started service is
        // the schedules update.
        final Intent update = shadowOf(app).getNextStartedService();
        assertEquals(JobService.ServiceIntentBuilder.forSchedulesUpdate(app).build().getAction(), update.getAction());

        // the update sets the schedule's exact alarm at the next 07:45
        PlayerTestRows.runJob(update);
        final long at = PlayerTestRows.alarmOfSchedule(app, PlayerTestRows.scheduleValue(app, "_id")).triggerAtTime;
        // The alarm's time since local midnight, taken modulo one day, must be 27900000 (07:45)
        // whichever day the alarm falls on.
        assertEquals(7 * 3600000 + 45 * 60000, (at - TimeFormatter.getMidnightCalendar().getTimeInMillis()) % 86400000);
        // The alarm also lies within the next 24 hours, so it is the next 07:45 and not a later
        // one.
        assertTrue(at > System.currentTimeMillis() && at <= System.currentTimeMillis() + 86400000);
    }
}
