/*
 * Callback through which a fragment hands a Message to its listeners, passing itself as the sender
 * along with its tag.
 */
package d.fad7.messaging;

import android.os.Message;

/**
 * Receives the Messages a fragment sends to its listeners, with the tag the fragment was given by
 * setMessageTag.
 */
public interface FragmentMessageListener
{
    void onFragmentMessage(MessageSender sender, String tag, Message message);
}
