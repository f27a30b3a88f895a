/*
 * Stand-in for ExoPlayer 2.11's class C (com.google.android.exoplayer2.C): the constants the
 * stand-in uses. ExoPlayer 2.11 is not served by a registry reachable here.
 */
package com.google.android.exoplayer2;

import android.media.AudioFormat;

public final class C
{
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int LENGTH_UNSET = -1;
    public static final int RESULT_END_OF_INPUT = -1;
    public static final int AUDIO_SESSION_ID_UNSET = 0;
    public static final int ENCODING_PCM_16BIT = AudioFormat.ENCODING_PCM_16BIT;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int DATA_TYPE_MEDIA = 1;
    public static final int SELECTION_REASON_UNKNOWN = 0;
    public static final int MSG_SET_AUDIO_ATTRIBUTES = 3;

    private C()
    {
    }
}
