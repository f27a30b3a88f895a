/*
 * Serves query, insert, update, delete and batch calls for one SQLite database whose tables come
 * from annotated contract classes. onCreate() registers the contracts by table name. Every call
 * then resolves its URI to a table through getTable and opens the database lazily through one
 * shared SQLiteOpenHelper. After any change that touches at least one row, it notifies the table
 * URI so observers requery. Subclasses choose the file, version, contracts and upgrade steps
 * through the protected hooks.
 */
package d.sp;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import d.sp.annotation.Table;
import d.sp.database.TableContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ContentProvider over one SQLite database whose tables are the @Table types nested in
 * getTableClasses(). URIs: content://&lt;authority&gt;/&lt;table&gt;[/&lt;_id&gt;]; a row id may be negative.
 * Query parameters (prefixed with {@link #PARAM_PREFIX}): use_raw_sql=true runs the selection (or
 * the raw_sql parameter) as a whole statement and ignores the row id; replace=true and
 * on_conflict=&lt;algorithm&gt; choose the insert conflict algorithm; limit=&lt;n&gt; limits a query;
 * SYNC_TO_NETWORK=true is passed on to the change notification.
 */
public class DatabaseProvider extends ContentProvider {

    private static final String PARAM_PREFIX = "4210a3a5-141f0147-11609534-6f7cc523.";
    private static final String PARAM_USE_RAW_SQL = PARAM_PREFIX + "use_raw_sql";
    private static final String PARAM_RAW_SQL = PARAM_PREFIX + "raw_sql";
    private static final String PARAM_REPLACE = PARAM_PREFIX + "replace";
    private static final String PARAM_ON_CONFLICT = PARAM_PREFIX + "on_conflict";
    private static final String PARAM_LIMIT = PARAM_PREFIX + "limit";
    private static final String PARAM_SYNC_TO_NETWORK = PARAM_PREFIX + "SYNC_TO_NETWORK";

    /**
     * Maps a table name to its contract class. It is filled once in onCreate(), before any call,
     * and a URI's first path segment must be one of its keys. A later contract with the same table
     * name replaces the earlier one.
     */
    private final Map<String, Class<?>> tables = new HashMap<>();

    /**
     * Created lazily by getDatabase and dropped by restart. Both lock on this provider, since a
     * synchronized method and synchronized (this) share one monitor.
     */
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Only each listed class and the classes nested directly in it are checked; deeper nesting
        // is not searched.
        for (Class<?> cls : getTableClasses()) {
            addTable(cls);
            for (Class<?> nested : cls.getDeclaredClasses()) {
                addTable(nested);
            }
        }
        return true;
    }

    private void addTable(Class<?> cls) {
        final Table table = cls.getAnnotation(Table.class);
        if (table != null) {
            tables.put(table.value(), cls);
        }
    }

    /**
     * The database file name; null keeps the database in memory.
     */
    protected String getDatabaseName() {
        return null;
    }

    protected int getDatabaseVersion() {
        return 1;
    }

    /**
     * Classes whose nested @Table types (or which, being @Table types themselves) make the schema.
     */
    protected Class<?>[] getTableClasses() {
        // By default this is the subclass's own class, so the @Table types nested in the subclass
        // form the schema.
        return new Class<?>[]{getClass()};
    }

    /**
     * Creates every table of the schema.
     */
    protected void onCreate(SQLiteDatabase db) {
        // Runs only when the helper creates a new database, through the helper's onCreate.
        for (Class<?> table : tables.values()) {
            db.execSQL(ProviderUris.getCreateSql(table, null));
        }
    }

    /**
     * The helper calls this when the stored version is below getDatabaseVersion(); the default
     * changes nothing.
     */
    protected void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Closes the database; the next access opens it again under the file name computed then.
     */
    public void restart() {
        synchronized (this) {
            if (helper != null) {
                helper.close();
                helper = null;
            }
        }
        // Notifies the root URI because every cursor from query watches the root, so all open
        // cursors requery against the reopened database.
        notifyChange(Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
                + ProviderAuthorities.getAuthority(getContext(), getClass()) + "/"));
    }

    protected synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            // getDatabaseName() is read only here, so a subclass can return a new name before
            // restart and the next access opens that file.
            helper = new SQLiteOpenHelper(getContext(), getDatabaseName(), null, getDatabaseVersion()) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    DatabaseProvider.this.onCreate(db);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    onDatabaseUpgrade(db, oldVersion, newVersion);
                }
            };
        }
        // The first call creates the database, or upgrades it, through the helper callbacks above.
        return helper.getWritableDatabase();
    }

    private String getTable(Uri uri) {
        final List<String> segments = uri.getPathSegments();
        // Only one or two segments are accepted: /notes and /notes/5 give "notes", while
        // /notes/5/x or an unregistered first segment throws IllegalArgumentException.
        if (segments.isEmpty() || segments.size() > 2 || !tables.containsKey(segments.get(0))) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return segments.get(0);
    }

    private static boolean isRawSql(Uri uri) {
        return uri.getBooleanQueryParameter(PARAM_USE_RAW_SQL, false);
    }

    private static String getRawSql(Uri uri, String selection) {
        final String sql = uri.getQueryParameter(PARAM_RAW_SQL);
        return TextUtils.isEmpty(sql) ? selection : sql;
    }

    /**
     * For a row URI the selection becomes "_id=? AND (selection)", with the row id as the first
     * argument (see argsOf).
     */
    private static String whereOf(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] argsOf(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        // Parsing and printing again normalizes the id, so "007" becomes "7" and "-3" stays "-3";
        // a segment that is not a number throws NumberFormatException.
        final String id = Long.toString(Long.parseLong(uri.getLastPathSegment()));
        // The id goes first to match the leading "_id=?" of whereOf. For example, /notes/7 with
        // selection "title=?" and args ["a"] becomes "_id=? AND (title=?)" with ["7", "a"].
        return selectionArgs == null ? new String[]{id} : DatabaseUtils.appendSelectionArgs(new String[]{id}, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final String table = getTable(uri);
        final Cursor cursor;
        if (isRawSql(uri)) {
            // A raw query with an empty selection returns null without opening the database.
            if (TextUtils.isEmpty(selection)) {
                return null;
            }
            // The selection runs as the whole statement, so the row id, projection, sort order and
            // limit are ignored.
            cursor = getDatabase().rawQuery(selection, selectionArgs);
        } else {
            if (TextUtils.isEmpty(sortOrder)) {
                // An empty order falls back to the contract's default; if that is empty too, null
                // is passed below and no ORDER BY is written.
                sortOrder = tables.get(table).getAnnotation(Table.class).defaultSortOrder();
            }
            cursor = getDatabase().query(table, projection, whereOf(uri, selection), argsOf(uri, selectionArgs), null, null,
                    TextUtils.isEmpty(sortOrder) ? null : sortOrder, uri.getQueryParameter(PARAM_LIMIT));
        }
        // Cursors watch the root URI, and a table change notified by notifyChange lies under it,
        // so a change to any table reaches every cursor.
        cursor.setNotificationUri(getContext().getContentResolver(),
                Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + uri.getAuthority() + "/"));
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        final String table = getTable(uri);
        // For example, /notes gives "vnd.android.cursor.dir/vnd.<authority>.notes", and /notes/5
        // gives the same with the item base type.
        return (uri.getPathSegments().size() < 2 ? ContentResolver.CURSOR_DIR_BASE_TYPE : ContentResolver.CURSOR_ITEM_BASE_TYPE)
                + "/vnd." + uri.getAuthority() + "." + table;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only this public path notifies. The private insert stays silent so that bulkInsert can
        // notify once for all its rows.
        final Uri result = insert(getDatabase(), uri, values);
        if (result != null) {
            notifyChange(uri);
        }
        return result;
    }

    private Uri insert(SQLiteDatabase db, Uri uri, ContentValues values) {
        final String table = getTable(uri);
        final Uri tableUri = uri.buildUpon().path(table).clearQuery().build();
        final long id;
        if (isRawSql(uri)) {
            // A raw insert compiles the raw_sql parameter with no arguments bound; the values are
            // ignored.
            final SQLiteStatement statement = db.compileStatement(getRawSql(uri, null));
            try {
                id = statement.executeInsert();
            } finally {
                statement.close();
            }
        } else {
            // Copied so the added dates never change the caller's ContentValues. Inserting {title}
            // at time 1000 stores _date_created=1000 and _date_modified=1000 unless the caller
            // supplied them.
            values = new ContentValues(values);
            if (TableContract.class.isAssignableFrom(tables.get(table))) {
                final long now = System.currentTimeMillis();
                if (!values.containsKey("_date_created")) {
                    values.put("_date_created", now);
                }
                if (!values.containsKey("_date_modified")) {
                    values.put("_date_modified", now);
                }
            }
            // With neither parameter, a plain insert is done. replace=true wins over on_conflict,
            // which must hold one of SQLiteDatabase's numeric CONFLICT_ constants; a non-numeric
            // value throws NumberFormatException.
            final int conflict = getConflictAlgorithm(uri);
            id = conflict == SQLiteDatabase.CONFLICT_NONE
                    ? db.insert(table, null, values)
                    : db.insertWithOnConflict(table, null, values, conflict);
        }
        // -1 means no row was inserted; the caller then gets null and no notification is sent.
        return id == -1 ? null : ContentUris.withAppendedId(tableUri, id);
    }

    private static int getConflictAlgorithm(Uri uri) {
        if (uri.getBooleanQueryParameter(PARAM_REPLACE, false)) {
            return SQLiteDatabase.CONFLICT_REPLACE;
        }
        final String conflict = uri.getQueryParameter(PARAM_ON_CONFLICT);
        return TextUtils.isEmpty(conflict) ? SQLiteDatabase.CONFLICT_NONE : Integer.parseInt(conflict);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final SQLiteDatabase db = getDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (insert(db, uri, value) != null) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final String table = getTable(uri);
        final int count;
        if (isRawSql(uri)) {
            // The statement comes from the raw_sql parameter or, failing that, the selection; the
            // row id and the values are ignored, and the args are bound as strings.
            final SQLiteStatement statement = getDatabase().compileStatement(getRawSql(uri, selection));
            try {
                if (selectionArgs != null) {
                    statement.bindAllArgsAsStrings(selectionArgs);
                }
                count = statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
        } else {
            // The copy is made only when a date must be added, so the caller's values stay
            // untouched.
            if (TableContract.class.isAssignableFrom(tables.get(table)) && !values.containsKey("_date_modified")) {
                values = new ContentValues(values);
                values.put("_date_modified", System.currentTimeMillis());
            }
            count = getDatabase().update(table, values, whereOf(uri, selection), argsOf(uri, selectionArgs));
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // There is no raw-SQL path here; a row URI still narrows the delete to its _id.
        final int count = getDatabase().delete(getTable(uri), whereOf(uri, selection), argsOf(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            final ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Tells the observers of the table (and of its rows and of the root) about a change.
     */
    private void notifyChange(Uri uri) {
        // The path is cut to the table segment and the query is cleared, so a change to /notes/5
        // notifies /notes. The SYNC_TO_NETWORK flag is read from the original URI before that.
        final List<String> segments = uri.getPathSegments();
        final Uri changed = segments.isEmpty() ? uri : uri.buildUpon().path(segments.get(0)).clearQuery().build();
        getContext().getContentResolver().notifyChange(changed, null,
                ProviderUris.getBooleanQueryParameter(uri, PARAM_SYNC_TO_NETWORK, false));
    }
}
