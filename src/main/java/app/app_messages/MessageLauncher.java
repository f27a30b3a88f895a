/*
 * Delivers a Message to app code by attaching it as a Serializable extra to a caller-supplied
 * Intent. It then starts an activity or service, or sends a broadcast, according to target, and
 * fromIntent reads the message back on the receiving side.
 */
package app.app_messages;

import android.content.Context;
import android.content.Intent;

public final class MessageLauncher {
    public enum LaunchTarget { ACTIVITY, BROADCAST, SERVICE }
    private static final String EXTRA = "8b6b89d0-7a942781-bcdcbd9f-181f24cd.MsgIntent.msg";
    public final Intent intent;
    public final LaunchTarget target;

    public MessageLauncher(Intent intent, LaunchTarget target) {
        this.intent = intent; this.target = target;
    }

    public static Message fromIntent(Intent i) {
        return (Message) i.getSerializableExtra(EXTRA);
    }

    public void dispatch(Context ctx, Message msg) {
        // The extra is written into the shared intent itself, so each dispatch overwrites the
        // previous message.
        intent.putExtra(EXTRA, msg);
        switch(target) {
            case ACTIVITY:
                ctx.startActivity(intent);
                break;
            case SERVICE:
                ctx.startService(intent);
                break;
            case BROADCAST:
                ctx.sendBroadcast(intent);
                break;
        }
    }
}
