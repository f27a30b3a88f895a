/*
 * Accumulates running time across start/stop pairs using uptime, with startedAt -1 meaning
 * stopped. Started at 1000 and stopped at 1500, then 2000 to 2300, elapsed is 800.
 */
package app.utils;

import android.os.SystemClock;

public final class Stopwatch {
    private long startedAt = -1;
    private long elapsedMillis = 0;

    public Stopwatch() {
    }

    public Stopwatch stop() {
        if (startedAt < 0) return this;
        elapsedMillis += (SystemClock.uptimeMillis() - startedAt);
        startedAt = -1;
        return this;
    }

    public Stopwatch start() {
        if (startedAt < 0) startedAt = SystemClock.uptimeMillis();
        return this;
    }

}
