package com.valvonex.sdk.task;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.exception.ValvonexException;

/**
 * Task failure exception.  This exception should be thrown if an error occurs that causes a task to fail during its
 * execution.
 */
public class TaskFailureException extends ValvonexException {
   public TaskFailureException(Reason reason, String message) {
      super(reason, message);
   }

   /**
    * Builds the failure from a TaskResult's reason and message, so a failed result can be
    * rethrown.
    */
   public TaskFailureException(TaskResult result) {
      this(result.getReason(), result.getMessage());
   }
}
