/*
 * Callback interface that a task calls with its TaskResult, whether the task succeeded or failed.
 */
package com.valvonex.sdk.task;

/**
 * Notified once a task has its result.
 */
public interface TaskListener<T> {
    void onTaskResult(TaskResult<T> taskResult);
}
