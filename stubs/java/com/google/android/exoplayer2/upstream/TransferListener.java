/*
 * Stand-in for ExoPlayer 2.11's interface TransferListener
 * (com.google.android.exoplayer2.upstream.TransferListener): only the type is used; the stand-in
 * data sources report no transfers.
 */
package com.google.android.exoplayer2.upstream;

/**
 * Unlike ExoPlayer's interface, this stub has no callback methods.
 */
public interface TransferListener
{
}
