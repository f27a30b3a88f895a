/*
 * Encodes a non-negative length as one count byte followed by that many little-endian value bytes
 * with high-order zero bytes dropped; zero is just the count byte 0. fromSize builds an encoding
 * from an int, writeTo and readFrom move it through streams, toInt turns a read encoding back into
 * an int, and encodedLength reports its byte size so callers can compute sizes without writing.
 */
package wire.codec;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

final class CompactLength {
    private final byte[] bytes;

    private CompactLength(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Count byte plus value bytes: 0 takes 1 byte, 300 takes 3.
     */
    public int encodedLength() {
        return (bytes == null ? 0 : bytes.length) + 1;
    }

    /**
     * Accepts at most 4 value bytes, though readFrom allows up to 8, pads them to 4 with zeros and
     * reads a little-endian int, so [0x40, 0x9C] gives 40000. A result with the top bit set is
     * rejected.
     */
    public int toInt() throws Throwable {
        if (bytes == null) {
            return 0;
        }

        if (bytes.length > 4) {
            throw new RuntimeException("Length too large to fit into Integer");
        }

        ByteBuffer buffer = ByteBuffers.allocate(Integer.BYTES);
        for (byte b : bytes) {
            buffer.put(b);
        }

        // Pad the remaining bytes with zeros
        for (int i = bytes.length; i < buffer.limit(); i++) {
            buffer.put((byte)0);
        }

        int value = buffer.getInt(0);
        if (value < 0) {
            throw new RuntimeException("Invalid size: " + value);
        }
        return value;
    }

    public int writeTo(OutputStream out) throws Throwable {
        // Write count
        out.write(bytes == null ? 0 : bytes.length);

        if (bytes != null) {
            // Write bytes
            out.write(bytes);
        }

        return encodedLength();
    }

    public static CompactLength readFrom(InputStream in) throws Throwable {
        // Read count
        byte count = ByteBuffers.readFully(in, 1)[0];

        // The count is read as a signed byte, so raw values 128 to 255 arrive negative and are
        // rejected along with counts above 8.
        if (count == 0) {
            return new CompactLength(null);
        }
        else if (count > 0 && count <= 8) {
            // Read bytes
            return new CompactLength(ByteBuffers.readFully(in, count));
        }

        throw new RuntimeException("Invalid count: " + count);
    }

    public static CompactLength fromSize(int size) throws Throwable {
        if (size < 0) {
            throw new RuntimeException("Invalid size: " + size);
        }
        if (size == 0) {
            return new CompactLength(null);
        }
        if (size <= Byte.MAX_VALUE) {
            // Optimize: use 1 byte with positive integer
            return new CompactLength(new byte[] {(byte)size});
        }

        // Values 128 to 32767 go into a short, larger ones into an int; either way high-order
        // zeros are trimmed afterwards, so 40000 becomes [0x40, 0x9C] and 128 becomes [0x80].
        int bytes = size <= Short.MAX_VALUE ? 2 : 4;
        ByteBuffer buffer = ByteBuffers.allocate(bytes);

        // Write value
        if (bytes <= 2) {
            buffer.putShort((short)size);
        }
        else {
            buffer.putInt(size);
        }

        // Remove leading zeros
        int count = 0;
        // Little-endian order puts the most significant bytes at the end, so zero bytes are
        // counted backwards from the last one.
        for (int i = buffer.limit() - 1; i >= 0; i--) {
            if (buffer.get(i) != 0) {
                break;
            }
            count += 1;
        }

        int len = buffer.limit() - count;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = buffer.get(i);
        }

        return new CompactLength(result);
    }
}
