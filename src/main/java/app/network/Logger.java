/*
 * Writes error messages to the log under one fixed tag.
 */
package app.network;

import android.util.Log;

final class Logger
{
    static void logError(String message)
    {
        // String.valueOf logs a null message as the text null.
        Log.e("sys::0.6.0", String.valueOf(message));
    }
}
