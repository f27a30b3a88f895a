/*
 * Groups the icons and tap action that the downloader uses for each message notification.
 */
package app.app_messages;

import android.app.PendingIntent;

public final class NotificationOptions {
    /**
     * The downloader passes this to setSmallIcon, while iconResId is decoded into the large icon
     * bitmap.
     */
    public final int titleResId;
    public final int iconResId;
    public final PendingIntent contentIntent;

    public NotificationOptions(int titleResId, int iconResId,
                               PendingIntent contentIntent) {
        this.titleResId = titleResId;
        this.iconResId = iconResId;
        this.contentIntent = contentIntent;
    }
}
