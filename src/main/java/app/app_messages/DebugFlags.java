/*
 * Holds a process-wide switch; the downloader reads it before logging a rejected certificate
 * serial.
 */
package app.app_messages;

public final class DebugFlags {
    // Enables extra debug logging.
    public static boolean enabled;
}
