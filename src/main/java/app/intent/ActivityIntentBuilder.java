/*
 * Adds activity-specific steps to the intent builder: launching the wrapped intent directly or for
 * a result, wrapping it in an activity PendingIntent, and setting launch flags and a title extra.
 * Every call reads or changes the one Intent held by the superclass, so whatever was set before
 * start or buildPendingIntent is what gets launched.
 */
package app.intent;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class ActivityIntentBuilder extends IntentBuilder
{
    private static final String CLASS_PREFIX = "f.j.g.a";

    /**
     * Each extra key is the class prefix plus a suffix, which keeps it apart from other keys on
     * the same intent; of these, only EXTRA_TITLE is written by this class.
     */
    public static final String EXTRA_ATTR_STYLES = CLASS_PREFIX + ".ATTR_STYLES";

    public static final String EXTRA_STYLES = CLASS_PREFIX + ".STYLES";

    public static final String EXTRA_THEME = CLASS_PREFIX + ".THEME";

    public static final String EXTRA_TITLE = CLASS_PREFIX + ".TITLE";

    public ActivityIntentBuilder(final Context context, final Intent intent)
    {
        super(context, intent);
    }

    public PendingIntent buildPendingIntent(final int requestCode, final int flags)
    {
        return buildPendingIntent(requestCode, flags, null);
    }

    /**
     * Flag fixing and the optional data URI filling both happen in buildActivityPendingIntent.
     */
    public PendingIntent buildPendingIntent(final int requestCode, final int flags, final Bundle options)
    {
        return buildActivityPendingIntent(requestCode, flags, options);
    }

    public void start()
    {
        startActivity();
    }

    public void startActivityForResult(final Activity activity, final int requestCode, final Bundle options)
    {
        // The options Bundle is passed only from Jelly Bean on; on older releases it is dropped.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            activity.startActivityForResult(build(), requestCode, options);
        }

        else
        {
            activity.startActivityForResult(build(), requestCode);
        }
    }

    public void startActivityForResult(final Activity activity, final int requestCode)
    {
        this.startActivityForResult(activity, requestCode, null);
    }

    public <T extends ActivityIntentBuilder> T setRecommendedFlags()
    {
        // These flags are OR'd into the intent's current flags rather than replacing them.
        return addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public <T extends ActivityIntentBuilder> T setTitleResId(final int resid)
    {
        // A resource id of 0 removes the title extra instead of storing 0.
        if(resid != 0)
        {
            getIntent().putExtra(EXTRA_TITLE, resid);
        }

        else
        {
            getIntent().removeExtra(EXTRA_TITLE);
        }

        return (T)this;
    }
}
