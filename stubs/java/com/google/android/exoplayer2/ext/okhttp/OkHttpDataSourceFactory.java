/*
 * Stand-in for ExoPlayer 2.11's class OkHttpDataSourceFactory
 * (com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory): makes OkHttpDataSources
 * that send the given user agent.
 */
package com.google.android.exoplayer2.ext.okhttp;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.Call;

public final class OkHttpDataSourceFactory implements DataSource.Factory
{
    private final Call.Factory callFactory;
    @Nullable
    private final String userAgent;

    /**
     * The transfer listener is dropped, while the library attaches it to each data source it
     * makes.
     */
    public OkHttpDataSourceFactory( final Call.Factory callFactory, @Nullable final String userAgent, @Nullable final TransferListener listener )
    {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource()
    {
        return new OkHttpDataSource( callFactory, userAgent );
    }
}
