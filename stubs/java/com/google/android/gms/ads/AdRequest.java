/*
 * Stand-in for the Google Mobile Ads SDK class of the same name (the ad service cannot be reached
 * here): only the members the app calls; no network.
 */
package com.google.android.gms.ads;

/**
 * The parameters of one ad load; the stand-in needs none.
 */
public class AdRequest
{
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    AdRequest()
    {
    }

    public static class Builder
    {
        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
