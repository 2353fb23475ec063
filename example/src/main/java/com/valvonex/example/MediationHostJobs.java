/*
 * Runs one mediation-host job from start to finish. start() picks the Google Mobile Ads path or
 * the AppLovin MAX path and runs it on a thread named MediationHost, which builds the SDK's
 * adapter by class name, initializes it, loads the ad and shows the full-screen formats. Every
 * adapter callback comes to this one object. It prints the callback, appends it to
 * ExampleActivity.events and queues its first word, so the job thread can await() it. Loads and
 * taps are posted to the main looper, while the job thread only sleeps, polls and waits.
 */
package com.valvonex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.valvonex.host.Host;
import com.valvonex.host.LoadedWebViews;
import com.valvonex.sdk.ad.WebViewVastAdRenderer;

import org.json.JSONObject;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The mediation host's part for the jobs in which Google Mobile Ads (admob-adapter-banner, -interstitial,
 * -rewarded) or AppLovin MAX (max-adapter-banner, -interstitial) serves this SDK's ads through its adapter.
 * The hosts can't be had, so this does what they do, with the stand-ins' own classes and no more: it builds
 * the adapter by class name, initializes it, loads, attaches the banner view or shows the full-screen ad, and
 * prints every callback. It also plays the user's tap on "Close" and, for the rewarded ad's VAST player page
 * (Robolectric runs no page script), the page's calls to its ValvonexVASTJS bridge.
 */
final class MediationHostJobs implements InitializationCompleteCallback, MediationBannerAdCallback,
        MediationInterstitialAdCallback, MediationRewardedAdCallback, MaxAdapter.OnCompletionListener,
        MaxAdViewAdapterListener, MaxInterstitialAdapterListener {

    private final Activity activity;
    private final ViewGroup layout;
    private final String job;
    /**
     * Adapter loads, view attachment and taps are posted here, so the job thread can block in
     * await() and Thread.sleep() without holding up the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Finds and taps the shown "Close" view, and hands out the object the VAST page got as its
     * ValvonexVASTJS bridge.
     */
    private final Host host = new Host();
    /**
     * Holds the first word of each callback in arrival order. await() removes entries as it reads
     * them, so an event matches only one wait, and the entries in front of the awaited name are
     * discarded.
     */
    private final BlockingQueue<String> callbacks = new LinkedBlockingQueue<>();

    private MediationHostJobs(Activity activity, ViewGroup layout, String job) {
        this.activity = activity;
        this.layout = layout;
        this.job = job;
    }

    /**
     * Starts the job on the host's own thread if it is one of these; false if not. AdMob's "parameter" holds
     * zoneId only when zoneId is above 0; MAX's placement id is the zone as given.
     */
    static boolean start(Activity activity, ViewGroup layout, String job, int appId, int zoneId, String zone) {
        // Only the prefix decides which host runs the job; the full job name picks the ad format
        // later.
        if (!job.startsWith("admob-adapter-") && !job.startsWith("max-adapter-")) {
            return false;
        }
        MediationHostJobs jobs = new MediationHostJobs(activity, layout, job);
        // The job gets its own thread because its waits last up to 20 seconds each, and the main
        // looper must keep dispatching the posted loads and callbacks during them.
        new Thread(() -> {
            try {
                if (job.startsWith("admob-adapter-")) {
                    jobs.admob(appId, zoneId);
                } else {
                    jobs.max(appId, zone);
                }
            } catch (Exception e) {
                // Any exception from reflection, a cast or a wait is reported as a last callback,
                // so ExampleActivity.done is set and the run does not hang.
                jobs.callback("job failed: " + e, true);
            }
        }, "MediationHost").start();
        return true;
    }

    /**
     * Initializes on the job thread and then posts the format's load to main. The rewarded job
     * also plays the VAST page. The full-screen jobs tap Close once their awaited event has
     * arrived.
     */
    private void admob(int appId, int zoneId) throws Exception {
        Adapter adapter = (Adapter) Class.forName("com.valvonex.sdk.customevent.AdMobValvonexCustomEvent")
                .getDeclaredConstructor().newInstance();
        // The rewarded test expects this reward type and amount back as "onUserEarnedReward coins
        // 10".
        JSONObject parameter = new JSONObject().put("appId", appId).put("rewardType", "coins").put("rewardAmount", 10);
        // With zoneId 0 the key is left out entirely. For example, zone "0" sends only appId and
        // the reward, which leads to the "Unable to parse zone ID" load failure checked by
        // AdapterParameterErrorsTest.
        if (zoneId > 0) {
            parameter.put("zoneId", zoneId);
        }
        Bundle server = new Bundle();
        server.putString("parameter", parameter.toString());
        System.out.println("[host] Google Mobile Ads: " + adapter.getClass().getName() + " " + adapter.getVersionInfo()
                + ", parameter " + parameter);
        // The adapter answers with onInitializationSucceeded or onInitializationFailed; neither
        // one ends the job.
        adapter.initialize(activity, this, Collections.singletonList(new MediationConfiguration(server)));

        // Each load callback's onSuccess returns this object, so the ad's later callbacks reach
        // the same methods as every other callback.
        main.post(() -> {
            if (job.equals("admob-adapter-banner")) {
                adapter.loadBannerAd(new MediationBannerAdConfiguration(activity, server, new Bundle()),
                        new MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>() {
                            @Override public MediationBannerAdCallback onSuccess(MediationBannerAd ad) {
                                callback("onSuccess", false);
                                // A banner has no show call; adding its view to the layout is what
                                // displays it.
                                layout.addView(ad.getView());
                                return MediationHostJobs.this;
                            }
                            @Override public void onFailure(AdError error) { callback("onFailure " + error, true); }
                        });
            } else if (job.equals("admob-adapter-interstitial")) {
                adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, server, new Bundle()),
                        new MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>() {
                            @Override public MediationInterstitialAdCallback onSuccess(MediationInterstitialAd ad) {
                                callback("onSuccess", false);
                                // Showing is posted, not called inline, so it runs only after
                                // onSuccess has returned this object as the ad's callback.
                                main.post(() -> ad.showAd(activity));
                                return MediationHostJobs.this;
                            }
                            @Override public void onFailure(AdError error) { callback("onFailure " + error, true); }
                        });
            } else {
                adapter.loadRewardedAd(new MediationRewardedAdConfiguration(activity, server, new Bundle()),
                        new MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>() {
                            @Override public MediationRewardedAdCallback onSuccess(MediationRewardedAd ad) {
                                callback("onSuccess", false);
                                main.post(() -> ad.showAd(activity));
                                return MediationHostJobs.this;
                            }
                            @Override public void onFailure(AdError error) { callback("onFailure " + error, true); }
                        });
            }
        });
        // Without a zoneId the parameter carries none, so no VAST page is looked for.
        if (job.equals("admob-adapter-rewarded") && zoneId > 0) {
            playVastPage();
        }
        // A banner job waits for nothing here. A rewarded job taps Close only after
        // onUserEarnedReward, so the reward comes before onAdClosed; an interstitial job taps
        // Close after onAdOpened. If the event does not come within 20 seconds, no tap is made.
        if (!job.equals("admob-adapter-banner") && await(job.endsWith("rewarded") ? "onUserEarnedReward" : "onAdOpened")) {
            tapClose();
        }
    }

    /**
     * Unlike admob(), this calls load and show directly on the job thread, and each interstitial
     * step waits for the callback before it.
     */
    private void max(int appId, String zone) throws Exception {
        MaxAdapter adapter = (MaxAdapter) Class.forName("com.valvonex.sdk.customevent.AppLovinValvonexCustomEvent")
                .getConstructor(AppLovinSdk.class).newInstance(AppLovinSdk.getInstance(activity));
        Bundle server = new Bundle();
        // Only app_id goes in the server bundle. The zone becomes the placement id exactly as
        // given, so "41a" reaches the adapter unparsed.
        server.putString("app_id", String.valueOf(appId));
        System.out.println("[host] AppLovin MAX: " + adapter.getClass().getName() + " " + adapter.getAdapterVersion()
                + ", app_id " + appId + ", placement " + zone);
        adapter.initialize(new MaxAdapterInitializationParameters(server), activity, this);

        MaxAdapterResponseParameters parameters = new MaxAdapterResponseParameters(server, zone, null);
        // A banner job ends with this call: onAdViewAdLoaded attaches the view, and
        // onAdViewAdDisplayed is the last callback.
        if (job.equals("max-adapter-banner")) {
            ((MaxAdViewAdapter) adapter).loadAdViewAd(parameters, MaxAdFormat.BANNER, activity, this);
        } else {
            ((MaxInterstitialAdapter) adapter).loadInterstitialAd(parameters, activity, this);
            // This wait also skips the onCompletion entry queued before the load; if the load
            // callback does not arrive, nothing is shown.
            if (await("onInterstitialAdLoaded")) {
                ((MaxInterstitialAdapter) adapter).showInterstitialAd(parameters, activity, this);
                if (await("onInterstitialAdDisplayed")) {
                    tapClose();
                }
            }
        }
    }

    /**
     * What the rewarded ad's VAST player page does, by its ValvonexVASTJS bridge on the WebView's bridge
     * thread: it reports the ad loaded once the page is handed over, starts the video when the SDK calls
     * startAd(), and reports it finished a second later.
     */
    private void playVastPage() throws Exception {
        // Polls every 50 ms, for at most 10 seconds, the WebViews that LoadedWebViews recorded,
        // looking for one with a ValvonexVASTJS interface; if several have one, the last one in
        // the list is used.
        WebView page = null;
        long deadline = System.currentTimeMillis() + 10000;
        while (page == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            for (WebView webView : LoadedWebViews.all()) {
                if (shadowOf(webView).getJavascriptInterface("ValvonexVASTJS") != null) {
                    page = webView;
                }
            }
        }
        // With no page, nothing is played, and admob() goes on to its own 20-second wait for
        // onUserEarnedReward.
        if (page == null) {
            return;
        }
        // The cast throws if the bridge is of another type, and start() then reports the job as
        // failed.
        WebViewVastAdRenderer vast = (WebViewVastAdRenderer) host.bridge("ValvonexVASTJS");
        // The bridge calls run on a separate looper thread instead of main, as a WebView calls its
        // JavaScript interfaces off the UI thread.
        HandlerThread bridgeThread = new HandlerThread("JavaBridge");
        bridgeThread.start();
        Handler bridge = new Handler(bridgeThread.getLooper());
        System.out.println("[host] VAST page: onVastAdLoaded()");
        bridge.post(vast::onVastAdLoaded);
        // Checks every 50 ms, for up to 20 seconds, whether the script most recently evaluated on
        // the page contains startAd(); only then are the start and end reported.
        deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            String js = shadowOf(page).getLastEvaluatedJavascript();
            if (js != null && js.contains("startAd()")) {
                System.out.println("[host] VAST page: startAd() ran, onVastAdStarted()");
                bridge.post(vast::onVastAdStarted);
                // The one second between start and end stands for the video's playing time.
                Thread.sleep(1000);
                System.out.println("[host] VAST page: video ended, didFinishVideo()");
                bridge.post(vast::didFinishVideo);
                return;
            }
            Thread.sleep(50);
        }
    }

    /**
     * Waits half a second after the awaited event, then taps on main, where the views live. A tap
     * that throws is reported as a last callback.
     */
    private void tapClose() throws Exception {
        Thread.sleep(500);
        main.post(() -> {
            try {
                System.out.println("[host] user: tap:Close" + (host.tap("Close") ? "" : " (not found)"));
            } catch (Exception e) {
                callback("tap failed: " + e, true);
            }
        });
    }

    /** Waits for the callback, passing over those before it; false if it did not come within 20 seconds. */
    private boolean await(String name) throws InterruptedException {
        // Each poll waits only for the time left, for example 20000 ms at first and 12000 ms after
        // eight seconds. A null from poll means the deadline has passed.
        long deadline = System.currentTimeMillis() + 20000;
        String next;
        while ((next = callbacks.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (next.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * events keeps the full text for the tests' assertions, while the queue keeps only the first
     * word. For example, "onUserEarnedReward coins 10" is queued as "onUserEarnedReward", so
     * await() matches names and not details.
     */
    private void callback(String event, boolean last) {
        System.out.println("[host] callback " + event);
        ExampleActivity.events.add(event);
        callbacks.add(event.split(" ")[0]);
        if (last) {
            ExampleActivity.done = true;
        }
    }

    // Google Mobile Ads: InitializationCompleteCallback and the banner, interstitial and rewarded ad callbacks
    @Override public void onInitializationSucceeded() { callback("onInitializationSucceeded", false); }
    @Override public void onInitializationFailed(String error) { callback("onInitializationFailed " + error, false); }
    @Override public void onAdOpened() { callback("onAdOpened", false); }
    /**
     * onAdClosed ends the full-screen jobs; a banner job ends on its impression instead.
     */
    @Override public void onAdClosed() { callback("onAdClosed", !job.equals("admob-adapter-banner")); }
    @Override public void reportAdClicked() { callback("reportAdClicked", false); }
    /**
     * The impression is the AdMob banner job's last callback.
     */
    @Override public void reportAdImpression() { callback("reportAdImpression", job.equals("admob-adapter-banner")); }
    @Override public void onAdLeftApplication() { callback("onAdLeftApplication", false); }
    @Override public void onAdFailedToShow(AdError error) { callback("onAdFailedToShow " + error, true); }
    @Override public void onVideoStart() { callback("onVideoStart", false); }
    @Override public void onVideoComplete() { callback("onVideoComplete", false); }
    @Override public void onUserEarnedReward(RewardItem reward) {
        callback("onUserEarnedReward " + reward.getType() + " " + reward.getAmount(), false);
    }

    // AppLovin MAX: OnCompletionListener and the ad view and interstitial adapter listeners
    @Override public void onCompletion(MaxAdapter.InitializationStatus status, String message) {
        callback("onCompletion " + status + " '" + message + "'", false);
    }
    @Override public void onAdViewAdLoaded(View adView) {
        callback("onAdViewAdLoaded " + adView.getClass().getSimpleName(), false);
        // Adding the view is posted to main, because loadAdViewAd was called on the job thread.
        main.post(() -> layout.addView(adView));
    }
    @Override public void onAdViewAdLoadFailed(MaxAdapterError error) { callback("onAdViewAdLoadFailed " + error, true); }
    /**
     * Being displayed ends the MAX banner job.
     */
    @Override public void onAdViewAdDisplayed() { callback("onAdViewAdDisplayed", true); }
    @Override public void onAdViewAdClicked() { callback("onAdViewAdClicked", false); }
    @Override public void onAdViewAdExpanded() { callback("onAdViewAdExpanded", false); }
    @Override public void onAdViewAdCollapsed() { callback("onAdViewAdCollapsed", false); }
    @Override public void onInterstitialAdLoaded() { callback("onInterstitialAdLoaded", false); }
    @Override public void onInterstitialAdLoadFailed(MaxAdapterError error) { callback("onInterstitialAdLoadFailed " + error, true); }
    @Override public void onInterstitialAdDisplayed() { callback("onInterstitialAdDisplayed", false); }
    @Override public void onInterstitialAdDisplayFailed(MaxAdapterError error) { callback("onInterstitialAdDisplayFailed " + error, true); }
    @Override public void onInterstitialAdClicked() { callback("onInterstitialAdClicked", false); }
    /**
     * Hiding ends the MAX interstitial job, after the Close tap.
     */
    @Override public void onInterstitialAdHidden() { callback("onInterstitialAdHidden", true); }
}
