/*
 * Looks up a provider class's manifest authority through the package manager once, then caches it
 * by class name in a concurrent map. Later calls from any thread skip the lookup.
 */
package d.sp;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The authority of a provider class is the one its manifest entry declares (the first one when
 * several are given).
 */
public final class ProviderAuthorities {

    private static final Map<String, String> authorities = new ConcurrentHashMap<>();

    private ProviderAuthorities() {
    }

    public static String getAuthority(Context context, Class<? extends ContentProvider> providerClass) {
        String authority = authorities.get(providerClass.getName());
        if (authority != null) {
            return authority;
        }
        try {
            final ProviderInfo info = context.getPackageManager()
                    .getProviderInfo(new ComponentName(context, providerClass), 0);
            // Several authorities are separated by semicolons, so "a.b;a.c" gives "a.b".
            authority = info.authority.split(";")[0];
        } catch (PackageManager.NameNotFoundException e) {
            // A class with no provider entry in the manifest fails with an unchecked exception
            // instead of the checked NameNotFoundException.
            throw new IllegalArgumentException("No provider in the manifest: " + providerClass.getName(), e);
        }
        // Two threads that miss the cache at once both look the authority up and store the same
        // value.
        authorities.put(providerClass.getName(), authority);
        return authority;
    }
}
