/*
 * Wraps a byte array so it can serve as a map key, with equality and hashing by content and an
 * ordering that fixes the key order of maps decoded by Value.
 */
package wire.codec;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class Bytes implements Comparable<Bytes> {
    private final byte[] bytes;

    /**
     * A null array becomes an empty one, so size and the comparisons never see null; a non-null
     * array is kept as given, not copied.
     */
    public Bytes(byte[] bytes) {
        this.bytes = bytes == null ? new byte[0] : bytes;
    }

    public static Bytes fromString(String value) {
        return new Bytes(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int size() {
        return bytes.length;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Bytes)) {
            return false;
        }

        return Arrays.equals(bytes, ((Bytes)o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public int compareTo(Bytes o) {
        if (bytes == o.bytes) {
            return 0;
        }
        if (bytes == null || o.bytes == null) {
            return (bytes == null) ? -1 : 1;
        }
        for (int i = 0; i < Math.min(bytes.length, o.bytes.length); i++) {
            if (bytes[i] != o.bytes[i]) {
                return Byte.compare(bytes[i], o.bytes[i]);
            }
        }
        return bytes.length - o.bytes.length;
    }
}
