/*
 * Static helpers shared by the player, schedule and alarm tests. They put rows into
 * RadioChannelsProvider's tables, run the writes and JobService commands the app hands to
 * services, find and fire the alarms JobService sets, and pump the main looper while asynchronous
 * loads finish. Started services come from a single queue in the shadow application.
 * runNextWrites, nextStarted and fireAlarmOfSchedule each take entries off that queue, including
 * the ones they skip, so the order of calls decides what later calls can still see.
 */
package app.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.providers.RadioChannelsProvider;
import app.services.JobService;
import app.sp.services.CPOExecutor;
import d.sp.ProviderUris;

/** Rows, alarms and waiting shared by the player, schedule and alarm tests. */
public final class PlayerTestRows
{
    /** Inserts a row of RadioChannelsProvider's table: column, value, column, value ... */
    public static void insert(final Context context, final Class<?> table, final Object... columns)
    {
        // Every value goes into ContentValues as its String.valueOf, so numbers reach the provider
        // as text.
        final ContentValues values = new ContentValues();
        // An odd number of arguments reads past the end and throws ArrayIndexOutOfBoundsException.
        for(int i = 0; i < columns.length; i += 2) {
            values.put((String) columns[i], String.valueOf(columns[i + 1]));
        }
        context.getContentResolver().insert(ProviderUris.getContentUri(context, RadioChannelsProvider.class, table), values);
    }

    public static void insertSchedule(final Context context, final long channelId, final long timeInDay, final int daysInWeek)
    {
        final ContentValues schedule = new ContentValues();
        schedule.put("channel_id", channelId);
        schedule.put("time_in_day", timeInDay);
        schedule.put("days_in_week", daysInWeek);
        context.getContentResolver().insert(ProviderUris.getContentUri(context, RadioChannelsProvider.class, RadioChannelsProvider.Schedules.class), schedule);
    }

    /** The schedules table's column of the one row. */
    public static long scheduleValue(final Context context, final String column)
    {
        try(Cursor row = context.getContentResolver().query(ProviderUris.getContentUri(context, RadioChannelsProvider.class,
                RadioChannelsProvider.Schedules.class), new String[]{column}, null, null, null)) {
            // Anything but exactly one row fails. A duplicate insert or a missing save therefore
            // shows up here, rather than the first row's value being returned.
            if(row.getCount() != 1 || !row.moveToFirst()) {
                throw new AssertionError("rows: " + row.getCount());
            }
            return row.getLong(0);
        }
    }

    public static void insertChannel(final Context context, final long channelId, final String name, final long regionId, final String regionName)
    {
        // The region is inserted first with an explicit _id, and the channel row then names that
        // id in region_id.
        final ContentValues region = new ContentValues();
        region.put("_id", regionId);
        region.put("display_name", regionName);
        context.getContentResolver().insert(ProviderUris.getContentUri(context, RadioChannelsProvider.class, RadioChannelsProvider.Regions.class), region);
        final ContentValues channel = new ContentValues();
        channel.put("channel_id", channelId);
        channel.put("display_name", name);
        channel.put("region_id", regionId);
        context.getContentResolver().insert(ProviderUris.getContentUri(context, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class), channel);
    }

    /** Runs the next batch of writes that was handed to CPOExecutor (other started services are skipped). */
    public static void runNextWrites(final Application app)
    {
        for(Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // Started services of other types are taken off the queue here and are lost to later
            // calls.
            if(CPOExecutor.class.getName().equals(started.getComponent().getClassName())) {
                // Builds a fresh Writes around the intent and runs its handler on the test thread.
                // It then idles the main looper so callbacks posted by the writes run before
                // returning.
                Robolectric.buildService(Writes.class, started).create().get().run(started);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no writes were started");
    }

    /** Runs a JobService command as Android hands it to the service. */
    public static void runJob(final Intent command)
    {
        // Calls onStartCommand directly after create, with flags 0 and start id 1, instead of
        // going through the started-service queue.
        Robolectric.buildService(JobService.class, command).create().get().onStartCommand(command, 0, 1);
    }

    /** The next started service of the type (others are skipped), or null. */
    public static Intent nextStarted(final Application app, final Class<?> type)
    {
        for(Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if(type.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    /** The exact alarm that JobService set for the schedule. */
    public static ShadowAlarmManager.ScheduledAlarm alarmOfSchedule(final Context context, final long scheduleId)
    {
        for(ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Matches on the PendingIntent's data: the last path segment must end in a dot and the
            // schedule id, such as .12 for schedule 12. The first such alarm is returned.
            if(shadowOf(alarm.operation).getSavedIntent().getData().getLastPathSegment().endsWith("." + scheduleId)) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for schedule " + scheduleId);
    }

    /** Fires the schedule's alarm (CommandReceiver gets it) and returns the JobService command it starts. */
    public static Intent fireAlarmOfSchedule(final Application app, final long scheduleId)
    {
        // After the alarm fires, idling the looper lets the receiver run and start JobService
        // before the queue is read.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarmOfSchedule(app, scheduleId));
        shadowOf(Looper.getMainLooper()).idle();
        return nextStarted(app, JobService.class);
    }

    /** Runs the main looper until the condition holds (provider queries load on a worker thread). */
    public static void await(final BooleanSupplier condition)
    {
        // At most 250 rounds, each of 20 ms of looper time and 20 ms of real sleep, about 5 s in
        // all. The loop returns without failing if the condition never holds, leaving the test's
        // own assertions to catch it.
        for(int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            // advancing the clock also runs the layout passes of new list rows
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // The real sleep gives the worker thread time to finish its query, which advancing
                // only the looper clock would not do.
                Thread.sleep(20);
            }catch(final InterruptedException e) {
                // Restores the interrupt flag and keeps looping.
                Thread.currentThread().interrupt();
            }
        }
        // A final idle runs whatever the last loaded result posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The executor, run in the test's thread. */
    static final class Writes extends CPOExecutor
    {
        void run(final Intent intent)
        {
            // Passes the intent straight to onHandleIntent, so runNextWrites can run a batch
            // synchronously on the test thread.
            onHandleIntent(intent);
        }
    }

    private PlayerTestRows()
    {
    }
}
