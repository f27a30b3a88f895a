/*
 * Stand-in for the Google Mobile Ads SDK class of the same name (the ad service cannot be reached
 * here): only the members the app calls; no network.
 */
package com.google.android.gms.ads;

/**
 * The media (image or video) of a native ad.
 */
public interface MediaContent
{
    VideoController getVideoController();
}
