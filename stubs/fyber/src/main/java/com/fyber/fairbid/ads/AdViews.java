/*
 * Stand-in for the Fyber FairBid SDK, which no registry serves.
 * The plain views the stand-in shows: a coloured banner text, and a full-screen view with a "Close" button.
 * Clicks open nothing; they only report to the given click listeners.
 */
package com.fyber.fairbid.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

final class AdViews {
    private AdViews() {}

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static TextView banner(Context context, String text, View.OnClickListener onClick) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
        view.setClickable(true);
        view.setOnClickListener(onClick);
        return view;
    }

    static FrameLayout fullScreen(Context context, String text, View.OnClickListener onClick,
                                  View.OnClickListener onClose) {
        FrameLayout view = new FrameLayout(context);
        view.setBackgroundColor(Color.rgb(0x0D, 0x47, 0xA1));
        view.setClickable(true);
        view.setOnClickListener(onClick);

        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setOnClickListener(onClick);
        view.addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(onClose);
        view.addView(close, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return view;
    }
}
