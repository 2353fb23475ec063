/*
 * Shared base of every custom event kind; each one must support destroy().
 */
package com.valvonex.sdk.customevent;

public interface CustomEvent {
    void destroy();
}
