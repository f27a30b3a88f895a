/*
 * Stand-in for ExoPlayer 2.11's class Format (com.google.android.exoplayer2.Format): the audio
 * fields of a stream's format. The factory is a reduced form of the library's
 * createAudioSampleFormat.
 */
package com.google.android.exoplayer2;

import androidx.annotation.Nullable;

public final class Format
{
    @Nullable
    public final String id;
    @Nullable
    public final String sampleMimeType;
    public final int channelCount;
    public final int sampleRate;
    public final int pcmEncoding;

    private Format( @Nullable final String id, @Nullable final String sampleMimeType, final int channelCount, final int sampleRate, final int pcmEncoding )
    {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.pcmEncoding = pcmEncoding;
    }

    public static Format createAudioSampleFormat( @Nullable final String id, @Nullable final String sampleMimeType, final int channelCount, final int sampleRate, final int pcmEncoding )
    {
        return new Format( id, sampleMimeType, channelCount, sampleRate, pcmEncoding );
    }
}
