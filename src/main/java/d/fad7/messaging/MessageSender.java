/*
 * Lets a listener that receives a fragment's messages reach that fragment's child FragmentManager.
 */
package d.fad7.messaging;

import androidx.fragment.app.FragmentManager;

/**
 * A fragment that sends Messages to FragmentMessageListeners. Listeners may reach the sender's
 * child fragments through it.
 */
public interface MessageSender
{
    FragmentManager getChildFragmentManager();
}
