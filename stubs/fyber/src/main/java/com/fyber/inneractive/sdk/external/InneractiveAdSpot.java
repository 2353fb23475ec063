/*
 * Stand-in for the Fyber Marketplace SDK (Inneractive), which no registry serves.
 * requestAd succeeds (onInneractiveSuccessfulAdRequest) when the SDK is initialized, the spot id is non-empty
 * and a unit controller was added; the first added controller is then the selected one and the spot is ready
 * until that controller shows the ad once. Otherwise it reports onInneractiveFailedAdRequest with
 * SDK_NOT_INITIALIZED or INVALID_INPUT. Results come on the main thread. destroy drops the listener and
 * removes any view the spot's controllers show, without further events.
 */
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class InneractiveAdSpot {
    public interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot);

        void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode);
    }

    private final List<InneractiveUnitController> unitControllers = new ArrayList<>();
    private volatile RequestListener requestListener;
    private InneractiveUnitController selectedUnitController;
    private boolean ready;
    String spotId;

    InneractiveAdSpot() {}

    public void setRequestListener(RequestListener requestListener) {
        this.requestListener = requestListener;
    }

    public synchronized void addUnitController(InneractiveUnitController unitController) {
        unitController.spot = this;
        unitControllers.add(unitController);
    }

    public void requestAd(InneractiveAdRequest adRequest) {
        final String requestedSpotId = adRequest == null ? null : adRequest.spotId;
        final InneractiveErrorCode errorCode;
        synchronized (this) {
            if (!InneractiveAdManager.initialized) {
                errorCode = InneractiveErrorCode.SDK_NOT_INITIALIZED;
            } else if (TextUtils.isEmpty(requestedSpotId) || unitControllers.isEmpty()) {
                errorCode = InneractiveErrorCode.INVALID_INPUT;
            } else {
                errorCode = null;
            }
        }
        // No ad is fetched, so a valid request always succeeds here; the SDK can fail with errors
        // such as no fill.
        new Handler(Looper.getMainLooper()).post(() -> {
            RequestListener listener = requestListener;
            if (listener == null) {
                return;
            }
            if (errorCode != null) {
                listener.onInneractiveFailedAdRequest(this, errorCode);
                return;
            }
            synchronized (this) {
                spotId = requestedSpotId;
                selectedUnitController = unitControllers.get(0);
                ready = true;
            }
            listener.onInneractiveSuccessfulAdRequest(this);
        });
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public synchronized InneractiveUnitController getSelectedUnitController() {
        return selectedUnitController;
    }

    public void destroy() {
        requestListener = null;
        List<InneractiveUnitController> controllers;
        synchronized (this) {
            ready = false;
            selectedUnitController = null;
            controllers = new ArrayList<>(unitControllers);
        }
        for (InneractiveUnitController controller : controllers) {
            controller.unbind();
        }
    }

    /** A controller takes the loaded ad to show it: true once per successful request, for the selected one. */
    synchronized boolean take(InneractiveUnitController unitController) {
        if (!ready || selectedUnitController != unitController) {
            return false;
        }
        ready = false;
        return true;
    }
}
