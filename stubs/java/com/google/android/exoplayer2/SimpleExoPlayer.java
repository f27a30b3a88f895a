/*
 * Stand-in for ExoPlayer 2.11's class SimpleExoPlayer
 * (com.google.android.exoplayer2.SimpleExoPlayer). No codec is decoded: on prepare, a playback
 * thread opens the media URI through the source's data source factory, takes the stream as 16-bit
 * PCM (a WAV header gives channels and rate; without one it is raw stereo 44.1 kHz), reports the
 * format to the source's listeners, hands the samples to the first MediaCodecAudioRenderer at the
 * stream's pace, and reports BUFFERING, READY, ENDED or the error to the player's listeners on the
 * application looper (the creating thread's looper, else the main looper).
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.Util;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class SimpleExoPlayer implements Player
{
    /** Samples are read at most this far ahead of real time. */
    private static final long MAX_READ_AHEAD_US = 500000L;
    private static final String MIME_AUDIO_RAW = "audio/raw";

    private final Handler applicationHandler;
    private final Renderer[] renderers;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final AtomicReference<AudioAttributes> pendingAudioAttributes = new AtomicReference<>();
    private volatile boolean playWhenReady;
    private volatile boolean released;
    private volatile DataSource openDataSource;
    private Thread playbackThread;

    private SimpleExoPlayer( final RenderersFactory renderersFactory )
    {
        final Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        applicationHandler = new Handler( looper );
        // Both event listeners passed here are null, so audio renderer events reach no one, unlike
        // the library, where the player passes its own component listener and forwards those
        // events.
        renderers = renderersFactory.createRenderers( applicationHandler, null, null );
    }

    public static final class Builder
    {
        private final RenderersFactory renderersFactory;

        /**
         * The context is ignored, unlike the library's builder, which uses it to create its
         * default track selector and bandwidth meter.
         */
        public Builder( final Context context, final RenderersFactory renderersFactory )
        {
            this.renderersFactory = renderersFactory;
        }

        public SimpleExoPlayer build()
        {
            return new SimpleExoPlayer( renderersFactory );
        }
    }

    @Override
    public void addListener( final EventListener listener )
    {
        listeners.add( listener );
    }

    @Override
    public void setPlayWhenReady( final boolean playWhenReady )
    {
        // Only the flag changes, and the playback thread reads it on its next pass; unlike the
        // library, listeners get no onPlayerStateChanged call for the change itself.
        this.playWhenReady = playWhenReady;
    }

    /** As in the library, the stream type becomes audio attributes, applied by the playback thread. */
    @Deprecated
    public void setAudioStreamType( final int streamType )
    {
        pendingAudioAttributes.set( new AudioAttributes.Builder() //
                .setUsage( Util.getAudioUsageForStreamType( streamType ) ) //
                .setContentType( Util.getAudioContentTypeForStreamType( streamType ) ) //
                .build() );
    }

    public void prepare( final MediaSource mediaSource )
    {
        stopPlayback();
        // A source that is not a BaseMediaSource fails here with a ClassCastException, unlike the
        // library, which prepares any MediaSource.
        final BaseMediaSource source = (BaseMediaSource) mediaSource;
        playbackThread = new Thread( () -> runPlayback( source ), "ExoPlayer:Playback" );
        playbackThread.start();
    }

    @Override
    public void release()
    {
        released = true;
        stopPlayback();
    }

    private void stopPlayback()
    {
        final Thread thread = playbackThread;
        playbackThread = null;
        if( thread == null )
            return;

        thread.interrupt();
        // Closing unblocks a read that waits on the network.
        closeQuietly( openDataSource );
        try
        {
            thread.join( 1000L );
        }
        catch( final InterruptedException e )
        {
            Thread.currentThread().interrupt();
        }
    }

    private void runPlayback( final BaseMediaSource source )
    {
        MediaCodecAudioRenderer renderer = null;
        // Only the first MediaCodecAudioRenderer is ever enabled and fed, unlike the library,
        // which enables every renderer that has a selected track.
        for( final Renderer r : renderers )
            if( r instanceof MediaCodecAudioRenderer )
            {
                renderer = (MediaCodecAudioRenderer) r;
                break;
            }

        DataSource dataSource = null;
        try
        {
            if( renderer == null )
                throw new IllegalStateException( "No audio renderer" );
            applyPendingMessages( renderer );
            notifyState( STATE_BUFFERING );

            dataSource = source.getDataSourceFactory().createDataSource();
            openDataSource = dataSource;
            dataSource.open( new DataSpec( source.getUri() ) );

            // A WAV header gives the format; any other stream is raw 16-bit stereo at 44.1 kHz.
            int channelCount = 2;
            int sampleRate = 44100;
            final byte[] head = new byte[12];
            final int headLength = readFully( dataSource, head, head.length );
            final boolean isWav = headLength == head.length && isTag( head, 0, "RIFF" ) && isTag( head, 8, "WAVE" );
            if( isWav )
            {
                final byte[] chunkHeader = new byte[8];
                while( true )
                {
                    if( readFully( dataSource, chunkHeader, 8 ) < 8 )
                        throw new EOFException( "WAV stream without a data chunk" );
                    if( isTag( chunkHeader, 0, "data" ) )
                        break;

                    final int size = readLittleEndian( chunkHeader, 4, 4 );
                    if( size < 0 || size > 65536 )
                        throw new IOException( "WAV chunk too large: " + size );
                    // Chunks are word aligned.
                    final byte[] chunk = new byte[size + ( size & 1 )];
                    if( readFully( dataSource, chunk, chunk.length ) < chunk.length )
                        throw new EOFException( "WAV stream ends in a chunk" );
                    if( isTag( chunkHeader, 0, "fmt " ) && size >= 16 )
                    {
                        if( readLittleEndian( chunk, 0, 2 ) != 1 || readLittleEndian( chunk, 14, 2 ) != 16 )
                            throw new IOException( "WAV stream is not 16-bit PCM" );
                        channelCount = readLittleEndian( chunk, 2, 2 );
                        sampleRate = readLittleEndian( chunk, 4, 4 );
                    }
                }
            }
            if( channelCount < 1 || sampleRate < 1 )
                throw new IOException( "Bad PCM format: " + channelCount + " channels, " + sampleRate + " Hz" );

            final Format format = Format.createAudioSampleFormat( null, MIME_AUDIO_RAW, channelCount, sampleRate, C.ENCODING_PCM_16BIT );
            source.dispatchDownstreamFormatChanged( format );
            renderer.enable( format );

            // About 50 ms of whole frames per buffer; bytes read before the format was known
            // come first.
            final int frameSize = 2 * channelCount;
            final byte[] bytes = new byte[frameSize * ( sampleRate / 20 + 1 )];
            int carried = isWav ? 0 : headLength;
            System.arraycopy( head, 0, bytes, 0, carried );
            final ByteBuffer buffer = ByteBuffer.allocateDirect( bytes.length ).order( ByteOrder.nativeOrder() );

            long frames = 0;
            long startNs = System.nanoTime();
            boolean ready = false;
            while( !released && !Thread.currentThread().isInterrupted() )
            {
                applyPendingMessages( renderer );
                if( !playWhenReady )
                {
                    final long pauseStartNs = System.nanoTime();
                    Thread.sleep( 10L );
                    startNs += System.nanoTime() - pauseStartNs;
                    continue;
                }

                final int length = carried + Math.max( 0, readFully( dataSource, bytes, carried, bytes.length - carried ) );
                final int usable = length - length % frameSize;
                carried = 0;
                if( usable > 0 )
                {
                    buffer.clear();
                    buffer.put( bytes, 0, usable );
                    buffer.flip();
                    final long presentationTimeUs = frames * 1000000L / sampleRate;
                    while( !renderer.render( buffer, presentationTimeUs ) )
                        Thread.sleep( 10L );
                    frames += usable / frameSize;

                    if( !ready )
                    {
                        ready = true;
                        notifyState( STATE_READY );
                    }

                    final long aheadUs = frames * 1000000L / sampleRate - ( System.nanoTime() - startNs ) / 1000L;
                    if( aheadUs > MAX_READ_AHEAD_US )
                        Thread.sleep( ( aheadUs - MAX_READ_AHEAD_US ) / 1000L );
                }

                if( length < bytes.length )
                {
                    notifyState( STATE_ENDED );
                    break;
                }
            }
        }
        catch( final InterruptedException e )
        {
            // stopped or released
        }
        catch( final IOException e )
        {
            notifyError( ExoPlaybackException.createForSource( e ) );
        }
        catch( final ExoPlaybackException e )
        {
            notifyError( e );
        }
        catch( final RuntimeException e )
        {
            notifyError( ExoPlaybackException.createForUnexpected( e ) );
        }
        finally
        {
            openDataSource = null;
            closeQuietly( dataSource );
            if( renderer != null )
                renderer.disable();
        }
    }

    private void applyPendingMessages( final MediaCodecAudioRenderer renderer ) throws ExoPlaybackException
    {
        final AudioAttributes audioAttributes = pendingAudioAttributes.getAndSet( null );
        if( audioAttributes != null )
            renderer.handleMessage( C.MSG_SET_AUDIO_ATTRIBUTES, audioAttributes );
    }

    private void notifyState( final int state )
    {
        applicationHandler.post( () ->
        {
            if( !released )
                for( final EventListener listener : listeners )
                    listener.onPlayerStateChanged( playWhenReady, state );
        } );
    }

    private void notifyError( final ExoPlaybackException error )
    {
        // A stopped or released player reports nothing, also not the failed read that stopping
        // causes.
        if( released || Thread.currentThread().isInterrupted() )
            return;
        applicationHandler.post( () ->
        {
            if( !released )
                for( final EventListener listener : listeners )
                    listener.onPlayerError( error );
        } );
        notifyState( STATE_IDLE );
    }

    /** Reads until length bytes are in or the stream ends; returns the count read. */
    private static int readFully( final DataSource dataSource, final byte[] target, final int length ) throws IOException
    {
        return readFully( dataSource, target, 0, length );
    }

    private static int readFully( final DataSource dataSource, final byte[] target, final int offset, final int length ) throws IOException
    {
        int total = 0;
        while( total < length )
        {
            final int read = dataSource.read( target, offset + total, length - total );
            if( read == C.RESULT_END_OF_INPUT )
                break;
            total += read;
        }
        return total;
    }

    private static boolean isTag( final byte[] bytes, final int offset, final String tag )
    {
        for( int i = 0; i < 4; i++ )
            if( bytes[offset + i] != tag.charAt( i ) )
                return false;
        return true;
    }

    private static int readLittleEndian( final byte[] bytes, final int offset, final int size )
    {
        int value = 0;
        for( int i = size - 1; i >= 0; i-- )
            value = ( value << 8 ) | ( bytes[offset + i] & 0xFF );
        return value;
    }

    private static void closeQuietly( final DataSource dataSource )
    {
        if( dataSource != null )
            try
            {
                dataSource.close();
            }
            catch( final IOException e )
            {
                // nothing more to release
            }
    }
}
