/*
 * Stand-in for the Fyber Marketplace SDK (Inneractive), which no registry serves.
 * Marks a full-screen unit as able to show video; the stand-in plays nothing, its view only says "video".
 */
package com.fyber.inneractive.sdk.external;

public class InneractiveFullscreenVideoContentController {
    public InneractiveFullscreenVideoContentController() {}
}
