package wire.codec;

/**
 * Read by Value.readInteger, which prints each decoded integer's count and bytes to standard
 * output while this is true.
 */
public final class DebugFlags {
    // Static debugging flags (toggle at runtime)
    public static boolean enabled = false;
}
