/*
 * Schedules the periodic channel update alarm and reacts to the broadcasts this receiver gets.
 * scheduleDailyUpdate sets a repeating wake-up alarm whose broadcast comes back to this same
 * receiver with the internal update action. onReceive branches on the action string. After boot it
 * re-arms the reminders and the update alarm and starts jobs. On the update action it dispatches
 * an all-regions channel update. A package replacement triggers another update, and a return of
 * the phone to idle schedules a player resume. Actions with the notification prefix go to
 * ReminderNotifier.
 */
package app.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import app.services.JobService;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;

import d.wls.BaseNotifService;
import d.wls.CommandReceiver;
import d.wls.JobDispatcherService;

import app.intent.IntentBuilder;

import java.util.Calendar;
import java.util.UUID;

public final class CommonReceiver extends BroadcastReceiver {

    /**
     * Arms the alarm for 05:00 local time. Milliseconds, seconds and minutes are zeroed and the
     * hour set to 5. A call at 07:30 therefore first lands on 05:00 today. That time has passed,
     * so 86,400,000 ms are added, giving 05:00 tomorrow. The fixed action and request code 0 with
     * FLAG_CANCEL_CURRENT cancel the PendingIntent left by an earlier call, so a new call at each
     * boot takes its place.
     */
    public static void scheduleDailyUpdate(@NonNull Context context) {
        Calendar calendar = Calendar.getInstance();
        final int[] fields = {
                Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE
        };
        for (int field : fields) {
            calendar.set(field, 0);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 5);
        // Uses <= so a call at exactly 05:00:00.000 also moves to the next day instead of firing
        // at once.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(
                    Calendar.MILLISECOND, 24 * 3600_000
            );
        }
        // every 2 days
        long interval = 2 * 24 * 3600_000L;

        final Intent intent = new Intent(context, CommonReceiver.class).setAction(
                "87ce3c5a-2e47d743-45d9835e-d31fc250.CommonReceiver.INTERNAL.UPDATE_RADIO_CHANNELS"
        );
        final PendingIntent pending = PendingIntent.getBroadcast(
                context, 0, intent, IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_CANCEL_CURRENT)
        );

        final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pending
        );
    }

    @Override
    public void onReceive(@NonNull Context context, Intent intent) {
        // A null intent or an empty action ends here. Every branch below relies on a non-empty
        // action, including the startsWith check at the end.
        final String action = intent != null ? intent.getAction() : null;
        if (TextUtils.isEmpty(action)) {
            return;
        }

        // Alarms are cleared by a reboot, so this branch sets the reminder alarms and the update
        // alarm again before starting the jobs.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {

            ReminderNotifier.startScheduling(context);

            scheduleDailyUpdate(context);

            JobDispatcherService.dispatch(
                    context,
                    JobService.ServiceIntentBuilder
                            .forUseReminderUpdate(context)
                            .buildPendingIntent(0, IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_CANCEL_CURRENT))
            );

            JobService.ServiceIntentBuilder.forSchedulesUpdate(context).startForeground();
        } else if ("87ce3c5a-2e47d743-45d9835e-d31fc250.CommonReceiver.INTERNAL.UPDATE_RADIO_CHANNELS".equals(action)) {
            // Holds a wake lock, given a 10_000 ms value, while the update is handed to the
            // dispatcher from this alarm broadcast.
            BaseNotifService.acquireWakeLock(context, "87ce3c5a-2e47d743-45d9835e-d31fc250.CommonReceiver", 10_000L);

            // This alarm-driven update forces a server fetch and allows every available network.
            // The package-replaced branch below leaves out setAlwaysUpdateFromServer.
            JobDispatcherService.dispatch(
                    context,
                    RadioChannelsUpdaterService.IntentBuilder
                            .newAllRegionsUpdater(context)
                            .setAlwaysUpdateFromServer(true)
                            .setUpdateOnAllAvailableNetworks(true)
                            .buildPendingIntent(0, IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_CANCEL_CURRENT))
            );
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            // For a package broadcast the data URI's scheme-specific part is the package name. A
            // missing URI gives null, which never equals the name checked, so the broadcast is
            // ignored.
            final String packageName = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
            if ("com.radio.online.fm.am.internet".equals(packageName)) {
                Log.i(
                        "RUY::worldRadio#37-1.2.10",
                        "#onReceive() >> " + intent + " >> starting RadioChannelsUpdaterService to update databases..."
                );

                JobDispatcherService.dispatch(
                        context,
                        RadioChannelsUpdaterService.IntentBuilder
                                .newAllRegionsUpdater(context)
                                .setUpdateOnAllAvailableNetworks(true)
                                .buildPendingIntent(0, IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_CANCEL_CURRENT))
                );
            }
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only a return to idle acts. The resume intent is wrapped in a JobService pending
            // intent and scheduled through CommandReceiver one second from now. A random UUID
            // means each idle transition schedules its own command.
            if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {

                final PendingIntent serviceIntent = JobService.ServiceIntentBuilder.forPendingIntent(
                                context,
                                RadioChannelPlayerService.PlayerIntentBuilder
                                        .newResumeIntent(context)
                                        .buildPendingIntent(0, IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_CANCEL_CURRENT))
                        )
                        .buildPendingIntent(0, IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_CANCEL_CURRENT));

                CommandReceiver.scheduleCommand(
                        context, serviceIntent, UUID.randomUUID(), System.currentTimeMillis() + 1_000L, 3_000L
                );
            }
        } else if (action.startsWith("87ce3c5a-2e47d743-45d9835e-d31fc250.CommonReceiver.action_prefix_for_showing_notification.")) {
            ReminderNotifier.showNotification(context, intent);
        }
    }
}
