/*
 * Plays an internet radio channel as an Android foreground service. handleCommand receives play,
 * pause, stop-time and resume intents; a play request stops any earlier run and submits a new
 * PlayerTask, which loads the channel and its stream URLs from a content provider, expands .pls
 * playlists and plays the URLs one at a time with ExoPlayer, moving on after each player error.
 * The worker thread then polls every 100 ms until cancelled or past the stop time, and cleans up
 * in finally. State reaches bound clients, widgets and a notification whose buttons send intents
 * back here. Call listeners stop playback and save the channel for ACTION_RESUME_LAST_PLAY.
 */
package app.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.activities.MainActivity;
import app.appwidgets.RadioChannelPlayerAppWidgetProvider;
import app.providers.AudioEffectsProvider;
import app.providers.RadioChannelsProvider;
import app.receivers.NetworkConnectivityReceiver;
import app.services.RadioChannelsUpdaterService.Streaming;
import app.utils.AppSettings;
import app.utils.Stopwatch;

import broadcast.internal.BroadcastHelper;
import app.intent.IntentBuilder;
import app.network2.NetworkUtils;

import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.radio.online.fm.am.internet.R;

import d.sp.ProviderUris;
import app.sp.util.TextJoiner;

import d.wls.BaseNotifService;
import d.wls.CancelableTask;
import d.wls.IntentExecutorService;
import d.wls.IntentTask;
import d.wls.NotifService;
import d.wls.ToastsService;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.ForwardingAudioSink;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

/**
 * Foreground player service. Each ACTION_PLAY runs one PlayerTask on the base service's executor.
 * playerTask and playerFuture are assigned only in the synchronized stopPlayer and startPlayer,
 * so both always refer to the same run.
 */
public final class RadioChannelPlayerService extends BaseNotifService
{
	/**
	 * Every action and extra key below is this full class name plus a suffix; PlayerIntentBuilder
	 * also appends TAG to the path of its data URIs.
	 */
	private static final String TAG = RadioChannelPlayerService.class.getName();
	private static final String LOG_TAG = "DEV::worldRadio#37-1.2.10";

	/**
	 * Only these four actions make handleCommand return true; an intent with any other action goes
	 * to the base class's onStartCommand.
	 */
	public static final String ACTION_PLAY = TAG + ".PLAY";
	public static final String ACTION_PAUSE = TAG + ".PAUSE";
	public static final String ACTION_UPDATE_STOP_TIME = TAG + ".UPDATE_STOP_TIME";
	public static final String ACTION_RESUME_LAST_PLAY = TAG + ".RESUME_LAST_PLAY";

	/**
	 * EXTRA_CHANNEL_ID and EXTRA_STOP_TIME are read from incoming intents, and the same keys,
	 * together with the display name, title, state, session id and logo keys, name the entries of
	 * the state bundle sent to clients, so one set of names serves both.
	 */
	public static final String EXTRA_CHANNEL_ID = TAG + ".CHANNEL_ID";
	public static final String EXTRA_STOP_TIME = TAG + ".STOP_TIME";
	public static final String EXTRA_BACKUP_MEDIA_URI = TAG + ".BACKUP_MEDIA_URI";
	public static final String EXTRA_AUDIO_SESSION_ID = TAG + ".AUDIO_SESSION_ID";
	public static final String EXTRA_CHANNEL_DISPLAY_NAME = TAG + ".CHANNEL_DISPLAY_NAME";
	public static final String EXTRA_RADIO_TITLE = TAG + ".RADIO_TITLE";
	public static final String EXTRA_RADIO_STATE = TAG + ".RADIO_STATE";
	public static final String EXTRA_LOGO_URI = TAG + ".LOGO_URI";

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the service,
	 * normally the main thread; it is handed to each media source so its event callbacks run
	 * there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Readers outside the synchronized methods, such as queryInt, queryBundle and the call
	 * listeners, copy this field to a local first because stopPlayer may set it to null at any
	 * moment.
	 */
	private PlayerTask playerTask;
	private Future<?> playerFuture;

	/**
	 * Both are set by registerListeners only when every needed permission is granted and reset to
	 * null by unregisterListeners, so null means nothing is registered.
	 */
	private PhoneStateListener phoneStateListener;
	private BroadcastReceiver outgoingCallReceiver;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Listeners are set up once per service instance and removed again first thing in
		// onDestroy.
		registerListeners();
	}

	@Override
	public void onDestroy()
	{
		// Listeners go first so a call event during teardown cannot run checkAndSave against a run
		// that is being stopped; stopPlayer then cancels the run and stopForeground(true) removes
		// the notification.
		unregisterListeners();
		stopPlayer();
		stopForeground(true);

		// no channel to resume, so stop listening for connectivity changes
		if( AppSettings.getLastPlayingStreamId( this ) == -1 )
		{
			// Disabling the manifest receiver keeps connectivity broadcasts from reaching the app
			// while nothing is saved for resume; setRadioState enables it again once a channel
			// plays. DONT_KILL_APP keeps the process alive through the change.
			final ComponentName cn = new ComponentName( this, NetworkConnectivityReceiver.class );
			final PackageManager pm = getPackageManager();
			pm.setComponentEnabledSetting( cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP );
			Log.i( LOG_TAG, "#onDestroy() >> disabled " + NetworkConnectivityReceiver.class.getSimpleName() );
		}

		AppSettings.recordAppUse( this );
		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// A null intent has no action for handleCommand to read, so it goes straight to the base
		// class.
		if( intent == null )
			return super.onStartCommand( intent, flags, startId );

		// Handled commands return START_NOT_STICKY, so if the system kills the service it is not
		// recreated with a null intent on their account; every other intent gets whatever the base
		// class returns.
		if( handleCommand( intent, flags, startId ) )
			return START_NOT_STICKY;

		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	public void onTaskRemoved( Intent rootIntent )
	{
		super.onTaskRemoved( rootIntent );

		// Removing the app's task clears the saved region id to -1 in every case, and pauses
		// playback only when the boolean resource asks for it.
		AppSettings.setLastWorkingRadioRegionId( this, -1 );

		if( getResources().getBoolean( R.bool.service__radio_channel_player__stop_with_task ) )
			try
			{
				// The pause goes through a fresh intent to this service, so it takes the same
				// handleCommand path as a tap on the notification; a failure to start it is only
				// logged.
				PlayerIntentBuilder.newPauseIntent( this ).start();
			}
			catch( final Throwable e )
			{
				Log.e( LOG_TAG, e.getMessage(), e );
			}
	}

	@Override
	protected int queryInt( final String aItemName )
	{
		// AudioEffect.ERROR is -1, so a client sees -1 both when no run is live and when the live
		// run's renderer has not reported a session yet.
		if( "AUDIO_SESSION_ID".equals( aItemName ) )
		{
			final PlayerTask task = playerTask;
			if( task != null && !task.isFinished() )
				return task.getAudioSessionId();

			return -1;
		}

		return super.queryInt( aItemName );
	}

	@Override
	protected Bundle queryBundle( final String aItemName )
	{
		// Returns null when there is no live run; isAlreadyRunning treats null as nothing playing.
		if( "PLAYER_STATE".equals( aItemName ) )
		{
			final PlayerTask task = playerTask;
			if( task != null && !task.isFinished() )
				return task.buildStateBundle();

			return null;
		}

		return super.queryBundle( aItemName );
	}

	private boolean isOkToStartPlayer()
	{
		// Without READ_PHONE_STATE the call state cannot be read, so playback is allowed rather
		// than blocked; with it, only CALL_STATE_IDLE lets the player start.
		final int permissionResult = checkCallingOrSelfPermission( Manifest.permission.READ_PHONE_STATE );
		if( permissionResult != PackageManager.PERMISSION_GRANTED )
		{
			Log.i( LOG_TAG, "#isOkToStartPlayer() >> READ_PHONE_STATE permission is not granted" );
			return true;
		}

		final TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );

		final boolean result = tm.getCallState() == TelephonyManager.CALL_STATE_IDLE;
		Log.i( LOG_TAG, "#isOkToStartPlayer() >> " + result );

		/*
		 * 0 - Idle - default state
		 * 1 - Ringing - When device detects incoming call even if not answered.
		 * 2 - Off Hook - When dialing outgoing call and when on call
		 *
		 * we should not start if the call state is 1 or 2
		 */

		return result;
	}

	private void unregisterListeners()
	{
		// LISTEN_NONE detaches the listener from TelephonyManager; the fields are nulled so a
		// second call does nothing and registerListeners can register again.
		if( phoneStateListener != null )
		{
			final TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );

			tm.listen( phoneStateListener, PhoneStateListener.LISTEN_NONE );

			phoneStateListener = null;
		}

		final BroadcastReceiver receiver = outgoingCallReceiver;
		if( receiver != null )
		{
			unregisterReceiver( receiver );
			outgoingCallReceiver = null;
		}
	}

	private void registerListeners()
	{
		// Both permissions must be granted; the first missing one is logged and the method returns
		// with nothing registered, so checkAndSave is never wired up on a device lacking either.
		for( final String permission : new String[] { //
				Manifest.permission.READ_PHONE_STATE, //
				Manifest.permission.PROCESS_OUTGOING_CALLS //
		} )
		{
			final int permissionResult = checkCallingOrSelfPermission( permission );
			if( permissionResult == PackageManager.PERMISSION_GRANTED )
				continue;

			Log.i( LOG_TAG, "#setupPhoneStateListeners() >> permission is not granted: " + permission );
			return;
		}

		// Keeps a second listener and receiver pair from being registered while one is already
		// active.
		if( phoneStateListener != null )
			return;

		// One runnable is shared by the phone listener and the outgoing-call receiver, because one
		// call can fire both; calls within 100 ms of the last accepted one are dropped. Example:
		// the outgoing broadcast at t=0 stops playback and saves the id, OFFHOOK at t=40 ms
		// returns at once, and a later event finds the task finished and returns too.
		final Runnable checkAndSave = new Runnable()
		{
			long lastRunAt;

			@Override
			public void run()
			{
				if( System.currentTimeMillis() - lastRunAt < 100L )
					return;

				lastRunAt = System.currentTimeMillis();

				// With no live task there is nothing to save, and returning here keeps an id saved
				// by an earlier call from being overwritten.
				final PlayerTask task = playerTask;
				if( task == null || task.isFinished() )
					return;

				// The channel id is taken before stopPlayer, which writes -1 as the saved id;
				// writing it again afterwards leaves this channel for ACTION_RESUME_LAST_PLAY to
				// restart after the call.
				final Bundle playerState = task != null ? task.buildStateBundle() : null;
				final long playingStreamId = playerState != null ? playerState.getLong( EXTRA_CHANNEL_ID, -1L ) : -1L;

				stopPlayer();

				AppSettings.setLastPlayingStreamId( RadioChannelPlayerService.this.getContext(), playingStreamId );
				Log.i( LOG_TAG, "#setupPhoneStateListeners() >> saved before stop: playingStreamId=" + playingStreamId );
			}
		};

		phoneStateListener = new PhoneStateListener()
		{
			@Override
			public void onCallStateChanged( final int state, final String incomingNumber )
			{
				super.onCallStateChanged( state, incomingNumber );

				Log.i( LOG_TAG, "#onCallStateChanged() >> state=" + state + " incomingNumber=" + incomingNumber );

				// CALL_STATE_IDLE is ignored; playback does not restart by itself when a call
				// ends, only through a resume intent.
				if( state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK )
					checkAndSave.run();
			}
		};

		final TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		tm.listen( phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE );

		outgoingCallReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive( final Context context, final Intent intent )
			{
				Log.i( LOG_TAG, "#setupPhoneStateListeners() >> received broadcast: " + intent );

				if( Intent.ACTION_NEW_OUTGOING_CALL.equals( intent.getAction() ) )
					checkAndSave.run();
			}
		};
		// The receiver is registered on the service context and removed by unregisterListeners.
		registerReceiver( outgoingCallReceiver, new IntentFilter( Intent.ACTION_NEW_OUTGOING_CALL ) );
	}

	private synchronized void stopPlayer()
	{
		final Future<?> localFuture = playerFuture;
		if( localFuture == null )
			return;
		// Taken before the references are dropped, so the task below is still cancelled.
		final CancelableTask task = playerTask;

		// Cancelling interrupts the worker. References are dropped only if the future already
		// reports done; until then startPlayer refuses a new run.
		localFuture.cancel( true );
		if( localFuture.isDone() )
		{
			playerFuture = null;
			playerTask = null;
		}

		// The task's own cancel is called as well as the future's, since run()'s wait loop checks
		// isCancelled on each pass.
		if( task != null )
			task.cancel();

		// The saved id becomes -1 on every stop that had a future, so a caller that wants a later
		// resume, such as checkAndSave, must write the id after this call.
		AppSettings.setLastPlayingStreamId( this, -1 );
	}

	private boolean handleCommand( final Intent intent, @SuppressWarnings( "unused" ) final int flags, @SuppressWarnings( "unused" ) final int startId )
	{
		// Returns true for the four actions of this class, even when the request is then ignored,
		// and false for anything else.
		AppSettings.recordAppUse( this );

		final String action = intent.getAction();
		Log.i( LOG_TAG, "#handleCommand() >> " + intent );

		// Order matters: call check, then duplicate check, then stop the old run. startPlayer
		// ignores requests while a future is unfinished.
		if( ACTION_PLAY.equals( action ) )
		{
			/*
			 * do not start the player while a call is active
			 */
			if( !isOkToStartPlayer() )
				return true;

			// A play request for the channel that is already live is dropped, so tapping play
			// again does not restart the stream.
			if( isAlreadyRunning( intent ) )
				return true;

			stopPlayer();
			startPlayer( intent );
			return true;
		}

		if( ACTION_PAUSE.equals( action ) )
		{
			// The task is read before stopPlayer because stopPlayer may clear the field.
			final PlayerTask task = playerTask;
			stopPlayer();
			// Fires the post pending intents attached by the notification's pause button, after
			// playback has stopped. They post the paused notification under the foreground id, so
			// a running session sends them once it has removed its own notification.
			if( task == null || !task.sendOnStop( intent ) )
				IntentBuilder.sendPostPendingIntents( intent );
			return true;
		}

		if( ACTION_UPDATE_STOP_TIME.equals( action ) )
		{
			final PlayerTask task = playerTask;
			if( task != null )
			{
				// An absent extra reads as 0, which is in the past, so it removes the stop time.
				// The running task's own intent is changed in place; run() rereads EXTRA_STOP_TIME
				// every 100 ms and treats a missing value as Long.MAX_VALUE, so a new time takes
				// effect within one tick and removal means no timer.
				final long stopTime = intent.getLongExtra( EXTRA_STOP_TIME, 0 );
				if( stopTime >= System.currentTimeMillis() )
					task.getIntent().putExtra( EXTRA_STOP_TIME, stopTime );
				else
					task.getIntent().removeExtra( EXTRA_STOP_TIME );

				// Clients get the new stop time through the state bundle, which reads it from the
				// same intent.
				task.notifyStateChanged();
			}

			return true;
		}

		if( ACTION_RESUME_LAST_PLAY.equals( action ) )
		{
			if( !isOkToStartPlayer() )
				return true;

			// -1 means nothing was saved. Otherwise a normal play intent is started, which passes
			// the call check and the duplicate check again in its own handleCommand.
			final long ls_id = AppSettings.getLastPlayingStreamId( this );
			Log.i( LOG_TAG, "#" + action + " >> check to resume last channel: #" + ls_id );
			if( ls_id != -1L )
				try
				{
					PlayerIntentBuilder.newPlayIntent( this, ls_id ).start();
				}
				catch( final Throwable e )
				{
					Log.e( LOG_TAG, e.getMessage(), e );
				}

			return true;
		}

		return false;
	}

	private boolean isAlreadyRunning( final Intent intent )
	{
		// Only the channel id is compared; a request without EXTRA_CHANNEL_ID reads -1, never
		// matches, and so always replaces the live run.
		final Bundle playerState = queryBundle( "PLAYER_STATE" );
		if( playerState == null )
			return false;

		final long requestedChannelId = intent.getLongExtra( EXTRA_CHANNEL_ID, -1L );
		return requestedChannelId != -1L && requestedChannelId == playerState.getLong( EXTRA_CHANNEL_ID, -1L );
	}

	private synchronized void startPlayer( final Intent intent )
	{
		Log.i( LOG_TAG, "#startPlayer()" );

		// When the previous future has not completed, the request is dropped and both fields keep
		// pointing at the old run.
		if( playerFuture != null && !playerFuture.isDone() )
			return;

		playerTask = new PlayerTask( intent );
		playerFuture = submit( playerTask );
	}

	/**
	 * One playback session for one channel id. run() executes on the base service's worker thread,
	 * while player, image pipeline and broadcast callbacks change the same fields; stopped and
	 * stopIntent are the only fields guarded by the task's monitor.
	 */
	private final class PlayerTask extends IntentTask
	{
		private final Stopwatch playbackTimer;
		private final long channelId;
		/**
		 * Stays AudioEffect.ERROR until the audio renderer reports a session, and returns to it
		 * when the renderer is disabled.
		 */
		private int audioSessionId = AudioEffect.ERROR;
		/**
		 * Atomic because the image pipeline callback writes it while showNotification and run()'s
		 * cleanup read it.
		 */
		private final AtomicReference<Bitmap> artworkBitmap = new AtomicReference<Bitmap>();
		/**
		 * Set only when the last_played update matched a row, so a failed update is tried again on
		 * the next PLAYING state.
		 */
		private boolean lastPlayedRecorded;
		/**
		 * Makes the played counter rise once per task even when several URLs reach PLAYING after
		 * errors.
		 */
		private boolean playbackStarted;

		/*
		 * channel info (loaded once)
		 */
		private String channelName;
		/**
		 * logoUri feeds loadLogo and the state bundle; regionName comes from the joined regions
		 * row and is the notification subtitle.
		 */
		private String logoUri;
		private String regionName;

		/*
		 * streaming info
		 */
		private List<Streaming> streamings;

		/*
		 * player
		 */
		private SimpleExoPlayer exoPlayer;
		/**
		 * Stream being played, or null while the backup media plays, in which case an error sends
		 * no report.
		 */
		private Streaming currentStreaming;

		/*
		 * runtime info
		 */
		private String title;
		/**
		 * Null until the first state change; setRadioState ignores a state equal to this one.
		 */
		private PlayerState radioState;
		/**
		 * stopIntent and stopped are read and written only under the task's monitor, in sendOnStop
		 * and run()'s finally block.
		 */
		private Intent stopIntent;
		private boolean stopped;
		private AppWidgetManager appWidgetManager;
		/**
		 * Kept as a field so both the result callback and run()'s cleanup can close it.
		 */
		private DataSource<CloseableReference<CloseableImage>> imageDataSource;

		public PlayerTask( final Intent intent )
		{
			super( intent );
			// The id is fixed for the task's life; a missing EXTRA_CHANNEL_ID gives -1, for which
			// run() sends no play report.
			channelId = intent.getLongExtra( EXTRA_CHANNEL_ID, -1L );
			playbackTimer = new Stopwatch();
		}

		private void loadLogo()
		{
			// No logo leaves the launcher icon that showNotification sets as the default artwork.
			final String url = logoUri;
			if( TextUtils.isEmpty( url ) )
				return;

			final ImageRequestBuilder b = ImageRequestBuilder.newBuilderWithSource( Uri.parse( url ) );
			// Decoded at the notification large icon size in both dimensions, so the pipeline does
			// not hand back a full-size image.
			b.setResizeOptions( new ResizeOptions( //
					RadioChannelPlayerService.this.getResources().getDimensionPixelSize( R.dimen.notification__large_icon__size ), //
					RadioChannelPlayerService.this.getResources().getDimensionPixelSize( R.dimen.notification__large_icon__size ) //
					) );

			final ImageRequest request = b.build();
			imageDataSource = Fresco.getImagePipeline().fetchDecodedImage( request, null );

			imageDataSource.subscribe( new BaseBitmapDataSubscriber()
			{
				@Override
				public void onFailureImpl( final DataSource aDataSource )
				{
					// On failure the data source is closed and the default artwork stays.
					if( aDataSource != null )
						aDataSource.close();
				}

				@Override
				public void onNewResultImpl( @SuppressWarnings( "hiding" ) final Bitmap bitmap )
				{
					try
					{
						// A result arriving after the run finished is ignored, so no notification
						// is posted after stopForeground has removed it.
						if( PlayerTask.this.isFinished() )
							return;

						if( bitmap == null )
							return;

						// The pipeline's bitmap is only valid inside this callback, so an
						// immutable ARGB_8888 copy is kept; showNotification(false) then reposts
						// the notification with the artwork and no ticker.
						artworkBitmap.set( bitmap.copy( Bitmap.Config.ARGB_8888, false ) );
						showNotification( false );
					}
					finally
					{
						// Closing in finally releases the pipeline's reference on every path,
						// including both early returns.
						imageDataSource.close();
					}
				}
			}, CallerThreadExecutor.getInstance() );
		}

		private OkHttpClient createHttpClient()
		{
			// A new client with default settings is built for each player.
			return new OkHttpClient.Builder().build();
		}

		/**
		 * Takes the head of the list and removes it, so each call tries the next URL. Returns
		 * false once the list is empty or was never loaded, and the intent's backup media (if any)
		 * was tried. Example: with [A, B], the first call
		 * plays A, an error then plays B, and a third call returns false.
		 */
		private boolean playNextUrl()
		{
			final List<Streaming> localStreamings = streamings;
			final Iterator<Streaming> it = localStreamings != null ? localStreamings.iterator() : null;

			Log.i( LOG_TAG, "#playNextUrl() >> count=" + ( streamings != null ? streamings.size() : -1 ) );
			try
			{
				/*
				 * retrieve next streaming
				 */
				currentStreaming = it != null && it.hasNext() ? it.next() : null;

				/*
				 * remove streaming from list
				 */
				final String url;
				if( currentStreaming != null )
				{
					// Removing the entry means the next call starts from the following one.
					streamings.remove( currentStreaming );
					url = currentStreaming.url;
				}
				else
				{
					// No stream URL is left: the schedule's backup music plays, once.
					final Uri backupMediaUri = getIntent().getParcelableExtra( EXTRA_BACKUP_MEDIA_URI );
					// The extra is removed after reading, so the backup media plays at most once
					// per task even after further errors.
					getIntent().removeExtra( EXTRA_BACKUP_MEDIA_URI );
					url = backupMediaUri != null ? backupMediaUri.toString() : null;
				}

				/*
				 * stream not available
				 */
				if( TextUtils.isEmpty( url ) )
					return false;

				/*
				 * reset last playing id
				 */
				AppSettings.setLastPlayingStreamId( RadioChannelPlayerService.this.getContext(), -1L );

				/*
				 * start the stream
				 */
				Log.i( LOG_TAG, "#playNextUrl() >> " + url );

				// The previous player is released before a new one is built; a failing release is
				// logged and the new player is started anyway.
				if( exoPlayer != null )
					try
					{
						exoPlayer.release();
						exoPlayer = null;
					}
					catch( final Throwable e )
					{
						Log.e( LOG_TAG, e.getMessage(), e );
					}

				// Backup media has no type, so it never takes the HLS branch of startExoPlayer.
				startExoPlayer( url, currentStreaming != null ? currentStreaming.type : null );
				return true;
			}
			catch( final Throwable e )
			{
				// Any exception from building or preparing the player ends here: the
				// channel-not-available toast is requested, and false makes run() skip its wait
				// loop or makes setRadioState give up.
				Log.e( LOG_TAG, e.getMessage(), e );

				ToastsService.startShort( RadioChannelPlayerService.this.getContext(), R.string.msg__channel_not_available );

				return false;
			}
		}

		/**
		 * Returns false when the channel row or its URL rows are missing. If every URL is empty
		 * the result is still true, and the first playNextUrl then fails.
		 */
		private boolean loadChannelInfo()
		{
			//! load channel info (once)
			final ContentResolver cr = RadioChannelPlayerService.this.getContentResolver();
			// The selection holds a complete SELECT that joins the channel to its region row by
			// region_id, aliases the region name as __region_display_name and limits the result to
			// one row.
			final Uri channelUri = ProviderUris.getContentUri( RadioChannelPlayerService.this.getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class ).buildUpon().appendQueryParameter( "4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", ProviderUris.FLAG_VALUE ).build();
			final String selection = TextJoiner.joinWithSpaces( //
					"SELECT", "radio_channels.*", ',', "regions.display_name", "AS", "__region_display_name", //
					"FROM", "radio_channels", //
					"INNER", "JOIN", "regions", "ON", //
					"radio_channels.channel_id", '=', channelId, "AND", //
					"radio_channels.region_id", '=', "regions._id", //
					"LIMIT", 1 //
			);
			Cursor c = null;
			try
			{
				c = cr.query( channelUri, null, selection, null, null );
				// Only the first row is read and columns are looked up by name; no row returns
				// false, and finally closes the cursor on that path too.
				if( c != null && c.moveToFirst() )
				{
					channelName = c.getString( c.getColumnIndex( "display_name" ) );
					logoUri = c.getString( c.getColumnIndex( "logo_uri" ) );
					regionName = c.getString( c.getColumnIndex( "__region_display_name" ) );
				}
				else
					return false;
			}
			finally
			{
				if( c != null )
					c.close();
			}

			//! load urls of the channel
			final Uri urlsUri = ProviderUris.getContentUri( RadioChannelPlayerService.this.getContext(), RadioChannelsProvider.class, RadioChannelsProvider.ChannelUrls.class );
			// URLs come back in item_order, which is the order playNextUrl tries them; the cursor
			// variable is reused after the first cursor was closed.
			c = cr.query( urlsUri, new String[] { "id", "url", "type" }, TextJoiner.joinWithSpaces( "channel_id", '=', channelId ), null, "item_order" );
			try
			{
				// No URL rows returns false and leaves streamings null.
				if( c != null && c.moveToFirst() )
				{
					streamings = new ArrayList<Streaming>();
					do
					{
						final String url = c.getString( c.getColumnIndex( "url" ) );
						// Empty URLs are skipped; continue inside do-while still evaluates
						// moveToNext, so the loop goes on to the next row.
						if( TextUtils.isEmpty( url ) )
							continue;

						final long stream_id = c.getLong( c.getColumnIndex( "id" ) );
						final String type = c.getString( c.getColumnIndex( "type" ) );

						// A playlist row, by type audio/x-scpls or a .pls ending in any case, is
						// downloaded now on the worker thread and replaced by its entries, each
						// keeping the row's stream_id so an error report names the playlist row; a
						// playlist that fails to load adds nothing.
						if( "audio/x-scpls".equals( type ) || url.toLowerCase( Locale.getDefault() ).endsWith( ".pls" ) )
						{
							final List<String> playlistUrls = parsePlaylist( url );
							for( final String playlistUrl : playlistUrls )
							{
								final Streaming streaming = new Streaming();
								streaming.stream_id = stream_id;
								streaming.url = playlistUrl;
								streaming.type = type;
								streamings.add( streaming );
							}
						}
						else
						{
							final Streaming streaming = new Streaming();
							streaming.stream_id = stream_id;
							streaming.url = url;
							streaming.type = type;
							streamings.add( streaming );
						}
					}
					while( c.moveToNext() );
				}
				else
					return false;
			}
			finally
			{
				if( c != null )
					c.close();
			}

			return true;
		}

		private void setRadioState( final PlayerState pRadioState )
		{
			Log.i( LOG_TAG, "#radioStateChanged() >> " + pRadioState );
			// Repeats are dropped, so a second READY callback does not record the play again.
			// Widgets and clients hear of the change before the state's side effects run.
			if( radioState == pRadioState )
				return;

			radioState = pRadioState;
			updateAppWidgets();
			notifyStateChanged();

			// BUFFERING and CONNECTING stop the playback timer; PLAYING starts it again.
			switch( radioState )
			{
				case RADIO_STATE_BUFFERING:
				case RADIO_STATE_CONNECTING:
					playbackTimer.stop();
					break;

				case RADIO_STATE_PLAYING:
					playbackTimer.start();
					if( !lastPlayedRecorded )
					{
						final ContentValues cv = new ContentValues();
						cv.put( "last_played", Long.valueOf( System.currentTimeMillis() ) );

						final ContentResolver cr = RadioChannelPlayerService.this.getContentResolver();
						final Uri uri = ProviderUris.getContentUri( RadioChannelPlayerService.this.getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class );
						// last_played gets the current time for this channel's row.
						lastPlayedRecorded = cr.update( uri, cv, TextJoiner.joinWithSpaces( "channel_id", '=', channelId ), null ) > 0;
					}

					if( !playbackStarted )
					{
						AppSettings.incrementChannelPlayedCount( RadioChannelPlayerService.this.getContext() );

						playbackStarted = true;
					}

					/*
					 * save last playing id
					 */
					AppSettings.setLastPlayingStreamId( RadioChannelPlayerService.this.getContext(), channelId );

					/*
					 * re-enable NetworkConnectivityReceiver to listen for internet connection changes
					 */
					final PackageManager packageManager = RadioChannelPlayerService.this.getPackageManager();
					packageManager.setComponentEnabledSetting( //
							new ComponentName( RadioChannelPlayerService.this.getContext(), NetworkConnectivityReceiver.class ), //
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED, //
							PackageManager.DONT_KILL_APP //
					);
					break;

				case RADIO_STATE_STOPPED:
					playbackTimer.stop();
					// The saved id is cleared only when the network is up and the run was not
					// cancelled, so a stop during lost connectivity keeps the channel saved for a
					// later resume.
					if( NetworkUtils.isNetworkAvailable( RadioChannelPlayerService.this.getContext() ) && !isCancelled() )
					{
						AppSettings.setLastPlayingStreamId( RadioChannelPlayerService.this.getContext(), -1L );
					}
					break;

				case RADIO_STATE_ERROR:
					playbackTimer.stop();
					// Same network rule without the cancelled check: an error while offline keeps
					// the channel saved.
					if( NetworkUtils.isNetworkAvailable( RadioChannelPlayerService.this.getContext() ) )
					{
						AppSettings.setLastPlayingStreamId( RadioChannelPlayerService.this.getContext(), -1L );
					}

					// The failed stream is reported with its stream_id; the backup media has no
					// Streaming, so it is never reported.
					final Streaming localStreaming = currentStreaming;
					if( localStreaming != null )
						try
						{
							RadioWebService.RadioIntent.createReportIntent( RadioChannelPlayerService.this.getContext(), channelId, localStreaming.stream_id ).start();
						}
						catch( final Throwable e )
						{
							Log.e( LOG_TAG, e.getMessage(), e );
						}

					// The next URL starts a new player whose callbacks drive later states; only
					// when no URL is left does the task show the message and cancel itself, which
					// ends run()'s wait loop.
					if( playNextUrl() )
						break;

					MainActivity.showMessage( RadioChannelPlayerService.this.getContext(), RadioChannelPlayerService.this.getText( R.string.msg__channel_not_available ) );

					notifyStateChanged();
					cancel();
					break;

				default:
					break;
			}
		}

		/**
		 * Keeps the intent whose post pending intents are sent once the notification is removed;
		 * false when that has happened already.
		 */
		public synchronized boolean sendOnStop( final Intent intent )
		{
			// With the monitor shared by run()'s finally block, either the intent is stored before
			// stopped is set and finally sends it, or false tells handleCommand to send it itself,
			// so the post intents go out after the notification is removed.
			if( stopped )
				return false;

			stopIntent = intent;
			return true;
		}

		public int getAudioSessionId()
		{
			return audioSessionId;
		}

		public void notifyStateChanged()
		{
			// The message's what is 0 and its data is a fresh state bundle; sendMessageToClients
			// of the base service delivers it.
			final Message message = Message.obtain( null, 0 );
			final Bundle data = buildStateBundle();
			message.setData( data );

			RadioChannelPlayerService.this.sendMessageToClients( message );
		}

		public Bundle buildStateBundle()
		{
			// The stop time is 0 when none is set, the state may be null before the first change,
			// and the logo entry is present only when the channel has a logo.
			final Bundle result = new Bundle();
			result.putInt( EXTRA_AUDIO_SESSION_ID, audioSessionId );
			result.putCharSequence( EXTRA_CHANNEL_DISPLAY_NAME, channelName );
			result.putLong( EXTRA_CHANNEL_ID, channelId );
			result.putCharSequence( EXTRA_RADIO_TITLE, title );
			result.putSerializable( EXTRA_RADIO_STATE, radioState );
			result.putLong( EXTRA_STOP_TIME, getIntent().getLongExtra( EXTRA_STOP_TIME, 0 ) );

			if( !TextUtils.isEmpty( logoUri ) )
				result.putParcelable( EXTRA_LOGO_URI, Uri.parse( logoUri ) );

			return result;
		}

		@Override
		public void run()
		{
			// A missing channel or missing URL rows set ERROR directly, skipping setRadioState and
			// its report and retry, and return before anything that finally undoes is set up.
			if( !loadChannelInfo() )
			{
				radioState = PlayerState.RADIO_STATE_ERROR;
				notifyStateChanged();
				return;
			}

			/*
			 * report opening radio channel, if channel id available
			 */
			if( channelId != -1L )
				try
				{
					// The play report is only sent for a real channel id; a failure to start it is
					// logged and playback goes on.
					RadioWebService.RadioIntent.createPlayIntent( RadioChannelPlayerService.this.getContext(), channelId ).start();
				}
				catch( final Throwable e )
				{
					Log.e( LOG_TAG, e.getMessage(), e );
				}

			// Must be set before the first updateAppWidgets call, which reads it.
			appWidgetManager = AppWidgetManager.getInstance( RadioChannelPlayerService.this.getContext() );

			// From here on, finally undoes the receiver, the foreground notification and the
			// artwork whether or not playback started.
			try
			{
				// register stream type receiver
				BroadcastHelper.registerInternalReceiver( RadioChannelPlayerService.this.getContext(), streamTypeReceiver, new IntentFilter( "e18b3c55-6dd1-4d89-8349-47787b000567.stream_type_changed" ) );

				// The first notification shows the ticker and default artwork; loadLogo may repost
				// it with the channel logo.
				showNotification( true );
				loadLogo();
				updateAppWidgets();

				// If the first URL cannot start, the wait loop is skipped and cleanup runs at
				// once.
				if( playNextUrl() )
				{
					/*
					 * block until interrupted, finished, cancelled or stop time reached
					 */
					while( true )
					{
						// Checked every 100 ms. A missing stop time reads as Long.MAX_VALUE, so
						// the loop waits indefinitely; with a stop time 30 minutes ahead it exits
						// within about 100 ms of that moment. An interrupt during sleep, as from
						// cancel(true) on the future, lands in the catch and also breaks.
						if( isThreadInterrupted() )
							break;

						if( isFinished() )
							break;

						if( isCancelled() )
							break;

						final long stopTime = getIntent().getLongExtra( EXTRA_STOP_TIME, Long.MAX_VALUE );
						if( stopTime <= System.currentTimeMillis() )
							break;

						try
						{
							Thread.sleep( 100L );
						}
						catch( final Throwable e )
						{
							Log.e( LOG_TAG, e.getMessage(), e );
							break;
						}
					}
				}

				// release the player
				try
				{
					// Releasing here ends playback for every exit from the loop; an error from it
					// is only logged so cleanup still runs.
					exoPlayer.release();
				}
				catch( final Throwable e )
				{
					Log.e( LOG_TAG, e.getMessage(), e );
				}
			}
			finally
			{
				// Cleanup order: the receiver goes, the task is finished, the state is set to
				// STOPPED without setRadioState's side effects, and the notification is removed
				// before pause post intents run, so the paused notification they post is not taken
				// down by stopForeground.
				RadioChannelPlayerService.this.unregisterReceiver( streamTypeReceiver );

				finish();

				radioState = PlayerState.RADIO_STATE_STOPPED;

				Log.i( LOG_TAG, "#run() >> stopping foreground and removing notification..." );
				RadioChannelPlayerService.this.stopForeground( true );

				final Intent intent;
				synchronized( this )
				{
					stopped = true;
					intent = stopIntent;
				}
				if( intent != null )
					IntentBuilder.sendPostPendingIntents( intent );

				// Widgets are refreshed after the state has become STOPPED.
				updateAppWidgets();

				// The artwork bitmap is recycled only now, after the notification using it is
				// gone.
				if( artworkBitmap.get() != null )
					artworkBitmap.get().recycle();

				if( imageDataSource != null )
					imageDataSource.close();

				// notify player activity
				notifyStateChanged();
			}
		}

		/**
		 * Created with each task, so every run registers and unregisters its own receiver.
		 */
		private final BroadcastReceiver streamTypeReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive( final Context context, final Intent intent )
			{
				Log.i( LOG_TAG, "#messageReceiver() >> received broadcast: " + intent );
				if( "e18b3c55-6dd1-4d89-8349-47787b000567.stream_type_changed".equals( intent.getAction() ) )
					updateStreamType();
			}
		};

		private void updateStreamType()
		{
			// A setting of 3 maps to stream type 3 and every other value to 2. It runs once for
			// each new player and again on each stream_type_changed broadcast, changing only the
			// current player.
			final SimpleExoPlayer player = exoPlayer;
			final int streamType = AppSettings.PlayerSettings.getStreamType( RadioChannelPlayerService.this.getContext() );

			if( streamType != 3 )
			{
				if( player != null )
					player.setAudioStreamType( 2 );
			}
			else if( player != null )
				player.setAudioStreamType( 3 );
		}

		private void updateAppWidgets()
		{
			try
			{
				// All widget ids of the player widget provider go to the updater service in one
				// intent; any failure is logged and ignored.
				final Context context = RadioChannelPlayerService.this.getContext();
				RadioChannelPlayerAppWidgetsUpdaterService.AppWidgetUpdateIntent.create( context, //
						appWidgetManager.getAppWidgetIds( new ComponentName( context, RadioChannelPlayerAppWidgetProvider.class ) ) //
				).start();
			}
			catch( final Throwable e )
			{
				Log.e( LOG_TAG, e.getMessage(), e );
			}

		}

		/**
		 * Builds a fresh player for each URL. The renderer factory replaces any MediaCodecAudioRenderer
		 * with a subclass that sends sampled PCM as an internal broadcast and attaches audio effects to
		 * its session.
		 */
		private void startExoPlayer( final String url, final String type )
		{
			Log.i( LOG_TAG, "Making new ExoPlayer for: " + url + " | type=" + type );

			// A one-element array so the media source listener can write the audio channel count
			// that the sink's handleBuffer reads; it starts at 0 and follows the latest audio
			// format.
			final int[] channelsRef = { 0 };

			final Context context = RadioChannelPlayerService.this.getContext();

			final DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory( RadioChannelPlayerService.this.getContext() )
			{
				@Override
				protected void buildAudioRenderers(
						final Context context, //
						final int extensionRendererMode, //
						final MediaCodecSelector mediaCodecSelector, //
						final DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, //
						final boolean playClearSamplesWithoutKeys, //
						final boolean enableDecoderFallback, //
						final AudioProcessor[] audioProcessors, //
						final Handler eventHandler, //
						final AudioRendererEventListener eventListener, //
						final ArrayList<Renderer> out //
				)
				{
					// The default renderers are built first and then edited in place.
					super.buildAudioRenderers( context, extensionRendererMode, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys, enableDecoderFallback, audioProcessors, eventHandler, eventListener, out );

					Log.i( LOG_TAG, "#buildAudioRenderers()" );

					// Only the first MediaCodecAudioRenderer found is taken out.
					MediaCodecAudioRenderer foundRenderer = null;
					for( final Renderer renderer : out )
						if( renderer instanceof MediaCodecAudioRenderer )
						{
							foundRenderer = (MediaCodecAudioRenderer) renderer;
							break;
						}

					// Removed first so only one MediaCodecAudioRenderer stays in the list. Index 0 puts the
					// replacement ahead of the rest.
					if( foundRenderer != null )
						out.remove( foundRenderer );

					// This is where we insert our own audio renderer
					out.add( 0, new MediaCodecAudioRenderer( //
							context, //
							MediaCodecSelector.DEFAULT, //
							enableDecoderFallback, //
							eventHandler, //
							eventListener, //
							new ForwardingAudioSink( new DefaultAudioSink( AudioCapabilities.getCapabilities( context ), audioProcessors ) )
							{
								// Time of the last sampled buffer, kept per sink instance.
								private long lastCopyTimeMs = 0;

								@Override
								public boolean handleBuffer( final ByteBuffer buffer, final long presentationTimeUs ) throws AudioSink.InitializationException, AudioSink.WriteException
								{
									// 1000 / 24 is 41 in integer arithmetic, so at most one buffer
									// about every 41 ms, roughly 24 per second, is sampled; the
									// rest pass through untouched.
									if( System.currentTimeMillis() - lastCopyTimeMs >= 1000 / 24 )
									{
										try
										{
											// sound buffer of the last process
											final ShortBuffer shortBuffer = buffer.asShortBuffer();
											// asShortBuffer views the bytes from the buffer's
											// current position without moving it, so
											// super.handleBuffer below still sees all the audio.
											final short[] buff = new short[shortBuffer.limit()];
											shortBuffer.get( buff );
											// Frames are folded to one sample each: every channel
											// is offset by Short.MAX_VALUE, summed, and divided by
											// the channel count. Example with two channels, frame
											// (100, -200): (100 + 32767) + (-200 + 32767) = 65434,
											// and 65434 / 2 = 32717.
											final short[] monoswapper = new short[buff.length / channelsRef[0]]; // 1-channel
											for( int i = 0; i < monoswapper.length; i++ )
											{
												long val = 0;
												for( int ch = 0; ch < channelsRef[0]; ch++ )
												{
													val += buff[i * channelsRef[0] + ch] + Short.MAX_VALUE;
												}

												monoswapper[i] = (short) ( val / channelsRef[0] );
											}

											///
											final String intentAction = "504e47fc-8b0f73a5-fcee8fd1-20a3a903.RadioChannelPlayerService.raw_audio_buffer";
											// The mono samples travel as the extra of an internal
											// broadcast, keyed by the action string itself.
											BroadcastHelper.sendInternalBroadcast( RadioChannelPlayerService.this, //
													new Intent( intentAction ).putExtra( intentAction, monoswapper ) //
											);

											// The timestamp only moves after a successful send, so
											// a failure is retried on the next buffer.
											lastCopyTimeMs = System.currentTimeMillis();
										}
										catch( final Throwable e )
										{
											Log.e( LOG_TAG, e.getMessage(), e );
										}
									}

									// Every buffer, sampled or not, still goes to the real sink.
									return super.handleBuffer( buffer, presentationTimeUs );
								}
							} )
					{
						// Read once when the renderer is built, so changing the setting takes
						// effect with the next player.
						private final boolean audioEffectsEnabled;
						private Equalizer equalizer;
						private BassBoost bassBoost;
						private Virtualizer virtualizer;

						{
							audioEffectsEnabled = AppSettings.AudioEffectsSettings.isAudioEffectsEnabled( RadioChannelPlayerService.this.getContext() );
						}

						private void releaseEffects()
						{
							// Releases whichever of the three effects exist.
							for( final AudioEffect effect : new AudioEffect[] { equalizer, bassBoost, virtualizer } )
								if( effect != null )
									effect.release();
						}

						private void createBassBoost( final int audioSessionId )
						{
							// Each effect attaches to the renderer's session with priority
							// Integer.MAX_VALUE, applies stored settings when there are any, and
							// is enabled even when applying them fails.
							bassBoost = new BassBoost( Integer.MAX_VALUE, audioSessionId );

							// null keeps the effect's defaults.
							final BassBoost.Settings s = AudioEffectsProvider.getEffectSettings( RadioChannelPlayerService.this.getContext(), AudioEffectsProvider.AudioEffectsTable.TYPE_BASS_BOOST );
							if( s != null )
								try
								{
									bassBoost.setProperties( s );
								}
								catch( final Throwable e )
								{
									Log.e( LOG_TAG, e.getMessage(), e );
								}

							bassBoost.setEnabled( true );
						}

						private void createEqualizer( final int audioSessionId )
						{
							equalizer = new Equalizer( Integer.MAX_VALUE, audioSessionId );

							final Equalizer.Settings s = AudioEffectsProvider.getEffectSettings( RadioChannelPlayerService.this.getContext(), AudioEffectsProvider.AudioEffectsTable.TYPE_EQUALIZER );
							if( s != null )
								try
								{
									equalizer.setProperties( s );
								}
								catch( final Throwable e )
								{
									Log.e( LOG_TAG, e.getMessage(), e );
								}

							equalizer.setEnabled( true );
						}

						private void createVirtualizer( final int audioSessionId )
						{
							virtualizer = new Virtualizer( Integer.MAX_VALUE, audioSessionId );

							final Virtualizer.Settings s = AudioEffectsProvider.getEffectSettings( RadioChannelPlayerService.this.getContext(), AudioEffectsProvider.AudioEffectsTable.TYPE_VIRTUALIZER );
							if( s != null )
								try
								{
									virtualizer.setProperties( s );
								}
								catch( final Throwable e )
								{
									Log.e( LOG_TAG, e.getMessage(), e );
								}

							virtualizer.setEnabled( true );
						}

						@Override
						protected void onAudioSessionId( final int audioSessionId )
						{
							super.onAudioSessionId( audioSessionId );
							Log.i( LOG_TAG, "#onAudioSessionId() >> " + audioSessionId );

							// Publishes the session for queryInt and the state bundle; with
							// effects on, the old effects are released and three new ones built
							// for each new session id.
							PlayerTask.this.audioSessionId = audioSessionId;
							if( audioEffectsEnabled )
							{
								releaseEffects();
								createEqualizer( audioSessionId );
								createBassBoost( audioSessionId );
								createVirtualizer( audioSessionId );
							}
						}

						@Override
						protected void onDisabled()
						{
							Log.i( LOG_TAG, "#onDisabled()" );

							// The session is reset and the effects released before the base
							// renderer disables.
							PlayerTask.this.audioSessionId = AudioEffect.ERROR;
							if( audioEffectsEnabled )
								releaseEffects();

							super.onDisabled();
						}
					} );
				}
			};

			/*
			 * create listeners
			 */
			exoPlayer = new SimpleExoPlayer.Builder( context, renderersFactory ).build();
			// Only BUFFERING and READY are mapped; other player states leave the radio state as it
			// is. Any playback error goes to setRadioState(ERROR), which moves on to the next URL.
			exoPlayer.addListener( new Player.EventListener()
			{
				@Override
				public void onPlayerStateChanged( final boolean playWhenReady, final int state )
				{
					switch( state )
					{
						case Player.STATE_BUFFERING:
							setRadioState( PlayerState.RADIO_STATE_BUFFERING );
							break;
						case Player.STATE_READY:
							setRadioState( PlayerState.RADIO_STATE_PLAYING );
							break;
					}
				}

				@Override
				public void onPlayerError( final ExoPlaybackException error )
				{
					setRadioState( PlayerState.RADIO_STATE_ERROR );
				}
			} );

			// Applies the saved stream type to the fresh player.
			updateStreamType();

			/*
			 * create allocator
			 */
			final DefaultBandwidthMeter allocator = new DefaultBandwidthMeter();

			/*
			 * create data source
			 */
			final String userAgent = Util.getUserAgent( RadioChannelPlayerService.this.getContext(), RadioChannelPlayerService.this.getString( R.string.app_name ) );

			final OkHttpClient httpClient = createHttpClient();
			// The bandwidth meter is the transfer listener for both factories.
			// DefaultDataSourceFactory reads local schemes such as file or content itself and
			// hands http and https to the OkHttp factory, which sends the app-name user agent.
			final OkHttpDataSourceFactory httpDataSourceFactory = new OkHttpDataSourceFactory( httpClient, userAgent, allocator );

			final DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory( RadioChannelPlayerService.this.getContext(), allocator, httpDataSourceFactory );

			/*
			 * create media source
			 */
			MediaSource mediaSource;
			final Uri uri = Uri.parse( url );
			// A type of HLS, trimmed and in any case, uses HlsMediaSource; every other type goes
			// through ExtractorMediaSource with the default extractors.
			if( "HLS".equalsIgnoreCase( TextJoiner.toTrimmedString( type, true ) ) )
			{
				final HlsMediaSource.Factory factory = new HlsMediaSource.Factory( dataSourceFactory );
				mediaSource = factory.createMediaSource( uri );
			}
			else
			{
				final DefaultExtractorsFactory factory = new DefaultExtractorsFactory();
				mediaSource = new ExtractorMediaSource( uri, dataSourceFactory, factory, null, null );
			}
			// Callbacks run on the service's handler thread; all of them forward to the interface
			// defaults except onDownstreamFormatChanged.
			mediaSource.addEventListener( RadioChannelPlayerService.this.handler, new MediaSourceEventListener()
			{
				@Override
				public void onLoadStarted( final int aWindowIndex, final MediaSource.MediaPeriodId aMediaPeriodId, final MediaSourceEventListener.LoadEventInfo aLoadEventInfo, final MediaSourceEventListener.MediaLoadData aMediaLoadData )
				{
					MediaSourceEventListener.super.onLoadStarted( aWindowIndex, aMediaPeriodId, aLoadEventInfo, aMediaLoadData );
				}

				@Override
				public void onLoadError( final int aWindowIndex, final MediaSource.MediaPeriodId aMediaPeriodId, final MediaSourceEventListener.LoadEventInfo aLoadEventInfo, final MediaSourceEventListener.MediaLoadData aMediaLoadData, final IOException aError, final boolean aWasCanceled )
				{
					MediaSourceEventListener.super.onLoadError( aWindowIndex, aMediaPeriodId, aLoadEventInfo, aMediaLoadData, aError, aWasCanceled );
				}

				@Override
				public void onDownstreamFormatChanged( final int aWindowIndex, final MediaSource.MediaPeriodId aMediaPeriodId, final MediaSourceEventListener.MediaLoadData aMediaLoadData )
				{
					// Only load data whose trackType is 1 (audio) and that carries a format updates the
					// channel count.
					if( aMediaLoadData == null || aMediaLoadData.trackType != C.TRACK_TYPE_AUDIO || aMediaLoadData.trackFormat == null )
						return;

					final Format sf = aMediaLoadData.trackFormat;

					// A stereo stream sets 2 here, so handleBuffer averages pairs of samples.
					channelsRef[0] = sf.channelCount;
					Log.i( LOG_TAG, "504e47fc-8b0f73a5-fcee8fd1-20a3a903.RadioChannelPlayerService -> channels=" + channelsRef[0] );
				}

				@Override
				public void onMediaPeriodCreated( final int aWindowIndex, final MediaSource.MediaPeriodId aMediaPeriodId )
				{
					MediaSourceEventListener.super.onMediaPeriodCreated( aWindowIndex, aMediaPeriodId );
				}

				@Override
				public void onMediaPeriodReleased( final int aWindowIndex, final MediaSource.MediaPeriodId aMediaPeriodId )
				{
					MediaSourceEventListener.super.onMediaPeriodReleased( aWindowIndex, aMediaPeriodId );
				}

				@Override
				public void onLoadCompleted( final int aWindowIndex, final MediaSource.MediaPeriodId aMediaPeriodId, final MediaSourceEventListener.LoadEventInfo aLoadEventInfo, final MediaSourceEventListener.MediaLoadData aMediaLoadData )
				{
					MediaSourceEventListener.super.onLoadCompleted( aWindowIndex, aMediaPeriodId, aLoadEventInfo, aMediaLoadData );
				}

				@Override
				public void onReadingStarted( final int aWindowIndex, final MediaSource.MediaPeriodId aMediaPeriodId )
				{
					MediaSourceEventListener.super.onReadingStarted( aWindowIndex, aMediaPeriodId );
				}

				@Override
				public void onLoadCanceled( final int aWindowIndex, final MediaSource.MediaPeriodId aMediaPeriodId, final MediaSourceEventListener.LoadEventInfo aLoadEventInfo, final MediaSourceEventListener.MediaLoadData aMediaLoadData )
				{
					MediaSourceEventListener.super.onLoadCanceled( aWindowIndex, aMediaPeriodId, aLoadEventInfo, aMediaLoadData );
				}
			} );

			/*
			 * load the source
			 */
			exoPlayer.setPlayWhenReady( true );
			// Play-when-ready is set before prepare so audio starts as soon as enough is buffered,
			// with no further call.
			exoPlayer.prepare( mediaSource );
		}

		private List<String> parsePlaylist( final String pls )
		{
			// Downloads the playlist text and returns its stream URLs in file order; a network
			// failure returns an empty list.
			final List<String> result = new ArrayList<String>();
			final StringBuilder sb = new StringBuilder();

			try
			{
				final HttpURLConnection conn = NetworkUtils.openConnection( pls );
				conn.connect();
				try
				{
					// Reads stop at end of stream, on interrupt, finish or cancel, or once 10 KiB
					// have arrived; the size check follows each append, so two full reads give
					// 16384 bytes before it stops. Each chunk is decoded with the platform default
					// charset.
					final byte[] buff = new byte[8192];
					final InputStream in = conn.getInputStream();
					int read, readSize = 0;
					while( ( read = in.read( buff ) ) >= 0 )
					{
						if( isThreadInterrupted() )
							break;

						if( isFinished() )
							break;

						if( isCancelled() )
							break;

						if( read == 0 )
							continue;

						sb.append( new String( buff, 0, read ) );

						readSize += read;
						if( readSize >= 10 * 1024 )
							break;
					}
				}
				finally
				{
					// disconnect runs whether reading ends normally or throws.
					conn.disconnect();
				}
			}
			catch( final Throwable e )
			{
				Log.e( LOG_TAG, e.getMessage(), e );
				return result;
			}

			Uri base = null;
			// Splitting on runs of CR and LF drops blank lines; each trimmed line is tested
			// against the rules below in order and the first match wins.
			for( final String rawLine : sb.toString().split( "[\r\n]+" ) )
			{
				final String line = rawLine.trim();

				// skip comment
				if( line.startsWith( "#" ) )
					continue;

				// extract pattern: File1=http://203.0.113.10:8000
				// also numbering may skip e.g.
				// File1=http://203.0.113.10:8000
				// File3=http://203.0.113.11:80
				if( line.matches( "^File[0-9]+=https?://.+?$" ) )
				{
					final String[] parts = line.split( "=", 2 );
					result.add( parts[1] );
					continue;
				}

				// go through for other plain urls
				if( line.matches( "https?://.+?$" ) )
				{
					// Whole-line http or https URLs are kept as they are.
					result.add( line );
					continue;
				}

				// relative url; a PLS file's section and key lines ([playlist], NumberOfEntries=1,
				// Title1=...) are none
				if( line.matches( "[^\\\\/?%*:|\"<>=\\[\\]]+" ) )
				{
					if( base == null )
						try
						{
							final Uri baseUrl = base = Uri.parse( pls );
							final Uri.Builder baseUrlB = new Uri.Builder().scheme( baseUrl.getScheme() ).authority( baseUrl.getAuthority() );
							final List<String> paths = baseUrl.getPathSegments();
							for( int i = 0; i < paths.size() - 1; i++ )
								baseUrlB.appendPath( paths.get( i ) );
							base = baseUrlB.build();
						}
						catch( final Throwable e )
						{
							Log.e( LOG_TAG, e.getMessage(), e );
						}

					if( base != null )
					{
						final Uri url = base.buildUpon().appendPath( line ).build();
						result.add( url.toString() );
					}

					continue;
				}
			}

			return result;
		}

		/**
		 * Builds two notifications from one layout: the ongoing playing one, posted now under
		 * foreground id 1 with pause and stop buttons, and a non-ongoing paused one that is posted
		 * under the same id only when the pause button's post intent runs. The paused one's play
		 * button repeats the current play intent and its stop button cancels notification 1.
		 */
		@SuppressLint( "InlinedApi" )
		private void showNotification( final boolean includeTitle )
		{
			final MainActivity.MainActivityIntentBuilder mainActivityIntentBuilder = new MainActivity.MainActivityIntentBuilder( RadioChannelPlayerService.this.getContext() ).prepare();
			// Falls back to the launcher icon, which is then also recycled at the end of the run.
			if( artworkBitmap.get() == null )
				artworkBitmap.set( BitmapFactory.decodeResource( RadioChannelPlayerService.this.getResources(), R.mipmap.ic_launcher ) );

			final Bitmap artworkBitmap = this.artworkBitmap.get(); // local variable

			/*
			 * notification channel
			 */
			String notifChannelId = "7434185c-1bd2-4a49-80eb-2b97b2b16657";
			// On Android O and later the channel must exist before posting; creating it again with
			// the same id leaves the existing channel in place.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			{
				final String channelName = RadioChannelPlayerService.this.getString( R.string.app_name );
				final NotificationChannel mChannel = new NotificationChannel( "7434185c-1bd2-4a49-80eb-2b97b2b16657", channelName, NotificationManager.IMPORTANCE_DEFAULT );
				final NotificationManager manager = (NotificationManager) RadioChannelPlayerService.this.getSystemService( Context.NOTIFICATION_SERVICE );
				manager.createNotificationChannel( mChannel );
				notifChannelId = mChannel.getId();
			}

			/*
			 * build pause notification
			 */
			final RemoteViews pauseNotifView = new RemoteViews( "com.radio.online.fm.am.internet", R.layout.notif__service__radio_channel_player );
			// The playing view shows the pause icon; playNotifView below shows the play icon.
			pauseNotifView.setTextViewText( R.id.text__title, channelName );
			pauseNotifView.setTextViewText( R.id.text__subtitle, regionName );
			pauseNotifView.setImageViewResource( R.id.image__play_pause, R.drawable.ic__notif__media_pause );
			pauseNotifView.setImageViewResource( R.id.image__stop, R.drawable.ic__notif__media_stop );
			if( artworkBitmap != null )
				pauseNotifView.setImageViewBitmap( R.id.image__icon, artworkBitmap );

			final NotificationCompat.Builder pauseNotifBuilder = new NotificationCompat.Builder( RadioChannelPlayerService.this.getContext(), notifChannelId );
			pauseNotifBuilder.setPriority( NotificationCompat.PRIORITY_DEFAULT );
			pauseNotifBuilder.setCategory( NotificationCompat.CATEGORY_SERVICE );
			// The same builder is reused, so the fragment position must be set right before each
			// buildPendingIntent: 2 for the playing notification, 0 for the paused one. Their request
			// codes differ, so the two pending intents keep their own tab.
			mainActivityIntentBuilder.setTabIndex( 2 );
			pauseNotifBuilder.setContentIntent( mainActivityIntentBuilder.buildPendingIntent( 2, IntentBuilder.fix_pending_intent_flags( PendingIntent.FLAG_UPDATE_CURRENT ) ) );
			pauseNotifBuilder.setContent( pauseNotifView );
			pauseNotifBuilder.setAutoCancel( false );
			pauseNotifBuilder.setWhen( System.currentTimeMillis() );
			pauseNotifBuilder.setOngoing( true );
			pauseNotifBuilder.setSmallIcon( R.drawable.ic__stat__main );

			/*
			 * build play notification
			 */
			final RemoteViews playNotifView = new RemoteViews( "com.radio.online.fm.am.internet", R.layout.notif__service__radio_channel_player );
			playNotifView.setTextViewText( R.id.text__title, channelName );
			playNotifView.setTextViewText( R.id.text__subtitle, regionName );
			playNotifView.setImageViewResource( R.id.image__play_pause, R.drawable.ic__notif__media_play );
			playNotifView.setImageViewResource( R.id.image__stop, R.drawable.ic__notif__media_stop );
			if( artworkBitmap != null )
				playNotifView.setImageViewBitmap( R.id.image__icon, artworkBitmap );

			final NotificationCompat.Builder playNotifBuilder = new NotificationCompat.Builder( RadioChannelPlayerService.this.getContext(), notifChannelId );
			playNotifBuilder.setPriority( NotificationCompat.PRIORITY_DEFAULT );
			playNotifBuilder.setCategory( NotificationCompat.CATEGORY_SERVICE );
			mainActivityIntentBuilder.setTabIndex( 0 );
			playNotifBuilder.setContentIntent( mainActivityIntentBuilder.buildPendingIntent( 0, IntentBuilder.fix_pending_intent_flags( PendingIntent.FLAG_UPDATE_CURRENT ) ) );
			playNotifBuilder.setContent( playNotifView );
			playNotifBuilder.setAutoCancel( false );
			playNotifBuilder.setWhen( System.currentTimeMillis() );
			// Not ongoing, so the paused notification can be swiped away.
			playNotifBuilder.setOngoing( false );
			playNotifBuilder.setSmallIcon( R.drawable.ic__stat__main );

			if( includeTitle )
			{
				// The ticker is the title, or the channel name when there is no title.
				pauseNotifBuilder.setTicker( TextUtils.isEmpty( title ) ? channelName : title );
			}

			///
			final Intent curIntent = getIntent();
			// A copy without the stop time, so resuming from the paused notification does not
			// bring back an expired timer.
			final Intent menuIntent = new Intent( curIntent );
			menuIntent.removeExtra( EXTRA_STOP_TIME );

			// The play button reruns the copied play intent, which handleCommand checks against
			// the call state and any live run as usual.
			playNotifView.setOnClickPendingIntent( R.id.image__play_pause, new PlayerIntentBuilder( RadioChannelPlayerService.this.getContext(), menuIntent ).buildPendingIntent( 0, IntentBuilder.fix_pending_intent_flags( PendingIntent.FLAG_UPDATE_CURRENT ) ) );

			final IntentExecutorService.Builder cancelNotifExecutor = new IntentExecutorService.Builder( RadioChannelPlayerService.this.getContext(), UUID.randomUUID() );
			// The stop button on the paused notification runs a cancel of notification 1 as a
			// service intent through IntentExecutorService.
			cancelNotifExecutor.configure( NotifService.NotifBuilder.ofCancel( RadioChannelPlayerService.this.getContext(), 1 ).build(), IntentExecutorService.IntentType.SERVICE );
			playNotifView.setOnClickPendingIntent( R.id.image__stop, cancelNotifExecutor.buildPendingIntent( 0, IntentBuilder.fix_pending_intent_flags( PendingIntent.FLAG_UPDATE_CURRENT ) ) );

			///////

			final IntentBuilder pauseIntentBuilder = PlayerIntentBuilder.newPauseIntent( RadioChannelPlayerService.this.getContext() );
			// The post intent posts the paused notification under id 1; handleCommand sends it
			// after stopPlayer, or run()'s finally block sends it after stopForeground.
			final PendingIntent[] postIntents = new PendingIntent[] { //
					NotifService.NotifBuilder.ofNotify( RadioChannelPlayerService.this.getContext(), playNotifBuilder.build(), 1 ).buildPendingIntent( 0, IntentBuilder.fix_pending_intent_flags( PendingIntent.FLAG_UPDATE_CURRENT ) ) //
			};
			pauseNotifView.setOnClickPendingIntent( R.id.image__play_pause, ( (PlayerIntentBuilder) pauseIntentBuilder.addPostPendingIntents( postIntents ) ).buildPendingIntent( 0, IntentBuilder.fix_pending_intent_flags( PendingIntent.FLAG_UPDATE_CURRENT ) ) );

			// The stop button on the playing notification pauses without post intents, so the
			// notification goes away and nothing replaces it.
			final IntentExecutorService.Builder pauseExecutor = new IntentExecutorService.Builder( RadioChannelPlayerService.this.getContext(), UUID.randomUUID() );
			pauseExecutor.configure( PlayerIntentBuilder.newPauseIntent( RadioChannelPlayerService.this.getContext() ).build(), IntentExecutorService.IntentType.SERVICE );
			pauseNotifView.setOnClickPendingIntent( R.id.image__stop, pauseExecutor.buildPendingIntent( 0, IntentBuilder.fix_pending_intent_flags( PendingIntent.FLAG_UPDATE_CURRENT ) ) );

			// Id 1 is shared with the paused notification and the cancel, so each replaces or
			// removes the other.
			RadioChannelPlayerService.this.startForeground( 1, pauseNotifBuilder.build() );
		}
	}

	/**
	 * Builds intents aimed at this service. Each action gets its own data URI under TAG, and play
	 * URIs include the channel id, so pending intents for different actions or channels do not
	 * match one another. Example: channel 42 gives the path TAG/ACTION_PLAY/0/42.
	 */
	public static class PlayerIntentBuilder extends BaseNotifService.ServiceIntentBuilder
	{
		private static final Uri BASE_URI = new Uri.Builder().authority( "com.radio.online.fm.am.internet" ).appendPath( TAG ).build();

		public static PlayerIntentBuilder newPlayIntent( final Context context, final long channelId )
		{
			final PlayerIntentBuilder b = new PlayerIntentBuilder( context, ACTION_PLAY, BASE_URI.buildUpon().appendPath( ACTION_PLAY ).appendPath( Integer.toString( 0 ) ).appendPath( Long.toString( channelId ) ).build() );
			b.setChannelId( channelId );
			return b;
		}

		public static PlayerIntentBuilder newPauseIntent( final Context context )
		{
			return new PlayerIntentBuilder( context, ACTION_PAUSE, BASE_URI.buildUpon().appendPath( ACTION_PAUSE ).build() );
		}

		public static PlayerIntentBuilder newStopTimeIntent( final Context context, final long stopTime )
		{
			final PlayerIntentBuilder b = new PlayerIntentBuilder( context, ACTION_UPDATE_STOP_TIME, BASE_URI.buildUpon().appendPath( ACTION_UPDATE_STOP_TIME ).build() );
			b.setStopTime( stopTime );
			return b;
		}

		public static PlayerIntentBuilder newResumeIntent( final Context context )
		{
			// The resume intent carries no data URI.
			return new PlayerIntentBuilder( context, ACTION_RESUME_LAST_PLAY, null );
		}

		private PlayerIntentBuilder( final Context context, final String action, final Uri data )
		{
			super( context, RadioChannelPlayerService.class, action, data );
		}

		private PlayerIntentBuilder( final Context context, final Intent intent )
		{
			// Wraps an existing intent, as the paused notification does with its copy of the play
			// intent.
			super( context, intent );
		}

		public <T extends PlayerIntentBuilder> T setStopTime( final long stopTime )
		{
			getIntent().putExtra( EXTRA_STOP_TIME, stopTime );
			// The unchecked cast returns this typed as whatever subclass the caller assigns it to.
			return (T) this;
		}

		public <T extends PlayerIntentBuilder> T setChannelId( final long channelId )
		{
			getIntent().putExtra( EXTRA_CHANNEL_ID, channelId );
			return (T) this;
		}

		public <T extends PlayerIntentBuilder> T setBackupMediaUri( final Uri mediaUri )
		{
			// playNextUrl reads this once, after the stream list runs out, and removes it.
			getIntent().putExtra( EXTRA_BACKUP_MEDIA_URI, mediaUri );
			return (T) this;
		}
	}
}
