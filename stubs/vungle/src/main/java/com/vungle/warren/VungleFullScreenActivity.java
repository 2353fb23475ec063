/*
 * Stand-in for the Vungle SDK, which no registry serves.
 * The Activity playAd starts (by Intent, from the application context): a full-screen view naming the placement and a "Close" button that finishes it.
 */
package com.vungle.warren;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class VungleFullScreenActivity extends Activity {
    static final String EXTRA_PLACEMENT_ID = "com.vungle.warren.PLACEMENT_ID";

    private String placementId;
    private PlayAdCallback callback;
    private boolean clicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        placementId = getIntent().getStringExtra(EXTRA_PLACEMENT_ID);
        callback = Vungle.takePlayingAd(placementId);
        if (callback == null) {
            finish();
            return;
        }

        FrameLayout overlay = new FrameLayout(this);

        TextView ad = new TextView(this);
        ad.setText("Vungle ad, placement " + placementId);
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.rgb(0x6a, 0x3d, 0x9a));
        ad.setOnClickListener(v -> {
            if (callback != null) {
                clicked = true;
                callback.onAdClick(placementId);
            }
        });
        overlay.addView(ad, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        overlay.addView(close, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        setContentView(overlay);
        Vungle.mainHandler.post(() -> {
            callback.onAdStart(placementId);
            callback.onAdViewed(placementId);
        });
    }

    @Override
    public void finish() {
        super.finish();
        if (callback != null) {
            PlayAdCallback ended = callback;
            callback = null;
            // Here completed is always true, even when Close ends the ad early, and onAdRewarded
            // is never called, unlike Vungle, which reports real completion and rewards rewarded
            // placements.
            ended.onAdEnd(placementId, true, clicked);
            ended.onAdEnd(placementId);
        }
    }
}
