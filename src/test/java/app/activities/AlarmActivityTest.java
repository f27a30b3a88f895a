/*
 * Tests the alarm flow end to end. ring inserts a channel and a schedule, runs the jobs that arm
 * and fire its alarm, and then creates AlarmService from the intent that was recorded. It waits
 * for the ringtone, then builds AlarmActivity from the activity intent the service started. A
 * ShadowMediaPlayer create listener captures the service's player in ringtone, so ringing can poll
 * it from the test thread. Each test presses a button of the activity and hands the recorded
 * service commands over by hand, then checks the player intent, the schedule's enabled flag, and
 * that the ringing stops.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import java.util.Calendar;
import java.util.concurrent.locks.LockSupport;

import com.radio.online.fm.am.internet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.fragments.PlayerTestRows;
import app.providers.RadioChannelsProvider;
import app.providers.RadioChannelsProvider.Schedules;
import app.services.AlarmService;
import app.services.JobService;
import app.services.RadioChannelPlayerService;
import d.sp.ProviderUris;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest
{
    /**
     * The schedule's backup media; the tests only compare it with the player intent's extra.
     */
    private static final String BACKUP_MUSIC = "content://com.android.providers.media.documents/document/audio%3A7";
    /**
     * Set as the system alarm tone by ring, which also registers media info for it so the shadow
     * player can prepare it.
     */
    private static final Uri TONE = Uri.parse("content://media/internal/audio/media/1");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The last MediaPlayer created, set by the create listener in ring.
     */
    private MediaPlayer ringtone;
    private AlarmService alarms;

    /**
     * A schedule of channel 5 (stop after 30 min, backup music) is armed, its alarm fires and JobService runs it;
     * tone: the user's alarm tone, or null for none.
     */
    private AlarmActivity ring(final int daysInWeek, final Uri tone)
    {
        PlayerTestRows.insertChannel(app, 5, "Morning FM", 3, "Lyon");
        final ContentValues schedule = new ContentValues();
        schedule.put("channel_id", 5);
        // 8 * 3600000 ms is 8:00 in the day, and 1800000 ms below is 30 minutes.
        schedule.put("time_in_day", 8 * 3600000);
        // A set of weekday bits from Schedules.getCalendarDayToBits; the tests pass 0, no day, for
        // a one-shot schedule.
        schedule.put("days_in_week", daysInWeek);
        schedule.put("stop_after", 1800000);
        schedule.put("backup_media_uri", BACKUP_MUSIC);
        final long id = ContentUris.parseId(app.getContentResolver().insert(
                ProviderUris.getContentUri(app, RadioChannelsProvider.class, Schedules.class), schedule));
        PlayerTestRows.runJob(JobService.ServiceIntentBuilder.forSchedulesUpdate(app).build());
        PlayerTestRows.runJob(PlayerTestRows.fireAlarmOfSchedule(app, id));
        // Pending writes are run only for a one-shot schedule, so its enabled flag reads 0
        // afterwards.
        if(daysInWeek == 0) {
            PlayerTestRows.runNextWrites(app);
        }

        if(tone != null) {
            Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, tone.toString());
            // MediaInfo(60000, 0) gives the tone a 60 s duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // The listener is set before the service is created so that the service's player is the
        // one captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ringtone = player);
        final Intent alarm = PlayerTestRows.nextStarted(app, AlarmService.class);
        alarms = Robolectric.buildService(AlarmService.class, alarm).create().get();
        // Robolectric records starts but does not deliver them, so onStartCommand is called by
        // hand.
        alarms.onStartCommand(alarm, 0, 1);

        // create's player comes prepared: it rings with the main looper (where a prepared event goes) still paused;
        // without a tone a second passes, in which the alarm must not end
        for(int i = 0; i < (tone != null ? 250 : 50) && !ringing(); i++) {
            LockSupport.parkNanos(20_000_000L);
        }
        assertEquals(tone != null, ringing());
        PlayerTestRows.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(tone != null, ringing() && ringtone.isLooping());
        // The service went foreground with notification 4.
        assertEquals(4, shadowOf(alarms).getLastForegroundNotificationId());
        return Robolectric.buildActivity(AlarmActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private boolean ringing()
    {
        return ringtone != null && ringtone.isPlaying();
    }

    /** The activity's cancel reaches the ringing service. */
    private void cancelReachesTheService(final Intent cancel)
    {
        // Cancel must be aimed at AlarmService explicitly.
        assertEquals(AlarmService.class.getName(), cancel.getComponent().getClassName());
        alarms.onStartCommand(cancel, 0, 2);
        PlayerTestRows.await(() -> shadowOf(alarms).isForegroundStopped());
        // END is the state after release(), so the player was released, not only stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtone).getState());
    }

    @Test
    public void aDueScheduleRingsAndPlayStartsTheChannelWithTheStopTime()
    {
        final Calendar today = Calendar.getInstance();
        // Today's weekday bit makes the schedule due today.
        final AlarmActivity activity = ring(Schedules.getCalendarDayToBits().get(today.get(Calendar.DAY_OF_WEEK)), TONE);
        assertEquals("Morning FM", ((TextView) activity.findViewById(R.id.text__title)).getText().toString());

        activity.findViewById(R.id.button__play).performClick();

        final Intent play = shadowOf(app).getNextStartedService();
        assertEquals(RadioChannelPlayerService.class.getName(), play.getComponent().getClassName());
        assertEquals(5L, play.getLongExtra(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1L));
        // The extra holds an epoch time in ms; subtracting now leaves the time still to run.
        final long stopIn = play.getLongExtra(RadioChannelPlayerService.EXTRA_STOP_TIME, 0) - System.currentTimeMillis();
        // 30 minutes from the ring; the test itself takes seconds
        assertTrue(stopIn > 1740000 && stopIn <= 1800000);
        assertEquals(Uri.parse(BACKUP_MUSIC), play.getParcelableExtra(RadioChannelPlayerService.EXTRA_BACKUP_MEDIA_URI));
        // A repeating schedule stays enabled after ringing.
        assertEquals(1, PlayerTestRows.scheduleValue(app, "enabled"));
        // After the player intent, the next recorded start is the activity's cancel.
        cancelReachesTheService(shadowOf(app).getNextStartedService());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aOneShotScheduleIsDisabledAndDismissOnlyStopsTheRinging()
    {
        final AlarmActivity activity = ring(0, TONE);
        assertEquals(0, PlayerTestRows.scheduleValue(app, "enabled"));

        activity.findViewById(R.id.button__dismiss).performClick();

        cancelReachesTheService(shadowOf(app).getNextStartedService());
        // Dismiss starts the cancel and nothing else, so no player intent follows it.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAnAlarmToneTheAlarmStaysSilentUntilDismissed()
    {
        final AlarmActivity activity = ring(0, null);
        // With no tone the service stays in the foreground until it is dismissed.
        assertFalse(shadowOf(alarms).isForegroundStopped());

        activity.findViewById(R.id.button__dismiss).performClick();

        // There is no ringtone whose END state could be checked, so the cancel is delivered here
        // without cancelReachesTheService.
        alarms.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        PlayerTestRows.await(() -> shadowOf(alarms).isForegroundStopped());
        assertTrue(shadowOf(alarms).isForegroundStopped());
    }
}
