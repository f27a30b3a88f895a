/*
 * Stand-in for the Google Mobile Ads SDK class of the same name (the ad service cannot be reached
 * here): only the members the app calls; no network.
 */
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;

/**
 * A loaded native ad: its assets (null when the ad has none).
 */
public class NativeAd
{
    private final String headline;
    private final String body;
    private final String callToAction;
    private boolean destroyed;

    /**
     * The SDK's NativeAd is abstract and comes only from a load, while this stub has a plain
     * constructor for the three texts.
     */
    public NativeAd(final String headline, final String body, final String callToAction)
    {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
    }

    public String getHeadline()
    {
        return destroyed ? null : headline;
    }

    public String getBody()
    {
        return destroyed ? null : body;
    }

    public String getCallToAction()
    {
        return destroyed ? null : callToAction;
    }

    /**
     * This and the asset getters below always return null in this stub, whatever the ad holds.
     */
    public Image getIcon()
    {
        return null;
    }

    public String getAdvertiser()
    {
        return null;
    }

    public String getStore()
    {
        return null;
    }

    public Double getStarRating()
    {
        return null;
    }

    public String getPrice()
    {
        return null;
    }

    public MediaContent getMediaContent()
    {
        return null;
    }

    public void destroy()
    {
        destroyed = true;
    }

    public interface OnNativeAdLoadedListener
    {
        void onNativeAdLoaded(NativeAd ad);
    }

    public abstract static class Image
    {
        public abstract Drawable getDrawable();
    }
}
