/*
 * Drives the channel updater service against the replacement server and checks what it leaves in
 * RadioChannelsProvider through SQL counts. Robolectric records services that the app starts but
 * does not run them. settle therefore pumps the main looper and hands each recorded updater intent
 * to one updater instance and each CPOExecutor intent to a fresh executor, until a condition holds
 * or about 750 rounds pass. count reads COUNT(DISTINCT column) through the content resolver, so
 * every assertion compares a number of distinct values. The UI test adds openRegion and findList
 * to reach rows in the RecyclerViews of MainActivity.
 */
package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import app.Host;
import app.ReplacementServer;
import app.activities.MainActivity;
import app.fragments.RadioChannelsFragment;
import app.fragments.RadioRegionsFragment;
import app.fragments.PlayerTestRows;
import app.providers.RadioChannelsProvider;
import app.providers.RadioChannelsProvider.ChannelUrls;
import app.providers.RadioChannelsProvider.RadioChannels;
import app.providers.RadioChannelsProvider.Regions;
import app.sp.services.CPOExecutor;
import app.utils.AppSettings;
import d.sp.ProviderUris;

/** Channel data from the replacement server (DE: regions 101-103, 45 channels, 51 stream URLs; NL: 12 channels). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RadioChannelsUpdaterServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Receives every updater command that settle dispatches, so all commands of a test hit the
     * same instance. settle creates it lazily unless a test builds or binds one first.
     */
    private Service updater;
    /**
     * Incremented before each dispatched command, so every onStartCommand call gets a new start
     * id.
     */
    private int startId;

    @Before
    public void startServer() throws Exception
    {
        // Runs before every test, so each test starts with the server's fixed data and counters,
        // such as the plays count read in the last test.
        ReplacementServer.start();
    }

    @Test
    public void allRegionsUpdateFillsRegionsChannelsAndUrlsOfTheSavedCountry() throws Exception
    {
        AppSettings.setWebServiceCountryCode(app, "DE");
        // as the wizard's OK starts it
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app).setUpdateAllRegionsAtOnce(true).start();
        // 51 distinct URLs is the server's full DE set, so settle returns only once every region's
        // channels and URLs are stored.
        settle(() -> count(ChannelUrls.class, "url", null) == 51);

        // Only positive ids are counted, which leaves out rows with negative ids such as region
        // -99, checked in the last test.
        assertEquals(3, count(Regions.class, "_id", "_id > 0"));
        assertEquals(3, count(RadioChannels.class, "region_id", null));
        assertEquals(45, count(RadioChannels.class, "channel_id", "region_id IN (101, 102, 103)"));
        // Every stored URL must belong to a channel that is still stored.
        assertEquals(0, count(ChannelUrls.class, "url", "channel_id NOT IN (SELECT channel_id FROM radio_channels)"));
    }

    @Test
    public void anUpdateRemovesChannelsOfVanishedRegionsWithTheirUrls() throws Exception
    {
        AppSettings.setWebServiceCountryCode(app, "DE");
        // a channel of region 101 and one of a region the server no longer has, each with one URL
        PlayerTestRows.insert(app, RadioChannels.class, "channel_id", 1, "region_id", 101);
        // Region 999 is absent from the server's regions 101-103, so channel 2 belongs to a
        // vanished region.
        PlayerTestRows.insert(app, RadioChannels.class, "channel_id", 2, "region_id", 999);
        PlayerTestRows.insert(app, ChannelUrls.class, "channel_id", 2, "url", "u2", "item_order", 0);
        PlayerTestRows.insert(app, ChannelUrls.class, "channel_id", 1, "url", "u1", "item_order", 0);

        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app).start();
        // Waits for the removal itself. Without the bulk flag the regions' channels are not
        // downloaded here, so channel 1 is expected to keep only its inserted URL.
        settle(() -> count(ChannelUrls.class, "url", "channel_id = 2") == 0);

        assertEquals(0, count(RadioChannels.class, "_id", "region_id = 999"));
        assertEquals(0, count(ChannelUrls.class, "url", "channel_id = 2"));
        assertEquals(1, count(ChannelUrls.class, "url", "channel_id = 1"));
    }

    @Test
    public void aRegionWhoseDownloadFailsKeepsItsChannelsAndUrls() throws Exception
    {
        AppSettings.setWebServiceCountryCode(app, "DE");
        PlayerTestRows.insert(app, Regions.class, "_id", 101, "display_name", "Berlin");
        PlayerTestRows.insert(app, RadioChannels.class, "channel_id", 1, "region_id", 101);
        PlayerTestRows.insert(app, ChannelUrls.class, "channel_id", 1, "url", "u1", "item_order", 0);
        // Built up front so the command below can be sent straight to it and its binder can be
        // queried while settling.
        updater = Robolectric.buildService(RadioChannelsUpdaterService.class).create().get();

        // the server can't be reached: nothing listens on 127.0.0.2
        final String host = System.setProperty("radio.server.host", "127.0.0.2");
        // System.setProperty returned the previous host, and the finally block puts it back so
        // that later tests reach the server again.
        try
        {
            // Delivered directly rather than started, so only region 101's update runs on this
            // instance.
            updater.onStartCommand(RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(app, 101L).build(), 0, ++startId);
            // A failed download changes no rows, so the test instead waits until the wake-lock
            // interface obtained from the updater's binder reports state -1.
            settle(() -> d.wls.IWakeLockService.WakeLockStub.asInterface(updater.onBind(null)).getState() == -1);
        }
        finally
        {
            System.setProperty("radio.server.host", host);
        }
        assertEquals(1, count(ChannelUrls.class, "url", "channel_id = 1"));
        assertEquals(1, count(RadioChannels.class, "_id", "region_id = 101"));
        // The failed update must not have raised region 101's last_update above 0.
        assertEquals(0, count(Regions.class, "_id", "_id = 101 AND last_update > 0"));
    }

    @Test
    public void openingARegionOlderThanFiveMinutesRefreshesIt() throws Exception
    {
        AppSettings.setWebServiceCountryCode(app, "DE");
        // Both services are created bound and the updater is taken from the returned map, so
        // intents the activity sends reach a bound instance.
        updater = Host.createBoundServices(RadioChannelPlayerService.class, RadioChannelsUpdaterService.class)
                .get(RadioChannelsUpdaterService.class.getName()).get();
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app).start();
        // Waits only for the three regions, whose channels this update does not download; the next
        // step relies on that.
        settle(() -> count(Regions.class, "_id", "_id > 0") == 3);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // the regions arrive with last_update 0: opening Berlin downloads its channels
        assertTrue(openRegion(main, 101L));
        // 16 is the number of region 101 channels the server supplies.
        settle(() -> count(RadioChannels.class, "channel_id", "region_id = 101") == 16);
        assertEquals(16, count(RadioChannels.class, "channel_id", "region_id = 101"));
        // Drops the intents recorded so far, so the check at the end sees only services started by
        // the second activity.
        shadowOf(app).clearStartedServices();

        // updated just now: reopened on the next start (the last region), it downloads nothing
        final MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView channels = null;
        // Polls up to 250 times, each time 20 ms of looper time plus 20 ms of real time, until the
        // RadioChannelsFragment shows a non-empty list. Started services are not drained here, so
        // any update intent stays recorded for the check below.
        for (int i = 0; i < 250 && (channels == null || channels.getAdapter() == null || channels.getAdapter().getItemCount() == 0); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            final Fragment fragment = Host.find(next.getSupportFragmentManager(), RadioChannelsFragment.class);
            channels = fragment == null ? null : findList(fragment.getView());
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(channels.getAdapter().getItemCount() >= 16);
        // Every intent started since the clear must differ from updateRegionAction, since a region
        // updated moments ago is not downloaded again.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            assertTrue(!RadioChannelsUpdaterService.updateRegionAction.equals(intent.getAction()));
    }

    @Test
    public void aReportedPlayShowsUpInTheMostListenedRegionAfterTheNextUpdate() throws Exception
    {
        AppSettings.setWebServiceCountryCode(app, "NL");
        // optInt gives 0 when the server has no plays for channel 30103, so before is the count
        // prior to this test's report.
        final int before = ReplacementServer.status().getJSONObject("plays").optInt("30103");
        // as the player reports a play (RadioChannelPlayerService)
        final Service web = Robolectric.buildService(RadioWebService.class).create().get();
        // The play report goes through RadioWebService directly, as the player would send it.
        web.onStartCommand(RadioWebService.RadioIntent.createPlayIntent(app, 30103L).build(), 0, 1);
        settle(() -> ReplacementServer.status().getJSONObject("plays").optInt("30103") > before);

        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app).start();
        // The query binds before as a string argument. For example, with before 4, settle waits
        // until channel 30103 has listened_times above 4.
        settle(() -> count(RadioChannels.class, "_id", "channel_id = 30103 AND listened_times > ?", before) == 1);

        // Region -99 must now list at least one channel, and the next assertion pins the count to
        // exactly before plus one, e.g. 5.
        assertEquals(1, count(Regions.class, "_id", "_id = -99 AND sub_channel_count > 0"));
        assertEquals(1, count(RadioChannels.class, "_id", "channel_id = 30103 AND listened_times = ?", before + 1));
    }

    /** Taps the region's row on the browse tab once it shows; false when none does. */
    private boolean openRegion(MainActivity main, long regionId) throws Exception
    {
        // Up to 250 attempts, each idling the main looper 20 ms and sleeping 20 ms so that
        // background loading can finish.
        for (int attempt = 0; attempt < 250; attempt++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            final Fragment fragment = Host.find(main.getSupportFragmentManager(), RadioRegionsFragment.class);
            final RecyclerView regions = fragment == null ? null : findList(fragment.getView());
            // Rows are matched by adapter item id. A row is clicked only once a view holder is
            // bound for it, because a row not laid out has no view to click.
            for (int i = 0; regions != null && regions.getAdapter() != null && i < regions.getAdapter().getItemCount(); i++)
                if (regions.getAdapter().getItemId(i) == regionId && regions.findViewHolderForAdapterPosition(i) != null)
                {
                    regions.findViewHolderForAdapterPosition(i).itemView.performClick();
                    // Idles 500 ms so the click's navigation, and any service starts it causes,
                    // take place before returning.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                    return true;
                }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Depth-first search that returns the first RecyclerView in the tree. A null view, or a leaf
     * that is not a list, yields null.
     */
    private static RecyclerView findList(View view)
    {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            final RecyclerView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /**
     * Lets settle conditions throw checked exceptions, as the JSON reads of the server status can.
     */
    private interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Runs what the app starts (the updater's commands, CPOExecutor batches) until the condition holds. */
    private void settle(Condition done) throws Exception
    {
        // Created here only if the test has not already supplied an instance.
        if (updater == null) updater = Robolectric.buildService(RadioChannelsUpdaterService.class).create().get();
        // At most 750 rounds of about 40 ms each. If the condition never holds, settle returns
        // quietly and the test's following assertions report the failure.
        for (int i = 0; i < 750 && !done.holds(); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Drains every recorded start, so each intent is handled once; intents for other
            // components are dropped.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            {
                final String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
                if (name.equals(RadioChannelsUpdaterService.class.getName()))
                    updater.onStartCommand(intent, 0, ++startId);
                else if (name.equals(CPOExecutor.class.getName()))
                    Robolectric.buildService(CPOExecutor.class, intent).create().startCommand(0, 1);
            }
            // The real sleep gives the updater's background work time to run, since idling only
            // advances the main looper.
            Thread.sleep(20);
        }
    }

    private Uri uri(Class<?> table)
    {
        return ProviderUris.getContentUri(app, RadioChannelsProvider.class, table);
    }

    private int count(Class<?> table, String column, String where, Object... args)
    {
        // Arguments are turned into strings for the selection, e.g. before + 1 = 5 becomes "5".
        final String[] selectionArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) selectionArgs[i] = String.valueOf(args[i]);
        // COUNT(DISTINCT column) counts distinct non-null values, so duplicates count once. A null
        // where clause counts over the whole table.
        try (Cursor cursor = app.getContentResolver().query(uri(table), new String[] { "COUNT(DISTINCT " + column + ")" }, where, selectionArgs, null))
        {
            // An aggregate query always returns one row, so the result of moveToFirst is not
            // checked.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
