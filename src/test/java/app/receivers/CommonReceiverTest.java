/*
 * Sends the boot-completed broadcast to the app's own package and idles the main looper so the
 * receiver runs. It then reads what the receiver left in Robolectric's shadows: the repeating
 * alarms on AlarmManager, the queue of started services and a pending JobScheduler job.
 */
package app.receivers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.services.JobService;
import d.wls.FgService;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CommonReceiverTest
{
    /**
     * The boot broadcast reaches the receiver through the manifest: it re-arms the channel update
     * that repeats every two days, re-arms the schedules through JobService, starts the daily reminders'
     * scheduling and hands the weekly reminder's update to the job dispatcher.
     */
    @Test
    public void bootRearmsTheChannelUpdateAndTheSchedules()
    {
        final Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        boolean updateArmed = false;
        final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (final ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
            updateArmed |= alarm.getIntervalMs() == 2 * 24 * 3600_000L;
        assertTrue(updateArmed);

        boolean schedulesUpdate = false, dailyReminders = false;
        // Drains the started-service queue until it returns null. It flags a JobService start
        // whose action ends in the schedules-update suffix, and any FgService start.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            schedulesUpdate |= JobService.class.getName().equals(started.getComponent().getClassName())
                    && started.getAction().endsWith(".UPDATE_ALARMS_FOR_RADIO_SCHEDULES");
            dailyReminders |= FgService.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(schedulesUpdate);
        assertTrue(dailyReminders);
        // the weekly reminder's update is handed to the job dispatcher
        assertNotNull(shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(38254664));
    }
}
