/*
 * Banner custom event, used in two steps. loadBannerAd reports through a CustomEventLoadListener;
 * showBannerAd then puts the ad into the given container and reports through a
 * CustomEventShowListener.
 */
package com.valvonex.sdk.customevent;

import android.content.Context;
import android.view.ViewGroup;

import java.util.Map;

public interface CustomEventBanner extends CustomEvent {
    void loadBannerAd(Context context, CustomEventLoadListener customEventLoadListener, String customEventData,
            Map<String, Object> localExtras, String requestToken);

    void showBannerAd(ViewGroup container, CustomEventShowListener customEventShowListener);
}
