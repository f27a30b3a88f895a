package app.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.providers.RadioChannelsProvider;
import app.sp.services.CPOExecutor;
import d.sp.ProviderUris;

/** Rows and waiting shared by the player and schedule screen tests. */
final class PlayerTestRows
{
    static void insertSchedule(final Context context, final long channelId, final long timeInDay, final int daysInWeek)
    {
        final ContentValues schedule = new ContentValues();
        schedule.put("channel_id", channelId);
        schedule.put("time_in_day", timeInDay);
        schedule.put("days_in_week", daysInWeek);
        context.getContentResolver().insert(ProviderUris.getContentUri(context, RadioChannelsProvider.class, RadioChannelsProvider.Schedules.class), schedule);
    }

    /** The schedules table's column of the one row. */
    static long scheduleValue(final Context context, final String column)
    {
        try(Cursor row = context.getContentResolver().query(ProviderUris.getContentUri(context, RadioChannelsProvider.class,
                RadioChannelsProvider.Schedules.class), new String[]{column}, null, null, null)) {
            if(row.getCount() != 1 || !row.moveToFirst()) {
                throw new AssertionError("rows: " + row.getCount());
            }
            return row.getLong(0);
        }
    }

    static void insertChannel(final Context context, final long channelId, final String name, final long regionId, final String regionName)
    {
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
    static void runNextWrites(final Application app)
    {
        for(Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if(CPOExecutor.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(Writes.class, started).create().get().run(started);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no writes were started");
    }

    /** Runs the main looper until the condition holds (provider queries load on a worker thread). */
    static void await(final BooleanSupplier condition)
    {
        for(int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            // advancing the clock also runs the layout passes of new list rows
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            }catch(final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The executor, run in the test's thread. */
    static final class Writes extends CPOExecutor
    {
        void run(final Intent intent)
        {
            onHandleIntent(intent);
        }
    }

    private PlayerTestRows()
    {
    }
}
