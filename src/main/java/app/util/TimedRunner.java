/*
 * Runs a Runnable once on its own Timer thread and lets the caller cancel it before it fires. Each
 * schedule call creates a fresh runner with a private Timer, and that timer is cancelled after the
 * task runs, whether or not it threw.
 */
package app.util;

import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public final class TimedRunner
{

    private final Timer timer_ = new Timer();

    private TimedRunner()
    {
    }

    public static final TimedRunner schedule(final long milliseconds, final Runnable runnable)
    {
        final TimedRunner task_runner = new TimedRunner();

        task_runner.timer_.schedule(new TimerTask()
        {
            @Override
            public final void run()
            {
                try
                {
                    runnable.run();
                }

                catch(final Throwable t)
                {
                    // The Throwable is logged rather than rethrown, so the finally block still
                    // cancels the timer.
                    Log.e("res::0.3.4+d", t.getMessage(), t);
                }

                finally
                {
                    // The timer holds this one task, so its thread ends after it.
                    task_runner.timer_.cancel();
                }
            }
        }, new Date(milliseconds));

        return task_runner;
    }

    public final void cancel()
    {
        this.timer_.cancel();
    }
}
