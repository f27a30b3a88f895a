package d.wls;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

/**
 * A simple Toast helper service. 
 * 
 * @see {@link #ToastsService.ToastBuilder ToastBuilder} for creating service intents.
 */
public class ToastsService extends Service {
    private static final String CLASS_NAME = ToastsService.class.getName();

    /**
     * The action for show toasts service intents.
     */
    public static final String ACTION_SHOW_TOAST = CLASS_NAME+".SHOW_TOAST";
    
    /**
     * A string key for a message or message resource ID.
     * 
     * @see #ToastsService.ToastBuilder#setMessage(int) 
     */
    public static final String EXTRA_MESSAGE = CLASS_NAME+".MESSAGE";
    
    /**
     * A string key for the toast duration.
     * 
     * @see #ToastsService.ToastBuilder#setDuration(int) 
     */
    public static final String EXTRA_DURATION = CLASS_NAME+".DURATION";
        
    //...........................................................................................
    
    private static Toast lastToast;
    
    /**
     * Static factory for a show toast intent builder.
     */
    public static class ToastBuilder extends BaseNotifService.ServiceIntentBuilder{

        /**
         * @param context The associated context.
         */
        public ToastBuilder(final Context context){
            super(context, ToastsService.class, ACTION_SHOW_TOAST, null);
            setAutoBuildUriForPendingIntent(true);
        }
        
        @SuppressWarnings("unchecked")
        public <T extends ToastBuilder> T setDuration(final int x){
            getIntent().putExtra(EXTRA_DURATION, x);
            return (T)this;
        }
        
        /**
         * Sets the message resource ID; 0 removes the message.
         */
        @SuppressWarnings("unchecked")
        public <T extends ToastBuilder> T setMessage(final int x){
            // 0 is never a valid resource ID, so it clears the extra, and the toast is then made
            // with a null message.
            if(x != 0)
                getIntent().putExtra(EXTRA_MESSAGE, x);
            else
                getIntent().removeExtra(EXTRA_MESSAGE);
            return (T)this;
        }
    }//class
    
    //...........................................................................................
    
    /**
     * Runs long toast.
     */
    public static void startLong(final Context context, final int resId){
        // The start methods route the toast through this service by intent. The show methods
        // display it at once on the calling thread.
        new ToastBuilder(context).setMessage(resId).setDuration(Toast.LENGTH_LONG).start();
    }
    
    /**
     * Runs short toast.
     */
    public static void startShort(final Context context, final int resId){
        new ToastBuilder(context).setMessage(resId).setDuration(Toast.LENGTH_SHORT).start();
    }
    
    /**
     * Shows long toast.
     */
    public static void showLong(final Context context, final int resId){
        showResource(context, resId, false);
    }

    /**
     * Shows short toast.
     */
    public static void showShort(final Context context, final int resId){
        showResource(context, resId, true);
    }
    
    //...........................................................................................
    
    @Override
    public void onStart(final Intent intent, final int startId) {
        // onStart is the legacy entry point. The default onStartCommand would call it, but the
        // override here does not call super, so each intent is handled once.
        handleIntent(intent);
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        handleIntent(intent);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //...........................................................................................
    
    protected void handleIntent(final Intent intent){
        // Every branch stops the service, because it keeps no state between intents apart from the
        // last toast.
        if(intent==null)
            stopSelf();
        else
        if(ACTION_SHOW_TOAST.equals(intent.getAction())){
            CharSequence message = null;
            if(intent.hasExtra(EXTRA_MESSAGE)){
                // The extra may hold a resource ID (Integer), which is resolved through getString,
                // or text. A value of any other type fails the cast.
                Object messageExtra = intent.getExtras().get(EXTRA_MESSAGE);
                if(messageExtra instanceof Integer)
                    messageExtra = getString(((Integer)messageExtra).intValue());
                message = (CharSequence)messageExtra;
            }
            // A missing duration reads as 0, which equals Toast.LENGTH_SHORT, so the default is a
            // short toast. Any other value, for example LENGTH_LONG (1), gives a long one.
            showToast(this, message, intent.getIntExtra(EXTRA_DURATION, 0)==Toast.LENGTH_SHORT);
            stopSelf();
        }
        else
            stopSelf();
    }//method()
    
    /**
     * Shows a Toast with a message, cancelling the previously shown one. 
     * 
     * @param context The associated context.
     * @param message The message text.
     * @param isShort True for short or false for long Toasts.
     */
    public static void showToast(final Context context, final CharSequence message, final boolean isShort){
        // Only the latest toast is kept. Cancelling it before showing a new one stops toasts from
        // queuing behind each other.
        final Toast lastToast = ToastsService.lastToast;
        if(lastToast!=null)
            lastToast.cancel();
        final Toast toast = Toast.makeText(context, message, (isShort? Toast.LENGTH_SHORT: Toast.LENGTH_LONG));
        toast.show();
        ToastsService.lastToast = toast;
    }
    
    /**
     * Shows a Toast with a message resource ID.
     * 
     * @param context The associated context.
     * @param messageResId The message resource ID.
     * @param isShort True for short or false for long Toasts.
     */
    public static void showResource(final Context context, final int messageResId, final boolean isShort){
        final CharSequence message = context.getText(messageResId);
        showToast(context, message, isShort);
    }
}//class
