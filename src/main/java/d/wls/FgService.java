/*
 * Runs JobTask implementations on their own threads inside a started service and stops the service
 * once every job has finished. start and startJob build an Intent naming the job class, its data
 * Intent and an optional notification. onStartCommand queues a JobRecord for the start id, goes
 * foreground if a notification came along, then runs the job on a new thread. Each job ends in
 * finishJob, which releases start ids strictly in the order the jobs arrived.
 */
package d.wls;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * JobTask 를 별도 스레드에서 실행하는 서비스
 *
 * <pre>
 * - Do:
 * 1. JobTask 실행 완료 시 service stop
 * 2. 현재 실행중인 job(JobTask) 가 없을경우 service stop
 * 3. notification 파라미터가 있다면 Foreground Service 처리
 * </pre>
 */
public class FgService extends Service {
    private static final String CLASS_NAME = "cbeb7165-6524efb5-89d59c8c-6de67689.FgService";

    /**
     * One record per running job in arrival order; only onStartCommand adds to it and only
     * finishJob removes from it.
     */
    private final Queue<JobRecord> jobQueue = new ConcurrentLinkedQueue<>();

    /**
     * Implementations are created by reflection, so each needs an accessible no-argument
     * constructor; execute runs on a worker thread, not the main thread.
     */
    public interface JobTask {
        void execute(FgService service, Intent intent);
    }

    /**
     * <p>
     * 작업 실행
     * </p>
     */
    public static void start(Context c, Class<? extends JobTask> job, Intent data, int notificationId, Notification notification) {
        FgService.startJob(c, FgService.class, job, data, notificationId, notification);
    }

    /**
     * With a notification on O and later, startForegroundService pairs with the startForeground
     * call made in onStartCommand; without one, a plain startService is used on every release.
     */
    public static void startJob(Context c, Class<? extends FgService> service, Class<? extends JobTask> job, Intent data, int notificationId, Notification notification) {
        final Intent intent = FgService.createJobIntent(c, service, job, data, notificationId, notification);

        // O SDK 부터 background service 제한
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && null != notification) {
            c.startForegroundService(intent);
        } else {
            c.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("wls::c87d1ef1::0.11.0+d", CLASS_NAME + "::onCreate()");
    }

    @Override
    public void onDestroy() {
        Log.i("wls::c87d1ef1::0.11.0+d", CLASS_NAME + "::onDestroy()");
        super.onDestroy();
    }

    private static final String ACTION_START_JOB = CLASS_NAME + ".start_job";
    private static final String EXTRA_JOB_CLASS = CLASS_NAME + ".job_class";
    private static final String EXTRA_INTENT_DATA = CLASS_NAME + ".data";
    private static final String EXTRA_NOTIFICATION_ID = CLASS_NAME + ".notification_id";
    private static final String EXTRA_NOTIFICATION = CLASS_NAME + ".notification";

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.i("wls::c87d1ef1::0.11.0+d", CLASS_NAME + "::onStartCommand() -> " + intent + ", flags=" + flags + ", startId=" + startId);

        // start_job 요청일 때만 작업 진행
        final String action = null != intent ? intent.getAction() : null;
        if (ACTION_START_JOB.equals(action)) {
            // The record is queued before anything can fail, so finishJob always finds it, whether
            // the job thread or the catch below ends the job.
            final JobRecord jr = new JobRecord(startId);
            jobQueue.add(jr);

            try {
                final Notification notification = intent.getParcelableExtra(EXTRA_NOTIFICATION);
                if (null != notification) {
                    // The notification needs a non-zero id: the default 0 makes startForeground
                    // throw, which the outer catch logs before finishing the job without running
                    // it.
                    startForeground(intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0), notification);
                }
                new Thread(() -> {
                    try {
                        @SuppressWarnings("unchecked") final Class<? extends JobTask> job_class = (Class<? extends JobTask>) intent.getSerializableExtra(EXTRA_JOB_CLASS);
                        // A null job class or one without an accessible no-argument constructor
                        // throws here; the error is logged and finally still finishes the record.
                        final JobTask job = job_class.newInstance();
                        job.execute(FgService.this, intent.getParcelableExtra(EXTRA_INTENT_DATA));
                    } catch (Throwable e) {
                        Log.e("wls::c87d1ef1::0.11.0+d", e.getMessage(), e);
                    } finally {
                        finishJob(jr);
                    }
                }).start();
            } catch (Throwable e) {
                Log.e("wls::c87d1ef1::0.11.0+d", e.getMessage(), e);
                finishJob(jr);
            }
        }

        // Returned for every start, even ones that queued no job, so an intent whose job has not
        // finished is delivered again if the process is killed.
        return START_REDELIVER_INTENT;
    }

    public static Intent createJobIntent(Context c, Class<? extends FgService> service, Class<? extends JobTask> job, Intent i, int notification_id, Notification notification) {
        return new Intent(ACTION_START_JOB, null, c, service)
                .putExtra(EXTRA_JOB_CLASS, job) // 이건 Serializable
                .putExtra(EXTRA_INTENT_DATA, i) // 이건 Parcelable
                .putExtra(EXTRA_NOTIFICATION_ID, notification_id)
                .putExtra(EXTRA_NOTIFICATION, notification);
    }

    /**
     * Identity is the start id alone, which is what jobQueue.remove matches on; finished is only
     * read and written inside the synchronized finishJob.
     */
    private static final class JobRecord {
        private final int startId;
        private boolean finished = false;

        @Override
        public boolean equals(Object obj) {
            return obj instanceof JobRecord && ((JobRecord) obj).startId == startId;
        }

        @Override
        public int hashCode() {
            return startId;
        }

        private JobRecord(int startId) {
            this.startId = startId;
        }
    }

    // synchronized: jobs finish on their own threads, and each walk must see every finished flag
    private synchronized void finishJob(JobRecord jr) {
        jr.finished = true;

        // 잡 실행 목록을 확인하여 앞에서부터 완료된 잡의 startId 로 서비스를 종료한다
        for (; ; ) {
            final JobRecord current = jobQueue.peek();
            if (null == current) break;
            if (!current.finished) break;
            stopSelfResult(current.startId);
            jobQueue.remove(current);
        }

        if (jobQueue.isEmpty()) {
            Log.i("wls::c87d1ef1::0.11.0+d", CLASS_NAME + " -> stopped all dicks");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
