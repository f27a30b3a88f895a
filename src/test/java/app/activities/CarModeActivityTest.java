/*
 * Tests the car mode screen against a real RadioChannelPlayerService whose binder Host registers
 * for binding. The data is a Lyon region and two channels written through PlayerTestRows, with a
 * stream URL on the replacement server for channel 5 only. Commands the screen sends are read from
 * Robolectric's recorded service starts and handed to player.onStartCommand by hand. The screen's
 * state is awaited through its title and the resource id that its play/pause icon was created
 * from. One test checks that a destroyed screen keeps its last icon after the player pauses.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.radio.online.fm.am.internet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


import app.Host;
import app.ReplacementServer;
import app.fragments.PlayerTestRows;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CarModeActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service instance the screens bind; the tests also drive it directly.
     */
    private RadioChannelPlayerService player;
    /**
     * The screen that text and icon read; one test points it back at a destroyed screen.
     */
    private CarModeActivity screen;

    @Before
    public void channelsOfLyon() throws Exception
    {
        final String server = ReplacementServer.start();
        player = (RadioChannelPlayerService) Host.createBoundServices(RadioChannelPlayerService.class)
                .get(RadioChannelPlayerService.class.getName()).get();
        PlayerTestRows.insert(app, RadioChannelsProvider.Regions.class, "_id", 3, "display_name", "Lyon");
        // Channel 5 has listens and channel 6 is a favourite, so the default list and the
        // favourites list each show a different channel.
        PlayerTestRows.insert(app, RadioChannelsProvider.RadioChannels.class, "channel_id", 5, "display_name", "Jazz FM", "region_id", 3, "listened_times", 4);
        PlayerTestRows.insert(app, RadioChannelsProvider.RadioChannels.class, "channel_id", 6, "display_name", "Rock FM", "region_id", 3, "favorite", 1);
        // Only channel 5 gets a stream URL, served by the replacement server.
        PlayerTestRows.insert(app, RadioChannelsProvider.ChannelUrls.class, "channel_id", 5, "url", server + "/stream/5.pcm", "item_order", 0);
    }

    @Test
    public void showsThePlayingChannelAndItsPlayPauseButtonPausesIt()
    {
        // The play intent goes straight to the service, since Robolectric only records starts.
        player.onStartCommand(RadioChannelPlayerService.PlayerIntentBuilder.newPlayIntent(app, 5L).build(), 0, 1);
        screen = Robolectric.buildActivity(CarModeActivity.class).setup().get();
        // The screen learns the player's state asynchronously, so the test waits for both the
        // title and the pause icon.
        PlayerTestRows.await(() -> "Jazz FM".contentEquals(text(R.id.text__title)) && icon() == R.drawable.activity__car_mode__ic__pause);
        assertEquals("Jazz FM", text(R.id.text__title).toString());

        Intent pause = tapPlayPause();
        // While the channel plays, the button sends pause.
        assertEquals(RadioChannelPlayerService.ACTION_PAUSE, pause.getAction());
        player.onStartCommand(pause, 0, 2);
        PlayerTestRows.await(() -> icon() == R.drawable.activity__car_mode__ic__play);
        assertEquals(R.drawable.activity__car_mode__ic__play, icon());

        // paused: the same button plays the channel shown again
        Intent play = tapPlayPause();
        assertEquals(RadioChannelPlayerService.ACTION_PLAY, play.getAction());
        assertEquals(5L, play.getLongExtra(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1L));
    }

    @Test
    public void aClosedScreenNoLongerFollowsThePlayer()
    {
        // as on Android, unbinding calls no onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        player.onStartCommand(RadioChannelPlayerService.PlayerIntentBuilder.newPlayIntent(app, 5L).build(), 0, 1);
        // The controller is kept so this screen can be destroyed later.
        final ActivityController<CarModeActivity> closing = Robolectric.buildActivity(CarModeActivity.class).setup();
        screen = closing.get();
        PlayerTestRows.await(() -> icon() == R.drawable.activity__car_mode__ic__pause);
        // Destroying the screen unbinds it; the activity is kept for the last check.
        final CarModeActivity closed = closing.pause().stop().destroy().get();
        // an open screen shows when the pause has reached the player's clients
        screen = Robolectric.buildActivity(CarModeActivity.class).setup().get();
        PlayerTestRows.await(() -> icon() == R.drawable.activity__car_mode__ic__pause);
        // The pause goes to the player directly rather than through a screen.
        player.onStartCommand(RadioChannelPlayerService.PlayerIntentBuilder.newPauseIntent(app).build(), 0, 2);
        PlayerTestRows.await(() -> icon() == R.drawable.activity__car_mode__ic__play);
        screen = closed;
        // The destroyed screen still shows pause, so the player's state change did not reach it.
        assertEquals(R.drawable.activity__car_mode__ic__pause, icon());
    }

    @Test
    public void theFavouritesButtonListsTheFavourites()
    {
        screen = Robolectric.buildActivity(CarModeActivity.class).setup().get();
        final RecyclerView list = screen.findViewById(R.id.recycler);
        // most listened first
        PlayerTestRows.await(() -> list.getChildCount() == 1);
        assertEquals("Jazz FM", ((TextView) list.getChildAt(0).findViewById(R.id.text__title)).getText().toString());

        screen.findViewById(R.id.cmd__favorites).performClick();
        // The list swaps its rows asynchronously, so the test waits until its one row is Rock FM.
        PlayerTestRows.await(() -> list.getChildCount() == 1 && "Rock FM".contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.text__title)).getText()));
        assertEquals("Rock FM", ((TextView) list.getChildAt(0).findViewById(R.id.text__title)).getText().toString());
        // The group heading shows the same text as the favourites button.
        assertEquals(text(R.id.cmd__favorites), text(R.id.text__channel_group));
    }

    /** The player command the button starts (the app's other service starts are dropped). */
    private Intent tapPlayPause()
    {
        // Clearing first makes the next recorded start the button's command.
        shadowOf(app).clearStartedServices();
        screen.findViewById(R.id.cmd__play_pause).performClick();
        return shadowOf(app).getNextStartedService();
    }

    private CharSequence text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText();
    }

    private int icon()
    {
        // getCreatedFromResId names the drawable resource the ImageView shows, which is compared
        // with the play and pause icons.
        return shadowOf(((ImageView) screen.findViewById(R.id.image__play_pause)).getDrawable()).getCreatedFromResId();
    }
}
