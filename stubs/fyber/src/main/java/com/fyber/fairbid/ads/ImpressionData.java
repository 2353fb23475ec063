/*
 * Stand-in for the Fyber FairBid SDK, which no registry serves.
 * The impression data passed with onShow and onShowFailure; the stand-in records nothing in it.
 */
package com.fyber.fairbid.ads;

public final class ImpressionData {
    ImpressionData() {}
}
