/*
 * Stand-in for ExoPlayer 2.11's interface AudioProcessor
 * (com.google.android.exoplayer2.audio.AudioProcessor): only the type is used; the stand-in's
 * sinks apply no processing.
 */
package com.google.android.exoplayer2.audio;

/**
 * No methods are declared, while the library's interface declares the whole processing cycle.
 */
public interface AudioProcessor
{
}
