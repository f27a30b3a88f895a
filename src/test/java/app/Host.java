/*
 * Test helper that takes on the Android host's part of binding. It creates services through
 * Robolectric and registers each service's binder for intents aimed at its class, so a screen's
 * bindService reaches a real instance. Callers keep the returned controllers to drive the
 * services' later lifecycle calls. It also searches fragment trees.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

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
            // create() runs onCreate before onBind is asked for the binder.
            final ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
            // The map is keyed by class name so the component class name of a later intent can
            // find the controller, as StartExample.settle does.
            services.put(type.getName(), controller);
            // per intent: the plain setter sets one binder for every bind, so the last service would win
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                    new ComponentName(app, type), controller.get().onBind(new Intent(app, type)));
        }
        return services;
    }

    /** The first fragment of the type in the manager or its children's managers. */
    public static Fragment find(FragmentManager manager, Class<? extends Fragment> type)
    {
        // The search is depth first: a fragment is checked before its children, and its children
        // before its later siblings. The result is null when nothing matches.
        for (Fragment fragment : manager.getFragments())
        {
            if (type.isInstance(fragment)) return fragment;
            final Fragment child = find(fragment.getChildFragmentManager(), type);
            if (child != null) return child;
        }
        return null;
    }
}
