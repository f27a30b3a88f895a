/*
 * Stand-in for ExoPlayer 2.11's class MediaCodecAudioRenderer
 * (com.google.android.exoplayer2.audio.MediaCodecAudioRenderer). It decodes nothing: the stand-in
 * player hands it 16-bit PCM, which goes to the AudioSink. enable(Format) and
 * render(ByteBuffer, long) are the stand-in's own entry points for that player; on the first
 * enable it asks the platform for an audio session id and gives it to the sink. The hooks
 * onAudioSessionId and onDisabled are called as in the library: when the sink reports its audio
 * session, and when the renderer is disabled (the player stops or is released).
 */
package com.google.android.exoplayer2.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

import java.nio.ByteBuffer;

public class MediaCodecAudioRenderer implements Renderer
{
    private final Context context;
    private final AudioSink audioSink;
    private boolean enabled;
    private boolean hasAudioSession;

    /**
     * The codec selector and the decoder fallback flag are ignored.
     */
    public MediaCodecAudioRenderer( final Context context, final MediaCodecSelector mediaCodecSelector, final boolean enableDecoderFallback, @Nullable final Handler eventHandler, @Nullable final AudioRendererEventListener eventListener, final AudioSink audioSink )
    {
        this.context = context;
        this.audioSink = audioSink;
        audioSink.setListener( audioSessionId ->
        {
            if( eventHandler != null && eventListener != null )
                eventHandler.post( () -> eventListener.onAudioSessionId( audioSessionId ) );
            onAudioSessionId( audioSessionId );
        } );
    }

    @Override
    public final int getTrackType()
    {
        return C.TRACK_TYPE_AUDIO;
    }

    @Override
    public void handleMessage( final int messageType, @Nullable final Object payload )
    {
        // Only audio attributes reach the sink; volume and auxiliary-effect messages, which the
        // library passes on, are dropped.
        if( messageType == C.MSG_SET_AUDIO_ATTRIBUTES )
            audioSink.setAudioAttributes( (AudioAttributes) payload );
    }

    public final void enable( final Format format ) throws ExoPlaybackException
    {
        if( !hasAudioSession )
        {
            final AudioManager audioManager = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE );
            final int audioSessionId = audioManager != null ? audioManager.generateAudioSessionId() : AudioManager.ERROR;
            hasAudioSession = audioSessionId != AudioManager.ERROR;
            if( hasAudioSession )
                audioSink.setAudioSessionId( audioSessionId );
        }
        try
        {
            audioSink.configure( format.pcmEncoding, format.channelCount, format.sampleRate, 0, null, 0, 0 );
        }
        catch( final AudioSink.ConfigurationException e )
        {
            // The renderer index is always 0, where the library passes the renderer's own index.
            throw ExoPlaybackException.createForRenderer( e, 0 );
        }
        audioSink.play();
        enabled = true;
    }

    /** Returns whether the sink took the whole buffer. */
    public final boolean render( final ByteBuffer buffer, final long presentationTimeUs ) throws ExoPlaybackException
    {
        try
        {
            return audioSink.handleBuffer( buffer, presentationTimeUs );
        }
        catch( final AudioSink.InitializationException | AudioSink.WriteException e )
        {
            throw ExoPlaybackException.createForRenderer( e, 0 );
        }
    }

    @Override
    public final void disable()
    {
        if( !enabled )
            return;
        enabled = false;
        onDisabled();
    }

    protected void onAudioSessionId( final int audioSessionId )
    {
    }

    protected void onDisabled()
    {
        audioSink.reset();
    }
}
