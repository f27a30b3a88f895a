/*
 * Runs its work as tasks on one worker thread and ties the service's lifetime to them. submit
 * counts a task in before queuing it, and each TaskFuture counts itself out exactly once. The
 * first task in takes the wake lock, enters the foreground and broadcasts busy; the last one out
 * undoes this and posts a stop check to the main thread. The task count, the wake lock and the
 * foreground flag are guarded by the monitor of the callbacks list, which also serializes
 * broadcasts to bound clients.
 */
package d.wls;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import app.intent.IntentBuilder;
import app.intent.ServiceLauncher;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The base class of the services that run their commands as tasks, one after another, on a worker
 * thread, so a task starts only after the one before it has ended. While a task runs the service
 * holds a partial wake lock (and, when {@link #shouldRunInForeground()}, a foreground
 * notification); when the last task ends it stops itself.
 * Bound clients get an {@link IWakeLockService}: its state code, pushed to each registered
 * {@link IWakeLockCallback} and returned by getState(), is -2 while a task runs and -1 when
 * the service is idle.
 */
public class BaseNotifService extends Service {
    /**
     * Used both as the notification channel id and as the prefix of the wake lock tag.
     */
    private static final String CLASS_NAME = BaseNotifService.class.getName();
    private static final String LOG_TAG = "wls::c87d1ef1::0.11.0+d";

    private static final int STATE_BUSY = -2;
    private static final int STATE_IDLE = -1;
    private static final int FOREGROUND_NOTIFICATION_ID = 0x0c87d1ef;
    private static final String NOTIFICATION_CHANNEL_ID = CLASS_NAME;

    /**
     * A single thread is what makes each task wait until the one before it has ended.
     */
    private final ExecutorService workers = Executors.newSingleThreadExecutor();
    /**
     * Its monitor also guards runningTasks, wakeLock and inForeground, so that state never changes
     * in the middle of a broadcast.
     */
    private final RemoteCallbackList<IWakeLockCallback> callbacks = new RemoteCallbackList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts tasks that were submitted and have not yet ended; only the 0 to 1 and 1 to 0 steps
     * have effects.
     */
    private int runningTasks = 0;
    private PowerManager.WakeLock wakeLock;
    private boolean inForeground = false;

    private final IWakeLockService.WakeLockStub binder = new IWakeLockService.WakeLockStub() {
        @Override
        public boolean register(final IWakeLockCallback callback) throws RemoteException {
            synchronized (callbacks) {
                final boolean registered = callbacks.register(callback);
                // Clients ask nothing after registering, so the current state goes out at once.
                if (registered)
                    callback.onStateChanged(getState());
                return registered;
            }
        }

        @Override
        public boolean unregister(final IWakeLockCallback callback) {
            return callbacks.unregister(callback);
        }

        @Override
        public int getState() {
            return BaseNotifService.this.getState();
        }

        @Override
        public boolean getBoolean(final String key) {
            return false;
        }

        @Override
        public float getFloat(final String key) {
            return 0f;
        }

        @Override
        public double getDouble(final String key) {
            return 0d;
        }

        @Override
        public int getInt(final String key) {
            return queryInt(key);
        }

        @Override
        public long getLong(final String key) {
            return 0L;
        }

        @Override
        public CharSequence getCharSequence(final String key) {
            return null;
        }

        @Override
        public String getString(final String key) {
            return null;
        }

        @Override
        public Bundle getBundle(final String key) {
            return queryBundle(key);
        }
    };

    public BaseNotifService() {
        super();
    }

    /**
     * Acquires a partial wake lock.
     *
     * @param timeoutMs The time after which the lock is released; null to keep it until the
     *     caller releases it.
     */
    public static PowerManager.WakeLock acquireWakeLock(final Context context, final String tag, final Long timeoutMs) {
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        if (timeoutMs == null)
            wl.acquire();
        else
            wl.acquire(timeoutMs);
        return wl;
    }

    //...........................................................................................

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Null and unknown intents: nothing to run, so an idle service stops.
        synchronized (callbacks) {
            if (runningTasks == 0)
                stopSelfResult(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        workers.shutdownNow();
        callbacks.kill();
        releaseWakeLock();
        super.onDestroy();
    }

    public Context getContext() {
        return this;
    }

    /**
     * Runs a task on the worker thread, after the tasks submitted before it. A
     * {@link CancelableTask} is marked finished when it ends.
     */
    public Future<?> submit(final Runnable task) {
        final TaskFuture future = new TaskFuture(task);
        onTaskStarted();
        try {
            workers.execute(future);
        } catch (RuntimeException e) {
            future.end();
            throw e;
        }
        return future;
    }

    /**
     * Ends a command: sends the post pending intents attached to its intent.
     */
    public boolean finishCommand(final Intent intent) {
        return IntentBuilder.sendPostPendingIntents(intent);
    }

    /**
     * Sends a message to every registered client.
     */
    public void sendMessageToClients(final Message message) {
        // The lock is needed because RemoteCallbackList allows only one broadcast at a time, and
        // this one could otherwise overlap a state broadcast.
        synchronized (callbacks) {
            broadcast(client -> client.onMessage(message));
        }
    }

    /**
     * Whether the service shows a foreground notification while its tasks run.
     */
    protected boolean shouldRunInForeground() {
        return true;
    }

    //...................Values for the binder getters; subclasses answer their own keys (the other getters answer defaults).
    protected int queryInt(final String key) {
        return 0;
    }

    protected Bundle queryBundle(final String key) {
        return null;
    }

    //...........................................................................................

    private int getState() {
        synchronized (callbacks) {
            return runningTasks > 0 ? STATE_BUSY : STATE_IDLE;
        }
    }

    private void onTaskStarted() {
        synchronized (callbacks) {
            if (++runningTasks != 1)
                return;
            // Without the WAKE_LOCK permission the tasks still run, only without a wake lock. Any
            // leftover lock is released before a new one is taken.
            if (PackageManager.PERMISSION_GRANTED == checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK)) {
                releaseWakeLock();
                wakeLock = acquireWakeLock(this, CLASS_NAME + ":" + getClass().getName(), null);
            }
            if (shouldRunInForeground())
                startDefaultForeground();
            broadcastState(STATE_BUSY);
        }
    }

    /**
     * Tracing two tasks: submitting A takes the count 0 to 1 and goes busy, submitting B takes it
     * to 2, A ending takes it back to 1 and returns, and B ending reaches 0 and goes idle.
     */
    private void onTaskEnded() {
        synchronized (callbacks) {
            if (--runningTasks != 0)
                return;
            // On the main thread, after any start command queued before it: stop only if still idle.
            mainHandler.post(() -> {
                // stopSelf() ignores start ids, so this idle check is what keeps a task submitted
                // between posting and running from being stopped.
                if (getState() == STATE_IDLE)
                    stopSelf();
            });
            broadcastState(STATE_IDLE);
            if (inForeground) {
                inForeground = false;
                // true also removes the foreground notification.
                stopForeground(true);
            }
            releaseWakeLock();
        }
    }

    private void broadcastState(final int state) {
        broadcast(client -> client.onStateChanged(state));
    }

    private interface ClientCall {
        void send(IWakeLockCallback client) throws RemoteException;
    }

    /** Calls every registered client; the caller holds the callbacks' lock. */
    private void broadcast(final ClientCall call) {
        // A RemoteException from one client is logged and the rest still get the call.
        // finishBroadcast runs in finally because the next beginBroadcast fails while a broadcast
        // is still open.
        final int n = callbacks.beginBroadcast();
        try {
            for (int i = 0; i < n; i++) {
                try {
                    call.send(callbacks.getBroadcastItem(i));
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            }
        } finally {
            callbacks.finishBroadcast();
        }
    }

    private void releaseWakeLock() {
        final PowerManager.WakeLock wl = wakeLock;
        wakeLock = null;
        // The isHeld check avoids calling release on a lock that is no longer held, which would
        // throw.
        if (wl != null && wl.isHeld())
            wl.release();
    }

    private void startDefaultForeground() {
        // Before Android O there are no notification channels, so the service stays in the
        // background and inForeground stays false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        try {
            final CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
            final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_MIN keeps the notification as unobtrusive as possible. Creating a channel
            // that already exists does not change its importance.
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, label,
                    NotificationManager.IMPORTANCE_MIN));
            final int icon = getApplicationInfo().icon;
            final Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_sync)
                    .setContentTitle(label)
                    .build();
            startForeground(FOREGROUND_NOTIFICATION_ID, notification);
            inForeground = true;
        } catch (Throwable e) {
            // A service the system does not let run in the foreground still runs its tasks.
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * A task on the worker thread. It counts as ended once, when it has run or when it was cancelled
     * before it started.
     */
    private final class TaskFuture extends FutureTask<Object> {
        private final Runnable task;
        /**
         * Flips to false in the first end() call, so the count drops exactly once even if both run
         * and done reach end().
         */
        private final AtomicBoolean running = new AtomicBoolean(true);
        /**
         * Volatile because cancel, and so done(), may run on another thread than the worker.
         */
        private volatile boolean started = false;

        TaskFuture(final Runnable task) {
            super(task, null);
            this.task = task;
        }

        @Override
        public void run() {
            started = true;
            try {
                // FutureTask captures any exception from the task for get(), so the worker thread
                // survives and end() still runs.
                super.run();
            } finally {
                end();
            }
        }

        @Override
        protected void done() {
            // A normal run or a cancel during the run leaves the ending to run's finally block. A
            // cancel before the start ends the task here; if the worker calls run later anyway,
            // FutureTask.run does nothing and the second end() returns early.
            if (!started)
                end();
        }

        void end() {
            if (!running.compareAndSet(true, false))
                return;
            if (task instanceof CancelableTask)
                ((CancelableTask) task).finish();
            onTaskEnded();
        }
    }

    /**
     * Builds the intents of a service.
     */
    public static class ServiceIntentBuilder extends ServiceLauncher {

        /**
         * Builds an explicit Intent from the given action, data and service class.
         */
        public ServiceIntentBuilder(final Context context, final Class<? extends Service> serviceClass,
                                    final String action, final Uri data) {
            super(context, new Intent(action, data, context, serviceClass));
        }

        public ServiceIntentBuilder(final Context context, final Intent intent) {
            super(context, intent);
        }
    }
}
