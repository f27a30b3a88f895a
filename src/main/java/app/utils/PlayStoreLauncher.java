/*
 * Opens the app's store page with an ACTION_VIEW intent; returns true once startActivity returns,
 * or logs the exception and returns false.
 */
package app.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class PlayStoreLauncher {

    public static boolean openPlayStore(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(StoreUrls.PLAY_STORE_URL)));
            return true;
        } catch (Throwable e) {
            Log.e("PlayStore", e.getMessage(), e);
        }
        return false;
    }

}
