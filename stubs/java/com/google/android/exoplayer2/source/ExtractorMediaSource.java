/*
 * Stand-in for ExoPlayer 2.11's class ExtractorMediaSource
 * (com.google.android.exoplayer2.source.ExtractorMediaSource): a progressive stream read through
 * the given data source factory. The extractors factory and the legacy event listener are
 * accepted and not used; the stand-in player reads 16-bit PCM itself.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource extends BaseMediaSource
{
    @Deprecated
    public interface EventListener
    {
    }

    @Deprecated
    public ExtractorMediaSource( final Uri uri, final DataSource.Factory dataSourceFactory, final ExtractorsFactory extractorsFactory, @Nullable final Handler eventHandler, @Nullable final EventListener eventListener )
    {
        super( uri, dataSourceFactory );
    }
}
