/*
 * Checks that a BarVisualizer takes raw audio buffers sent as in-app broadcasts while it is
 * attached, and ignores them once it is detached. Each test builds an activity, shows the
 * visualizer, sends a buffer through the helper below, and reads the visualizer's waveform field.
 */
package app.eltezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import broadcast.internal.BroadcastHelper;

@RunWith(RobolectricTestRunner.class)
public class BaseVisualizerTest
{
    private static void broadcast(final Activity activity, final short[] buffer)
    {
        BroadcastHelper.sendInternalBroadcast(activity, new Intent(BaseVisualizer.ACTION_RAW_AUDIO_BUFFER).putExtra(BaseVisualizer.ACTION_RAW_AUDIO_BUFFER, buffer));
        // Idling the main looper delivers the broadcast before the caller asserts; without it the
        // receiver would not have run yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void attachedVisualizerTakesBroadcastWaveform()
    {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final BarVisualizer visualizer = new BarVisualizer(activity);
        activity.setContentView(visualizer);
        final short[] buffer = {100, -200, 300, 32767};

        broadcast(activity, buffer);

        assertArrayEquals(buffer, visualizer.waveform);
    }

    @Test
    public void detachedVisualizerStopsListening()
    {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final BarVisualizer visualizer = new BarVisualizer(activity);
        activity.setContentView(visualizer);
        // Replacing the content view detaches the visualizer, so the buffer sent next must leave
        // waveform null.
        activity.setContentView(new android.view.View(activity));

        broadcast(activity, new short[]{1, 2, 3});

        assertNull(visualizer.waveform);
    }
}
