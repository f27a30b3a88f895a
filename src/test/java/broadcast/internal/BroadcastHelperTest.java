/*
 * Checks that an internal action sent through BroadcastHelper reaches this app's receiver but not
 * one registered by another installed package. It also checks that a plain broadcast from that
 * package does not reach the internal receiver. Robolectric installs the other package and gives
 * it a context of its own.
 */
package broadcast.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BroadcastHelperTest
{
    private static final String ACTION = "test.INTERNAL_ACTION";

    /**
     * Returns a receiver that appends each received action to the given list.
     */
    private static BroadcastReceiver recorder(final List<String> got)
    {
        return new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                got.add(intent.getAction());
            }
        };
    }

    /**
     * The app holds the internal permission; another installed app does not.
     */
    @Test
    public void internalBroadcastReachesOnlyInternalReceivers() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        final PackageInfo otherApp = new PackageInfo();
        otherApp.packageName = "test.other.app";
        // The package is installed with no requested permissions.
        shadowOf(app.getPackageManager()).installPackage(otherApp);
        final Context other = app.createPackageContext(otherApp.packageName, 0);

        final List<String> internal = new ArrayList<>();
        final List<String> outsider = new ArrayList<>();
        BroadcastHelper.registerInternalReceiver(app, recorder(internal), BroadcastHelper.createFilter(null, ACTION));
        // Exported, so only the internal restriction can keep the internal action away from it.
        other.registerReceiver(recorder(outsider), new IntentFilter(ACTION), Context.RECEIVER_EXPORTED);

        BroadcastHelper.sendInternalAction(app, ACTION);
        ShadowLooper.idleMainLooper();
        assertEquals(1, internal.size());
        // The internal send reached this app's receiver once and the other package's receiver not
        // at all.
        assertEquals(0, outsider.size());

        // a sender without the permission does not reach the internal receiver
        other.sendBroadcast(new Intent(ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(1, internal.size());
        // The outsider's own broadcast reaches its own receiver but leaves the internal count at
        // 1.
        assertEquals(1, outsider.size());
    }
}
