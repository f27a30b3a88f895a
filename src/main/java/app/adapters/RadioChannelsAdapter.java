/*
 * Turns a cursor of radio channel rows into a RecyclerView list and, when ads are on, places
 * native ad slots at fixed intervals among the rows. getCursorPosition maps each adapter position
 * to a cursor row, and any position it maps to -1 becomes an ad slot; getItemCount adds the same
 * number of ad slots. swapCursor must supply the cursor and its column indexes before rows are
 * bound, and binding a channel reads the row that getItemId has just moved the cursor to. Ad views
 * are keyed by a slot id computed from the position, and an optional AdCache lets a rebound slot
 * reuse its ad. Clicks and long clicks go to the ChannelClickListener and MenuCallback that the
 * owner sets.
 */
package app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdsConfig;
import app.ads.NativeAds;
import app.ads.IdentifiedText;
import app.ads.AdBannerListener;
import app.ads.AdView;
import app.nativead.NativeBannerAd;
import app.providers.RadioChannelsProvider;
import d.sp.ProviderUris;
import app.sp.services.CPOExecutor;
import app.sp.util.OperationBuilders;
import app.sp.util.TextJoiner;
import app.util.ResourceUtils;
import app.util.ViewUtils;
import app.utils.AppSettings;
import app.utils.SearchMode;
import app.utils.TypefaceCache;
import format.size.SizeFormatter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.radio.online.fm.am.internet.R;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;

// @formatter:off
//MARK: Class - RadioChannelsAdapter
public final class RadioChannelsAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Closeable {

    private static final String LOG_TAG = "RADIO::worldRadio#37-1.2.10";

    /**
     * Number of channel rows between two ad slots once the first ad has been placed, read from
     * resources.
     */
    private final int adsGap;
    /**
     * Fixed at construction. adsVisible can change at runtime, and both must be true before any ad
     * slot appears.
     */
    private final boolean adsEnabled;
    private final int titleColor;
    private final int favoriteFilterColor;
    private final int accentColor;
    /**
     * Adapter position of the first ad slot, clamped so it is never negative.
     */
    private final int firstAdIndex;
    /**
     * Sizes are in pixels. A value of zero or less keeps the size set in the layout.
     */
    private final float titleSize;
    private final float subtitleSize;
    /**
     * Null when ads are off or the cache resource flag is false. Without a cache, each bind of an
     * ad slot creates a new ad.
     */
    private final AdCache adCache;
    private final IdentifiedText bannerAdConfig;
    private final Context context;
    private final boolean showFavoriteIcon;

    /**
     * Set by swapCursor through getColumnIndex, so a column missing from the cursor gives -1. Only
     * regionNameColumn is checked for that before use.
     */
    private int idColumn;
    private int channelIdColumn;
    private int displayNameColumn;
    private int favoriteColumn;
    private int logoUriColumn;
    private int regionNameColumn;
    private int listenedTimesColumn;

    private Cursor cursor;
    private ChannelClickListener clickListener;
    /**
     * -1 means no channel is playing. bindChannel compares this with the value getItemId returns,
     * which is the channel_id column.
     */
    private long playingChannelId = -1L;
    private MenuCallback contextMenuCallback;
    private final Typeface titleTypeface;

    private boolean adsVisible;

    //MARK: Constructors
    public RadioChannelsAdapter(final Context context,
                                SearchMode searchMode,
                                final boolean showFavoriteIcon,
                                final int channelsCount) {
        super();
        final Resources r = context.getResources();
        this.context = context;
        this.showFavoriteIcon = showFavoriteIcon;
        accentColor = ResourceUtils.getThemeColor(context, R.attr.colorAccent, Color.WHITE);
        titleColor = ResourceUtils.getColor(context, R.color.adapter__radio_channels__text_title__color);
        titleSize = r.getDimension(R.dimen.adapter__radio_channels__list_item__radio_channel__text__title__size);
        subtitleSize = r.getDimension(R.dimen.adapter__radio_channels__list_item__radio_channel__text__subtitle__size);
        // Ad slot ids come from their position and change when rows shift, so ids are not declared
        // stable.
        setHasStableIds(false);
        // The defaulted mode is used only to pick the ad layout in createAdConfig.
        searchMode = SearchMode.orDefault(searchMode);
        final String txtViewsFontAsset = r.getString(R.string.adapter__radio_channels__text_views__asset_font);
        Typeface font = null;
        // With no font asset configured, titleTypeface stays null and the text views keep the
        // typefaces from their layout.
        if (!TextUtils.isEmpty(txtViewsFontAsset)) {
            font = TypefaceCache.loadTypeface(context, txtViewsFontAsset);
        }
        titleTypeface = font;
        favoriteFilterColor = ResourceUtils.getColor(context, R.color.adapter__radio_channels__favorite_icon__filter);

        final boolean shouldShowAds = AppSettings.AdsSettings.shouldShowAds(context);
        final boolean adsEnabledInLists = r.getBoolean(R.bool.ads__show_banners_in_lists);
        // Ads need three things: the user setting, AdsConfig, and the per-list resource flag.
        adsEnabled = shouldShowAds && AdsConfig.isAdEnabled(context) && adsEnabledInLists;
        adsVisible = adsEnabled;

        adsGap = r.getInteger(R.integer.ads__lists__items_per_banner);
        firstAdIndex = Math.max(0, r.getInteger(R.integer.adapter__radio_channels__first_ad_index));
        if (adsEnabled) {
            // The ad config and the cache are set up only when ads are enabled; otherwise both
            // stay null.
            adCache = r.getBoolean(R.bool.ads__cache__enabled)
                    ? new AdCache()
                    : null;
            bannerAdConfig = createAdConfig(context, searchMode);
        } else {
            adCache = null;
            bannerAdConfig = null;
        }
    }

    /**
     * True only while ads are shown and the position does not map to a cursor row.
     */
    private boolean isAdPosition(final int position) {
        return adsVisible && adsEnabled && (getCursorPosition(position)) < 0;
    }

    @Override
    public synchronized void close() throws IOException {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

    public ChannelClickListener getClickListener() {
        return clickListener;
    }

    /**
     * FOR_SEARCH gets its own native ad layout. Every other mode uses the default one.
     */
    public static IdentifiedText createAdConfig(final Context context,
                                                final SearchMode searchMode) {
        switch (searchMode) {
            case FOR_SEARCH:
                return new IdentifiedText(R.layout.ref__adapter__radio_channels__list_item__native_ad__admob__in_search_mode, null);

            default:
                return new IdentifiedText(R.layout.ref__adapter__radio_channels__list_item__native_ad__admob, null);
        }
    }

    // Maps an adapter position to a cursor position, or -1 for an ad slot
    private int getCursorPosition(final int position) {
        int cursorPos = -1;

        // With no rows, every position maps to -1. getItemCount is also 0 in that case, so nothing
        // is bound.
        final int count = cursor == null ? 0 : cursor.getCount();
        if (count == 0) {
            return cursorPos;
        }

        // Without ads, positions map one to one, and a position past the last row gives -1.
        if (!adsVisible || !adsEnabled) {
            if (position < count) {
                cursorPos = position;
            }
            return cursorPos;
        }

        // Positions before the first ad map directly. If the cursor has fewer rows than
        // firstAdIndex, the position equal to the row count gives -1, which is the one trailing ad
        // that getItemCount adds.
        if (position < firstAdIndex) {
            if (position < count) {
                cursorPos = position;
            }
        } else if (((position - firstAdIndex) % (adsGap + 1)) != 0) {
            // offset counts the ad slots at or before this position. With firstAdIndex 2 and
            // adsGap 3: position 2 is an ad, positions 3 to 5 have offset 1 and map to rows 2 to
            // 4, position 6 is an ad, and position 7 has offset ceil(5/4) = 2 and maps to row 5.
            final int offset = (int) (Math.ceil(((position - firstAdIndex) / (float) (adsGap + 1))));
            cursorPos = position - offset;

            // A slot past the last row, such as the trailing ad, falls back to -1.
            if (cursorPos < 0 || cursorPos >= count) {
                cursorPos = -1;
            }
        }
        return cursorPos;
    }

    @Override
    public long getItemId(final int position) {
        // Ad slots get a negative even id from their position, for example -12 for position 6,
        // which AdCache uses as its key. Position 0 gives 0.
        if (isAdPosition(position)) {
            return -(position * 2);
        }

        // Also leaves the cursor on this row. bindChannel relies on that when it reads the
        // columns.
        cursor.moveToPosition(getCursorPosition(position));
        return cursor.getLong(channelIdColumn);
    }

    @Override
    public int getItemCount() {
        int count = cursor == null ? 0 : cursor.getCount();
        // Besides one ad after each adsGap rows past firstAdIndex, one extra ad is always counted.
        // With 6 rows, firstAdIndex 2 and adsGap 3 there are 1 + ceil(4/3) = 3 ads, 9 items in
        // total, with ads at positions 2, 6 and 8. With 1 row and firstAdIndex 2 there are 2
        // items, and the ad sits at position 1.
        if (adsVisible && adsEnabled && count > 0) {
            int numAds = 1;
            if (count > firstAdIndex) {
                numAds += (int) Math.ceil(((count - firstAdIndex) / (float) adsGap));
            }
            count += numAds;
        }
        return count;
    }

    /**
     * Nothing happens if the id is unchanged. Otherwise every row is rebound so the visualizer
     * moves to the new channel.
     */
    public void setPlayingChannelId(final long id) {
        if (playingChannelId == id) {
            return;
        }
        this.playingChannelId = id;
        notifyDataSetChanged();
    }

    /**
     * The slot id from getItemId is the cache key, so an ad stays tied to its position in the
     * list.
     */
    private void bindAdView(final AdViewHolder holder, final int position) {
        final long itemId = getItemId(position);

        AdView adView = adCache == null ? null : adCache.get(itemId);
        if (adView != null) {
            //- AdView found on the cache
            Log.d(LOG_TAG, "Getting AdView #" + itemId + " from cache");
            adView.detach();
            holder.setAd(adView);
            // A loaded cached ad only needs its view prepared. An unloaded NativeBannerAd has its
            // ad view removed, and this branch starts no new load.
            if (adView.isLoaded()) {
                adView.prepareView();
            } else if (adView instanceof NativeBannerAd) {
                ((NativeBannerAd) adView).removeAdView();
            }
        } else {
            //- AdView not found - Load it
            Log.d(LOG_TAG, "Creating AdView #" + itemId);
            // The recycled holder may still show another slot's ad, so it is emptied before the
            // new ad goes in.
            holder.clear();
            adView = NativeAds.createNativeAdFor(context, bannerAdConfig);
            holder.setAd(adView);
            if (adCache != null) {
                // The ad is cached before it loads, so a later bind of this slot finds it even
                // while it is still loading.
                adCache.put(itemId, adView);
            }

            final AdView finalAdView = adView;
            adView.setListener(new AdBannerListener() {
                @Override
                public void onFailedToLoad(final int errorCode) {
                    Log.d(LOG_TAG, RadioChannelsAdapter.this.getClass() + "::AdViewEventListener::onFailedToLoad() -> " + errorCode);

                    //- Create a new AdView and load it/cache it
                    holder.setAd(finalAdView);
                    // On a failed load, a fresh AdView takes this slot's place in the cache, and
                    // whatever put returns is destroyed. The replacement is loaded but only stored
                    // in the cache, so the next bind of this slot picks it up. Without a cache the
                    // next bind creates one anyway.
                    if (adCache != null) {
                        final AdView newAdView = NativeAds.createNativeAdFor(context, bannerAdConfig);
                        final AdView replacedAdView = adCache.put(itemId, newAdView);
                        if (replacedAdView != null) {
                            replacedAdView.destroy();
                        }
                        newAdView.load();
                    }
                }

                @Override
                public void onLoaded() {
                    Log.d(LOG_TAG, RadioChannelsAdapter.this.getClass() + "::AdViewEventListener::onLoaded()");
                }

                @Override
                public void onOpened() {}

                @Override
                public void onClosed() {}
            });
            // Loading starts only after the listener is attached, so a failure reaches
            // onFailedToLoad.
            adView.load();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
                                                      final int viewType) {
        final Context context = parent.getContext();
        // viewType is a layout resource id from getItemViewType, so it is inflated directly.
        final View itemView = LayoutInflater.from(context).inflate(viewType, parent, false);

        switch (viewType) {
            case R.layout.adapter__radio_channels__list_item__radio_channel:
                return new ChannelViewHolder(itemView);

            case R.layout.ad_view_container:
                return new AdViewHolder(itemView);
        }
        // A view type that matches neither layout gets no holder.
        return null;
    }

    @Override
    public int getItemViewType(final int position) {
        // Every position that does not map to a row is drawn with the ad container layout.
        if (getCursorPosition(position) < 0) {
            return R.layout.ad_view_container;
        }
        return R.layout.adapter__radio_channels__list_item__radio_channel;
    }

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder) {
        // Emptying the container detaches the ad view from the recycled holder. A cached AdView
        // stays in the cache for reuse.
        if (holder instanceof AdViewHolder) {
            releaseAdView((AdViewHolder) holder);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                 final int position) {
        if (holder instanceof AdViewHolder) {
            bindAdView((AdViewHolder) holder, position);
        } else if (holder instanceof ChannelViewHolder) {
            bindChannel((ChannelViewHolder) holder, position);
        }
    }

    /**
     * This toggles adsVisible only. It cannot bring ads back when adsEnabled was false at
     * construction.
     */
    public void setAdsEnabled(final boolean enabled) {
        if (adsVisible == enabled) {
            return;
        }
        this.adsVisible = enabled;
        notifyDataSetChanged();
    }

    private void bindChannel(final ChannelViewHolder holder,
                             final int position) {
        // Must run first, because it moves the cursor to this row. itemId is the channel_id column
        // and goes to click listeners, while channelId is the _id column and goes to the context
        // menu.
        final long itemId = getItemId(position);
        final long channelId = cursor.getLong(idColumn);
        final String channelName = cursor.getString(displayNameColumn);
        final int favorite = cursor.getInt(favoriteColumn);
        final String logoUri = cursor.getString(logoUriColumn);
        // Cursors without the region column give a null subtitle.
        final String regionName = regionNameColumn >= 0
                ? cursor.getString(regionNameColumn)
                : null;
        final int listenedTimes = cursor.getInt(listenedTimesColumn);

        holder.titleView.setText(channelName);
        // A fully transparent configured color means the layout's own text color is kept.
        if (Color.alpha(titleColor) > 0) {
            holder.titleView.setTextColor(titleColor);
        }
        if (titleSize > 0) {
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        }

        holder.subtitleView.setText(regionName);
        if (titleTypeface != null) {
            // Applies the configured font to both views and keeps each view's current style, such
            // as bold; a view without a typeface gets NORMAL.
            final TextView[] views = {
                    holder.titleView,
                    holder.subtitleView
            };
            for (final TextView v : views) {
                final Typeface tf = v.getTypeface();
                v.setTypeface(Typeface.create(titleTypeface, tf != null ? tf.getStyle() : Typeface.NORMAL));
            }
        }
        if (subtitleSize > 0) {
            holder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleSize);
        }

        // The favorite icon is optional in the layout.
        if (holder.favoriteView != null) {
            if (showFavoriteIcon && favorite == 1) {
                holder.favoriteView.setVisibility(View.VISIBLE);
                if (Color.alpha(favoriteFilterColor) > 0) {
                    holder.favoriteView.setColorFilter(favoriteFilterColor);
                }
                holder.favoriteView.setImageResource(R.drawable.adapter__radio_channels__favorite_icon);
            } else {
                holder.favoriteView.setVisibility(View.GONE);
                // The image is cleared so a recycled holder does not keep the icon.
                holder.favoriteView.setImageBitmap(null);
            }
        }

        // A missing or empty logo URI shows the placeholder drawable.
        if (TextUtils.isEmpty(logoUri)) {
            holder.thumbnailView.setImageResource(R.drawable.ic_tabletop_radio);
        } else {
            holder.thumbnailView.setImageURI(Uri.parse(logoUri));
        }

        if (itemId == playingChannelId) {
            // Only an ImageView visualizer is tinted and animated. The drawable is cast to
            // AnimationDrawable and started; any other view is only shown.
            if (holder.visualizerView instanceof ImageView) {
                final ImageView visualizerView = (ImageView) holder.visualizerView;
                visualizerView.setColorFilter(accentColor);
                visualizerView.setImageResource(R.drawable.ic__anim__music_playing__24dp);
                ((AnimationDrawable) visualizerView.getDrawable()).start();
            }
            holder.visualizerView.setVisibility(View.VISIBLE);
        } else {
            holder.visualizerView.setVisibility(View.GONE);
        }

        if (holder.playCountView != null) {
            if (listenedTimes > 0) {
                String timesStr;
                // Counts under 1000 are shown as they are. Larger ones go through SizeFormatter,
                // then spaces and a trailing "B" are removed. The plural form is always chosen
                // from the raw count.
                if (listenedTimes < 1000) {
                    timesStr = Integer.toString(listenedTimes);
                } else {
                    timesStr = SizeFormatter.formatBytes(listenedTimes);
                    timesStr = timesStr.replace(Character.toString(' '), "");
                    if (timesStr.endsWith("B")) {
                        timesStr = timesStr.substring(0, timesStr.length() - 1);
                    }
                }
                holder.playCountView.setText(context.getResources()
                        .getQuantityString(R.plurals.ptext__s_plays,
                                listenedTimes,
                                timesStr));

                holder.playCountView.setVisibility(View.VISIBLE);
            } else {
                holder.playCountView.setVisibility(View.GONE);
            }
        }

        // Listeners are set on every bind so they capture this row's ids. The click listener is
        // read at click time, so a listener set later still takes effect.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final ChannelClickListener clickListener = getClickListener();
                if (clickListener != null) {
                    clickListener.onChannelClick(itemId);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                // Returning false leaves the long click unconsumed when no menu callback is set.
                if (contextMenuCallback == null) {
                    return false;
                }

                final PopupMenu contextMenu = new PopupMenu(context, v);
                contextMenu.inflate(contextMenuCallback.getMenuResId());
                contextMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem menuItem) {
                        // The menu action gets the row's _id, not the id returned by getItemId.
                        return contextMenuCallback.onMenuItemClick(menuItem, channelId);
                    }
                });
                contextMenu.show();
                return true;
            }
        });
    }

    /**
     * The AdView is left in the cache, if there is one, so the slot can show it again when
     * rebound.
     */
    private void releaseAdView(final AdViewHolder holder) {
        holder.clear();
    }

    /**
     * Column indexes are read again from the new cursor. A null cursor keeps the old indexes, but
     * the item count drops to 0, so they are not read.
     */
    public synchronized void swapCursor(final Cursor cursor,
                                        final SearchMode searchMode) {
        SearchMode.orDefault(searchMode);
        this.cursor = cursor;
        if (cursor != null) {
            idColumn = cursor.getColumnIndex("_id");
            channelIdColumn = cursor.getColumnIndex("channel_id");
            displayNameColumn = cursor.getColumnIndex("display_name");
            favoriteColumn = cursor.getColumnIndex("favorite");
            logoUriColumn = cursor.getColumnIndex("logo_uri");
            listenedTimesColumn = cursor.getColumnIndex("listened_times");
            regionNameColumn = cursor.getColumnIndex("d21a5a88_bf51_4200_b91e_cf52d1b4a4e1_region_display_name");
        }
        notifyDataSetChanged();
    }

    public void setClickListener(final ChannelClickListener listener) {
        this.clickListener = listener;
    }

    public void setContextMenuCallback(final MenuCallback contextMenuCallback) {
        this.contextMenuCallback = contextMenuCallback;
    }

    /**
     * Handles the recently played menu by setting last_played to 0, either for one channel or for
     * every channel with last_played above 0, through a CPOExecutor batch on the provider's
     * authority.
     */
    public static final class RecentPlayedMenu implements MenuCallback {
        private final Context context;

        //MARK: Constructors
        public RecentPlayedMenu(final Context context) {
            this.context = context;
        }

        //MARK: Inherited Methods
        @Override
        public boolean onMenuItemClick(final MenuItem menuItem,
                                       final long channelId) {
            switch (menuItem.getItemId()) {
                case R.id.fragment__recent_played_channels__list_item__radio_channel__action__delete:
                    // The content URI for the single channel is built from the _id passed in by
                    // bindChannel.
                    final Uri channelUri = ProviderUris.getContentUri(context, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class, channelId);
                    final CPOExecutor.ExecutorBuilder builder = CPOExecutor.ExecutorBuilder.create(context, null, channelUri.getAuthority());
                    builder.addOperations(OperationBuilders.newUpdate(channelUri)
                            .withValue("last_played", 0L)
                            .build());
                    builder.start();
                    return true;

                case R.id.fragment__recent_played_channels__list_item__radio_channel__action__clear_list:
                    final Uri uri = ProviderUris.getContentUri(context, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class);
                    final CPOExecutor.ExecutorBuilder builder2 = CPOExecutor.ExecutorBuilder.create(context, null, uri.getAuthority());
                    // Builds the where clause from the column name, '>' and 0 joined by spaces, so
                    // only rows that were played are updated.
                    final String where = TextJoiner.joinWithSpaces("last_played", '>', 0L);
                    builder2.addOperations(OperationBuilders.newUpdateWhere(uri, where)
                            .withValue("last_played", 0L)
                            .build());
                    builder2.start();
                    return true;

                // Returning false lets other handlers process ids this menu does not know.
                default:
                    return false;
            }
        }

        @Override
        public int getMenuResId() {
            return R.menu.fragment__recent_played_channels__list_item__radio_channel;
        }
    }

    /**
     * Views are looked up once per holder. playCountView and favoriteView may be absent from the
     * layout, and bindChannel checks both for null.
     */
    protected static final class ChannelViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView subtitleView;
        private final TextView playCountView;
        private final ImageView favoriteView;
        private final View visualizerView;
        private final SimpleDraweeView thumbnailView;

        //MARK: Constructors
        public ChannelViewHolder(final View view) {
            super(view);
            titleView = ViewUtils.findView(view, R.id.adapter__radio_channels__list_item__radio_channel__text__title);
            subtitleView = ViewUtils.findView(view, R.id.adapter__radio_channels__list_item__radio_channel__text__sub_title);
            playCountView = ViewUtils.findView(view, R.id.adapter__radio_channels__list_item__radio_channel__text__play_count);
            favoriteView = ViewUtils.findView(view, R.id.adapter__radio_channels__list_item__radio_channel__image__favorite);
            // The visualizer can be any View. bindChannel animates it only when it is an
            // ImageView.
            visualizerView = ViewUtils.findView(view, R.id.adapter__radio_channels__list_item__radio_channel__eltezo);
            thumbnailView = ViewUtils.findView(view, R.id.adapter__radio_channels__list_item__radio_channel__image__thumbnail);
        }
    }

    /**
     * A list slot that shows one ad's view.
     */
    public static final class AdViewHolder extends RecyclerView.ViewHolder {
        /**
         * The inflated item view itself is the container and must be a ViewGroup.
         */
        private final ViewGroup container;

        //MARK: Constructors
        public AdViewHolder(final View view) {
            super(view);
            container = (ViewGroup) view;
        }

        /**
         * Shows the ad's view in this slot. A view still shown in another slot is taken from there
         * first, since a view can have only one parent.
         */
        public void setAd(final AdView ad) {
            final View adView = ad.getView();
            // An ad view already shown in this slot is left as it is, so the slot does not flicker
            // when rebound.
            if (adView.getParent() == container) {
                return;
            }
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            container.removeAllViews();
            container.addView(adView);
        }

        public void clear() {
            container.removeAllViews();
        }
    }

    /**
     * The ads of a list by slot id.
     */
    public static final class AdCache {
        /**
         * There is no removal method, so an entry stays until put replaces it under the same slot
         * id.
         */
        private final HashMap<Long, AdView> ads = new HashMap<>();

        public AdView get(final long id) {
            return ads.get(id);
        }

        /**
         * Returns the ad this one replaces, or null.
         */
        public AdView put(final long id, final AdView ad) {
            return ads.put(id, ad);
        }
    }

    //MARK: - Interface - ChannelClickListener
    public interface ChannelClickListener {

        //MARK: Methods
        void onChannelClick(final long channelId);
    }

    //MARK: - Interface - MenuCallback
    public interface MenuCallback {

        //MARK: Methods
        boolean onMenuItemClick(final MenuItem menuItem, final long channelId);

        /**
         * The menu resource that the long-click PopupMenu inflates for each row.
         */
        int getMenuResId();
    }

}
// @formatter:on
