/*
 * Every native ad is built as a NativeBannerAd from a layout key and an ad unit. createNativeAd is
 * the short form that fills in the unified layout and the default unit.
 */
package app.ads;

import android.content.Context;

import app.nativead.NativeAdLayoutIds;
import app.nativead.NativeBannerAd;

/**
 * Creates the native ads of the app.
 */
public final class NativeAds
{
    /**
     * A native ad in the unified layout on the default ad unit.
     */
    public static AdView createNativeAd(final Context context)
    {
        // The null text selects the default ad unit.
        return createNativeAdFor(context, new IdentifiedText(NativeAdLayoutIds.dl_ad_mob__025f9c20__ad_mob__native_ad__unified, null));
    }

    /**
     * A native ad in the layout (key) and on the ad unit (text, null for the default) of the config.
     */
    public static AdView createNativeAdFor(final Context context, final IdentifiedText config)
    {
        return new NativeBannerAd(context, config, null);
    }
}
