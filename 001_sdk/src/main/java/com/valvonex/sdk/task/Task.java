/*
 * Contract for a background unit of work that is configured, run, awaited, cancelled and
 * destroyed.
 */
package com.valvonex.sdk.task;

public interface Task<T> {
   Task<T> withListener(TaskListener<T> listener);
   Task<T> withTimeout(long timeout);
   Task<T> run();
   void cancel();
   void setResult(TaskResult<T> taskResult);
   TaskResult<T> waitForResult();
   void destroy();
}
