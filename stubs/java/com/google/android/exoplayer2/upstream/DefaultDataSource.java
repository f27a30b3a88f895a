/*
 * Stand-in for ExoPlayer 2.11's class DefaultDataSource
 * (com.google.android.exoplayer2.upstream.DefaultDataSource): file, content and android.resource
 * URIs are read through the ContentResolver; every other URI goes to the base data source (the
 * HTTP one).
 */
package com.google.android.exoplayer2.upstream;

import android.content.ContentResolver;
import android.content.Context;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSource implements DataSource
{
    private final Context context;
    private final DataSource baseDataSource;
    @Nullable
    private volatile InputStream localStream;
    private boolean baseOpened;

    public DefaultDataSource( final Context context, final DataSource baseDataSource )
    {
        this.context = context;
        this.baseDataSource = baseDataSource;
    }

    @Override
    public long open( final DataSpec dataSpec ) throws IOException
    {
        final String scheme = dataSpec.uri.getScheme();
        if( ContentResolver.SCHEME_FILE.equals( scheme ) || ContentResolver.SCHEME_CONTENT.equals( scheme ) || ContentResolver.SCHEME_ANDROID_RESOURCE.equals( scheme ) )
        {
            final InputStream stream = context.getContentResolver().openInputStream( dataSpec.uri );
            if( stream == null )
                throw new FileNotFoundException( dataSpec.uri.toString() );
            localStream = stream;
            // The length is always unknown here, while the library's file and content sources
            // return the remaining byte count when they can find it.
            return C.LENGTH_UNSET;
        }
        baseOpened = true;
        return baseDataSource.open( dataSpec );
    }

    @Override
    public int read( final byte[] buffer, final int offset, final int readLength ) throws IOException
    {
        final InputStream stream = localStream;
        if( stream == null )
            return baseDataSource.read( buffer, offset, readLength );
        return readLength == 0 ? 0 : stream.read( buffer, offset, readLength );
    }

    @Override
    public void close() throws IOException
    {
        final InputStream stream = localStream;
        localStream = null;
        if( stream != null )
            stream.close();
        if( baseOpened )
            baseDataSource.close();
    }
}
