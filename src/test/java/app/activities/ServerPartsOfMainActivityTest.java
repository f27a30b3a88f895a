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
        for(int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    private static int promoEvents(final String event) throws Exception
    {
        return ReplacementServer.status().getJSONObject("promo_events").optInt(event);
    }

    @Test
    public void promoCardShowsTheServersTextsAndItsClickIsTracked() throws Exception
    {
        final int shows = promoEvents("show");
        final int clicks = promoEvents("click");
        final MainActivity activity = start();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.d_cheap__fragment__cheap) != null);
        final View card = activity.getSupportFragmentManager().findFragmentById(R.id.d_cheap__fragment__cheap).getView();
        assertEquals("Alarm clock", ((TextView)card.findViewById(R.id.d_cheap__text__title)).getText().toString());
        assertEquals("Wake up to your station", ((TextView)card.findViewById(R.id.d_cheap__text__subtitle)).getText().toString());
        final TextView command = card.findViewById(R.id.d_cheap__cmd__main);
        assertEquals("Try it", command.getText().toString());
        waitFor(() -> promoEvents("show") > shows);

        shadowOf(activity).clearNextStartedActivities();
        command.performClick();
        final Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().endsWith("/promo/page"));
        waitFor(() -> promoEvents("click") == clicks + 1);
    }

    @Test
    public void appMessageIsStoredNotifiedAndShown() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        start();
        final NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // BaseActivity downloads the messages 3 s after the start
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());

        // both messages are stored; only the one that is active now is notified
        try(Cursor c = app.getContentResolver().query(ProviderUris.getContentUri(app, MessageProvider.class, MessagesContract.class), null, null, null, null)) {
            assertEquals(2, c.getCount());
        }
        for(final Notification notified : shadowOf(notifications).getAllNotifications()) {
            assertEquals("New stations", notified.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
        final Notification notification = shadowOf(notifications).getAllNotifications().get(0);

        // the screen the downloader opens with the message
        Intent opened;
        while((opened = shadowOf(app).getNextStartedActivity()) != null && !opened.getComponent().getClassName().equals(ActivityOfAppMessages.class.getName())) {
            // other screens
        }
        final ActivityOfAppMessages shown = Robolectric.buildActivity(ActivityOfAppMessages.class, opened).setup().get();
        assertEquals("Got it", ((TextView)shown.findViewById(R.id.button__ok)).getText().toString());

        // a tap on the notification: on a device its intent is the one BaseActivity made before the download,
        // without the message
        final Intent tap = new Intent(shadowOf(notification.contentIntent).getSavedIntent()).replaceExtras(new Bundle());
        final ActivityOfAppMessages tapped = Robolectric.buildActivity(ActivityOfAppMessages.class, tap).setup().get();
        assertEquals("New stations", ((TextView)tapped.findViewById(R.id.text__title)).getText().toString());
        assertEquals("12 stations from the Netherlands are here.", ((TextView)tapped.findViewById(R.id.text__message)).getText().toString());
    }
}
