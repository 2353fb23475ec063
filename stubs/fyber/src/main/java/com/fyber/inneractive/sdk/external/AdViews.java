/*
 * Stand-in for the Fyber Marketplace SDK (Inneractive), which no registry serves.
 * The plain views the stand-in shows: a coloured banner text, and a full-screen view with a "Close" button.
 * Clicks open nothing; they only report to the given click listeners.
 */
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

final class AdViews {
    private AdViews() {}

    static TextView banner(Context context, String text, View.OnClickListener onClick) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0x43, 0xA0, 0x47));
        view.setClickable(true);
        view.setOnClickListener(onClick);
        return view;
    }

    static FrameLayout fullScreen(Context context, String text, View.OnClickListener onClick,
                                  View.OnClickListener onClose) {
        FrameLayout view = new FrameLayout(context);
        view.setBackgroundColor(Color.rgb(0x1B, 0x5E, 0x20));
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
