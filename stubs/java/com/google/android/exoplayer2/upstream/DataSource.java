/*
 * Stand-in for ExoPlayer 2.11's interface DataSource
 * (com.google.android.exoplayer2.upstream.DataSource): open, read and close a stream of bytes.
 */
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface DataSource
{
    interface Factory
    {
        DataSource createDataSource();
    }

    /** Returns the length of the stream, or C.LENGTH_UNSET when it is not known. */
    long open( DataSpec dataSpec ) throws IOException;

    /** Returns the number of bytes read, or C.RESULT_END_OF_INPUT at the end. */
    int read( byte[] buffer, int offset, int readLength ) throws IOException;

    void close() throws IOException;
}
