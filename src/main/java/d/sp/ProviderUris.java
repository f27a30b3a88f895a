/*
 * Builds content URIs and CREATE TABLE statements from @Table contract classes by reflection.
 * getContentUri resolves the authority through ProviderAuthorities and appends the annotated table
 * name, and optionally a row id. getCreateSql, which DatabaseProvider runs when it creates the
 * database, turns the contract's static @Column fields into column definitions.
 */
package d.sp;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import d.sp.annotation.Column;
import d.sp.annotation.Table;
import d.sp.database.TableContract;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Content URIs of the tables: content://&lt;authority&gt;/&lt;table&gt; and, for one row,
 * content://&lt;authority&gt;/&lt;table&gt;/&lt;_id&gt; (the id may be negative).
 */
public final class ProviderUris {

    /**
     * The value that switches on a boolean query parameter of the provider (use_raw_sql, replace).
     */
    public static final String FLAG_VALUE = "true";

    private ProviderUris() {
    }

    public static Uri getContentUri(String authority, Class<?> tableClass) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendPath(getTableName(tableClass)).build();
    }

    public static Uri getContentUri(Context context, Class<? extends ContentProvider> providerClass, Class<?> tableClass) {
        return getContentUri(ProviderAuthorities.getAuthority(context, providerClass), tableClass);
    }

    public static Uri getContentUri(Context context, Class<? extends ContentProvider> providerClass, Class<?> tableClass, long id) {
        return ContentUris.withAppendedId(getContentUri(context, providerClass, tableClass), id);
    }

    public static boolean getBooleanQueryParameter(Uri uri, String key, boolean defaultValue) {
        return uri.getBooleanQueryParameter(key, defaultValue);
    }

    /**
     * The CREATE TABLE statement of a @Table contract; a null tableName takes the annotated one.
     */
    public static String getCreateSql(Class<?> tableClass, String tableName) {
        // A non-null tableName lets the same contract build a table under a different name.
        final StringBuilder sql = new StringBuilder("CREATE TABLE ")
                .append(tableName == null ? getTableName(tableClass) : tableName).append(" (");
        final Set<String> names = new LinkedHashSet<>();
        // The three fixed columns come first, and their names go into the set, so a @Column that
        // repeats one of them is skipped.
        if (TableContract.class.isAssignableFrom(tableClass)) {
            names.add("_id");
            names.add("_date_created");
            names.add("_date_modified");
            sql.append("_id INTEGER PRIMARY KEY, _date_created INTEGER, _date_modified INTEGER");
        }
        // Class.getFields returns public fields only, inherited ones included, in no particular
        // order. Column order can therefore differ from declaration order.
        for (Field field : tableClass.getFields()) {
            final Column column = field.getAnnotation(Column.class);
            if (column == null || !Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            final String name;
            try {
                // The static field's value, not the field's name, becomes the column name.
                name = (String) field.get(null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // A duplicate column name is skipped, and its first definition is kept.
            if (!names.add(name)) {
                continue;
            }
            // A comma is written only when an earlier column exists. A TableContract with a TEXT
            // NOT NULL column "title" in table "notes" yields "CREATE TABLE notes (_id INTEGER
            // PRIMARY KEY, _date_created INTEGER, _date_modified INTEGER, title TEXT NOT NULL)".
            if (names.size() > 1) {
                sql.append(", ");
            }
            sql.append(name).append(' ').append(column.type().name());
            if (column.primaryKey()) {
                sql.append(" PRIMARY KEY");
            }
            if (column.notNull()) {
                sql.append(" NOT NULL");
            }
            if (column.unique()) {
                sql.append(" UNIQUE");
            }
            if (column.hasDefaultValue()) {
                // The default is always written as a number, even for TEXT columns.
                sql.append(" DEFAULT ").append(column.defaultValueAsLong());
            }
        }
        return sql.append(')').toString();
    }

    static String getTableName(Class<?> tableClass) {
        final Table table = tableClass.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException("Not a @Table class: " + tableClass.getName());
        }
        return table.value();
    }
}
