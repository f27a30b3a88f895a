package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/** The host's part that Robolectric leaves out: it creates the services that screens bind, as Android would. */
public final class Host
{
    private Host()
    {
    }

    /** Creates the services and hands their binders to bindService; returns them by class name. */
    @SafeVarargs
    public static Map<String, ServiceController<? extends Service>> createBoundServices(Class<? extends Service>... types)
    {
        final Application app = RuntimeEnvironment.getApplication();
        final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        for (Class<? extends Service> type : types)
        {
            final ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
            // per intent: the plain setter sets one binder for every bind, so the last service would win
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                    new ComponentName(app, type), controller.get().onBind(new Intent(app, type)));
        }
        return services;
    }
}
