/*
 * Stand-in for ExoPlayer 2.11's class DataSpec (com.google.android.exoplayer2.upstream.DataSpec):
 * what to open, reduced to the URI.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec
{
    public final Uri uri;

    public DataSpec( final Uri uri )
    {
        this.uri = uri;
    }
}
