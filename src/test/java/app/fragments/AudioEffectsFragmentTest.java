/*
 * Drives AudioEffectsFragment, opened in a DialogWhenLargeActivity, against the bound
 * RadioChannelPlayerService. The equalizer, bass boost and virtualizer are DeviceAudioEffects
 * shadows that keep every live effect in LIVE. Tests open the screen, move its seek bars as a user
 * would, leave, and play a channel from ReplacementServer. They then check effect levels, the
 * custom preset stored in AudioEffectsProvider, the player's audio usage and its callback
 * registrations. The shadow state is reset before each test, and the player service is destroyed
 * after it.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.RemoteCallbackList;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.radio.online.fm.am.internet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.Host;
import app.ReplacementServer;
import app.activities.DialogWhenLargeActivity;
import app.providers.AudioEffectsProvider;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import d.sp.ProviderUris;
import d.wls.IWakeLockService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {DeviceAudioEffects.EqualizerOnDevice.class,
        DeviceAudioEffects.BassBoostOnDevice.class, DeviceAudioEffects.VirtualizerOnDevice.class})
public class AudioEffectsFragmentTest
{
    // Channel id used both for the inserted rows and for the stream path served by
    // ReplacementServer.
    private static final long ROCK = 10104L;
    private final Application app = RuntimeEnvironment.getApplication();
    // Controller of the bound player service made in host(); the tests read its service and
    // destroy it after each test.
    private ServiceController<? extends Service> player;
    // Set by open(), so each visit to the screen replaces it.
    private ActivityController<DialogWhenLargeActivity> screen;

    @Before
    public void host()
    {
        // LIVE and noEqualizer are static shadow state, so effects and flags from the previous
        // test would otherwise still be seen.
        DeviceAudioEffects.LIVE.clear();
        DeviceAudioEffects.noEqualizer = false;
        // createBoundServices returns the controllers keyed by service class name.
        player = Host.createBoundServices(RadioChannelPlayerService.class).get(RadioChannelPlayerService.class.getName());
        // a device decodes the silent file
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopThePlayer()
    {
        player.destroy();
    }

    @Test
    public void movingABandSetsItsLevelAndStoresTheCustomPreset()
    {
        open();
        final Equalizer equalizer = DeviceAudioEffects.live(Equalizer.class, null);

        // Band bars are offset by 1500: progress 2100 is level 2100 - 1500 = 600, as the next
        // assert shows.
        drag(band(1), 1500 + 600);
        assertEquals(600, equalizer.getBandLevel((short) 1));
        final Spinner presets = screen.get().findViewById(R.id.spinner__presets);
        // A drag by the user selects the last spinner entry, the custom preset.
        assertEquals(presets.getCount() - 1, presets.getSelectedItemPosition());
        // every band is stored, so the custom preset holds the levels shown
        assertEquals(levels(0, 0, 1, 600, 2, 0, 3, 0, 4, 0), AudioEffectsProvider.getCustomPresetLevels(app));

        // a further drag replaces its band's row
        drag(band(3), 1500 - 200);
        // Band 3 at progress 1300 becomes level -200, and band 1 keeps its 600.
        assertEquals(levels(0, 0, 1, 600, 2, 0, 3, -200, 4, 0), AudioEffectsProvider.getCustomPresetLevels(app));
    }

    @Test
    public void choosingAPresetUsesItAndTheCustomEntryTheStoredLevels()
    {
        open();
        final Equalizer equalizer = DeviceAudioEffects.live(Equalizer.class, null);
        drag(band(1), 1500 + 600);
        final Spinner presets = screen.get().findViewById(R.id.spinner__presets);
        // Position 1 is a device preset; position 2 is the custom entry, which loads the stored
        // levels and leaves no device preset current (-1).
        assertEquals("Rock", presets.getItemAtPosition(1));

        presets.setSelection(1);
        // A preset chosen in the spinner is applied asynchronously, so the test waits before
        // asserting.
        PlayerTestRows.await(() -> equalizer.getCurrentPreset() == 1);
        assertEquals(1, equalizer.getCurrentPreset());
        assertEquals(300, equalizer.getBandLevel((short) 1));
        // The bar follows the preset: level 300 shows as progress 1500 + 300 = 1800.
        assertEquals(1500 + 300, band(1).getProgress());

        presets.setSelection(2);
        PlayerTestRows.await(() -> equalizer.getBandLevel((short) 1) == 600);
        assertEquals(600, equalizer.getBandLevel((short) 1));
        assertEquals(-1, equalizer.getCurrentPreset());
    }

    @Test
    public void leavingTheScreenSavesEachEffectAndANewPlayerSessionAppliesThem() throws Exception
    {
        open();
        drag(band(2), 1500 + 300);
        // Bass boost and virtualizer bars carry the strength unshifted: progress 400 is strength
        // 400.
        drag(screen.get().findViewById(R.id.seek_bar__bass_boost), 400);
        drag(screen.get().findViewById(R.id.seek_bar__virtualizer), 700);
        // leave() destroys the screen and flushes the provider writes, so these settings are saved
        // before the next visit.
        leave();
        // the next visit starts from the saved settings; its save replaces them
        open();
        assertEquals(300, DeviceAudioEffects.live(Equalizer.class, null).getBandLevel((short) 2));
        drag(screen.get().findViewById(R.id.seek_bar__bass_boost), 800);
        leave();

        // A new player session builds its effects from the saved settings: the second visit's 800
        // and the first visit's 300 and 700.
        final int session = play();
        assertEquals(300, DeviceAudioEffects.live(Equalizer.class, session).getBandLevel((short) 2));
        assertEquals(800, DeviceAudioEffects.live(BassBoost.class, session).getRoundedStrength());
        assertEquals(700, DeviceAudioEffects.live(Virtualizer.class, session).getRoundedStrength());
    }

    @Test
    public void theSpeakerOptionReachesThePlayingServiceStreamType() throws Exception
    {
        final int session = play();
        final AtomicInteger usage = new AtomicInteger();
        // Records the usage of any AudioTrack that writes data, which is the player's stream.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> usage.set(track.getAudioAttributes().getUsage()));
        open();
        // the screen works on the player's session
        assertEquals(session, DeviceAudioEffects.sessionOf(DeviceAudioEffects.live(Equalizer.class, null)));

        screen.get().findViewById(R.id.check_box__use_speaker_on_headphone).performClick();
        // awaitPlayer hands the command started by the click to the player service, which then
        // rebuilds its track with ringtone usage.
        awaitPlayer(() -> usage.get() == AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, usage.get());

        screen.get().findViewById(R.id.check_box__use_speaker_on_headphone).performClick();
        awaitPlayer(() -> usage.get() == AudioAttributes.USAGE_MEDIA);
        assertEquals(AudioAttributes.USAGE_MEDIA, usage.get());
    }

    @Test
    public void effectsSetBeforePlayingStayWhenThePlayerReportsItsSession() throws Exception
    {
        open();
        final SeekBar bassBoost = screen.get().findViewById(R.id.seek_bar__bass_boost);
        drag(bassBoost, 400);

        final int session = play();
        // the screen's bass boost joins the player's on its session
        PlayerTestRows.await(() -> DeviceAudioEffects.LIVE.stream()
                .filter(effect -> effect instanceof BassBoost && DeviceAudioEffects.sessionOf(effect) == session).count() == 2);
        // The bar still shows 400 after the screen moved to the player's session, so that move did
        // not reset it.
        assertEquals(400, bassBoost.getProgress());
    }

    @Test
    public void aSessionWithoutAnEqualizerShowsNoBands() throws Exception
    {
        play();
        open();
        // Set after open(), so the screen first shows bands from the player's session; the check
        // is that the next session shows none.
        DeviceAudioEffects.noEqualizer = true;

        // the player stops: the screen moves to a silent session of its own
        RadioChannelPlayerService.PlayerIntentBuilder.newPauseIntent(app).start();
        awaitPlayer(() -> band(0) == null);
        assertNull(band(0));
    }

    @Test
    public void leavingTheScreenUnregistersItFromThePlayer()
    {
        // as on a device, unbinding calls no onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        open();
        // Open screen registers exactly one callback with the player; leaving must remove it even
        // without onServiceDisconnected.
        assertEquals(1, clients(player.get()));
        leave();
        assertEquals(0, clients(player.get()));
    }

    /** The callbacks registered with a service. */
    static int clients(final Service service)
    {
        // Reads the service's private callbacks field, a RemoteCallbackList, by reflection.
        return ((RemoteCallbackList<?>) ReflectionHelpers.getField(service, "callbacks")).getRegisteredCallbackCount();
    }

    private void open()
    {
        AudioEffectsFragment.launch(app);
        // launch only records the activity start on the shadow; building from that intent and
        // running setup creates the screen.
        screen = Robolectric.buildActivity(DialogWhenLargeActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Waits until the first band row is bound, meaning the equalizer has loaded into the list.
        PlayerTestRows.await(() -> band(0) != null);
    }

    private void leave()
    {
        // The screen is taken through pause, stop and destroy in order, then runNextWrites flushes
        // the queued provider writes so the saved settings can be read.
        screen.pause().stop().destroy();
        PlayerTestRows.runNextWrites(app);
    }

    private SeekBar band(final int band)
    {
        // Null when no row is laid out at that position, as with a session that has no equalizer.
        final RecyclerView.ViewHolder row = ((RecyclerView) screen.get().findViewById(R.id.recycler__equalizer)).findViewHolderForAdapterPosition(band);
        return row == null ? null : row.itemView.findViewById(R.id.seek_bar__frequency);
    }

    /** What a user's drag does: the bar moves, and its listener hears it from the user. */
    private static void drag(final SeekBar bar, final int progress)
    {
        bar.setProgress(progress);
        // setProgress alone reports the change as not from the user; calling the listener again
        // with true is what a touch reports.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    // Takes band,level pairs: levels(0, 0, 1, 600) gives {0=0, 1=600}. An odd count of arguments
    // throws at bandLevels[i + 1].
    private static Map<Short, Short> levels(final int... bandLevels)
    {
        final Map<Short, Short> map = new HashMap<>();
        for (int i = 0; i < bandLevels.length; i += 2)
            map.put((short) bandLevels[i], (short) bandLevels[i + 1]);
        return map;
    }

    /** Plays a channel of the replacement server; returns the player's audio session. */
    private int play() throws Exception
    {
        // The channel row plus its URL row below give the player something to play.
        PlayerTestRows.insertChannel(app, ROCK, "Berlin Rock", 101L, "Berlin");
        final ContentValues url = new ContentValues();
        url.put("channel_id", ROCK);
        url.put("item_order", 0);
        // The stream is served as raw PCM by the replacement server under /stream/<channel
        // id>.pcm.
        url.put("url", ReplacementServer.start() + "/stream/" + ROCK + ".pcm");
        url.put("type", "audio/pcm");
        app.getContentResolver().insert(ProviderUris.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.ChannelUrls.class), url);

        RadioChannelPlayerService.PlayerIntentBuilder.newPlayIntent(app, ROCK).start();
        // Binding directly yields the IWakeLockService interface through which the session id is
        // read.
        final IWakeLockService service = IWakeLockService.WakeLockStub.asInterface(player.get().onBind(null));
        // Waits for a positive session id and also for the player's virtualizer on that session,
        // so its effects exist before returning.
        awaitPlayer(() -> session(service) > 0 && DeviceAudioEffects.live(Virtualizer.class, session(service)) != null);
        return session(service);
    }

    private static int session(final IWakeLockService service)
    {
        try
        {
            // Any exception from the call is rethrown unchecked, so lambdas can use this method.
            return service.getInt("AUDIO_SESSION_ID");
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Waits, handing the player service the commands started meanwhile. */
    private void awaitPlayer(final BooleanSupplier condition)
    {
        PlayerTestRows.await(() -> {
            // The shadow only records startService calls; this drains them, runs the player's
            // commands through onStartCommand, and drops the rest.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
                if (RadioChannelPlayerService.class.getName().equals(started.getComponent().getClassName()))
                    player.get().onStartCommand(started, 0, 1);
            return condition.getAsBoolean();
        });
    }
}
