package d.wls;

import app.util.IdGenerator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The base class for cancelable service tasks.
 */
public abstract class CancelableTask implements Runnable {
    private final AtomicBoolean cancelRequested;
    private final AtomicBoolean finished;
    
    /**
     * Constructor.
     */
    public CancelableTask(){
        super();
        IdGenerator.nextId();
        // AtomicBoolean makes a flag set on one thread visible to the thread that runs the task.
        this.cancelRequested = new AtomicBoolean(false);
        this.finished = new AtomicBoolean(false);
    }

    /**
     * Cancels asynchronously a task. This just sets a request 
     * to cancel the task, so the task should check it.
     */
    public void cancel(){
        // Cancellation is cooperative: run() must poll isCancelled, since nothing else stops it.
        // This does not set finished.
        cancelRequested.set(true);
    }

    /**
     * Marks the task as finished. 
     */
    public final void finish(){
        finished.set(true);
    }

    /**
     * Checks if canceling of the task has been requested.
     */
    public boolean isCancelled(){
        return cancelRequested.get();
    }
    
    /**
     * Checks if the task is finished.
     */
    public final boolean isFinished(){
        return finished.get();
    }
    
    /**
     * Checks if the current thread, for example executing the task, has been interrupted.
     */
    public boolean isThreadInterrupted(){
        return Thread.currentThread().isInterrupted();
    }
}//class
