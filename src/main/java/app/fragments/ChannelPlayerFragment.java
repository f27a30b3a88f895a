/*
 * Shows one radio channel's details and playback controls, and keeps them in step with a bound
 * player service. The channel row comes from a cursor view model, queried by the channel id in the
 * arguments, and bindChannel draws it. Player updates arrive through a service callback, are
 * posted to the fragment's handler and are drawn by updateStatus. Button taps send play, pause,
 * stop-time and favorite requests, and a stop-time picker dialog reports back through
 * onDialogResult. A separate handler polls the music stream volume into the seek bar while the
 * fragment is started, and the bar writes user changes back.
 */
package app.fragments;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import app.providers.RadioChannelsProvider;
import app.services.PlayerState;
import app.services.RadioChannelPlayerService;
import app.utils.TimeFormatter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.radio.online.fm.am.internet.R;

import broadcast.internal.BroadcastHelper;
import app.data.CursorViewModel;
import app.util.ResourceUtils;
import app.util.ViewUtils;

import d.fad7.MessageDialogFragment;
import d.fad7.DialogListener;
import d.sp.ProviderUris;
import app.sp.util.TextJoiner;
import d.wls.IWakeLockCallback;
import d.wls.IWakeLockService;
import d.wls.ToastsService;

/**
 * Acts as its own service connection and dialog listener, so both the service binding made in
 * onActivityCreated and the stop-time picker call back into this instance. It must be created with
 * an arguments bundle, because getArguments() is used without a null check.
 */
public class ChannelPlayerFragment extends AdsFragment implements ServiceConnection, DialogListener {
    private static final String TAG = ChannelPlayerFragment.class.getName();

    /**
     * Argument key for the channel id, made of the fully qualified class name with ".CHANNEL_ID"
     * appended; every read falls back to -1 when the key is absent.
     */
    public static final String CHANNEL_ID_EXTRA = TAG + ".CHANNEL_ID";

    // Player
    private final Handler handler = new Handler();
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null whenever no
     * connection is active.
     */
    private IWakeLockService playerService;
    /**
     * Owned by this fragment: bindChannel closes the previous cursor on each replacement, and the
     * favorite button reads the current favorite flag from it.
     */
    private Cursor channelCursor;
    private ChannelViewModel viewModel;
    /**
     * Recreated in onActivityCreated for the current seek bar, then started and stopped by the
     * lifecycle methods.
     */
    private VolumeSyncHandler volumeSync;

    // Internal state
    private int playerState = -1;

    // Views
    private View infoGroup;
    /**
     * Shown instead of infoGroup when the channel query yields no row.
     */
    private View infoText;
    private ImageView playButton;
    private ImageView pauseButton;
    private ImageView favoriteButton;
    private ImageView stopTimeButton;
    private SimpleDraweeView thumbnailView;
    private TextView displayNameText;
    private TextView regionNameText;
    private TextView statusText;
    private TextView stopTimeText;
    private SeekBar volumeBar;
    private View visualizerView;
    private View progressBar;

    /**
     * Registered with the player service. Both entry points refresh playerState and then pass a
     * state bundle to handlePlayerState. Neither does anything once the fragment is detached or
     * being removed.
     */
    private final IWakeLockCallback serviceCallback = new IWakeLockCallback.CallbackStub() {
        // Posts to the fragment's handler, so the view work runs on the thread whose looper that
        // handler was created with rather than on the calling thread. If the bundle names a
        // channel other than the one in the arguments, the argument is overwritten and the channel
        // is requeried, so the screen follows whatever the service plays. A missing bundle or an
        // id of -1 leaves the channel unchanged.
        private void handlePlayerState(final Bundle data) {
            handler.post(() -> {
                final long channelId = data != null ? data.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID) : -1L;
                if (channelId != -1L && // Channel ID is valid &&
                        getArguments().getLong(CHANNEL_ID_EXTRA, -1L) != channelId) {
                    // Set new channel ID and requery the channel
                    getArguments().putLong(CHANNEL_ID_EXTRA, channelId);
                    queryChannel();
                }
                updateStatus(data);
            });
        }

        @Override
        public void onMessage(final Message message) throws RemoteException {
            if ((isAdded() || isResumed()) &&
                    !isRemoving() && !isDetached()) {
                // The state is read from the service on every message, even for message codes that
                // do not update the UI.
                playerState = playerService != null ? playerService.getState() : -1;

                // Only message code 0 carries a state bundle that gets drawn; any other code just
                // refreshes playerState.
                if (message.what == 0) {
                    // Update the UI
                    handlePlayerState(message.getData());
                }
            }
        }

        @Override
        public void onStateChanged(final int playerState) throws RemoteException {
            if ((isAdded() || isResumed()) &&
                    !isRemoving() && !isDetached()) {
                // The qualified name is needed because the parameter shadows the field.
                ChannelPlayerFragment.this.playerState = playerState;

                // Update the UI
                handlePlayerState(playerService.getBundle("PLAYER_STATE"));
            }
        }
    };

    /**
     * Requeries the view model with a raw SQL join of radio_channels and regions. It selects all
     * channel columns plus the region display name under the alias column that bindChannel reads.
     * The channel id is read from the arguments at call time, so this must run again after that
     * argument changes; with no id the filter becomes channel_id = -1.
     */
    private void queryChannel() {
        viewModel.cursorLiveData.requery(null,
                TextJoiner.joinWithSpaces("SELECT", "radio_channels.*", ',',
                        "regions.display_name", "AS", "_be22c966_97e8_41df_97d4_5da7afa27fdf__region_display_name",
                        "FROM", "radio_channels", "INNER", "JOIN", "regions", "ON",
                        "radio_channels.channel_id", '=', getArguments().getLong(CHANNEL_ID_EXTRA, -1L),
                        "AND", "radio_channels.region_id", '=', "regions._id"),
                null,
                null);
    }

    /**
     * Draws the status text, the progress and visualizer visibility, and the stop-time row. Only
     * two player states are handled: -2 draws the state carried in the bundle, and -1 resets
     * everything to idle. Any other value leaves the views as they are. Views are touched only
     * while the fragment is attached and not being removed.
     */
    private void updateStatus(final Bundle data) {
        if ((isAdded() || isResumed()) &&
                !isDetached() && !isRemoving()) {
            if (playerState == -2) {
                boolean playerVisible = true;
                // Stays 0 for the stopped, error and missing states, so the stop-time row is
                // hidden in those cases.
                long stopTime = 0L;

                if (data != null) {
                    final PlayerState state = (PlayerState) data.getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE);
                    if (state != null) {
                        switch (state) {
                            case RADIO_STATE_STOPPED: {
                                statusText.setText(getString(
                                        R.string.pmsg__status,
                                        getString(R.string.stopped)
                                ));
                                // Clearing playerVisible makes the block after the switch hide
                                // both the visualizer and the progress bar.
                                playerVisible = false;
                            }
                            break;

                            case RADIO_STATE_CONNECTING: {
                                stopTime = data.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0L);
                                statusText.setText(getString(
                                        R.string.pmsg__status,
                                        getString(R.string.text__connecting)
                                ));
                                // While connecting or buffering, the progress bar replaces the
                                // visualizer; the playing state swaps them back.
                                visualizerView.setVisibility(View.INVISIBLE);
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            break;

                            case RADIO_STATE_BUFFERING: {
                                stopTime = data.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0L);
                                statusText.setText(getString(
                                        R.string.pmsg__status,
                                        getString(R.string.text__buffering)
                                ));
                                visualizerView.setVisibility(View.INVISIBLE);
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            break;

                            case RADIO_STATE_PLAYING: {
                                stopTime = data.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0L);
                                statusText.setText(getString(
                                        R.string.pmsg__status,
                                        getString(R.string.text__playing)
                                ));
                                visualizerView.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                            break;

                            case RADIO_STATE_ERROR: {
                                statusText.setText(getString(
                                        R.string.pmsg__status,
                                        getString(R.string.error)
                                ));
                                playerVisible = false;
                            }
                            break;
                        }
                    } else {
                        // A bundle without a radio state is drawn like no bundle at all: an empty
                        // status and both indicators hidden.
                        statusText.setText(null);
                        playerVisible = false;
                    }
                } else {
                    statusText.setText(null);
                    playerVisible = false;
                }

                if (!playerVisible) {
                    visualizerView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }

                // A stop time counts only if it is still in the future. For example, a stop time
                // ten minutes ahead shows the formatted time and the alarm-off icon, which marks
                // that a tap will clear it. A zero or past value hides the row and shows the
                // alarm-on icon.
                if (stopTime > System.currentTimeMillis()) {
                    stopTimeText.setText(getString(
                            R.string.pmsg__stop_at,
                            TimeFormatter.formatTimeAgo(stopTime)
                    ));
                    stopTimeText.setVisibility(View.VISIBLE);
                    stopTimeButton.setImageResource(R.drawable.ic__color_action__alarm_off__white);
                } else {
                    stopTimeText.setText(null);
                    stopTimeText.setVisibility(View.GONE);
                    stopTimeButton.setImageResource(R.drawable.ic__color_action__alarm_on__white);
                }

                // The stop-time button is enabled only in state -2; the idle branch below disables
                // it.
                stopTimeButton.setEnabled(true);

            } else if (playerState == -1) {
                // Idle look: no status, no indicators, no stop time and a disabled stop-time
                // button. The first updateStatus(null) from onViewCreated produces this while
                // playerState is still -1.
                statusText.setText(null);
                visualizerView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                stopTimeText.setText(null);
                stopTimeText.setVisibility(View.GONE);
                stopTimeButton.setImageResource(R.drawable.ic__color_action__alarm_on__white);
                stopTimeButton.setEnabled(false);
            }
        }
    }

    /**
     * Writes user changes on the bar to the music stream volume. VolumeSyncHandler sets the bar's
     * max to the stream's max volume, so progress maps one-to-one to the volume index.
     * Programmatic setProgress calls arrive with fromUser false and are ignored, which keeps the
     * polling loop from writing the volume back.
     */
    private final SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        private AudioManager audioManager;

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            if (fromUser) {
                // The audio manager is looked up on the first user change and then cached.
                if (audioManager == null) {
                    audioManager = (AudioManager) seekBar.getContext().getSystemService(Context.AUDIO_SERVICE);
                }
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
        }
    };

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Read once per tap; it is -1 if the arguments hold no channel.
            final long channelId = getArguments().getLong(CHANNEL_ID_EXTRA, -1L);

            switch (v.getId()) {
                case R.id.image__media_play: {
                    // Start only if player is not already running
                    if (playerState != -1) {
                        break;
                    }

                    // Play is requested by an internal broadcast carrying the channel id, not by
                    // calling the service directly. It is sent only while playerState is -1, so
                    // taps made while any other state is known are ignored.
                    BroadcastHelper.sendInternalBroadcast(requireContext(),
                            new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                                    .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", channelId));
                }
                break;

                case R.id.image__media_pause: {
                    // Pause goes to the service as a started intent built by the service's intent
                    // builder.
                    RadioChannelPlayerService.PlayerIntentBuilder.newPauseIntent(requireContext()).start();
                }
                break;

                case R.id.image__stop_time: {
                    // Reads the current stop time from the service's state bundle. If the service
                    // is not connected or the call throws, the bundle stays null, stopTime becomes
                    // 0 and the picker opens.
                    Bundle data = null;
                    try {
                        if (playerService != null) {
                            data = playerService.getBundle("PLAYER_STATE");
                        }
                    } catch (final Throwable th) {
                        Log.e("DEV::worldRadio#37-1.2.10", th.getMessage(), th);
                    }

                    final long stopTime = data != null ? data.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0L) : 0L;
                    // The tap toggles: a future stop time is cleared by sending a stop time of 0;
                    // otherwise the picker dialog is shown.
                    if (stopTime > System.currentTimeMillis()) {
                        // Reset stop time
                        RadioChannelPlayerService.PlayerIntentBuilder.newStopTimeIntent(requireContext(), 0L).start();
                    } else {
                        final TimePickerDialogFragment dialog = new TimePickerDialogFragment();
                        dialog.setTitle(R.string.text__set_stop_time);
                        // This tag must match the case label in onDialogResult, or the picked time
                        // is ignored.
                        dialog.setDialogTag("_be22c966_97e8_41df_97d4_5da7afa27fdf.PICK_STOP_TIME");
                        dialog.setListeners(new DialogListener[]{ChannelPlayerFragment.this});
                        dialog.show(getParentFragmentManager());
                    }
                }
                break;

                case R.id.image__favorite: {

                    // The new value flips the stored flag: 1 becomes 0, and 0 or any other value
                    // becomes 1. With no cursor or no row, the channel is marked as favorite (1).
                    int favorite = 1;
                    if (channelCursor != null && channelCursor.moveToFirst()) {
                        final int currentFavorite = channelCursor.getInt(channelCursor.getColumnIndex("favorite"));
                        favorite = currentFavorite != 1 ? 1 : 0;
                    }

                    // Only the provider is told here; the favorite icon changes only when
                    // bindChannel receives a new cursor.
                    RadioChannelsProvider.setChannelFavorite(requireContext(), getParentFragmentManager(), channelId, favorite);
                }
                break;
            }
        }
    };

    /**
     * Called by the view model observer with each new cursor. The previous cursor is closed before
     * the new one is kept, so a replaced cursor must not be used afterwards. With a row, the first
     * row fills the name, region, logo and favorite icon. A null or empty cursor shows
     * placeholders and the info text instead.
     */
    private synchronized void bindChannel(final Cursor data) {
        // Close old cursor
        if (channelCursor != null) {
            channelCursor.close();
        }

        // Set new data
        channelCursor = data;
        if (channelCursor != null && channelCursor.moveToFirst()) {
            infoText.setVisibility(View.GONE);
            infoGroup.setVisibility(View.VISIBLE);

            final String displayName = data.getString(data.getColumnIndex("display_name"));
            final int favorite = data.getInt(data.getColumnIndex("favorite"));
            // This alias column exists only in the select built by queryChannel.
            final String regionName = data.getString(data.getColumnIndex("_be22c966_97e8_41df_97d4_5da7afa27fdf__region_display_name"));
            final String logoUri = data.getString(data.getColumnIndex("logo_uri"));

            // A null or empty logo URI falls back to the bundled radio drawable.
            if (TextUtils.isEmpty(logoUri)) {
                thumbnailView.setImageResource(R.drawable.ic_tabletop_radio);
            } else {
                thumbnailView.setImageURI(Uri.parse(logoUri));
            }

            displayNameText.setText(displayName);
            // A favorite value of exactly 1 shows the filled icon; any other value shows the
            // outline.
            favoriteButton.setImageResource(favorite == 1 ?
                    R.drawable.ic__color_action__favorite__white :
                    R.drawable.ic__color_action__favorite__border__white);
            regionNameText.setText(regionName);

        } else {
            thumbnailView.setImageResource(R.drawable.ic_tabletop_radio);
            displayNameText.setText(null);
            regionNameText.setText(null);
            infoText.setVisibility(View.VISIBLE);
            infoGroup.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public String getTrackingId() {
        return "_be22c966_97e8_41df_97d4_5da7afa27fdf";
    }

    @Override
    public void onDialogResult(final MessageDialogFragment dialog, final String event, final Message message) {
        // Dialogs that send no event are ignored.
        if (event == null) {
            return;
        }

        switch (event) {
            case "_be22c966_97e8_41df_97d4_5da7afa27fdf.PICK_STOP_TIME": {
                // Only the positive button acts. The picked time must lie ahead of now; otherwise
                // a toast asks for a future time and nothing is sent to the service.
                if (message.what == BUTTON_POSITIVE) {
                    final long timeInMillis = dialog.getResult(0);
                    if (timeInMillis > System.currentTimeMillis()) {
                        RadioChannelPlayerService.PlayerIntentBuilder.newStopTimeIntent(requireContext(), timeInMillis).start();
                    } else {
                        ToastsService.showShort(requireContext(), R.string.msg__pick_a_time_in_future);
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onDestroy() {
        // Polling is stopped before the service connection is torn down.
        if (volumeSync != null) {
            volumeSync.stop();
        }

        // Unbinding does not call onServiceDisconnected, so it is called here to unregister the
        // callback, or the service would keep calling this fragment.
        onServiceDisconnected(null);

        // unbindService throws if this connection was never bound, for example if
        // onActivityCreated never ran. The throwable is logged and destruction continues.
        try {
            requireContext().unbindService(this);
        } catch (final Throwable th) {
            Log.e("DEV::worldRadio#37-1.2.10", th.getMessage(), th);
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (volumeSync != null) {
            volumeSync.start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both onStart and onResume start polling. The second call returns at once because the
        // loop is already running.
        if (volumeSync != null) {
            volumeSync.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Polling ends whenever the fragment stops, so no volume reads happen while it is not
        // started; onDestroy stops it again.
        if (volumeSync != null) {
            volumeSync.stop();
        }
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // Wraps the binder in the service interface. Registering the callback lets the service
        // push state to serviceCallback.
        playerService = IWakeLockService.WakeLockStub.asInterface(service);
        try {
            playerService.register(serviceCallback);
        } catch (final Throwable th) {
            // If registration fails, the user sees a toast and the fragment is dismissed, since it
            // could not show player state.
            Log.e("DEV::worldRadio#37-1.2.10", th.getMessage(), th);
            ToastsService.startShort(requireContext(), R.string.msg__unknown_error_try_again);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // Because of the null check, a second call does nothing, such as the one from onDestroy
        // after a real disconnect.
        if (playerService != null) {
            try {
                playerService.unregister(serviceCallback);
            } catch (final Throwable th) {
                Log.e("DEV::worldRadio#37-1.2.10", th.getMessage(), th);
            }

            playerService = null;
        }
    }

    /**
     * Creates the view model and observes its cursor with this fragment as lifecycle owner.
     * LiveData delivers cursors to bindChannel only while the fragment is at least started, which
     * comes after onCreateView has filled the view fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);

        // Initialize view model
        viewModel = ViewModelProviders.of(this).get(ChannelViewModel.class);
        // Add data observer
        viewModel.cursorLiveData.observe(
                this,
                data -> bindChannel(data)
        );

        // Query channel
        queryChannel();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Opens the channel list as a dialog with request code 0, which onActivityResult matches
        // to play the chosen channel.
        if (item.getItemId() == R.id.fragment__radio_channel_player__action__external_search) {
            RadioChannelsFragment.startAsDialog(requireContext(), null, this, 0);
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The layout is inflated without attaching, and the fragment manager adds the returned
        // root. Each view field used by the other methods is filled from it.
        final View root = inflater.inflate(R.layout.fragment__radio_channel_player, container, false);

        infoGroup = ViewUtils.findView(root, R.id.view_group__info);
        infoText = root.findViewById(R.id.text__info);
        playButton = ViewUtils.findView(root, R.id.image__media_play);
        pauseButton = ViewUtils.findView(root, R.id.image__media_pause);
        favoriteButton = ViewUtils.findView(root, R.id.image__favorite);
        stopTimeButton = ViewUtils.findView(root, R.id.image__stop_time);
        thumbnailView = ViewUtils.findView(root, R.id.image__radio_channel_thumbnail);
        displayNameText = ViewUtils.findView(root, R.id.text__radio_channel__display_name);
        regionNameText = ViewUtils.findView(root, R.id.text__radio_channel__region_name);
        statusText = ViewUtils.findView(root, R.id.text__status);
        stopTimeText = ViewUtils.findView(root, R.id.text__stop_time);
        volumeBar = ViewUtils.findView(root, R.id.seekbar__volume);
        visualizerView = ViewUtils.findView(root, R.id.eltezo);
        progressBar = root.findViewById(R.id.progress_bar__status);

        return root;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bind player service
        requireContext().bindService(
                new Intent(requireContext(), RadioChannelPlayerService.class), this, Context.BIND_AUTO_CREATE);

        // Initialize volume synchronization handler
        if (volumeSync != null) {
            // Any earlier handler is stopped before it is replaced, so its loop ends and only the
            // new one, tied to the current seek bar, polls.
            volumeSync.stop();
        }
        volumeSync = new VolumeSyncHandler(volumeBar);
        volumeSync.start();

        //
        // Embed horizontal channels fragment
        //

        if (savedInstanceState == null &&
                getView().findViewById(R.id.fragment__horizontal_channels) != null) {
            // The child is added only on first creation, because the child fragment manager
            // restores it after recreation, and only if the layout has the container.
            final HorizontalChannelsFragment fragment = new HorizontalChannelsFragment();
            fragment.getArguments().putBoolean("70857332-c3f30f5d-f735db17-fd0b2f82.HorizontalChannelsFragment.compact_mode", true);

            final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.fragment__horizontal_channels, fragment);
            transaction.commit();
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The volume listener is attached here, once the bar exists.
        volumeBar.setOnSeekBarChangeListener(volumeChangeListener);

        // On platform levels below HONEYCOMB the bar gets custom progress and thumb drawables and
        // a thumb offset; newer levels keep the theme's look.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            volumeBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar__horizontal));
            volumeBar.setThumb(getResources().getDrawable(R.drawable.selector__seekbar__thumb));
            volumeBar.setThumbOffset(getResources().getDimensionPixelSize(R.dimen.seekbar__thumb_offset));
        }

        // One color filter tints the volume icon and every control button.
        final int colorFilter = ResourceUtils.getColor(
                requireContext(),
                R.color.fragment__radio_channel_player__buttons__color_filter
        );

        final ImageView volumeIcon = view.findViewById(R.id.image__volume);
        volumeIcon.setColorFilter(colorFilter);

        // Play, pause and favorite share one click listener, and the stop-time button gets the
        // same one below, so every control goes through the id switch in buttonClickListener.
        final ImageView[] buttons = new ImageView[]{
                ViewUtils.findView(view, R.id.image__media_play),
                ViewUtils.findView(view, R.id.image__media_pause),
                ViewUtils.findView(view, R.id.image__favorite)
        };

        for (final ImageView button : buttons) {
            button.setColorFilter(colorFilter);
            button.setOnClickListener(buttonClickListener);
        }

        // After the listeners are set, updateStatus(null) draws the first state. That is the idle
        // look while playerState is -1, or a cleared status with hidden indicators if it is
        // already -2.
        stopTimeButton.setColorFilter(colorFilter);
        stopTimeButton.setOnClickListener(buttonClickListener);

        // Update player status
        updateStatus(null);

        //
        // Provide external ads removal method (if enabled)
        //

        final View cmdRemoveAds = view.findViewById(R.id.cmd__remove_ads);
        // The remove-ads control exists only in some layouts. A boolean resource decides whether
        // it opens the ad removal dialog or is hidden.
        if (cmdRemoveAds != null) {
            if (requireContext().getResources().getBoolean(R.bool.ads__removal__enabled)) {
                cmdRemoveAds.setOnClickListener(v -> {
                    final MessageDialogFragment dialog = new AdRemovalFragment();
                    dialog.show(getParentFragmentManager());
                });
            } else {
                cmdRemoveAds.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Items are added only while this fragment's menu is visible.
        if (isMenuVisible()) {
            inflater.inflate(R.menu.fragment__radio_channel_player, menu);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // parseId takes the URI's last path segment as the id; a segment of 42 plays channel 42
        // through the same broadcast the play button uses.
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 matches the one passed to RadioChannelsFragment.startAsDialog in
        // onOptionsItemSelected. The chosen item's URI id is played as a channel.
        if (requestCode == 0 && resultCode == android.app.Activity.RESULT_OK) {
            // Play selected radio channel
            BroadcastHelper.sendInternalBroadcast(requireContext(),
                    new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                            .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", ContentUris.parseId(data.getData())));
        }
    }

    /**
     * Its constructor starts a query of the radio channels content URI, flagged for raw SQL, with
     * no projection or selection. onCreate's queryChannel then requeries it with the joined SQL,
     * and the cursor LiveData delivers each result to bindChannel.
     */
    protected static final class ChannelViewModel extends CursorViewModel {
        public ChannelViewModel(Application application) {
            super(application);

            cursorLiveData.query(ProviderUris.getContentUri(
                    application, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class)
                            .buildUpon()
                            .appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", ProviderUris.FLAG_VALUE)
                            .build(),
                    null, null, null, null);
        }
    }

    /**
     * A self-rescheduling message loop that copies the music stream's max and current volume into
     * the seek bar every 250 ms, about four times a second. This way volume changes made outside
     * the bar show up on it.
     */
    private class VolumeSyncHandler extends Handler {
        private final SeekBar seekBar;
        private AudioManager audioManager;

        /**
         * Guards against running two loops at once. start() and stop() return early when the flag
         * already has the wanted value.
         */
        private boolean polling = false;

        public VolumeSyncHandler(final SeekBar seekBar) {
            this.seekBar = seekBar;
        }

        public void start() {
            if (polling) {
                return;
            }
            polling = true;

            // The polling flag plus this check keep a single loop alive. start() is called from
            // onResume(), onStart() and onActivityCreated(), and repeat calls are no-ops.
            if (!hasMessages(0)) {
                sendEmptyMessage(0);
            }
        }

        public void stop() {
            if (!polling) {
                return;
            }
            polling = false;

            // Removing the pending tick ends the chain. The cleared flag also makes any message
            // already being handled do nothing.
            removeMessages(0);
        }

        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == 0 && polling) {
                if (audioManager == null) {
                    audioManager = (AudioManager) seekBar.getContext().getSystemService(Context.AUDIO_SERVICE);
                }

                final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                // The max is set before the progress because SeekBar clamps progress to its max;
                // in the reverse order a volume above the old max would be cut down.
                seekBar.setMax(maxVolume);
                seekBar.setProgress(currentVolume);

                // Each tick schedules the next one; stop() breaks the chain by removing it.
                sendEmptyMessageDelayed(0, 250L);
            }
        }
    }
}
