/*
 * Holds a compile-time debug switch fixed at false; the class cannot be instantiated.
 */
package d.sp;

public final class DebugConfig {

    public static final boolean DEBUG = false;

    private DebugConfig() {
    }
}
