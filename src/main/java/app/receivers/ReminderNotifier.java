/*
 * Posts two reminder notifications a day. scheduleAll sets one exact wake-up alarm per
 * ReminderSlot. Each alarm is a broadcast to CommonReceiver whose action ends in the slot's minute
 * of day and which carries a ready-made title and content. CommonReceiver passes it back to
 * showNotification. Both entry points run their work as a task in FgService with a loading
 * notification, each holding a wake lock. Once a reminder is shown, ShowNotificationTask calls
 * scheduleAll again, so the one-shot alarms chain from one firing to the next.
 */
package app.receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import app.activities.MainActivity;

import com.radio.online.fm.am.internet.R;

import d.fad7.ActivityWithFragments;
import d.wls.BaseNotifService;
import d.wls.FgService;

import app.intent.IntentBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

// Every day at 09:00, and 20:00
public final class ReminderNotifier {

    /**
     * Guards scheduleAll against overlapping runs. A call made while another is in progress
     * returns at once without scheduling anything.
     */
    private static final AtomicBoolean scheduling = new AtomicBoolean(false);

    /**
     * The null third argument is passed as given. Every caller releases the returned lock in a
     * finally block.
     */
    private static PowerManager.WakeLock createWakeLock(@NonNull Context context) {
        return BaseNotifService.acquireWakeLock(context, "6e85681b-0fa9fb61-c17d14a0-e6c703d4.Notifs", null);
    }

    /**
     * Shared by the loading notification and the reminders, so both post on the same channel.
     */
    public static final String CHANNEL_ID = "6e85681b-0fa9fb61-c17d14a0-e6c703d4.Notifs.e6c043d1-bf023c58-f2f7a2ac-600e9725";

    /**
     * Builds the notification handed to FgService while a task runs. It shows the loading text and
     * opens MainActivity when tapped. On Android 8 and later a notification needs an existing
     * channel, so the channel is created here before the builder uses it.
     */
    @NonNull
    private static Notification buildNotification(@NonNull Context context) {
        final NotificationManager nmanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        final PendingIntent intent = new ActivityWithFragments.ActivityBuilder(context, MainActivity.class)
                .prepare()
                .buildPendingIntent(
                        0, IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_UPDATE_CURRENT)
                );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nmanager.createNotificationChannel(
                    new NotificationChannel(
                            CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT
                    )
            );
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        builder.setContentTitle(context.getString(R.string.text__loading));
        builder.setSmallIcon(R.drawable.ic__stat__main);
        builder.setWhen(System.currentTimeMillis());
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setContentIntent(intent);
        builder.setAutoCancel(true);

        return builder.build();
    }

    /**
     * One reminder time. minuteOfDay counts minutes from midnight. titleRes is a format string
     * taking the weekday name when withDate is true. contentRes is the body text.
     */
    private static final class ReminderSlot {

        private final int minuteOfDay;
        private final int titleRes;
        private final boolean withDate;
        private final int contentRes;

        private ReminderSlot(int minuteOfDay, int titleRes, boolean withDate, int contentRes) {
            this.minuteOfDay = minuteOfDay;
            this.titleRes = titleRes;
            this.withDate = withDate;
            this.contentRes = contentRes;
        }
    }

    /**
     * 09:00 is 540 minutes and 20:00 is 1200. These numbers also end each broadcast action, so the
     * two slots get distinct PendingIntents even though both use request code 0.
     */
    private static final ReminderSlot[] slots = new ReminderSlot[] {
            new ReminderSlot(
                    ((9 * 60) + 0), R.string.notif__0900__fmt__title, true, R.string.notif__0900__content
            ),
            new ReminderSlot(
                    ((20 * 60) + 0), R.string.notif__2000__fmt__title, false, R.string.notif__2000__content
            )
    };

    /**
     * The EEEE pattern gives the full weekday name, such as Monday, in the default locale. It is
     * used only inside scheduleAll, under the scheduling guard.
     */
    private static final DateFormat dayFormat = new SimpleDateFormat("EEEE");

    private static void scheduleAll(@NonNull Context context) {
        if (!scheduling.compareAndSet(false, true)) {
            return;
        }
        try {

            for (ReminderSlot rs : slots) {

                // Midnight today is built by zeroing the fields, then the slot's minutes are
                // added. For the 20:00 slot at 21:15 this gives 20:00 today. That has passed, so a
                // day is added and the alarm lands at 20:00 tomorrow.
                final Calendar calendar = Calendar.getInstance();
                final int[] fields = {
                        Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY
                };
                for (int field : fields) {
                    calendar.set(field, 0);
                }
                calendar.add(Calendar.MINUTE, rs.minuteOfDay);

                if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                    calendar.add(
                            Calendar.DAY_OF_MONTH, 1
                    );
                }

                final long triggerTime = calendar.getTimeInMillis();
                Log.i(
                        "RUY::worldRadio#37-1.2.10",
                        "6e85681b-0fa9fb61-c17d14a0-e6c703d4.Notifs -> scheduling notification at: " + calendar.getTime()
                );

                // The weekday is taken from the trigger time, not from now. A 09:00 reminder set
                // on Sunday evening for Monday therefore names Monday.
                final String title = rs.withDate ? context.getString(rs.titleRes, dayFormat.format(calendar.getTime())) : context.getString(rs.titleRes);

                final Intent intent = new Intent(context, CommonReceiver.class)
                        .setAction("87ce3c5a-2e47d743-45d9835e-d31fc250.CommonReceiver.action_prefix_for_showing_notification." + rs.minuteOfDay)
                        .putExtra("6e85681b-0fa9fb61-c17d14a0-e6c703d4.Notifs.title", title)
                        .putExtra("6e85681b-0fa9fb61-c17d14a0-e6c703d4.Notifs.content", context.getString(rs.contentRes));

                // FLAG_CANCEL_CURRENT discards this slot's previous PendingIntent, so the freshly
                // computed title and content extras are the ones delivered.
                final PendingIntent pending = PendingIntent.getBroadcast(
                        context, 0, intent, IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_CANCEL_CURRENT)
                );

                final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // From Android 6, plain exact alarms can be held back while the device is idle, so
                // setExactAndAllowWhileIdle is used there. Older versions fall back to setExact.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarms.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP, triggerTime, pending
                    );
                } else {
                    alarms.setExact(
                            AlarmManager.RTC_WAKEUP, triggerTime, pending
                    );
                }
            }
        } catch (Throwable error) {
            // The catch sits outside the loop, so a failure on the first slot leaves the second
            // unscheduled until the next call.
            Log.e("RUY::worldRadio#37-1.2.10", error.getMessage(), error);
        } finally {
            // Resets the guard even after a failure, so a later call can schedule again.
            scheduling.compareAndSet(true, false);
        }
    }

    /**
     * Runs inside FgService after startScheduling and arms both reminder alarms. The wake lock is
     * released whether or not scheduling threw.
     */
    public static final class ScheduleTask implements FgService.JobTask {

        public ScheduleTask() {
            super();
        }

        @Override
        public void execute(@NonNull FgService service, @Nullable Intent intent) {

            final PowerManager.WakeLock wl = createWakeLock(service);
            try {
                scheduleAll(service);
            } catch (Throwable error) {
                Log.e("RUY::worldRadio#37-1.2.10", error.getMessage(), error);
            } finally {
                wl.release();
            }
        }
    }

    /**
     * Runs for each reminder alarm. It posts the reminder from the extras written by scheduleAll,
     * then re-arms the alarms in the finally block, so the chain goes on even if posting fails.
     */
    public static final class ShowNotificationTask implements FgService.JobTask {

        public ShowNotificationTask() {
            super();
        }

        @Override
        public void execute(@NonNull final FgService service, @Nullable final Intent intent) {

            final PowerManager.WakeLock wl = createWakeLock(service);
            try {
                final NotificationManager nmanager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);


                final PendingIntent contentIntent = new ActivityWithFragments.ActivityBuilder(service, MainActivity.class)
                        .prepare()
                        .buildPendingIntent(
                                0, IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_UPDATE_CURRENT)
                        );

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    nmanager.createNotificationChannel(
                            new NotificationChannel(
                                    CHANNEL_ID, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT
                            )
                    );
                }

                final NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID);

                // These extras were filled in when the alarm was set, so the weekday in the title
                // is the one computed then.
                builder.setContentTitle(intent.getStringExtra("6e85681b-0fa9fb61-c17d14a0-e6c703d4.Notifs.title"));
                builder.setContentText(intent.getStringExtra("6e85681b-0fa9fb61-c17d14a0-e6c703d4.Notifs.content"));
                builder.setSmallIcon(R.drawable.ic__stat__main);
                builder.setWhen(System.currentTimeMillis());
                builder.setCategory(Notification.CATEGORY_ALARM);
                builder.setPriority(NotificationCompat.PRIORITY_LOW);
                builder.setContentIntent(contentIntent);
                builder.setAutoCancel(true);

                Log.i("RUY::worldRadio#37-1.2.10", "6e85681b-0fa9fb61-c17d14a0-e6c703d4.Notifs -> showing notification...");
                // The tag and id 2468 are fixed, so a new reminder replaces one still on screen
                // instead of adding a second.
                nmanager.notify(
                        CHANNEL_ID, 2468, builder.build()
                );
            } catch (Throwable error) {
                Log.e("RUY::worldRadio#37-1.2.10", error.getMessage(), error);
            } finally {
                try {
                    // Schedule the next reminders after showing this one
                    scheduleAll(service);
                } catch (Throwable error) {
                    Log.e("RUY::worldRadio#37-1.2.10", error.getMessage(), error);
                } finally {
                    wl.release();
                }
            }
        }
    }

    /**
     * Called from CommonReceiver at boot. The scheduling runs inside FgService as a task rather
     * than in the receiver itself.
     */
    public static void startScheduling(@NonNull final Context context) {
        FgService.start(context, ScheduleTask.class, null, 2469, buildNotification(context));
    }

    /**
     * Called by CommonReceiver in the same package. The alarm intent, with its title and content
     * extras, is handed to FgService along with ShowNotificationTask.
     */
    protected static void showNotification(@NonNull final Context context, Intent intent) {
        FgService.start(context, ShowNotificationTask.class, intent, 2470, buildNotification(context));
    }
}
