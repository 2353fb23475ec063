package com.valvonex.sdk.task;

import android.os.Handler;
import android.os.Looper;

import com.valvonex.sdk.util.Vlog;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Defines a task that should be executed on the UI thread.  Implementers should override run(),
 * then call either async() or await().
 *
 * @param <T> The return type of the task.
 */
public abstract class UiTask<T> {

    private static EventListener eventListener = null;


    private static final String LOG_TAG = "UiTask";

    public interface EventListener {
        void onUiThreadUsageTime(String name, long durationMillis);
    }

    private FutureTask<T> futureTask;
    private String name;

    /**
     * Constructs a new UiTask with the specified name.
     * @param name The name of the task.
     */
    public UiTask(String name) {
        this.name = name;
        // The FutureTask runs at most once. Calling async() or await() again on the same instance
        // does not rerun run(), and a later await() just returns the stored result.
        this.futureTask = new FutureTask<>(
            new Callable<T>() {
                @Override
                public T call() throws Exception {
                    long startTime = System.currentTimeMillis();
                    T retVal = run();
                    // The duration is reported only when run() returns normally. A listener
                    // exception is logged and does not affect the result.
                    if (eventListener != null) {
                        try {
                            eventListener.onUiThreadUsageTime(name, System.currentTimeMillis() - startTime);
                        } catch (Exception e) {
                            Vlog.i(LOG_TAG, "Exception calling onUiThreadUsageTime: " + e);
                        }
                    }
                    return retVal;
                }
            }
        );
    }

    /**
     * Implementers should override this method to perform their function.
     * @return  The result.
     */
    protected abstract T run();

    public static void setListener(EventListener eventListener) {
        UiTask.eventListener = eventListener;
    }

    /**
     * Asynchronously call this task.
     */
    public void async() {
        new Handler(Looper.getMainLooper()).post(futureTask);
    }

    public void async(long delay) {
        // delay is in milliseconds.
        new Handler(Looper.getMainLooper()).postDelayed(futureTask, delay);
    }

    /**
     * Runs this task on the UI thread and waits for its result with a timeout.
     * If it is called from the UI thread, the task is run directly.
     * @param waitTimeout   How long to wait for the result.
     * @param defaultValue  What to return if the task times out or fails.
     * @return  The result.
     */
    public T await(long waitTimeout, T defaultValue) {

        // On the UI thread the task must run inline. Posting it and then blocking in get() would
        // hold the main looper, so the task could not run until the wait timed out.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // This task is already running on the UI thread.  Just run.
            futureTask.run();
        } else {
            // This task is being called from another thread.  Post this task to the UI thread.
            new Handler(Looper.getMainLooper()).post(futureTask);
        }

        try {
            // After a timeout the posted task can still run later on the UI thread, and its result
            // is then discarded. An exception from run() or an interrupt also yields defaultValue.
            return futureTask.get(waitTimeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Vlog.w(LOG_TAG, "Timed out running '"+name+"' task on UI thread after "+waitTimeout+"ms");
            return defaultValue;
        } catch (Exception e) {
            Vlog.w(LOG_TAG, "Exception running '"+name+"' task on UI thread: " + e);
            return defaultValue;
        }

    }
}
