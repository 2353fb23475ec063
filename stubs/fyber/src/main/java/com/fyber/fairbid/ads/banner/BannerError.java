/*
 * Stand-in for the Fyber FairBid SDK, which no registry serves.
 * The reason a stand-in banner could not be shown.
 */
package com.fyber.fairbid.ads.banner;

public final class BannerError {
    private final String errorMessage;

    /** Built by the stand-in's Banner (another package). */
    public BannerError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
