/*
 * Stand-in for ExoPlayer 2.11's class ForwardingAudioSink
 * (com.google.android.exoplayer2.audio.ForwardingAudioSink): an AudioSink that passes every call
 * to the sink it wraps.
 */
package com.google.android.exoplayer2.audio;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * Passes each overridden call, with its arguments and result unchanged, to the wrapped sink, so a
 * subclass can override one method and still keep the rest.
 */
public class ForwardingAudioSink implements AudioSink
{
    private final AudioSink sink;

    public ForwardingAudioSink( final AudioSink sink )
    {
        this.sink = sink;
    }

    @Override
    public void setListener( final Listener listener )
    {
        sink.setListener( listener );
    }

    @Override
    public void configure( final int inputEncoding, final int inputChannelCount, final int inputSampleRate, final int specifiedBufferSize, @Nullable final int[] outputChannels, final int trimStartFrames, final int trimEndFrames ) throws ConfigurationException
    {
        sink.configure( inputEncoding, inputChannelCount, inputSampleRate, specifiedBufferSize, outputChannels, trimStartFrames, trimEndFrames );
    }

    @Override
    public void play()
    {
        sink.play();
    }

    @Override
    public boolean handleBuffer( final ByteBuffer buffer, final long presentationTimeUs ) throws InitializationException, WriteException
    {
        return sink.handleBuffer( buffer, presentationTimeUs );
    }

    @Override
    public void setAudioAttributes( final AudioAttributes audioAttributes )
    {
        sink.setAudioAttributes( audioAttributes );
    }

    @Override
    public void setAudioSessionId( final int audioSessionId )
    {
        sink.setAudioSessionId( audioSessionId );
    }

    @Override
    public void reset()
    {
        sink.reset();
    }
}
