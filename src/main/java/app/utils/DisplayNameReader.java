/*
 * Returns a display name for a content or file Uri: file Uris use their last path segment, others
 * are queried for OpenableColumns.DISPLAY_NAME.
 */
package app.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

public final class DisplayNameReader {

	public static String getDisplayName(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getLastPathSegment();
		}
		try {
			final Cursor cur = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cur != null) {
				try {
					if (cur.moveToFirst()) {
						return cur.getString(cur.getColumnIndex(OpenableColumns.DISPLAY_NAME));
					}
				} finally {
					if (cur != null) cur.close();
				}
			}
			// A null cursor or an empty result gives null, and any exception is logged and also
			// gives null.
			return null;
		} catch (Throwable e) {
			Log.e("APP::worldRadio#37-1.2.10", e.getMessage(), e);
		}
		return null;
	}

}
