/*
 * Checks two side effects of AppSettings. Saving a country code switches RadioChannelsProvider to
 * that country's database. Setting the player's stream type stores it and sends one internal
 * broadcast. Regions are counted through the content resolver, and the broadcast is caught by a
 * receiver registered with BroadcastHelper.
 */
package app.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;

import app.providers.RadioChannelsProvider;

import broadcast.internal.BroadcastHelper;

import d.sp.ProviderUris;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the row count of a query over all columns of the regions table in the current
     * country's database.
     */
    private int countRegions()
    {
        final Uri uri = ProviderUris.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.Regions.class);
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null))
        {
            return c.getCount();
        }
    }

    /**
     * Each country keeps its channels in its own database: saving another country restarts
     * RadioChannelsProvider on that country's file.
     */
    @Test
    public void countryChangeSwitchesTheChannelDatabase()
    {
        AppSettings.setWebServiceCountryCode(app, "DE");
        final ContentValues region = new ContentValues();
        region.put("_id", 12L);
        region.put("display_name", "Berlin");
        app.getContentResolver().insert(
                ProviderUris.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.Regions.class), region);
        assertEquals(1, countRegions());

        // IT starts from its own empty file, so the Berlin row inserted under DE is not visible.
        AppSettings.setWebServiceCountryCode(app, "IT");
        assertEquals("IT", AppSettings.getWebServiceCountryCode(app));
        assertEquals(0, countRegions());

        // Returning to DE finds the row again, so the DE database was kept rather than cleared.
        AppSettings.setWebServiceCountryCode(app, "DE");
        assertEquals(1, countRegions());
    }

    /**
     * A new stream type is stored and announced to the player through the internal broadcast; an
     * unsupported one is dropped.
     */
    @Test
    public void streamTypeChangeIsAnnounced()
    {
        final List<String> got = new ArrayList<>();
        // Registered through the internal helper so that it receives the internal broadcast
        // AppSettings sends.
        BroadcastHelper.registerInternalReceiver(app, new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                got.add(intent.getAction());
            }
        }, new IntentFilter("e18b3c55-6dd1-4d89-8349-47787b000567.stream_type_changed"));

        AppSettings.PlayerSettings.setStreamType(app, AudioManager.STREAM_RING);
        // Of the two changes only STREAM_RING takes effect. One broadcast arrives and the stored
        // type stays RING, so STREAM_ALARM is the one dropped.
        AppSettings.PlayerSettings.setStreamType(app, AudioManager.STREAM_ALARM);
        // Delivers the broadcasts queued on the main looper before the list is checked.
        ShadowLooper.idleMainLooper();

        assertEquals(1, got.size());
        assertEquals(AudioManager.STREAM_RING, AppSettings.PlayerSettings.getStreamType(app));
    }
}
