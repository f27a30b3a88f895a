/*
 * Stand-in for ExoPlayer 2.11's class FrameworkMediaCrypto
 * (com.google.android.exoplayer2.drm.FrameworkMediaCrypto): only the type is used.
 */
package com.google.android.exoplayer2.drm;

public final class FrameworkMediaCrypto
{
    /**
     * The private constructor allows no instance, whereas the library's constructor is public.
     */
    private FrameworkMediaCrypto()
    {
    }
}
