/*
 * Callbacks through which init reports SDK start-up success or failure.
 */
package com.valvonex.sdk;

public interface ValvonexSdkListener {
  void onSdkInitialized();
  void onSdkFailedToInitialize(Reason reason);
}
