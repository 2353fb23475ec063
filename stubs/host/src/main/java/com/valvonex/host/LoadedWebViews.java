package com.valvonex.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/*
 * Part of the host stand-in (see Host): a Robolectric shadow of WebView.
 */
/**
 * Robolectric's WebView, which also keeps each WebView that was handed a page, attached to a window or
 * not, so that the host's page engine can find it, and every script the app had it evaluate.
 */
@Implements(WebView.class)
public class LoadedWebViews extends ShadowWebView {
    private static final List<WebView> loaded = new ArrayList<>();

    @RealObject
    private WebView realWebView;
    private final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        synchronized (loaded) {
            if (!loaded.contains(realWebView)) {
                loaded.add(realWebView);
            }
        }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (scripts) {
            scripts.add(script);
        }
    }

    /** Every script the app had that WebView evaluate, in order. */
    public static List<String> scripts(WebView webView) {
        LoadedWebViews shadow = Shadow.extract(webView);
        synchronized (shadow.scripts) {
            return new ArrayList<>(shadow.scripts);
        }
    }

    public static List<WebView> all() {
        synchronized (loaded) {
            return new ArrayList<>(loaded);
        }
    }
}
