/*
 * Stand-in for the Google Mobile Ads SDK class of the same name (the ad service cannot be reached
 * here): only the members the app calls; no network.
 */
package com.google.android.gms.ads.nativead;

/**
 * Options of a native ad load.
 */
public final class NativeAdOptions
{
    public static final int ADCHOICES_TOP_RIGHT = 1;

    private final int adChoicesPlacement;

    NativeAdOptions(final int adChoicesPlacement)
    {
        this.adChoicesPlacement = adChoicesPlacement;
    }

    public static final class Builder
    {
        private int adChoicesPlacement = ADCHOICES_TOP_RIGHT;

        public Builder setAdChoicesPlacement(final int placement)
        {
            adChoicesPlacement = placement;
            return this;
        }

        public NativeAdOptions build()
        {
            return new NativeAdOptions(adChoicesPlacement);
        }
    }
}
