/*
 * Stand-in for ExoPlayer 2.11's interface MediaCodecSelector
 * (com.google.android.exoplayer2.mediacodec.MediaCodecSelector): the stand-in selects no codec,
 * so only the type and its DEFAULT instance are here.
 */
package com.google.android.exoplayer2.mediacodec;

public interface MediaCodecSelector
{
    MediaCodecSelector DEFAULT = new MediaCodecSelector()
    {
    };
}
