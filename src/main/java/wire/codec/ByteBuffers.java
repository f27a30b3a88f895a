/*
 * Supplies little-endian ByteBuffers for the codec and reads an exact number of bytes from a
 * stream, throwing EOFException if the stream ends first.
 */
package wire.codec;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class ByteBuffers {
    /**
     * Shared by allocate and wrap, so every multi-byte number the codec writes or reads puts its
     * least significant byte first.
     */
    private static final ByteOrder byteOrder =  ByteOrder.LITTLE_ENDIAN;
    private static final int readChunkSize = 8192;

    public static ByteBuffer allocate(int size) {
        return ByteBuffer.allocate(size).order(byteOrder);
    }

    public static ByteBuffer wrap(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(byteOrder);
    }

    /**
     * Returns an array of exactly count bytes. The buffer starts at no more than 8192 bytes and
     * doubles when full, capped at count; for count 20000 it grows 8192, 16384, 20000.
     */
    static byte[] readFully(InputStream in, int count) throws Throwable {
        if (count < 0) {
            throw new RuntimeException("Invalid count: " + count);
        }
        // Grow the buffer as data arrives instead of trusting the declared count up front
        byte[] buffer = new byte[Math.min(count, readChunkSize)];
        int index = 0;
        while (index < count) {
            if (index == buffer.length) {
                buffer = Arrays.copyOf(buffer, (int)Math.min(count, (long)buffer.length * 2));
            }
            int n = in.read(buffer, index, buffer.length - index);
            if (n > 0) {
                index += n;
                if (index == count) {
                    return buffer;
                } else if (index > count) {
                    throw new RuntimeException("Expected to read " + count + " bytes. Got: " + index);
                }
            } else if (n < 0) {
                // No more data
                throw new EOFException();
            }
        }
        // Reached only when count is 0: the loop never runs and an empty array is returned.
        return buffer;
    }
}
