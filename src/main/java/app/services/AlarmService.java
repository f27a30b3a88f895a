/*
 * Rings an alarm from a foreground service. An ALARM start command submits an AlarmTask. The task
 * raises the music volume, starts an optional icon fetch, posts a foreground notification and
 * starts AlarmActivity. It then loops the default alarm tone until cancelled, interrupted or five
 * minutes pass. A CANCEL_ALARM command cancels the task held in currentAlarm. AlarmIntentBuilder
 * makes both kinds of start intent, carrying the extras the task reads.
 */
package app.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import app.activities.AlarmActivity;
import app.utils.AudioUtils;
import app.utils.SafeRunner;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.radio.online.fm.am.internet.R;

import d.fad7.ActivityWithFragments;
import d.wls.BaseNotifService;
import d.wls.CancelableTask;
import d.wls.IntentTask;

import app.intent.IntentBuilder;

import java.util.concurrent.atomic.AtomicReference;

public final class AlarmService extends BaseNotifService {

    /**
     * A null intent and unknown actions go to the base class. Both known actions return
     * START_NOT_STICKY, so a killed service is not recreated to redeliver them.
     */
    @Override
    public int onStartCommand(@Nullable final Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        final String action = intent.getAction();

        if ("d939f943-46d32abb-cf856e0f-52554e9d.AlarmService.ALARM".equals(action)) {
            submit(new AlarmTask(intent, flags, startId));
            return START_NOT_STICKY;
        } else if ("d939f943-46d32abb-cf856e0f-52554e9d.AlarmService.CANCEL_ALARM".equals(action)) {
            // Nothing is torn down here. The running task checks isCancelled every 50 ms, and its
            // finally block stops the tone and the foreground state.
            final CancelableTask alarm = currentAlarm.get();
            if (alarm != null) {
                alarm.cancel();
            }
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Holds the ringing task, set at the start of run and cleared in its finally block. A second
     * alarm overwrites the reference, so a cancel reaches only the latest task.
     */
    private final AtomicReference<AlarmTask> currentAlarm = new AtomicReference<>();

    private class AlarmTask extends IntentTask {

        /**
         * Written from the image callback and read by the ringing loop, so it is atomic. It holds
         * a private copy, never the pipeline's own bitmap.
         */
        private final AtomicReference<Bitmap> iconBitmap = new AtomicReference<>();
        /**
         * Lets the fetch be closed when it succeeds, when it fails, or when run ends. The
         * callbacks null the field before closing it.
         */
        private DataSource<CloseableReference<CloseableImage>> imageRequest;

        public AlarmTask(@Nullable final Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        private void stopNotificationForeground() {
            AlarmService.this.stopForeground(true);
        }

        private MediaPlayer player;

        @Override
        public void run() {
            Log.i("RUY::worldRadio#37-1.2.10", "c62d5703-e00b77d8-4157f066-dcf5f5aa.Alarm -> run()");

            try {
                // Published before the notification and tone are set up, so a cancel that arrives
                // during setup still reaches this task.
                currentAlarm.set(this);

                // The tone below plays on the music stream, so that stream's volume is the one
                // raised.
                AudioUtils.setStreamVolumeToMax(
                        AlarmService.this, AudioManager.STREAM_MUSIC
                );

                loadIcon();
                postNotification(true);

                startRingtone();

                // Once the icon has arrived and the notification has been reposted, this flag
                // stops further reposts.
                boolean updated = false;

                // Ring for at most 5 minutes, refreshing the notification once the icon is loaded
                final long startTime = System.currentTimeMillis();
                while (true) {
                    // Math.abs keeps a backwards clock change from stretching the ring. If the
                    // clock jumps back an hour, the elapsed time is about -3,600,000 ms. Its
                    // absolute value exceeds 300,000, so ringing stops.
                    if (isThreadInterrupted() || isCancelled() || Math.abs((System.currentTimeMillis() - startTime)) > 300_000L) {
                        break;
                    }

                    try {
                        // The 50 ms sleep sets how soon a cancel or a loaded icon is noticed. An
                        // interrupt during the sleep throws, is logged and cancels the task.
                        Thread.sleep(50L);

                        if (!updated && iconBitmap.get() != null) {
                            updated = true;

                            postNotification(false);
                        }
                    } catch (Throwable e) {
                        Log.e("RUY::worldRadio#37-1.2.10", e.getMessage(), e);

                        cancel();
                        break;
                    }
                }
            } catch (final Throwable error) {
                Log.e("RUY::worldRadio#37-1.2.10", error.getMessage(), error);
            } finally {
                // Cleanup closes any unfinished fetch and recycles the copied icon. It then
                // releases the player, leaves the foreground and finally clears currentAlarm.
                SafeRunner.runSafely(() -> {
                    if (imageRequest != null) {
                        imageRequest.close();
                    }
                    final Bitmap bitmap = iconBitmap.get();
                    iconBitmap.set(null);

                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                });
                releasePlayer();
                stopNotificationForeground();
                currentAlarm.set(null);

                if (isFinished()) {
                    sendPendingIntents();
                }
            }
        }

        /**
         * The field is cleared before release, so a second call finds null and does nothing.
         */
        private void releasePlayer() {
            try {
                final MediaPlayer player = this.player;
                this.player = null;

                if (player != null) {
                    player.release();
                }
            } catch (Throwable error) {
                Log.e("RUY::worldRadio#37-1.2.10", error.getMessage(), error);
            }
        }

        private void startRingtone() {
            final Uri tone = RingtoneManager.getActualDefaultRingtoneUri(AlarmService.this, RingtoneManager.TYPE_ALARM);
            // Without a default alarm tone, or one that can't be opened, there is no player and the
            // alarm goes on silently.
            player = tone != null ? MediaPlayer.create(AlarmService.this, tone) : null;
            // Looping playback of the user's default alarm tone on the music stream. create hands
            // the player back prepared, so it starts here.
            if (player != null) {
                try {
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setLooping(true);
                    player.start();
                } catch (Throwable error) {
                    Log.e("RUY::worldRadio#37-1.2.10", error.getMessage(), error);
                }
            }
        }

        /**
         * Without an icon URI no fetch starts, and the notification keeps the launcher icon.
         * Otherwise the decode is requested at the large-icon dimension on both sides.
         */
        private void loadIcon() {
            final Uri uri = getIntent()
                    .getParcelableExtra("d939f943-46d32abb-cf856e0f-52554e9d.AlarmService.ICON_URI");

            if (uri == null) {
                return;
            }

            final int dimens = AlarmService.this.getResources().getDimensionPixelSize(R.dimen.notification__large_icon__size);

            final ImageRequestBuilder rb = ImageRequestBuilder.newBuilderWithSource(uri);
            rb.setResizeOptions(new ResizeOptions(dimens, dimens));

            final ImageRequest imageRequest = rb.build();

            this.imageRequest = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null);
            // CallerThreadExecutor runs these callbacks on whichever thread delivers the result,
            // so they can run while run() loops on another thread.
            this.imageRequest.subscribe(new BaseBitmapDataSubscriber() {

                @Override
                public void onNewResultImpl(@Nullable Bitmap bitmap) {
                    try {
                        // The bitmap given to this callback belongs to the pipeline, so a copy is
                        // stored. Nothing is stored once the task has finished or been cancelled.
                        if (!AlarmTask.this.isFinished() && !AlarmTask.this.isCancelled() && bitmap != null) {
                            iconBitmap.set(bitmap.copy(bitmap.getConfig(), false));
                        }
                    } finally {
                        final DataSource<CloseableReference<CloseableImage>> imageRequest = AlarmTask.this.imageRequest;
                        AlarmTask.this.imageRequest = null;

                        if (imageRequest != null) {
                            SafeRunner.runSafely(() -> imageRequest.close());
                        }
                    }
                }

                @Override
                public void onFailureImpl(DataSource dataSource) {
                    final DataSource<CloseableReference<CloseableImage>> imageRequest = AlarmTask.this.imageRequest;
                    AlarmTask.this.imageRequest = null;

                    if (imageRequest != null) {
                        SafeRunner.runSafely(() -> imageRequest.close());
                    }
                }
            }, CallerThreadExecutor.getInstance());
        }

        /**
         * The first call, with start true, also starts AlarmActivity. The later call only reposts
         * with the loaded icon. Both go through startForeground with id 4, so the second
         * notification replaces the first.
         */
        private void postNotification(boolean start) {
            Bitmap bitmap, tmpBitmap = null;

            // Without a loaded icon, the launcher icon is decoded for this post only and recycled
            // in the finally block. A loaded icon is recycled by run's cleanup instead.
            if ((bitmap = iconBitmap.get()) == null) {
                bitmap = tmpBitmap = BitmapFactory.decodeResource(AlarmService.this.getResources(), R.mipmap.ic_launcher);
            }

            final CharSequence title = getIntent().getCharSequenceExtra("d939f943-46d32abb-cf856e0f-52554e9d.AlarmService.TITLE");

            final PendingIntent stopIntent = AlarmIntentBuilder
                    .newCancel(AlarmService.this)
                    .buildPendingIntent(0, IntentBuilder.fix_pending_intent_flags(
                            PendingIntent.FLAG_UPDATE_CURRENT
                    ));

            // AlarmActivity gets the alarm id, title, icon URI and player service intent copied
            // from this task's intent. Tapping the notification therefore opens it with the same
            // data as the direct start.
            final ActivityWithFragments.ActivityBuilder activityBuilder = new ActivityWithFragments.ActivityBuilder(AlarmService.this, AlarmActivity.class)
                    .prepare();
            activityBuilder.getIntent()
                    .putExtra("e19577fb-92790b12-ebfe2acd-09b793bb.AlarmActivity.ID", getIntent().getStringExtra("d939f943-46d32abb-cf856e0f-52554e9d.AlarmService.ID"))
                    .putExtra("e19577fb-92790b12-ebfe2acd-09b793bb.AlarmActivity.ALARM_MESSAGE", title)
                    .putExtra("e19577fb-92790b12-ebfe2acd-09b793bb.AlarmActivity.LOGO_URI", (Uri)getIntent().getParcelableExtra("d939f943-46d32abb-cf856e0f-52554e9d.AlarmService.ICON_URI"))
                    .putExtra("e19577fb-92790b12-ebfe2acd-09b793bb.AlarmActivity.PLAYER_SERVICE_INTENT", (Intent)getIntent().getParcelableExtra("d939f943-46d32abb-cf856e0f-52554e9d.AlarmService.PLAYER_SERVICE_INTENT"));

            if (start) {
                activityBuilder.start();
            }

            final PendingIntent openDeskIntent = PendingIntent.getActivity(
                    AlarmService.this, 0, activityBuilder.build(), IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_UPDATE_CURRENT)
            );

            final NotificationManager nmanager = (NotificationManager)AlarmService.this.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    nmanager.createNotificationChannel(
                            new NotificationChannel(
                                    "d939f943-46d32abb-cf856e0f-52554e9d.AlarmService", AlarmService.this.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW
                            )
                    );
                }

                final NotificationCompat.Builder builder = new NotificationCompat.Builder(
                        AlarmService.this,
                        "d939f943-46d32abb-cf856e0f-52554e9d.AlarmService"
                );

                builder.setTicker(title);
                builder.setContentTitle(AlarmService.this.getString(R.string.app_name));
                builder.setContentText(title);
                builder.setSmallIcon(R.drawable.ic__stat__main);
                builder.setLargeIcon(bitmap);
                builder.setWhen(System.currentTimeMillis());
                builder.setCategory(android.app.Notification.CATEGORY_ALARM);
                builder.setPriority(NotificationCompat.PRIORITY_LOW);
                builder.setContentIntent(openDeskIntent);
                // Dismissing the notification sends the CANCEL_ALARM command, which ends the ring
                // the same way an explicit cancel does.
                builder.setDeleteIntent(stopIntent);
                builder.setAutoCancel(true);
                builder.setShowWhen(false);
                builder.setVisibility(android.app.Notification.VISIBILITY_PUBLIC);

                AlarmService.this.startForeground(4, builder.build());
            } finally {
                if (tmpBitmap != null) {
                    tmpBitmap.recycle();
                }
            }
        }
    }

    /**
     * Builds start intents for this service. Both factory methods pass a null URI and switch on
     * automatic URI building for pending intents.
     */
    public static class AlarmIntentBuilder extends BaseNotifService.ServiceIntentBuilder {

        private AlarmIntentBuilder(@NonNull Context context, @NonNull String operation, @Nullable Uri uri) {
            super(context, AlarmService.class, operation, uri);

            setAutoBuildUriForPendingIntent(true);
        }

        @NonNull
        public static AlarmIntentBuilder newAlarm(@NonNull Context context) {
            return new AlarmIntentBuilder(
                    context, "d939f943-46d32abb-cf856e0f-52554e9d.AlarmService.ALARM", null
            );
        }

        @NonNull
        public static AlarmIntentBuilder newCancel(@NonNull Context context) {
            return new AlarmIntentBuilder(
                    context, "d939f943-46d32abb-cf856e0f-52554e9d.AlarmService.CANCEL_ALARM", null
            );
        }

        /**
         * Each setter writes one of the extras that AlarmTask reads. It returns this, cast to the
         * caller's expected builder type, so a chain keeps its builder subtype.
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends AlarmIntentBuilder> T setAlarmId(@Nullable String id) {
            getIntent().putExtra("d939f943-46d32abb-cf856e0f-52554e9d.AlarmService.ID", id);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends AlarmIntentBuilder> T setIconUri(@Nullable Uri uri) {
            getIntent().putExtra("d939f943-46d32abb-cf856e0f-52554e9d.AlarmService.ICON_URI", uri);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends AlarmIntentBuilder> T setTitle(@Nullable CharSequence title) {
            getIntent().putExtra("d939f943-46d32abb-cf856e0f-52554e9d.AlarmService.TITLE", title);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends AlarmIntentBuilder> T setPlayerIntent(@Nullable Intent intent) {
            getIntent().putExtra("d939f943-46d32abb-cf856e0f-52554e9d.AlarmService.PLAYER_SERVICE_INTENT", intent);
            return (T) this;
        }
    }
}
