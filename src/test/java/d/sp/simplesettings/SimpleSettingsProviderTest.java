/*
 * Checks, under Robolectric with the test application as context, that Settings returns the last
 * value written for a key together with a positive modification time, and gives the caller's
 * default for keys never written. It also checks that the widget settings live in their own
 * database file and stay apart from Settings.
 */
package d.sp.simplesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.utils.AppWidgetsSettings;
import d.sp.simplesettings.SimpleSettingsProvider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleSettingsProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aWrittenSettingReadsBackAndAMissingOneGivesItsDefault() {
        // Writing 0 and then 1 to the same key checks that a second put replaces the first value
        // instead of leaving the older one readable.
        Settings.putObject(context, "radio_channels.sort_by", Integer.valueOf(0));
        Settings.putObject(context, "radio_channels.sort_by", Integer.valueOf(1));
        // The default 7 differs from both written values, so this assertion fails if the read
        // falls back to the default.
        assertEquals(1, Settings.getInt(context, "radio_channels.sort_by", 7));
        assertTrue(Settings.getDateModified(context, "radio_channels.sort_by") > 0);
        assertEquals(-1L, Settings.getLong(context, "user.last_playing_stream_id", -1L));
        assertEquals(true, Settings.getBoolean(context, "wizard.showed", true));
    }

    @Test
    public void appWidgetsSettingsKeepTheirOwnDatabase() {
        AppWidgetsSettings.setRadioChannelId(context, 7, 42L);
        assertEquals(42L, AppWidgetsSettings.getRadioChannelId(context, 7));
        assertEquals(-1L, AppWidgetsSettings.getRadioChannelId(context, 17));
        // The widget value stored for id 7 must not show up in Settings under the key
        // 7.radio_channel_id.
        assertEquals(-1L, Settings.getLong(context, "7.radio_channel_id", -1L));
        assertTrue(context.getDatabasePath("app-widgets-settings.sqlite").isFile());
    }
}
