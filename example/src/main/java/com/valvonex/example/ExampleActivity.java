/*
 * Runs one SDK job inside an Activity and records every listener callback in the shared events
 * list. It raises done when a callback ends the job. onCreate builds a vertical layout, applies
 * optional PII and lets MediationHostJobs take the mediated jobs; otherwise it initializes the
 * SDK. Once initialization succeeds, runJob creates the banner, interstitial, native ad or audio
 * object for the job and loads the zone. Failure callbacks and each format's final callback pass
 * last=true to event, which is how the host knows it may stop.
 */
package com.valvonex.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.valvonex.sdk.PiiDataType;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ValvonexBannerListener;
import com.valvonex.sdk.ValvonexDigitalAudio;
import com.valvonex.sdk.ValvonexDigitalAudioListener;
import com.valvonex.sdk.ValvonexInterstitial;
import com.valvonex.sdk.ValvonexInterstitialListener;
import com.valvonex.sdk.ValvonexNativeAd;
import com.valvonex.sdk.ValvonexNativeLoadListener;
import com.valvonex.sdk.ValvonexSdk;
import com.valvonex.sdk.ValvonexSdkListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An app screen that uses the SDK's public API: it initializes the SDK with its app id, then runs
 * the job named in its Intent (init, banner, interstitial, native or audio) on the zone given there,
 * and prints every listener event.
 */
public class ExampleActivity extends Activity {

    /** Every listener event, in order, for the host to follow. */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** Set when the job has reached its last event. */
    public static volatile boolean done = false;

    /**
     * Parent of the banner and audio views. The interstitial and the native ad are never added to
     * it.
     */
    private LinearLayout layout;
    /**
     * The ad objects live in fields so the listeners and the runOnUiThread lambdas can still reach
     * them after runJob returns.
     */
    private ValvonexBanner banner;
    private ValvonexInterstitial interstitial;
    private ValvonexNativeAd nativeAd;
    private ValvonexDigitalAudio digitalAudio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        // job and zoneId are final because the SDK listener below captures them. A missing zoneId
        // extra becomes 0.
        final String job = getIntent().getStringExtra("job");
        final int zoneId = getIntent().getIntExtra("zoneId", 0);
        // TYPE:VALUE, e.g. EMAIL:a@b.c
        String pii = getIntent().getStringExtra("pii");
        // The text before the first colon must match a PiiDataType constant name exactly.
        // Everything after that colon, colons included, is the value, so EMAIL:a:b sets a:b.
        if (pii != null) {
            ValvonexSdk.setPiiData(PiiDataType.valueOf(pii.substring(0, pii.indexOf(':'))), pii.substring(pii.indexOf(':') + 1));
        }
        // admob-adapter-* and max-adapter-*: a mediation host serves the SDK's ads through its adapter
        if (MediationHostJobs.start(this, layout, job, getIntent().getIntExtra("appId", 0), zoneId, getIntent().getStringExtra("zone"))) {
            // A true result means the mediation host has taken the job, so the SDK is not
            // initialized directly here.
            return;
        }
        // A missing appId extra becomes 0.
        ValvonexSdk.init(this, getIntent().getIntExtra("appId", 0), new ValvonexSdkListener() {
            @Override
            public void onSdkInitialized() {
                // For the init job this callback is itself the last event. Any other job continues
                // with runJob.
                event("onSdkInitialized", "init".equals(job));
                if (!"init".equals(job)) {
                    // runJob creates views and adds them to the layout, which Android allows only
                    // on the UI thread.
                    runOnUiThread(() -> runJob(job, zoneId));
                }
            }

            @Override
            public void onSdkFailedToInitialize(Reason reason) {
                // A failed init ends every job, since runJob is never reached.
                event("onSdkFailedToInitialize " + reason, true);
            }
        });
    }

    /**
     * Each case builds the ad object, sets its listener, then calls loadAd with the zone and
     * leaves the rest to the callbacks.
     */
    private void runJob(String job, int zoneId) {
        switch (job) {
            case "banner":
                banner = new ValvonexBanner(this);
                layout.addView(banner);
                banner.setAdListener(new ValvonexBannerListener() {
                    // onAdLoaded ends a plain banner's job. onAdVideoStarted below clears done
                    // again, so for a video banner the host keeps stepping until
                    // onAdVideoCompleted sets done back.
                    @Override public void onAdLoaded(ValvonexBanner b) { event("banner onAdLoaded", true); }
                    @Override public void onAdFailed(ValvonexBanner b, Reason reason) { event("banner onAdFailed " + reason, true); }
                    @Override public void onAdClicked(ValvonexBanner b) { event("banner onAdClicked", false); }
                    @Override public void onAdExpanded(ValvonexBanner b) { event("banner onAdExpanded", false); }
                    @Override public void onAdCollapsed(ValvonexBanner b) { event("banner onAdCollapsed", false); }
                    // A video banner's job ends when its video completes.
                    @Override public void onAdVideoStarted(ValvonexBanner b) { done = false; event("banner onAdVideoStarted", false); }
                    @Override public void onAdVideoCompleted(ValvonexBanner b) { event("banner onAdVideoCompleted", true); }
                });
                banner.loadAd(zoneId);
                break;
            case "interstitial":
                interstitial = new ValvonexInterstitial(this);
                interstitial.setAdListener(new ValvonexInterstitialListener() {
                    @Override public void onAdLoaded(ValvonexInterstitial ad) {
                        event("interstitial onAdLoaded", false);
                        // Showing waits for the load. onAdDismissed, or a failure to load or to
                        // show, ends the job.
                        runOnUiThread(() -> interstitial.showAd());
                    }
                    @Override public void onAdFailedToLoad(ValvonexInterstitial ad, Reason reason) { event("interstitial onAdFailedToLoad " + reason, true); }
                    @Override public void onAdShown(ValvonexInterstitial ad) { event("interstitial onAdShown", false); }
                    @Override public void onAdFailedToShow(ValvonexInterstitial ad, Reason reason) { event("interstitial onAdFailedToShow " + reason, true); }
                    @Override public void onAdClicked(ValvonexInterstitial ad) { event("interstitial onAdClicked", false); }
                    @Override public void onAdVideoStarted(ValvonexInterstitial ad) { event("interstitial onAdVideoStarted", false); }
                    @Override public void onAdVideoCompleted(ValvonexInterstitial ad) { event("interstitial onAdVideoCompleted", false); }
                    @Override public void onAdDismissed(ValvonexInterstitial ad) { event("interstitial onAdDismissed", true); }
                });
                interstitial.loadAd(zoneId);
                break;
            case "native":
                nativeAd = new ValvonexNativeAd(this);
                nativeAd.setLoadListener(new ValvonexNativeLoadListener() {
                    @Override public void onAdLoaded(ValvonexNativeAd ad) {
                        // Logs every creative field and tracker list the native ad exposes, so a
                        // run shows what the server sent.
                        event("native onAdLoaded title=" + ad.getTitle() + " brand=" + ad.getBrand()
                                + " description=" + ad.getDescription()
                                + " mainImage=" + ad.getMainImageUrl() + " " + ad.getMainImageWidth() + "x" + ad.getMainImageHeight()
                                + " icon=" + ad.getIconImageUrl() + " " + ad.getIconImageWidth() + "x" + ad.getIconImageHeight()
                                + " video=" + ad.getVideoUrl() + " " + ad.getVideoMime() + " " + ad.getVideoWidth() + "x" + ad.getVideoHeight()
                                + " videoImpressions=" + ad.getVideoImpressionTrackerUrlList()
                                + " q1=" + ad.getVideoQ1TrackerUrlList() + " q2=" + ad.getVideoQ2TrackerUrlList()
                                + " q3=" + ad.getVideoQ3TrackerUrlList() + " complete=" + ad.getVideoCompleteTrackerUrlList()
                                + " impressions=" + ad.getImpressionUrlList() + " click=" + ad.getClickLandingUrl(), false);
                        // Destroying right after logging makes the destroy step itself the job's
                        // last event.
                        ad.destroy();
                        event("native destroyed", true);
                    }
                    @Override public void onAdFailedToLoad(ValvonexNativeAd ad, Reason reason) { event("native onAdFailedToLoad " + reason, true); }
                });
                nativeAd.loadAd(zoneId);
                break;
            case "audio":
                digitalAudio = new ValvonexDigitalAudio(this);
                layout.addView(digitalAudio);
                digitalAudio.setAdListener(new ValvonexDigitalAudioListener() {
                    @Override public void onAdLoaded(ValvonexDigitalAudio ad) {
                        event("audio onAdLoaded", false);
                        // Playback starts as soon as the ad loads. onAdDismissed or either failure
                        // ends the job.
                        runOnUiThread(() -> digitalAudio.startAd());
                    }
                    @Override public void onAdFailedToLoad(ValvonexDigitalAudio ad, Reason reason) { event("audio onAdFailedToLoad " + reason, true); }
                    @Override public void onAdStarted(ValvonexDigitalAudio ad) { event("audio onAdStarted", false); }
                    @Override public void onAdFailedToStart(ValvonexDigitalAudio ad, Reason reason) { event("audio onAdFailedToStart " + reason, true); }
                    @Override public void onAdClicked(ValvonexDigitalAudio ad) { event("audio onAdClicked", false); }
                    @Override public void onAdAudioStarted(ValvonexDigitalAudio ad) { event("audio onAdAudioStarted", false); }
                    @Override public void onAdAudioCompleted(ValvonexDigitalAudio ad) { event("audio onAdAudioCompleted", false); }
                    @Override public void onAdDismissed(ValvonexDigitalAudio ad) { event("audio onAdDismissed", true); }
                });
                digitalAudio.loadAd(zoneId);
                break;
            default:
                // An unknown job name ends the run at once rather than leaving the host to wait
                // out its time limit.
                event("unknown job " + job, true);
        }
    }

    /**
     * Prints with an [app] prefix, appends to the synchronized events list and sets done when last
     * is true. It never clears done, so only onAdVideoStarted can undo it.
     */
    private static void event(String event, boolean last) {
        System.out.println("[app] " + event);
        events.add(event);
        if (last) {
            done = true;
        }
    }
}
