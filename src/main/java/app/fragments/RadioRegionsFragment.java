/*
 * Shows radio regions from a content provider in a grid with native ad slots mixed in, and, when a
 * resource flag allows, swaps to a by-name channel search while the search box holds text.
 * onCreate gets two cursor view models and starts their queries, and performSearch picks which
 * adapter and observer drive the list for the current query. The observers push each new cursor
 * into the adapter, set the loading or empty message, and restore the scroll position that the
 * scroll listener saves in the fragment state. A bound updater service reports its download state
 * through a callback, which feeds showEmptyState. Region clicks and keyboard visibility changes go
 * out as listener Messages keyed by STATE_KEY.
 */
package app.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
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
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.radio.online.fm.am.internet.R;

import app.activities.MainActivity;
import app.adapters.RadioChannelsAdapter.AdCache;
import app.adapters.RadioChannelsAdapter.AdViewHolder;
import app.adapters.RadioChannelsAdapter;
import app.ads.AdsConfig;
import app.ads.NativeAds;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;
import app.utils.SearchMode;
import app.widgets.SearchViewEx;
import app.widgets.SearchViewSearchAutoCompleteEx;

import app.ads.AdBannerListener;
import app.ads.AdView;
import app.nativead.NativeBannerAd;

import broadcast.internal.BroadcastHelper;
import app.data.CursorViewModel;
import app.ads.IdentifiedText;
import app.network2.NetworkUtils;
import app.util.ResourceUtils;
import app.util.ViewUtils;

import d.fad7.fragments.BaseFragment;
import d.sp.ProviderUris;
import app.sp.util.SqlUtils;
import app.sp.util.TextJoiner;
import d.wls.IWakeLockCallback;
import d.wls.IWakeLockService;
import d.wls.ToastsService;

public final class RadioRegionsFragment extends BaseFragment implements ServiceConnection {
    private static final String TAG = "DEV::worldRadio#37-1.2.10";
    /**
     * Prefix for every argument, state and bundle key this fragment writes; getStateKey returns it
     * as well.
     */
    private static final String STATE_KEY = "29ba9f8b-ae64c625-bf499767-c8f54dfc.RadioRegionsFragment";
    /**
     * Argument key of the Message sent on a region click; setRegionClickListener stores it and
     * notifyRegionClicked fetches it.
     */
    private static final String ON_REGION_CLICK_LISTENER = STATE_KEY + ".ON_REGION_CLICK_LISTENER";
    private static final String ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER = STATE_KEY + ".ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER";
    /**
     * Handler() binds to the Looper of the thread that builds the fragment; radioCallback posts
     * through it so its view work runs there and not on the thread that delivers the callback.
     */
    private final Handler handler = new Handler();
    private RegionsViewModel regionsViewModel;
    private SearchChannelsViewModel channelsViewModel;
    private RegionsAdapter regionsAdapter;
    private RadioChannelsAdapter channelsAdapter;
    private SearchViewEx searchView;
    /**
     * Last value from the updater callback; -1 until a state arrives. showEmptyState acts only on
     * -1 and -2.
     */
    private int downloadState = -1;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; onDestroy unregisters only
     * while it is set.
     */
    private IWakeLockService radioService;
    private final Observer<Cursor> regionsObserver = dataList -> {
        final RegionsAdapter adapter = regionsAdapter;
        // Read before setCursor replaces the cursor, so the scroll restore below runs only for the
        // first cursor an adapter gets, not on every requery.
        final boolean hadCursor = adapter != null && adapter.getCursor() != null;
        if (adapter != null) adapter.setCursor(dataList, SearchMode.NORMAL);
        // A null cursor means the query failed, so the error message is shown in place of the
        // list.
        if (dataList == null) {
            showMessage(R.string.msg__unknown_error_try_again);
        } else if (dataList.getCount() == 0 && !TextUtils.isEmpty(TextJoiner.toTrimmedString(searchView.getQuery(), true))) {
            // A query that matches no region leaves the table as it is: no download starts.
            showMessage(R.string.text__no_channels);
        } else if (dataList.getCount() == 0) {
            showEmptyState();
            if (NetworkUtils.isNetworkAvailable(requireContext())) {
                RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(requireContext()).start();
            }
        }
        refreshViews();
        if (!hadCursor && adapter != null) {
            // The position that onScrolled saved. For example, a saved 12 with 20 items scrolls to
            // 12, while a saved 12 with 10 items or a saved 0 leaves the list where it is.
            final int lastPosition = getState().getInt("LAST_COMPLETELY_VISIBLE_ITEM_POSITION", -1);
            if (lastPosition > 0 && adapter.getItemCount() > lastPosition) {
                getRecyclerView().scrollToPosition(lastPosition);
            }
        }
    };
    /**
     * Same flow as regionsObserver for the channel search: a null or empty result shows the
     * no-channels text, and a non-empty one clears the message.
     */
    private final Observer<Cursor> channelsObserver = dataList -> {
        final RadioChannelsAdapter adapter = channelsAdapter;
        final boolean hadCursor = adapter != null && adapter.getCursor() != null;
        // swapCursor is the channel adapter's method; the region adapter uses setCursor, which
        // also restores the last region.
        if (adapter != null) adapter.swapCursor(dataList, SearchMode.FOR_SEARCH);
        if (dataList != null && dataList.getCount() != 0) {
            setMessage(null);
        } else {
            showMessage(R.string.text__no_channels);
        }
        refreshViews();
        if (!hadCursor && adapter != null) {
            final int lastPosition = getState().getInt("LAST_COMPLETELY_VISIBLE_ITEM_POSITION", -1);
            if (lastPosition > 0 && adapter.getItemCount() > lastPosition) {
                getRecyclerView().scrollToPosition(lastPosition);
            }
        }
    };
    /**
     * Hides the keyboard whenever the scroll state changes, and saves the last fully visible
     * position for the observers to restore.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(final RecyclerView recyclerView, final int state) {
            super.onScrollStateChanged(recyclerView, state);
            try {
                ViewUtils.hideSoftInput(requireContext(), recyclerView);
            } catch (Throwable e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The cast works because createLayoutManager supplies a GridLayoutManager, a subclass
            // of LinearLayoutManager.
            getState().putInt(
                    "LAST_COMPLETELY_VISIBLE_ITEM_POSITION",
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition()
            );
        }
    };
    private final IWakeLockCallback radioCallback = new IWakeLockCallback.CallbackStub() {
        @Override
        public void onStateChanged(final int what) throws RemoteException {
            // Stored at once on the delivering thread; only the view update is posted.
            downloadState = what;
            handler.post(() -> {
                try {
                    // showEmptyState runs here only while neither cursor LiveData has an active
                    // observer, which LiveData reports when no observer's lifecycle is at least
                    // started.
                    if (
                            !regionsViewModel.cursorLiveData.hasActiveObservers()
                                    && !channelsViewModel.cursorLiveData.hasActiveObservers()
                    ) showEmptyState();
                } catch (Throwable e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            });
        }

        @Override
        public void onMessage(Message message) throws RemoteException {

        }
    };
    // Shows the ads while the soft keyboard is hidden and hides them while it is shown.
    private final SearchViewSearchAutoCompleteEx.InputEventListener softInputListener = new SearchViewSearchAutoCompleteEx.InputEventListener() {
        @Override
        public void onFinishComposingText() {
            final View view = getView();
            if (view != null) {
                final View adsView = view.findViewById(R.id.fragment__ads);
                if (adsView != null) adsView.setVisibility(View.VISIBLE);
            }
            try {
                // Listeners get 0 here for a hidden keyboard and 1 in onImeInteraction.
                sendListenerMessage(ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 0);
            } catch (Throwable e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // setAdsEnabled rebinds only when the flag really changes, since turning ads on or off
            // moves every position.
            if (regionsAdapter != null) regionsAdapter.setAdsEnabled(true);
            if (channelsAdapter != null) channelsAdapter.setAdsEnabled(true);
        }

        @Override
        public void onImeInteraction() {
            final View view = getView();
            if (view != null) {
                final View adsView = view.findViewById(R.id.fragment__ads);
                if (adsView != null) adsView.setVisibility(View.GONE);
            }
            try {
                sendListenerMessage(ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 1);
            } catch (Throwable e) {
                Log.e(TAG, e.getMessage(), e);
            }
            if (regionsAdapter != null) regionsAdapter.setAdsEnabled(false);
            if (channelsAdapter != null) channelsAdapter.setAdsEnabled(false);
        }
    };
    private final SearchView.OnCloseListener searchCloseListener = new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
            try {
                ViewUtils.hideSoftInput(requireContext(), searchView);
            } catch (Throwable e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // Returning false lets SearchView go on with its own close handling of clearing the
            // text and dismissing.
            return false;
        }
    };
    /**
     * Both typing and submitting rerun performSearch, which builds a fresh adapter each time.
     * Returning true from submit marks it handled, so SearchView takes no default action.
     */
    private final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            performSearch();
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            performSearch();
            return true;
        }
    };

    /**
     * Picks the status text while the region list is empty; it returns at once if the region
     * cursor holds rows. -1 (no state yet) shows loading, or the network text when offline, and -2
     * shows the download text; any other state leaves the message unchanged.
     */
    private void showEmptyState() {
        final Cursor cursor = regionsAdapter.getCursor();
        if (cursor != null && cursor.getCount() > 0) return;
        switch (downloadState) {
            case -1:
                showLoading(
                        NetworkUtils.isNetworkAvailable(requireContext())
                                ? R.string.text__loading_radios
                                : R.string.msg__network_not_available_try_again
                );
                break;
            case -2:
                showLoading(R.string.msg__downloading_channels_data);
                break;
        }
    }

    /**
     * Trims the query and detaches the current adapter before building the next. With the
     * channel-search flag on, an empty query shows regions and a non-empty one shows matching
     * channels. In each branch the other observer is removed so only one cursor drives the list.
     * With the flag off, regions are always shown, filtered by the query.
     */
    private void performSearch() {
        final String query = TextJoiner.toTrimmedString(searchView.getQuery(), true);
        setAdapter(null);
        if (TextUtils.isEmpty(query)) {
            // Posted to the search view, so the keyboard is hidden after the current input event
            // finishes, once the box is cleared.
            searchView.post(() -> {
                try {
                    ViewUtils.hideSoftInput(requireContext(), searchView);
                } catch (Throwable e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            });
        }
        final boolean useSearchViewForChannels = getResources().getBoolean(
                R.bool.fragment__radio_regions__use_search_view_for_channels_instead_of_regions
        );
        if (useSearchViewForChannels) {
            if (TextUtils.isEmpty(query)) {
                channelsViewModel.cursorLiveData.removeObserver(channelsObserver);
                setAdapter(regionsAdapter = new RegionsAdapter(
                        requireContext(),
                        SearchMode.NORMAL,
                        getResources().getInteger(R.integer.fragment__radio_channels__columns)
                ));
                // An empty query gives loadRegions no selection, so every region is listed.
                loadRegions(query);
            } else {
                regionsViewModel.cursorLiveData.removeObserver(regionsObserver);
                channelsAdapter = new RadioChannelsAdapter(
                        requireContext(),
                        SearchMode.FOR_SEARCH,
                        true,
                        getResources().getInteger(R.integer.fragment__radio_channels__columns)
                );
                channelsAdapter.setClickListener(channelClickListener);
                setAdapter(channelsAdapter);
                loadChannels(query);
            }
        } else {
            setAdapter(regionsAdapter = new RegionsAdapter(
                    requireContext(),
                    SearchMode.NORMAL,
                    getResources().getInteger(R.integer.fragment__radio_channels__columns)
            ));
            loadRegions(query);
        }
    }

    /**
     * Cursor-backed grid of regions with ad slots placed among the rows. Item positions count both
     * rows and ads; toCursorPosition and isAdPosition convert between them using firstAdIndex and
     * itemsPerAd. Ads also get their own item ids, which key the banner cache.
     */
    private final class RegionsAdapter extends BaseFragment.BaseCursorAdapter<RecyclerView.ViewHolder> {
        /**
         * Null when ads are off at construction or caching is turned off in resources; bindAd then
         * builds a new banner on every bind.
         */
        private final AdCache adCache;
        private final int itemsPerAd;
        /**
         * Clamped so a negative resource value counts as 0.
         */
        private final int firstAdIndex;
        private final int iconColor;
        private final IdentifiedText adLayout;
        private SearchMode mode;
        /**
         * Starts from the user setting and ad config, then follows the keyboard through
         * setAdsEnabled.
         */
        private boolean adsEnabled;
        /**
         * Column indices, refreshed on every non-null cursor in setCursor.
         */
        private int idColumn;
        private int nameColumn;
        private int countColumn;

        public RegionsAdapter(
                final Context context,
                final SearchMode mode,
                final int columns
        ) {
            super(context);
            final Resources resources = context.getResources();
            setHasStableIds(true);
            iconColor = ResourceUtils.getThemeColor(context, R.attr.colorControlNormal, -1);
            adsEnabled = AppSettings.AdsSettings.shouldShowAds(context) && AdsConfig.isAdEnabled(context);
            itemsPerAd = resources.getInteger(R.integer.ads__lists__items_per_banner);
            firstAdIndex = Math.max(
                    0,
                    resources.getInteger(R.integer.adapter__radio_regions__first_ad_index)
            );
            // orDefault turns a null mode into a usable value before the layout choice below.
            this.mode = SearchMode.orDefault(mode);
            if (adsEnabled) {
                adCache = resources.getBoolean(R.bool.ads__cache__enabled) ? new AdCache() : null;
                // Any mode other than FOR_SEARCH falls through to the NORMAL layout.
                switch (this.mode) {
                    default:
                    case NORMAL:
                        adLayout = new IdentifiedText(
                                R.layout.ref__adapter__radio_regions__list_item__native_ad__admob,
                                null
                        );
                        break;
                    case FOR_SEARCH:
                        adLayout = new IdentifiedText(
                                R.layout.ref__adapter__radio_regions__list_item__native_ad__admob__in_search_mode,
                                null
                        );
                }
            } else {
                adCache = null;
                adLayout = null;
            }
        }

        // Maps an adapter position to a cursor position, skipping the ad slots before it.
        private int toCursorPosition(final int position) {
            return adsEnabled
                    ? position - (int) (Math.ceil((float) Math.max(0, position - firstAdIndex) / (itemsPerAd + 1)))
                    : position;
        }

        /**
         * Below firstAdIndex a slot is an ad only past the last real row, which is the trailing ad
         * of a short list. From firstAdIndex on, every (itemsPerAd + 1)th position is an ad.
         */
        private boolean isAdPosition(final int position) {
            if (!adsEnabled) return false;
            final int itemsCount = super.getItemCount();
            if (position < firstAdIndex)
                return position >= itemsCount;
            return (position - firstAdIndex) % (itemsPerAd + 1) == 0;
        }

        @Override
        public int getItemCount() {
            // Adds one ad per started group of itemsPerAd rows after firstAdIndex. With
            // firstAdIndex 2 and itemsPerAd 5, 13 rows give ceil(11/5) = 3 ads and 16 items, and 1
            // row gives a single trailing ad for 2 items.
            final int itemsCount = super.getItemCount();
            final int adsCount;
            if (!adsEnabled || itemsCount <= 0) adsCount = 0;
            else if (itemsCount <= firstAdIndex) adsCount = 1;
            else {
                adsCount = (int) Math.ceil((float) (itemsCount - firstAdIndex) / itemsPerAd);
            }
            return itemsCount + adsCount;
        }

        @Override
        public long getItemId(final int position) {
            // Ad ids are negative even numbers based on the position, apart from 0 at position 0,
            // so they don't collide with positive row ids. The same id keys the banner cache.
            if (isAdPosition(position)) return -position * 2;
            final Cursor cursor = getCursor();
            // Moves the shared cursor to the row; bindRegion relies on this to read the count and
            // name.
            if (!cursor.moveToPosition(toCursorPosition(position))) return -1;
            return cursor.getLong(idColumn);
        }

        /**
         * Besides taking the cursor, replays the last region the user opened: it scans the rows
         * for the saved id and sends the click message for it as if it had been tapped. This runs
         * on every non-null cursor, including requeries. A saved -1 skips the scan.
         */
        public synchronized void setCursor(final Cursor cursor, final SearchMode mode) {
            this.mode = SearchMode.orDefault(mode);
            if (cursor != null) {
                idColumn = cursor.getColumnIndex("_id");
                nameColumn = cursor.getColumnIndex("display_name");
                countColumn = cursor.getColumnIndex("sub_channel_count");
                // handle last listened region restore
                final long lastWorkingRegionId = AppSettings.getLastWorkingRadioRegionId(getContext());
                Log.d(TAG, STATE_KEY + " -> lastWorkingRegionId: " + lastWorkingRegionId);
                if (lastWorkingRegionId != -1 && cursor.moveToFirst()) {
                    do {
                        final long regionId = cursor.getLong(idColumn);
                        if (lastWorkingRegionId != regionId) continue;
                        notifyRegionClicked(
                                regionId,
                                regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED
                                        ? getContext().getString(R.string.text__most_listened)
                                        : cursor.getString(nameColumn)
                        );
                        break;
                    } while (cursor.moveToNext());
                }
            }
            // Handed over after the scan, which leaves the cursor on whatever row it stopped at;
            // later reads move it again.
            super.changeCursor(cursor);
        }

        @Override
        public void onViewRecycled(final RecyclerView.ViewHolder holder) {
            if (holder instanceof AdViewHolder)
                recycleAd((AdViewHolder) holder);
        }

        /**
         * Layout ids serve as the view types, so onCreateViewHolder can inflate the type directly.
         */
        @Override
        public int getItemViewType(final int position) {
            return isAdPosition(position)
                    ? R.layout.ad_view_container
                    : R.layout.list_item__radio_region;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
                final ViewGroup parent,
                final int viewType
        ) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            switch (viewType) {
                default:
                    // Only the two layouts returned by getItemViewType reach here.
                    return null;
                case R.layout.list_item__radio_region:
                    return new RegionViewHolder(view);
                case R.layout.ad_view_container:
                    return new AdViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof RegionViewHolder) {
                bindRegion((RegionViewHolder) holder, position);
            } else if (holder instanceof AdViewHolder) {
                bindAd((AdViewHolder) holder, position);
            }
        }

        /**
         * A change shifts every position and the item count, so the whole list is redrawn.
         */
        public void setAdsEnabled(final boolean adsEnabled) {
            if (this.adsEnabled == adsEnabled) return;
            this.adsEnabled = adsEnabled;
            notifyDataSetChanged();
        }

        private void bindRegion(final RegionViewHolder holder, final int position) {
            final Cursor cursor = getCursor();
            final Context context = getContext();
            final Resources res = context.getResources();
            // Must come before the cursor reads: getItemId moves the cursor to this position's
            // row.
            final long id = getItemId(position);
            final int count = cursor.getInt(countColumn);
            final String name;
            if (id == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED) {
                name = context.getString(R.string.text__most_listened);
            } else {
                name = cursor.getString(nameColumn);
            }
            holder.titleView.setText(name != null ? name.toUpperCase() : null);
            if (id == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED) {
                // The most-listened entry shows at most 40: a count of 55 reads as 40 stations,
                // and 12 reads as 12.
                final int limit = 40;
                int shownCount = Math.min(limit, count);
                holder.subtitleView.setText(
                        res.getQuantityString(R.plurals.ptext__x_stations, shownCount, shownCount)
                );
            } else {
                holder.subtitleView.setText(
                        res.getQuantityString(R.plurals.ptext__x_stations, count, count)
                );
            }
            // Below Jelly Bean the subtitle is drawn in the monospace typeface.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                holder.subtitleView.setTypeface(Typeface.MONOSPACE);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saved first so the next setCursor scan reopens this region.
                    AppSettings.setLastWorkingRadioRegionId(context, id);
                    notifyRegionClicked(id, name);
                }
            });
            for (final ImageView imageView : new ImageView[]{
                    holder.locationIcon,
                    holder.navigateIcon
            }) {
                imageView.setColorFilter(iconColor);
            }
        }

        /**
         * Keys the banner by the slot's item id, so a slot that is bound again gets back the
         * banner it had. A cached banner is detached from its old parent before moving to this
         * holder. It is filled if it has loaded; if not, and it is a native banner, its ad view is
         * removed. On a miss, a new banner is built, cached and loaded with a listener.
         */
        private void bindAd(final AdViewHolder holder, final int position) {
            final Context context = getContext();
            final long id = getItemId(position);
            AdsConfig.isAdEnabled(context);
            final AdView lastBanner = adCache != null
                    ? adCache.get(id)
                    : null;
            if (lastBanner != null) {
                Log.d(TAG, STATE_KEY + " -> getting AdView #" + id + " from cache");
                lastBanner.detach();
                holder.setAd(lastBanner);
                if (lastBanner.isLoaded()) {
                    Log.d(TAG, STATE_KEY + " -> ad is loaded, filling in content...");
                    lastBanner.prepareView();
                } else if (lastBanner instanceof NativeBannerAd) {
                    Log.d(TAG, STATE_KEY + " -> ad is NOT loaded, showing placeholders...");
                    ((NativeBannerAd) lastBanner).removeAdView();
                }
            } else {
                Log.d(TAG, "Creating AdView #" + id);
                holder.clear();
                final AdView ad = NativeAds.createNativeAdFor(
                        context,
                        adLayout
                );
                holder.setAd(ad);
                if (adCache != null) adCache.put(id, ad);
                ad.setListener(new AdBannerListener() {
                    // True when the fragment is added or resumed, and is neither detached nor
                    // being removed, so the ad callbacks don't act on a fragment that is leaving.
                    private boolean canShowAd() {
                        return !(!RadioRegionsFragment.this.isAdded() && !RadioRegionsFragment.this.isResumed())
                                && !RadioRegionsFragment.this.isDetached() && !RadioRegionsFragment.this.isRemoving();
                    }

                    @Override
                    public void onOpened() {
                        // no-op
                    }

                    @Override
                    public void onFailedToLoad(final int errorCode) {
                        if (!canShowAd()) return;

                        Log.d(TAG, RegionsAdapter.this.getClass() + "::AdViewEventListener" + "::onFailedToLoad() -> " + errorCode);
                        // The failed banner is replaced in the cache by a new one with the same
                        // layout, and the old one is destroyed. The holder is not updated here, so
                        // the replacement appears only when this slot is bound again. Without the
                        // cache there is nowhere to keep a replacement, so none is made.
                        if (adCache == null) return;
                        final AdView replacementBanner = NativeAds.createNativeAdFor(
                                context,
                                adLayout
                        );
                        replacementBanner.setListener(new AdBannerListener() {
                            @Override
                            public void onOpened() {
                                // no-op
                            }

                            @Override
                            public void onFailedToLoad(int errorCode) {
                                // no-op
                            }

                            @Override
                            public void onLoaded() {
                                // no-op
                            }

                            @Override
                            public void onClosed() {
                                // no-op
                            }
                        });
                        if (adCache != null) {
                            // put hands back the banner it replaced, which is destroyed because
                            // nothing else holds it.
                            final AdView oldBanner = adCache.put(id, replacementBanner);
                            if (oldBanner != null) oldBanner.destroy();
                        }
                        replacementBanner.load();
                    }

                    @Override
                    public void onLoaded() {
                        if (!canShowAd()) return;

                        Log.d(TAG, RegionsAdapter.this.getClass() + "::AdViewEventListener" + "::onLoaded()");
                    }

                    @Override
                    public void onClosed() {
                        // no op
                    }
                });
                ad.load();
            }
        }

        private void recycleAd(final AdViewHolder holder) {
            holder.clear();
        }

        /**
         * Nothing is sent when no listener Message is set. The id and name go into the message
         * data under keys prefixed with STATE_KEY.
         */
        private void notifyRegionClicked(
                final long id, final CharSequence name
        ) {
            final Message message = RadioRegionsFragment.this
                    .getListenerMessage(ON_REGION_CLICK_LISTENER);
            if (message == null) return;
            final Bundle args = new Bundle();
            args.putLong(STATE_KEY + ".REGION_ID", id);
            args.putCharSequence(STATE_KEY + ".REGION_NAME", name);
            message.setData(args);
            RadioRegionsFragment.this.sendListenerMessage(message);
        }

        /**
         * Looks each child view up once per holder, so binding does no view lookups.
         */
        public final class RegionViewHolder extends RecyclerView.ViewHolder {
            public final TextView titleView;
            public final TextView subtitleView;
            public final ImageView locationIcon;
            public final ImageView navigateIcon;
            public final CardView card;

            public RegionViewHolder(final View view) {
                super(view);
                card = ViewUtils.findView(view, R.id.card);
                titleView = ViewUtils.findView(view, R.id.text__title);
                subtitleView = ViewUtils.findView(view, R.id.text__sub_title);
                locationIcon = ViewUtils.findView(view, R.id.image__location);
                navigateIcon = ViewUtils.findView(view, R.id.image__navigate_next);
            }
        }
    }

    /**
     * Starts playback of the tapped channel, clears the search box (a change that runs
     * performSearch, taking the list back to regions) and opens the main screen on tab 2.
     */
    private final RadioChannelsAdapter.ChannelClickListener channelClickListener = new RadioChannelsAdapter.ChannelClickListener() {
        @Override
        public void onChannelClick(final long id) {
            RadioChannelPlayerService.PlayerIntentBuilder.newPlayIntent(requireContext(), id).start();
            searchView.post(() -> searchView.setQuery(null, true));
            final MainActivity.MainActivityIntentBuilder builder = new MainActivity.MainActivityIntentBuilder(requireContext());
            builder.setTabIndex(2);
            builder.start();
        }
    };

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // BIND_AUTO_CREATE starts the updater service if needed; registering the callback waits
        // for onServiceConnected.
        requireContext().bindService(
                new Intent(requireContext(), RadioChannelsUpdaterService.class),
                this,
                Context.BIND_AUTO_CREATE
        );
        // Runs after onCreateView, so searchView is set when the first adapter is built.
        performSearch();
    }

    /**
     * Wires the search view and scroll listener on each new view, then drops adapters from an
     * earlier view so performSearch builds fresh ones.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        super.refreshViews();
        searchView = ViewUtils.findView(view, R.id.search);
        searchView.setVisibility(
                getResources().getBoolean(R.bool.fragment__radio_regions__search_view__enabled)
                        ? View.VISIBLE
                        : View.GONE
        );
        searchView.setQueryRefinementEnabled(true);
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(queryTextListener);
        searchView.setOnCloseListener(searchCloseListener);
        searchView.getSearchViewSearchAutoCompleteEx().setEventListener(softInputListener);
        setAdapter(null); // clear old
        getRecyclerView().addOnScrollListener(scrollListener);
        if (channelsAdapter != null) {
            channelsAdapter.swapCursor(null, SearchMode.NORMAL);
            channelsAdapter.setClickListener(null);
            channelsAdapter = null;
        }
        if (regionsAdapter != null) {
            regionsAdapter.setCursor(null, SearchMode.NORMAL);
            regionsAdapter = null;
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(
            final Menu menu,
            final MenuInflater inflater
    ) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is added only when the host passes no tab index (below 0) or its index matches
        // this fragment's argument index. Because of this check, the extra test in setVisible
        // never changes the result, and only the resource flag decides.
        if (!isMenuVisible()) return;
        final Activity activity = getActivity();
        final int parentPageIndex = activity != null
                ? activity.getIntent().getIntExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX", -1)
                : -1;
        final int myPageIndex = getArguments().getInt(BaseRadioFragment.INDEX_KEY, -1);
        if (
                parentPageIndex < 0 || parentPageIndex == myPageIndex
                ) {
            inflater.inflate(
                    R.menu.fragment__radio_regions,
                    menu
            );
            menu.findItem(R.id.fragment__radio_regions__action__external_search)
                    .setVisible(
                            getResources().getBoolean(R.bool.fragment__radio_regions__search_menu_item__enabled)
                                    && (parentPageIndex < 0 || parentPageIndex == myPageIndex)
                    );
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // app bar's menu item
        switch (menuItem.getItemId()) {
            case R.id.fragment__radio_regions__action__external_search:
                // Request code 0 ties the dialog's result to onActivityResult below.
                RadioChannelsFragment.startAsDialog(requireContext(), null, this, 0);
                return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data
    ) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful pick from the search dialog is turned into a play broadcast.
        // ContentUris.parseId takes the channel id from the last path segment of the returned URI.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            BroadcastHelper.sendInternalBroadcast(
                    requireContext(),
                    new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                            .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", ContentUris.parseId(data.getData()))
            );
        }
    }

    @Override
    protected Object getStateKey() {
        return STATE_KEY;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment__radio_regions;
    }

    /**
     * Runs a raw joined query for channels whose name matches the query, adding each channel's
     * region name. It sorts without case and returns at most 10 rows.
     */
    private void loadChannels(final String query) {
        StringBuilder escapedQuery;
        if (!TextUtils.isEmpty(query)) {
            escapedQuery = new StringBuilder(SqlUtils.escapeSqlString(query));
        } else {
            escapedQuery = null;
        }
        // wrap the quoted term in '%' wildcards
        if (escapedQuery != null && escapedQuery.length() >= 2) {
            // If escaping yields 'rock' with its quotes, inserting at index 1 and before the last
            // character gives '%rock%', a contains match.
            escapedQuery.insert(1, '%');
            escapedQuery.insert(escapedQuery.length() - 1, '%');
        }
        showLoading(R.string.text__loading_radios);
        final StringBuilder sql = new StringBuilder(TextJoiner.joinWithSpaces(new Object[]{
                "SELECT",
                "radio_channels.*",
                ',',
                "regions.display_name", "AS", "d21a5a88_bf51_4200_b91e_cf52d1b4a4e1_region_display_name",
                "FROM",
                "radio_channels",
                "INNER", "JOIN",
                "regions",
                "ON",
                "radio_channels.region_id", '=', "regions._id",
                "WHERE",
                "radio_channels.display_name", "LIKE", escapedQuery,
                "ORDER", "BY", "radio_channels.display_name", "COLLATE", "NOCASE",
                "LIMIT", 10
        }));
        // observe is repeated on every load; LiveData accepts the same observer again with the
        // same owner.
        channelsViewModel.cursorLiveData.observe(
                this,
                channelsObserver
        );
        // The whole statement goes in the slot loadRegions uses for its WHERE clause; the view
        // model's URI carries the raw-SQL query parameter.
        channelsViewModel.cursorLiveData.requery(
                null,
                sql.toString(),
                null,
                null
        );
    }

    /**
     * Filters regions by a contains match on display_name, using the same escaping and wildcards
     * as loadChannels. A null or empty query passes no selection, so every region is returned.
     */
    private void loadRegions(final String query) {
        StringBuilder escapedQuery;
        if (!TextUtils.isEmpty(query)) {
            escapedQuery = new StringBuilder(SqlUtils.escapeSqlString(query));
        } else {
            escapedQuery = null;
        }
        // wrap the quoted term in '%' wildcards
        if (escapedQuery != null && escapedQuery.length() >= 2) {
            escapedQuery.insert(1, '%');
            escapedQuery.insert(escapedQuery.length() - 1, '%');
        }
        showLoading(R.string.text__loading_radios);
        regionsViewModel.cursorLiveData.observe(
                this,
                regionsObserver
        );
        regionsViewModel.cursorLiveData.requery(
                null,
                escapedQuery != null
                        ? TextJoiner.joinWithSpaces(new Object[]{"display_name", "LIKE", escapedQuery})
                        : null,
                null,
                null
        );
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Set before super.onCreate so the host asks this fragment for its menu.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        regionsViewModel = ViewModelProviders.of(this).get(RegionsViewModel.class);
        // Both loads start here with no query, so each observer is attached once the view models
        // exist.
        loadRegions(null);
        channelsViewModel = ViewModelProviders.of(this).get(SearchChannelsViewModel.class);
        loadChannels(null);
    }

    /**
     * Stores the message in the arguments, so it outlives recreation, and a null removes it.
     * Returning this cast to the caller's type allows chaining; the arguments must already exist.
     */
    public <T extends RadioRegionsFragment> T setRegionClickListener(final Message message) {
        if (message != null)
            getArguments().putParcelable(ON_REGION_CLICK_LISTENER, message);
        else
            getArguments().remove(ON_REGION_CLICK_LISTENER);
        //noinspection unchecked
        return (T) this;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // Once the callback is registered the service can push download states. A failure shows a
        // toast and closes the fragment.
        radioService = IWakeLockService.WakeLockStub.asInterface(service);
        try {
            radioService.register(radioCallback);
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
            ToastsService.startLong(requireContext(), R.string.msg__unknown_error_try_again);
            close();
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // Cleared so onDestroy skips unregistering from a dropped connection.
        radioService = null;
    }

    @Override
    public void onDestroy() {
        try {
            // The callback is unregistered before unbinding, and the finally block still
            // unbinds if unregistering throws or the service isn't connected.
            if (radioService != null) radioService.unregister(radioCallback);
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            try {
                requireContext().unbindService(this);
            } catch (Throwable e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        super.onDestroy();
    }

    /**
     * Uses the same column resource as the adapters.
     */
    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new GridLayoutManager(requireContext(), getResources().getInteger(R.integer.fragment__radio_channels__columns));
    }

    /**
     * Starts with an unfiltered query on the regions URI; loadRegions later requeries it with a
     * selection.
     */
    protected static final class RegionsViewModel extends CursorViewModel {
        public RegionsViewModel(final Application application) {
            super(application);
            cursorLiveData.query(
                    ProviderUris.getContentUri(application, RadioChannelsProvider.class, RadioChannelsProvider.Regions.class),
                    null, null, null, null);
        }
    }

    /**
     * Its URI carries the raw-SQL parameter, which loadChannels relies on when it passes a whole
     * statement.
     */
    protected static final class SearchChannelsViewModel extends CursorViewModel {
        public SearchChannelsViewModel(final Application application) {
            super(application);
            cursorLiveData.query(ProviderUris.getContentUri(application, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class)
                    .buildUpon()
                    .appendQueryParameter(
                            "4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql",
                            ProviderUris.FLAG_VALUE
                    )
                    .build(), null, null, null, null);
        }
    }
}
