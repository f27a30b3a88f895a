/*
 * Keeps every dialog setting in the fragment arguments under namespaced keys, so the setters can
 * run before the fragment is shown and the dialog can be rebuilt after recreation; onCreateDialog
 * reads them into an AlertDialog. Button clicks go through sendResult to the DialogListener array,
 * and the optional create and destroy Messages go to the FragmentMessageListener array. Both kinds
 * of listener and the item click listeners are held only in fields, so a recreated fragment has
 * none until they are set again. getState keeps per-class state in the host activity's intent.
 */
package d.fad7;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import d.fad7.messaging.FragmentMessageListener;
import d.fad7.messaging.MessageSender;

/**
 * A fragment that shows as a dialog (title, message, icon, list items, up to three buttons and
 * the content view of the subclass) when shown through a FragmentManager, or as a plain fragment
 * when added to a container. Everything set here lives in the arguments, which exist from
 * construction on.
 * <p>
 * In dialog mode the content view is created with an inflater of this class, so a subclass's
 * onCreateView may return null for any other inflater (see canInflateContent) and the dialog
 * keeps its buttons.
 */
public class MessageDialogFragment extends DialogFragment implements MessageSender
{
    /**
     * The "what" of the Message a button sends when it was given none.
     */
    public static final int BUTTON_POSITIVE = -3;
    public static final int BUTTON_NEUTRAL = -2;
    public static final int BUTTON_NEGATIVE = -1;

    private static final String PREFIX = "959133b1-5dc1aca4-b9dabd6c-9ac9a1d3.";
    private static final String TITLE = PREFIX + "TITLE";
    private static final String MESSAGE = PREFIX + "MESSAGE";
    private static final String ICON = PREFIX + "ICON";
    private static final String DIALOG_TAG = PREFIX + "DIALOG_TAG";
    private static final String ITEMS = PREFIX + "ITEMS";
    private static final String MULTI_CHOICE_ITEMS_CHECKED_ITEMS = PREFIX + "MULTI_CHOICE_ITEMS_CHECKED_ITEMS";
    private static final String SINGLE_CHOICE_ITEMS_CHECKED_ITEM = PREFIX + "SINGLE_CHOICE_ITEMS_CHECKED_ITEM";
    /**
     * Per-button key prefixes with the button constant appended, so the positive button's text is
     * stored under BUTTON_TEXT followed by "-3".
     */
    private static final String BUTTON_TEXT = PREFIX + "BUTTON_TEXT.";
    private static final String BUTTON_MESSAGE = PREFIX + "BUTTON_MESSAGE.";
    private static final String MESSAGE_TAG = PREFIX + "MESSAGE_TAG";
    private static final String ON_CREATE_MESSAGE = PREFIX + "ON_CREATE_MESSAGE";
    private static final String ON_DESTROY_MESSAGE = PREFIX + "ON_DESTROY_MESSAGE";
    /**
     * Prefix of the state key in the activity intent; getStateKey() is appended to it.
     */
    private static final String STATE = PREFIX + "STATE.";

    private DialogListener[] listeners;
    private FragmentMessageListener[] messageListeners;
    private DialogInterface.OnMultiChoiceClickListener multiChoiceListener;
    private DialogInterface.OnClickListener singleChoiceListener;
    private Bundle detachedState;

    public MessageDialogFragment()
    {
        // The setters all write into this Bundle; replacing the arguments later with setArguments
        // would drop anything already set.
        setArguments(new Bundle());
    }

    /**
     * True for the inflater this class hands to onCreateView for the dialog's content.
     */
    public static boolean canInflateContent(final LayoutInflater inflater)
    {
        // The check is by context type, so it matches only the inflater cloned in onCreateDialog
        // and no inflater passed in by the fragment manager.
        return inflater.getContext() instanceof ContentContext;
    }

    private static final class ContentContext extends ContextWrapper
    {
        ContentContext(final Context base)
        {
            super(base);
        }
    }

    // ---------------------------------------------------------------------------------------
    // dialog content

    public void setTitle(final int titleRes)
    {
        getArguments().putInt(TITLE, titleRes);
    }

    public void setMessage(final int messageRes)
    {
        // onCreateDialog accepts an Integer or a CharSequence message. Both setMessage overloads
        // use the same key, so the later call replaces the earlier one whatever its kind.
        getArguments().putInt(MESSAGE, messageRes);
    }

    public void setMessage(final CharSequence message)
    {
        getArguments().putCharSequence(MESSAGE, message);
    }

    public void setIcon(final int iconRes)
    {
        getArguments().putInt(ICON, iconRes);
    }

    public void setPositiveButton(final int textRes)
    {
        setPositiveButton(textRes, null);
    }

    public void setPositiveButton(final int textRes, final Message result)
    {
        setButton(BUTTON_POSITIVE, textRes, result);
    }

    public void setNeutralButton(final int textRes)
    {
        setButton(BUTTON_NEUTRAL, textRes, null);
    }

    public void setNegativeButton(final int textRes)
    {
        setNegativeButton(textRes, null);
    }

    public void setNegativeButton(final int textRes, final Message result)
    {
        setButton(BUTTON_NEGATIVE, textRes, result);
    }

    private void setButton(final int button, final int textRes, final Message result)
    {
        getArguments().putInt(BUTTON_TEXT + button, textRes);
        if(result != null) {
            getArguments().putParcelable(BUTTON_MESSAGE + button, result);
        }else {
            // Removing the stored Message on a null result makes the button fall back to a Message
            // whose what is the button constant.
            getArguments().remove(BUTTON_MESSAGE + button);
        }
    }

    /**
     * The checked states are kept in the arguments under MULTI_CHOICE_ITEMS_CHECKED_ITEMS.
     */
    public void setMultiChoiceItems(final CharSequence[] items, final boolean[] checkedItems, final DialogInterface.OnMultiChoiceClickListener listener)
    {
        getArguments().putCharSequenceArray(ITEMS, items);
        // Stores a copy of the checked states, so clicks never change the caller's array; when
        // none is given, all items start unchecked.
        getArguments().putBooleanArray(MULTI_CHOICE_ITEMS_CHECKED_ITEMS, checkedItems != null ? checkedItems.clone() : new boolean[items.length]);
        multiChoiceListener = listener;
    }

    /**
     * The checked index (-1 for none) is kept in the arguments under SINGLE_CHOICE_ITEMS_CHECKED_ITEM.
     */
    public void setSingleChoiceItems(final CharSequence[] items, final int checkedItem, final DialogInterface.OnClickListener listener)
    {
        getArguments().putCharSequenceArray(ITEMS, items);
        // Both item setters write ITEMS, but onCreateDialog prefers multi-choice whenever its
        // checked array is present. Calling setSingleChoiceItems after setMultiChoiceItems
        // therefore still shows multi-choice items.
        getArguments().putInt(SINGLE_CHOICE_ITEMS_CHECKED_ITEM, checkedItem);
        singleChoiceListener = listener;
    }

    public void setDialogTag(final String tag)
    {
        getArguments().putString(DIALOG_TAG, tag);
    }

    public String getDialogTag()
    {
        return getArguments().getString(DIALOG_TAG);
    }

    public void setListeners(final DialogListener[] listeners)
    {
        this.listeners = listeners;
    }

    /**
     * The value a result carries for the given type; this base holds none and gives 0.
     */
    public long getResult(final int type)
    {
        return 0;
    }

    /**
     * Shown under getFragmentTag().
     */
    public void show(final FragmentManager fragmentManager)
    {
        // Because the tag is the class name, two dialogs of the same class shown through one
        // manager share a tag.
        show(fragmentManager, getFragmentTag());
    }

    public String getFragmentTag()
    {
        return getClass().getName();
    }

    public String getTrackingId()
    {
        return getFragmentTag();
    }

    /**
     * Gives the fragment a say on the Back key; true when it consumed it.
     */
    public boolean handleBackPressed()
    {
        return false;
    }

    public void finishActivity()
    {
        final Activity activity = getActivity();
        if(activity != null) {
            activity.finish();
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        final Bundle args = getArguments();
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), getTheme());
        // Only an Integer title is shown; any other stored type is ignored.
        final Object title = args.get(TITLE);
        if(title instanceof Integer) {
            builder.setTitle((Integer)title);
        }
        final Object message = args.get(MESSAGE);
        if(message instanceof Integer) {
            builder.setMessage((Integer)message);
        }else if(message instanceof CharSequence) {
            builder.setMessage((CharSequence)message);
        }
        if(args.containsKey(ICON)) {
            builder.setIcon(args.getInt(ICON));
        }
        final CharSequence[] items = args.getCharSequenceArray(ITEMS);
        if(items != null && args.containsKey(MULTI_CHOICE_ITEMS_CHECKED_ITEMS)) {
            // Each toggle is written into the checked array held in the arguments before the
            // caller's listener runs, so a rebuilt dialog shows the same checks.
            builder.setMultiChoiceItems(items, args.getBooleanArray(MULTI_CHOICE_ITEMS_CHECKED_ITEMS), (dialog, which, isChecked) -> {
                args.getBooleanArray(MULTI_CHOICE_ITEMS_CHECKED_ITEMS)[which] = isChecked;
                if(multiChoiceListener != null) {
                    multiChoiceListener.onClick(dialog, which, isChecked);
                }
            });
        }else if(items != null) {
            // -1 means no item is checked. A click stores the new index in the arguments before
            // the caller's listener runs.
            builder.setSingleChoiceItems(items, args.getInt(SINGLE_CHOICE_ITEMS_CHECKED_ITEM, -1), (dialog, which) -> {
                args.putInt(SINGLE_CHOICE_ITEMS_CHECKED_ITEM, which);
                if(singleChoiceListener != null) {
                    singleChoiceListener.onClick(dialog, which);
                }
            });
        }
        // A button exists only if its text was set. The click lambdas ignore the framework's which
        // and pass this class's own constant to sendResult.
        if(args.containsKey(BUTTON_TEXT + BUTTON_POSITIVE)) {
            builder.setPositiveButton(args.getInt(BUTTON_TEXT + BUTTON_POSITIVE), (dialog, which) -> sendResult(BUTTON_POSITIVE));
        }
        if(args.containsKey(BUTTON_TEXT + BUTTON_NEUTRAL)) {
            builder.setNeutralButton(args.getInt(BUTTON_TEXT + BUTTON_NEUTRAL), (dialog, which) -> sendResult(BUTTON_NEUTRAL));
        }
        if(args.containsKey(BUTTON_TEXT + BUTTON_NEGATIVE)) {
            builder.setNegativeButton(args.getInt(BUTTON_TEXT + BUTTON_NEGATIVE), (dialog, which) -> sendResult(BUTTON_NEGATIVE));
        }
        // The inflater is cloned around a ContentContext so that canInflateContent can tell dialog
        // inflation apart from any other call to onCreateView.
        final LayoutInflater inflater = LayoutInflater.from(builder.getContext()).cloneInContext(new ContentContext(builder.getContext()));
        // A null result leaves the alert with only its built-in parts. For a non-null view,
        // onViewCreated is called here right after the view is set.
        final View content = onCreateView(inflater, null, savedInstanceState);
        if(content != null) {
            builder.setView(content);
            onViewCreated(content, savedInstanceState);
        }
        return builder.create();
    }

    private void sendResult(final int button)
    {
        // A stored Message is copied for each listener with Message.obtain, so the stored one
        // stays in the arguments. Without one, each listener gets a new Message whose what is the
        // button constant, for example -2 for neutral.
        final Message stored = getArguments().getParcelable(BUTTON_MESSAGE + button);
        // Read into a local once, so the loop keeps iterating over the same array even if
        // setListeners runs during a callback.
        final DialogListener[] listeners = this.listeners;
        if(listeners != null) {
            for(final DialogListener listener : listeners) {
                listener.onDialogResult(this, getDialogTag(), stored != null ? Message.obtain(stored) : Message.obtain(null, button));
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // messages to listeners

    public void setMessageTag(final String tag)
    {
        getArguments().putString(MESSAGE_TAG, tag);
    }

    public void setMessageListeners(final FragmentMessageListener[] listeners)
    {
        this.messageListeners = listeners;
    }

    /**
     * Sent to the listeners from onCreate.
     */
    public void setOnCreateMessage(final Message message)
    {
        getArguments().putParcelable(ON_CREATE_MESSAGE, message);
    }

    /**
     * Sent to the listeners from onDestroy.
     */
    public void setOnDestroyMessage(final Message message)
    {
        getArguments().putParcelable(ON_DESTROY_MESSAGE, message);
    }

    /**
     * A copy of the Message stored in the arguments under the key, or null.
     */
    public Message getListenerMessage(final String key)
    {
        final Parcelable message = getArguments().getParcelable(key);
        // A missing key, or anything under the key that is not a Message, gives null.
        return message instanceof Message ? Message.obtain((Message)message) : null;
    }

    public void sendListenerMessage(final Message message)
    {
        final FragmentMessageListener[] listeners = messageListeners;
        if(listeners != null) {
            final String tag = getArguments().getString(MESSAGE_TAG);
            for(final FragmentMessageListener listener : listeners) {
                // Each listener gets its own copy, so one listener recycling or changing its
                // Message does not affect the others. The tag is null when setMessageTag was never
                // called.
                listener.onFragmentMessage(this, tag, Message.obtain(message));
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // The create Message goes out right after super.onCreate, so listeners set after that
        // point miss it.
        super.onCreate(savedInstanceState);
        final Message message = getListenerMessage(ON_CREATE_MESSAGE);
        if(message != null) {
            sendListenerMessage(message);
        }
    }

    @Override
    public void onDestroy()
    {
        // Sent before super.onDestroy; nothing is sent when no destroy Message was set.
        final Message message = getListenerMessage(ON_DESTROY_MESSAGE);
        if(message != null) {
            sendListenerMessage(message);
        }
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------
    // state

    /**
     * The key of the state Bundle; fragments with the same key share their state.
     */
    protected Object getStateKey()
    {
        // The default key is the class name, so all instances of one subclass share one state
        // Bundle in the activity; override this to keep them apart.
        return getClass().getName();
    }

    /**
     * A Bundle kept under getStateKey() in the host activity's intent, so it outlives this
     * fragment while the activity lives.
     */
    public Bundle getState()
    {
        final Activity activity = getActivity();
        if(activity == null) {
            // Without an activity, the state lives in a Bundle owned by this instance alone, and
            // it is not merged into the activity's state once the fragment is attached.
            if(detachedState == null) {
                detachedState = new Bundle();
            }
            return detachedState;
        }
        // The key is STATE followed by getStateKey(), for example this class's prefix plus the
        // subclass's full class name.
        return ActivityWithFragments.getIntentState(activity, STATE + getStateKey());
    }
}
