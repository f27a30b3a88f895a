/*
 * Stand-in for ExoPlayer 2.11's class BaseMediaSource
 * (com.google.android.exoplayer2.source.BaseMediaSource): keeps the media URI, the data source
 * factory and the event listeners. getUri, getDataSourceFactory and
 * dispatchDownstreamFormatChanged are the stand-in's own entry points for its player.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseMediaSource implements MediaSource
{
    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final CopyOnWriteArrayList<Pair<Handler, MediaSourceEventListener>> eventListeners = new CopyOnWriteArrayList<>();

    protected BaseMediaSource( final Uri uri, final DataSource.Factory dataSourceFactory )
    {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public final void addEventListener( final Handler handler, final MediaSourceEventListener eventListener )
    {
        eventListeners.add( Pair.create( handler, eventListener ) );
    }

    public final Uri getUri()
    {
        return uri;
    }

    public final DataSource.Factory getDataSourceFactory()
    {
        return dataSourceFactory;
    }

    /** Tells each listener, on its handler, the format of the audio about to be rendered. */
    public final void dispatchDownstreamFormatChanged( final Format format )
    {
        // The period uid is the URI itself and the window index is always 0, since no timeline is
        // built.
        final MediaPeriodId mediaPeriodId = new MediaPeriodId( uri );
        final MediaSourceEventListener.MediaLoadData mediaLoadData = new MediaSourceEventListener.MediaLoadData( C.DATA_TYPE_MEDIA, C.TRACK_TYPE_AUDIO, format, C.SELECTION_REASON_UNKNOWN, null, 0L, C.TIME_UNSET );
        for( final Pair<Handler, MediaSourceEventListener> listener : eventListeners )
            listener.first.post( () -> listener.second.onDownstreamFormatChanged( 0, mediaPeriodId, mediaLoadData ) );
    }
}
