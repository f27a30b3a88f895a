/*
 * Stand-in for the Google Mobile Ads SDK class of the same name (the ad service cannot be reached
 * here): only the members the app calls; no network.
 */
package com.google.android.gms.ads;

/**
 * Receives the events of an ad load.
 */
public abstract class AdListener
{
    public void onAdClicked()
    {
    }

    public void onAdFailedToLoad(final LoadAdError error)
    {
    }

    public void onAdLoaded()
    {
    }
}
