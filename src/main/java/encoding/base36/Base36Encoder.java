package encoding.base36;

import java.math.BigInteger;

public final class Base36Encoder
{
    /**
     * Bytes are read as big-endian two's complement. {0x01,0x00} gives 256, which is "74".
     * {(byte)0xFF} gives "-1". Leading zero bytes are lost, so {0,1} and {1} both give "1".
     */
    public static String encodeBase36(byte[] input)
    {
        // BigInteger rejects a zero-length array, so empty input is handled first.
        if (input.length == 0) return new String();

        // read bytes into a BigInteger
        BigInteger bi = new BigInteger(input);

        // convert BigInteger to a Base36 string
        return bi.toString(36);
    }
}
