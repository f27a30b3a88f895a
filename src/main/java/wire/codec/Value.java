/*
 * Converts Java values to and from a tagged binary format and wraps one such value. Every encoding
 * starts with a TypeTag byte: integers follow it with a count byte and sign-trimmed little-endian
 * bytes, floats with 4 or 8 raw bytes, strings and blobs with a CompactLength byte count and data,
 * and arrays and maps with a total-size prefix computed by sizeOf, an element count and the
 * elements. writeTo and the static writers go through writeObject, which recurses into collections
 * and unwraps nested Values, while readValue reads one value at a time and recurses for elements.
 * Decoding does not keep the written Java types, so equals and hashCode compare numbers by value.
 */
package wire.codec;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

public final class Value {
    /**
     * Prefix for the debug lines readInteger prints when DebugFlags.enabled is set.
     */
    private static final String logTag = "f.h.f";

    /**
     * The payload: null, a boxed number or Boolean, String, byte[], Collection or Map; readValue
     * builds lists of Value elements and maps from Bytes keys to Value values.
     */
    private final Object value;

    private Value(Object value) {
        this.value = value;
    }

    /**
     * Dispatches on the runtime type to the matching writer; a nested Value is unwrapped first,
     * and a type with no branch throws. Lists and maps call back here for each element.
     */
    private static void writeObject(OutputStream out, Object value) throws Throwable {
        if (value == null) {
            writeNull(out);
        }
        else if (value instanceof Value) {
            writeObject(out, ((Value)value).value);
        }
        else if (value instanceof Byte) {
            writeByte(out, (Byte)value);
        }
        else if (value instanceof Short) {
            writeShort(out, (Short)value);
        }
        else if (value instanceof Integer) {
            writeInt(out, (Integer)value);
        }
        else if (value instanceof Long) {
            writeLong(out, (Long)value);
        }
        else if (value instanceof Float) {
            writeFloat(out, (Float)value);
        }
        else if (value instanceof Double) {
            writeDouble(out, (Double)value);
        }
        else if (value instanceof Boolean) {
            writeBoolean(out, (Boolean)value);
        }
        else if (value instanceof String) {
            writeString(out, (String)value);
        }
        else if (value instanceof byte[]) {
            writeBlob(out, (byte[])value);
        }
        else if (value instanceof Collection) {
            writeList(out, (Collection)value);
        }
        else if (value instanceof Map) {
            writeMap(out, (Map)value);
        }
        else {
            throw new RuntimeException("Object not supported: " + value.getClass() + " -> " + value);
        }
    }

    /**
     * A null is encoded as the NONE tag alone, with no payload bytes.
     */
    public static void writeNull(OutputStream out) throws Throwable {
        out.write(TypeTag.NONE.toByte());
    }

    /**
     * The same result readValue gives for a NONE tag: a Value whose payload is null, distinct from
     * the empty reference readValue returns at end of input.
     */
    public static Value empty() {
        return new Value(null);
    }

    /**
     * Widens any of the four integer types to long; floating-point and other payloads, and null,
     * give null rather than a converted value.
     */
    public Long asLong() {
        if (value instanceof Byte) {
            return (long)(Byte)value;
        }
        if (value instanceof Short) {
            return (long)(Short)value;
        }
        if (value instanceof Integer) {
            return (long)(Integer)value;
        }
        if (value instanceof Long) {
            return (Long)value;
        }
        return null;
    }

    /**
     * The cast is unchecked: a map decoded by readValue has Bytes keys and Value values, but one
     * passed to ofMap comes back with whatever types it holds.
     */
    public Map<Bytes, Value> asMap() {
        if (!(value instanceof Map)) {
            return null;
        }

        return (Map<Bytes, Value>)value;
    }

    public String asString() {
        if (!(value instanceof String)) {
            return null;
        }

        return (String)value;
    }

    /**
     * Numbers compare by value across boxed types through numericEquals, so a Short 5 equals a
     * Long 5 even though decoding may have changed the width. Byte arrays compare by content, and
     * other payloads through their own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Value)) {
            return false;
        }

        Value that = (Value)o;

        if (this.value == null && that.value == null) {
            return true;
        }
        if (this.value == null || that.value == null) {
            return false;
        }

        // Handle numeric comparison between different types
        if (this.value instanceof Number && that.value instanceof Number) {
            return numericEquals((Number)this.value, (Number)that.value);
        }
        if (this.value instanceof Boolean && that.value instanceof Boolean) {
            return (Boolean)this.value == (Boolean)that.value;
        }
        if (this.value instanceof String && that.value instanceof String) {
            return ((String)this.value).equals(that.value);
        }
        if (this.value instanceof byte[] && that.value instanceof byte[]) {
            return Arrays.equals((byte[])this.value, (byte[])that.value);
        }

        // For other types (List, Map, etc.), use their equals methods
        return this.value.equals(that.value);
    }

    /**
     * True for empty() and for any factory given null.
     */
    public boolean isNull() {
        return value == null;
    }

    @Override
    public int hashCode() {
        // Follows equals: numbers that compare equal share their long value's hash, and byte
        // arrays hash by content.
        if (value instanceof Number) {
            // Float 1.5 and Double 1.5 are equal and both hash through the long value 1; Integer 7
            // and Long 7 both hash through 7.
            return Long.hashCode(((Number)value).longValue());
        }
        if (value instanceof byte[]) {
            return Arrays.hashCode((byte[])value);
        }
        return (value == null) ? 0 : value.hashCode();
    }

    public Boolean asBoolean() {
        if (!(value instanceof Boolean)) {
            return null;
        }

        return (Boolean)value;
    }

    /**
     * Integers share one layout: a sign tag, a count byte, then the low-order little-endian bytes
     * left after trimming. writeByte and its three siblings differ only in the width of the
     * buffer.
     */
    public static void writeByte(OutputStream out, byte value) throws Throwable {
        out.write(TypeTag.fromByte(value).toByte());
        writeTrimmed(out, ByteBuffers.allocate(Byte.BYTES).put(value), value >= 0);
    }

    public static void writeShort(OutputStream out, short value) throws Throwable {
        out.write(TypeTag.fromShort(value).toByte());
        writeTrimmed(out, ByteBuffers.allocate(Short.BYTES).putShort(value), value >= 0);
    }

    /**
     * Example: 300 fills [0x2C, 0x01, 0x00, 0x00], trims to two bytes and goes out as
     * POSITIVE_INTEGER, 2, 0x2C, 0x01; -200 fills [0x38, 0xFF, 0xFF, 0xFF] and goes out as
     * NEGATIVE_INTEGER, 1, 0x38.
     */
    public static void writeInt(OutputStream out, int value) throws Throwable {
        out.write(TypeTag.fromInt(value).toByte());
        writeTrimmed(out, ByteBuffers.allocate(Integer.BYTES).putInt(value), value >= 0);
    }

    public static void writeLong(OutputStream out, long value) throws Throwable {
        out.write(TypeTag.fromLong(value).toByte());
        writeTrimmed(out, ByteBuffers.allocate(Long.BYTES).putLong(value), value >= 0);
    }

    /**
     * Returns how many low-order bytes to keep by dropping high-order filler from the end, zeros
     * for non-negative and 0xFF for negative values, since readInteger refills them from the tag.
     * Both 0 and -1 trim to no bytes at all.
     */
    private static int trimmedLength(ByteBuffer buffer, boolean isPositive) throws Throwable {
        // Trim leading zeros (for positive) or 0xFF bytes (for negative)
        int trimValue = isPositive ? 0 : -1;
        int limit = buffer.limit();
        for (int i = buffer.limit() - 1; i >= 0; i--) {
            // get returns a signed byte, so 0xFF compares equal to the int -1.
            if (buffer.get(i) != trimValue) {
                break;
            }
            limit--;
        }
        return limit;
    }

    /**
     * The count fits in one byte because it is at most 8, the width of a long.
     */
    private static void writeTrimmed(OutputStream out, ByteBuffer buffer, boolean isPositive) throws Throwable {
        int limit = trimmedLength(buffer, isPositive);

        // Write count
        out.write(limit);

        // Write count bytes
        for (int i = 0; i < limit; i++) {
            // The absolute get ignores the position the filling put left at the end of the buffer.
            out.write(buffer.get(i));
        }
    }

    /**
     * Floats are never trimmed: always the tag plus 4 bytes, which is what sizeOf and the F32 read
     * expect.
     */
    public static void writeFloat(OutputStream out, float value) throws Throwable {
        out.write(TypeTag.F32.toByte());
        // Write the float as bytes in little-endian order
        writeBuffer(out, ByteBuffers.allocate(Float.BYTES).putFloat(value));
    }

    public static void writeDouble(OutputStream out, double value) throws Throwable {
        out.write(TypeTag.F64.toByte());
        // Write the double as bytes in little-endian order
        writeBuffer(out, ByteBuffers.allocate(Double.BYTES).putDouble(value));
    }

    /**
     * readValue rejects any byte other than 0 or 1 after a BOOL tag.
     */
    public static void writeBoolean(OutputStream out, boolean value) throws Throwable {
        out.write(TypeTag.BOOL.toByte());

        // Write boolean as byte
        out.write(value ? (byte)1 : (byte)0);
    }

    /**
     * The length prefix counts UTF-8 bytes, not chars: "é" is written as the STRING tag, 0x01,
     * 0x02 and its two UTF-8 bytes.
     */
    public static void writeString(OutputStream out, String value) throws Throwable {
        if (value == null) {
            writeNull(out);
            return;
        }

        out.write(TypeTag.STRING.toByte());
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        CompactLength.fromSize(bytes.length).writeTo(out);
        out.write(bytes);
    }

    /**
     * The length prefix uses count, not the array length, so only the given range is written and
     * readValue returns it as a byte[] of length count. A null array writes NONE whatever the
     * range.
     */
    public static void writeBlobRange(OutputStream out, byte[] value, int offset, int count) throws Throwable {
        if (value == null) {
            writeNull(out);
            return;
        }

        out.write(TypeTag.BLOB.toByte());
        CompactLength.fromSize(count).writeTo(out);
        out.write(value, offset, count);
    }

    public static void writeBlob(OutputStream out, byte[] value) throws Throwable {
        if (value == null) {
            writeNull(out);
        }
        else {
            writeBlobRange(out, value, 0, value.length);
        }
    }

    /**
     * Layout is tag, total size, element count, elements. The total from sizeOf covers the whole
     * encoding including this tag and the size field itself, and readValue reads and discards it.
     * sizeOf walks every element before any is written, and each nested list or map walks its own
     * elements again when reached.
     */
    public static void writeList(OutputStream out, Collection<Object> values) throws Throwable {
        if (values == null) {
            writeNull(out);
            return;
        }

        out.write(TypeTag.ARRAY.toByte());
        int len = sizeOf(values);
        CompactLength.fromSize(len).writeTo(out);
        CompactLength.fromSize(values.size()).writeTo(out);
        for (Object v : values) {
            // Null is written as the NONE tag, so reading always yields a value
            writeObject(out, v);
        }
    }

    /**
     * Same layout as writeList, but each entry is a key written as a length prefix plus raw bytes
     * with no tag, then a tagged value, in the map's iteration order. A non-Bytes key makes sizeOf
     * throw once only the MAP tag has been written.
     */
    public static void writeMap(OutputStream out, Map<Object, Object> values) throws Throwable {
        if (values == null) {
            writeNull(out);
            return;
        }

        out.write(TypeTag.MAP.toByte());
        int len = sizeOf(values);
        CompactLength.fromSize(len).writeTo(out);
        CompactLength.fromSize(values.size()).writeTo(out);
        for (Map.Entry<Object, Object> entry : values.entrySet()) {
            if (!(entry.getKey() instanceof Bytes)) {
                throw new RuntimeException("Map key not supported: " + entry.getKey());
            }
            Bytes key = (Bytes)entry.getKey();
            CompactLength.fromSize(key.size()).writeTo(out);
            out.write(key.getBytes());
            writeObject(out, entry.getValue());
        }
    }

    /**
     * Writes the whole buffer from index 0 regardless of its position.
     */
    private static void writeBuffer(OutputStream out, ByteBuffer buffer) throws Throwable {
        for (int i = 0; i < buffer.limit(); i++) {
            out.write(buffer.get(i));
        }
    }

    /** Expensive! Provides the total number of bytes used. */
    private static int sizeOf(Object object) throws Throwable {
        // Mirrors the write paths byte for byte so the total written ahead of a list or map
        // matches what follows: null is the 1-byte NONE tag, integers are tag, count and trimmed
        // bytes (300 gives 4), strings and blobs are tag, length prefix and data.
        if (object == null) {
            return 1;
        }

        if (object instanceof Value) {
            return sizeOf(((Value)object).value);
        }

        // Handle primitive integer types
        if (object instanceof Byte) {
            Byte value = (Byte)object;
            return 2 + trimmedLength(ByteBuffers.allocate(Byte.BYTES).put(value), value >= 0);
        }
        if (object instanceof Short) {
            Short value = (Short)object;
            return 2 + trimmedLength(ByteBuffers.allocate(Short.BYTES).putShort(value), value >= 0);
        }
        if (object instanceof Integer) {
            Integer value = (Integer)object;
            return 2 + trimmedLength(ByteBuffers.allocate(Integer.BYTES).putInt(value), value >= 0);
        }
        if (object instanceof Long) {
            Long value = (Long)object;
            return 2 + trimmedLength(ByteBuffers.allocate(Long.BYTES).putLong(value), value >= 0);
        }

        // Handle floating point types
        if (object instanceof Float) {
            return 1 + 4; // 1 byte tag + 4 bytes float
        }
        if (object instanceof Double) {
            return 1 + 8; // 1 byte tag + 8 bytes double
        }

        // Handle boolean
        if (object instanceof Boolean) {
            return 2; // 1 byte tag + 1 byte value
        }

        // Handle String
        if (object instanceof String) {
            byte[] bytes = ((String)object).getBytes(StandardCharsets.UTF_8);
            int countSize = CompactLength.fromSize(bytes.length).encodedLength();
            return 1 + countSize + bytes.length; // 1 byte tag + size + data
        }

        // Handle byte array
        if (object instanceof byte[]) {
            byte[] bytes = (byte[])object;
            int countSize = CompactLength.fromSize(bytes.length).encodedLength();
            return 1 + countSize + bytes.length; // 1 byte tag + size + data
        }

        // Handle List
        if (object instanceof Collection) {
            Collection<?> list = (Collection<?>)object;
            // Starts with the tag and the element-count prefix; the total-size prefix is added
            // last by concludingSize because its own length depends on the total.
            int itemsSize = CompactLength.fromSize(list.size()).encodedLength() + 1; // 1 byte tag + count
            for (Object item : list) {
                itemsSize += sizeOf(item);
            }
            return concludingSize(itemsSize); // tag + count + items + size
        }

        // Handle Map
        if (object instanceof Map) {
            Map<?, ?> map = (Map<?, ?>)object;
            int itemsSize = CompactLength.fromSize(map.size()).encodedLength() + 1; // 1 byte tag + count
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!(entry.getKey() instanceof Bytes)) {
                    throw new RuntimeException("Map key not supported: " + entry.getKey());
                }

                Bytes key = (Bytes)entry.getKey();
                // Keys count a length prefix and their bytes but no tag, matching writeMap.
                itemsSize += key.size() + CompactLength.fromSize(key.size()).encodedLength() + sizeOf(entry.getValue());
            }

            // Consider how many bytes will be used based on actual size
            return concludingSize(itemsSize); // tag + count + entries + size
        }

        // Any other type is unsupported
        throw new RuntimeException("Object not supported: " + object);
    }

    /**
     * Finds the prefix length n for which the prefix of itemsSize + n is itself n bytes long, and
     * returns that total. For 254, a 2-byte guess gives 256, which needs 3 bytes; a 3-byte guess
     * gives 257, which also needs 3, so 257 is returned.
     */
    private static int concludingSize(int itemsSize) throws Throwable {
        // Consider how many bytes will be used based on actual size
        int concludingSize = CompactLength.fromSize(itemsSize).encodedLength();
        while (true) {
            if (CompactLength.fromSize(itemsSize + concludingSize).encodedLength() == concludingSize) {
                return itemsSize + concludingSize;
            }
            concludingSize += 1;
        }
    }

    // Factory methods
    public static Value ofShort(Short value) {
        // A null argument to any factory gives a Value equal to empty(), written as NONE.
        return new Value(value);
    }

    public static Value ofInteger(Integer value) {
        return new Value(value);
    }

    public static Value ofLong(Long value) {
        return new Value(value);
    }

    public static Value ofFloat(Float value) {
        return new Value(value);
    }

    public static Value ofDouble(Double value) {
        return new Value(value);
    }

    public static Value ofBoolean(Boolean value) {
        return new Value(value);
    }

    public static Value ofString(String value) {
        return new Value(value);
    }

    public static Value ofBytes(byte[] value) {
        return new Value(value);
    }

    /**
     * The collection is stored as given, not copied, so later changes to it show in what writeTo
     * emits.
     */
    public static Value ofList(Collection<?> value) {
        return new Value(value);
    }

    public static Value ofMap(Map<?, ?> value) {
        return new Value(value);
    }

    /**
     * Returns the wrapped array itself, so writing into it changes this Value.
     */
    public byte[] asBytes() {
        if (!(value instanceof byte[])) {
            return null;
        }

        return (byte[])value;
    }

    /**
     * Two floating-point numbers compare as doubles, so Float 0.1f and Double 0.1 differ because
     * widening the float changes its value; a floating-point first argument never equals an
     * integer one, and two integer types compare as longs.
     */
    private static boolean numericEquals(Number n1, Number n2) {
        if (n1 instanceof Float || n1 instanceof Double) {
            if (!(n2 instanceof Float) && !(n2 instanceof Double)) {
                return false;
            }
            return n1.doubleValue() == n2.doubleValue();
        }
        return n1.longValue() == n2.longValue();
    }

    /**
     * Encodes the payload through the same dispatch used for elements nested in a list or map.
     */
    public void writeTo(OutputStream out) throws Throwable {
        writeObject(out, value);
    }

    /**
     * Reads one tagged value, recursing for array and map elements. Returns an empty reference
     * when the stream ends before the tag byte, so a caller can read values until get() returns
     * null; a NONE tag instead yields a reference to empty(). Running out of input partway through
     * a value throws EOFException.
     */
    public static AtomicReference<Value> readValue(InputStream in) throws Throwable {
        TypeTag tag;
        try {
            // Read type tag
            tag = TypeTag.fromRawId(ByteBuffers.readFully(in, 1)[0]);
        }
        catch (Throwable e) {
            // Only end of input is absorbed here; unknown tags and other read failures propagate.
            if (e instanceof EOFException || e instanceof IndexOutOfBoundsException) {
                // End of input
                return new AtomicReference<>();
            }
            throw e;
        }

        switch (tag) {
            case POSITIVE_INTEGER: {
                return new AtomicReference<>(readInteger(in, true));
            }
            case NEGATIVE_INTEGER: {
                return new AtomicReference<>(readInteger(in, false));
            }
            case F32: {
                // Read the float as bytes in little-endian order
                return new AtomicReference<>(ofFloat(ByteBuffers.wrap(ByteBuffers.readFully(in, Float.BYTES)).getFloat(0)));
            }
            case F64: {
                // Read the double as bytes in little-endian order
                return new AtomicReference<>(ofDouble(ByteBuffers.wrap(ByteBuffers.readFully(in, Double.BYTES)).getDouble(0)));
            }
            case BOOL: {
                byte byteValue = ByteBuffers.readFully(in, 1)[0];

                if (byteValue == (byte)0) {
                    return new AtomicReference<>(ofBoolean(false));
                }
                else if (byteValue == (byte)1) {
                    return new AtomicReference<>(ofBoolean(true));
                }
                else {
                    throw new RuntimeException("Invalid BOOL");
                }
            }
            case STRING: {
                // Read size
                int size = CompactLength.readFrom(in).toInt();

                // Read string bytes
                return new AtomicReference<>(ofString(new String(ByteBuffers.readFully(in, size), StandardCharsets.UTF_8)));
            }
            case ARRAY: {
                // Skip the total encoded size
                CompactLength.readFrom(in);

                // Get count then items
                int count = CompactLength.readFrom(in).toInt();

                // Read items
                Collection<Value> items = new ArrayList<>();
                // Each element must be present; end of input here means the array was cut short
                // and is an error, unlike end of input before a top-level tag.
                for (int i = 0; i < count; i++) {
                    Value v = readValue(in).get();
                    if (v == null) {
                        throw new RuntimeException("Expected 1 Nairud, got 0");
                    }
                    items.add(v);
                }

                return new AtomicReference<>(ofList(items));
            }
            case MAP: {
                // Skip the total encoded size
                CompactLength.readFrom(in);

                // Get count then entries
                int count = CompactLength.readFrom(in).toInt();

                // Read entries
                Map<Bytes, Value> entries = new TreeMap<>();
                // Entries land in a TreeMap ordered by Bytes.compareTo, so the decoded map
                // iterates in key order rather than stream order, and a repeated key keeps its
                // last value.
                for (int i = 0; i < count; i++) {
                    // Read key
                    int size = CompactLength.readFrom(in).toInt();
                    // Keys are raw bytes behind a length prefix, with no tag.
                    Bytes key = new Bytes(ByteBuffers.readFully(in, size));

                    // Read value
                    Value v = readValue(in).get();
                    if (v == null) {
                        throw new RuntimeException("Expected 1 Nairud, got 0");
                    }

                    entries.put(key, v);
                }

                return new AtomicReference<>(ofMap(entries));
            }
            case BLOB: {
                // Read size
                int size = CompactLength.readFrom(in).toInt();

                // Read blob bytes
                return new AtomicReference<>(ofBytes(ByteBuffers.readFully(in, size)));
            }
            case NONE: {
                return new AtomicReference<>(empty());
            }
        }
        // Every TypeTag constant has a case above and fromRawId never returns null, so this throw
        // only gives the method a final statement after the switch.
        throw new RuntimeException("Fuck Java switch");
    }

    /**
     * Rebuilds an integer from its count and trimmed bytes, filling high-order bytes with 0xFF for
     * the negative tag and zeros for the positive one. A count of 0 stands for 0 or -1; counts of
     * 1 or 2 give an Integer and 3 to 8 a Long, so 300 written as a Long reads back as an Integer.
     */
    private static Value readInteger(InputStream in, boolean positive) throws Throwable {
        // Read count
        int count = ByteBuffers.readFully(in, 1)[0];

        // Debug: log parsing details
        if (DebugFlags.enabled) {
            System.out.println(logTag + "::decode_integer() -> is_positive=" + positive + ", count=" + count);
        }

        if (count == 0) {
            return ofInteger(positive ? 0 : -1);
        }
        if (count < 0 || count > 8) {
            throw new RuntimeException("Invalid count: " + count);
        }

        // Read value bytes
        byte[] valueBytes = ByteBuffers.readFully(in, count);

        // The hex dump is built only when debugging is on, so normal decoding skips the
        // formatting.
        if (DebugFlags.enabled) {
            // Log bytes as hex
            StringBuilder hexBytes = new StringBuilder();
            for (byte bb : valueBytes) {
                if (hexBytes.length() > 0) {
                    hexBytes.append(',').append(' ');
                }
                hexBytes.append(String.format("%02x", Byte.valueOf(bb)));
            }
            System.out.println(logTag + "::decode_integer() -> bytes=[" + hexBytes + "]");
        }

        // Create buffer for large enough integer
        int bytes = count <= 2 ? Integer.BYTES : Long.BYTES;

        ByteBuffer buffer = ByteBuffers.allocate(bytes);
        buffer.put(valueBytes);

        // Handle sign extension for negative numbers
        if (!positive) {
            // Example: NEGATIVE_INTEGER with count 1 and byte 0x38 is padded to [0x38, 0xFF, 0xFF,
            // 0xFF], which reads as the Integer -200.
            for (int i = count; i < bytes; i++) {
                buffer.put((byte)-1);
            }
        }
        else {
            for (int i = count; i < bytes; i++) {
                buffer.put((byte)0);
            }
        }

        // Return appropriate type based on size
        if (bytes <= Short.BYTES) {
            return ofShort(buffer.getShort(0));
        }
        else if (bytes <= Integer.BYTES) {
            return ofInteger(buffer.getInt(0));
        }
        else {
            return ofLong(buffer.getLong(0));
        }
    }
}
