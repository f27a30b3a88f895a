/*
 * Keeps a local radio catalogue of regions, channels and their stream URLs, held in a content
 * provider, in step with JSON data read from per-country bundled assets or from a remote web
 * service. onStartCommand turns two intent actions into tasks passed to submit. AllRegionsUpdater
 * replaces the region rows, deletes channels of regions no longer listed and schedules of missing
 * channels, then starts one RegionUpdater for the most-listened region and, optionally, one for
 * every region through IntentBuilder. RegionUpdater rewrites one region's channels and URLs in one
 * batch, or refreshes listened_times for the most-listened region. Both show a foreground
 * notification while working and call finishCommand only after a write succeeds. updateInProgress
 * and activeRegionIds stop the same work from running twice at once.
 */
package app.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import d.sp.ProviderAuthorities;
import d.sp.ProviderUris;
import app.sp.services.CPOExecutor;
import app.sp.util.OperationBuilders;
import app.sp.util.TextJoiner;
import app.utils.AppSettings;
import d.wls.BaseNotifService;

import androidx.collection.LongSparseArray;

import com.google.gson.stream.JsonReader;
import com.radio.online.fm.am.internet.R;

import app.network2.NetworkUtils;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class RadioChannelsUpdaterService extends BaseNotifService {
    /**
     * Fully qualified class name; the static block prefixes every action and extra key with it, so
     * each key is namespaced by this class.
     */
    private static final String classNamePrefix;
    public static final String updateAllRegionsAction;
    public static final String updateRegionAction;
    public static final String alwaysUpdateFromServerExtra;
    public static final String ignoreLastUpdateExtra;
    public static final String updateOnAllAvailableNetworksExtra;
    public static final String updateOnlyIfEmptyExtra;
    public static final String updateAllRegionsAtOnceExtra;
    public static final String regionIdExtra;
    /**
     * Set by AllRegionsUpdater through compareAndSet, so a second all-regions task that starts
     * while one is running returns at once.
     */
    private final AtomicBoolean updateInProgress = new AtomicBoolean(false);
    /**
     * Region IDs whose RegionUpdater is running, shared across tasks through a thread-safe list.
     * Calls pass a primitive long, which boxes to Long and picks remove(Object). For region 5,
     * remove drops the value 5, not the element at index 5.
     */
    private final List<Long> activeRegionIds = new CopyOnWriteArrayList<>();
    
    @Override
    public int onStartCommand(Intent intent, int startFlags, int startCommand) {
        // A sticky service that the system restarts can receive a null intent; that case goes
        // straight to the base class.
        if (intent == null) {
            return super.onStartCommand(intent, startFlags, startCommand);
        }
        final String action = intent.getAction();
        // Each recognised action starts a task through submit and returns START_STICKY; unknown
        // actions fall through to the base class.
        if (RadioChannelsUpdaterService.updateAllRegionsAction.equals(action)) {
            this.submit(new AllRegionsUpdater(intent));
            return START_STICKY;
        }
        if (RadioChannelsUpdaterService.updateRegionAction.equals(action)) {
            this.submit(new RegionUpdater(intent));
            return START_STICKY;
        }
        return super.onStartCommand(intent, startFlags, startCommand);
    }
    
    /**
     * Recounts channels per region and stores the counts in regions.sub_channel_count. The
     * aggregated query joins channels to regions, and the optional clause is added with AND to the
     * ON condition because the query has no WHERE. With "radio_channels.region_id = 7" it reads
     * "... ON radio_channels.region_id = regions._id AND radio_channels.region_id = 7 GROUP BY
     * radio_channels.region_id". It returns false after logging any Throwable and true after both
     * writes.
     */
    private static boolean updateSubChannelCounts(final Context context, final String appendWhereClauseToQuery, final String appendWhereClauseToUpdate) {
        final Uri mainUri = ProviderUris.getContentUri(context, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class);
        final String selectAggregatedQuery = TextJoiner.joinWithSpaces("SELECT", "radio_channels.region_id", ',', "COUNT(*)", "AS", "COUNT", "FROM", "radio_channels", "INNER", "JOIN", "regions", "ON", "radio_channels.region_id", '=', "regions._id", TextUtils.isEmpty(appendWhereClauseToQuery) ? "" : TextJoiner.joinWithSpaces("AND", appendWhereClauseToQuery), "GROUP", "BY", "radio_channels.region_id");
        // The selection carries a whole SELECT statement while the URI carries the use_raw_sql
        // flag parameter, so the projection and the other arguments stay null.
        Cursor cursor = context.getContentResolver().query(mainUri.buildUpon().appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", ProviderUris.FLAG_VALUE).build(), null, selectAggregatedQuery, null, null);
        try {
            final Uri regionsUri = ProviderUris.getContentUri(context, RadioChannelsProvider.class, RadioChannelsProvider.Regions.class);
            final ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>();
            // The exclusion list starts with the most-listened region's ID, so the zeroing update
            // below never touches that row.
            final StringBuilder excludedRegionIdsList = new StringBuilder(Long.toString(RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED));
            if (cursor != null && cursor.moveToFirst()) {
                final int regionIdColPosition = cursor.getColumnIndex("region_id");
                final int countColPosition = cursor.getColumnIndex("COUNT");
                do {
                    final long regionId = cursor.getLong(regionIdColPosition);
                    final int count = cursor.getInt(countColPosition);
                    // Negative region IDs are only logged; they are counted and updated like any
                    // other.
                    if (regionId < 0L) {
                        Log.d("RUY::worldRadio#37-1.2.10", "01834efb-d13812bb-c3149f9a-03106286.RadioChannelsUpdaterService::updateAllRegionsSubChannelCounts() >> region #" + regionId + ": " + count);
                    }
                    // This test always passes because the builder starts non-empty, so each
                    // counted ID gets a leading comma.
                    if (excludedRegionIdsList.length() > 0) {
                        excludedRegionIdsList.append(',');
                    }
                    excludedRegionIdsList.append(Long.toString(regionId));
                    // One update per region that has channels, addressed by the row URI with the
                    // region ID appended.
                    cpos.add(OperationBuilders.newUpdate(ContentUris.withAppendedId(regionsUri, regionId)).withValue("sub_channel_count", count).build());
                } while (cursor.moveToNext());
            }
            // Regions that the query did not return have no channels, so they get a count of 0.
            // With counts for regions 3 and 8, the selection is "_id NOT IN ( <most-listened>,3,8
            // )" plus any extra clause. For a single-region call this sets that region to 0 when
            // its last channel is gone.
            cpos.add(OperationBuilders.newUpdateWhere(regionsUri, TextJoiner.joinWithSpaces("_id", "NOT", "IN", '(', excludedRegionIdsList, ')', TextUtils.isEmpty(appendWhereClauseToUpdate) ? "" : TextJoiner.joinWithSpaces("AND", appendWhereClauseToUpdate))).withValue("sub_channel_count", 0).build());
            context.getContentResolver().applyBatch(regionsUri.getAuthority(), cpos);
            // Runs after the batch so the provider's own recount sees the new values.
            RadioChannelsProvider.updateSubChannelCounts(context);
        }
        catch (Throwable e) {
            Log.e("RUY::worldRadio#37-1.2.10", e.getMessage(), e);
            return false;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }
    
    /**
     * When this resource is false, the tasks still run, but only if the bundled assets for the
     * country exist.
     */
    public static boolean isEnabled(final Context context) {
        return context.getResources().getBoolean(R.bool.service__radio_channels_updater__enabled);
    }
    
    static {
        // Must be assigned first, because every key below is built from it. For example, the
        // region action becomes "app.services.RadioChannelsUpdaterService.UPDATE_REGION".
        classNamePrefix = RadioChannelsUpdaterService.class.getName();
        updateAllRegionsAction = RadioChannelsUpdaterService.classNamePrefix + ".UPDATE_ALL_REGIONS";
        updateRegionAction = RadioChannelsUpdaterService.classNamePrefix + ".UPDATE_REGION";
        alwaysUpdateFromServerExtra = RadioChannelsUpdaterService.classNamePrefix + ".ALWAYS_UPDATE_FROM_SERVER";
        ignoreLastUpdateExtra = RadioChannelsUpdaterService.classNamePrefix + ".IGNORE_LAST_UPDATE";
        updateOnAllAvailableNetworksExtra = RadioChannelsUpdaterService.classNamePrefix + ".UPDATE_ON_ALL_AVAILABLE_NETWORKS";
        updateOnlyIfEmptyExtra = RadioChannelsUpdaterService.classNamePrefix + ".UPDATE_ONLY_IF_EMPTY";
        updateAllRegionsAtOnceExtra = RadioChannelsUpdaterService.classNamePrefix + ".UPDATE_ALL_REGIONS_AT_ONCE";
        regionIdExtra = RadioChannelsUpdaterService.classNamePrefix + ".REGION_ID";
    }
    
    /**
     * Filled by Gson from one entry of a channel's streamings array; the field names must match
     * the JSON keys.
     */
    protected static final class Streaming
    {
        public long stream_id;
        public String url;
        public String type;
    }
    
    /**
     * One channel object as Gson reads it from the JSON array. region_id arrives as a string and
     * is parsed to a long on insert, and the two date fields are parsed with the server's date
     * pattern.
     */
    private static final class Channel
    {
        public long id;
        public String name;
        public String logo;
        public String dial;
        public String url;
        public String type;
        public String region_id;
        public String created_at;
        public String updated_at;
        public List<Streaming> streamings;
        public int listened_times;
    }
    
    /**
     * One region from the regions array; radios holds the channel count as a string, which
     * updateRegions parses.
     */
    private static final class Region
    {
        public long id;
        public String name;
        public String region_name;
        public String radios;
    }
    
    /**
     * Task for the region named by the regionIdExtra; the ID is -1 when the extra is missing. It
     * passes notification ID 2, the same ID AllRegionsUpdater uses, so both share one notification
     * slot. usingLocalDatabase is set in run before downloadChannels reads it.
     */
    protected final class RegionUpdater extends ForegroundTask
    {
        private static final String ID = "1668c484-80bc82d1-77d00dc0-5ef34726.RegionUpdater";
        private final Intent intent;
        private final long regionId;
        private final boolean ignoreLastUpdate;
        private final AtomicBoolean usingLocalDatabase;
        private final RadioWebService.RadioServer server;
        
        public RegionUpdater(final Intent intent) {
            super(RadioChannelsUpdaterService.this, 2);
            this.usingLocalDatabase = new AtomicBoolean(false);
            this.intent = intent;
            this.regionId = intent.getLongExtra(RadioChannelsUpdaterService.regionIdExtra, -1L);
            this.ignoreLastUpdate = intent.getBooleanExtra(RadioChannelsUpdaterService.ignoreLastUpdateExtra, false);
            // The server is resolved when the task is built, not when it runs.
            this.server = RadioWebService.ServerResolver.resolve(RadioChannelsUpdaterService.this);
        }
        
        @Override
        public void run() {
            // The check comes before the try, so an early return here leaves activeRegionIds and
            // the notification untouched.
            if (RadioChannelsUpdaterService.this.activeRegionIds.contains(this.regionId)) {
                return;
            }
            Log.d("RUY::worldRadio#37-1.2.10", "1668c484-80bc82d1-77d00dc0-5ef34726.RegionUpdater -> region ID: " + this.regionId);
            boolean updated = false;
            try {
                RadioChannelsUpdaterService.this.activeRegionIds.add(this.regionId);
                // Reads the region row with a raw SELECT. A missing row ends the task, but the
                // finally block still runs, so stopForeground is called and the ID is removed even
                // though no notification was shown yet.
                final Cursor cursor = RadioChannelsUpdaterService.this.getContentResolver().query(ProviderUris.getContentUri(RadioChannelsUpdaterService.this, RadioChannelsProvider.class, RadioChannelsProvider.Regions.class).buildUpon().appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", ProviderUris.FLAG_VALUE).build(), null, TextJoiner.joinWithSpaces("SELECT", '*', "FROM", "regions", "WHERE", "_id", '=', this.regionId), null, null);
                final String regionName;
                final long lastUpdate;
                try {
                    if (cursor == null || !cursor.moveToFirst()) {
                        return;
                    }
                    // region -99 holds the most listened channels
                    regionName = (this.regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED) ? RadioChannelsUpdaterService.this.getString(R.string.text__most_listened) : cursor.getString(cursor.getColumnIndex("display_name"));
                    lastUpdate = cursor.getLong(cursor.getColumnIndex("last_update"));
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // skip regions updated within the last five minutes
                if (!this.ignoreLastUpdate && System.currentTimeMillis() - lastUpdate < 300000L) {
                    return;
                }
                // Probes for the bundled regions file of the current country by opening and
                // closing it. For country code "fr" the path is
                // "FR/databases/default_radio_database__regions__json". The probe only checks the
                // regions file, not this region's channel file. Any failure, including a missing
                // file, falls back to the server.
                if (!this.intent.getBooleanExtra(RadioChannelsUpdaterService.alwaysUpdateFromServerExtra, false) && RadioChannelsUpdaterService.this.getResources().getBoolean(R.bool.radio_web_service__use_embedded_databases_if_available)) {
                    try {
                        final AssetManager amgr = RadioChannelsUpdaterService.this.getAssets();
                        amgr.open(AppSettings.getWebServiceCountryCode(RadioChannelsUpdaterService.this).toUpperCase(Locale.getDefault()) + "/databases" + "/" + "default_radio_database__regions__json").close();
                        this.usingLocalDatabase.set(true);
                    }
                    catch (Throwable e) {
                        this.usingLocalDatabase.set(false);
                        Log.e("RUY::worldRadio#37-1.2.10", e.getMessage(), e);
                    }
                }
                // A disabled service still updates from bundled assets; without them the task
                // stops here.
                if (!RadioChannelsUpdaterService.isEnabled(RadioChannelsUpdaterService.this) && !this.usingLocalDatabase.get()) {
                    return;
                }
                // Network checks apply only to server downloads. The extra defaults to true; when
                // it is false, isWifiEnabled must also be true.
                if (!this.usingLocalDatabase.get()) {
                    if (!NetworkUtils.isNetworkAvailable(RadioChannelsUpdaterService.this)) {
                        return;
                    }
                    if (!this.intent.getBooleanExtra(RadioChannelsUpdaterService.updateOnAllAvailableNetworksExtra, true)) {
                        if (!NetworkUtils.isWifiEnabled(RadioChannelsUpdaterService.this)) {
                            return;
                        }
                    }
                }
                // The notification text includes the region's display name, or the most-listened
                // label read above.
                this.startForeground(RadioChannelsUpdaterService.this.getString(R.string.pmsg__updating_channels_x, regionName));
                final List<Channel> channels = this.downloadChannels();
                // The || short-circuits. updateChannels returns false for the most-listened
                // region, so only then does updateChannelsListenedTimes do any work. For other
                // regions a failed updateChannels makes the second call return false at once.
                if (this.updateChannels(channels) || this.updateChannelsListenedTimes(channels)) {
                    if (this.regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED) {
                        // For the most-listened region only the provider's recount runs, and that
                        // path always counts as updated.
                        RadioChannelsProvider.updateSubChannelCounts(RadioChannelsUpdaterService.this);
                        updated = true;
                    }
                    else {
                        // The two clauses limit the count query and the zeroing update to this
                        // region. For region 7, if the region now has no channels, the query
                        // returns no rows and region 7's count is set to 0.
                        updated = updateSubChannelCounts(RadioChannelsUpdaterService.this, TextJoiner.joinWithSpaces("radio_channels.region_id", '=', this.regionId), TextJoiner.joinWithSpaces("_id", '=', this.regionId));
                    }
                }
            }
            catch (Throwable e2) {
                // Any Throwable, including a NumberFormatException from a bad region_id during the
                // inserts, lands here and leaves updated false.
                Log.e("RUY::worldRadio#37-1.2.10", e2.getMessage(), e2);
            }
            finally {
                this.stopForeground();
                RadioChannelsUpdaterService.this.activeRegionIds.remove(this.regionId);
                // finishCommand is skipped when nothing was written or the thread was
                // interrupted.
                if (updated && !Thread.currentThread().isInterrupted()) {
                    RadioChannelsUpdaterService.this.finishCommand(this.intent);
                }
            }
        }
        
        /**
         * Gets the channel list for this region from one of three sources: a bundled asset,
         * RadioApiClient when the server reports support, or a plain HTTP GET. For region 12 and
         * country "fr" the asset path is
         * "FR/databases/default_radio_database__region_12__channels__json". It returns null on any
         * exception or non-200 response, and the callers treat null as "leave the region
         * unchanged".
         */
        private List<Channel> downloadChannels() {
            if (this.usingLocalDatabase.get()) {
                try {
                    final String jsonAssetPath = new StringBuilder().append(AppSettings.getWebServiceCountryCode(RadioChannelsUpdaterService.this).toUpperCase(Locale.getDefault())).append("/databases").append("/").append(String.format("default_radio_database__region_%s__channels__json", this.regionId)).toString();
                    Log.i("RUY::worldRadio#37-1.2.10", "1668c484-80bc82d1-77d00dc0-5ef34726.RegionUpdater::downloadChannels() >> parsing JSON from: " + jsonAssetPath);
                    return this.parseJsonStreamOfChannelsAndCloseItWhenDone(RadioChannelsUpdaterService.this.getAssets().open(jsonAssetPath));
                }
                catch (Throwable e) {
                    Log.e("RUY::worldRadio#37-1.2.10", e.getMessage(), e);
                    return null;
                }
            }
            try {
                if (this.server.isSupported()) {
                    Log.d("RUY::worldRadio#37-1.2.10", "1668c484-80bc82d1-77d00dc0-5ef34726.RegionUpdater::downloadChannels() >> " + this.server.getHost() + ":" + this.server.getPort() + " -> " + this.regionId);
                    return this.parseJsonStreamOfChannelsAndCloseItWhenDone(new BufferedInputStream(RadioApiClient.getRegionChannels(RadioChannelsUpdaterService.this, this.server, this.regionId)));
                }
                // The authority is formatted with Locale.US so the port stays in ASCII digits, for
                // example "host:8080". The query then adds the server's country and region
                // parameter names with the country code and region ID as values.
                final Uri.Builder uriBuilder = new Uri.Builder().scheme(this.server.getScheme()).encodedAuthority(String.format(Locale.US, "%s:%d", this.server.getHost(), this.server.getPort())).encodedPath(this.server.getRadiosPath());
                final String countryParamName = this.server.getCountryParam();
                final Uri uri = uriBuilder.appendQueryParameter(countryParamName, AppSettings.getWebServiceCountryCode(RadioChannelsUpdaterService.this)).appendQueryParameter(this.server.getRegionParam(), Long.toString(this.regionId)).build();
                Log.d("RUY::worldRadio#37-1.2.10", "1668c484-80bc82d1-77d00dc0-5ef34726.RegionUpdater::downloadChannels() >> " + uri.toString());
                final HttpURLConnection conn = NetworkUtils.openConnection(uri.toString());
                RadioWebService.applyHeaders(this.server, conn);
                // Basic authentication: "username:password" is Base64-encoded with NO_WRAP so no
                // line break ends up inside the header value. getBytes uses the platform default
                // charset.
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", this.server.getUsername(), new String(this.server.getPasswordChars())).getBytes(), Base64.NO_WRAP));
                try {
                    conn.connect();
                    final int responseCode = conn.getResponseCode();
                    if (responseCode == 200) {
                        // Parsing finishes and closes the stream before the finally block
                        // disconnects.
                        return this.parseJsonStreamOfChannelsAndCloseItWhenDone(conn.getInputStream());
                    }
                    Log.d("RUY::worldRadio#37-1.2.10", "1668c484-80bc82d1-77d00dc0-5ef34726.RegionUpdater::downloadChannels() >> responseCode=" + responseCode);
                }
                finally {
                    conn.disconnect();
                }
            }
            catch (Throwable e) {
                Log.e("RUY::worldRadio#37-1.2.10", e.getMessage(), e);
            }
            return null;
        }
        
        /**
         * Expects a top-level JSON object and returns the first field named "data" or "radio" as a
         * list, read element by element through Gson. Other fields are skipped. In
         * {"status":"ok","data":[...]} the "status" field is skipped and the array is returned
         * without reading anything after it. It returns null when neither field appears or when
         * parsing fails; the reader and the input stream are closed on every path.
         */
        private List<Channel> parseJsonStreamOfChannelsAndCloseItWhenDone(final InputStream in) throws IOException {
            try {
                final JsonReader reader = new JsonReader(new InputStreamReader(in));
                try {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        final String name = reader.nextName();
                        if ("data".equals(name) || "radio".equals(name)) {
                            final List<Channel> channelList = new ArrayList<Channel>();
                            final Gson gson = new Gson();
                            reader.beginArray();
                            while (reader.hasNext()) {
                                channelList.add(gson.fromJson(reader, Channel.class));
                            }
                            reader.endArray();
                            return channelList;
                        }
                        reader.skipValue();
                    }
                    reader.endObject();
                }
                finally {
                    reader.close();
                }
            }
            catch (Throwable e) {
                Log.e("RUY::worldRadio#37-1.2.10", e.getMessage(), e);
            }
            finally {
                in.close();
            }
            return null;
        }
        
        /**
         * Collects the channel_id of every stored channel in every region;
         * updateChannelsListenedTimes uses it to choose between update and insert.
         */
        private List<Long> getAllChannelIds() {
            final List<Long> ids = new ArrayList<Long>();
            final Cursor cursor = RadioChannelsUpdaterService.this.getContentResolver().query(ProviderUris.getContentUri(RadioChannelsUpdaterService.this, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class), new String[] { "channel_id" }, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    final int channelIdColPosition = cursor.getColumnIndex("channel_id");
                    do {
                        ids.add(cursor.getLong(channelIdColPosition));
                    } while (cursor.moveToNext());
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return ids;
        }
        
        /**
         * Favourites to carry over into the fresh rows. The most-listened region takes favourites
         * from all regions, and any other region takes only its own.
         */
        private List<Long> getAllFavoriteChannelIds() {
            final List<Long> ids = new ArrayList<Long>();
            final String selection = (this.regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED) ? TextJoiner.joinWithSpaces("favorite", '=', 1) : TextJoiner.joinWithSpaces("favorite", '=', 1, "AND", "region_id", '=', this.regionId);
            final Cursor cursor = RadioChannelsUpdaterService.this.getContentResolver().query(ProviderUris.getContentUri(RadioChannelsUpdaterService.this, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class), new String[] { "channel_id" }, selection, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    final int channelIdColPosition = cursor.getColumnIndex("channel_id");
                    do {
                        ids.add(cursor.getLong(channelIdColPosition));
                    } while (cursor.moveToNext());
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return ids;
        }
        
        /**
         * Maps channel_id to a positive last_played value, so a rewritten channel keeps its play
         * time; get falls back to 0 for channels that were never played.
         */
        private LongSparseArray<Long> getAllLastPlayedChannelIds() {
            final LongSparseArray<Long> lastPlayedSet = new LongSparseArray<Long>();
            final String selection = (this.regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED) ? TextJoiner.joinWithSpaces("last_played", '>', 0L) : TextJoiner.joinWithSpaces("last_played", '>', 0L, "AND", "region_id", '=', this.regionId);
            final Cursor cursor = RadioChannelsUpdaterService.this.getContentResolver().query(ProviderUris.getContentUri(RadioChannelsUpdaterService.this, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class), new String[] { "channel_id", "last_played" }, selection, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    final int channelIdColPosition = cursor.getColumnIndex("channel_id");
                    final int lastPlayedColPosition = cursor.getColumnIndex("last_played");
                    do {
                        lastPlayedSet.put(cursor.getLong(channelIdColPosition), cursor.getLong(lastPlayedColPosition));
                    } while (cursor.moveToNext());
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return lastPlayedSet;
        }
        
        /**
         * Rewrites one ordinary region in a single batch. It first deletes each stored channel row
         * of the region and that channel's URL rows, then inserts every channel from the feed with
         * its URLs, and finally sets the region's last_update. Favourite flags and last_played
         * values are read before the batch, because the deletes remove the rows that hold them.
         */
        private boolean updateChannels(final List<Channel> channels) {
            // A failed download (null) leaves the region's rows and last_update untouched.
            if (this.regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED || channels == null) {
                return false;
            }
            Log.d("RUY::worldRadio#37-1.2.10", "1668c484-80bc82d1-77d00dc0-5ef34726.RegionUpdater::updateChannels() >> " + ((channels != null) ? Integer.valueOf(channels.size()) : "-1"));
            // Must run before applyBatch; once the deletes have run, these values are gone.
            final List<Long> favoriteIds = this.getAllFavoriteChannelIds();
            final LongSparseArray<Long> lastPlayedSet = this.getAllLastPlayedChannelIds();
            final String authority = ProviderAuthorities.getAuthority(RadioChannelsUpdaterService.this, RadioChannelsProvider.class);
            final Uri channelsUri = ProviderUris.getContentUri(RadioChannelsUpdaterService.this, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class);
            final Uri channelUrlsUri = ProviderUris.getContentUri(RadioChannelsUpdaterService.this, RadioChannelsProvider.class, RadioChannelsProvider.ChannelUrls.class);
            final ArrayList<ContentProviderOperation> cpos = OperationBuilders.toList();
            final Cursor cursor = RadioChannelsUpdaterService.this.getContentResolver().query(channelsUri, new String[] { "_id", "channel_id" }, TextJoiner.joinWithSpaces("region_id", '=', this.regionId), null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    final int idColPosition = cursor.getColumnIndex("_id");
                    final int channelIdColPosition = cursor.getColumnIndex("channel_id");
                    do {
                        final long id = cursor.getLong(idColPosition);
                        final long channelId = cursor.getLong(channelIdColPosition);
                        cpos.add(OperationBuilders.newDelete(ContentUris.withAppendedId(channelsUri, id)).build());
                        cpos.add(OperationBuilders.newDeleteWhere(channelUrlsUri, TextJoiner.joinWithSpaces("channel_id", '=', channelId)).build());
                    } while (cursor.moveToNext());
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // The date pattern comes from the resolved server, with the default locale, even when
            // the data comes from assets.
            final DateFormat dateFormat = new SimpleDateFormat(this.server.getDateFormat());
            long createdAt = 0L;
            long updatedAt = 0L;
            if (channels != null) {
                for (final Channel c : channels) {
                    try {
                        // A channel whose dates do not parse is left out of the inserts. Because
                        // its old row is still deleted, it is missing from the region after the
                        // batch.
                        createdAt = dateFormat.parse(c.created_at).getTime();
                        updatedAt = dateFormat.parse(c.updated_at).getTime();
                    }
                    catch (Throwable e) {
                        Log.e("RUY::worldRadio#37-1.2.10", e.getMessage(), e);
                        continue;
                    }
                    final boolean isFavorite = favoriteIds.contains(c.id);
                    if (isFavorite) {
                        // The boxed long selects remove(Object). Removing the ID means a channel
                        // listed twice in the feed, say channel 42, is inserted as a favourite
                        // only the first time.
                        favoriteIds.remove(c.id);
                    }
                    final Long lastPlayed = lastPlayedSet.get(c.id, 0L);
                    if (lastPlayed > 0L) {
                        lastPlayedSet.remove(c.id);
                    }
                    // Long.parseLong throws on a missing or non-numeric region_id; nothing here
                    // catches it, so it ends the whole update in run's handler.
                    cpos.add(OperationBuilders.newInsert(channelsUri).withValue("channel_id", c.id).withValue("display_name", c.name).withValue("dial", c.dial).withValue("logo_uri", c.logo).withValue("region_id", Long.parseLong(c.region_id)).withValue("created_at", createdAt).withValue("updated_at", updatedAt).withValue("favorite", isFavorite ? 1 : 0).withValue("last_played", lastPlayed).withValue("listened_times", c.listened_times).build());
                    // URL order: the top-level url gets item_order 0 and the streamings continue
                    // from 1. Without a top-level url they start at 0. So a url plus two
                    // streamings gives 0, 1 and 2.
                    int order = 0;
                    if (!TextUtils.isEmpty(c.url)) {
                        cpos.add(OperationBuilders.newInsert(channelUrlsUri).withValue("channel_id", c.id).withValue("url", c.url).withValue("type", c.type).withValue("item_order", 0).build());
                        order = 1;
                    }
                    if (c.streamings != null) {
                        for (final Streaming s : c.streamings) {
                            cpos.add(OperationBuilders.newInsert(channelUrlsUri).withValue("channel_id", c.id).withValue("id", s.stream_id).withValue("url", s.url).withValue("type", s.type).withValue("item_order", order).build());
                            ++order;
                        }
                    }
                }
            }
            // Appended last, so last_update is written in the same batch after all channel
            // changes.
            cpos.add(this.makeRegionLastUpdateUpdater());
            try {
                RadioChannelsUpdaterService.this.getContentResolver().applyBatch(authority, cpos);
                // The app-wide last-update time is stored only when the batch did not throw.
                AppSettings.setRadioChannelsLastUpdate(RadioChannelsUpdaterService.this, System.currentTimeMillis());
                return true;
            }
            catch (Throwable e2) {
                Log.e("RUY::worldRadio#37-1.2.10", e2.getMessage(), e2);
                return false;
            }
        }
        
        /**
         * Handles only the most-listened region. The first operation resets listened_times to 0 on
         * every channel row, because it carries no selection. Channels already stored then get the
         * feed's count when it is positive, and unknown channels are inserted with favourite 0 and
         * last_played 0. For example, stored channel 5 with 30 in the feed ends at 30, while
         * stored channel 6 with 0 stays at 0.
         */
        private boolean updateChannelsListenedTimes(final List<Channel> channels) {
            if (this.regionId != RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED || channels == null) {
                return false;
            }
            Log.d("RUY::worldRadio#37-1.2.10", "1668c484-80bc82d1-77d00dc0-5ef34726.RegionUpdater::updateChannelsListenedTimes() >> " + ((channels != null) ? Integer.valueOf(channels.size()) : "-1"));
            final List<Long> channelIds = this.getAllChannelIds();
            final String authority = ProviderAuthorities.getAuthority(RadioChannelsUpdaterService.this, RadioChannelsProvider.class);
            final Uri channelsUri = ProviderUris.getContentUri(RadioChannelsUpdaterService.this, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class);
            final Uri channelUrlsUri = ProviderUris.getContentUri(RadioChannelsUpdaterService.this, RadioChannelsProvider.class, RadioChannelsProvider.ChannelUrls.class);
            final ArrayList<ContentProviderOperation> cpos = OperationBuilders.toList();
            final DateFormat dateFormat = new SimpleDateFormat(this.server.getDateFormat());
            long createdAt = 0L;
            long updatedAt = 0L;
            cpos.add(OperationBuilders.newUpdate(channelsUri).withValue("listened_times", 0).build());
            for (final Channel c : channels) {
                // A linear search over all stored IDs for each feed channel; the long is boxed for
                // the comparison.
                if (channelIds.contains(c.id)) {
                    if (c.listened_times <= 0) {
                        continue;
                    }
                    cpos.add(OperationBuilders.newUpdateWhere(channelsUri, TextJoiner.joinWithSpaces("channel_id", '=', c.id)).withValue("listened_times", c.listened_times).build());
                }
                else {
                    try {
                        // A date parse failure skips only this new channel; stored channels never
                        // need their dates parsed.
                        createdAt = dateFormat.parse(c.created_at).getTime();
                        updatedAt = dateFormat.parse(c.updated_at).getTime();
                    }
                    catch (Throwable e) {
                        Log.e("RUY::worldRadio#37-1.2.10", e.getMessage(), e);
                        continue;
                    }
                    cpos.add(OperationBuilders.newInsert(channelsUri).withValue("channel_id", c.id).withValue("display_name", c.name).withValue("dial", c.dial).withValue("logo_uri", c.logo).withValue("region_id", Long.parseLong(c.region_id)).withValue("created_at", createdAt).withValue("updated_at", updatedAt).withValue("favorite", 0).withValue("last_played", 0L).withValue("listened_times", c.listened_times).build());
                    int order = 0;
                    if (!TextUtils.isEmpty(c.url)) {
                        cpos.add(OperationBuilders.newInsert(channelUrlsUri).withValue("channel_id", c.id).withValue("url", c.url).withValue("type", c.type).withValue("item_order", 0).build());
                        order = 1;
                    }
                    if (c.streamings == null) {
                        continue;
                    }
                    for (final Streaming s : c.streamings) {
                        cpos.add(OperationBuilders.newInsert(channelUrlsUri).withValue("channel_id", c.id).withValue("id", s.stream_id).withValue("url", s.url).withValue("type", s.type).withValue("item_order", order).build());
                        ++order;
                    }
                }
            }
            cpos.add(this.makeRegionLastUpdateUpdater());
            try {
                RadioChannelsUpdaterService.this.getContentResolver().applyBatch(authority, cpos);
                return true;
            }
            catch (Throwable e2) {
                Log.e("RUY::worldRadio#37-1.2.10", e2.getMessage(), e2);
                return false;
            }
        }
        
        /**
         * Builds an operation that sets the region's last_update to now. The same raw UPDATE text
         * goes both into a URI parameter and into the selection, next to the use_raw_sql flag and
         * a last_update value. For region 7 the text is "UPDATE regions SET last_update = <now>
         * WHERE _id = 7". currentTimeMillis is read twice, so the two timestamps can differ
         * slightly.
         */
        private ContentProviderOperation makeRegionLastUpdateUpdater() {
            final String rawSQL = TextJoiner.joinWithSpaces("UPDATE", "regions", "SET", "last_update", '=', System.currentTimeMillis(), "WHERE", "_id", '=', this.regionId);
            return OperationBuilders.newUpdateWhere(ProviderUris.getContentUri(RadioChannelsUpdaterService.this, RadioChannelsProvider.class, RadioChannelsProvider.Regions.class).buildUpon().appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", ProviderUris.FLAG_VALUE).appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.raw_sql", rawSQL).build(), rawSQL).withValue("last_update", System.currentTimeMillis()).build();
        }
    }
    
    /**
     * Task that refreshes the region list. It runs only while it holds updateInProgress, and it
     * uses notification ID 2, like RegionUpdater.
     */
    protected class AllRegionsUpdater extends ForegroundTask
    {
        private final String CLASSNAME;
        private final Intent intent;
        private final boolean alwaysUpdateFromServer;
        private final boolean ignoreLastUpdate;
        private final AtomicBoolean usingLocalDatabase;
        private final RadioWebService.RadioServer server;
        
        public AllRegionsUpdater(final Intent intent) {
            super(RadioChannelsUpdaterService.this, 2);
            this.CLASSNAME = AllRegionsUpdater.class.getName();
            this.usingLocalDatabase = new AtomicBoolean(false);
            this.intent = intent;
            this.alwaysUpdateFromServer = intent.getBooleanExtra(RadioChannelsUpdaterService.alwaysUpdateFromServerExtra, false);
            this.ignoreLastUpdate = intent.getBooleanExtra(RadioChannelsUpdaterService.ignoreLastUpdateExtra, false);
            this.server = RadioWebService.ServerResolver.resolve(RadioChannelsUpdaterService.this);
        }
        
        @Override
        public void run() {
            // The flag check comes before the try, so a task that loses the race returns without
            // clearing the flag that another task set.
            if (!RadioChannelsUpdaterService.this.updateInProgress.compareAndSet(false, true)) {
                return;
            }
            boolean requestUpdate = false;
            try {
                // This is the same asset probe and network gating as in RegionUpdater, but here
                // alwaysUpdateFromServer is read once in the constructor.
                if (!this.alwaysUpdateFromServer && RadioChannelsUpdaterService.this.getResources().getBoolean(R.bool.radio_web_service__use_embedded_databases_if_available)) {
                    try {
                        final AssetManager amgr = RadioChannelsUpdaterService.this.getAssets();
                        amgr.open(AppSettings.getWebServiceCountryCode(RadioChannelsUpdaterService.this).toUpperCase(Locale.getDefault()) + "/databases" + "/" + "default_radio_database__regions__json").close();
                        this.usingLocalDatabase.set(true);
                    }
                    catch (Throwable e) {
                        this.usingLocalDatabase.set(false);
                        Log.e("RUY::worldRadio#37-1.2.10", e.getMessage(), e);
                    }
                }
                if (!RadioChannelsUpdaterService.isEnabled(RadioChannelsUpdaterService.this) && !this.usingLocalDatabase.get()) {
                    return;
                }
                if (!this.usingLocalDatabase.get()) {
                    if (!NetworkUtils.isNetworkAvailable(RadioChannelsUpdaterService.this)) {
                        return;
                    }
                    if (!this.intent.getBooleanExtra(RadioChannelsUpdaterService.updateOnAllAvailableNetworksExtra, true)) {
                        if (!NetworkUtils.isWifiEnabled(RadioChannelsUpdaterService.this)) {
                            return;
                        }
                    }
                }
                this.startForeground(RadioChannelsUpdaterService.this.getString(R.string.msg__updating_channels));
                // With updateOnlyIfEmpty set, the region table is counted; any existing row ends
                // the run here, after the notification was shown.
                if (this.intent.getBooleanExtra(RadioChannelsUpdaterService.updateOnlyIfEmptyExtra, false)) {
                    final Cursor cursor = RadioChannelsUpdaterService.this.getContentResolver().query(ProviderUris.getContentUri(RadioChannelsUpdaterService.this, RadioChannelsProvider.class, RadioChannelsProvider.Regions.class), new String[] { "COUNT(*)" }, null, null, null);
                    // finishing is reported whether or not the regions turn out to be empty
                    requestUpdate = true;
                    try {
                        if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0) {
                            return;
                        }
                    }
                    finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                // Each step runs only if the previous one succeeded. When updateOnlyIfEmpty set
                // requestUpdate to true earlier, a failed download here leaves it true, so
                // finishCommand still runs.
                final List<Region> regions = this.downloadRegions();
                if (regions != null && !regions.isEmpty() && this.updateRegions(regions) && this.removeUnusedChannels(regions)) {
                    if (this.removeSchedulesWithInvalidChannels()) {
                        // The most-listened region is refreshed after every successful region
                        // update, whether or not every region's channels are fetched below.
                        RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(RadioChannelsUpdaterService.this, RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED).setAlwaysUpdateFromServer(this.alwaysUpdateFromServer).setIgnoreLastUpdate(this.ignoreLastUpdate).start();
                        // downloadAllRegionsChannels always returns true, so this line always sets
                        // requestUpdate.
                        requestUpdate = this.downloadAllRegionsChannels(regions);
                    }
                }
            }
            finally {
                this.stopForeground();
                RadioChannelsUpdaterService.this.updateInProgress.compareAndSet(true, false);
                if (requestUpdate && !Thread.currentThread().isInterrupted()) {
                    RadioChannelsUpdaterService.this.finishCommand(this.intent);
                }
            }
        }
        
        /**
         * Replaces the region rows from the feed in one batch. Regions with IDs of zero or below
         * are written by a raw INSERT OR REPLACE that sets no display_name. Positive IDs are
         * inserted with the replace flag, and their display_name falls back from name to
         * region_name to an empty string. last_update is reset to 0 on every row, so each region
         * passes RadioUpdater's five-minute check afterwards. It returns false if the batch
         * throws.
         */
        private boolean updateRegions(final List<Region> regions) {
            final Uri uri = ProviderUris.getContentUri(RadioChannelsUpdaterService.this, RadioChannelsProvider.class, RadioChannelsProvider.Regions.class);
            final ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>();
            final StringBuilder excludedRegionIdsList = new StringBuilder();
            for (final Region r : regions) {
                if (excludedRegionIdsList.length() > 0) {
                    excludedRegionIdsList.append(',');
                }
                excludedRegionIdsList.append(Long.toString(r.id));
                int subChannelCount = 0;
                try {
                    if (!TextUtils.isEmpty(r.radios)) {
                        // A non-numeric radios value is logged and leaves the count at 0; it does
                        // not fail the update.
                        subChannelCount = Integer.parseInt(r.radios);
                    }
                }
                catch (Throwable e) {
                    Log.e("RUY::worldRadio#37-1.2.10", e.getMessage(), e);
                }
                if (r.id <= 0L) {
                    final String sql = TextJoiner.joinWithSpaces("INSERT", "OR", "REPLACE", "INTO", "regions", '(', "_id", ',', "last_update", ',', "sub_channel_count", ')', "VALUES", '(', r.id, ',', 0L, ',', subChannelCount, ')', ';');
                    cpos.add(OperationBuilders.newInsert(uri.buildUpon().appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", ProviderUris.FLAG_VALUE).appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.raw_sql", sql).build()).build());
                }
                else {
                    cpos.add(OperationBuilders.newInsert(uri.buildUpon().appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.replace", ProviderUris.FLAG_VALUE).build()).withValue("_id", r.id).withValue("display_name", TextUtils.isEmpty(r.name) ? (TextUtils.isEmpty(r.region_name) ? new String() : r.region_name) : r.name).withValue("last_update", 0L).withValue("sub_channel_count", subChannelCount).build());
                }
            }
            // Added at index 0 so it runs before the inserts. It deletes regions that are missing
            // from the feed, except the most-listened one. For feed regions 3 and 5 it deletes
            // where "_id != <most-listened> AND _id NOT IN ( 3,5 )". The caller never passes an
            // empty list, so the IN list always has at least one ID.
            cpos.add(0, OperationBuilders.newDeleteWhere(uri, TextJoiner.joinWithSpaces("_id", "!=", RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED, "AND", "_id", "NOT", "IN", '(', excludedRegionIdsList, ')')).build());
            try {
                final ContentProviderResult[] results = RadioChannelsUpdaterService.this.getContentResolver().applyBatch(uri.getAuthority(), cpos);
                int inserts = 0;
                // Counts the results that carry a URI, only for the log line below.
                for (final ContentProviderResult res : results) {
                    if (res.uri != null) {
                        ++inserts;
                    }
                }
                Log.d("RUY::worldRadio#37-1.2.10", "01834efb-d13812bb-c3149f9a-03106286.RadioChannelsUpdaterService::updateRegions() >> " + inserts + "/" + cpos.size());
                AppSettings.setRadioChannelsLastUpdate(RadioChannelsUpdaterService.this, System.currentTimeMillis());
            }
            catch (Throwable e2) {
                Log.e("RUY::worldRadio#37-1.2.10", e2.getMessage(), e2);
                return false;
            }
            return true;
        }
        
        /**
         * Deletes every schedule whose channel_id is not a stored channel. For stored channels 4
         * and 9 the selection reads "channel_id NOT IN ( 4,9 )". With no stored channels it
         * returns true without deleting anything, so the null builder is never used. A failure in
         * the delete throws out to run's finally block instead of returning false.
         */
        private boolean removeSchedulesWithInvalidChannels() {
            final Cursor cr = RadioChannelsUpdaterService.this.getContentResolver().query(ProviderUris.getContentUri(RadioChannelsUpdaterService.this, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class), new String[] { "channel_id" }, null, null, null);
            StringBuilder channelIdList = null;
            try {
                if (cr == null || !cr.moveToFirst()) {
                    return true;
                }
                channelIdList = new StringBuilder();
                final int channelIdColPosition = cr.getColumnIndex("channel_id");
                do {
                    final long channelId = cr.getLong(channelIdColPosition);
                    if (channelIdList.length() == 0) {
                        channelIdList.append(TextJoiner.joinWithSpaces("channel_id", "NOT", "IN", '('));
                    }
                    else {
                        channelIdList.append(',');
                    }
                    channelIdList.append(Long.toString(channelId));
                } while (cr.moveToNext());
                channelIdList.append(')');
            }
            finally {
                if (cr != null) {
                    cr.close();
                }
            }
            RadioChannelsUpdaterService.this.getContentResolver().delete(ProviderUris.getContentUri(RadioChannelsUpdaterService.this, RadioChannelsProvider.class, RadioChannelsProvider.Schedules.class), channelIdList.toString(), null);
            return true;
        }
        
        /**
         * Finds channels whose region_id is not in the feed and removes them along with their URL
         * rows. One CPOExecutor gets the per-row channel deletes, and a second executor that
         * deletes the URL rows is attached to the first as a post pending intent. Both are given a
         * random UUID as their name. It returns true when no channel matches, and false if
         * building or starting the executors throws.
         */
        private boolean removeUnusedChannels(final List<Region> regions) {
            final StringBuilder regionIdList = new StringBuilder();
            for (final Region r : regions) {
                if (regionIdList.length() > 0) {
                    regionIdList.append(',');
                }
                regionIdList.append(Long.toString(r.id));
            }
            final Uri channelsUri = ProviderUris.getContentUri(RadioChannelsUpdaterService.this, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class);
            final String selectUnusedChannelsQuery = TextJoiner.joinWithSpaces("SELECT", "_id", ',', "channel_id", ',', "local_image_file", "FROM", "radio_channels", "WHERE", "region_id", "NOT", "IN", '(', regionIdList, ')');
            final Cursor cursor = RadioChannelsUpdaterService.this.getContentResolver().query(channelsUri.buildUpon().appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", ProviderUris.FLAG_VALUE).build(), null, selectUnusedChannelsQuery, null, null);
            try {
                if (cursor == null || !cursor.moveToFirst()) {
                    return true;
                }
                final ArrayList<ContentProviderOperation> cpos = OperationBuilders.toList();
                final List<String> imageFiles = new ArrayList<String>();
                StringBuilder channelIdList = new StringBuilder(TextJoiner.joinWithSpaces("channel_id", "IN", '('));
                // The "_id" column is read here, so channelId holds the row ID used in the delete
                // URI; the channel_id for the URL selection is read separately below.
                final int channelIdColPosition = cursor.getColumnIndex("_id");
                final int localImageFileColPosition = cursor.getColumnIndex("local_image_file");
                do {
                    final long channelId = cursor.getLong(channelIdColPosition);
                    final String imageFile = cursor.getString(localImageFileColPosition);
                    cpos.add(OperationBuilders.newDelete(ContentUris.withAppendedId(channelsUri, channelId)).build());
                    // isLast closes the list, so for channels 4 and 9 the selection is "channel_id IN
                    // (4,9)".
                    channelIdList = channelIdList.append(Long.toString(cursor.getLong(cursor.getColumnIndex("channel_id")))).append(cursor.isLast() ? ')' : ',');
                    if (!TextUtils.isEmpty(imageFile)) {
                        imageFiles.add(imageFile);
                    }
                } while (cursor.moveToNext());
                final String authority = channelsUri.getAuthority();
                final ContentProviderOperation cpoDeleteSubChannels = OperationBuilders.newDeleteWhere(ProviderUris.getContentUri(RadioChannelsUpdaterService.this, RadioChannelsProvider.class, RadioChannelsProvider.ChannelUrls.class), channelIdList.toString()).build();
                final CPOExecutor.ExecutorBuilder cpoExecutorBuilder = CPOExecutor.ExecutorBuilder.create(RadioChannelsUpdaterService.this, UUID.randomUUID().toString(), authority);
                cpoExecutorBuilder.addOperations(cpoDeleteSubChannels);
                final PendingIntent postPendingIntent = cpoExecutorBuilder.buildPendingIntent(0, app.intent.IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_UPDATE_CURRENT));
                final CPOExecutor.ExecutorBuilder channelsExecutorBuilder = CPOExecutor.ExecutorBuilder.create(RadioChannelsUpdaterService.this, UUID.randomUUID().toString(), authority);
                channelsExecutorBuilder.addOperationList(cpos);
                channelsExecutorBuilder.addPostPendingIntents(postPendingIntent);
                channelsExecutorBuilder.start();
            }
            catch (Throwable e) {
                Log.e("RUY::worldRadio#37-1.2.10", e.getMessage(), e);
                return false;
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return true;
        }
        
        /**
         * Gets the region list from the bundled asset, from RadioApiClient, or by an HTTP GET with
         * only the country parameter, using the same Basic header as downloadChannels. It returns
         * null on any failure or non-200 response. The log line omits the country folder that the
         * opened path includes.
         */
        private List<Region> downloadRegions() {
            if (this.usingLocalDatabase.get()) {
                try {
                    Log.i("RUY::worldRadio#37-1.2.10", "01834efb-d13812bb-c3149f9a-03106286.RadioChannelsUpdaterService::downloadRegions() >> parsing JSON from: " + "databases" + "/" + "default_radio_database__regions__json");
                    final AssetManager amgr = RadioChannelsUpdaterService.this.getAssets();
                    return this.parseJsonStreamOfRegionsAndCloseItWhenDone(amgr.open(AppSettings.getWebServiceCountryCode(RadioChannelsUpdaterService.this).toUpperCase(Locale.getDefault()) + "/" + "databases" + "/" + "default_radio_database__regions__json"));
                }
                catch (Throwable e) {
                    Log.e("RUY::worldRadio#37-1.2.10", e.getMessage(), e);
                    return null;
                }
            }
            try {
                if (this.server.isSupported()) {
                    Log.d("RUY::worldRadio#37-1.2.10", "01834efb-d13812bb-c3149f9a-03106286.RadioChannelsUpdaterService::downloadRegions() >> " + this.server.getHost() + ":" + this.server.getPort());
                    return this.parseJsonStreamOfRegionsAndCloseItWhenDone(new BufferedInputStream(RadioApiClient.getRegions(RadioChannelsUpdaterService.this, this.server)));
                }
                final Uri.Builder uriBuilder = new Uri.Builder().scheme(this.server.getScheme()).encodedAuthority(String.format(Locale.US, "%s:%d", this.server.getHost(), this.server.getPort())).encodedPath(this.server.getRegionsPath());
                final String countryParamName = this.server.getCountryParam();
                final Uri uri = uriBuilder.appendQueryParameter(countryParamName, AppSettings.getWebServiceCountryCode(RadioChannelsUpdaterService.this)).build();
                Log.d("RUY::worldRadio#37-1.2.10", "01834efb-d13812bb-c3149f9a-03106286.RadioChannelsUpdaterService::downloadRegions() >> " + uri.toString());
                final HttpURLConnection conn = NetworkUtils.openConnection(uri.toString());
                RadioWebService.applyHeaders(this.server, conn);
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", this.server.getUsername(), new String(this.server.getPasswordChars())).getBytes(), Base64.NO_WRAP));
                try {
                    conn.connect();
                    final int responseCode = conn.getResponseCode();
                    if (responseCode == 200) {
                        return this.parseJsonStreamOfRegionsAndCloseItWhenDone(conn.getInputStream());
                    }
                    Log.d("RUY::worldRadio#37-1.2.10", "01834efb-d13812bb-c3149f9a-03106286.RadioChannelsUpdaterService::downloadRegions() >> responseCode=" + responseCode);
                }
                finally {
                    conn.disconnect();
                }
            }
            catch (Throwable e2) {
                Log.e("RUY::worldRadio#37-1.2.10", e2.getMessage(), e2);
            }
            return null;
        }
        
        /**
         * Like the channel parser, but only a field named "data" is accepted; a "radio" field is
         * skipped.
         */
        private List<Region> parseJsonStreamOfRegionsAndCloseItWhenDone(final InputStream in) throws IOException {
            try {
                final JsonReader reader = new JsonReader(new InputStreamReader(in));
                try {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        final String name = reader.nextName();
                        if ("data".equals(name)) {
                            final List<Region> regionList = new ArrayList<Region>();
                            final Gson gson = new Gson();
                            reader.beginArray();
                            while (reader.hasNext()) {
                                regionList.add(gson.fromJson(reader, Region.class));
                            }
                            reader.endArray();
                            return regionList;
                        }
                        reader.skipValue();
                    }
                    reader.endObject();
                }
                finally {
                    reader.close();
                }
            }
            catch (Throwable e) {
                Log.e("RUY::worldRadio#37-1.2.10", e.getMessage(), e);
            }
            finally {
                in.close();
            }
            return null;
        }
        
        /**
         * Starts one RegionUpdater intent for each region, including IDs of zero or below, and
         * copies the two update flags into each intent. It does this when the data came from
         * assets, when the resource flag is set, or when the intent asks for it. Otherwise it
         * starts nothing. It returns true either way.
         */
        private boolean downloadAllRegionsChannels(final List<Region> regions) {
            if (!this.usingLocalDatabase.get() && !RadioChannelsUpdaterService.this.getResources().getBoolean(R.bool.service__radio_channels_updater__download_all_regions_and_their_channels_at_once) && !this.intent.getBooleanExtra(RadioChannelsUpdaterService.updateAllRegionsAtOnceExtra, false)) {
                return true;
            }
            for (final Region region : regions) {
                RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(RadioChannelsUpdaterService.this, region.id).setAlwaysUpdateFromServer(this.alwaysUpdateFromServer).setIgnoreLastUpdate(this.ignoreLastUpdate).start();
            }
            return true;
        }
    }
    
    /**
     * Base class for both tasks. It shows the service's foreground notification under a fixed ID
     * and caches the decoded launcher icon between startForeground and stopForeground.
     */
    protected abstract static class ForegroundTask implements Runnable
    {
        private final BaseNotifService service;
        private final int notificationId;
        private Bitmap bmpAppIcon;
        
        protected ForegroundTask(final BaseNotifService service, final int notificationId) {
            this.service = service;
            this.notificationId = notificationId;
        }
        
        protected void startForeground(final CharSequence text) {
            final MainActivity.MainActivityIntentBuilder mainIntentBuilder = new MainActivity.MainActivityIntentBuilder(this.service);
            mainIntentBuilder.setRequestCode(0);
            // Tapping the notification opens MainActivity through this pending intent.
            final PendingIntent mainIntent = mainIntentBuilder.buildPendingIntent(0, app.intent.IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_UPDATE_CURRENT));
            final String appName = this.service.getString(R.string.app_name);
            // Decoded only once per start/stop cycle, because stopForeground recycles the bitmap
            // and clears it.
            if (this.bmpAppIcon == null) {
                this.bmpAppIcon = BitmapFactory.decodeResource(this.service.getResources(), R.mipmap.ic_launcher);
            }
            String notificationChannelId = "46ac5dac-b668-4881-996d-532fe041b106";
            // Notification channels exist only from Android O on. Creating a channel again with
            // the same ID does not add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, appName, NotificationManager.IMPORTANCE_DEFAULT);
                final NotificationManager notificationManager = (NotificationManager)this.service.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
                notificationChannelId = notificationChannel.getId();
            }
            final NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this.service, notificationChannelId);
            notiBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            notiBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            notiBuilder.setContentIntent(mainIntent);
            notiBuilder.setContentTitle(appName);
            notiBuilder.setTicker(appName);
            notiBuilder.setContentText(text);
            notiBuilder.setAutoCancel(false);
            notiBuilder.setWhen(System.currentTimeMillis());
            // Ongoing and not auto-cancelled, so the user cannot swipe it away while the task
            // runs.
            notiBuilder.setOngoing(true);
            notiBuilder.setSmallIcon(R.drawable.ic__stat__updater);
            notiBuilder.setLargeIcon(this.bmpAppIcon);
            // A second task that starts with the same ID replaces the text of the current
            // notification.
            this.service.startForeground(this.notificationId, notiBuilder.build());
        }
        
        protected void stopForeground() {
            // The true argument also removes the notification.
            this.service.stopForeground(true);
            if (this.bmpAppIcon != null) {
                // Frees the icon's pixels; the field is cleared so the next startForeground
                // decodes it again.
                this.bmpAppIcon.recycle();
                this.bmpAppIcon = null;
            }
        }
    }
    
    /**
     * Builds the intents that onStartCommand reads: the factory methods set the action, and each
     * setter stores one extra. The setters return an unchecked cast to T, so calls can be chained,
     * as in newRegionUpdater(ctx, 7).setIgnoreLastUpdate(true).start().
     */
    public static class IntentBuilder extends BaseNotifService.ServiceIntentBuilder
    {
        private static final Uri DUMMY_URI;
        
        private IntentBuilder(final Context context, final String action, final Uri data) {
            super(context, RadioChannelsUpdaterService.class, action, data);
        }
        
        /**
         * No extras are set, so the task falls back to its defaults: server only when allowed,
         * network checks on, and no forced per-region fan-out.
         */
        public static IntentBuilder newAllRegionsUpdater(final Context context) {
            return new IntentBuilder(context, RadioChannelsUpdaterService.updateAllRegionsAction, null);
        }
        
        /**
         * The region ID goes into regionIdExtra; without it, RegionUpdater would read -1.
         */
        public static IntentBuilder newRegionUpdater(final Context context, final long regionId) {
            return new IntentBuilder(context, RadioChannelsUpdaterService.updateRegionAction, null).setRegionId(regionId);
        }
        
        public <T extends IntentBuilder> T setAlwaysUpdateFromServer(final boolean val) {
            this.getIntent().putExtra(RadioChannelsUpdaterService.alwaysUpdateFromServerExtra, val);
            return (T)this;
        }
        
        public <T extends IntentBuilder> T setIgnoreLastUpdate(final boolean val) {
            this.getIntent().putExtra(RadioChannelsUpdaterService.ignoreLastUpdateExtra, val);
            return (T)this;
        }
        
        public <T extends IntentBuilder> T setRegionId(final long val) {
            this.getIntent().putExtra(RadioChannelsUpdaterService.regionIdExtra, val);
            return (T)this;
        }
        
        public <T extends IntentBuilder> T setUpdateAllRegionsAtOnce(final boolean val) {
            this.getIntent().putExtra(RadioChannelsUpdaterService.updateAllRegionsAtOnceExtra, val);
            return (T)this;
        }
        
        public <T extends IntentBuilder> T setUpdateOnAllAvailableNetworks(final boolean val) {
            this.getIntent().putExtra(RadioChannelsUpdaterService.updateOnAllAvailableNetworksExtra, val);
            return (T)this;
        }
        
        public <T extends IntentBuilder> T setUpdateOnlyIfEmpty(final boolean val) {
            this.getIntent().putExtra(RadioChannelsUpdaterService.updateOnlyIfEmptyExtra, val);
            return (T)this;
        }
        
        static {
            // Holds only an authority equal to the class name.
            DUMMY_URI = new Uri.Builder().authority(RadioChannelsUpdaterService.classNamePrefix).build();
        }
    }
}
