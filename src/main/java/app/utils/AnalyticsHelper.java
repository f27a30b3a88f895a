package app.utils;

import android.content.Context;
import android.text.TextUtils;

import com.radio.online.fm.am.internet.R;

import java.util.concurrent.atomic.AtomicReference;

public final class AnalyticsHelper {

    private static final AtomicReference<com.google.android.gms.analytics.f_2> trackerRef =
            new AtomicReference<>();

    /**
     * Returns null when analytics is disabled or the tracking id is empty, so callers must check.
     * Once a tracker is cached, the resources are not checked again.
     */
    public static com.google.android.gms.analytics.f_2 getTracker(Context context) {
        com.google.android.gms.analytics.f_2 tracker = trackerRef.get();
        if (tracker != null)
            return tracker;
        if (!context.getResources().getBoolean(R.bool.google_analytics__enabled))
            return null;
        final String trackingId = context.getString(R.string.google_analytics__tracking_id);
        if (TextUtils.isEmpty(trackingId))
            return null;
        final com.google.android.gms.analytics.b_2 analytics =
                com.google.android.gms.analytics.b_2.a(context.getApplicationContext());
        tracker = analytics.b(trackingId);
        // Two threads may both build a tracker. Only the first one stored is kept and returned to
        // both.
        if (trackerRef.compareAndSet(null, tracker))
            return tracker;
        return trackerRef.get();
    }

    public static void sendScreenView(Context context, AnalyticsScreen screen) {
        final com.google.android.gms.analytics.f_2 tracker = getTracker(context);
        // With no tracker, the screen view is skipped silently.
        if (tracker == null)
            return;
        tracker.h(screen.label);
        tracker.a(new com.google.android.gms.analytics.d_2().a());
    }

    /**
     * Changing a label changes the screen name the tracker receives.
     */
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
