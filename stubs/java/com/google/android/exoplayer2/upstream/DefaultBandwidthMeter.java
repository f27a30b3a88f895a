/*
 * Stand-in for ExoPlayer 2.11's class DefaultBandwidthMeter
 * (com.google.android.exoplayer2.upstream.DefaultBandwidthMeter): only used as the transfer
 * listener passed to the data source factories, which report no transfers here.
 */
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements TransferListener
{
    @Deprecated
    public DefaultBandwidthMeter()
    {
    }
}
