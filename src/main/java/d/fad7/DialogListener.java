/*
 * Called once for each registered listener on every button press, and each call gets its own
 * Message.
 */
package d.fad7;

import android.os.Message;

/**
 * Receives the button results of a MessageDialogFragment. The tag is the one set by
 * MessageDialogFragment.setDialogTag, and the message is the button's result (what -3 positive,
 * -2 neutral, -1 negative, unless the button was given its own Message).
 */
public interface DialogListener
{
    void onDialogResult(MessageDialogFragment dialog, String tag, Message result);
}
