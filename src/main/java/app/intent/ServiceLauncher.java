/*
 * Launches a Service through IntentBuilder, either from a Service class or from a ready intent,
 * and delegates PendingIntent building, plain start and foreground start to the inherited
 * service-specific methods.
 */
package app.intent;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ServiceLauncher extends IntentBuilder {

    public ServiceLauncher(Context context, Class<? extends Service> otherClass) {
        this(context, new Intent(context, otherClass));
    }

    public ServiceLauncher(Context context, Intent intent) {
        super(context, intent);
    }

    public PendingIntent buildPendingIntent(int requestCode, int flags) {
        return buildServicePendingIntent(requestCode, flags);
    }

    public ComponentName start() {
        return startService();
    }
    public ComponentName startForeground() {
        return startForegroundService();
    }

}
