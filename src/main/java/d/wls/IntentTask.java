package d.wls;

import android.content.Intent;
import app.intent.IntentBuilder;

/**
 * The base class for service tasks bound to an intent.
 */
public abstract class IntentTask extends CancelableTask {
    private final Intent intent;
    
    /**
     * Gets the intent for this task.
     */
    public final Intent getIntent(){
        return intent;
    }
    
    /**
     * Constructor.
     * 
     * @param intent The intent for this task.
     * @param flags Additional data about this request.
     * @param startId A unique integer representing this specific request to start.
     */
    public IntentTask(final Intent intent, final int flags, final int startId){
        super();
        // flags and startId match the onStartCommand signature but are not kept. Only the intent
        // is stored.
        this.intent = intent;
    }
    
    /**
     * Constructor.
     * Use this constructor directly from another task or use 
     * {@link #IntentTask(Intent, int, int) this} 
     * with default startId=0. 
     * 
     * @param intent The intent for this task.
     * @param flags Additional data about this request.
     */
    public IntentTask(final Intent intent, final int flags){
        this(intent, flags, 0);
    }

    /**
     * Constructor.
     * Use this constructor directly from another task or use 
     * {@link #IntentTask(Intent, int) this} 
     * with default flags=0. 
     * 
     * @param intent The intent for this task.
     */
    public IntentTask(final Intent intent){
        this(intent, 0);
    }
    
    /**
     * Sends the post pending intents attached to the intent of this task.
     */
    protected boolean sendPendingIntents() {
        // This returns whatever IntentBuilder.sendPostPendingIntents reports for this task's
        // intent.
        return IntentBuilder.sendPostPendingIntents(getIntent());
    }
}//class
