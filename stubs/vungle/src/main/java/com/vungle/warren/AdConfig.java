/*
 * Stand-in for the Vungle SDK, which no registry serves.
 * Play settings; only the orientation is settable, and the banner sizes are listed here.
 */
package com.vungle.warren;

public class AdConfig {
    public static final int AUTO_ROTATE = 2;

    private int adOrientation = AUTO_ROTATE;

    /**
     * The value is stored but never read here; Vungle orients the played ad by it.
     */
    public void setAdOrientation(int adOrientation) {
        this.adOrientation = adOrientation;
    }

    public enum AdSize {
        BANNER,
        BANNER_SHORT,
        VUNGLE_MREC,
        BANNER_LEADERBOARD,
        VUNGLE_DEFAULT
    }
}
