/*
 * Checks the database-backed providers through a ContentResolver. The tests cover the CREATE TABLE
 * statements built from the table contracts, the upgrade of a version 1 channel database, CRUD
 * through item URIs, and two query-parameter flags, use_raw_sql and replace. Flags are appended as
 * query parameters whose names start with P and whose value is ProviderUris.FLAG_VALUE. raw turns
 * any table URI into one whose selection is run as SQL, and one reads the first column of the
 * first row and always closes the cursor.
 */
package d.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.providers.AudioEffectsProvider;
import app.providers.AudioEffectsProvider.AudioEffectsTable;
import app.providers.AudioEffectsProvider.EqualizerPresetTable;
import app.providers.RadioChannelsProvider;
import d.sp.simplesettings.SimpleSettingsProvider;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseProviderTest {

    /**
     * Prefix of the flag parameter names the provider recognizes.
     */
    private static final String P = "4210a3a5-141f0147-11609534-6f7cc523.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private final Uri effects = ProviderUris.getContentUri(context, AudioEffectsProvider.class, AudioEffectsTable.class);
    private final Uri presets = ProviderUris.getContentUri(context, AudioEffectsProvider.class, EqualizerPresetTable.class);

    /**
     * With this flag the selection string is executed as SQL with its arguments bound, instead of
     * being queried against the URI's table.
     */
    private Uri raw(Uri uri) {
        return uri.buildUpon().appendQueryParameter(P + "use_raw_sql", ProviderUris.FLAG_VALUE).build();
    }

    private String one(Cursor cursor) {
        try {
            // Fails the test if the query returned no row.
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    @Test
    public void tablesAreCreatedFromTheAnnotatedContracts() {
        final String sql = "SELECT sql FROM sqlite_master WHERE name = ?";
        // Compares the exact stored statement, so column order, types, defaults and constraints in
        // the contract must match character for character.
        assertEquals("CREATE TABLE equalizer_custom_preset (_id INTEGER PRIMARY KEY NOT NULL, "
                        + "level INTEGER DEFAULT 0, band INTEGER NOT NULL UNIQUE)",
                one(resolver.query(raw(presets), null, sql, new String[]{"equalizer_custom_preset"}, null)));
        final Uri settings = ProviderUris.getContentUri(context, SimpleSettingsProvider.class, SimpleSettingsProvider.Settings.class);
        assertEquals("CREATE TABLE simple_settings (_id INTEGER PRIMARY KEY, _date_created INTEGER, "
                        + "_date_modified INTEGER, key TEXT NOT NULL, value TEXT)",
                one(resolver.query(raw(settings), null, sql, new String[]{"simple_settings"}, null)));
    }

    @Test
    public void aVersion1ChannelDatabaseUpgradesToRegions() {
        // A version 1 database is created by hand under the provider's file name before the
        // provider opens it. Its channels lack region_id and it has no regions table.
        final SQLiteDatabase v1 = context.openOrCreateDatabase("radio-channels.sqlite", 0, null);
        v1.execSQL("CREATE TABLE radio_channels (_id INTEGER PRIMARY KEY, _date_created INTEGER, _date_modified INTEGER, "
                + "channel_id INTEGER NOT NULL, display_name TEXT, dial TEXT, logo_uri TEXT, local_image_file TEXT, "
                + "created_at INTEGER DEFAULT 0, updated_at INTEGER DEFAULT 0, favorite INTEGER DEFAULT 0)");
        v1.execSQL("CREATE TABLE channel_urls (channel_id INTEGER NOT NULL, item_order INTEGER NOT NULL, url TEXT NOT NULL, type TEXT)");
        v1.setVersion(1);
        v1.close();
        final Uri channels = ProviderUris.getContentUri(context, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class);
        final Uri regions = ProviderUris.getContentUri(context, RadioChannelsProvider.class, RadioChannelsProvider.Regions.class);
        // Both queries work only once the upgrade has added region_id to radio_channels and
        // created the regions table; both counts come back as the string "0".
        assertEquals("0", one(resolver.query(channels, new String[]{"COUNT(*)"}, "region_id = -1", null, null)));
        assertEquals("0", one(resolver.query(regions, new String[]{"COUNT(*)"}, null, null, null)));
    }

    @Test
    public void insertQueryUpdateAndDeleteByItemUri() {
        final ContentValues values = new ContentValues();
        values.put(AudioEffectsTable._ID, -99);
        values.put(AudioEffectsTable.COLUMN_TYPE, AudioEffectsTable.TYPE_BASS_BOOST);
        values.put(AudioEffectsTable.COLUMN_SETTINGS, "a");
        // The explicit _id -99 is kept, so the returned item URI ends in -99.
        final Uri item = resolver.insert(effects, values);
        assertEquals(ContentUris.withAppendedId(effects, -99), item);
        // A second row lets the checks below show that item URIs touch only their own row.
        resolver.insert(effects, values(AudioEffectsTable.COLUMN_TYPE, AudioEffectsTable.TYPE_VIRTUALIZER));

        final ContentValues update = values(AudioEffectsTable.COLUMN_SETTINGS, "b");
        // Updating through the item URI changes one row, the -99 one.
        assertEquals(1, resolver.update(item, update, null, null));
        assertEquals("b", one(resolver.query(item, new String[]{AudioEffectsTable.COLUMN_SETTINGS}, null, null, null)));

        assertEquals(1, resolver.delete(item, null, null));
        assertEquals("0", one(resolver.query(item, new String[]{"COUNT(*)"}, null, null, null)));
        // After the delete, the item URI matches nothing while the table still holds the second
        // row.
        assertEquals("1", one(resolver.query(effects, new String[]{"COUNT(*)"}, null, null, null)));
    }

    @Test
    public void rawSqlFlagRunsTheStatementAndIgnoresTheItemId() {
        resolver.insert(effects, values(AudioEffectsTable.COLUMN_TYPE, 0));
        resolver.insert(effects, values(AudioEffectsTable.COLUMN_TYPE, 1));
        // With types 0 and 1, the join condition e.type < f.type + 0 holds only for the pair (0,
        // 1), so the count is 1; the "0" argument is bound to the placeholder.
        assertEquals("1", one(resolver.query(raw(effects), null,
                "SELECT COUNT(*) FROM audio_effects e JOIN audio_effects f ON e.type < f.type + ?", new String[]{"0"}, null)));
        // A raw query with no statement returns null rather than a cursor. The raw update below
        // returns 2, both rows, even though the URI names id 12345.
        assertNull(resolver.query(raw(effects), null, null, null, null));
        // RadioChannelsProvider.incrementListenedTimes puts a foreign id into the item URI
        assertEquals(2, resolver.update(raw(ContentUris.withAppendedId(effects, 12345)), null,
                "UPDATE audio_effects SET settings = 'x';", null));
    }

    @Test
    public void replaceFlagReplacesTheRowOfTheSameBand() {
        // Inserts through this URI replace a row that conflicts on the unique band column.
        final Uri replace = presets.buildUpon().appendQueryParameter(P + "replace", ProviderUris.FLAG_VALUE).build();
        final ContentValues band = values(EqualizerPresetTable.COLUMN_BAND, 3);
        band.put(EqualizerPresetTable.COLUMN_LEVEL, 100);
        resolver.insert(replace, band);
        band.put(EqualizerPresetTable.COLUMN_LEVEL, -200);
        // A plain insert of the same band conflicts with the UNIQUE constraint and yields a null
        // URI instead of a row.
        assertNull(resolver.insert(presets, band));
        resolver.insert(replace, band);
        // Only band 3 remains, with -200, the level of the last replacing insert; levels come back
        // as shorts.
        assertEquals(Collections.singletonMap((short) 3, (short) -200), AudioEffectsProvider.getCustomPresetLevels(context));
    }

    /**
     * Builds single-entry ContentValues for the tests above.
     */
    private static ContentValues values(String key, int value) {
        final ContentValues values = new ContentValues();
        values.put(key, value);
        return values;
    }

    private static ContentValues values(String key, String value) {
        final ContentValues values = new ContentValues();
        values.put(key, value);
        return values;
    }
}
