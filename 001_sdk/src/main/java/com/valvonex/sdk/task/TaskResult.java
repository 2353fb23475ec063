package com.valvonex.sdk.task;

import com.valvonex.sdk.Reason;

/**
 * Contains the result of a Task.
 * @param <T>   The type of result returned.
 */
public class TaskResult<T> {

    private TaskStatus taskStatus    = null;
    private T          value         = null;
    private Reason     reason;
    private String     message       = null;

    private TaskResult(TaskStatus taskStatus, T value, Reason reason, String message) {
        this.taskStatus = taskStatus;
        this.value      = value;
        this.reason     = reason;
        this.message    = message;
    }


    /**
     * Non-OK results always carry a null value. ok() accepts null too, and isOk() still returns
     * true for it.
     */
    public static <T> TaskResult<T> ok(T value) {
        return new TaskResult<>(TaskStatus.OK, value, null, null);
    }

    /**
     * Returns a raw type, so it can be assigned to any TaskResult<T> through an unchecked
     * conversion.
     */
    public static TaskResult failed(Reason reason, String message) {
        return new TaskResult<>(TaskStatus.FAILED, null, reason, message);
    }

    /**
     * Example: timedOut(3000) gives reason TIMED_OUT and the message "Task timed out after 3000
     * millis".
     */
    public static TaskResult timedOut(long timeout) {
        return new TaskResult<>(TaskStatus.TIMED_OUT, null, Reason.TIMED_OUT, "Task timed out after "+timeout+" millis");
    }

    /**
     * Unlike timedOut(), a canceled result has both reason and message null.
     */
    public static TaskResult canceled() {
        return new TaskResult<>(TaskStatus.CANCELED, null,null, null);
    }

    /**
     * Retrieves the task status.  Callers should either check the task status or
     * the convenience method isOk().
     * @return  The task status.
     */
    public TaskStatus getTaskStatus() {
        return taskStatus;
    }

    /**
     * Retrieves the value of the task.  Callers should first check the task status.
     * @return The task value.
     */
    public T getValue() {
        return value;
    }

    /**
     * Retrieves the reason of failure of the task.  Callers should first check the task status.
     * @return  The reason of failure of the task.
     */
    public Reason getReason() {
        return reason;
    }


    /**
     * Retrieves an optional message.  Callers should first check the task status.
     * @return  The message (there might not be one).
     */
    public String getMessage() {
        return message;
    }

    /**
     * Convenience method to see if the status of the task was TaskStatus.OK.
     * @return  true if the status was TaskStatus.OK, false otherwise.
     */
    public boolean isOk() {
        return (taskStatus == TaskStatus.OK);
    }

}
