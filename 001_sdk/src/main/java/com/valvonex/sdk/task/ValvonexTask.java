package com.valvonex.sdk.task;

import android.os.Handler;
import android.os.Looper;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.util.Vlog;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base for a named unit of work that runs on a shared pool or on the main looper. The first result
 * set wins, and later ones are ignored.
 */
public abstract class ValvonexTask<T> {

	public static interface EventListener {
		/**
		 * This callback is used when a task runs on the Android main thread and takes
		 * 30 milliseconds or more to execute.
		 *
		 * @param taskName  name of the task
		 * @param durationMillis duration of the task in milliseconds
		 */
		void onUiThreadUsageTime(String taskName, long durationMillis);
	}

    private static final String LOG_TAG = "MyTask";
    private static Executor executor = Executors.newFixedThreadPool(256);  // highly-parallel executor for asynchronous processing
    private static EventListener eventListener = null;

	private final String name;
	private final FutureTask<Void> futureTask;
	private long timeout = 3000;
	private AtomicLong delay = new AtomicLong(0);
	private boolean runOnMainThread = false;

	private final Object resultLock = new Object();
	private TaskResult<T> result = null;

	public ValvonexTask(final String name) {
		this.name = name;
		// After doWork() returns, this call blocks until some result is set. That lets doWork()
		// hand off work and report later through succeeded, failed, timedOut or canceled.
		this.futureTask = new FutureTask<Void>(new Callable<Void>() {
			@Override
			public Void call() {
				long startTime = System.currentTimeMillis();
				try {
					doWork();

					synchronized(resultLock) {
						// The loop guards against spurious wakeups; setResult() always notifies
						// all waiters.
						while(result == null) {
							resultLock.wait();
						}
					}
				} catch (TaskFailureException e) {
					failed(e.getReason(), e);
				} catch (InterruptedException e) {
					canceled();
				} catch (Exception e) {
					failed(Reason.UNKNOWN, e);
				}

				final long duration = System.currentTimeMillis() - startTime;
				// Timing is reported only for main-thread tasks of 30 ms or more. The listener
				// runs on its own thread so the main thread never waits on it.
				if (runOnMainThread && duration >= 30) {
					Vlog.v(LOG_TAG, "MT task '" + name + "' took " + duration + " millis to execute");

					if (eventListener != null) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									eventListener.onUiThreadUsageTime(name, duration);
								} catch (Exception e) {
									Vlog.i(LOG_TAG, "Exception calling onUiThreadUsageTime: " + e);
								}
							}
						}).start();
					}
				}

				return null;
			}
		});
	}

	// this method must be implemented by the task, and should call one of the {@link #succeeded}, {@link #failed}, {@link #timedOut}
	// or {@link #canceled} methods if not doing this asynchronously
	protected abstract void doWork() throws TaskFailureException;

	/*
		Set a listener that will get notified whenever a task runs on the Android main thread.

		@param listener  listener to be used to obtain notifications
	 */
	public static void setListener(EventListener listener) {
		eventListener = listener;
	}

	/**
	 * Cause this task to run on the Android UI thread.  By default, tasks are processed off the UI thread.
	 * Tasks that need to be run on the UI thread must be setup prior to execution.
	 * @param runOnMainThread  pass true to cause this task to run on the UI thread
	 * @return this task
     */
	public ValvonexTask<T> withRunOnMainThread(boolean runOnMainThread) {
		this.runOnMainThread = runOnMainThread;
		return this;
	}

	/**
	 * Cause this task to time out after the given number of milliseconds.
	 * @param timeout timeout value in milliseconds
	 * @return this task
	 */
	public ValvonexTask<T> withTimeout(long timeout) {
		this.timeout = timeout;
		return this;
	}

	/**
	 * Cause this task to delay execution until the specified number of milliseconds has passed.
	 * @param delay delay in milliseconds
	 * @return this task
	 */
	public ValvonexTask<T> withDelay(long delay) {
		this.delay.set(delay);
		return this;
	}

	/**
	 * Execute this task asynchronously
	 */
	public void async() {
		async(null);
	}

	/**
	 * Execute this task asynchronously, calling the specified listener when execution completes
	 * @param listener this listener will be notified when task completes
	 */
	public void async(final TaskListener<T> listener) {
		// This wrapper runs on the pool, so waiting for the result and calling the listener never
		// block the caller of async().
		executor.execute(new FutureTask<Void>(new Callable<Void>() {
			@Override
			public Void call() {
				if(runOnMainThread) {
					// Only this path honours the delay, so only its wait adds the delay to the
					// timeout. The pool path here and await() both start immediately.
					new Handler(Looper.getMainLooper()).postDelayed(futureTask, delay.get());
				} else {
					executor.execute(futureTask);
				}

				waitForFutureTaskExecution(runOnMainThread ? delay.get() : 0);

				if (listener != null) {
					try {
						listener.onTaskResult(result);
					} catch (Exception e) {
						Vlog.w(LOG_TAG, "Exception calling onTaskResult() on task '" + name + "': " + e);
					}
				}

				return null;
			}
		}));
	}

	/**
	 * Execute this task synchronously
	 */
	public TaskResult<T> await() {
		if(runOnMainThread) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				// Posting would deadlock here: the main thread would block in get() and the posted
				// task could never run.
				futureTask.run();  // already on the main thread, so run directly
			} else {
				new Handler(Looper.getMainLooper()).post(futureTask);
			}
		} else {
			executor.execute(futureTask);
		}

		waitForFutureTaskExecution(0);
		return result;
	}

	/**
	 * Used to mark this task as succeeded with the given result
	 * @param value result value
	 */
	public void succeeded(T value) {
		setResult(TaskResult.ok(value));
	}

	public void failed(Reason reason, String message) {
		setResult(TaskResult.failed(reason, message));
	}

	public void failed(Reason reason, Exception e) {
		setResult(TaskResult.failed(reason, Vlog.getExceptionMessage(null, e)));
	}

	public void timedOut() {
		setResult(TaskResult.timedOut(timeout));
	}

	public void canceled() {
		setResult(TaskResult.canceled());
	}

	/**
	 * The canceled result is set before interrupting, so any result that arrives later is dropped.
	 */
	public void destroy() {
		setResult(TaskResult.canceled());

		try {
			doDestroy();
		} catch (Exception e) {
			Vlog.w(LOG_TAG, "Exception calling doDestroy() on task '" + name + "'");
		}
		futureTask.cancel(true);
	}

	protected void doDestroy() {
		// optionally implemented
	}

	private void waitForFutureTaskExecution(long delay) {
		try {
			// The wait is bounded by the delay before the task starts plus the timeout. When it
			// expires, timedOut() fixes the result, but the task itself keeps running.
			futureTask.get(delay + timeout, TimeUnit.MILLISECONDS);
		} catch (final CancellationException e) {
			// destroy() canceled the task
			canceled();
		} catch (final ExecutionException e) {
			e.printStackTrace();
			failed(Reason.UNKNOWN, e.getMessage());
		} catch (final InterruptedException e) {
			canceled();
		} catch (final TimeoutException e) {
			timedOut();
		}

		if (result.isOk())
			Vlog.d(LOG_TAG, String.format("Task %s executed successfully", name));
		else
			Vlog.d(LOG_TAG, String.format("Task %s failed to execute with reason '%s' and message '%s'", name, result.getReason(), result
					.getMessage()));
	}

	private void setResult(TaskResult<T> result) {
		synchronized(resultLock) {
			// First result wins. For example, timedOut() after succeeded(x) keeps the success.
			// Notification still happens, so waiters always wake.
			if(this.result == null) {
				this.result = result;
			}

			resultLock.notifyAll();
		}
	}
}
