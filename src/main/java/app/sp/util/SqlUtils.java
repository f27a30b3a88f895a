/*
 * Delegates to DatabaseUtils.sqlEscapeString, which quotes text for use as an SQL string literal.
 */
package app.sp.util;

import android.database.DatabaseUtils;

public final class SqlUtils {

	public static String escapeSqlString(String sql) {
		return DatabaseUtils.sqlEscapeString(sql);
	}

}
