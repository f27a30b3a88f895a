/*
 * Sends and receives broadcasts confined to the app by a package-specific permission.
 * sendInternalBroadcast limits delivery to the app's own package and to receivers holding the
 * permission. registerInternalReceiver accepts only broadcasts from senders holding it. Both sides
 * must therefore use getReceiverPermission from the same package.
 */
package broadcast.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

public final class BroadcastHelper
{
    // Permission name guarding the app-internal broadcasts
    public static final String getReceiverPermission(Context context)
    {
        // Prefixing the package name gives each app package its own permission name.
        return context.getPackageName() + ".GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST";
    }

    public static Intent registerInternalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, Handler schedulerHandler)
    {
        return context.registerReceiver(receiver, filter, getReceiverPermission(context), schedulerHandler);
    }

    public static Intent registerInternalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter)
    {
        // A null handler makes onReceive run on the main thread.
        return registerInternalReceiver(context, receiver, filter, null);
    }

    public static IntentFilter createFilter(String[] categories, String... actions)
    {
        IntentFilter filter = new IntentFilter();
        if (categories != null) for (String category : categories) filter.addCategory(category);
        for (String action : actions) filter.addAction(action);
        return filter;
    }

    public static void sendInternalBroadcast(Context context, Intent intent)
    {
        try
        {
            // setPackage changes the caller's intent in place. Errors are logged, never thrown.
            context.sendBroadcast(intent.setPackage(context.getPackageName()), getReceiverPermission(context));
        }
        catch (Throwable anyError)
        {
            Log.e("GI3_E97F0800_0.1.1", anyError.getMessage(), anyError);
        }
    }

    public static void sendInternalAction(Context context, String action)
    {
        sendInternalBroadcast(context, new Intent(action));
    }
}
