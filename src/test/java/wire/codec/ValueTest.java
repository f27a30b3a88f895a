/*
 * Checks that Value's equality and hash code ignore how a value was made: an int -129 written and
 * read back, a long -129, and two separate byte arrays with equal contents must collapse to two
 * set entries.
 */
package wire.codec;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class ValueTest {

    @Test
    public void equalValuesAreOneHashKey() throws Throwable {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Value.writeInt(out, -129);
        final Value decoded = Value.readValue(new ByteArrayInputStream(out.toByteArray())).get();
        assertEquals(2, new HashSet<>(Arrays.asList(decoded, Value.ofLong(-129L),
                Value.ofBytes(new byte[]{1, 2}), Value.ofBytes(new byte[]{1, 2}))).size());
    }
}
