/*
 * Runs a Runnable, returning null on success or the caught Throwable after logging it, so callers
 * never see it thrown.
 */
package app.utils;

import android.util.Log;

public final class SafeRunner {

    public static Throwable runSafely(Runnable runnable) {
        try {
            runnable.run();
            return null;
        } catch (Throwable e) {
            Log.e("APP::worldRadio#37-1.2.10", e.getMessage(), e);
            return e;
        }
    }

}
