/*
 * Stand-in for the Vungle SDK, which no registry serves.
 * init succeeds for a non-empty app id; a load succeeds for a non-empty placement after init (onAdLoad on a new thread); playAd starts VungleFullScreenActivity, which shows the ad.
 */
package com.vungle.warren;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.vungle.warren.error.VungleException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Vungle {
    private static final String LOG_TAG = "VungleStandIn";

    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    static volatile Context appContext = null;
    private static final Set<String> loadedAds = ConcurrentHashMap.newKeySet();
    private static final Map<String, PlayAdCallback> playingAds = new ConcurrentHashMap<>();

    private Vungle() {}

    public static void init(String appId, Context context, InitCallback callback) {
        boolean ok = context != null && !TextUtils.isEmpty(appId);
        if (ok) {
            appContext = context.getApplicationContext();
            Log.i(LOG_TAG, "initialized with app id " + appId);
        } else {
            Log.w(LOG_TAG, "init failed: a context and a non-empty app id are required");
        }
        mainHandler.post(() -> {
            if (ok) {
                callback.onSuccess();
            } else {
                callback.onError(new VungleException("init needs a context and a non-empty app id"));
            }
        });
    }

    public static void loadAd(String placementId, AdConfig adConfig, LoadAdCallback callback) {
        String problem = loadProblem(placementId);
        if (problem != null) {
            mainHandler.post(() -> callback.onError(placementId, new VungleException(problem)));
            return;
        }
        new Thread(() -> {
            loadedAds.add(placementId);
            callback.onAdLoad(placementId);
        }).start();
    }

    public static boolean canPlayAd(String placementId) {
        return placementId != null && loadedAds.contains(placementId);
    }

    /**
     * The adConfig argument is ignored in this stub, unlike Vungle, which plays the ad with the
     * config's settings such as orientation.
     */
    public static void playAd(String placementId, AdConfig adConfig, PlayAdCallback callback) {
        if (!canPlayAd(placementId) || !loadedAds.remove(placementId)) {
            mainHandler.post(() -> callback.onError(placementId, new VungleException("no ad loaded for placement " + placementId)));
            return;
        }
        playingAds.put(placementId, callback);
        Intent intent = new Intent(appContext, VungleFullScreenActivity.class)
                .putExtra(VungleFullScreenActivity.EXTRA_PLACEMENT_ID, placementId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    /** The reason a load cannot start, or null when it can. */
    static String loadProblem(String placementId) {
        if (appContext == null) {
            return "Vungle is not initialized";
        }
        if (TextUtils.isEmpty(placementId)) {
            return "no placement id";
        }
        return null;
    }

    static PlayAdCallback takePlayingAd(String placementId) {
        return placementId == null ? null : playingAds.remove(placementId);
    }
}
