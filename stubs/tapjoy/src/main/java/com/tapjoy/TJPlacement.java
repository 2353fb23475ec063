/*
 * Stand-in for the Tapjoy SDK, which no registry serves.
 * A request gets content for a non-empty placement name once connect has succeeded; showContent puts a full-screen view with a "Close" button over the current Activity's content.
 */
package com.tapjoy;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Content is a green view naming the placement, ready as soon as the posted request runs with no
 * network request, and shown over the Activity set on Tapjoy rather than in a full-screen Activity
 * of the SDK's own as the real Tapjoy SDK does.
 */
public final class TJPlacement {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String name;
    private final TJPlacementListener listener;
    private volatile boolean contentReady = false;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void requestContent() {
        boolean ok = Tapjoy.isConnected() && !TextUtils.isEmpty(name);
        mainHandler.post(() -> {
            if (!ok) {
                listener.onRequestFailure(this, new TJError(Tapjoy.isConnected()
                        ? "no placement name" : "Tapjoy is not connected"));
                return;
            }
            contentReady = true;
            listener.onRequestSuccess(this);
            listener.onContentReady(this);
        });
    }

    /**
     * The listener has no show failure event, so a show without ready content or without an
     * Activity throws IllegalStateException.
     */
    public void showContent() {
        Activity activity = Tapjoy.currentActivity();
        if (!contentReady) {
            throw new IllegalStateException("content for placement " + name + " is not ready");
        }
        if (activity == null) {
            throw new IllegalStateException("no Activity: call Tapjoy.setActivity first");
        }
        contentReady = false;
        mainHandler.post(() -> {
            ViewGroup content = activity.findViewById(android.R.id.content);
            FrameLayout overlay = new FrameLayout(activity);

            TextView ad = new TextView(activity);
            ad.setText("Tapjoy content, placement " + name);
            ad.setGravity(Gravity.CENTER);
            ad.setTextColor(Color.WHITE);
            ad.setBackgroundColor(Color.rgb(0x2e, 0x8b, 0x3e));
            ad.setOnClickListener(v -> listener.onClick(this));
            overlay.addView(ad, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            Button close = new Button(activity);
            close.setText("Close");
            close.setOnClickListener(v -> {
                content.removeView(overlay);
                listener.onContentDismiss(this);
            });
            overlay.addView(close, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

            content.addView(overlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listener.onContentShow(this);
        });
    }
}
