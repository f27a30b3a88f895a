/*
 * Stand-in for ExoPlayer 2.11's class DefaultExtractorsFactory
 * (com.google.android.exoplayer2.extractor.DefaultExtractorsFactory): only the type is used; the
 * stand-in player reads 16-bit PCM (WAV or raw) itself.
 */
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory
{
}
