/*
 * Drives the channel player panel inside an ActivityWithFragments host under Robolectric, with
 * channel 5 and its region stored through PlayerTestRows and the real player service bound. The
 * tests then check what the panel shows, what a favourite tap writes, that removing the panel
 * drops its registration with the service, and that a past stop time is refused. Setup must bind
 * the service before the activity is built. It must also wait for the channel name, because the
 * panel reads its row on a worker thread. Each test reads the view through the text helper.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.radio.online.fm.am.internet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import d.fad7.ActivityWithFragments;
import d.sp.ProviderUris;

@RunWith(RobolectricTestRunner.class)
public class ChannelPlayerFragmentTest
{
    /**
     * Robolectric's application for the current test. It binds the service and is used to read
     * started services and the provider.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private FragmentActivity activity;
    private ChannelPlayerFragment panel;
    private RadioChannelPlayerService service;

    @Before
    public void showPanelOfChannel5()
    {
        // the panel binds the player service: hand it the real service's binder
        service = Robolectric.buildService(RadioChannelPlayerService.class).create().get();
        // Registered before the activity is built, so the panel's bind call is answered with this
        // binder. Without it the bind would get no service, and clients(service) could not count
        // the panel.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioChannelPlayerService.class),
                service.onBind(new Intent(app, RadioChannelPlayerService.class)));
        PlayerTestRows.insertChannel(app, 5, "Jazz FM", 3, "Lyon");
        final Bundle args = new Bundle();
        args.putLong(ChannelPlayerFragment.CHANNEL_ID_EXTRA, 5L);
        final Intent intent = new ActivityWithFragments.ActivityBuilder(app, ActivityWithFragments.class)
                .setFragment(ChannelPlayerFragment.class, args).build();
        // setup() takes the activity through create, start and resume, so the fragment's view
        // already exists when findFragmentById runs below.
        activity = Robolectric.buildActivity(ActivityWithFragments.class, intent).setup().get();
        panel = (ChannelPlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fad7_f5f48ccd__fragment_container);
        // The panel's row query finishes off the main thread, so this polls until the name shows.
        // Every test below relies on the loaded view.
        PlayerTestRows.await(() -> "Jazz FM".contentEquals(text(R.id.text__radio_channel__display_name)));
    }

    private CharSequence text(final int id)
    {
        // requireView throws when the panel has no view, so this helper only works while the panel
        // is added.
        return ((TextView) panel.requireView().findViewById(id)).getText();
    }

    @Test
    public void panelShowsTheChannelWithItsRegionAndIdleState()
    {
        assertEquals("Jazz FM", text(R.id.text__radio_channel__display_name).toString());
        assertEquals("Lyon", text(R.id.text__radio_channel__region_name).toString());
        assertEquals(View.GONE, panel.requireView().findViewById(R.id.text__info).getVisibility());
        // idle player: no status, and the stop time can't be set
        assertEquals("", text(R.id.text__status).toString());
        assertFalse(panel.requireView().findViewById(R.id.image__stop_time).isEnabled());
    }

    @Test
    public void favouriteTapStoresTheFlagAndAsksForARatingOnce()
    {
        panel.requireView().findViewById(R.id.image__favorite).performClick();
        // The tap hands its update to CPOExecutor as a started service. Running that batch here is
        // what makes the favourite column readable below.
        PlayerTestRows.runNextWrites(app);

        try(Cursor row = app.getContentResolver().query(ProviderUris.getContentUri(app, RadioChannelsProvider.class,
                RadioChannelsProvider.RadioChannels.class), new String[]{"favorite"}, "channel_id = 5", null, null)) {
            row.moveToFirst();
            assertEquals(1, row.getInt(0));
        }
        // A fresh RatingFragment is made only to ask for the tag the dialog is shown under.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(new RatingFragment().getFragmentTag()));
    }

    @Test
    public void closingThePanelUnregistersItFromThePlayer()
    {
        // as on a device, unbinding calls no onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // One client before removal: the panel itself, registered when it bound.
        assertEquals(1, AudioEffectsFragmentTest.clients(service));
        activity.getSupportFragmentManager().beginTransaction().remove(panel).commitNow();
        assertEquals(0, AudioEffectsFragmentTest.clients(service));
    }

    @Test
    public void aStopTimeNotInTheFutureIsRefused()
    {
        // a picker that was never shown gives time 0, long past
        panel.onDialogResult(new TimePickerDialogFragment(), "_be22c966_97e8_41df_97d4_5da7afa27fdf.PICK_STOP_TIME",
                Message.obtain(null, -3));
        // Idling the main looper lets the toast and any started service post before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.msg__pick_a_time_in_future), ShadowToast.getTextOfLatestToast());
        // Drains every started service, so a command carrying a stop time fails the test whatever
        // its place in the queue.
        for(Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(started.hasExtra(RadioChannelPlayerService.EXTRA_STOP_TIME));
        }
    }
}
