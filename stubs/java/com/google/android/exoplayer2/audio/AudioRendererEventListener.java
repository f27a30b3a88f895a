/*
 * Stand-in for ExoPlayer 2.11's interface AudioRendererEventListener
 * (com.google.android.exoplayer2.audio.AudioRendererEventListener), reduced to the audio session
 * callback the stand-in renderer makes.
 */
package com.google.android.exoplayer2.audio;

public interface AudioRendererEventListener
{
    default void onAudioSessionId( final int audioSessionId )
    {
    }
}
