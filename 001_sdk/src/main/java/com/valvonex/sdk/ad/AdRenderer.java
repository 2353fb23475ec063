/*
 * Common contract for loading, showing, pausing, resuming and tearing down a rendered ad.
 */
package com.valvonex.sdk.ad;

import android.view.View;

public interface AdRenderer {
	void addListener(AdRendererListener listener);

	void load();

	View getView();

	void start();

	void pause();

	void resume();

	void dismiss();

	void destroyRenderer();

	void destroyAd();
}
