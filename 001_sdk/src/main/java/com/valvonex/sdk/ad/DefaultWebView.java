/*
 * Builds the web view that renders ad creatives. It fills and centers in its parent, enables
 * JavaScript and autoplay without a user gesture, disables HTTP caching, allows mixed content and
 * uses a transparent background. Construction goes through create so the context can be replaced
 * on some API levels.
 */
package com.valvonex.sdk.ad;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.valvonex.sdk.util.Config;

public class DefaultWebView extends WebView {

	public static DefaultWebView create(Context context) throws Exception {
		// Declared to throw Exception, so callers must handle a failed web view construction.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
			// API levels 21 - 25 get a separate configuration context
			return new DefaultWebView(context.createConfigurationContext(new Configuration()));
		} else {
			return new DefaultWebView(context);
		}
	}

	private DefaultWebView(Context context) {
		super(context);

		RelativeLayout.LayoutParams layoutParams =
				new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		setLayoutParams(layoutParams);

		getSettings().setJavaScriptEnabled(true);
		// Each API-level guard protects a setting that exists only from that level on, and older
		// devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		getSettings().setDomStorageEnabled(true);
		getSettings().setAppCacheEnabled(true);
		getSettings().setLoadsImagesAutomatically(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getSettings().setAllowUniversalAccessFromFileURLs(false);
			getSettings().setAllowFileAccessFromFileURLs(false);
		}
		setBackgroundColor(Color.TRANSPARENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Web contents debugging is on whenever the log level is 1 or higher.
			setWebContentsDebuggingEnabled(Config.getLogLevel() >= 1);
		}
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setWebChromeClient(new WebChromeClient());
		// Software layers are used below KITKAT and hardware layers from KITKAT on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} else {
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		// Each new view clears the cache, including disk files, on top of the LOAD_NO_CACHE mode
		// set above.
		clearCache(true);
	}
}
