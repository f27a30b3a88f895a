/*
 * When a connectivity broadcast arrives and NetworkUtils reports a usable network, sends
 * RadioChannelPlayerService a resume intent. With no network the broadcast is ignored and the
 * receiver waits for the next one.
 */
package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.network2.NetworkUtils;
import app.services.RadioChannelPlayerService;

/**
 * Resumes the last channel when the network comes back. RadioChannelPlayerService enables this
 * receiver while a channel is to be resumed, and disables it when there is none.
 */
public class NetworkConnectivityReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (NetworkUtils.isNetworkAvailable(context))
            RadioChannelPlayerService.PlayerIntentBuilder.newResumeIntent(context).start();
    }
}
