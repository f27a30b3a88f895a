/*
 * Runs JobService jobs through PlayerTestRows.runJob and checks their effects in the shadowed
 * system services. The reminder test records an app use, runs the use-reminder update, finds the
 * alarm that repeats weekly and replays its saved intent to check the posted notification and its
 * channel. The backup test stores a channel whose only URL points at a closed local port and a
 * schedule carrying a backup media URI. It then runs that schedule's job, takes the player intent
 * AlarmService was started with, and feeds it to a RadioChannelPlayerService it builds itself.
 */
package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.radio.online.fm.am.internet.R;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.fragments.PlayerTestRows;
import app.providers.RadioChannelsProvider;
import app.receivers.ReminderNotifier;
import app.utils.AppSettings;
import d.sp.ProviderUris;

@RunWith(RobolectricTestRunner.class)
public class JobServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theReminderIsArmedAWeekAfterTheLastUseAndPostsItsNotification()
    {
        AppSettings.recordAppUse(app);
        PlayerTestRows.runJob(JobService.ServiceIntentBuilder.forUseReminderUpdate(app).build());

        ShadowAlarmManager.ScheduledAlarm weekly = null;
        for(ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // 604800000 ms is 7 * 24 * 3600000, one week. The last such alarm is kept; if there is
            // none, weekly stays null and the next line throws.
            weekly = alarm.interval == 604800000L ? alarm : weekly;
        }
        // The trigger time must equal the recorded last use plus exactly one week.
        assertEquals(AppSettings.getLastAppUse(app) + 604800000L, weekly.triggerAtTime);
        // Replays the intent wrapped in the alarm's PendingIntent as the job that posts the
        // reminder.
        PlayerTestRows.runJob(shadowOf(weekly.operation).getSavedIntent());

        final NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification is looked up by the tag JobService's class name + "$ReminderNotifier"
        // and id 0.
        final Notification reminder = shadowOf(nm).getNotification(JobService.class.getName() + "$ReminderNotifier", 0);
        assertEquals(app.getString(R.string.ps__remind_user_to_use_app, app.getString(R.string.app_name)),
                reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ReminderNotifier.CHANNEL_ID, reminder.getChannelId());
        // The channel must also be registered with NotificationManager, not merely named on the
        // notification.
        assertNotNull(nm.getNotificationChannel(reminder.getChannelId()));
    }

    @Test
    public void whenNoStreamIsLeftTheScheduledPlayFallsBackToTheBackupMusic()
    {
        final Uri backup = Uri.parse("content://com.android.providers.media.documents/document/audio%3A7");
        // Registers 1 << 16 = 65536 bytes under the backup URI, so opening it through the content
        // resolver yields data.
        shadowOf(app.getContentResolver()).registerInputStream(backup, new ByteArrayInputStream(new byte[1 << 16]));
        PlayerTestRows.insertChannel(app, 5, "Morning FM", 3, "Lyon");
        final ContentValues url = new ContentValues();
        url.put("channel_id", 5);
        url.put("item_order", 0);
        // The stream URL points at port 1 on the loopback address, which the test relies on to
        // fail, so no stream is left to play.
        url.put("url", "http://127.0.0.1:1/closed");
        app.getContentResolver().insert(ProviderUris.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.ChannelUrls.class), url);
        final ContentValues schedule = new ContentValues();
        schedule.put("channel_id", 5);
        schedule.put("time_in_day", 0);
        schedule.put("days_in_week", RadioChannelsProvider.Schedules.WHOLE_WEEK);
        schedule.put("backup_media_uri", backup.toString());
        final long id = ContentUris.parseId(app.getContentResolver().insert(
                ProviderUris.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.Schedules.class), schedule));

        // Runs the schedule's job directly by its id, so the schedule's time of day never has to
        // arrive.
        PlayerTestRows.runJob(JobService.ServiceIntentBuilder.forSchedule(app, id).build());
        // AlarmService is not run. The player intent is taken from its start intent's extra and
        // passed to a player built here.
        final Intent play = PlayerTestRows.nextStarted(app, AlarmService.class)
                .getParcelableExtra("d939f943-46d32abb-cf856e0f-52554e9d.AlarmService.PLAYER_SERVICE_INTENT");
        final RadioChannelPlayerService player = Robolectric.buildService(RadioChannelPlayerService.class, play).create().get();
        player.onStartCommand(play, 0, 1);

        // Waits until the last playing stream id becomes the channel id 5, which the test takes as
        // playback having started.
        PlayerTestRows.await(() -> AppSettings.getLastPlayingStreamId(app) == 5L);
        assertEquals(5L, AppSettings.getLastPlayingStreamId(app));
        // Pauses the player so its playback does not outlive the test.
        player.onStartCommand(RadioChannelPlayerService.PlayerIntentBuilder.newPauseIntent(app).build(), 0, 2);
    }
}
