/*
 * Stand-in for ExoPlayer 2.11's interface MediaSource
 * (com.google.android.exoplayer2.source.MediaSource), with the members the app calls.
 */
package com.google.android.exoplayer2.source;

import android.os.Handler;

public interface MediaSource
{
    /**
     * Only the period uid is held; the library's id also carries ad-group and window-sequence
     * fields.
     */
    final class MediaPeriodId
    {
        public final Object periodUid;

        public MediaPeriodId( final Object periodUid )
        {
            this.periodUid = periodUid;
        }
    }

    void addEventListener( Handler handler, MediaSourceEventListener eventListener );
}
