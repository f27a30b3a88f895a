/*
 * Stand-in for ExoPlayer 2.11's interface AudioSink
 * (com.google.android.exoplayer2.audio.AudioSink), with the members the stand-in renderer uses.
 */
package com.google.android.exoplayer2.audio;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

public interface AudioSink
{
    /**
     * Only the session callback is declared; the library's listener also has callbacks for
     * position discontinuities and underruns.
     */
    interface Listener
    {
        void onAudioSessionId( int audioSessionId );
    }

    final class ConfigurationException extends Exception
    {
        public ConfigurationException( final String message )
        {
            super( message );
        }
    }

    final class InitializationException extends Exception
    {
        public final int audioTrackState;

        public InitializationException( final int audioTrackState, final int sampleRate, final int channelConfig, final int bufferSize )
        {
            super( "AudioTrack init failed: " + audioTrackState + ", Config(" + sampleRate + ", " + channelConfig + ", " + bufferSize + ")" );
            this.audioTrackState = audioTrackState;
        }
    }

    final class WriteException extends Exception
    {
        public final int errorCode;

        public WriteException( final int errorCode )
        {
            super( "AudioTrack write failed: " + errorCode );
            this.errorCode = errorCode;
        }
    }

    void setListener( Listener listener );

    void configure( int inputEncoding, int inputChannelCount, int inputSampleRate, int specifiedBufferSize, @Nullable int[] outputChannels, int trimStartFrames, int trimEndFrames ) throws ConfigurationException;

    void play();

    /** Returns whether the whole buffer was consumed; a caller offers the rest again later. */
    boolean handleBuffer( ByteBuffer buffer, long presentationTimeUs ) throws InitializationException, WriteException;

    void setAudioAttributes( AudioAttributes audioAttributes );

    void setAudioSessionId( int audioSessionId );

    void reset();
}
