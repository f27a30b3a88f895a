/*
 * Stand-in for ExoPlayer 2.11's class DefaultAudioSink
 * (com.google.android.exoplayer2.audio.DefaultAudioSink): writes 16-bit PCM to an AudioTrack that
 * it creates on the first buffer, in the audio session it was given (else a new one), and reports
 * each new session id to its listener. The audio processors are not applied.
 */
package com.google.android.exoplayer2.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;

import java.nio.ByteBuffer;

public final class DefaultAudioSink implements AudioSink
{
    @Nullable
    private Listener listener;
    private AudioAttributes audioAttributes = AudioAttributes.DEFAULT;
    private int audioSessionId = C.AUDIO_SESSION_ID_UNSET;
    private int reportedAudioSessionId = C.AUDIO_SESSION_ID_UNSET;
    private int channelMask;
    private int sampleRate;
    private int frameSize;
    private boolean playing;
    @Nullable
    private AudioTrack audioTrack;

    /**
     * Both arguments are ignored; the library uses the capabilities to choose encoded passthrough
     * output and runs the processors on every buffer.
     */
    public DefaultAudioSink( @Nullable final AudioCapabilities audioCapabilities, final AudioProcessor[] audioProcessors )
    {
    }

    @Override
    public void setListener( final Listener listener )
    {
        this.listener = listener;
    }

    @Override
    public void configure( final int inputEncoding, final int inputChannelCount, final int inputSampleRate, final int specifiedBufferSize, @Nullable final int[] outputChannels, final int trimStartFrames, final int trimEndFrames ) throws ConfigurationException
    {
        // Only 16-bit PCM in mono or stereo is accepted, and the buffer size, output channel map
        // and trim frames are ignored; the library's sink takes more encodings and channel counts
        // and applies all of these.
        if( inputEncoding != C.ENCODING_PCM_16BIT )
            throw new ConfigurationException( "Unsupported encoding: " + inputEncoding );
        if( inputChannelCount != 1 && inputChannelCount != 2 )
            throw new ConfigurationException( "Unsupported channel count: " + inputChannelCount );

        final int mask = inputChannelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        if( mask != channelMask || inputSampleRate != sampleRate )
            releaseTrack();
        channelMask = mask;
        sampleRate = inputSampleRate;
        frameSize = 2 * inputChannelCount;
    }

    @Override
    public void play()
    {
        playing = true;
        if( audioTrack != null )
            audioTrack.play();
    }

    @Override
    public boolean handleBuffer( final ByteBuffer buffer, final long presentationTimeUs ) throws InitializationException, WriteException
    {
        if( audioTrack == null )
            initialize();

        // The presentation time is not used, so nothing here keeps playback in sync with it, as
        // the library's sink does.
        final int written = audioTrack.write( buffer, buffer.remaining(), AudioTrack.WRITE_NON_BLOCKING );
        if( written < 0 )
            throw new WriteException( written );
        return !buffer.hasRemaining();
    }

    /** A change of attributes needs a new track, made on the next buffer. */
    @Override
    public void setAudioAttributes( final AudioAttributes audioAttributes )
    {
        if( this.audioAttributes.equals( audioAttributes ) )
            return;
        this.audioAttributes = audioAttributes;
        releaseTrack();
    }

    @Override
    public void setAudioSessionId( final int audioSessionId )
    {
        if( this.audioSessionId == audioSessionId )
            return;
        this.audioSessionId = audioSessionId;
        releaseTrack();
    }

    @Override
    public void reset()
    {
        playing = false;
        releaseTrack();
    }

    private void initialize() throws InitializationException
    {
        int bufferSize = AudioTrack.getMinBufferSize( sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT );
        // Four times the minimum, or 250 ms where the platform gives no minimum.
        bufferSize = bufferSize > 0 ? 4 * bufferSize : sampleRate / 4 * frameSize;

        final AudioTrack track;
        try
        {
            track = new AudioTrack( audioAttributes.getAudioAttributesV21(), //
                    new AudioFormat.Builder().setEncoding( AudioFormat.ENCODING_PCM_16BIT ).setSampleRate( sampleRate ).setChannelMask( channelMask ).build(), //
                    bufferSize, AudioTrack.MODE_STREAM, //
                    audioSessionId != C.AUDIO_SESSION_ID_UNSET ? audioSessionId : AudioManager.AUDIO_SESSION_ID_GENERATE );
        }
        catch( final RuntimeException e )
        {
            throw new InitializationException( AudioTrack.STATE_UNINITIALIZED, sampleRate, channelMask, bufferSize );
        }
        if( track.getState() != AudioTrack.STATE_INITIALIZED )
        {
            final int state = track.getState();
            track.release();
            throw new InitializationException( state, sampleRate, channelMask, bufferSize );
        }

        audioTrack = track;
        if( playing )
            track.play();

        final int sessionId = track.getAudioSessionId();
        if( sessionId != reportedAudioSessionId )
        {
            reportedAudioSessionId = sessionId;
            if( listener != null )
                listener.onAudioSessionId( sessionId );
        }
    }

    private void releaseTrack()
    {
        final AudioTrack track = audioTrack;
        audioTrack = null;
        if( track != null )
        {
            track.pause();
            track.flush();
            track.release();
        }
    }
}
