/*
 * Shows radio channels from a raw-SQL content provider query, narrowed by region, favorites,
 * recent plays or typed search text, and lets the user play or pick one. loadChannels builds a
 * SELECT from the fragment arguments and the current search text and passes it to the
 * ChannelsViewModel cursor live data. The observer registered in onCreate puts each new cursor
 * into the adapter, restores the scroll position and switches the loading, empty and ads views.
 * The fragment binds to the player service in onActivityCreated so the adapter can mark the
 * playing channel, and it releases that binding in onDestroy. Internal broadcasts reload the list,
 * press back or switch filter tabs; a separate region query starts a server update when the
 * region's data is older than five minutes.
 */
package app.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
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

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activities.DialogWhenLargeActivity;
import app.adapters.RadioChannelsAdapter;
import broadcast.internal.BroadcastHelper;
import app.data.CursorLiveData;
import app.data.CursorViewModel;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.util.ViewUtils;
import app.utils.AppSettings;
import app.utils.SearchMode;
import app.widgets.SearchViewEx;
import app.widgets.SearchViewSearchAutoCompleteEx;

import com.radio.online.fm.am.internet.R;

import d.fad7.ActivityWithFragments;
import d.fad7.fragments.BaseFragment;

import d.sp.ProviderUris;
import app.sp.util.TextJoiner;

import d.wls.IWakeLockCallback;
import d.wls.IWakeLockService;

import java.util.UUID;

/**
 * The fragment is its own ServiceConnection for the player service. Nearly all behavior is driven
 * by flags read through getArguments() with no null check, so an instance must always be created
 * with an arguments Bundle.
 */
@SuppressWarnings("WeakerAccess")
public final class RadioChannelsFragment
        extends
            BaseFragment
        implements	    
            ServiceConnection {
    /*##########################################################################################*/	
    private static final String TAG = "RUY::worldRadio#37-1.2.10";

    /**
     * Owns the channel cursor live data; loadChannels requeries it and the observer in onCreate
     * consumes each result.
     */
    private ChannelsViewModel channelsViewModel;
    private RadioChannelsAdapter adapter;
    /**
     * Holds a separate one-row query for the current region, used only to decide whether the
     * region needs a server update.
     */
    private RegionViewModel regionViewModel;
    /**
     * The region cursor last delivered to refreshIfStale, which closes it when the next one
     * arrives.
     */
    private Cursor lastCursor;    
    /**
     * The search view inside the layout, found in onCreateView. The search view in the options
     * menu is a local variable in onCreateOptionsMenu and is never stored here.
     */
    private SearchViewEx searchView;
    /**
     * Trimmed text from either search view. Null or empty means no text filter; both loadChannels
     * and the cursor observer read it.
     */
    private String searchQuery;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null before binding
     * completes and after the service goes away.
     */
    private IWakeLockService playerService;
    /**
     * Both callback methods do the same work: they re-read the player state and pass the playing
     * channel id to the adapter.
     */
    private final IWakeLockCallback playerCallback = new IWakeLockCallback.CallbackStub() {
        // Returns quietly if the adapter or list view does not exist yet. It uses -1 as the
        // channel id when the service returns no state bundle or the bundle has no channel id.
        private void updatePlayState() throws RemoteException {
            if (adapter == null) { return; }
            final ViewGroup listView = getRecyclerView();
            if (listView == null) { return; }
            final Bundle state = playerService.getBundle("PLAYER_STATE");
            final long playingChannelId = state != null ? state.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1L) : -1L;
            // Posting to the list view runs the adapter update on the UI thread, not on the thread
            // that delivered the callback.
            listView.post(() -> adapter.setPlayingChannelId(playingChannelId));
        }        
        @Override
        public void onMessage(final Message message) throws RemoteException { updatePlayState(); }

        @Override
        public void onStateChanged(final int state) throws RemoteException { updatePlayState(); }

    };
    /**
     * Hides the keyboard whenever the scroll state changes. It also records the last fully visible
     * row so the cursor observer can scroll back to it.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            ViewUtils.hideSoftInput(requireContext(), recyclerView);
        }

        @Override
        public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // GridLayoutManager extends LinearLayoutManager, so this check passes for both grid
            // and list layouts. For example, if rows 0 to 7 are fully visible, 7 is stored in
            // getState().
            if (layoutManager instanceof LinearLayoutManager) {
                getState().putInt(BundleKeys.LAST_COMPLETELY_VISIBLE_ITEM_POSITION, ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition());
            }
        }        
    };	
    /**
     * In favorites or recent-played mode, the ads container is shown while the keyboard is in use
     * and hidden when composing ends. In every mode, the change is reported through the soft-input
     * listener message.
     */
    private final SearchViewSearchAutoCompleteEx.InputEventListener searchEventListener = new SearchViewSearchAutoCompleteEx.InputEventListener() {
	    @Override
	    public void onImeInteraction() {
            // Only the favorites and recent-played modes show or hide the ads container here. The
            // container may be missing from the layout, so each lookup is null-checked.
            if (getArguments().getBoolean(BundleKeys.SHOW_FAVORITES_ONLY) || getArguments().getBoolean(BundleKeys.SHOW_RECENT_PLAYED_ONLY)) {
                final View rootView = getView();
                if (rootView != null) {
                    final View adsFragment = rootView.findViewById(R.id.fragment__ads);
                    if (adsFragment != null) {
                        adsFragment.setVisibility(View.VISIBLE);
                    }
                }
            }            
            // Sends 0 when the user interacts with the keyboard. Any failure while sending is
            // logged and not rethrown, so typing is never interrupted.
            try {
		        sendListenerMessage(BundleKeys.ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 0);
		    } catch (final Throwable error) {
		        Log.e(TAG, error.getMessage(), error);
		    }
	    }

	    @Override
	    public void onFinishComposingText() {
            if (getArguments().getBoolean(BundleKeys.SHOW_FAVORITES_ONLY) || getArguments().getBoolean(BundleKeys.SHOW_RECENT_PLAYED_ONLY)) {
                final View rootView = getView();
                if (rootView != null) {
                    final View adsFragment = rootView.findViewById(R.id.fragment__ads);
                    if (adsFragment != null) {
                        adsFragment.setVisibility(View.GONE);
                    }
                }
            }            
		    try {
		        // Sends 1 when composing finishes, the opposite of onImeInteraction.
		        sendListenerMessage(BundleKeys.ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 1);
		    } catch (final Throwable error) {
		        Log.e(TAG, error.getMessage(), error);
		    }
	    }
	    
    };
    /**
     * Hides the keyboard on close. Returning false lets SearchView go on with its default close
     * behavior.
     */
    private final SearchView.OnCloseListener searchCloseListener = new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
            ViewUtils.hideSoftInput(requireContext(), searchView);
            return false;
        }	    
    };
    private final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(final String query) {
            // Submitting always requeries, even if the text is unchanged. onQueryTextChange
            // requeries only when the text differs.
            searchQuery = query != null ? query.trim() : null;
            loadChannels(); 
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Trims only non-empty text, so null and "" pass through unchanged. For example,
            // typing "rock " after "rock" trims to "rock", which matches searchQuery, so no
            // requery runs.
            newText = !TextUtils.isEmpty(newText) ? newText.trim() : newText;
            if (!TextUtils.equals(searchQuery, newText)) {
                searchQuery = newText;
                loadChannels();
            }
            return true;
        }        
    };
    private final RadioChannelsAdapter.ChannelClickListener channelClickListener = new RadioChannelsAdapter.ChannelClickListener() {
        @Override
        public void onChannelClick(final long id) {
            // Forwards adapter clicks to the fragment's own handler, which decides between
            // playing, notifying a listener and finishing.
            RadioChannelsFragment.this.onChannelClicked(id);
        }       
    };
    /*##########################################################################################*/
    private boolean shouldFinishOnItemClick() {
        // Defaults to false. startAsDialog sets it so that choosing a channel closes the picker
        // activity.
        return getArguments().getBoolean(BundleKeys.FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED, false);
    }

    /**
     * True only in the picker started by startAsDialog or when a caller passes the flag. It moves
     * the search view from the layout into the options menu.
     */
    private boolean isSearchViewInMenu() {
        return getArguments().getBoolean(BundleKeys.USE_SEARCH_VIEW_IN_MENU, false);	
    }
    
    /**
     * Rebuilds the whole statement from the current arguments and searchQuery on every call. The
     * result of one call never affects the next.
     */
    private void loadChannels() {	
        final long regionId = getArguments().getLong(BundleKeys.REGION_ID, -1L);
        final boolean forSearchOnly = getArguments().getBoolean(BundleKeys.FOR_SEARCH_ONLY);
        final boolean favoritesOnly = getArguments().getBoolean(BundleKeys.SHOW_FAVORITES_ONLY);
        final boolean hasSearchQuery = !TextUtils.isEmpty(searchQuery);
        // With no search text the keyboard is hidden. Clearing the search therefore also dismisses
        // the keyboard.
        if (!hasSearchQuery && searchView != null) {
            ViewUtils.hideSoftInput(requireContext(), searchView);
        }
        // Joins each channel to its region and exposes the region name under an alias column.
        // "WHERE 1=1" lets every later filter start with AND, no matter which filters apply.
        final StringBuilder query = new StringBuilder(TextJoiner.joinWithSpaces(new Object[] {
            "SELECT",
            "radio_channels.*",
            ',',
            "regions.display_name",
            "AS",
            "d21a5a88_bf51_4200_b91e_cf52d1b4a4e1_region_display_name",
            "FROM",
            "radio_channels",
            "INNER",
            "JOIN",
            "regions",
            "ON",
            "radio_channels.region_id",
            '=',
            "regions._id",
            "WHERE",
            "1=1"
        }));        
        // A search-only picker with no text yet falls back to a default filter taken from string
        // resources.
        if (forSearchOnly && !hasSearchQuery) {	            
            query.append(TextJoiner.joinWithSpaces(new Object[] {
                ' ',
                "AND",
                getString(R.string.fragment__radio_channels__for_search_only__no_query__default_filter)
            }));
        } 
        // The favorites filter combines with the others. For example, favorites plus search text
        // "jazz" keeps only favorite channels whose names contain jazz.
        if (favoritesOnly) {
            query.append(TextJoiner.joinWithSpaces(new Object[] {
                ' ',
                "AND",
                "radio_channels.favorite",
                '=',
                1
            }));
        }
        if (hasSearchQuery) {
            // sqlEscapeString quotes the text, and the two inserts put % inside both quotes to
            // match anywhere in the name. For example, rock becomes 'rock'; inserting at index 1
            // gives '%rock', then inserting at length minus 1 gives '%rock%'.
            final StringBuilder searchQueryBuilder = new StringBuilder(DatabaseUtils.sqlEscapeString(searchQuery));
            if (searchQueryBuilder.length() >= 2) {
                searchQueryBuilder.insert(1, '%').insert(searchQueryBuilder.length() - 1, '%');
            }
            query.append(TextJoiner.joinWithSpaces(new Object[] {
                ' ',
                "AND",
                "radio_channels.display_name",
                "LIKE",
                searchQueryBuilder
            }));
        }
        // Records whether an ORDER BY has already been appended, so the sort setting below does
        // not add a second one.
        boolean orderApplied = false;
        // A region id of -1 is the default and means channels from all regions.
        if (regionId != -1L) {
            // -99 selects the most listened channels instead of a region
            if (regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED) {
                // Keeps channels played at least once, most played first with ties sorted by name
                // ignoring case, and caps the list at 40 rows.
                query.append(TextJoiner.joinWithSpaces(new Object[] {
                    ' ',
                    "AND",
                    "radio_channels.listened_times",
                    '>',
                    0,
                    "ORDER",
                    "BY",
                    "radio_channels.listened_times",
                    "DESC",
                    ',',
                    "radio_channels.display_name",
                    "COLLATE",
                    "NOCASE",
                    "LIMIT",
                    40
                }));
                orderApplied = true;
            } else {
                // Any other region id filters the channels to that region.
                query.append(TextJoiner.joinWithSpaces(new Object[] {
                    ' ',
                    "AND",
                    "radio_channels.region_id",
                    '=',
                    regionId
                }));
            }
        }
        // Skipped for the most-listened region, because that branch already appended ORDER BY and
        // LIMIT. Otherwise it keeps channels with a recorded play time, newest first, capped at
        // 10.
        if (regionId != RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED && 
            getArguments().getBoolean(BundleKeys.SHOW_RECENT_PLAYED_ONLY, false)) { 
            
            query.append(TextJoiner.joinWithSpaces(new Object[] {
                ' ',
                "AND",
                "radio_channels.last_played",
                '>',
                0L,
                "ORDER",
                "BY",
                "radio_channels.last_played",
                "DESC",
                ',',
                "radio_channels.display_name",
                "COLLATE",
                "NOCASE",
                "LIMIT",
                10
            }));	            
            orderApplied = true;
        }
        // Applies the user's sort setting only when no fixed order was used: 0 sorts by name, 1 by
        // play count then name, and any other value leaves the order to the database.
        if (!orderApplied) {
            switch(AppSettings.getRadioChannelsSortBy(requireContext())) {
                case 0:
                    query.append(TextJoiner.joinWithSpaces(new Object[] {
                        ' ',
                        "ORDER",
                        "BY",
                        "radio_channels.display_name",
                        "COLLATE",
                        "NOCASE"
                    }));
                    break;
                    
                case 1:
                    query.append(TextJoiner.joinWithSpaces(new Object[] {
                        ' ',
                        "ORDER",
                        "BY",
                        "radio_channels.listened_times",
                        "DESC",
                        ',',
                        "radio_channels.display_name",
                        "COLLATE",
                        "NOCASE"
                    }));
                    break;
                    
                default:
                    break;
            }
        }	    
        // Passes the finished statement to the view model's live data. The result arrives through
        // the observer registered in onCreate.
        channelsViewModel.cursorLiveData.requery(
            null,
            query.toString(),
            null, 
            null
        );
    }

    private boolean shouldPlayOnClick() {
        // Playing is the default. startAsDialog sets DONT_PLAY_CHANNEL_ON_CLICKED so the picker
        // only returns a choice.
        return !getArguments().getBoolean(BundleKeys.DONT_PLAY_CHANNEL_ON_CLICKED, false);
    }
    
    /*=================================================*/
    @Override
    protected int getLayoutId() {	    
        final Bundle args = getArguments();
        // A LAYOUT argument replaces the default layout resource.
        return args.containsKey(BundleKeys.LAYOUT) ? args.getInt(BundleKeys.LAYOUT) : R.layout.fragment__radio_channels;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        final Context context = requireContext();
        // The column count comes from resources, so it can differ by screen configuration. A value
        // above 1 gives a grid; 1 or less gives a single-column list.
        int columns = getResources().getInteger(R.integer.fragment__radio_channels__columns);
        return columns > 1 ? new GridLayoutManager(context, columns) : new LinearLayoutManager(context);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        // Called before super.onCreate so the fragment's options menu is included once the
        // activity builds its menu.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        channelsViewModel = ViewModelProviders.of(this).get(ChannelsViewModel.class);
        // The observer is tied to this fragment's lifecycle. It reads the adapter's state before
        // the swap so it can compare old and new item counts.
        channelsViewModel.cursorLiveData.observe(this, newCursor -> {
            final boolean hasAdapter = adapter != null;
            final boolean hadCursor = hasAdapter && adapter.getCursor() != null;
            // -1 means no adapter exists yet, which happens when a cursor arrives before
            // onActivityCreated.
            int itemCount = hasAdapter ? adapter.getItemCount() : -1;
            if (hasAdapter) {
                // Uses FOR_SEARCH mode while search text is present or in a search-only fragment,
                // and NORMAL mode otherwise.
                adapter.swapCursor(
                    newCursor,
                    TextUtils.isEmpty(searchQuery) && !getArguments().getBoolean(BundleKeys.FOR_SEARCH_ONLY)
                        ? SearchMode.NORMAL
                        : SearchMode.FOR_SEARCH
                );
                final int newItemCount = newCursor != null ? newCursor.getCount() : 0;
                // The ads fragment is replaced only when the list changes between empty and
                // non-empty. For example, 0 to 5 items or 5 to 0 triggers it, but 5 to 8 does not.
                // Errors here, such as a missing view, are only logged.
                if ((itemCount <= 0 && newItemCount > 0) || (itemCount > 0 && newItemCount <= 0)) {
                    try {
                        final Bundle args = getArguments();
                        if ((args.getBoolean(BundleKeys.SHOW_FAVORITES_ONLY) || args.getBoolean(BundleKeys.SHOW_RECENT_PLAYED_ONLY))
                            && getView().findViewById(R.id.fragment__ads) != null) {
                            final Fragment adsFragment = new AdsFragment();
                            final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.replace(R.id.fragment__ads, adsFragment);
                            transaction.commit();
                        }
                    } catch (final Throwable error) {
                        Log.e(TAG, error.getMessage(), error);
                    }
                }
            }
            // Scrolling is restored only for the first cursor the adapter receives, and only to a
            // saved position above 0 that is still within the new list.
            if (adapter != null && !hadCursor) {
                final int lastCompletelyVisibleItemPosition = getState().getInt(BundleKeys.LAST_COMPLETELY_VISIBLE_ITEM_POSITION, -1);
                if (lastCompletelyVisibleItemPosition > 0 && adapter.getItemCount() > lastCompletelyVisibleItemPosition) {
                    getRecyclerView().scrollToPosition(lastCompletelyVisibleItemPosition);
                }
            }
            // Search, favorites and recent-played modes, or any non-empty list, hide the loading
            // indicator. An empty list in normal mode keeps showing "loading".
            if (getArguments().getBoolean(BundleKeys.FOR_SEARCH_ONLY) ||
                getArguments().getBoolean(BundleKeys.SHOW_FAVORITES_ONLY) || getArguments().getBoolean(BundleKeys.SHOW_RECENT_PLAYED_ONLY)
                || (adapter != null && adapter.getItemCount() > 0)) {
                
                hideLoading();
                
            }  else {
                showLoading(R.string.text__loading_radios);
            }
        });
        // The first load runs only after the observer is attached, so the first result is
        // delivered to it.
        loadChannels();
        regionViewModel = ViewModelProviders.of(this).get(RegionViewModel.class);
        final CursorLiveData regionData = regionViewModel.cursorLiveData;
        // Loads the single region row matching REGION_ID through the same raw-SQL URI flag. The id
        // is read once here, so a later setRegionId does not change this query.
        regionData.query(
            ProviderUris.getContentUri(
                requireContext(),
                RadioChannelsProvider.class,
                RadioChannelsProvider.RadioChannels.class
            ).buildUpon().
                appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", ProviderUris.FLAG_VALUE).build(),
            null, 
            TextJoiner.joinWithSpaces(new Object[] {
                "SELECT",
                '*',
                "FROM",
                "regions",
                "WHERE",
                "_id",
                '=',
                getArguments().getLong(BundleKeys.REGION_ID, -1L)
            }),
            null,
            null
        );
        // Each new region cursor is passed to refreshIfStale, which keeps it and closes the one
        // before it.
        regionData.observe(this, newCursor -> {	            
            refreshIfStale(newCursor);
        });
    }

    @Override
    protected IntentFilter createReceiverFilter() {
        // Always listens for the back and reload actions. It also listens for a per-instance
        // filter action when one is present in the arguments.
        final IntentFilter filter = BroadcastHelper.createFilter(
            null,
            "aa256778-77c8c385-72dfe1ec-217c4293.PERFORM_BACK_BUTTON_CLICK",
            "aa256778-77c8c385-72dfe1ec-217c4293.RELOAD_DATA"
        );
        // In startAsDialog this is a random UUID that is also given to the filters fragment. Each
        // picker therefore reacts only to tab changes from its own filters fragment.
        final String filterAction = getArguments().getString(BundleKeys.FILTER_RECEIVER);
        if (!TextUtils.isEmpty(filterAction)) {
            filter.addAction(filterAction);
        }
        return filter;
    }	

    public static final void reloadData(final Context context) {
        // Every attached instance that receives this broadcast reruns loadChannels with its own
        // arguments.
        BroadcastHelper.sendInternalBroadcast(context, new Intent("aa256778-77c8c385-72dfe1ec-217c4293.RELOAD_DATA"));
    }

    public static final void performBackButtonClick(final Context context) {
        // Receivers act on this only when the parent activity's current tab is 0 and the fragment
        // is resumed.
        BroadcastHelper.sendInternalBroadcast(context, new Intent("aa256778-77c8c385-72dfe1ec-217c4293.PERFORM_BACK_BUTTON_CLICK"));
    }
    
    public static void startAsDialog(final Context context, final Bundle extraArgs, final Object callingFragmentOrActivity, final int requestCode) {
        // Builds new arguments from the caller's. Keys that belong to the caller, namely its tab
        // index, its listener messages and its external-search flag, are removed so they do not
        // carry into the picker.
        final Bundle args = new Bundle();
        if (extraArgs != null) {
            args.putAll(extraArgs);
            for (String key: new String[] {BaseRadioFragment.INDEX_KEY, BundleKeys.ON_RADIO_CHANNEL_CLICKED_LISTENER, BundleKeys.ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, BundleKeys.SHOW_SEARCH_MENU_FOR_EXTERNAL_SEARCH}) {
                args.remove(key);
            }
        }
        // These four flags turn the copy into a picker: search-only results, search view in the
        // menu, finish on click, and no playback.
        args.putBoolean(BundleKeys.FOR_SEARCH_ONLY, true);
        args.putBoolean(BundleKeys.USE_SEARCH_VIEW_IN_MENU, true);
        args.putBoolean(BundleKeys.FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED, true);
        args.putBoolean(BundleKeys.DONT_PLAY_CHANNEL_ON_CLICKED, true);	        

        // The same random action goes into both fragments' arguments. This links the filters
        // fragment's tab broadcasts to this picker's receiver.
        final String filterAction = UUID.randomUUID().toString();
        args.putString(BundleKeys.FILTER_RECEIVER, filterAction);
        final Bundle filterArgs = new Bundle();
        filterArgs.putString("2d5a6665-14e80ef9-e0424855-6b4105e7.RadioChannelFiltersFragment.TAB_CHANGE_RECEIVER", filterAction);

        final ActivityWithFragments.ActivityBuilder builder = new ActivityWithFragments.ActivityBuilder(context, DialogWhenLargeActivity.class);
        builder.prepare();
        builder.setLayoutId(R.layout.fragment__radio_channel_selector);
        builder.addFragment(RadioChannelFiltersFragment.class, R.id.fragment__radio_channel_filters, filterArgs);
        builder.addFragment(RadioChannelsFragment.class, R.id.fragment__radio_channels, args);
        // A result is delivered only when requestCode is 0 or more and the caller is an Activity
        // or Fragment. Any other case starts the picker without a result.
        if (requestCode >= 0) {
            if (callingFragmentOrActivity instanceof Activity) {
                builder.startActivityForResult((Activity) callingFragmentOrActivity, requestCode);
                return;
            } else if (callingFragmentOrActivity instanceof Fragment) {
                builder.startFromFragmentForResult((Fragment) callingFragmentOrActivity, requestCode);
                return;
            }
        }
        builder.start();
    }

    /**
     * Runs in order: hide the keyboard, optionally broadcast play, optionally notify the listener
     * message, then optionally finish with the chosen channel.
     */
    private void onChannelClicked(final long id) {
        if (searchView != null) {
            ViewUtils.hideSoftInput(requireContext(), searchView);
        }

        if (shouldPlayOnClick()) {
            BroadcastHelper.sendInternalBroadcast(
                requireContext(),
                new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL").
                    putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", id)
            );
        }		
        // Null unless a message was stored with setOnChannelClickedListener. If one exists, the
        // channel id is attached as its data before sending.
        final Message callback = getListenerMessage(BundleKeys.ON_RADIO_CHANNEL_CLICKED_LISTENER);

        if (callback != null) {
            final Bundle data = new Bundle();
            data.putLong("aa256778-77c8c385-72dfe1ec-217c4293.CHANNEL_ID", id);
            callback.setData(data);
            sendListenerMessage(callback);
        }

        if (shouldFinishOnItemClick()) {
            // The result Intent's data is the channel's content URI ending in its id.
            // onActivityResult in the calling fragment reads that id back with
            // ContentUris.parseId.
            finishWithResult(
                Activity.RESULT_OK, 
                new Intent(null, ProviderUris.getContentUri(
                    requireContext(),
                    RadioChannelsProvider.class,
                    RadioChannelsProvider.RadioChannels.class,
                    id
                )) 
            );
        }
    }	
    
    /*=================================================*/

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Opens the picker with request code 0, the same code onActivityResult checks before
            // playing the returned channel.
            case R.id.fragment__radio_channels__action__external_search:
                startAsDialog(requireContext(), getArguments(), this, 0);
                return true;

            default:
                break;
        }	    
        return false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // BIND_AUTO_CREATE starts the player service if needed. onDestroy undoes the binding, and
        // the callback is registered once onServiceConnected runs.
        requireContext().bindService(new Intent(requireContext(), RadioChannelPlayerService.class), this, Context.BIND_AUTO_CREATE);
        final boolean forSearch = getArguments().getBoolean(BundleKeys.FOR_SEARCH_ONLY);
        final boolean favorites = getArguments().getBoolean(BundleKeys.SHOW_FAVORITES_ONLY);
        adapter = new RadioChannelsAdapter(
            getActivity(),
            forSearch ? SearchMode.FOR_SEARCH : SearchMode.NORMAL,
            !favorites,
            getResources().getInteger(R.integer.fragment__radio_channels__columns)
        );
        adapter.setClickListener(channelClickListener);
        // Only the recently played list gets the adapter's context menu.
        if (getArguments().getBoolean(BundleKeys.SHOW_RECENT_PLAYED_ONLY)) {
            adapter.setContextMenuCallback(new RadioChannelsAdapter.RecentPlayedMenu(requireContext()));
        }
        setAdapter(adapter);
        // Search and favorites modes show empty text. Normal mode shows "loading" until the cursor
        // observer decides otherwise.
        if (forSearch) {
            setEmptyText(R.string.text__no_channels);
        } else if (favorites) {
            setEmptyText(R.string.msg__no_favorite_radios);
        } else {
            showLoading(R.string.text__loading_radios);
        }		
        // The ads fragment is added only on a fresh start, since after a restore the child
        // fragment manager already recreates it. It also requires the favorites or recent mode and
        // an ads container in the layout.
        if (savedInstanceState == null && (getArguments().getBoolean(BundleKeys.SHOW_FAVORITES_ONLY) || getArguments().getBoolean(BundleKeys.SHOW_RECENT_PLAYED_ONLY)) &&
            getView().findViewById(R.id.fragment__ads) != null) {
            
            final Fragment adsFragment = new AdsFragment();
            final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment__ads, adsFragment);
            transaction.commit();
        }		
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
        final View root = super.onCreateView(inflater, parent, savedInstanceState);
        // The layout must contain R.id.search, because the result is used with no null check.
        searchView = ViewUtils.findView(root, R.id.search);
        // Hidden when search lives in the options menu or when a boolean resource turns the
        // in-layout search off.
        searchView.setVisibility(isSearchViewInMenu() || !getResources().getBoolean(R.bool.fragment__radio_channels__search_view__enabled) ? View.GONE : View.VISIBLE);
        searchView.setQueryRefinementEnabled(true);
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(queryTextListener);
        searchView.setOnCloseListener(searchCloseListener);
        searchView.getSearchViewSearchAutoCompleteEx().setEventListener(searchEventListener);
        // Sets the initial empty or loading text by mode. onActivityCreated may replace it later.
        if (getArguments().getBoolean(BundleKeys.SHOW_FAVORITES_ONLY)) {
            setEmptyText(R.string.msg__no_favorite_radios);
        } else if (getArguments().getBoolean(BundleKeys.SHOW_RECENT_PLAYED_ONLY)) {
            setEmptyText(R.string.text__no_channels);
        } else {
            showLoading(R.string.text__loading_radios);
        }
        // Attached once per view, so scroll tracking starts as soon as the list exists.
        getRecyclerView().addOnScrollListener(scrollListener);
        return root;
    }	
    
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState); 
        final RecyclerView listView = getRecyclerView();
        // Adds a divider only when the layout manager is a LinearLayoutManager. A
        // GridLayoutManager also passes this check.
        if (listView != null && listView.getLayoutManager() instanceof LinearLayoutManager) {
            listView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Skips all menu work when this fragment's menu is hidden, for example on a page that is
        // not shown.
        if (!isMenuVisible()) { return; }
        final Activity parentActivity = getActivity();
        // The parent tab index is -1 when there is no activity or no such extra. For example,
        // parent tab 2 and section index 1 means no menu items are added.
        final int parentTabIndex = parentActivity != null
            ? parentActivity.getIntent().getIntExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX", -1)
            : -1;        
        final int sectionTabIndex = getArguments().getInt(BaseRadioFragment.INDEX_KEY, -1);        
        if (parentTabIndex >= 0 && parentTabIndex != sectionTabIndex) { return; }
        inflater.inflate(R.menu.fragment__radio_channels, menu);                
        final MenuItem searchItem = menu.findItem(R.id.fragment__radio_channels__action__search);
        searchItem.setVisible(isSearchViewInMenu() && (parentTabIndex < 0 || parentTabIndex == sectionTabIndex));
        // The menu search view opens expanded. Focus and the keyboard are requested in a post, so
        // they run only after the view is attached.
        if (isSearchViewInMenu()) {
            final SearchViewEx searchView = (SearchViewEx) androidx.core.view.MenuItemCompat.getActionView(searchItem);
            searchView.setIconifiedByDefault(false);
            searchView.setSubmitButtonEnabled(false);
            searchView.setOnQueryTextListener(queryTextListener);
            searchView.setOnCloseListener(searchCloseListener);
            searchView.getSearchViewSearchAutoCompleteEx().setEventListener(searchEventListener);
            searchView.getSearchViewSearchAutoCompleteEx().setTextColor(getResources().getColor(R.color.action_bar__text));
            searchView.post(() -> {
                searchView.requestFocus();
                ViewUtils.showSoftInput(requireContext(), searchView.getSearchViewSearchAutoCompleteEx());
            });                    
        }
        // External search is shown only when search is not in the menu, a resource enables it, and
        // the tab check passes.
        final MenuItem externalSearchItem = menu.findItem(R.id.fragment__radio_channels__action__external_search);
        externalSearchItem.setVisible(
            !isSearchViewInMenu() && getResources().getBoolean(R.bool.fragment__radio_channels__search_menu_item__enabled) &&
                (parentTabIndex < 0 || parentTabIndex == sectionTabIndex)
        );	    
    }	
    
    /*##########################################################################################*/
    @Override
    public void onDestroy() {
        // Unregisters the player callback first so the service stops calling a fragment that is
        // being destroyed.
        try {
            if (playerService != null) playerService.unregister(playerCallback);
        } catch (Throwable error) {
            Log.e(TAG, error.getMessage(), error);
        } finally {
            // The unbind sits in finally, so it still runs when unregistering the callback
            // throws, and also when the service never connected or has disconnected.
            try {
                requireContext().unbindService(this);
            } catch (Throwable error) {
                Log.e(TAG, error.getMessage(), error);
            }
        }
        // Closing the adapter is guarded so super.onDestroy() always runs.
        try {
            // Closing the adapter is expected to release the cursor it holds.
            adapter.close();
        } catch (Throwable error) {
            Log.e(TAG, error.getMessage(), error);
        }
        super.onDestroy();
    }
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Converts the binder into the service interface and registers the callback. Any error is
        // logged, which leaves playerService set but the callback unregistered.
        playerService = IWakeLockService.WakeLockStub.asInterface(service);
        try {
            playerService.register(playerCallback);
        } catch (final Throwable error) {
            Log.e(TAG, error.getMessage(), error);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the field makes onDestroy skip unregistering; the unbind still runs.
        playerService = null;
    }	

    @Override
    protected void onReceive(BroadcastReceiver receiver, Intent in, String action, Uri originalIntentData) {
        // Reads the same parent tab index extra as onCreateOptionsMenu.
        super.onReceive(receiver, in, action, originalIntentData);
        final FragmentActivity parentActivity = getActivity();
        final int parentTabIndex = parentActivity != null
            ? parentActivity.getIntent().getIntExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX", -1)
            : -1;        
        if ("aa256778-77c8c385-72dfe1ec-217c4293.PERFORM_BACK_BUTTON_CLICK".equals(action)) {
            // Presses back only when the parent is on tab 0 and this fragment is added, attached,
            // not being removed and resumed.
            if (parentTabIndex == 0 &&
                isAdded() && !isDetached()) {
                
                if (!isRemoving()) {
                    if (isResumed()) {
                        if (parentActivity != null) { parentActivity.onBackPressed(); }
                    }
                }
            }
        } else if ("aa256778-77c8c385-72dfe1ec-217c4293.RELOAD_DATA".equals(action)) {
            // Reload reruns the query with the current arguments and search text.
            loadChannels();
        } else {
            // A tab change from the linked filters fragment: tab 1 shows favorites, tab 2 shows
            // recently played, and any other index shows all channels.
            final String filterAction = getArguments().getString(BundleKeys.FILTER_RECEIVER);
            if (filterAction != null && filterAction.equals(action)) {
                final Bundle args = getArguments();
                // Both flags are cleared before one is set, so the two modes never end up active
                // together.
                synchronized (args) {
                    for (final String key: new String[]{BundleKeys.SHOW_FAVORITES_ONLY, BundleKeys.SHOW_RECENT_PLAYED_ONLY}) {
                        args.remove(key);
                    }
                    switch (in.getIntExtra("2d5a6665-14e80ef9-e0424855-6b4105e7.RadioChannelFiltersFragment.TAB_INDEX", -1)) {
                        case 1:
                            args.putBoolean(BundleKeys.SHOW_FAVORITES_ONLY, true);
                            break;
                            
                        case 2:
                            args.putBoolean(BundleKeys.SHOW_RECENT_PLAYED_ONLY, true);
                            break;
                            
                        default:
                            break;
                    }
                }
                // As in onActivityCreated, only the recently played list has the long-press menu.
                adapter.setContextMenuCallback(args.getBoolean(BundleKeys.SHOW_RECENT_PLAYED_ONLY) ? new RadioChannelsAdapter.RecentPlayedMenu(requireContext()) : null);
                loadChannels();
            }
        }
    }	
    
    @Override	
    protected Object getStateKey() {
        return BundleKeys.PREFIX;
    }
    
    /*##########################################################################################*/
    public <T extends RadioChannelsFragment> T setRegionId(final long id) {
        // The setters write into the Bundle from getArguments() and return this, cast to the caller's type,
        // so calls can be chained.
        getArguments().putLong(BundleKeys.REGION_ID, id);
        // loadChannels reads this value on its next call. The region query in onCreate has already
        // read REGION_ID and does not change.
        return (T) this;
    }

    public <T extends RadioChannelsFragment> T setOnChannelClickedListener(final Message callback) {
        // A null callback removes any stored message, so later clicks notify no one.
        if (callback != null) {
            getArguments().putParcelable(BundleKeys.ON_RADIO_CHANNEL_CLICKED_LISTENER, callback);
        } else {
            getArguments().remove(BundleKeys.ON_RADIO_CHANNEL_CLICKED_LISTENER);
        }
        return (T) this;
    }

    /*##########################################################################################*/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the picker opened with request code 0 are handled. On RESULT_OK the
        // data URI's trailing id is broadcast for playback.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                BroadcastHelper.sendInternalBroadcast(
                    requireContext(),
                    new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                        .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", ContentUris.parseId(data.getData()))
                );
            }
        }
    }

    /*##########################################################################################*/
    private void refreshIfStale(final Cursor cursor) {
        // Takes ownership of the new cursor and closes the one before it. An empty or null cursor
        // triggers no update.
        if (lastCursor != null) { lastCursor.close(); }
        lastCursor = cursor;
        if (cursor != null && cursor.moveToFirst()) {
            final long lastUpdate = cursor.getLong(cursor.getColumnIndex("last_update"));
            // Region data older than five minutes gets updated from the server
            if (System.currentTimeMillis() - lastUpdate > 300000L) {
                RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(
                    requireContext(),
                    getArguments().getLong(BundleKeys.REGION_ID, -1L)
                ).setAlwaysUpdateFromServer(true).start();
            }
        }
    }
    
    /*##########################################################################################*/
    protected static final class ChannelsViewModel
            extends
                CursorViewModel {
        /**
         * The raw-SQL URI is set once per ViewModel with no statement. loadChannels supplies the
         * SELECT through requery.
         */
        public ChannelsViewModel(final Application app) {
            super(app);
            cursorLiveData.query(
                ProviderUris.getContentUri(
                    app,
                    RadioChannelsProvider.class,
                    RadioChannelsProvider.RadioChannels.class
                ).
                    buildUpon().
                    appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", ProviderUris.FLAG_VALUE).
                    build(),
                null, 
                null, 
                null, 
                null
            );
        }
    }
    
    /**
     * A separate ViewModel class makes ViewModelProviders keep a second, independent cursor live
     * data next to ChannelsViewModel.
     */
    protected static final class RegionViewModel
            extends
                CursorViewModel {
        /**
         * This has no query until onCreate() sets one for the region in the arguments.
         */
        public RegionViewModel(final Application app) {
            super(app); 
        }
    }
    
    /*##########################################################################################*/
    private static final class BundleKeys {
        /**
         * Serves as this fragment's getState key and as the prefix of most argument keys.
         */
        static final String PREFIX = "aa256778-77c8c385-72dfe1ec-217c4293";
        /**
         * Extra of the integer layout resource identifier of the fragment.
         */
        static final String LAYOUT = PREFIX + ".layout";		

        /**
         * Extra of the {@link Long} identifier of the region which channels will be displayed.
         */
        static final String REGION_ID = PREFIX + ".REGION_ID";
        /**
         * Set by startAsDialog. It switches the list into search-picker mode with its default
         * filter and FOR_SEARCH adapter mode.
         */
        static final String FOR_SEARCH_ONLY = PREFIX + ".FOR_SEARCH_ONLY";
        static final String SHOW_FAVORITES_ONLY = PREFIX + ".SHOW_FAVORITES_ONLY";
        static final String SHOW_RECENT_PLAYED_ONLY = PREFIX + ".SHOW_RECENT_PLAYED_ONLY";
        /**
         * Holds the per-instance broadcast action that createReceiverFilter adds and onReceive
         * matches.
         */
        static final String FILTER_RECEIVER = PREFIX + ".FILTER_RECEIVER";
        /**
         * The listener message that receives 0 or 1 as the soft keyboard appears or finishes.
         */
        static final String ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER = PREFIX + ".ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER";
        /**
         * Has no prefix because it is stored in the fragment's getState() bundle rather than in
         * the arguments.
         */
        static final String LAST_COMPLETELY_VISIBLE_ITEM_POSITION = "LAST_COMPLETELY_VISIBLE_ITEM_POSITION";
        static final String USE_SEARCH_VIEW_IN_MENU = PREFIX + ".USE_SEARCH_VIEW_IN_MENU";
        static final String FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED = PREFIX + ".FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED";
        static final String DONT_PLAY_CHANNEL_ON_CLICKED = PREFIX + ".DONT_PLAY_CHANNEL_ON_CLICKED";
        /**
         * A Message stored by setOnChannelClickedListener. Its data is set to the clicked channel
         * id before it is sent.
         */
        static final String ON_RADIO_CHANNEL_CLICKED_LISTENER = PREFIX + ".ON_RADIO_CHANNEL_CLICKED_LISTENER";
        static final String SHOW_SEARCH_MENU_FOR_EXTERNAL_SEARCH = PREFIX + ".SHOW_SEARCH_MENU_FOR_EXTERNAL_SEARCH";
    }

}
