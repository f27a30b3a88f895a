/*
 * Drives a car-mode screen that shows the current radio channel with play/pause and favorite
 * controls, above a horizontal strip of channels from one of three groups: most listened,
 * favorites or recent. Both the current channel and the strip are read from the radio channels
 * content provider through two cursor view models, and each view model's observer redraws its part
 * of the screen. onCreate wires the views, starts both observers, queries the selected group and
 * then binds to the player service. The service callback reports playback; when the playing
 * channel changes, its id is stored and the current-channel query is rerun. The selected group,
 * channel id, favorite flag and playing flag are kept as extras on the activity's own intent, not
 * in fields.
 */
package app.activities;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.fragments.AdsFragment;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;

import com.facebook.drawee.view.SimpleDraweeView;
import com.radio.online.fm.am.internet.R;

import app.data.CursorViewModel;
import app.util.ResourceUtils;
import app.util.ViewUtils;

import d.fad7.ActivityWithFragments;
import d.sp.ProviderUris;
import app.sp.util.TextJoiner;
import d.wls.IWakeLockCallback;
import d.wls.IWakeLockService;
import d.wls.ToastsService;

public class CarModeActivity extends BaseAdsActivity implements ServiceConnection {

    private static final String LOG_TAG = "APP::worldRadio#37-1.2.10";

    /**
     * These keys hold the screen state on getIntent(). Each reader supplies its own default: -1
     * for the channel id, 0 for favorite, false for playing and the most listened button id for
     * the group.
     */
    private static final String EXTRA__FAVORITE  = "92b185aa-33e613d6-b29944a7-db913df0.CarModeActivity.FAVORITE";
    private static final String EXTRA__IS_PLAYING = "92b185aa-33e613d6-b29944a7-db913df0.CarModeActivity.IS_PLAYING";
    private static final String EXTRA__CHANNEL_ID  = "92b185aa-33e613d6-b29944a7-db913df0.CarModeActivity.CHANNEL_ID";
    private static final String EXTRA__SELECTED_GROUP  = "92b185aa-33e613d6-b29944a7-db913df0.CarModeActivity.SELECTED_GROUP";


    /**
     * The options are set before super.onCreate is called, and the views are looked up only after
     * that call returns.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        ActivityWithFragments.Options options = getOptions();
        options.setActionBarEnabled(false);
        options.setContentLayout(R.layout.activity__car_mode);
        super.onCreate(savedInstanceState);

        titleView = ViewUtils.findView(this,R.id.text__title);
        playPauseView = ViewUtils.findView(this,R.id.image__play_pause);
        favoriteView = ViewUtils.findView(this,R.id.image__favorite);
        radioIconView = ViewUtils.findView(this,R.id.image__radio_icon);
        previousChannelsView = ViewUtils.findView(this,R.id.image__previous_channels);
        nextChannelsView = ViewUtils.findView(this,R.id.image__next_channels);
        mostListenedButton = ViewUtils.findView(this,R.id.cmd__most_listened);
        favoritesButton = ViewUtils.findView(this,R.id.cmd__favorites);
        recentButton = ViewUtils.findView(this,R.id.cmd__recent);
        channelGroupView = ViewUtils.findView(this,R.id.text__channel_group);
        channelsRecyclerView = ViewUtils.findView(this,R.id.recycler);

        // Both arrows start disabled. updateNavigationArrows enables them once a list cursor
        // arrives or a scroll comes to rest.
        View[] navigationArrows = {previousChannelsView,nextChannelsView};
        for (View view : navigationArrows) view.setEnabled(false);

        View[] groupButtons = {mostListenedButton,favoritesButton,recentButton};
        for (View view : groupButtons) view.setOnClickListener(clickListener);
        // With no stored group, getSelectedGroup falls back to the most listened button, so that
        // group is highlighted on first launch.
        updateGroupButtons();

        channelsRecyclerView.setHasFixedSize(true);
        // The scroll listener rechecks the arrows whenever a scroll stops, including scrolls
        // started by the arrow buttons.
        channelsRecyclerView.addOnScrollListener(scrollListener);
        channelsLayoutManager = new LinearLayoutManager(this,RecyclerView.HORIZONTAL,false);
        channelsRecyclerView.setLayoutManager(channelsLayoutManager);
        channelAdapter = new ChannelAdapter(this);
        channelsRecyclerView.setAdapter(channelAdapter);

        int[] buttons = {
                R.id.cmd__play_pause,R.id.cmd__favorite,R.id.cmd__previous_channels,R.id.cmd__next_channels,R.id.button__exit,
        };
        for (int id :buttons) ViewUtils.findView(this,id).setOnClickListener(clickListener);

        // The order matters here. observeChannelList creates channelListViewModel before
        // loadChannelList requeries it. observeCurrentChannel creates currentChannelViewModel
        // before the service is bound, so the player callback can already call loadCurrentChannel
        // when it fires.
        observeChannelList();
        loadChannelList();
        observeCurrentChannel();


        // The ads fragment is added only on a first creation, and only when the layout has a
        // container for it. After a recreation the fragment manager brings back the fragment it
        // already holds.
        if (savedInstanceState == null && findViewById(R.id.fragment__ads__container) != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fragment__ads__container, new AdsFragment());
            ft.commit();
        }

        // BIND_AUTO_CREATE creates the service if needed. This activity receives the connection
        // through onServiceConnected and onServiceDisconnected.
        bindService(new Intent(this, RadioChannelPlayerService.class), this, Context.BIND_AUTO_CREATE);

    }

    /**
     * The callback is unregistered first, since the service keeps it, and this screen with it,
     * until then. unbindService throws if the activity is not bound. The error is logged so
     * super.onDestroy still runs.
     */
    @Override protected void onDestroy() {
        onServiceDisconnected(null);
        try {
            unbindService(this);
        } catch (Throwable throwable) {
            Log.e(LOG_TAG,throwable.getMessage(),throwable);
        }
        super.onDestroy();
    }

    @Override public void onServiceConnected(ComponentName name, IBinder service) {
        // Registering playerCallback is what makes the service send onMessage and onStateChanged
        // here. If registration fails, the screen cannot follow playback, so it shows a toast and
        // closes.
        playerService = IWakeLockService.WakeLockStub.asInterface(service);
        try {
            playerService.register(playerCallback);
        } catch (Throwable throwable) {
            Log.e(LOG_TAG,throwable.getMessage(),throwable);
            ToastsService.showShort(this,R.string.msg__unknown_error_try_again);
            finish();
        }
    }

    /**
     * onDestroy also calls this, with a null name. Clearing playerService afterwards means a
     * second call skips the unregister.
     */
    @Override public void onServiceDisconnected(ComponentName name) {
        if (playerService != null) {
            try {
                playerService.unregister(playerCallback);
            } catch (Throwable throwable) {
                Log.e(LOG_TAG,
                              throwable.getMessage(),
                              throwable
                );
            }
        }
        playerService = null;
    }

    /**
     * Reruns the current-channel query for the channel id stored in the extras. For a stored id of
     * 42, the selection is joined from channel_id, = and 42, and the observer in
     * observeCurrentChannel redraws from the result.
     */
    private void loadCurrentChannel() {
        currentChannelViewModel.cursorLiveData.requery(
                new String[] {
                        "display_name",
                        "logo_uri",
                        "favorite",
                },
                TextJoiner.joinWithSpaces(
                        "channel_id",'=',
                        getIntent().getLongExtra(
                                EXTRA__CHANNEL_ID,-1L
                        )
                ),
                null,
                null
        );
    }

    private void observeCurrentChannel() {
        currentChannelViewModel = ViewModelProviders.of(this).get(CurrentChannelViewModel.class);
        // A null or empty cursor leaves the title null, favorite 0 and the default radio icon. The
        // favorite value is written back to the extras so the favorite button knows which way to
        // toggle. The play icon comes from the IS_PLAYING extra because this cursor has no
        // playback column.
        currentChannelViewModel.cursorLiveData.observe(
                this,
                cursor->{
                    int favorite = 0;
                    String title = null, icon = null;
                    if (cursor != null && cursor.moveToFirst()) {
                        title = cursor.getString(cursor.getColumnIndex("display_name"));
                        favorite = cursor.getInt(cursor.getColumnIndex("favorite"));
                        icon = cursor.getString(cursor.getColumnIndex("logo_uri"));
                    }

                    getIntent().putExtra(EXTRA__FAVORITE,favorite);
                    titleView.setText(title);
                    playPauseView.setImageResource(getIntent().getBooleanExtra(EXTRA__IS_PLAYING,false)
                                                           ? R.drawable.activity__car_mode__ic__pause
                                                           : R.drawable.activity__car_mode__ic__play
                    );
                    // Only the value 1 counts as a favorite; every other value shows the
                    // not-favorite icon.
                    favoriteView.setImageResource(favorite == 1
                                                          ? R.drawable.activity__car_mode__ic__favorite
                                                          : R.drawable.activity__car_mode__ic__not_favorite
                    );
                    if (TextUtils.isEmpty(icon)) {
                        radioIconView.setImageResource(R.drawable.ic_tabletop_radio);
                    } else {
                        radioIconView.setImageURI(Uri.parse(icon));
                    }
                }
        );
    }

    private int getSelectedGroup() {
        return getIntent().getIntExtra(EXTRA__SELECTED_GROUP, R.id.cmd__most_listened);
    }

    /**
     * Builds the selection and sort clauses for the selected group. Favorites filters on favorite
     * = 1 with no sort clause. Most listened keeps rows with listened_times > 0, sorts by count
     * descending and then by name ignoring case, and keeps 40 rows. Recent keeps rows with
     * last_played > 0, newest first, and keeps 10 rows. An unknown group returns without a
     * requery, so the current list stays on screen.
     */
    private void loadChannelList() {

        String selection = null,orderBy = null;

        int group = getSelectedGroup();
        if (group == R.id.cmd__favorites) {
            selection = TextJoiner.joinWithSpaces("favorite",'=', 1);
        } else if (group == R.id.cmd__most_listened) {
            selection = TextJoiner.joinWithSpaces("listened_times",'>', 0L);
            // The row limit travels at the end of the sort clause, since this requery call takes
            // projection, selection, selection arguments and sort only.
            orderBy = TextJoiner.joinWithSpaces("listened_times","DESC",',', "display_name","COLLATE","NOCASE","LIMIT",40);
        } else if (group == R.id.cmd__recent) {
            selection = TextJoiner.joinWithSpaces("last_played",'>', 0L);
            orderBy = TextJoiner.joinWithSpaces("last_played","DESC",',', "display_name","COLLATE","NOCASE","LIMIT",10);
        } else {
            return;
        }
        channelListViewModel.cursorLiveData.requery(
                new String[]{
                        "_id",
                        "channel_id",
                        "display_name",
                        "logo_uri",
                },
                selection,
                null,
                orderBy
        );
    }

    private void observeChannelList() {
        channelListViewModel = ViewModelProviders.of(this).get(ChannelListViewModel.class);
        // Each new cursor goes into the adapter, which closes the previous one. The arrows are
        // then recomputed because the item count may have changed.
        channelListViewModel.cursorLiveData.observe(
                this,
                cursor->{
                    if (channelAdapter != null) {
                        channelAdapter.swapCursor(cursor);
                        updateNavigationArrows();
                    }
                }
        );
    }

    /**
     * Restyles all three group buttons against the stored group and copies the selected button's
     * text into the group label. If no button id matches, none is highlighted and the label keeps
     * its old text.
     */
    private void updateGroupButtons() {
        int selectedButtonColor = ResourceUtils.getColor(this,R.color.activity__car_mode__buttons__foreground__selected);
        int normalButtonColor = ResourceUtils.getColor(this,R.color.activity__car_mode__buttons__foreground__normal);
        int group = getSelectedGroup();

        Button[] buttons = {mostListenedButton,favoritesButton,recentButton};
        for (Button button : buttons) {
            boolean selected = button.getId() == group;
            button.setTextColor(selected ? selectedButtonColor : normalButtonColor);
            button.setBackgroundResource(selected
                                                 ? R.drawable.ref__activity__car_mode__buttons__background__selected
                                                 : R.drawable.ref__activity__car_mode__buttons__background
            );
            if (selected) channelGroupView.setText(button.getText());
        }
    }

    /**
     * For example, with 10 items and positions 0 to 3 fully visible, previous is disabled because
     * 0 is not above 0, and next is enabled because 3 is below 9. When no item is fully visible,
     * both finders return RecyclerView.NO_POSITION (-1), so previous is disabled and next is
     * enabled.
     */
    private void updateNavigationArrows() {
        previousChannelsView.setEnabled(channelsLayoutManager.findFirstCompletelyVisibleItemPosition() > 0);
        nextChannelsView.setEnabled(channelsLayoutManager.findLastCompletelyVisibleItemPosition() < channelAdapter.getItemCount()-1);
    }


    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Only the idle state is checked, so the arrows update once per scroll rather than on
            // every scrolled frame.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) updateNavigationArrows();
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {}
    };

    private final View.OnClickListener clickListener = view -> {
        int id =  view.getId();
        switch (id) {
            // Each group button does nothing when its group is already selected. Otherwise it
            // stores the new group, then restyles the buttons, then requeries the list.
            case R.id.cmd__favorites:
                int group = getSelectedGroup();
                if (group != id) {
                    getIntent().putExtra(EXTRA__SELECTED_GROUP,id);
                    updateGroupButtons();
                    loadChannelList();
                }
                break;
            case R.id.cmd__most_listened:
                group = getSelectedGroup();
                if (group != id) {
                    getIntent().putExtra(EXTRA__SELECTED_GROUP,id);
                    updateGroupButtons();
                    loadChannelList();
                }
                break;
            case R.id.cmd__recent:
                group = getSelectedGroup();
                if (group != id) {
                    getIntent().putExtra(EXTRA__SELECTED_GROUP,id);
                    updateGroupButtons();
                    loadChannelList();
                }
                break;
            case R.id.cmd__favorite:
                {
                    // Nothing happens until a channel id is known. A stored favorite of 1 becomes
                    // 0, and any other value becomes 1.
                    long channelId = getIntent().getLongExtra(EXTRA__CHANNEL_ID,-1L);
                    if (channelId != -1L) {
                        int favorite = getIntent().getIntExtra(EXTRA__FAVORITE, 0);
                        RadioChannelsProvider.setChannelFavorite(this,getSupportFragmentManager(),channelId, favorite != 1 ? 1 : 0);
                    }
                }
                break;
            case R.id.cmd__play_pause:
                // Player states as reported by the player service.
                switch (this.playerState) {
                    // State -2 sends a pause intent. State -1 sends a play intent for the stored
                    // channel, if there is one. Any other state leaves the button inert.
                    case -2:
                        RadioChannelPlayerService.PlayerIntentBuilder.newPauseIntent(this).start();
                        break;
                    case -1:
                        {
                            long channelId = getIntent().getLongExtra(EXTRA__CHANNEL_ID,-1L);
                            if (channelId != -1L) {
                                RadioChannelPlayerService.PlayerIntentBuilder.newPlayIntent(this,channelId).start();
                            }
                        }
                        break;
                    default:
                        // Do nothing.
                }
                break;
            case R.id.cmd__previous_channels:
                // Each arrow scrolls by the recycler's full width, so one tap moves a page of
                // channels; a negative distance moves left.
                this.channelsRecyclerView.smoothScrollBy(
                        this.channelsRecyclerView.getWidth() * -1,
                        0
                );
                break;
            case R.id.cmd__next_channels:
                this.channelsRecyclerView.smoothScrollBy(
                        this.channelsRecyclerView.getWidth(),
                        0
                );
                break;
            case R.id.button__exit:
                finish();
                break;
            default:
                // Do nothing.
        }
    };

    private IWakeLockService playerService;
    /**
     * The state starts at -1, so before the service reports anything, play/pause tries to start
     * the stored channel.
     */
    private int playerState = -1;


    /**
     * The service calls these methods through a binder interface, possibly off the main thread.
     * For that reason all view and intent updates are posted with runOnUiThread.
     */
    private final IWakeLockCallback playerCallback = new IWakeLockCallback.CallbackStub() {


        private void updatePlayState(Bundle state) {
            runOnUiThread(
                    ()->{
                        // A null bundle or a channel id of -1 counts as stopped. Any other id
                        // counts as playing and shows the pause icon.
                        long channelId = state == null ? -1L : state.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID);
                        boolean isPlaying = channelId != -1L;
                        getIntent().putExtra(EXTRA__IS_PLAYING,isPlaying);
                        if (isPlaying) {
                            playPauseView.setImageResource(R.drawable.activity__car_mode__ic__pause);
                            // The query is rerun only when the playing channel differs from the
                            // stored one, so repeated reports for the same channel cause no
                            // requery.
                            if (getIntent().getLongExtra(EXTRA__CHANNEL_ID,-1L) != channelId) {
                                getIntent().putExtra(EXTRA__CHANNEL_ID,channelId);
                                loadCurrentChannel();
                            }
                        } else {
                            playPauseView.setImageResource(R.drawable.activity__car_mode__ic__play);
                        }
                    }
            );
        }

        @Override public void onMessage(Message message) throws RemoteException {
            // Callbacks that arrive while the screen is finishing are ignored. Otherwise each
            // message first refreshes playerState from the service, or sets -1 when there is no
            // service, and only message 0 updates the play state from its data bundle.
            if (isFinishing()) return;

            IWakeLockService playerService = CarModeActivity.this.playerService;
            CarModeActivity.this.playerState = playerService == null ? -1 : playerService.getState();
            switch (message.what) {
                case 0:
                    updatePlayState(message.getData());
                    break;
                default:

            }
        }

        @Override public void onStateChanged(int state) throws RemoteException {
            if (isFinishing()) return;

            // Here the state comes as an argument, and the playback bundle is fetched from the
            // service under the key PLAYER_STATE.
            CarModeActivity.this.playerState = state;
            updatePlayState(playerService.getBundle("PLAYER_STATE"));
        }

    };


    /**
     * Displays the channel cursor as horizontal tiles. Stable ids come from the channel_id column,
     * which lets RecyclerView match items across notifyDataSetChanged calls.
     */
    private static final class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;
        private Cursor cursor;
        private int idIndex;
        private int channelIdIndex;
        private int nameIndex;
        private int logoIndex;

        public ChannelAdapter(Context context) {
            this.context = context;
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            // getItemId moves the cursor to the position. bindChannel relies on that move before it reads
            // the other columns.
            cursor.moveToPosition(position);
            return cursor.getLong(channelIdIndex);
        }

        @Override public int getItemCount() {
            // A null cursor counts as an empty list, which also keeps getItemId from being called
            // before the first cursor arrives.
            return cursor != null ? cursor.getCount() : 0;
        }

        /**
         * The channel id is captured when the tile is bound, so a tap plays that channel directly,
         * whatever the current player state is.
         */
        private void bindChannel(ChannelViewHolder channelViewHolder, int position) {
            long channelId = getItemId(position);
            long id = cursor.getLong(idIndex);
            String displayName = cursor.getString(nameIndex);
            String logoUri = cursor.getString(logoIndex);

            channelViewHolder.titleView.setText(displayName);
            if (TextUtils.isEmpty(logoUri)) {
                channelViewHolder.logoView.setImageResource(R.drawable.ic_tabletop_radio);
            } else {
                channelViewHolder.logoView.setImageURI(Uri.parse(logoUri));
            }

            // The listener is set again on every bind, so a recycled holder starts the channel it
            // now shows, not the one it showed before.
            channelViewHolder.itemView.setOnClickListener(v->RadioChannelPlayerService.PlayerIntentBuilder.newPlayIntent(context,channelId).start());

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.activity__car_mode__adapter__radio_channels__list_item__radio_channel,
                    parent,
                    false
            );
            return new ChannelViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ChannelViewHolder) bindChannel((ChannelViewHolder)holder,position);
        }

        /**
         * Column indexes are refreshed before notifyDataSetChanged() is called. The old cursor is closed only
         * afterwards, so nothing reads from a closed cursor. A null cursor keeps the old indexes,
         * but the item count is then zero.
         */
        private synchronized void swapCursor(Cursor newCursor) {
            Cursor oldCursor = this.cursor;
            this.cursor = newCursor;
            if (cursor != null) {
                idIndex = newCursor.getColumnIndex("_id");
                channelIdIndex = newCursor.getColumnIndex("channel_id");
                nameIndex = newCursor.getColumnIndex("display_name");
                logoIndex = newCursor.getColumnIndex("logo_uri");
            }
            notifyDataSetChanged();
            if (oldCursor != null) oldCursor.close();
        }


        private static final class ChannelViewHolder extends RecyclerView.ViewHolder {

            private final SimpleDraweeView logoView;
            private final TextView titleView;

            public ChannelViewHolder(View itemView) {
                super(itemView);
                logoView = ViewUtils.findView(itemView,R.id.image__thumbnail);
                titleView = ViewUtils.findView(itemView,R.id.text__title);
            }
        }
    }


    /**
     * The constructor queries every channel with a null projection; loadChannelList then requeries
     * it with the group filter. Because ViewModelProviders keeps the instance across configuration
     * changes, the cursor outlives a rotation and the new observer receives it.
     */
    protected static final class ChannelListViewModel extends CursorViewModel {
        public ChannelListViewModel(Application application) {
            super(application);
            cursorLiveData.query(
                    ProviderUris.getContentUri(application, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class),
                    null,
                    null,
                    null,
                    null
            );
        }
    }

    /**
     * Starts with channel_id = -1 as its selection. loadCurrentChannel replaces that selection
     * once the player reports a channel.
     */
    protected static final class CurrentChannelViewModel extends CursorViewModel {
        public CurrentChannelViewModel(Application application) {
            super(application);
            cursorLiveData.query(
                    ProviderUris.getContentUri(application, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class),
                    null,
                    TextJoiner.joinWithSpaces("channel_id",'=',-1L),
                    null,
                    null
            );
        }
    }

    private ImageView favoriteView;
    private ImageView playPauseView;
    private Button mostListenedButton;
    private Button favoritesButton;
    private Button recentButton;
    private View previousChannelsView;
    private View nextChannelsView;
    private RecyclerView channelsRecyclerView;
    private LinearLayoutManager channelsLayoutManager;

    private CurrentChannelViewModel currentChannelViewModel;
    private ChannelListViewModel channelListViewModel;
    private ChannelAdapter channelAdapter;

    private TextView channelGroupView;

    private TextView titleView;

    private SimpleDraweeView radioIconView;
    
}
