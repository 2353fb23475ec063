/*
 * Collects visible-rect reports for one request id and every 200 ms forwards the rects that
 * changed to MraidFacade.onExposureUpdated as left, top, width and height. The listener callbacks,
 * the timer task and destroy share rectList, isPaused and the facade reference under a lock on
 * rectList. A stack pop pauses collection and queues an empty rect, and a push resumes collection.
 * Dismissal by the ad or by the app calls destroy, which stops the timer, unregisters the listener
 * and flushes a final empty exposure.
 */
package com.valvonex.sdk.ad.mraid;

import android.app.Activity;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MraidExposureTracker {

    private List<Rect> rectList = new ArrayList<Rect>();
    private boolean isPaused = false;

    private Timer exposureUpdateTimer = new Timer();

    /**
     * Starts as an empty Rect, so an empty report is not forwarded until some other rect has been
     * sent first.
     */
    private Rect lastUpdatedRect = new Rect();

    private MraidFacade mraidFacade = null;

    private String requestId = null;

    private MraidEventListener mraidEventListener = null;

    public MraidExposureTracker(String requestId, MraidFacade mraidFacade) {
        this.requestId = requestId;
        this.mraidFacade = mraidFacade;
        mraidEventListener = new MraidEventListener() {
            @Override
            public void onActivityStackPush(Activity activity) {
                synchronized (rectList) {
                    isPaused = false;
                }
            }

            @Override
            public void onActivityStackPop(Activity activity) {
                synchronized (rectList) {
                    isPaused = true;
                    // Report an empty exposure while paused
                    rectList.clear();
                    rectList.add(new Rect());
                }
            }

            @Override
            public void onAdDismissedByAd() {
                destroy();
            }

            @Override
            public void onAdDismissedByApp() {
                destroy();
            }

            @Override
            public void onAdViewVisibilityUpdated(Rect rect) {
                synchronized (rectList) {
                    if (!isPaused) {
                        rectList.add(rect);
                    }
                }
            }
        };

        MraidEventManager.addListener(requestId, mraidEventListener);

        // The first run comes after 200 ms and later runs follow every 200 ms on the Timer's
        // background thread, concurrent with listener callbacks.
        exposureUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateAd();
            }
        }, 200, 200);
    }

    private void updateAd() {
        synchronized (rectList) {
            if (mraidFacade != null) {
                for (Rect rect : rectList) {
                    // Repeated values are skipped: with queued rects A, A, B, only A and B reach
                    // the facade.
                    if (!rect.equals(lastUpdatedRect)) {
                        mraidFacade.onExposureUpdated(rect.left, rect.top, rect.width(), rect.height());
                        lastUpdatedRect = rect;
                    }
                }
            }
            // The queue is cleared even when the facade is already gone, so reports never build up
            // between ticks.
            rectList.clear();
        }
    }

    public void destroy() {
        synchronized (rectList) {
            if (exposureUpdateTimer != null) {
                exposureUpdateTimer.cancel();
                exposureUpdateTimer = null;
            }
            MraidEventManager.removeListener(requestId, mraidEventListener);
            mraidEventListener = null;
            // Send a final empty exposure before releasing the facade
            rectList.clear();
            rectList.add(new Rect());
            // A second destroy call finds the timer and facade already null, so nothing more is
            // sent.
            updateAd();
            mraidFacade = null;
        }
    }
}
