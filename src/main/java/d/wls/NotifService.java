package d.wls;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

/**
 * A notifications service helper. 
 * 
 * @see {@link #NotifService.NotifBuilder NotifBuilder} for creating service intents.
 */
public class NotifService extends BaseNotifService {
    private static final String CLASS_NAME = NotifService.class.getName();

    /**
     * The action for notify service intents.
     * 
     * @see #NotifService.NotifBuilder#ofNotify(Context, Notification, String, int) 
     */
    public static final String ACTION_NOTIFY = CLASS_NAME+".NOTIFY";
    
    /**
     * The action for cancel notifications service intents.
     * 
     * @see #NotifService.NotifBuilder#ofCancel(Context, String, int) 
     */
    public static final String ACTION_CANCEL = CLASS_NAME+".CANCEL";
    
    /**
     * The action for cancel all notifications service intents.
     */
    public static final String ACTION_CANCEL_ALL = CLASS_NAME+".CANCEL_ALL";
    
    /**
     * The key for the {@link Notification Notification} extra value.
     * 
     * @see {@link NotifService.NotifBuilder#setNotification(Notification) setNotification(...)}
     */
    public static final String EXTRA_NOTIFICATION = CLASS_NAME+".NOTIFICATION";
    
    /**
     * The key for the notification tag value.
     * 
     * @see {@link NotifService.NotifBuilder#setTag(String) setTag(...)}
     */
    public static final String EXTRA_TAG = CLASS_NAME+".TAG";
    
    /**
     * The key for the unique notification ID value.
     * 
     * @see {@link NotifService.NotifBuilder#setId(int) setId(...)}
     */
    private static final String EXTRA_ID = CLASS_NAME+".ID";
    
    //...........................................................................................

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent, as on a restart, or an unknown action falls through to the base class
        // handling.
        IntentTask task = null;
        
        if(intent==null)
            task=null;
        
        else if(ACTION_NOTIFY.equals(intent.getAction()))
            task = new NotifyTask(intent, flags, startId);
        
        else if(ACTION_CANCEL.equals(intent.getAction()) ||
                ACTION_CANCEL_ALL.equals(intent.getAction()))
            task = new CancelTask(intent, flags, startId);
        
        if(task!=null){
            submit(task);
            // Each request is one-off, so the service is not restarted with a null intent after
            // being killed.
            return START_NOT_STICKY;
        }
        else
            return super.onStartCommand(intent, flags, startId);
    }//method()
    
    /**
     * The service task to cancel notifications. 
     */
    private class CancelTask extends IntentTask{
        private final String className;
        
        public CancelTask(final Intent intent, final int flags, final int startId){
            super(intent, flags, startId);
            this.className = CancelTask.class.getName();
        }//constructor
        
        @Override
        public void run() {
            try{
                final NotificationManager notificationManager = 
                        (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                
                // ACTION_CANCEL removes one notification by tag and ID. ACTION_CANCEL_ALL removes
                // every notification this app has posted.
                final String action = getIntent().getAction();
                
                if(ACTION_CANCEL.equals(action)){
                    final String tag = getIntent().getStringExtra(EXTRA_TAG);
                    // A missing ID extra reads as 0.
                    final int notifId = getIntent().getIntExtra(EXTRA_ID, 0);
                    
                    // NotificationManager matches the tag and the ID together. A notification
                    // posted with a tag is only removed when the same tag is given here. A null or
                    // empty tag selects the ID-only form.
                    if(TextUtils.isEmpty(tag))
                        notificationManager.cancel(notifId);
                    else
                        notificationManager.cancel(tag, notifId);
                }
                else if(ACTION_CANCEL_ALL.equals(action))
                    notificationManager.cancelAll();
                else{
                    Log.e("wls::c87d1ef1::0.11.0+d", className+"#run() >> "+
                            "unknown action: "+action);
                    // An unknown action returns before sendPendingIntents, so its post pending
                    // intents are never sent.
                    return;
                }
                
                // optional:
                sendPendingIntents();
            }
            catch(Throwable e){
                // Any failure, including one from sendPendingIntents, is only logged and the task
                // never rethrows.
                Log.e("wls::c87d1ef1::0.11.0+d", 
                      e.getMessage(), 
                      e);
            }
        }//method()
    }//class
    
    /**
     * The service task to show notifications. 
     */
    private class NotifyTask extends IntentTask{
        
        public NotifyTask(final Intent intent, final int flags, final int startId){
            super(intent, flags, startId);
        }//constructor
        
        @Override
        public void run() {
            try{
                final Notification notif = getIntent().getParcelableExtra(EXTRA_NOTIFICATION);
                final String tag = getIntent().getStringExtra(EXTRA_TAG);
                final int notifId = getIntent().getIntExtra(EXTRA_ID, 0);
                
                final NotificationManager notificationManager = 
                        (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                // This uses the same empty-tag rule as CancelTask, so ofCancel with the same tag
                // and ID removes this notification.
                if(TextUtils.isEmpty(tag))
                    notificationManager.notify(notifId, notif);
                else
                    notificationManager.notify(tag, notifId, notif);
                
                // optional:
                sendPendingIntents();
            }
            catch(Throwable e){
                Log.e("wls::c87d1ef1::0.11.0+d", 
                        e.getMessage(), 
                        e);
            }
        }//method()
    }//class
    
    /**
     * A notifications service helper. Use this
     * to create intents to show or to cancel notifications.
     */
    public static class NotifBuilder extends ServiceIntentBuilder{

        /**
         * @param context The associated context.
         */
        private NotifBuilder(final Context context, final String action){
            // The constructor is private, so instances come only from ofNotify and ofCancel. Those
            // set the action and its extras together.
            super(context, NotifService.class, action, null);
            setAutoBuildUriForPendingIntent(true);
        }
        
        /**
         * Static factory for an intent to show a notification.
         * 
         * @param context The associated context.
         * @param notification The notification.
         * @param notifTag The notification tag used during notifications cancellation;
         *     null if not used or if intend to be cancelled only with ID.
         * @param notifId The unique notification ID used during notifications cancellation.
         */
        public static NotifBuilder ofNotify(final Context context, 
                                            final Notification notification, final String notifTag, final int notifId){
            final NotifService.NotifBuilder serviceIntent = new NotifService.NotifBuilder(context, ACTION_NOTIFY);
            serviceIntent.setNotification(notification);
            // A null tag is stored as a null extra and read back as null, which both tasks treat
            // as having no tag.
            serviceIntent.setTag(notifTag);
            serviceIntent.setId(notifId);
            return serviceIntent;
        }
        
        /**
         * Static factory for an intent to show a notification 
         * that can be cancelled just with its ID.
         * 
         * @param context The associated context.
         * @param notification The notification.
         * @param notifId The unique notification ID used during notifications cancellation.
         */
        public static NotifBuilder ofNotify(final Context context, 
                                            final Notification notification, final int notifId){
            return ofNotify(context, notification, null, notifId);
        }
        
        /**
         * Static factory for an intent to cancel a notification.
         * 
         * @param context The associated context.
         * @param notifTag The notification tag;
         *     null if not used or if notification is to be cancelled only with ID.
         * @param notifId The unique notification ID.
         */
        public static NotifBuilder ofCancel(final Context context, final String notifTag, final int notifId){
            final NotifService.NotifBuilder serviceIntent = new NotifService.NotifBuilder(context, ACTION_CANCEL);
            serviceIntent.setTag(notifTag);
            serviceIntent.setId(notifId);
            return serviceIntent;
        }
        
        /**
         * Static factory for an intent to cancel a notification that is 
         * without a tag.
         * 
         * @param context The associated context.
         * @param notifId The unique notification ID.
         */
        public static NotifBuilder ofCancel(final Context context, final int notifId){
            return ofCancel(context, null, notifId);
        }
        
        //...........................................................................................
        
        @SuppressWarnings("unchecked")
        public <T extends NotifService.NotifBuilder> T setNotification(final Notification x){
            getIntent().putExtra(EXTRA_NOTIFICATION, x);
            // The unchecked cast lets chained calls keep a subclass type. It holds only when T is
            // the object's actual class.
            return (T)this;
        }
        
        @SuppressWarnings("unchecked")
        public <T extends NotifService.NotifBuilder> T setTag(final String x){
            getIntent().putExtra(EXTRA_TAG, x);
            return (T)this;
        }
        
        @SuppressWarnings("unchecked")
        public <T extends NotifService.NotifBuilder> T setId(final int x){
            getIntent().putExtra(EXTRA_ID, x);
            return (T)this;
        }
    }//class
}//class
