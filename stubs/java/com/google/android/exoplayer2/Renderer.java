/*
 * Stand-in for ExoPlayer 2.11's interface Renderer (com.google.android.exoplayer2.Renderer),
 * reduced to what the stand-in player calls: the track type, messages (as
 * PlayerMessage.Target.handleMessage) and disable.
 */
package com.google.android.exoplayer2;

import androidx.annotation.Nullable;

public interface Renderer
{
    int getTrackType();

    void handleMessage( int messageType, @Nullable Object payload ) throws ExoPlaybackException;

    void disable();
}
