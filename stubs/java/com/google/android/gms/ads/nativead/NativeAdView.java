/*
 * Stand-in for the Google Mobile Ads SDK class of the same name (the ad service cannot be reached
 * here): only the members the app calls; no network.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The root view of a native ad layout: it is told which of its views shows which asset, and then
 * the ad they show.
 */
public final class NativeAdView extends FrameLayout
{
    private NativeAd nativeAd;

    public NativeAdView(final Context context)
    {
        super(context);
    }

    public NativeAdView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * These setters drop their view in this stub, while the SDK registers each one to show its
     * asset and count clicks.
     */
    public void setHeadlineView(final View view)
    {
    }

    public void setBodyView(final View view)
    {
    }

    public void setCallToActionView(final View view)
    {
    }

    public void setAdvertiserView(final View view)
    {
    }

    public void setStoreView(final View view)
    {
    }

    public void setPriceView(final View view)
    {
    }

    public void setIconView(final View view)
    {
    }

    public void setStarRatingView(final View view)
    {
    }

    public void setNativeAd(final NativeAd ad)
    {
        nativeAd = ad;
    }
}
