/*
 * Plays channels from a local ReplacementServer through RadioChannelPlayerService and checks what
 * the user would see: MainActivity's player panel, the foreground and posted notifications,
 * toasts, and the server's play and down-report counts. Before each test the server starts,
 * phone-state permissions are granted, the player and updater services are created bound through
 * Host, and a region and the ROCK channel are inserted. After each test the player is destroyed.
 * Tests start playback with intents and then call settle, which steps the main looper and hands
 * started services to their controllers until a condition holds or time runs out. Player state is
 * read back through the IWakeLockService binder as the PLAYER_STATE bundle and getState.
 */
package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Notification;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.radio.online.fm.am.internet.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.Host;
import app.ReplacementServer;
import app.activities.MainActivity;
import app.eltezo.BaseVisualizer;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;
import broadcast.internal.BroadcastHelper;
import d.sp.ProviderUris;
import d.wls.IWakeLockService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RadioChannelPlayerServiceTest
{
    /**
     * Channel ids also name the stream files on the server, as in /stream/10104.pcm, and are the
     * base of the URL ids that insertChannel assigns.
     */
    private static final long JAZZ = 10102L;
    private static final long ROCK = 10104L;
    private static final long BLUES = 10110L;
    private final Application app = RuntimeEnvironment.getApplication();
    private Map<String, ServiceController<? extends Service>> services;
    /**
     * Base URL of the replacement server. Stream, down, playlist and logo paths are appended to
     * it.
     */
    private String server;

    @Before
    public void serverAndChannels() throws Exception
    {
        server = ReplacementServer.start();
        // the player pauses on calls when it may read the call state
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS);
        // Creating the player up front lets settle route later start intents to this same
        // instance, whose binder playerService reads.
        services = Host.createBoundServices(RadioChannelPlayerService.class, RadioChannelsUpdaterService.class);
        final ContentValues region = new ContentValues();
        region.put("_id", 101L);
        region.put("display_name", "Berlin");
        // Region 101 is the region every inserted channel refers to, so "Berlin" appears as the
        // region name in the panel and notifications.
        app.getContentResolver().insert(uri(RadioChannelsProvider.Regions.class), region);
        insertChannel(ROCK, "Berlin Rock", server + "/stream/10104.pcm");
    }

    @Test
    public void tapPlaysTheChannelAndThePanelAndNotificationShowIt() throws Exception
    {
        // The play count is read before playing, so the later check compares with that value
        // instead of assuming zero.
        final int plays = count("plays", ROCK);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new MainActivity.MainActivityIntentBuilder(app).setTabIndex(2).build()).setup().get();

        // Playback starts as the UI would start it: through the internal play broadcast handled by
        // MainActivity.
        BroadcastHelper.sendInternalBroadcast(app, new Intent(MainActivity.ACTION_PLAY_RADIO_CHANNEL).putExtra(MainActivity.EXTRA_ID, ROCK));
        final String playing = app.getString(R.string.pmsg__status, app.getString(R.string.text__playing));
        final View visualizer = main.findViewById(R.id.eltezo);
        // Waits up to 10 s for both the playing status text and a non-null waveform on the
        // visualizer.
        settle(() -> playing.contentEquals(text(main.findViewById(R.id.text__status))) && waveform(visualizer) != null, 10000);

        assertEquals(playing, text(main.findViewById(R.id.text__status)));
        assertEquals("Berlin Rock", text(main.findViewById(R.id.text__radio_channel__display_name)));
        assertEquals("Berlin", text(main.findViewById(R.id.text__radio_channel__region_name)));
        // the visualizer draws the PCM the service broadcasts: the tone's mono samples
        assertTrue(waveform(visualizer).length > 0);
        final View shown = notificationView();
        assertEquals("Berlin Rock", text(shown.findViewById(R.id.text__title)));
        assertEquals("Berlin", text(shown.findViewById(R.id.text__subtitle)));
        // image gives the resource the drawable was created from, so the notification must show
        // the pause icon while playing.
        assertEquals(R.drawable.ic__notif__media_pause, image(shown, R.id.image__play_pause));
        assertTrue(channelValue(ROCK, "last_played") > 0);
        // The server's play count is awaited separately. It must rise by exactly one for this
        // single play.
        settle(() -> count("plays", ROCK) > plays, 5000);
        assertEquals(plays + 1, count("plays", ROCK));

        main.findViewById(R.id.image__media_pause).performClick();
        // Once the pause has stopped the player, the status text must be empty.
        settle(() -> !busy(), 5000);
        assertEquals("", text(main.findViewById(R.id.text__status)));
    }

    @Test
    public void tappingAnotherChannelWhileOnePlaysShowsAndKeepsTheNewOne() throws Exception
    {
        insertChannel(JAZZ, "Berlin Jazz", server + "/stream/10102.pcm");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new MainActivity.MainActivityIntentBuilder(app).setTabIndex(2).build()).setup().get();
        play(ROCK);
        settle(() -> state() == PlayerState.RADIO_STATE_PLAYING, 10000);

        BroadcastHelper.sendInternalBroadcast(app, new Intent(MainActivity.ACTION_PLAY_RADIO_CHANNEL).putExtra(MainActivity.EXTRA_ID, JAZZ));
        final String playing = app.getString(R.string.pmsg__status, app.getString(R.string.text__playing));
        // the old session's end must not take the new one's notification or panel
        settle(() -> false, 1500);

        assertEquals("Berlin Jazz", text(main.findViewById(R.id.text__radio_channel__display_name)));
        assertEquals(playing, text(main.findViewById(R.id.text__status)));
        // Reads the notification posted with id 1 and inflates its content view to get the title.
        final Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Berlin Jazz", text(shown.contentView.apply(app, null).findViewById(R.id.text__title)));
        // the playing notification opens the player tab
        assertEquals(2, shadowOf(shown.contentIntent).getSavedIntent().getIntExtra(MainActivity.EXTRA_CURRENT_TAB_INDEX, -1));
    }

    @Test
    public void thePlayerTabShownAgainShowsThePlayingChannelAndItsStrip() throws Exception
    {
        insertChannel(JAZZ, "Berlin Jazz", server + "/stream/10102.pcm");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new MainActivity.MainActivityIntentBuilder(app).setTabIndex(2).build()).setup().get();
        final ViewPager tabs = main.findViewById(R.id.pager);
        play(ROCK);
        settle(() -> state() == PlayerState.RADIO_STATE_PLAYING, 10000);
        // the pager destroys the player tab's views while the browse tab shows and makes them again
        tabs.setCurrentItem(0, false);
        // A condition that never holds turns settle into a fixed 300 ms wait that still runs any
        // started services.
        settle(() -> false, 300);
        tabs.setCurrentItem(2, false);
        settle(() -> "Berlin Rock".equals(text(main.findViewById(R.id.text__radio_channel__display_name))), 3000);
        assertEquals("Berlin Rock", text(main.findViewById(R.id.text__radio_channel__display_name)));

        tabs.setCurrentItem(0, false);
        // JAZZ is played while the browse tab shows, so the player tab must pick up the new
        // channel when its views are made again.
        play(JAZZ);
        settle(() -> false, 1500);
        tabs.setCurrentItem(2, false);
        final RecyclerView strip = main.findViewById(R.id.fragment__horizontal_channels).findViewById(R.id.fad7_f5f48ccd__recycler_view);
        // The horizontal strip must come to list both channels and show no empty-list note.
        settle(() -> strip.getAdapter().getItemCount() == 2, 3000);
        assertEquals("Berlin Jazz", text(main.findViewById(R.id.text__radio_channel__display_name)));
        assertEquals(2, strip.getAdapter().getItemCount());
        final ArrayList<View> notes = new ArrayList<>();
        main.findViewById(R.id.fragment__horizontal_channels).findViewsWithText(notes, app.getString(R.string.text__no_channels), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(0, notes.size());
    }

    @Test
    public void aFailingFirstUrlIsReportedDownAndTheSecondsPlaylistPlays() throws Exception
    {
        // the second URL is a playlist that names the stream
        insertChannel(JAZZ, "Berlin Jazz", server + "/down/10102.pcm", server + "/playlist/10102.pls");
        final int reports = count("down_reports", JAZZ);

        play(JAZZ);
        // The first URL's failure must be reported down and the second URL must then play, so both
        // conditions are awaited together.
        settle(() -> state() == PlayerState.RADIO_STATE_PLAYING && count("down_reports", JAZZ) > reports, 10000);

        assertEquals(PlayerState.RADIO_STATE_PLAYING, state());
        assertEquals(reports + 1, count("down_reports", JAZZ));
        final JSONArray all = ReplacementServer.status().getJSONArray("down_reports");
        // The newest down report names the first URL's id: JAZZ * 10 + 0 + 1 = 101021, as
        // insertChannel assigns it.
        assertEquals(JAZZ * 10 + 1, all.getJSONObject(all.length() - 1).getLong("stream_id"));
    }

    @Test
    public void aChannelWithoutAWorkingUrlEndsWithTheMessageAndCanBePlayedAgain() throws Exception
    {
        insertChannel(BLUES, "Berlin Blues", server + "/down/10110.pcm");
        final String message = app.getString(R.string.msg__channel_not_available);

        play(BLUES);
        // With its only URL down, the player must show the not-available toast and leave the state
        // busy() reports.
        settle(() -> message.equals(ShadowToast.getTextOfLatestToast()) && !busy(), 10000);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertFalse(busy());

        final int reports = count("down_reports", BLUES);
        // Playing the same channel again must try the URL afresh, which shows as exactly one more
        // down report.
        play(BLUES);
        settle(() -> count("down_reports", BLUES) > reports, 10000);
        assertEquals(reports + 1, count("down_reports", BLUES));
    }

    @Test
    public void pauseFromTheNotificationStopsAndItsNotificationOffersPlay() throws Exception
    {
        play(ROCK);
        settle(() -> state() == PlayerState.RADIO_STATE_PLAYING, 10000);

        // Clicks the play/pause button in the foreground notification's inflated view; the pause
        // must then repost notification 1 with the play icon.
        notificationView().findViewById(R.id.image__play_pause).performClick();
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        settle(() -> !busy() && shadowOf(nm).getNotification(1) != null, 5000);

        assertFalse(busy());
        final View paused = shadowOf(nm).getNotification(1).contentView.apply(app, null);
        assertEquals("Berlin Rock", text(paused.findViewById(R.id.text__title)));
        assertEquals(R.drawable.ic__notif__media_play, image(paused, R.id.image__play_pause));
    }

    @Test
    public void aStopTimeEndsPlaybackAtThatTimeAndTheTimerButtonClearsIt() throws Exception
    {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new MainActivity.MainActivityIntentBuilder(app).setTabIndex(2).build()).setup().get();
        play(ROCK);
        settle(() -> state() == PlayerState.RADIO_STATE_PLAYING, 10000);
        final View stopTimeText = main.findViewById(R.id.text__stop_time);

        // A stop time an hour ahead must only show the stop-time text, far enough out that it
        // cannot end playback during the test.
        RadioChannelPlayerService.PlayerIntentBuilder.newStopTimeIntent(app, System.currentTimeMillis() + 3600_000L).start();
        settle(() -> stopTimeText.getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, stopTimeText.getVisibility());
        // a set timer: the button clears it
        main.findViewById(R.id.image__stop_time).performClick();
        settle(() -> stopTimeText.getVisibility() == View.GONE, 5000);
        // A cleared timer must read as 0 in the player state's EXTRA_STOP_TIME.
        assertEquals(0L, playerService().getBundle("PLAYER_STATE").getLong(RadioChannelPlayerService.EXTRA_STOP_TIME));

        // A stop time 1.5 s ahead must end playback within the 6 s wait, and not before that
        // moment.
        final long stopAt = System.currentTimeMillis() + 1500L;
        RadioChannelPlayerService.PlayerIntentBuilder.newStopTimeIntent(app, stopAt).start();
        settle(() -> !busy(), 6000);
        assertFalse(busy());
        assertTrue(System.currentTimeMillis() >= stopAt);
    }

    @Test
    public void aCallPausesAndTheReturningNetworkResumesTheChannel() throws Exception
    {
        play(ROCK);
        settle(() -> state() == PlayerState.RADIO_STATE_PLAYING, 10000);
        final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // A ringing call must stop the player while ROCK stays the last playing stream id, which
        // the resume later relies on.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        settle(() -> !busy(), 5000);
        assertFalse(busy());
        assertEquals(ROCK, AppSettings.getLastPlayingStreamId(app));

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // the player enabled the connectivity receiver: the network's return sends the resume intent
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()));
        settle(() -> state() == PlayerState.RADIO_STATE_PLAYING, 10000);
        // The resumed playback must be the same channel, read from the player state's channel id.
        assertEquals(ROCK, playerService().getBundle("PLAYER_STATE").getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
    }

    private void play(final long channelId)
    {
        RadioChannelPlayerService.PlayerIntentBuilder.newPlayIntent(app, channelId).start();
    }

    /**
     * Calls onBind on the player held by its controller and wraps the returned binder as
     * IWakeLockService.
     */
    private IWakeLockService playerService()
    {
        return IWakeLockService.WakeLockStub.asInterface(services.get(RadioChannelPlayerService.class.getName()).get().onBind(null));
    }

    /**
     * True when the wake-lock service's getState returns -2. Checked binder exceptions are
     * rethrown unchecked so settle conditions can call this.
     */
    private boolean busy()
    {
        try
        {
            return playerService().getState() == -2;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null when the player has no PLAYER_STATE bundle yet. Comparisons with
     * RADIO_STATE_PLAYING then simply come out false.
     */
    private PlayerState state()
    {
        try
        {
            final Bundle state = playerService().getBundle("PLAYER_STATE");
            return state != null ? (PlayerState) state.getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE) : null;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads BaseVisualizer's private waveform field by reflection. The tap test treats null as no
     * samples drawn yet.
     */
    private static short[] waveform(final View visualizer)
    {
        try
        {
            final Field field = BaseVisualizer.class.getDeclaredField("waveform");
            field.setAccessible(true);
            return (short[]) field.get(visualizer);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static int image(final View root, final int id)
    {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @After
    public void stopThePlayer()
    {
        // Destroys the player after every test so the next test does not find it still running.
        services.get(RadioChannelPlayerService.class.getName()).destroy();
    }

    private View notificationView()
    {
        // Takes the last notification the player service put in the foreground and inflates its
        // RemoteViews so their child views can be queried.
        final Notification notification = shadowOf((Service) services.get(RadioChannelPlayerService.class.getName()).get()).getLastForegroundNotification();
        return notification.contentView.apply(app, null);
    }

    private static String text(final View view)
    {
        return ((TextView) view).getText().toString();
    }

    /** The server's count of plays, or of down reports, of the channel. */
    private static int count(final String kind, final long channelId)
    {
        try
        {
            final JSONObject status = ReplacementServer.status();
            if (kind.equals("plays"))
                return status.getJSONObject(kind).optInt(Long.toString(channelId));
            int n = 0;
            for (int i = 0; i < status.getJSONArray(kind).length(); i++)
                n += status.getJSONArray(kind).getJSONObject(i).optLong("radio_id") == channelId ? 1 : 0;
            return n;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private long channelValue(final long channelId, final String column)
    {
        try (Cursor row = app.getContentResolver().query(ProviderUris.getContentUri(app, RadioChannelsProvider.class,
                RadioChannelsProvider.RadioChannels.class), new String[]{column}, "channel_id = ?", new String[]{String.valueOf(channelId)}, null))
        {
            // Expects the channel row to exist. On an empty cursor, moveToFirst leaves no row for
            // getLong to read.
            row.moveToFirst();
            return row.getLong(0);
        }
    }

    private void insertChannel(final long channelId, final String name, final String... urls)
    {
        final ContentValues channel = new ContentValues();
        channel.put("channel_id", channelId);
        channel.put("display_name", name);
        channel.put("region_id", 101L);
        channel.put("logo_uri", server + "/logo/" + channelId + ".png");
        app.getContentResolver().insert(uri(RadioChannelsProvider.RadioChannels.class), channel);
        // Each URL gets id channelId * 10 + i + 1 and item_order i. So JAZZ's first URL is 101021
        // and its second is 101022, and the order decides which URL is tried first.
        for (int i = 0; i < urls.length; i++)
        {
            final ContentValues url = new ContentValues();
            url.put("id", channelId * 10 + i + 1);
            url.put("channel_id", channelId);
            url.put("item_order", i);
            url.put("url", urls[i]);
            url.put("type", "audio/pcm");
            app.getContentResolver().insert(uri(RadioChannelsProvider.ChannelUrls.class), url);
        }
    }

    private Uri uri(final Class<?> table)
    {
        // The raw Class cast lets any table class be passed to getContentUri.
        return ProviderUris.getContentUri(app, RadioChannelsProvider.class, (Class) table);
    }

    /** Idles the main looper until the condition holds, running the player, report and notification services the app starts. */
    private void settle(final BooleanSupplier condition, final long millis) throws Exception
    {
        // settle never fails on timeout. The assertions that follow decide whether the condition
        // was reached.
        final long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
        {
            // Advances the main looper's clock by 20 ms per round, which lets delayed posts such
            // as the stop-time check come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Drains the started services and skips all but the player, web and notification
            // services. A controller is built the first time a class appears and reused
            // afterwards, so repeated starts reach one instance.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            {
                final String name = intent.getComponent().getClassName();
                if (!name.equals(RadioChannelPlayerService.class.getName()) && !name.equals(RadioWebService.class.getName())
                        && !name.equals(d.wls.NotifService.class.getName()))
                    continue;
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null)
                {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, controller);
                }
                controller.get().onStartCommand(intent, 0, 1);
            }
            // The real-time sleep lets background threads, such as stream reading and the server,
            // make progress between idles.
            Thread.sleep(20);
        }
        // A final idle runs whatever is still queued, including after the deadline has passed.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
