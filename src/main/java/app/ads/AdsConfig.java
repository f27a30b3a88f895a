/*
 * Central ad settings: a boolean resource turns ads on or off for the build, AdUnit holds the
 * native unit that AnalyticsConfig falls back to, and createRequest builds the request for each
 * load.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.radio.online.fm.am.internet.R;

/**
 * Whether ads are shown, the ad units, and the request every ad load sends.
 */
public final class AdsConfig
{
    public static final class AdUnit
    {
        public final String nativeAdUnitId;

        AdUnit(final String nativeAdUnitId)
        {
            this.nativeAdUnitId = nativeAdUnitId;
        }
    }

    public static final AdUnit adUnit = new AdUnit("ca-app-pub-0000000000000000/0000000000");

    public static boolean isAdEnabled(final Context context)
    {
        // Read from resources on each call, so resource qualifiers can give different builds or
        // configurations different values.
        return context.getResources().getBoolean(R.bool.ads__enabled);
    }

    public static AdRequest createRequest(final Context context)
    {
        return new AdRequest.Builder().build();
    }
}
