/*
 * Stores string settings as key/value rows in a SQLite table behind a content provider, and seeds
 * a random uid row when the database is first created. The nested Settings class is the client
 * side: every put and get goes through the ContentResolver to a content URI built from an
 * authority. The overloads either derive that authority from SimpleSettingsProvider itself or from
 * a given subclass, or take it directly. Typed getters all funnel into the string getter and parse
 * its text, so every value is kept as text.
 */
package d.sp.simplesettings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import d.sp.DatabaseProvider;
import d.sp.ProviderAuthorities;
import d.sp.ProviderUris;
import d.sp.annotation.Column;
import d.sp.annotation.Table;
import d.sp.database.TableContract;
import encoding.base36.Base36Encoder;

import java.security.SecureRandom;

public class SimpleSettingsProvider extends DatabaseProvider {

    @Override
    protected String getDatabaseName() {
        // A name from the base class wins; only when it returns null or an empty string does this
        // fixed file name apply.
        final String db_name = super.getDatabaseName();
        return TextUtils.isEmpty(db_name)
                ? "simple-settings.8f0c7dd3-8671-464d-982e-fa8d93658938.sqlite"
                : db_name;
    }

    @Override
    protected Class<?>[] getTableClasses() {
        return new Class<?>[]{
                SimpleSettingsProvider.class
        };
    }

    @Override
    protected void onCreate(SQLiteDatabase db) {
        // The base class's setup runs first so its handling of the database is complete before the
        // uid row is inserted.
        super.onCreate(db);
        // Both date columns of the seed row get this one timestamp, so created and modified match
        // for it.
        final long date = System.currentTimeMillis();
        final ContentValues uid = new ContentValues();
        uid.put(Settings.COLUMN_KEY, Settings.KEY_UID);
        // The uid value is 512 seed bytes from SecureRandom written as base-36 text, so each newly
        // created database holds its own random id under KEY_UID.
        uid.put(Settings.COLUMN_VALUE, Base36Encoder.encodeBase36(SecureRandom.getSeed(512)));
        uid.put("_date_created", date);
        uid.put("_date_modified", date);
        db.insert(Settings.TABLE_NAME, null, uid);
    }

    @Table(Settings.TABLE_NAME)
    public static class Settings implements TableContract {
        public final static String TABLE_NAME = "simple_settings";
        /**
         * Reserved keys carry this prefix, so a caller storing the plain key "uid" does not touch
         * the seeded row.
         */
        public final static String KEY_PREFIX = "8ceade41-9d23-45b6-ae22-fe4f163f0c7d_";
        public final static String KEY_UID = KEY_PREFIX + "uid";

        /**
         * Every read and write selects rows by an equality test on this column.
         */
        @Column(type = Column.Type.TEXT, notNull = true)
        public static final String COLUMN_KEY = "key";

        /**
         * May hold NULL; getString then returns null for that key instead of its default.
         */
        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_VALUE = "value";

        private Settings() {
            super();
        }

        /**
         * Stores value.toString(); a null value is written as a NULL column, which getString
         * reports as null rather than as the caller's default.
         */
        public static void putObject(Context c, String key, Object value) {
            SimpleSettingsProvider.Settings.putString(c, key, value == null ? null : value.toString());
        }

        /**
         * The authority is looked up for cls, so a subclass of the provider reads and writes its
         * own store rather than this class's.
         */
        public static void putStringForClass(Context c, Class<? extends SimpleSettingsProvider> cls, String key, String value) {
            putStringInAuthority(c, ProviderAuthorities.getAuthority(c, cls), key, value);
        }

        public static void putString(Context c, String key, String value) {
            putStringForClass(c, SimpleSettingsProvider.class, key, value);
        }

        public static void putObjectForClass(Context c, Class<? extends SimpleSettingsProvider> cls, String key, Object value) {
            SimpleSettingsProvider.Settings.putStringForClass(c, cls, key, value == null ? null : value.toString());
        }

        /**
         * Acts as an upsert: the update runs first, and only when it matched no row is COLUMN_KEY
         * added to the same values and an insert made. The key goes through sqlEscapeString, so a
         * key such as it's appears in the where clause as 'it''s'.
         */
        public static void putStringInAuthority(Context c, String authority, String key, String value) {
            final ContentValues values = new ContentValues();
            values.put(Settings.COLUMN_VALUE, value);
            final Uri uri = ProviderUris.getContentUri(authority, SimpleSettingsProvider.Settings.class);
            String where = Settings.COLUMN_KEY + " = " + DatabaseUtils.sqlEscapeString(key);
            if (0 >= c.getContentResolver().update(uri, values, where, null)) {
                values.put(Settings.COLUMN_KEY, key);
                c.getContentResolver().insert(uri, values);
            }
        }

        /**
         * Returns the value column of the first row whose key matches, or def when the cursor is
         * null or has no rows; the finally block closes the cursor on every path, including the
         * early return.
         */
        public static String getString(Context c, String authority, String key, String def) {
            Cursor cursor = c.getContentResolver().query(ProviderUris.getContentUri(authority, Settings.class), new String[]{Settings.COLUMN_VALUE}, Settings.COLUMN_KEY + "=" + DatabaseUtils.sqlEscapeString(key), null, null);
            try {
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndex(Settings.COLUMN_VALUE));
                    }
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
            return def;
        }

        /**
         * Uses the authority of SimpleSettingsProvider itself; getString(c, key) below is this
         * call with a null default.
         */
        public static String getString(Context c, String key, String def) {
            return getStringForClass(c, SimpleSettingsProvider.class, key, def);
        }

        public static String getString(Context c, String key) {
            return getString(c, key, null);
        }

        public static String getStringForClass(Context c, Class<? extends SimpleSettingsProvider> cls, String key, String def) {
            return getString(c, ProviderAuthorities.getAuthority(c, cls), key, def);
        }

        /**
         * Same lookup as getString but reads the _date_modified column, giving -1 when no row
         * matches.
         */
        public static long getDateModified(Context c, String authority, String key) {
            Cursor cursor = c.getContentResolver().query(ProviderUris.getContentUri(authority, Settings.class), new String[]{"_date_modified"}, Settings.COLUMN_KEY + "=" + DatabaseUtils.sqlEscapeString(key), null, null);
            try {
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        return cursor.getLong(cursor.getColumnIndex("_date_modified"));
                    }
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
            return -1;
        }

        public static long getDateModifiedForClass(Context c, Class<? extends SimpleSettingsProvider> cls, String key) {
            return getDateModified(c, ProviderAuthorities.getAuthority(c, cls), key);
        }

        public static long getDateModified(Context c, String key) {
            return getDateModifiedForClass(c, SimpleSettingsProvider.class, key);
        }

        /**
         * Resolves to getLongWithDefault through the authority of SimpleSettingsProvider; the int
         * and boolean getters below follow the same chain.
         */
        public static long getLong(Context c, String key, long def) {
            return getLongForClass(c, SimpleSettingsProvider.class, key, def);
        }

        public static long getLongForClass(Context c, Class<? extends SimpleSettingsProvider> cls, String key, long def) {
            return getLongWithDefault(c, ProviderAuthorities.getAuthority(c, cls), key, def);
        }

        /**
         * Null and empty text fall back to def; any other text must parse as a long, so "12" gives
         * 12 while "1.5" makes Long.parseLong throw NumberFormatException.
         */
        public static long getLongWithDefault(Context c, String authority, String key, long def) {
            String val = getString(c, authority, key, null);
            return TextUtils.isEmpty(val) ? def : Long.parseLong(val);
        }

        public static int getInt(Context c, String key, int def) {
            return getIntForClass(c, SimpleSettingsProvider.class, key, def);
        }

        public static int getIntForClass(Context c, Class<? extends SimpleSettingsProvider> cls, String key, int def) {
            return getIntWithDefault(c, ProviderAuthorities.getAuthority(c, cls), key, def);
        }

        /**
         * Same rule as the long getter; a stored value outside int range such as "3000000000"
         * throws NumberFormatException rather than wrapping.
         */
        public static int getIntWithDefault(Context c, String authority, String key, int def) {
            String val = getString(c, authority, key, null);
            return TextUtils.isEmpty(val) ? def : Integer.parseInt(val);
        }

        public static boolean getBoolean(Context c, String key, boolean def) {
            return getBooleanForClass(c, SimpleSettingsProvider.class, key, def);
        }

        public static boolean getBooleanForClass(Context c, Class<? extends SimpleSettingsProvider> cls, String key, boolean def) {
            return getBooleanWithDefault(c, ProviderAuthorities.getAuthority(c, cls), key, def);
        }

        /**
         * Boolean.parseBoolean never throws: "TRUE" gives true, while "yes" or "1" give false, not
         * def.
         */
        public static boolean getBooleanWithDefault(Context c, String authority, String key, boolean def) {
            String val = getString(c, authority, key, null);
            return TextUtils.isEmpty(val) ? def : Boolean.parseBoolean(val);
        }
    }
}
