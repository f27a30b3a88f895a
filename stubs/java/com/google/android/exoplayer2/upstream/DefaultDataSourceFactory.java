/*
 * Stand-in for ExoPlayer 2.11's class DefaultDataSourceFactory
 * (com.google.android.exoplayer2.upstream.DefaultDataSourceFactory): makes DefaultDataSources over
 * the data sources of the factory it wraps.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import androidx.annotation.Nullable;

public final class DefaultDataSourceFactory implements DataSource.Factory
{
    private final Context context;
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory( final Context context, @Nullable final TransferListener listener, final DataSource.Factory baseDataSourceFactory )
    {
        this.context = context.getApplicationContext();
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource()
    {
        // The listener passed to the constructor is dropped in this stub, while ExoPlayer adds it
        // to every DefaultDataSource this factory makes.
        return new DefaultDataSource( context, baseDataSourceFactory.createDataSource() );
    }
}
