/*
 * Single callback through which a renderer reports each AdRendererEvent to its owner.
 */
package com.valvonex.sdk.ad;

public interface AdRendererListener {
    void onEvent(AdRendererEvent event);
}
