/*
 * Stand-in for the Google Mobile Ads SDK class of the same name (the ad service cannot be reached
 * here): only the members the app calls; no network.
 */
package com.google.android.gms.ads;

/**
 * Why an ad load failed.
 */
public class LoadAdError
{
    private final int code;
    private final String message;

    public LoadAdError(final int code, final String message)
    {
        this.code = code;
        this.message = message;
    }

    public int getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        // The SDK prints a JSON text here, and this stub prints a plain pair.
        return "LoadAdError(" + code + ", " + message + ")";
    }
}
