/*
 * Reads a Message parcelable from a Bundle and returns a Message.obtain copy, or null when absent.
 */
package app.intent;

import android.os.Bundle;
import android.os.Message;

public final class MessageUtils
{
    public static Message getMessageFromBundle(final Bundle bundle, final String name)
    {
        final Message message = bundle.getParcelable(name);

        return message != null ? Message.obtain(message) : null;
    }
}
