/*
 * Static shortcuts for building ContentProviderOperations, for example those handed to
 * CPOExecutor's builder. Each factory returns an unbuilt Builder straight from
 * ContentProviderOperation, so callers add values and call build() themselves. The "Where"
 * variants pass null selection arguments, so any values must be written into the where string
 * itself.
 */
package app.sp.util;

import android.content.ContentProviderOperation;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;

public final class OperationBuilders {

	public static ArrayList<ContentProviderOperation> toList(ContentProviderOperation...operations) {
		ArrayList<ContentProviderOperation> contentProviderOperationArrayList = new ArrayList<>();
		// Returns a new mutable list, empty when given null or no operations.
		if (operations != null && operations.length > 0) Collections.addAll(contentProviderOperationArrayList, operations);
		return contentProviderOperationArrayList;
	}

	public static ContentProviderOperation.Builder newInsert(Uri uri) {
		return ContentProviderOperation.newInsert(uri);
	}

	public static ContentProviderOperation.Builder newUpdate(Uri uri) {
		return ContentProviderOperation.newUpdate(uri);
	}

	public static ContentProviderOperation.Builder newUpdateWithSelection(Uri uri, String selection, String[] selectionArgs) {
		return ContentProviderOperation.newUpdate(uri).withSelection(selection, selectionArgs);
	}

	public static ContentProviderOperation.Builder newDelete(Uri uri) {
		return ContentProviderOperation.newDelete(uri);
	}

	public static ContentProviderOperation.Builder newUpdateWhere(Uri uri, String where) {
		return newUpdateWithSelection(uri, where, null);
	}

	public static ContentProviderOperation.Builder newDeleteWithSelection(Uri uri, String selection, String[] selectionArgs) {
		return ContentProviderOperation.newDelete(uri).withSelection(selection, selectionArgs);
	}

	public static ContentProviderOperation.Builder newDeleteWhere(Uri uri, String where) {
		return newDeleteWithSelection(uri, where, null);
	}

}
