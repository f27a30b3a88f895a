package d.wls;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

/**
 * A {@link JobService JobService} based service that dispatches 
 * pending intents.
 *
 */
public final class JobDispatcherService extends JobService {
    /**
     * The job identifier for a {@link JobDispatcherService JobDispatcherService}.
     */
    private static final int JOB_ID = 38254664;
    
    /**
     * The action and extra key link enqueueWork to DispatchTask. A work item whose intent has any
     * other action is completed without anything being sent.
     */
    private static final String ACTION_DISPATCH_JOB = "c87d1ef1-b67100c9-06155553-6a10e22e.JobDispatcherService.DISPATCH_JOB";
    private static final String EXTRA_INTENT = "c87d1ef1-b67100c9-06155553-6a10e22e.JobDispatcherService.PENDING_INTENT";

    /**
     * Creates a new job builder for a specific job service instance.
     * 
     * @param context The associated context.
     * 
     * @return The new job info builder.
     */
    public static JobInfo.Builder newJobBuilder(final Context context){
        // Every builder uses the same JOB_ID, so work enqueued through any of them joins one job's
        // queue rather than starting separate jobs.
        return new JobInfo.Builder(JOB_ID, new ComponentName(context, JobDispatcherService.class));
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Only JOB_ID is served. Returning false tells JobScheduler there is no ongoing work for
        // this job.
        if(params.getJobId()!=JOB_ID){
            Log.e("wls::c87d1ef1::0.11.0+d", "c87d1ef1-b67100c9-06155553-6a10e22e.JobDispatcherService"+
                   ": Job ID not supported: "+params.getJobId());
            return false;
        }
        else{
            // Returning true keeps the job running while DispatchTask drains the work queue on a
            // pool thread.
            dispatchTask = new DispatchTask(params);
            dispatchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
    }//method()

    @Override
    public boolean onStopJob(JobParameters params) {
        // cancel(true) interrupts the worker, and the loop also checks isCancelled before each
        // dequeue, so a send already under way finishes first. Returning true asks JobScheduler to
        // reschedule the job, and items not yet completed are delivered again.
        dispatchTask.cancel(true);
        return true;
    }//method()
    //______________________________________________________________________________________________
    
    private DispatchTask dispatchTask;
    
    /**
     * Enqueues work as a dispatch job for a pending intent.
     * 
     * @param context The associated context.
     * @param pendingIntent The pending intent to dispatch.
     * @param jobInfo The job descriptor to execute.
     *
     * @return The returned result code from the underlying job scheduler service 
     */
    public static int enqueueWork(final Context context, 
                                  final PendingIntent pendingIntent, final JobInfo jobInfo){
        // JobWorkItem and JobScheduler.enqueue need API 26. The 0 returned here is the same value
        // enqueue uses for failure.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O)
            return 0;
        else{
            final Intent intent = new Intent(ACTION_DISPATCH_JOB)
                        .putExtra(EXTRA_INTENT, pendingIntent);
            final JobWorkItem jobWorkItem = new JobWorkItem(intent);
            final JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            // enqueue returns 1 on success and 0 on failure, so only 0 is logged.
            final int err = jobScheduler.enqueue(jobInfo, jobWorkItem);
            if(err==0)
                Log.e("wls::c87d1ef1::0.11.0+d", "c87d1ef1-b67100c9-06155553-6a10e22e.JobDispatcherService"+"#enqueueJob() failed for: "+pendingIntent);
            return err;
        }
    }//method()
    
    /**
     * Dispatches a pending intent.
     * 
     * @param context The associated context.
     * @param pendingIntent The pending intent to dispatch.
     * 
     * @return 1 if successful; otherwise 0
     */
    public static int dispatch(final Context context, final PendingIntent pendingIntent){
        // A zero override deadline lets the job run as soon as possible instead of waiting for
        // other constraints.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
            return enqueueWork(context, pendingIntent, newJobBuilder(context).setOverrideDeadline(0).build());
        
        // older platforms send the pending intent directly
        else{
            // 1 only when send() returns without throwing, which gives the documented 1 or 0
            // result.
            try{
                pendingIntent.send();
                return 1;
            }
            catch(PendingIntent.CanceledException e){
                Log.e("wls::c87d1ef1::0.11.0+d", "c87d1ef1-b67100c9-06155553-6a10e22e.JobDispatcherService"+
                       ": pending intent was cancelled: "+pendingIntent);
                return 0;
            }
        }//else
    }//method()
    
    private final class DispatchTask extends AsyncTask<Void, Void, Void>{
        private final JobParameters params;
        
        public DispatchTask(final JobParameters params){
            super();
            this.params = params;
        }
        
        @Override
        protected Void doInBackground(Void... args) {
            for(;;){
                if(isCancelled())
                    break;
                else{
                    // A null return means the queue is empty. JobScheduler then ends the job
                    // itself, so jobFinished is not needed here.
                    final JobWorkItem workItem = params.dequeueWork();
                    if(workItem==null)
                        break;
                    else{
                        final Intent intent = workItem.getIntent();
                        final String action = (intent!=null? intent.getAction(): null);
                        if(ACTION_DISPATCH_JOB.equals(action)){
                            final PendingIntent pendingIntent = 
                                    intent.getParcelableExtra(EXTRA_INTENT);
                            if(pendingIntent!=null)
                                try{pendingIntent.send();}
                                catch(PendingIntent.CanceledException e){
                                    Log.e("wls::c87d1ef1::0.11.0+d", "c87d1ef1-b67100c9-06155553-6a10e22e.JobDispatcherService"+
                                            ": pending intent was cancelled: "+pendingIntent);
                                }
                        }
                        // Every dequeued item is completed, including foreign and cancelled ones,
                        // so none of them comes back.
                        params.completeWork(workItem);
                    }//else
                }//else
            }//for()
            
            return null;
        }//method()
    }//class
}//class
