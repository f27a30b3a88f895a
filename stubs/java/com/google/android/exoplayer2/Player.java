/*
 * Stand-in for ExoPlayer 2.11's interface Player (com.google.android.exoplayer2.Player): the
 * playback states and the listener a player reports them to.
 */
package com.google.android.exoplayer2;

public interface Player
{
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener
    {
        default void onPlayerStateChanged( final boolean playWhenReady, final int playbackState )
        {
        }

        default void onPlayerError( final ExoPlaybackException error )
        {
        }
    }

    void addListener( EventListener listener );

    void setPlayWhenReady( boolean playWhenReady );

    void release();
}
