/*
 * Starts a target Intent as an activity, a service or a broadcast from a background service, then
 * sends the PendingIntents the base task carries. Builder fills the service Intent with the
 * target, its IntentType and a signature string. onStartCommand queues an ExecuteTask for
 * ACTION_EXECUTE_INTENT and leaves other starts, including a null intent, to BaseNotifService.
 */
package d.wls;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IntentExecutorService extends BaseNotifService {
    private static final String CLASS_NAME = IntentExecutorService.class.getName();
    public static final String ACTION_EXECUTE_INTENT = CLASS_NAME + ".EXECUTE_INTENT";

    public static final String EXTRA_TARGET_INTENT = CLASS_NAME + ".TARGET_INTENT";
    public static final String EXTRA_INTENT_TYPE = CLASS_NAME + ".INTENT_TYPE";
    public static final String EXTRA_SIGNATURE = CLASS_NAME + ".SIGNATURE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null == intent) {
            return super.onStartCommand(intent, flags, startId);
        }

        final String action = intent.getAction();
        if (ACTION_EXECUTE_INTENT.equals(action)) {
            submit(new ExecuteTask(intent, flags, startId));

            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private class ExecuteTask extends IntentTask {
        private final Intent targetIntent;
        private final IntentType intentType;

        public ExecuteTask(Intent service_intent, int flags, int startId) {
            super(service_intent, flags, startId);

            // Both extras are read when the task is built, on the calling thread; run only uses
            // these fields.
            targetIntent = service_intent.getParcelableExtra(EXTRA_TARGET_INTENT);
            intentType = (IntentType) service_intent.getSerializableExtra(EXTRA_INTENT_TYPE);
        }

        @Override
        public void run() {
            try {
                // A missing type makes the switch throw NullPointerException, which the catch
                // logs, so neither the target nor the pending intents are sent.
                switch (intentType) {
                    case ACTIVITY:
                        // A service context has no task of its own, so an activity start needs
                        // FLAG_ACTIVITY_NEW_TASK; the flag is added to the stored target Intent
                        // itself.
                        startActivity(targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;
                    case SERVICE:
                        startService(targetIntent);
                        break;
                    case BROADCAST:
                        sendBroadcast(targetIntent);
                        break;
                }

                // Runs only after the target was started without an exception.
                sendPendingIntents();
            } catch (Throwable e) {
                Log.e("wls::c87d1ef1::0.11.0+d", e.getMessage(), e);
            }
        }
    }

    public enum IntentType {
        ACTIVITY,
        BROADCAST,
        SERVICE
    }

    public static class Builder extends BaseNotifService.ServiceIntentBuilder {
        public Builder(Context c, Object signature) {
            super(c, IntentExecutorService.class, ACTION_EXECUTE_INTENT, null);
            setAutoBuildUriForPendingIntent(true);
            setSignature(signature);
        }

        /**
         * The return type is chosen by the caller and cast unchecked, so chaining into a builder
         * subclass this object is not fails with ClassCastException at the call site.
         */
        public <T extends Builder> T setTargetIntent(Intent target) {
            getIntent().putExtra(IntentExecutorService.EXTRA_TARGET_INTENT, target);
            return (T) this;
        }

        public <T extends Builder> T setIntentType(IntentType type) {
            getIntent().putExtra(IntentExecutorService.EXTRA_INTENT_TYPE, type);
            return (T) this;
        }

        public <T extends Builder> T configure(Intent target, IntentType type) {
            setTargetIntent(target);
            setIntentType(type);
            return (T) this;
        }

        /**
         * Final because the constructor calls it; the signature is stored as its toString(), so a
         * null signature throws NullPointerException while the builder is constructed.
         */
        public final <T extends Builder> T setSignature(Object signature) {
            getIntent().putExtra(IntentExecutorService.EXTRA_SIGNATURE, signature.toString());
            return (T) this;
        }
    }
}
