package com.valvonex.host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/*
 * Part of the host stand-in (see Host): a Robolectric shadow of WebView.
 */
/**
 * Robolectric's WebView, which also keeps each WebView that was handed a page, attached to a window or
 * not, so that the host's page engine can find it.
 */
@Implements(WebView.class)
public class LoadedWebViews extends ShadowWebView {
    private static final List<WebView> loaded = new ArrayList<>();

    @RealObject
    private WebView realWebView;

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

    public static List<WebView> all() {
        synchronized (loaded) {
            return new ArrayList<>(loaded);
        }
    }
}
