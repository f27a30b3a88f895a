/*
 * Schedules work through AlarmManager and runs it when the alarm fires. scheduleCommand and
 * scheduleForegroundService wrap a PendingIntent or a service Intent in a broadcast aimed at this
 * receiver, and onReceive unwraps and starts it. Before starting the work, onReceive takes a timed
 * wake lock through BaseNotifService when the WAKE_LOCK permission is held and a positive
 * wakeup_time was scheduled. The command id travels in the broadcast's data URI, which also keeps
 * PendingIntents for different ids apart.
 */
package d.wls;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import app.intent.IntentBuilder;

/**
 * 알람으로 예약된 명령/서비스를 실행하는 receiver
 */
public class CommandReceiver extends BroadcastReceiver {
    private static final String INTENT_ACTION_BASE = "3f41afaa-eab3189e-c0ff4bcc-06302bd7.CommandReceiver";
    private static final String INTENT_ACTION_EXTRA = INTENT_ACTION_BASE + ".";
    private static final String INTENT_ACTION_RUN_COMMAND = INTENT_ACTION_EXTRA + "RUN_COMMAND";
    private static final String INTENT_ACTION_RUN_FOREGROUND_SERVICE = INTENT_ACTION_EXTRA + "RUN_FOREGROUND_SERVICE";
    private static final String INTENT_EXTRA_COMMAND = INTENT_ACTION_EXTRA + "COMMAND";
    private static final String INTENT_EXTRA_WAKEUP_TIME = INTENT_ACTION_EXTRA + "WAKEUP_TIME";
    private static final String INTENT_EXTRA_SERVICE = INTENT_ACTION_EXTRA + "SERVICE";

    /**
     * Base of every data URI built here; the action and command id appended to it make broadcasts
     * for different commands compare as different PendingIntents, since matching looks at the
     * data.
     */
    private static final Uri BASE_URI = new Uri.Builder().authority("wake-lock-service.c87d1ef1-b67100c9-06155553-6a10e22e")
            .appendPath(INTENT_ACTION_BASE)
            .build();

    @Override
    public void onReceive(Context c, Intent intent) {
        try {
            final String action = intent.getAction();
            // Checked on each broadcast; without the permission the work still runs and only the
            // wake lock is skipped.
            final boolean wake_lock_permitted = PackageManager.PERMISSION_GRANTED == c.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK);

            if (INTENT_ACTION_RUN_COMMAND.equals(action)) {
                final PendingIntent command = intent.getParcelableExtra(INTENT_EXTRA_COMMAND);

                if (wake_lock_permitted) {
                    final long wakeup_time = intent.getLongExtra(INTENT_EXTRA_WAKEUP_TIME, 0);
                    // A zero or negative wakeup_time means no wake lock, even when the alarm
                    // itself was of type RTC_WAKEUP.
                    if (0 < wakeup_time) {
                        // The id is the query parameter added in createCommandPendingIntent; if it
                        // is absent, trim() throws and the catch below logs it before the command
                        // is started.
                        final String command_id = intent.getData().getQueryParameter(INTENT_EXTRA_COMMAND).trim();
                        Log.i("wls::c87d1ef1::0.11.0+d", INTENT_ACTION_BASE + "#onReceive() >> acquiring partial wake lock in " + wakeup_time + "ms, for " + command_id);
                        BaseNotifService.acquireWakeLock(c, command_id, wakeup_time);
                    }
                }

                // O SDK 부터 background service 제한
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    JobDispatcherService.dispatch(c, command);
                } else {
                    command.send();
                }
            } else if (INTENT_ACTION_RUN_FOREGROUND_SERVICE.equals(action)) {
                final Intent command = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);

                if (wake_lock_permitted) {
                    final long wakeup_time = intent.getLongExtra(INTENT_EXTRA_WAKEUP_TIME, 0);
                    if (0 < wakeup_time) {
                        // Here the id is the last path segment appended in
                        // scheduleForegroundService.
                        final String command_id = intent.getData().getLastPathSegment().trim();
                        Log.i("wls::c87d1ef1::0.11.0+d", INTENT_ACTION_BASE + "#onReceive() >> acquiring partial wake lock in " + wakeup_time + "ms, for " + command_id);
                        BaseNotifService.acquireWakeLock(c, command_id, wakeup_time);
                    }
                }

                // O SDK 부터 background service 제한
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A service started this way must call startForeground soon after starting, so
                    // the Intent given to scheduleForegroundService has to target a service that
                    // does so.
                    c.startForegroundService(command);
                } else {
                    c.startService(command);
                }
            }
        } catch (Throwable e) {
            // Every failure, including a missing extra or data URI, is logged and swallowed here
            // so the broadcast does not crash the process.
            Log.e("wls::c87d1ef1::0.11.0+d", e.getMessage(), e);
        }
    }

    /**
     * The request code is always 0, so these PendingIntents differ only by data URI; requested
     * with FLAG_UPDATE_CURRENT, reusing command id 7 keeps one PendingIntent carrying the latest
     * command and wakeup_time.
     */
    public static PendingIntent createCommandPendingIntent(Context c, PendingIntent command, Object command_id, long wakeup_time) {
        return PendingIntent.getBroadcast(c,
                0,
                new Intent(INTENT_ACTION_RUN_COMMAND,
                        BASE_URI.buildUpon().appendPath(INTENT_ACTION_RUN_COMMAND).appendQueryParameter(INTENT_EXTRA_COMMAND, command_id.toString()).build(),
                        c,
                        CommandReceiver.class).putExtra(INTENT_EXTRA_COMMAND, command).putExtra(INTENT_EXTRA_WAKEUP_TIME, wakeup_time),
                IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void scheduleCommand(Context c, PendingIntent command, Object command_id, long schedule_time, long wakeup_time) {
        // wakeup_time picks both the alarm type and the later wake lock: -1 gives RTC, which does
        // not wake the device; 0 gives RTC_WAKEUP with no extra lock; 5000 gives RTC_WAKEUP plus a
        // 5000 ms lock in onReceive.
        final int alarmType = (0 <= wakeup_time) ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;

        final PendingIntent pendingIntent = createCommandPendingIntent(c, command, command_id, wakeup_time);
        final AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

        // From KitKat, set() may be deferred and batched, so setExact keeps the wall-clock
        // schedule_time; an alarm with an equal PendingIntent replaces the earlier one, so
        // rescheduling an id moves its alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(alarmType, schedule_time, pendingIntent);
        } else {
            am.set(alarmType, schedule_time, pendingIntent);
        }
    }

    /**
     * Same scheduling as scheduleCommand, but the broadcast carries a service Intent and the
     * command id is placed in the URI path instead of a query parameter.
     */
    public static void scheduleForegroundService(Context c, Intent service, String command_id, long schedule_time, long wakeup_time) {
        final int alarmType = (0 <= wakeup_time) ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;

        final PendingIntent p = PendingIntent.getBroadcast(c,
                0,
                new Intent(INTENT_ACTION_RUN_FOREGROUND_SERVICE,
                        BASE_URI.buildUpon().appendPath(INTENT_ACTION_RUN_FOREGROUND_SERVICE).appendPath(command_id).build(),
                        c,
                        CommandReceiver.class).putExtra(INTENT_EXTRA_SERVICE, service).putExtra(INTENT_EXTRA_WAKEUP_TIME, wakeup_time),
                IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_UPDATE_CURRENT));

        final AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(alarmType, schedule_time, p);
        } else {
            am.set(alarmType, schedule_time, p);
        }
    }
}
