/*
 * Supplies one shared analytics tracker and sends screen-view hits through it. getTracker builds
 * the tracker on first use, but only when a boolean resource enables analytics and the tracking id
 * resource is non-empty; otherwise it returns null and sendScreenView does nothing. Every caller
 * shares the first tracker stored in the static atomic reference, and screens are named by an
 * AnalyticsScreen label.
 */
package app.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.radio.online.fm.am.internet.R;

import java.util.concurrent.atomic.AtomicReference;

public final class AnalyticsHelper {

    /**
     * Stays null until a tracker is built; a null result is never stored, so the resource checks
     * run again on each call while analytics is off.
     */
    private static final AtomicReference<Tracker> trackerRef =
            new AtomicReference<>();

    public static Tracker getTracker(Context context) {
        Tracker tracker = trackerRef.get();
        if (tracker != null)
            return tracker;
        if (!context.getResources().getBoolean(R.bool.google_analytics__enabled))
            return null;
        final String trackingId = context.getString(R.string.google_analytics__tracking_id);
        if (TextUtils.isEmpty(trackingId))
            return null;
        final GoogleAnalytics analytics =
                GoogleAnalytics.getInstance(context.getApplicationContext());
        tracker = analytics.newTracker(trackingId);
        // If another thread stored its tracker first, the one built here is dropped and the stored
        // one is returned, so every caller gets the same instance.
        if (trackerRef.compareAndSet(null, tracker))
            return tracker;
        return trackerRef.get();
    }

    public static void sendScreenView(Context context, AnalyticsScreen screen) {
        final Tracker tracker = getTracker(context);
        if (tracker == null)
            return;
        tracker.setScreenName(screen.label);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public enum AnalyticsScreen {
        HOME("Home"),
        APP_WIDGET_SETTINGS("App Widget Settings"),
        RADIO_REGIONS("Radio Regions"),
        RADIO_CHANNELS("Radio Channels"),
        FAVORITE_RADIO_CHANNELS("Favorite Radio Channels"),
        RADIO_CHANNEL_SEARCH("Radio Channel Search"),
        RADIO_PLAYER("Radio Player"),
        NEWS("News"),
        ;

        public final String label;

        AnalyticsScreen(String screenLabel) {
            this.label = screenLabel;
        }

    }

}
