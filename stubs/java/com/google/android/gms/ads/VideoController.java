/*
 * Stand-in for the Google Mobile Ads SDK class of the same name (the ad service cannot be reached
 * here): only the members the app calls; no network.
 */
package com.google.android.gms.ads;

/**
 * Controls the video of a native ad and reports its lifecycle.
 */
public final class VideoController
{
    /**
     * The callbacks are stored but never called, so onVideoEnd never fires, unlike in the SDK.
     */
    private VideoLifecycleCallbacks callbacks;

    public void setVideoLifecycleCallbacks(final VideoLifecycleCallbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    public abstract static class VideoLifecycleCallbacks
    {
        public void onVideoEnd()
        {
        }
    }
}
