/*
 * Stand-in for the IAB Open Measurement SDK (partner build "vrtcal"), which no registry serves.
 * Only the members the SDK calls; it keeps the session state and logs events, it measures nothing.
 */
package com.iab.omid.library.vrtcal.adsession;

import android.webkit.WebView;

public final class AdSessionContext {
    final Partner partner;
    final WebView webView;

    private AdSessionContext(Partner partner, WebView webView) {
        this.partner = partner;
        this.webView = webView;
    }

    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView,
            String contentUrl, String customReferenceData) {
        if (partner == null || webView == null) {
            throw new IllegalArgumentException("Partner and WebView are required");
        }
        return new AdSessionContext(partner, webView);
    }
}
