/*
 * Stand-in for ExoPlayer 2.11's class OkHttpDataSource
 * (com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource): an HTTP GET through OkHttp; a
 * response other than 2xx fails the open.
 */
package com.google.android.exoplayer2.ext.okhttp;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpDataSource implements DataSource
{
    private final Call.Factory callFactory;
    @Nullable
    private final String userAgent;
    @Nullable
    private volatile Response response;
    @Nullable
    private volatile InputStream responseByteStream;

    public OkHttpDataSource( final Call.Factory callFactory, @Nullable final String userAgent )
    {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }

    @Override
    public long open( final DataSpec dataSpec ) throws IOException
    {
        final Request.Builder request = new Request.Builder();
        try
        {
            request.url( dataSpec.uri.toString() );
        }
        catch( final IllegalArgumentException e )
        {
            throw new IOException( "Malformed URL: " + dataSpec.uri, e );
        }
        if( userAgent != null )
            request.header( "User-Agent", userAgent );

        final Response opened = callFactory.newCall( request.build() ).execute();
        response = opened;
        final ResponseBody body = opened.body();
        // A failed response ends in a plain IOException carrying the code, where the library
        // throws its InvalidResponseCodeException.
        if( !opened.isSuccessful() || body == null )
        {
            close();
            throw new IOException( "Response code: " + opened.code() );
        }
        responseByteStream = body.byteStream();
        final long contentLength = body.contentLength();
        return contentLength >= 0 ? contentLength : C.LENGTH_UNSET;
    }

    @Override
    public int read( final byte[] buffer, final int offset, final int readLength ) throws IOException
    {
        final InputStream stream = responseByteStream;
        if( stream == null )
            throw new IOException( "Not open" );
        return readLength == 0 ? 0 : stream.read( buffer, offset, readLength );
    }

    @Override
    public void close()
    {
        final Response opened = response;
        response = null;
        responseByteStream = null;
        if( opened != null )
            opened.close();
    }
}
