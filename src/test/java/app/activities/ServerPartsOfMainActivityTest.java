/*
 * Starts ReplacementServer, binds the services and builds the main screen, then waits for what the
 * screen fetches from that server. waitFor polls because the server work finishes on other
 * threads. Each round idles the main looper for 20 ms and sleeps 20 ms, for up to 400 rounds,
 * about 16 s of real time, and then asserts the condition. Promo shows and clicks are counters in
 * the server's status JSON, compared against values read before the test so that counts from
 * earlier tests don't matter. The message tests wait for the notification, open
 * ActivityOfAppMessages from its intent, and count the downloader's log lines to tell when a later
 * download has ended.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import com.radio.online.fm.am.internet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.Callable;

import app.Host;
import app.ReplacementServer;
import app.app_messages.MessageProvider;
import app.app_messages.MessageProvider.MessagesContract;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import d.sp.ProviderUris;

/** What MainActivity shows from the replacement server: the promo card and the app messages. */
@RunWith(RobolectricTestRunner.class)
public class ServerPartsOfMainActivityTest
{
    private static MainActivity start() throws Exception
    {
        ReplacementServer.start();
        Host.createBoundServices(RadioChannelPlayerService.class, RadioChannelsUpdaterService.class);
        return Robolectric.buildActivity(MainActivity.class,
                new MainActivity.MainActivityIntentBuilder(RuntimeEnvironment.getApplication()).build()).setup().get();
    }

    private static void waitFor(final Callable<Boolean> condition) throws Exception
    {
        // Both steps are needed: idleFor runs tasks posted to the main looper, and the sleep gives
        // the background threads real time to deliver their results.
        for(int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a timeout fails here with the condition still
        // false.
        assertTrue(condition.call());
    }

    private static int promoEvents(final String event) throws Exception
    {
        // optInt returns 0 for a missing event, so a counter the server has not created yet reads
        // as zero.
        return ReplacementServer.status().getJSONObject("promo_events").optInt(event);
    }

    @Test
    public void promoCardShowsTheServersTextsAndItsClickIsTracked() throws Exception
    {
        // The baselines are taken before start because the server keeps counting across tests.
        final int shows = promoEvents("show");
        final int clicks = promoEvents("click");
        final MainActivity activity = start();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.d_cheap__fragment__cheap) != null);
        final View card = activity.getSupportFragmentManager().findFragmentById(R.id.d_cheap__fragment__cheap).getView();
        assertEquals("Alarm clock", ((TextView)card.findViewById(R.id.d_cheap__text__title)).getText().toString());
        assertEquals("Wake up to your station", ((TextView)card.findViewById(R.id.d_cheap__text__subtitle)).getText().toString());
        final TextView command = card.findViewById(R.id.d_cheap__cmd__main);
        assertEquals("Try it", command.getText().toString());
        // The show is reported asynchronously, so the test waits for the counter to rise instead
        // of reading it once.
        waitFor(() -> promoEvents("show") > shows);

        shadowOf(activity).clearNextStartedActivities();
        command.performClick();
        final Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().endsWith("/promo/page"));
        // The counter must rise by exactly one, so a click reported twice fails here.
        waitFor(() -> promoEvents("click") == clicks + 1);
    }

    @Test
    public void appMessageIsStoredNotifiedAndItsNotificationOpensItWhileUnread() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        final NotificationManager notifications = app.getSystemService(NotificationManager.class);
        final Intent tap = startAndAwaitTheNotification(notifications);

        // both messages are stored; only the one that is active now is notified
        try(Cursor c = app.getContentResolver().query(ProviderUris.getContentUri(app, MessageProvider.class, MessagesContract.class), null, null, null, null)) {
            assertEquals(2, c.getCount());
        }
        for(final Notification notified : shadowOf(notifications).getAllNotifications()) {
            assertEquals("New stations", notified.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
        // The screen opened from the notification's intent shows the active message and marks it
        // read, which the next build checks.
        final ActivityOfAppMessages tapped = Robolectric.buildActivity(ActivityOfAppMessages.class, tap).setup().get();
        assertEquals("New stations", ((TextView)tapped.findViewById(R.id.text__title)).getText().toString());
        assertEquals("12 stations from the Netherlands are here.", ((TextView)tapped.findViewById(R.id.text__message)).getText().toString());
        assertEquals("Got it", ((TextView)tapped.findViewById(R.id.button__ok)).getText().toString());
        // read now: a second tap opens nothing
        assertTrue(Robolectric.buildActivity(ActivityOfAppMessages.class, tap).setup().get().isFinishing());
    }

    @Test
    public void aReadMessageIsNotNotifiedAgainOnTheNextStart() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        final NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Robolectric.buildActivity(ActivityOfAppMessages.class, startAndAwaitTheNotification(notifications)).setup();
        // Notifications are cleared so that any notification seen after the next start comes from
        // that start.
        notifications.cancelAll();
        // A baseline of finished downloads, so the wait below ends when the new start's download
        // completes and not at once.
        final int downloads = finishedDownloads();

        start();
        waitFor(() -> finishedDownloads() > downloads);
        // The later download has finished without posting anything, because its message was
        // already read.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /**
     * Starts the main screen and waits for the message notification (BaseActivity downloads the messages 3 s
     * after the start); returns the intent a tap on it opens: on a device the one BaseActivity made before
     * the download, without the message.
     */
    private static Intent startAndAwaitTheNotification(final NotificationManager notifications) throws Exception
    {
        start();
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        final Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The PendingIntent's saved intent is copied, and replaceExtras with an empty Bundle drops
        // every extra while keeping the action, data and component.
        return new Intent(shadowOf(notification.contentIntent).getSavedIntent()).replaceExtras(new Bundle());
    }

    /** How many message downloads have ended (MessageDownloader logs each). */
    private static int finishedDownloads()
    {
        int n = 0;
        for(final ShadowLog.LogItem item : ShadowLog.getLogsForTag("dl-am::0.8.0+dl-app-messages")) {
            // Only entries that start with this text are counted; other lines under the same tag
            // are ignored.
            n += item.msg.startsWith("Showed notifications") ? 1 : 0;
        }
        return n;
    }
}
