/*
 * Raises the given audio stream to its maximum volume with no UI flags; failures are logged by
 * SafeRunner rather than thrown.
 */
package app.utils;

import android.content.Context;
import android.media.AudioManager;

public final class AudioUtils {

    public static void setStreamVolumeToMax(Context context, int streamId) {
        SafeRunner.runSafely(() -> {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            am.setStreamVolume(streamId, am.getStreamMaxVolume(streamId), 0);
        });
    }

}
