/*
 * Stand-in for ExoPlayer 2.11's interface ExtractorsFactory
 * (com.google.android.exoplayer2.extractor.ExtractorsFactory): only the type is used; the stand-in
 * player reads 16-bit PCM (WAV or raw) itself.
 */
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory
{
}
