/*
 * Runs two services under Robolectric through one helper. The helper builds the service from a
 * command intent and registers a recording client on the binder the service returns. It then
 * starts the command, waits up to five seconds for the client to see busy and then idle, and
 * checks that the service stopped itself. One test expects a volume-up command to raise the music
 * stream by one step, with the idle report coming from a thread other than the main looper's. The
 * other expects a notify command to post its notification under id 7 and to send its attached
 * pending intent as a broadcast.
 */
package d.wls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Message;

import app.intent.IntentBuilder;
import app.services.MediaVolumeUpdaterService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BaseNotifServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A client bound through IWakeLockService, recording the states pushed to it and the thread
     * that reported idle after the command.
     */
    private static final class Client extends IWakeLockCallback.CallbackStub {
        /**
         * Synchronized because states are added on whatever thread reports them, which the second
         * check below shows is not the main thread, while the test thread reads the list after the
         * latch opens.
         */
        final List<Integer> states = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch idle = new CountDownLatch(1);
        volatile Thread idleThread;

        @Override
        public void onMessage(Message message) {
        }

        @Override
        public void onStateChanged(int state) {
            states.add(state);
            // A -1 only counts as idle once a -2 has been seen, so the first -1, which the
            // expected list shows arrives before any -2, does not release the latch.
            if (state == -1 && states.contains(-2)) {
                idleThread = Thread.currentThread();
                idle.countDown();
            }
        }
    }

    /** Binds a client, starts the command and waits until the service reports idle again. */
    private static <T extends Service> Client runCommand(Class<T> cls, Intent command) throws Exception {
        final ServiceController<T> controller = Robolectric.buildService(cls, command).create();
        final Client client = new Client();
        // The client is registered before startCommand, so it sees every state the command
        // produces; onBind is called directly on the created service and wrapped with asInterface.
        IWakeLockService.WakeLockStub.asInterface(controller.get().onBind(command)).register(client);
        controller.startCommand(0, 1);
        assertTrue(client.idle.await(5, TimeUnit.SECONDS));
        // The latch only shows the idle report, so idling the main looper runs the work still
        // queued there before isStoppedBySelf is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        return client;
    }

    @Test
    public void taskRunsOffMainThreadWhileBoundClientSeesBusyThenIdle() throws Exception {
        final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 3, so the expected 4 shows exactly one step up.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        final Client client = runCommand(MediaVolumeUpdaterService.class,
                MediaVolumeUpdaterService.VolumeActionBuilder.forVolumeUp(app).build());

        // Expects idle before the command, busy while it runs, then idle again, and no other
        // state.
        assertEquals(Arrays.asList(-1, -2, -1), client.states);
        assertNotSame(Looper.getMainLooper().getThread(), client.idleThread);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void startedCommandFinishesAndFiresItsPostPendingIntents() throws Exception {
        final Notification notification = new Notification.Builder(app, "test")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build();
        final PendingIntent post = PendingIntent.getBroadcast(app, 0, new Intent("test.POST"),
                IntentBuilder.fix_pending_intent_flags(0));
        final Intent command = NotifService.NotifBuilder.ofNotify(app, notification, 7)
                .addPostPendingIntents(post).build();

        runCommand(NotifService.class, command);

        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up in the shadow manager by the id 7 that was given to
        // ofNotify.
        assertNotNull(shadowOf(nm).getNotification(7));
        // The first broadcast the shadow application recorded must be the post intent added to the
        // command.
        assertEquals("test.POST", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
