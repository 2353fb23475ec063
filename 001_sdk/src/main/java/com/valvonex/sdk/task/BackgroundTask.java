package com.valvonex.sdk.task;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.exception.ValvonexException;
import com.valvonex.sdk.util.Vlog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This serves as the base class of all background task types.
 *
 * Subclasses of this must implement the doWork() abstract method.
 *
 * @param <T> The type of the Inner class contained within the TaskResult value.
 */
public abstract class BackgroundTask<T> implements Task<T> {

    // Used by caller thread to periodically check to see if work thread has a result
    private static final long RESULT_POLLING_DURATION = 250;

    /**
     * Timeouts are in milliseconds. Without withTimeout(), a task times out after 3000 ms.
     */
    private String name = null;
    private long timeout = 3000;
    /**
     * Each task owns one Timer. destroy() cancels it and sets it to null, and after that run()
     * schedules no timeout.
     */
    private Timer timeoutTimer = new Timer();
    private TaskListener taskListener;
    /**
     * null means no result yet. The first non-null result wins, and every later setResult() call
     * is ignored.
     */
    private TaskResult taskResult = null;
    private final Object taskResultLock = new Object();

    /**
     * Subclasses must implement this method.
     * @throws ValvonexException
     */
    protected abstract void doWork() throws ValvonexException;

    /**
     * Subclasses can optionally provide an implementation for this method.
     */
    protected void doDestroy() {}

    /**
     * Constructor that initializes the name of the task with the name passed in.
     *
     * @param name The name of the task.
     */
    public BackgroundTask(String name) {
        this.name = name;
    }

    /**
     * Implementation of the withTimeout method in the Task interface.
     *
     * @param timeout The amount of time before the task will timeout and the
     *                TaskResult object will be set to timed out status.
     * @return The modified Task object.
     */
    @Override
    public Task<T> withTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * Implementation of the withListener() method in the Task interface.
     *
     * @param taskListener The listener to be notified when the TaskResult is available
     *                     for this task.
     * @return The modified Task object.
     */
    @Override
    public Task<T> withListener(TaskListener taskListener) {
        this.taskListener = taskListener;
        return this;
    }

    /**
     * Implementation of the run() method in the Task interface.  This method starts a new thread
     * which invokes the doWork() method, which is implemented by subclasses of BackgroundTask.
     *
     * This method also starts a timer that invokes the timeout handler if a result is not set
     * by the work thread before the timeout interval expires.
     *
     * @return The modified Task object.
     */
    @Override
    public Task<T> run() {

        // Start the background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The work thread and the timeout timer race to set the result. doWork() may keep
                // running after a timeout, but its later result is dropped.
                try {
                    doWork();
                } catch (ValvonexException valvonexException) {
                    // A ValvonexException keeps its own reason. Any other Throwable, including
                    // Errors, becomes UNKNOWN.
                    setResult(TaskResult.<T>failed(valvonexException.getReason(), valvonexException.getMessage()));
                } catch (Throwable t) {
                    t.printStackTrace();
                    setResult(TaskResult.<T>failed(Reason.UNKNOWN,
                            "Exception executing doWork() on task " + name + ": " + t.toString()));
                }
            }
        }).start();

        // Start the timeout timer
        if (timeoutTimer != null) {
            // schedule() throws for a negative timeout or a canceled Timer. That is only logged,
            // and the task then has no timeout at all.
            try {
                timeoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        setResult(TaskResult.<T>timedOut(timeout));
                    }
                }, timeout);
            } catch (Exception e) {
                Vlog.w(getClass().getName(), "Exception scheduling timeout timer: " + e);
            }
        }

        return this;
    }

    /**
     * Blocks the calling thread until the doWork() implementation by the subclass sets an OK result,
     * the task is canceled, an error occurs and sets a FAIL result, or the task times out.
     *
     * @return The TaskResult set for this task.
     */
    @Override
    public TaskResult<T> waitForResult() {

        //////////////////////////////////////////////////////////////////////////////////////////
        // NOTE:  This method must not be called in the UI thread or it will block the UI.
        //        It can be called from a background thread if it desired to be a synchronous
        //        action and subsequent actions are predicated on its results.
        //////////////////////////////////////////////////////////////////////////////////////////

        // Wait until process completes.  Just check every 250ms.
        synchronized (taskResultLock) {
            // The loop rechecks every 250 ms as well as on notifyAll(), and interrupts are
            // swallowed. It returns only once a result exists.
            while (taskResult == null) {
                try {
                    taskResultLock.wait(RESULT_POLLING_DURATION);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return taskResult;
        }
    }

    /**
     * Cancels a task without doing additional work on it.
     */
    @Override
    public void cancel() {
        setResult(TaskResult.<T>canceled());
    }

    /**
     * Sets the task to a given result and then notifies the listener on a separate thread
     * that a result is available.
     *
     * @param taskResult The TaskResult to set for this Task.  This is only set if the result value
     *                   has not already been set.
     */
    @Override
    public void setResult(TaskResult<T> taskResult) {
        synchronized (taskResultLock) {
            // Only do this if the result isn't already set
            if (this.taskResult == null) {
                this.taskResult = taskResult;

                // Notify the listener that a TaskResult is available for consumption.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (taskResultLock) {
                            try {
                                if (taskListener != null) {
                                    taskListener.onTaskResult(BackgroundTask.this.taskResult);
                                }
                            } catch (Exception e) {
                                Vlog.w(getClass().getName(), "Exception calling onTaskResult() on task " + name +
                                    ": " + e.toString());
                            }
                        }
                    }
                }).start();

                // If not OK, make the reason for a task's result being a timed out status or
                // a failed status evident in the logs.
                if (!taskResult.isOk()) {
                    switch (taskResult.getTaskStatus()) {
                        case FAILED:
                            Vlog.i(getClass().getName(),
                                    "Task " + name + " did not complete with reason " +
                                            taskResult.getReason() + " and message " + taskResult.getMessage());
                            break;
                        case TIMED_OUT:
                            Vlog.i(getClass().getName(),
                                    "Task " + name + " timed out after " + timeout + " millis");
                            break;
                        default:
                            break;
                    }
                }

                // Wakes waiting callers at once instead of at their next 250 ms poll.
                taskResultLock.notifyAll();
            }
        }
    }

    /**
     * Returns the timeout in milliseconds for the current task object.
     *
     * @return The timeout in milliseconds.
     */
    protected long getTimeout() {
        return timeout;
    }

    /**
     * Returns true if result is not null, false otherwise.
     *
     * @return True if result is not null, false otherwise.
     */
    protected boolean hasResult() {
        synchronized (taskResultLock) {
            return (taskResult != null);
        }
    }

    /**
     * Cancels the task and cleans up resources associated with the task.  After this method
     * is called, the task is no longer able to be used.
     */
    @Override
    public final void destroy() {

        // If a result already exists, this canceled result is ignored and the existing one stays
        // visible until cleared below.
        setResult(TaskResult.<T>canceled());

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        try {
            doDestroy();
        } catch (Exception e) {
            Vlog.w(getClass().getName(), "Exception calling doDestroy() on task " + name +
                    ": " + e.toString());
        }

        // Clear the result and listener after a short delay on a background thread, so that
        // pending listener notifications and waiting callers can still see the result first.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The 500 ms delay gives the listener thread and waiting callers time to read
                    // the result before it is cleared.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                synchronized (taskResultLock) {
                    // After this, hasResult() is false and waitForResult() blocks until some new
                    // result is set.
                    taskResult = null;
                    taskListener = null;
                }
            }
        }).start();
    }
}
