/*
 * Stand-in for ExoPlayer 2.11's class AudioCapabilities
 * (com.google.android.exoplayer2.audio.AudioCapabilities): the encodings the output supports,
 * read as the library does from the sticky HDMI plug broadcast.
 */
package com.google.android.exoplayer2.audio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;

import java.util.Arrays;

public final class AudioCapabilities
{
    public static final AudioCapabilities DEFAULT_AUDIO_CAPABILITIES = new AudioCapabilities( new int[] { AudioFormat.ENCODING_PCM_16BIT }, 8 );

    private final int[] supportedEncodings;
    private final int maxChannelCount;

    public AudioCapabilities( final int[] supportedEncodings, final int maxChannelCount )
    {
        // The copy keeps the order it was given in, while the library's constructor also sorts the
        // encodings.
        this.supportedEncodings = supportedEncodings != null ? Arrays.copyOf( supportedEncodings, supportedEncodings.length ) : new int[0];
        this.maxChannelCount = maxChannelCount;
    }

    public static AudioCapabilities getCapabilities( final Context context )
    {
        final Intent intent = context.registerReceiver( null, new IntentFilter( AudioManager.ACTION_HDMI_AUDIO_PLUG ) );
        if( intent == null || intent.getIntExtra( AudioManager.EXTRA_AUDIO_PLUG_STATE, 0 ) == 0 )
            return DEFAULT_AUDIO_CAPABILITIES;
        return new AudioCapabilities( intent.getIntArrayExtra( AudioManager.EXTRA_ENCODINGS ), intent.getIntExtra( AudioManager.EXTRA_MAX_CHANNEL_COUNT, 8 ) );
    }
}
