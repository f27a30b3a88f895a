/*
 * Stand-in for the Google Mobile Ads SDK class of the same name (the ad service cannot be reached
 * here): only the members the app calls; no network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/**
 * Loads native ads. A load answers on the main thread: with a plain native ad whose text assets
 * are empty and which has no icon, media or rating, or with an invalid-request error when the ad
 * unit id is empty.
 */
public class AdLoader
{
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    AdLoader(final Builder builder)
    {
        adUnitId = builder.adUnitId;
        nativeAdListener = builder.nativeAdListener;
        adListener = builder.adListener;
    }

    /**
     * The request is ignored, and any nonempty ad unit id always succeeds, whereas an SDK load can
     * also fail, for example with no fill.
     */
    public void loadAd(final AdRequest request)
    {
        handler.post(() -> {
            if(TextUtils.isEmpty(adUnitId)) {
                if(adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id"));
                }
                return;
            }
            if(nativeAdListener != null) {
                nativeAdListener.onNativeAdLoaded(new NativeAd("", "", ""));
            }
            if(adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    public static class Builder
    {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;

        /**
         * The context is not kept or used in this stub.
         */
        public Builder(final Context context, final String adUnitId)
        {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(final NativeAd.OnNativeAdLoadedListener listener)
        {
            nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(final AdListener listener)
        {
            adListener = listener;
            return this;
        }

        /**
         * The options are dropped here, while the SDK applies them to the ads it loads.
         */
        public Builder withNativeAdOptions(final NativeAdOptions options)
        {
            return this;
        }

        public AdLoader build()
        {
            return new AdLoader(this);
        }
    }
}
