/*
 * Stand-in for ExoPlayer 2.11's interface MediaSourceEventListener
 * (com.google.android.exoplayer2.source.MediaSourceEventListener). As in the library every method
 * has a no-op default. The stand-in reports onDownstreamFormatChanged only; it makes no load
 * events, so LoadEventInfo is never created here.
 */
package com.google.android.exoplayer2.source;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;

import java.io.IOException;

public interface MediaSourceEventListener
{
    /**
     * It has no fields, while the library's class carries the data spec, URI, timing and byte
     * counts of a load.
     */
    final class LoadEventInfo
    {
        private LoadEventInfo()
        {
        }
    }

    final class MediaLoadData
    {
        public final int dataType;
        public final int trackType;
        @Nullable
        public final Format trackFormat;
        public final int trackSelectionReason;
        @Nullable
        public final Object trackSelectionData;
        public final long mediaStartTimeMs;
        public final long mediaEndTimeMs;

        public MediaLoadData( final int dataType, final int trackType, @Nullable final Format trackFormat, final int trackSelectionReason, @Nullable final Object trackSelectionData, final long mediaStartTimeMs, final long mediaEndTimeMs )
        {
            this.dataType = dataType;
            this.trackType = trackType;
            this.trackFormat = trackFormat;
            this.trackSelectionReason = trackSelectionReason;
            this.trackSelectionData = trackSelectionData;
            this.mediaStartTimeMs = mediaStartTimeMs;
            this.mediaEndTimeMs = mediaEndTimeMs;
        }
    }

    default void onMediaPeriodCreated( final int windowIndex, final MediaSource.MediaPeriodId mediaPeriodId )
    {
    }

    default void onMediaPeriodReleased( final int windowIndex, final MediaSource.MediaPeriodId mediaPeriodId )
    {
    }

    default void onLoadStarted( final int windowIndex, @Nullable final MediaSource.MediaPeriodId mediaPeriodId, final LoadEventInfo loadEventInfo, final MediaLoadData mediaLoadData )
    {
    }

    default void onLoadCompleted( final int windowIndex, @Nullable final MediaSource.MediaPeriodId mediaPeriodId, final LoadEventInfo loadEventInfo, final MediaLoadData mediaLoadData )
    {
    }

    default void onLoadCanceled( final int windowIndex, @Nullable final MediaSource.MediaPeriodId mediaPeriodId, final LoadEventInfo loadEventInfo, final MediaLoadData mediaLoadData )
    {
    }

    default void onLoadError( final int windowIndex, @Nullable final MediaSource.MediaPeriodId mediaPeriodId, final LoadEventInfo loadEventInfo, final MediaLoadData mediaLoadData, final IOException error, final boolean wasCanceled )
    {
    }

    default void onReadingStarted( final int windowIndex, final MediaSource.MediaPeriodId mediaPeriodId )
    {
    }

    default void onDownstreamFormatChanged( final int windowIndex, @Nullable final MediaSource.MediaPeriodId mediaPeriodId, final MediaLoadData mediaLoadData )
    {
    }
}
