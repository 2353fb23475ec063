/*
 * Picks the renderer implementation for a zone type and passes it the creative, size, ad type,
 * measurement settings and listener.
 */
package com.valvonex.sdk.ad;

import android.content.Context;

import com.valvonex.sdk.ad.mraid.MraidAdRenderer;

public class AdRendererFactory {

    private static final String LOG_TAG = "AdRendererFactory";

    public static AdRenderer getAdRenderer(Context context, String requestId, ZoneType zoneType, AdType adType,
                                           String creative, float adWidth, float adHeight, boolean isOmEnabled,
                                           String omPartnerName, String omSdkUrl, AdRendererListener adRendererListener,
                                           long customJsPassbackTimeout) {

        // DISPLAY creatives go to the MRAID renderer, the only one that gets the custom JS
        // passback timeout. VAST and DAAST both go to the web view VAST renderer with identical
        // arguments. Any other zone type yields null, and a null zoneType throws
        // NullPointerException at the switch.
        switch (zoneType) {
            case DISPLAY:
                return new MraidAdRenderer(context, requestId, adWidth, adHeight, adType, creative, isOmEnabled,
                        omPartnerName, omSdkUrl, adRendererListener, customJsPassbackTimeout);
            case VAST:
                return new WebViewVastAdRenderer(context, requestId, creative, adWidth, adHeight, adType,
                        adRendererListener, isOmEnabled, omPartnerName, omSdkUrl);
            case DAAST:
                return new WebViewVastAdRenderer(context, requestId, creative, adWidth, adHeight, adType,
                        adRendererListener, isOmEnabled, omPartnerName, omSdkUrl);
            default:
                return null;

        }
    }
}
