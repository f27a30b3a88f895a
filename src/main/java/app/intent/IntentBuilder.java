/*
 * Wraps one Intent and a Context in a fluent builder, and offers static helpers that keep two list
 * extras on any intent: Messengers, and PendingIntents to be sent later. Chained setters change
 * the held intent in place and return this, cast to the caller's type, so subclasses keep their
 * own methods in a chain. build hands out that same intent object, and the start and PendingIntent
 * methods all go through it. PendingIntent flags pass through fix_pending_intent_flags first.
 */
package app.intent;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class IntentBuilder
{
    private static final String CLASSNAME = "f.j.g.d";

    /**
     * Key under which setCallerAttachment stores its value, whatever its type.
     */
    public static final String EXTRA_CALLER_ATTACHMENT = CLASSNAME + ".CALLER_ATTACHMENT";

    /**
     * Holds an ArrayList of Messengers, written back whole by each add or remove.
     */
    public static final String EXTRA_MESSENGERS = CLASSNAME + ".MESSENGERS";

    /**
     * Holds the ArrayList of PendingIntents that sendPostPendingIntents fires.
     */
    public static final String EXTRA_POST_PENDING_INTENTS = CLASSNAME + ".POST_PENDING_INTENTS";

    public static void addMessengers(final Intent intent, final Messenger... messengers)
    {
        ArrayList<Messenger> messengers_list = getMessengers(intent);

        if(messengers_list == null)
        {
            messengers_list = new ArrayList<Messenger>();
        }

        // Going through a HashSet drops duplicates, so adding a Messenger that is already stored
        // leaves one copy; the stored order is not kept.
        final Set<Messenger> messengers_set = new HashSet<Messenger>(messengers_list);

        Collections.addAll(messengers_set, messengers);

        intent.putParcelableArrayListExtra(EXTRA_MESSENGERS, new ArrayList<Messenger>(messengers_set));
    }

    public static void addPostPendingIntents(final Intent intent, final PendingIntent... pending_intents)
    {
        ArrayList<PendingIntent> pending_intents_list = getPostPendingIntents(intent);

        if(pending_intents_list == null)
        {
            pending_intents_list = new ArrayList<PendingIntent>();
        }

        // Unlike messengers, pending intents are appended as given, so duplicates and order are
        // kept.
        Collections.addAll(pending_intents_list, pending_intents);

        intent.putParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS, pending_intents_list);
    }

    public static void clearMessengers(final Intent intent)
    {
        intent.removeExtra(EXTRA_MESSENGERS);
    }

    public static void clearPostPendingIntents(final Intent intent)
    {
        intent.removeExtra(EXTRA_POST_PENDING_INTENTS);
    }

    // Adds FLAG_IMMUTABLE unless a mutability flag is already given
    public static int fix_pending_intent_flags(final int flags)
    {
        // From API 31, a caller that already chose FLAG_IMMUTABLE or FLAG_MUTABLE gets its flags
        // back unchanged, e.g. FLAG_MUTABLE stays mutable.
        if(Build.VERSION.SDK_INT >= 31)
        {
            final int[] test_flags = new int[] { PendingIntent.FLAG_IMMUTABLE,
                                                 PendingIntent.FLAG_MUTABLE };

            for(final int test_flag : test_flags)
            {
                if((flags & test_flag) == test_flag)
                {
                    return flags;
                }
            }
        }

        // Otherwise, from Android M on, FLAG_IMMUTABLE is OR'd in, e.g. FLAG_UPDATE_CURRENT
        // becomes FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE; before M the flags pass through untouched.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
           && ((flags & PendingIntent.FLAG_IMMUTABLE) != PendingIntent.FLAG_IMMUTABLE))
        {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }

        return flags;
    }

    public static ArrayList<Messenger> getMessengers(final Intent intent)
    {
        // Returns null, not an empty list, when nothing was added or after clearMessengers.
        return intent.getParcelableArrayListExtra(EXTRA_MESSENGERS);
    }

    public static ArrayList<PendingIntent> getPostPendingIntents(final Intent intent)
    {
        return intent.getParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS);
    }

    public static void removeMessengers(final Intent intent, final Messenger... messengers)
    {
        final ArrayList<Messenger> messengers_list = getMessengers(intent);

        // Nothing is written back when the extra is missing or empty.
        if((messengers_list != null) && (!(messengers_list.isEmpty())))
        {
            for(final Messenger messenger : messengers)
            {
                // ArrayList.remove takes out only the first equal entry; a Messenger that is not
                // in the list is ignored.
                messengers_list.remove(messenger);
            }

            intent.putParcelableArrayListExtra(EXTRA_MESSENGERS, messengers_list);
        }
    }

    public static void removePostPendingIntents(final Intent intent, final PendingIntent... pending_intents)
    {
        final ArrayList<PendingIntent> pending_intents_list = getPostPendingIntents(intent);

        if((pending_intents_list != null) && (!(pending_intents_list.isEmpty())))
        {
            for(final PendingIntent pending_intent : pending_intents)
            {
                // Each argument removes one equal entry, so a PendingIntent added twice must be
                // passed twice to remove both copies.
                pending_intents_list.remove(pending_intent);
            }

            intent.putParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS, pending_intents_list);
        }
    }

    public static boolean sendPostPendingIntents(final Intent intent)
    {
        // Defaults to trying every intent and reporting any failure through the return value.
        return sendPostPendingIntents(intent, true);
    }

    /**
     * Sends each stored PendingIntent in list order, and returns false when the list is missing or
     * empty. With send_all_pending_intents true, every one is tried, failures are logged and
     * counted, and true comes back only if none failed: with three intents where the second
     * throws, all three are tried and the result is false. With false, the first failure is
     * rethrown wrapped in a RuntimeException and the rest are not sent.
     */
    public static boolean sendPostPendingIntents(final Intent intent, final boolean send_all_pending_intents) throws RuntimeException
    {
        final ArrayList<PendingIntent> pending_intents_list = getPostPendingIntents(intent);

        boolean success = false;

        if((pending_intents_list != null) && (!(pending_intents_list.isEmpty())))
        {
            int unsent_pending_intents = 0;

            for(final PendingIntent pending_intent : pending_intents_list)
            {
                try
                {
                    pending_intent.send();
                }

                catch(final Throwable t)
                {
                    if(send_all_pending_intents)
                    {
                        Log.e("res::0.3.4+d", t.getMessage(), t);

                        ++unsent_pending_intents;
                    }

                    else
                    {
                        throw new RuntimeException(t);
                    }
                }
            }

            success = (unsent_pending_intents == 0);
        }

        return success;
    }

    private final Context context;

    /**
     * The one intent that every builder call changes; build returns this object itself, so later
     * builder calls also change an intent that has already been handed out.
     */
    private final Intent intent;

    /**
     * When true, each build...PendingIntent method first passes the intent to
     * IntentHelper.fillDataUri.
     */
    private boolean autoBuildUriForPendingIntent = false;

    public IntentBuilder(final Context context)
    {
        this(context, new Intent());
    }

    /**
     * The given Intent object is stored as is, so the caller's intent is the one that later calls
     * change.
     */
    public IntentBuilder(final Context context, final Intent intent)
    {
        this.context = context;
        this.intent = intent;
    }

    /**
     * The cast to T is unchecked: T is inferred from the caller's assignment, and a T that this
     * object is not gives a ClassCastException there.
     */
    public <T extends IntentBuilder> T addCategories(final String... categories)
    {
        for(final String category : categories)
        {
            this.intent.addCategory(category);
        }

        return (T)this;
    }

    public <T extends IntentBuilder> T addFlags(final int flags)
    {
        this.intent.addFlags(flags);

        return (T)this;
    }

    public <T extends IntentBuilder> T addMessengers(final Messenger... messengers)
    {
        addMessengers(this.intent, messengers);

        return (T)this;
    }

    public <T extends IntentBuilder> T addPostPendingIntents(final PendingIntent... pending_intents)
    {
        addPostPendingIntents(this.intent, pending_intents);

        return (T)this;
    }

    public Intent build()
    {
        return this.intent;
    }

    protected PendingIntent buildActivityPendingIntent(final int requestCode, final int flags)
    {
        return buildActivityPendingIntent(requestCode, flags, null);
    }

    protected PendingIntent buildActivityPendingIntent(final int requestCode, final int flags, final Bundle options)
    {
        // Flags are fixed first; fillDataUri works on the same object that build returns, so
        // whatever it sets on the intent is part of the PendingIntent.
        final int fixed_flags = fix_pending_intent_flags(flags);

        if(this.isAutoBuildUriForPendingIntent())
        {
            IntentHelper.fillDataUri(this.context, this.intent, "res");
        }

        // The options Bundle can be passed only from Jelly Bean on and is dropped before that.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            return PendingIntent.getActivity(this.context, requestCode, this.build(), fixed_flags, options);
        }

        return PendingIntent.getActivity(this.context, requestCode, this.build(), fixed_flags);
    }

    /**
     * Same flag fixing and optional URI filling as the activity variant, but with no options
     * Bundle.
     */
    protected PendingIntent buildBroadcastPendingIntent(final int requestCode, final int flags)
    {
        final int fixed_flags = fix_pending_intent_flags(flags);

        if(this.isAutoBuildUriForPendingIntent())
        {
            IntentHelper.fillDataUri(this.context, this.intent, "res");
        }

        return PendingIntent.getBroadcast(this.context, requestCode, this.build(), fixed_flags);
    }

    protected PendingIntent buildServicePendingIntent(final int requestCode, final int flags)
    {
        final int fixed_flags = fix_pending_intent_flags(flags);

        if(this.isAutoBuildUriForPendingIntent())
        {
            IntentHelper.fillDataUri(this.context, this.intent, "res");
        }

        return PendingIntent.getService(this.context, requestCode, this.build(), fixed_flags);
    }

    /**
     * Returns a clone of the Message.
     */
    public Message cloneMessage(final String name)
    {
        return IntentHelper.getMessageExtra(this.intent, name);
    }

    public <T extends IntentBuilder> T clearMessengers()
    {
        clearMessengers(this.intent);

        return (T)this;
    }

    public <T extends IntentBuilder> T clearPostPendingIntents()
    {
        clearPostPendingIntents(this.intent);

        return (T)this;
    }

    public Context getContext()
    {
        return this.context;
    }

    public Intent getIntent()
    {
        return this.intent;
    }

    public final boolean isAutoBuildUriForPendingIntent()
    {
        return this.autoBuildUriForPendingIntent;
    }

    public <T extends IntentBuilder> T removeCategories(final String... categories)
    {
        for(final String category : categories)
        {
            this.intent.removeCategory(category);
        }

        return (T)this;
    }

    public <T extends IntentBuilder> T removeMessengers(final Messenger... messengers)
    {
        removeMessengers(this.intent, messengers);

        return (T)this;
    }

    public <T extends IntentBuilder> T removePostPendingIntents(final PendingIntent... pending_intents)
    {
        removePostPendingIntents(this.intent, pending_intents);

        return (T)this;
    }

    public <T extends IntentBuilder> T setAction(final String action)
    {
        this.intent.setAction(action);

        return (T)this;
    }

    /**
     * Call this before a build...PendingIntent method; the flag has no effect on build or on the
     * start methods.
     */
    public final void setAutoBuildUriForPendingIntent(final boolean auto_build_uri)
    {
        this.autoBuildUriForPendingIntent = auto_build_uri;
    }

    /**
     * Stores one value under EXTRA_CALLER_ATTACHMENT with the putExtra overload for its runtime
     * type, replacing any earlier attachment. The branch order matters: String, the boxed
     * primitives and the primitive arrays are all Serializable, and String is also a CharSequence,
     * so they are matched before the CharSequence and Serializable branches to keep their typed
     * form; Bundle is checked before Parcelable. A null attachment matches no branch and throws
     * IllegalArgumentException.
     */
    public <T extends IntentBuilder> T setCallerAttachment(final Object caller_attachment)
    {
        if(caller_attachment instanceof Character)
        {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Character)caller_attachment).charValue());
        }

        else if(caller_attachment instanceof char[])
        {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (char[])caller_attachment);
        }

        else if(caller_attachment instanceof String)
        {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (String)caller_attachment);
        }

        else if(caller_attachment instanceof String[])
        {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (String[])caller_attachment);
        }

        else if(caller_attachment instanceof CharSequence)
        {
            // Non-String CharSequences, such as a StringBuilder, land here before the Serializable
            // check.
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (CharSequence)caller_attachment);
        }

        else if(caller_attachment instanceof CharSequence[])
        {
            // CharSequence[] extras need Froyo or later; older releases throw instead of storing
            // the value.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            {
                this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (CharSequence[])caller_attachment);
            }

            else
            {
                throw new IllegalArgumentException("CharSequence[] is not supported for current API level: "
                                                   + Build.VERSION.SDK_INT);
            }
        }

        else if(caller_attachment instanceof Boolean)
        {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Boolean)caller_attachment)
                    .booleanValue());
        }

        else if(caller_attachment instanceof boolean[])
        {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (boolean[])caller_attachment);
        }

        else if(caller_attachment instanceof Byte)
        {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Byte)caller_attachment)
                    .byteValue());
        }

        else if(caller_attachment instanceof byte[])
        {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (byte[])caller_attachment);
        }

        else if(caller_attachment instanceof Short)
        {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Short)caller_attachment)
                    .shortValue());
        }

        else if(caller_attachment instanceof short[])
        {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (short[])caller_attachment);
        }

        else if(caller_attachment instanceof Integer)
        {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Integer)caller_attachment)
                    .intValue());
        }

        else if(caller_attachment instanceof int[])
        {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (int[])caller_attachment);
        }

        else if(caller_attachment instanceof Long)
        {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Long)caller_attachment)
                    .longValue());
        }

        else if(caller_attachment instanceof long[])
        {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (long[])caller_attachment);
        }

        else if(caller_attachment instanceof Float)
        {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Float)caller_attachment)
                    .floatValue());
        }

        else if(caller_attachment instanceof float[])
        {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (float[])caller_attachment);
        }

        else if(caller_attachment instanceof Double)
        {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Double)caller_attachment)
                    .doubleValue());
        }

        else if(caller_attachment instanceof double[])
        {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (double[])caller_attachment);
        }

        else if(caller_attachment instanceof Serializable)
        {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Serializable)caller_attachment);
        }

        else if(caller_attachment instanceof Bundle)
        {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Bundle)caller_attachment);
        }

        else if(caller_attachment instanceof Parcelable)
        {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Parcelable)caller_attachment);
        }

        else if(caller_attachment instanceof Parcelable[])
        {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Parcelable[])caller_attachment);
        }

        else
        {
            throw new IllegalArgumentException("Unsupported attachment: " + caller_attachment);
        }

        return (T)this;
    }

    public <T extends IntentBuilder> T setData(final Uri data)
    {
        this.intent.setData(data);

        return (T)this;
    }

    /**
     * Starting from a Context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK on the intent,
     * which setRecommendedFlags in the activity builder adds.
     */
    public void startActivity()
    {
        this.context.startActivity(this.build());
    }

    public ComponentName startForegroundService()
    {
        final Intent intent = this.build();

        // startForegroundService exists only from Android O; earlier releases fall back to
        // startService, and either way its ComponentName is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            return this.context.startForegroundService(intent);
        }

        return this.context.startService(intent);
    }

    public ComponentName startService()
    {
        return this.context.startService(this.build());
    }
}
