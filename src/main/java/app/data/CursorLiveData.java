/*
 * query sets the URI, requery sets the rest of the query, and both end in reload. reload runs the
 * query on a worker thread and posts the cursor. The content observer is registered only between
 * onActive and onInactive, and each change it sees calls reload again. A generation counter lets
 * only the newest load publish; older cursors are closed.
 */
package app.data;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;

/**
 * A cursor from a content provider query. The query runs on a worker thread, and it runs again
 * each time the data becomes observed and when the provider notifies a change of its URI while it is.
 */
public class CursorLiveData extends LiveData<Cursor>
{
    // Must match the query parameter that DatabaseProvider reads: the selection is then a whole statement
    private static final String USE_RAW_SQL = "4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql";

    private final Context context;
    /**
     * Change callbacks arrive on the main looper, so reload reads the query fields on the same
     * thread as query and requery.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper()))
    {
        @Override
        public void onChange(boolean selfChange)
        {
            reload();
        }
    };

    private Uri uri;
    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    private String sortOrder;
    /**
     * Volatile because the worker thread reads it to check whether its load is still the newest.
     */
    private volatile int generation;

    public CursorLiveData(Context context)
    {
        // The application context keeps long-lived data from holding on to an activity.
        this.context = context.getApplicationContext();
    }

    /** Sets the URI and the query, and loads it. */
    public void query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // The observer is registered only while the data is active and a URI is set, so it is
        // unregistered under the same conditions.
        if (hasActiveObservers() && this.uri != null) context.getContentResolver().unregisterContentObserver(observer);
        this.uri = uri;
        // true also reports changes on URIs below this one.
        if (hasActiveObservers()) context.getContentResolver().registerContentObserver(uri, true, observer);
        requery(projection, selection, selectionArgs, sortOrder);
    }

    /** Keeps the URI and loads it with a new query. */
    public void requery(String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
        reload();
    }

    private void reload()
    {
        // The fields are copied before the worker starts, so a requery made while it runs cannot
        // mix two queries.
        final Uri uri = this.uri;
        final String[] projection = this.projection;
        final String selection = this.selection;
        final String[] selectionArgs = this.selectionArgs;
        final String sortOrder = this.sortOrder;
        // A raw-SQL URI has nothing to run until a statement is given
        if (uri == null || (selection == null && uri.getBooleanQueryParameter(USE_RAW_SQL, false))) return;
        // Data that is not observed is loaded when it becomes observed
        if (!hasActiveObservers()) return;
        // Two quick reloads get generations 1 and 2; if load 1 finishes after load 2 has started,
        // its cursor is closed instead of posted.
        final int generation = ++this.generation;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Cursor cursor = null;
            try
            {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
                // getCount makes the cursor fill its rows on the worker thread rather than on
                // first use on the main thread.
                if (cursor != null) cursor.getCount();
            }
            catch (Throwable anyError)
            {
                // A failed query gives observers a null cursor
                Log.e("CursorLiveData", anyError.getMessage(), anyError);
            }
            // A query that a newer one overtook is dropped, so the newest query's cursor stays
            if (generation == this.generation) postValue(cursor);
            else if (cursor != null) cursor.close();
        });
    }

    @Override
    protected void onActive()
    {
        // Registered again each time the data becomes active, to match the unregistering in
        // onInactive.
        if (uri != null) context.getContentResolver().registerContentObserver(uri, true, observer);
        // New views get rows and missed changes show, as with a loader; a cursor that a finished screen
        // closed is never handed on
        final Cursor cursor = getValue();
        if (cursor != null && cursor.isClosed()) setValue(null);
        reload();
    }

    @Override
    protected void onInactive()
    {
        // Changes are ignored while the data is not observed; onActive reloads to catch up.
        context.getContentResolver().unregisterContentObserver(observer);
    }
}
