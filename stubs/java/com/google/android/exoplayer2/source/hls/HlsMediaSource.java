/*
 * Stand-in for ExoPlayer 2.11's class HlsMediaSource
 * (com.google.android.exoplayer2.source.hls.HlsMediaSource). No playlist is parsed: the URI is
 * read like a progressive stream.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource extends BaseMediaSource
{
    private HlsMediaSource( final Uri uri, final DataSource.Factory dataSourceFactory )
    {
        super( uri, dataSourceFactory );
    }

    public static final class Factory
    {
        private final DataSource.Factory dataSourceFactory;

        public Factory( final DataSource.Factory dataSourceFactory )
        {
            this.dataSourceFactory = dataSourceFactory;
        }

        public HlsMediaSource createMediaSource( final Uri uri )
        {
            return new HlsMediaSource( uri, dataSourceFactory );
        }
    }
}
