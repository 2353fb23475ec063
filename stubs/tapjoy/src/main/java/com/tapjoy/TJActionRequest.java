/*
 * Stand-in for the Tapjoy SDK, which no registry serves.
 * A type only: the stand-in never makes purchase or reward requests.
 */
package com.tapjoy;

public interface TJActionRequest {
}
