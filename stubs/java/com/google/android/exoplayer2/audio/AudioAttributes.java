/*
 * Stand-in for ExoPlayer 2.11's class AudioAttributes
 * (com.google.android.exoplayer2.audio.AudioAttributes): usage and content type of the output,
 * turned into the platform's AudioAttributes for the AudioTrack.
 */
package com.google.android.exoplayer2.audio;

public final class AudioAttributes
{
    public static final AudioAttributes DEFAULT = new Builder().build();

    public final int contentType;
    public final int usage;

    private AudioAttributes( final int contentType, final int usage )
    {
        this.contentType = contentType;
        this.usage = usage;
    }

    public static final class Builder
    {
        private int contentType = android.media.AudioAttributes.CONTENT_TYPE_UNKNOWN;
        private int usage = android.media.AudioAttributes.USAGE_MEDIA;

        public Builder setContentType( final int contentType )
        {
            this.contentType = contentType;
            return this;
        }

        public Builder setUsage( final int usage )
        {
            this.usage = usage;
            return this;
        }

        public AudioAttributes build()
        {
            return new AudioAttributes( contentType, usage );
        }
    }

    public android.media.AudioAttributes getAudioAttributesV21()
    {
        // A new platform object is built on every call, unlike the library, which builds it once
        // and keeps it in the instance.
        return new android.media.AudioAttributes.Builder().setContentType( contentType ).setUsage( usage ).build();
    }

    @Override
    public boolean equals( final Object o )
    {
        return o instanceof AudioAttributes && ( (AudioAttributes) o ).contentType == contentType && ( (AudioAttributes) o ).usage == usage;
    }

    @Override
    public int hashCode()
    {
        return 31 * contentType + usage;
    }
}
