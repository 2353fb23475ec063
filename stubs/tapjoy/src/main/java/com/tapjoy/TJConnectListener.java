/*
 * Stand-in for the Tapjoy SDK, which no registry serves.
 * Result of Tapjoy.connect, delivered on the main thread.
 */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
