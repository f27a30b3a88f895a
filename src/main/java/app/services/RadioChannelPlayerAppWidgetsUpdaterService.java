/*
 * Updates home-screen radio player widgets in the background. An update intent names the widget
 * ids, and onStartCommand hands it to an AppWidgetUpdateTask. The task binds to the player service
 * and waits up to five seconds for a callback registration that reports the playing channel, track
 * title and state. For each widget it then reads the channel row from the content provider,
 * fetches the logo through Fresco, and pushes RemoteViews with titles, track text, volume buttons
 * and a play or pause button. When it ends, the task unbinds and finishes the command.
 */
package app.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.utils.AppWidgetsSettings;

import com.radio.online.fm.am.internet.R;

import app.util.ResourceUtils;
import app.intent.ActivityIntentBuilder;
import app.intent.IntentBuilder;

import d.sp.ProviderUris;
import app.sp.util.TextJoiner;
import d.wls.BaseNotifService;
import d.wls.IWakeLockCallback;
import d.wls.IWakeLockService;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class RadioChannelPlayerAppWidgetsUpdaterService
        extends BaseNotifService
{
    /**
     * The action and extra keys are prefixed with the full class name.
     */
    private static final String CLASS_NAME = RadioChannelPlayerAppWidgetsUpdaterService.class.getName();

    public static final String ACTION_UPDATE_APP_WIDGETS = CLASS_NAME + ".UPDATE_APP_WIDGETS";

    public static final String EXTRA_APP_WIDGET_IDS = CLASS_NAME + ".APP_WIDGET_IDS";

    /**
     * Builds the start intent for this service with the update action, a data URI and the widget
     * ids extra.
     */
    public static class AppWidgetUpdateIntent
            extends ServiceIntentBuilder
    {
        /**
         * Fixed base URI; create appends the action and the id list to it.
         */
        private static final Uri BASE_URI = new Uri.Builder()
                .authority("com.radio.online.fm.am.internet")
                .appendPath(CLASS_NAME)
                .build();

        private AppWidgetUpdateIntent(final Context context, final String action, final Uri uri)
        {
            super(context, RadioChannelPlayerAppWidgetsUpdaterService.class, action, uri);
        }

        /**
         * The ids go into the URI query, joined with ',', and into an int-array extra. Update
         * intents for different widget sets therefore differ in their data, so Intent.filterEquals
         * tells them apart; run reads only the extra.
         */
        public static AppWidgetUpdateIntent create(final Context context, final int ... appWidgetIds)
        {
            final Uri data = BASE_URI.buildUpon()
                    .appendPath(ACTION_UPDATE_APP_WIDGETS)
                    .appendQueryParameter(EXTRA_APP_WIDGET_IDS, TextJoiner.joinWithChar(',', appWidgetIds))
                    .build();

            final AppWidgetUpdateIntent intent = new AppWidgetUpdateIntent(
                    context, ACTION_UPDATE_APP_WIDGETS, data
            );

            intent.withWidgetIds(appWidgetIds);

            return intent;
        }

        /**
         * Replaces the ids extra and returns this builder cast to the caller's subtype. The cast
         * is unchecked, so a wrong target type fails with ClassCastException where the result is
         * assigned.
         */
        @SuppressWarnings("unchecked")
        public <T extends AppWidgetUpdateIntent> T withWidgetIds(final int ... appWidgetIds)
        {
            getIntent().putExtra(EXTRA_APP_WIDGET_IDS, appWidgetIds);

            return (T) this;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // A null intent and any other action are left to the base service's handling.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        final String action = intent.getAction();

        if (ACTION_UPDATE_APP_WIDGETS.equals(action)) {
            // The work runs through submit, not on this call. START_NOT_STICKY means a killed
            // process does not restart the service to redo it.
            submit(new AppWidgetUpdateTask(intent));

            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected boolean shouldRunInForeground()
    {
        // Updates run without a foreground notification.
        return false;
    }

    /**
     * One-shot task. Channel fields are rewritten by loadChannel for every widget id. Player
     * fields are written by the callback, and playerService by onServiceConnected, on other
     * threads than run(), so they are volatile.
     */
    private class AppWidgetUpdateTask
            implements Runnable, ServiceConnection
    {
        private final Intent intent;

        /**
         * Player service proxy; null before binding and after a disconnection.
         */
        private volatile IWakeLockService playerService;

        /**
         * Set once onServiceConnected has registered the callback, which delivers the player's
         * state; run() waits for it.
         */
        private volatile boolean connected;

        private AppWidgetManager appWidgetManager;

        /**
         * Title, subtitle and logoUri come from the channel row; radioTitle and playerState come
         * from the player.
         */
        private CharSequence title;
        private CharSequence subTitle;
        private volatile CharSequence radioTitle;
        private volatile PlayerState playerState;

        private Uri logoUri;

        /**
         * Channel of the widget being drawn; -1 until loadChannel reads one.
         */
        private long channelId = -1L;

        /**
         * Channel the player reports as current; -1 when nothing is known.
         */
        private volatile long playingChannelId = -1L;

        /**
         * Last state code from the callback. -2 is the only code for which applyPlayerState keeps
         * the bundle's values.
         */
        private volatile int playerStateCode = -1;

        private final IWakeLockCallback playerCallback = new IWakeLockCallback.CallbackStub()
        {
            @Override
            public void onMessage(final Message msg)
                    throws RemoteException
            {
                // Only messages with what equal to 0 carry player state; others are ignored.
                if (msg.what == 0) {
                    applyPlayerState(msg.getData());
                }
            }

            @Override
            public void onStateChanged(final int wakeLockState)
                    throws RemoteException
            {
                playerStateCode = wakeLockState;
                // Example: code -1 clears the playing channel and track title but leaves
                // playerState unchanged. Code -2 pulls the full state bundle from the service. Any
                // other code changes only playerStateCode.
                switch (playerStateCode) {
                    case -1:
                        playingChannelId = -1L;
                        radioTitle = null;
                        break;

                    case -2:
                        applyPlayerState(playerService.getBundle("PLAYER_STATE"));
                        break;

                    default:
                }
            }

            private void applyPlayerState(final Bundle data)
            {
                // Bundle values count only while the last code is -2. Otherwise all three fields
                // are reset, and updateWidget then shows the play button and no track text.
                final boolean valid = data != null
                        && playerStateCode == -2;

                playingChannelId = valid ? data.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1L) : -1L;
                radioTitle = valid
                        ? data.getCharSequence(RadioChannelPlayerService.EXTRA_RADIO_TITLE)
                        : null;

                playerState = valid
                        ? (PlayerState) data.getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE)
                        : null;

            }
        };

        public AppWidgetUpdateTask(final Intent intent)
        {
            this.intent = intent;
        }

        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder)
        {
            // If registering fails, the error is only logged. connected is still set, so the
            // wait in run() ends and widgets show the idle play state.
            playerService = IWakeLockService.WakeLockStub.asInterface(iBinder);

            try {
                playerService.register(playerCallback);

            } catch (final Throwable x) {
                Log.e("RUY::worldRadio#37-1.2.10", x.getMessage(), x);
            }
            connected = true;
        }

        /**
         * Only the proxy is cleared. connected stays true, and the finally block in run then skips
         * unregistering.
         */
        @Override
        public void onServiceDisconnected(final ComponentName componentName)
        {
            playerService = null;
        }

        @Override
        public void run()
        {
            // bindService delivers onServiceConnected on the main thread, so this thread can only
            // poll the volatile flag.
            bindService(
                    new Intent(RadioChannelPlayerAppWidgetsUpdaterService.this, RadioChannelPlayerService.class),
                    this, Context.BIND_AUTO_CREATE
            );

            final long startTime = System.currentTimeMillis();
            // Polls every 10 ms and gives up after about 5000 ms. On a timeout the player fields
            // keep their defaults and the widgets are drawn as idle.
            while (true) {
                if (connected) {
                    break;
                }

                try {
                    Thread.sleep(10L);

                    // 5 seconds
                    if (System.currentTimeMillis() - startTime >= 5000L) {
                        break;
                    }

                } catch (final Throwable x) {
                    Log.e("RUY::worldRadio#37-1.2.10", x.getMessage(), x);
                    // The sleep cleared the interrupt; it is set again for the checks below.
                    Thread.currentThread().interrupt();
                    break;
                }
            } // while.

            try {
                // Without the ids extra nothing is drawn, but the finally block still unbinds and
                // finishes the command.
                final int[] appWidgetIds = intent.getIntArrayExtra(EXTRA_APP_WIDGET_IDS);
                if (appWidgetIds == null) {
                    return;
                }

                // Kept in a field for the updateAppWidget call at the end of updateWidget.
                appWidgetManager = AppWidgetManager.getInstance(RadioChannelPlayerAppWidgetsUpdaterService.this);

                // The channel fields are shared by all widgets, so loadChannel must run before
                // updateWidget for the same id.
                for (final int appWidgetId : appWidgetIds) {
                    loadChannel(appWidgetId);

                    updateWidget(appWidgetId);

                    // An interrupt stops the loop after the current widget is drawn, and the
                    // remaining ids are not updated.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                }

            } finally {
                // Unbinding in finally releases the binding on every exit path, after the callback
                // is unregistered. Errors here, such as unbinding a connection that never bound,
                // are only logged.
                try {
                    if (playerService != null) {
                        playerService.unregister(playerCallback);
                    }
                    unbindService(this);

                } catch (final Throwable x) {
                    Log.e("RUY::worldRadio#37-1.2.10", x.getMessage(), x);
                }

                // An interrupted task does not call finishCommand.
                if (!Thread.currentThread().isInterrupted()) {
                    finishCommand(intent);
                }
            }
        }

        private void updateWidget(final int appWidgetId)
        {
            // Is app widget available?
            if (AppWidgetManager.getInstance(RadioChannelPlayerAppWidgetsUpdaterService.this)
                    .getAppWidgetInfo(appWidgetId) == null)
            {
                return;
            }

            // A new RemoteViews is built on each call, so any view not set below shows the
            // layout's default.
            final RemoteViews views = new RemoteViews("com.radio.online.fm.am.internet",
                    R.layout.app_widget__radio_channel_player__4x1
            );
            Bitmap logoBitmap = null;

            // A channel without a logo URI gets the built-in radio image. A logo that fails or
            // times out leaves the image view unset.
            if (logoUri == null) {
                views.setImageViewResource(R.id.image__logo, R.drawable.ic_tabletop_radio);

            } else {
                try {
                    logoBitmap = loadLogoBitmap();

                    if (logoBitmap != null) {
                        views.setImageViewBitmap(R.id.image__logo, logoBitmap);
                    }

                } catch (final Throwable x) {
                    Log.e("RUY::worldRadio#37-1.2.10", x.getMessage(), x);
                }
            }

            views.setTextViewText(R.id.text__title, title);

            views.setTextViewText(R.id.text__sub_title, subTitle);

            // Track text appears only on the widget whose channel is playing. With channelId 12
            // and playingChannelId 12 it shows radioTitle; with playingChannelId 5 it is cleared.
            views.setTextViewText(R.id.text__radio_title, channelId == playingChannelId ? radioTitle : null);

            // Tapping the widget opens the main screen
            {
                final ActivityIntentBuilder builder = new MainActivity.MainActivityIntentBuilder(
                        RadioChannelPlayerAppWidgetsUpdaterService.this)
                        .getIntentBuilder();

                // The PendingIntent flags pass through fix_pending_intent_flags before use, here
                // and for each button below.
                views.setOnClickPendingIntent(
                        R.id.root,
                        builder.buildPendingIntent(0,
                                IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_UPDATE_CURRENT))
                );
            }

            // Button 'Volume Up'
            {
                views.setOnClickPendingIntent(
                        R.id.image__media_volume_up,
                        MediaVolumeUpdaterService.VolumeActionBuilder.forVolumeUp(
                                RadioChannelPlayerAppWidgetsUpdaterService.this)
                                .buildPendingIntent(
                                        0, IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_UPDATE_CURRENT)
                                )
                );
            }

            // Button 'Volume Down'
            {
                views.setOnClickPendingIntent(R.id.image__media_volume_down,
                        MediaVolumeUpdaterService.VolumeActionBuilder.forVolumeDown(
                                RadioChannelPlayerAppWidgetsUpdaterService.this)
                                .buildPendingIntent(
                                        0, IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_UPDATE_CURRENT)
                                )
                );
            }

            // Button 'Play/Pause'
            if (playingChannelId == channelId
                    && (playerState == PlayerState.RADIO_STATE_PLAYING
                            || playerState == PlayerState.RADIO_STATE_BUFFERING
                            || playerState == PlayerState.RADIO_STATE_CONNECTING)
                    )
            {
                views.setOnClickPendingIntent(
                        R.id.image__media_play_pause,
                        RadioChannelPlayerService.PlayerIntentBuilder.newPauseIntent(
                                RadioChannelPlayerAppWidgetsUpdaterService.this)
                                .buildPendingIntent(
                                        0, IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_UPDATE_CURRENT)
                                )
                );

                views.setImageViewResource(R.id.image__media_play_pause,
                        R.drawable.ic__color_action__media_pause__white
                );

            } else {
                views.setOnClickPendingIntent(
                        R.id.image__media_play_pause,
                        RadioChannelPlayerService.PlayerIntentBuilder
                                .newPlayIntent(RadioChannelPlayerAppWidgetsUpdaterService.this, channelId)
                                .buildPendingIntent(
                                        0, IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_UPDATE_CURRENT)
                                )
                );

                views.setImageViewResource(R.id.image__media_play_pause,
                        R.drawable.ic__color_action__media_play__white
                );
            }

            // The theme's selectable background is applied to the three buttons; below API 11 they
            // keep the layout's background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                final int resId = ResourceUtils.resolveThemeResourceId(
                        RadioChannelPlayerAppWidgetsUpdaterService.this, android.R.attr.selectableItemBackground);

                final int[] imageViewArr = {
                        R.id.image__media_volume_up,
                        R.id.image__media_volume_down,
                        R.id.image__media_play_pause,
                };

                for (final int imageView : imageViewArr) {
                    views.setInt(imageView, "setBackgroundResource", resId);
                }
            }

            // Pushes the full set of views, replacing whatever the widget showed before.
            appWidgetManager.updateAppWidget(appWidgetId, views);

            if (logoBitmap != null) {
                // The logo is a private copy made for each widget, so it is recycled once the
                // views have been handed to updateAppWidget.
                logoBitmap.recycle();
            }
        }

        /**
         * Reads the channel id stored for this widget and fills title, subtitle and logo. If there
         * is no matching row, these are cleared, but channelId keeps the stored value, so the play
         * button still targets it.
         */
        private void loadChannel(final int appWidgetId)
        {
            // channelId is embedded in the SQL text as a number. Raw SQL mode is requested through
            // a query parameter on the provider URI.
            channelId = AppWidgetsSettings.getRadioChannelId(
                    RadioChannelPlayerAppWidgetsUpdaterService.this, appWidgetId);

            final Cursor cursor;

            final ContentResolver contentResolver = getContentResolver();
            final Uri uri = ProviderUris.getContentUri(
                    RadioChannelPlayerAppWidgetsUpdaterService.this,
                    RadioChannelsProvider.class,
                    RadioChannelsProvider.RadioChannels.class).buildUpon()
                        .appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", ProviderUris.FLAG_VALUE)
                        .build();

            final String sql = TextJoiner.joinWithSpaces(
                    "SELECT",
                    "radio_channels.*", ',', "regions.display_name", "AS", "_490d8ecc_3372_4d7c_8992_0989ff8d7088__region_display_name",
                    "FROM",
                    "radio_channels",
                    "INNER", "JOIN",
                    "regions",
                    "ON",
                    "radio_channels.channel_id", '=', channelId,
                    "AND",
                    "radio_channels.region_id", '=', "regions._id"
            );

            // The whole statement is passed as the selection; projection and arguments are null.
            cursor = contentResolver.query(uri, null, sql, null, null);
            try {
                // If the join returns several rows, only the first is used.
                if (cursor != null
                        && cursor.moveToFirst())
                {
                    title = cursor.getString(cursor.getColumnIndex("display_name"));

                    subTitle = cursor.getString(cursor.getColumnIndex(
                            "_490d8ecc_3372_4d7c_8992_0989ff8d7088__region_display_name"));

                    final String uriString = cursor.getString(cursor.getColumnIndex("logo_uri"));
                    // A null or empty logo_uri becomes null, so updateWidget shows the default
                    // image.
                    logoUri = !TextUtils.isEmpty(uriString) ? Uri.parse(uriString) : null;

                } else {
                    title = subTitle = null;
                    logoUri = null;
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        private Bitmap loadLogoBitmap()
        {
            if (logoUri == null) {
                return null;
            }

            final AtomicBoolean isFinished = new AtomicBoolean(false);
            final AtomicReference<Bitmap> loadedBitmapHolder = new AtomicReference<>();

            final ImageRequestBuilder request = ImageRequestBuilder.newBuilderWithSource(logoUri);
            // The logo is decoded at a square size taken from the widget width dimension, not at
            // full resolution.
            request.setResizeOptions(new ResizeOptions(
                    getResources().getDimensionPixelSize(R.dimen.app_widget_min_width_1p5_cells),
                    getResources().getDimensionPixelSize(R.dimen.app_widget_min_width_1p5_cells)
            ));
            final ImageRequest imageRequest = request.build();

            final DataSource<CloseableReference<CloseableImage>> dataSource =
                    Fresco.getImagePipeline()
                        .fetchDecodedImage(imageRequest, null);

            // Either callback ends the wait. onNewResultImpl stores an ARGB_8888 copy, which outlives
            // the source closed below and is the one updateWidget recycles. onFailureImpl closes the
            // source it is given.
            dataSource.subscribe(new BaseBitmapDataSubscriber()
            {
                @Override
                public void onNewResultImpl(final Bitmap bitmap)
                {
                    if (bitmap != null) {
                        loadedBitmapHolder.set(bitmap.copy(Bitmap.Config.ARGB_8888, false));
                    }

                    isFinished.set(true);
                }

                @Override
                public void onFailureImpl(final DataSource dataSource)
                {
                    if (dataSource != null) {
                        dataSource.close();
                    }

                    isFinished.set(true);
                }

            }, CallerThreadExecutor.getInstance());

            // CallerThreadExecutor runs the callbacks on the thread that delivers the result, not
            // on this one, so completion is signalled through the atomics.
            try {
                final long startTime = System.currentTimeMillis();

                // Polls every 10 ms for up to about 30000 ms. A timeout returns null, and the
                // widget keeps its layout image.
                while (true) {
                    if (isFinished.get()) {
                        break;
                    }

                    try {
                        Thread.sleep(10L);

                        // 30 seconds
                        if (System.currentTimeMillis() - startTime >= 30000L) {
                            return null;
                        }

                    } catch (final Throwable x) {
                        Log.e("RUY::worldRadio#37-1.2.10", x.getMessage(), x);
                        // The sleep cleared the interrupt; run() reads it again to stop.
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }

            } finally {
                // The source is closed on every exit, including a timeout, which releases the
                // pipeline's image reference.
                dataSource.close();
            }

            // Null when the pipeline delivered no bitmap or the load failed.
            return loadedBitmapHolder.get();
        }
    }
}
