/*
 * Stand-in for ExoPlayer 2.11's class ExoPlaybackException
 * (com.google.android.exoplayer2.ExoPlaybackException): the error a player reports through
 * Player.EventListener.onPlayerError.
 */
package com.google.android.exoplayer2;

import java.io.IOException;

/**
 * Wraps a failure cause with a type code and, for renderer failures, the renderer's index; source
 * and unexpected failures store -1 as that index.
 */
public final class ExoPlaybackException extends Exception
{
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;

    public final int type;
    public final int rendererIndex;

    private ExoPlaybackException( final int type, final Throwable cause, final int rendererIndex )
    {
        super( cause );
        this.type = type;
        this.rendererIndex = rendererIndex;
    }

    public static ExoPlaybackException createForSource( final IOException cause )
    {
        return new ExoPlaybackException( TYPE_SOURCE, cause, -1 );
    }

    public static ExoPlaybackException createForRenderer( final Exception cause, final int rendererIndex )
    {
        return new ExoPlaybackException( TYPE_RENDERER, cause, rendererIndex );
    }

    public static ExoPlaybackException createForUnexpected( final RuntimeException cause )
    {
        return new ExoPlaybackException( TYPE_UNEXPECTED, cause, -1 );
    }
}
