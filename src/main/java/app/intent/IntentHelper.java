/*
 * Gives an intent a stable data URI and reads or acts on a few intent fields. When the intent has
 * no data, fillDataUri builds a URI from the package name as authority, the optional scheme, and
 * path segments from the component class name, the sorted categories and the action. It then
 * appends every extra as a query parameter in key order. The takeUriPermission overloads persist a
 * grant for the intent's data URI, and getMessageExtra returns a copy of a Message extra.
 */
package app.intent;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Set;

public final class IntentHelper {

    /**
     * Fill up intent data with generated URI
     */
    public static Intent fillDataUri(Context context, Intent intent, String scheme) {
        // An intent that already has data keeps its URI; only the extras are appended to it.
        Uri data = intent.getData();
        if (data == null) {
            Uri.Builder builder = new Uri.Builder().authority(context.getPackageName());
            if (!TextUtils.isEmpty(scheme)) {
                builder.scheme(scheme);
            }
            ComponentName src = intent.getComponent();
            if (src != null) {
                String segment = src.getClassName();
                if (!TextUtils.isEmpty(segment)) {
                    builder.appendPath(segment);
                }
            }
            Set<String> categories = intent.getCategories();
            if (categories != null) {
                String[] values = categories.toArray(new String[categories.size()]);
                // Sorting makes the path independent of the set's iteration order, so categories
                // {"b", "a"} always give the path /a/b before the action segment.
                Arrays.sort(values);
                for (String segment : values) {
                    if (!TextUtils.isEmpty(segment)) {
                        builder.appendPath(segment);
                    }
                }
            }
            String segment = intent.getAction();
            if (!TextUtils.isEmpty(segment)) {
                builder.appendPath(segment);
            }
            data = builder.build();
        }
        Bundle extras = intent.getExtras();
        if (extras != null && !extras.isEmpty()) {
            String[] keys = extras.keySet().toArray(new String[extras.size()]);
            // Keys are sorted so equal extras always give the same query string, for example
            // extras {z=1, a=2} give ?a=2&z=1.
            Arrays.sort(keys);
            Uri.Builder builder = data.buildUpon();
            for (String key : keys) {
                // String.valueOf turns a null extra into the text "null" and any other value into
                // its toString() form.
                builder.appendQueryParameter(key,
                        String.valueOf(extras.get(key)));
            }
            data = builder.build();
        }
        intent.setData(data);
        return intent;
    }

    public static void takeUriPermission(ContentResolver resolver, Intent intent, int flagsMask) {
        // Only flags set both on the intent and in flagsMask are passed, so a mask of 0 requests
        // no access modes.
        resolver.takePersistableUriPermission(intent.getData(), intent.getFlags() & flagsMask);
    }

    public static void takeUriPermission(Context context, Intent intent, int flagsMask) {
        takeUriPermission(context.getContentResolver(), intent, flagsMask);
    }

    public static Message getMessageExtra(Intent intent, String key) {
        Parcelable parcelable = intent.getParcelableExtra(key);
        // Message.obtain(Message) returns a new pooled Message with the original's fields copied.
        // A non-Message Parcelable under this key throws ClassCastException.
        return parcelable != null ? Message.obtain((Message) parcelable) : null;
    }
}
