/*
 * Tests the home-screen player widget end to end: the provider's broadcasts, the configuration
 * screen, the updater service that draws the widget, and the buttons on the drawn views. Widgets
 * live in the ShadowAppWidgetManager held in widgets. addWidget inserts a region with two channels
 * and binds a widget id to this provider, and draw runs RadioChannelPlayerAppWidgetsUpdaterService
 * and waits until a title is shown. started pops every queued service start and keeps the last one
 * for a class, so after a button click the test hands that intent to the service itself. The
 * player's state is read through its binder, and stopThePlayer pauses a started player after each
 * test.
 */
package app.appwidgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.Host;
import app.ReplacementServer;
import app.activities.RadioChannelPlayerAppWidgetSettingsActivity;
import app.fragments.PlayerTestRows;
import app.providers.RadioChannelsProvider;
import app.services.MediaVolumeUpdaterService;
import app.services.RadioChannelPlayerAppWidgetsUpdaterService;
import app.services.PlayerState;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppWidgetsSettings;

import com.radio.online.fm.am.internet.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RadioChannelPlayerAppWidgetProviderTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The views the updater draws are read back from this shadow by widget id.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Set only by the test that plays, and null elsewhere, so the cleanup does nothing for the
     * other tests.
     */
    private RadioChannelPlayerService player;

    /** A player left playing would go on broadcasting into the next tests. */
    @After
    public void stopThePlayer()
    {
        if (player == null) return;
        // The pause intent goes straight to onStartCommand, and the wait ends once the binder
        // returns no player state.
        player.onStartCommand(RadioChannelPlayerService.PlayerIntentBuilder.newPauseIntent(app).build(), 0, 9);
        await(() -> playerState(player) == null);
    }

    /**
     * The manifest's APPWIDGET_UPDATE filter reaches the provider, which starts the updater for
     * the widget ids of the broadcast.
     */
    @Test
    public void widgetUpdateStartsTheUpdaterForItsIds()
    {
        // setPackage limits the broadcast to this app, and the manifest's filter routes it to the
        // provider.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 7, 9 }));
        shadowOf(Looper.getMainLooper()).idle();

        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RadioChannelPlayerAppWidgetsUpdaterService.class.getName(), started.getComponent().getClassName());
        assertEquals(RadioChannelPlayerAppWidgetsUpdaterService.ACTION_UPDATE_APP_WIDGETS, started.getAction());
        // The ids of the broadcast must arrive unchanged and in the same order.
        assertArrayEquals(new int[] { 7, 9 },
                started.getIntArrayExtra(RadioChannelPlayerAppWidgetsUpdaterService.EXTRA_APP_WIDGET_IDS));
    }

    /** The settings screen: a region, Back to the regions, the region again, a channel; the updater then draws it. */
    @Test
    public void configuringAWidgetStoresTheChannelAndTheUpdaterDrawsIt()
    {
        Host.createBoundServices(RadioChannelPlayerService.class, RadioChannelsUpdaterService.class);
        addWidget(7);
        final Activity settings = Robolectric.buildActivity(RadioChannelPlayerAppWidgetSettingsActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7))
                .setup().get();

        // Tapping the region row opens its channel list, and the screen takes the region's name as
        // its title.
        tapRow(settings, "LYON");
        assertEquals("Lyon", settings.getTitle().toString());
        // Back returns to the region list, and tapping the region again checks that the list can
        // be opened a second time.
        settings.onBackPressed();
        tapRow(settings, "LYON");
        // Jazz FM is channel 5 from addWidget, so 5 is the id stored for widget 7.
        tapRow(settings, "Jazz FM");

        assertTrue(settings.isFinishing());
        // The configuration screen finishes with RESULT_OK and the widget id, which is what the
        // widget host reads from a configuration activity.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(7, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(5L, AppWidgetsSettings.getRadioChannelId(app, 7));
        // The configuration queued a start of the updater; that intent is run here to draw the
        // views.
        draw(started(RadioChannelPlayerAppWidgetsUpdaterService.class));
        assertEquals("Jazz FM", text(7, R.id.text__title));
        assertEquals("Lyon", text(7, R.id.text__sub_title));
    }

    @Test
    public void thePlayButtonPlaysTheWidgetsChannelAndTheVolumeButtonRaisesTheMusicVolume() throws Exception
    {
        // start returns the server's base URL, which the stream URL below is built on.
        final String server = ReplacementServer.start();
        // The bound instance is kept so that the test can call onStartCommand and onBind on it
        // directly and the cleanup can pause it.
        player = (RadioChannelPlayerService) Host.createBoundServices(RadioChannelPlayerService.class)
                .get(RadioChannelPlayerService.class.getName()).get();
        // Channel 5's stream URL points at the replacement server, so playback can reach the
        // playing state.
        PlayerTestRows.insert(app, RadioChannelsProvider.ChannelUrls.class, "channel_id", 5, "url", server + "/stream/5.pcm", "item_order", 0);
        addWidget(7);
        AppWidgetsSettings.setRadioChannelId(app, 7, 5L);
        // The widget is drawn from an update intent built for id 7, without going through the
        // configuration screen.
        draw(RadioChannelPlayerAppWidgetsUpdaterService.AppWidgetUpdateIntent.create(app, 7).build());

        widgets.getViewFor(7).findViewById(R.id.image__media_play_pause).performClick();
        final Intent play = started(RadioChannelPlayerService.class);
        // A click in Robolectric only queues a service start, so the intent is delivered to the
        // bound player by hand.
        player.onStartCommand(play, 0, 1);
        // A one-element array lets the lambda store the last state it read, which the channel
        // check below then uses.
        final Bundle[] state = new Bundle[1];
        await(() -> (state[0] = playerState(player)) != null
                && state[0].getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE) == PlayerState.RADIO_STATE_PLAYING);
        assertEquals(5L, state[0].getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));

        final AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        // The volume starts at 3, so one press of the up button must give 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        widgets.getViewFor(7).findViewById(R.id.image__media_volume_up).performClick();
        // The volume service is built and started with the intent the click queued.
        Robolectric.buildService(MediaVolumeUpdaterService.class, started(MediaVolumeUpdaterService.class)).create().startCommand(0, 1);
        await(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 4);
        // Asserted again because await returns without failing when it times out.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** Android tells the provider of a removed widget: its channel setting goes, another widget's stays. */
    @Test
    public void aDeletedWidgetsChannelSettingIsRemoved()
    {
        AppWidgetsSettings.setRadioChannelId(app, 7, 5L);
        AppWidgetsSettings.setRadioChannelId(app, 17, 6L);
        // The deletion broadcast is delivered through onReceive of a new provider instance, and it
        // names only id 7.
        new RadioChannelPlayerAppWidgetProvider().onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        // Pending writes are run before the settings are read back.
        PlayerTestRows.runNextWrites(app);

        // getRadioChannelId returns -1 here for a widget with no stored channel.
        assertEquals(-1L, AppWidgetsSettings.getRadioChannelId(app, 7));
        assertEquals(6L, AppWidgetsSettings.getRadioChannelId(app, 17));
    }

    private static Bundle playerState(RadioChannelPlayerService player)
    {
        try
        {
            // The service's binder is wrapped with the stub's asInterface and asked for the
            // PLAYER_STATE bundle; the tests treat null as a stopped player.
            return d.wls.IWakeLockService.WakeLockStub.asInterface(player.onBind(null)).getBundle("PLAYER_STATE");
        }
        catch (android.os.RemoteException e)
        {
            // A remote failure becomes an assertion error, so the calling test fails.
            throw new AssertionError(e);
        }
    }

    /** A home screen holds widget id of this app's provider. */
    private void addWidget(int id)
    {
        // Region 3 with channels 5 and 6, and last_update set to the current time.
        PlayerTestRows.insert(app, RadioChannelsProvider.Regions.class, "_id", 3, "display_name", "Lyon", "sub_channel_count", 2,
                "last_update", System.currentTimeMillis());
        PlayerTestRows.insert(app, RadioChannelsProvider.RadioChannels.class, "channel_id", 5, "display_name", "Jazz FM", "region_id", 3);
        PlayerTestRows.insert(app, RadioChannelsProvider.RadioChannels.class, "channel_id", 6, "display_name", "Rock FM", "region_id", 3);
        final AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, RadioChannelPlayerAppWidgetProvider.class);
        // addBoundWidget registers the id with the manager as bound to this provider, so the
        // updater can draw views for it.
        widgets.addBoundWidget(id, info);
    }

    /** Runs the updater with the intent and waits for the widget's views. */
    private void draw(Intent update)
    {
        // Only the first id in the intent is waited for.
        final int id = update.getIntArrayExtra(RadioChannelPlayerAppWidgetsUpdaterService.EXTRA_APP_WIDGET_IDS)[0];
        Robolectric.buildService(RadioChannelPlayerAppWidgetsUpdaterService.class, update).create().startCommand(0, 1);
        // The wait requires a non-empty title, not only a view, so it ends once the channel's name
        // has been drawn.
        await(() -> widgets.getViewFor(id) != null && !text(id, R.id.text__title).isEmpty());
    }

    private String text(int widgetId, int viewId)
    {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /** The last intent that started the service; other started services are skipped. */
    private Intent started(Class<?> service)
    {
        Intent found = null;
        // The whole queue is drained, so starts of other services are lost to later calls, and for
        // repeated starts of the same service the last one wins.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (service.getName().equals(intent.getComponent().getClassName())) found = intent;
        // Fails with the service's name when the queue held no start of it.
        assertFalse("no start of " + service.getSimpleName(), found == null);
        return found;
    }

    /** Taps the list row that shows the text, once it is laid out. */
    private void tapRow(Activity screen, String text)
    {
        final View[] row = new View[1];
        // Rows come from an adapter and are laid out only after looper time has passed, so the
        // search is repeated.
        await(() -> (row[0] = find(screen.getWindow().getDecorView(), text)) != null);
        assertTrue("no row " + text, row[0] != null);
        row[0].performClick();
        // Half a second of looper time lets the click's navigation and the next list load finish
        // before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static View find(View view, String text)
    {
        // A match must be a direct child of a RecyclerView and be shown, so a title or a hidden
        // row with the same text doesn't count.
        if (view.getParent() instanceof RecyclerView && view.isShown() && hasText(view, text)) return view;
        // For a view that is not a ViewGroup the condition fails at once, so leaves end the
        // search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            final View row = find(((ViewGroup) view).getChildAt(i), text);
            if (row != null) return row;
        }
        return null;
    }

    private static boolean hasText(View view, String text)
    {
        // contentEquals compares characters whatever the CharSequence type is, so styled text in a
        // TextView still matches.
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Runs the main looper until the condition holds. Unlike PlayerTestRows.await it leaves the last posted tasks:
     * Robolectric calls onServiceDisconnected on unbind (Android doesn't), which would clear the updater's binder.
     */
    private static void await(BooleanSupplier condition)
    {
        // Runs up to 500 rounds of 20 ms looper time plus a 20 ms sleep, about 20 s, and returns
        // without failing when time runs out, so callers assert afterwards where they need to.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag and keeps polling.
                Thread.currentThread().interrupt();
            }
        }
    }
}
