/*
 * Enumerates the tag byte that precedes every encoded value; a tag's wire id is its ordinal, so
 * the declaration order fixes the format. The fromByte, fromShort, fromInt and fromLong helpers
 * pick the integer tag by sign.
 */
package wire.codec;

enum TypeTag {
    POSITIVE_INTEGER,
    NEGATIVE_INTEGER,
    F32,
    F64,
    BOOL,
    STRING,
    ARRAY,
    MAP,
    BLOB,
    NONE;

    public static TypeTag fromByte(byte value) {
        return (value >= 0) ? POSITIVE_INTEGER : NEGATIVE_INTEGER;
    }

    /**
     * Ids outside 0 to 9 are rejected, including negative bytes passed straight from the stream.
     */
    public static TypeTag fromRawId(int id) throws Throwable {
        TypeTag[] types = TypeTag.values();
        if (id < 0 || id >= types.length) {
            throw new RuntimeException("Unknown raw ID: " + id);
        }
        return types[id];
    }

    public byte toByte() {
        return (byte)ordinal();
    }

    public static TypeTag fromShort(short value) {
        return (value >= 0) ? POSITIVE_INTEGER : NEGATIVE_INTEGER;
    }

    public static TypeTag fromInt(int value) {
        return (value >= 0) ? POSITIVE_INTEGER : NEGATIVE_INTEGER;
    }

    public static TypeTag fromLong(long value) {
        return (value >= 0) ? POSITIVE_INTEGER : NEGATIVE_INTEGER;
    }
}
