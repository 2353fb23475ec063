/*
 * Plays a VAST video inside a black RelativeLayout container and reports each stage to the
 * listener through onEvent. It fires tracking URLs as playback passes their offsets, and when the
 * video completes with an end card URL it swaps the video for an image end card in a WebView. The
 * constructor builds the container and registers application-wide lifecycle callbacks that pause
 * and resume playback. load() creates the VideoView on the main thread, and start() is then
 * expected to schedule a 500 ms progress timer. destroyRenderer() unregisters the callbacks and,
 * on the main thread, clears the views and calls destroyAd(), whose AtomicBoolean guard limits
 * teardown to one run.
 */
package com.valvonex.sdk.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexFullScreenActivity;
import com.valvonex.sdk.model.Vast;
import com.valvonex.sdk.model.VastTrackerEvent;
import com.valvonex.sdk.util.DefaultActivityLifecycleCallbacks;
import com.valvonex.sdk.util.TrackingEventUtil;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static com.valvonex.sdk.ad.AdType.BANNER;
import static com.valvonex.sdk.ad.AdType.INTERSTITIAL;

/**
 * Renders a VAST video ad in a VideoView, with an optional end card
 */
public class VideoViewVastAdRenderer extends AbstractAdRenderer implements AdRenderer {
    private static final String LOG_TAG = "VideoViewVastAdRenderer";
    /**
     * The scheme follows whether cleartext traffic is permitted, so the end card page gets an http
     * base URL only when the app allows cleartext.
     */
    private static final String BASE_URL
            = (Util.isCleartextTrafficPermitted() ? "http" : "https") + "://adserver.example";

    /**
     * Guards destroyAd() so its teardown runs once; isDestroyed below makes start() a no-op after
     * destroyRenderer().
     */
    private AtomicBoolean isAdDestroyed = new AtomicBoolean(false);
    private AtomicBoolean isDestroyed = new AtomicBoolean(false);
    private RelativeLayout adView;
    private DefaultActivityLifecycleCallbacks activityLifecycleCallbacks;
    private PopupWindow popupWindow = null;
    private Timer progressTrackingTimer = null;
    private VideoView videoView = null;
    private Vast vast;
    private Activity activity;
    /**
     * Playback position in milliseconds, saved by pause() and restored by resume().
     */
    private int currentPosition = 0;
    private int adWidth;
    /**
     * The dip sizes, not the pixel sizes, are written into the end card HTML as CSS widths and
     * heights.
     */
    private float adWidthDip;
    private int adHeight;
    private float adHeightDip;
    /**
     * Set on completion so that a later resume() does not restart a finished video or cover the
     * end card.
     */
    private AtomicBoolean hasVideoEnded = new AtomicBoolean(false);
    private AdType adType;

    /**
     * Constructor
     *
     * @param context  Valid Context instance
     * @param vast     Valid {@link Vast} instance
     * @param listener Valid {@link AdRendererListener} instance
     */
    public VideoViewVastAdRenderer(Context context,
                                   Vast vast,
                                   float adWidthDip,
                                   float adHeightDip,
                                   AdType adType,
                                   AdRendererListener listener) {
        super(listener);

        // With a non-Activity context every field stays null, and load() then reports
        // FAILED_TO_LOAD with INVALID_PARAM.
        if (!(context instanceof Activity)) {
            return;
        }

        activity = (Activity) context;
        this.vast = vast;
        this.adType = adType;
        this.adWidthDip = adWidthDip;
        this.adHeightDip = adHeightDip;
        adWidth = Util.dipToPx(context, adWidthDip);
        adHeight = Util.dipToPx(context, adHeightDip);

        // Interstitials fill the parent, while banners take the pixel size derived from the dip
        // arguments; both are centered.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(adType == INTERSTITIAL ? MATCH_PARENT : adWidth,
                                                                                   adType == INTERSTITIAL ? MATCH_PARENT : adHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        adView = new RelativeLayout(context);
        adView.setLayoutParams(layoutParams);
        adView.setBackgroundColor(Color.BLACK);

        // These callbacks are registered application-wide, so each event is filtered.
        // Interstitials react to any ValvonexFullScreenActivity, banners only to the hosting
        // activity.
        activityLifecycleCallbacks = new DefaultActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(@NonNull Activity resumedActivity) {
                if ((adType == INTERSTITIAL && resumedActivity instanceof ValvonexFullScreenActivity)
                        || (adType == BANNER && resumedActivity == VideoViewVastAdRenderer.this.activity)) {
                    VideoViewVastAdRenderer.this.resume();
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity pausedActivity) {
                if ((adType == INTERSTITIAL && pausedActivity instanceof ValvonexFullScreenActivity)
                        || (adType == BANNER && pausedActivity == VideoViewVastAdRenderer.this.activity)) {
                    VideoViewVastAdRenderer.this.pause();
                }
            }
        };

        // The callbacks are registered on the Application, so they outlive the activity until
        // destroyRenderer() unregisters them.
        activity.getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    @Override
    public void load() {
        // The views are built on the main thread. LOADED is sent as soon as the URI is set, before
        // preparation finishes; RENDERED follows later from onPrepared.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    Vlog.i(LOG_TAG, "Cannot load VAST ad because context is not of type activity");
                    onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.INVALID_PARAM));
                    return;
                }

                videoView = new VideoView(activity);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(final MediaPlayer mediaPlayer) {
                        Vlog.v(LOG_TAG, "MediaPlayer onPrepared() called");

                        // Playback is posted back to the main looper, muted when sound is off, and
                        // started before RENDERED is sent.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (!vast.getIsSoundOn()) {
                                    mediaPlayer.setVolume(0f, 0f);
                                }

                                videoView.start();
                                onEvent(new AdRendererEvent(AdRendererEvent.Type.RENDERED));

                                // Sends VIDEO_STARTED event 100 ms later
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        onEvent(new AdRendererEvent(AdRendererEvent.Type.VIDEO_STARTED));
                                    }
                                }, 100);
                            }
                        });
                    }
                });

                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        Vlog.v(LOG_TAG, "MediaPlayer onError() called called with what=" + what + ", extra=" + extra);

                        onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.VAST_ERROR));
                        return false;
                    }
                });

                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        Vlog.v(LOG_TAG, "MediaPlayer onCompletion() called");

                        // The flag is set before any event is sent, so a lifecycle resume that
                        // races with completion sees the video as ended.
                        hasVideoEnded.set(true);
                        onEvent(new AdRendererEvent(AdRendererEvent.Type.VIDEO_COMPLETED));
                        // Passing 1f fires every remaining tracker with an offset at or below 1.
                        // For example, a 1.0 completion tracker that the timer skipped fires here,
                        // because the timer ignores ticks once playback stops.
                        fireTrackerEvents(1f);
                        if (vast.getEndCardUrl() != null) {
                            // Removing the video also cancels the progress timer before the end
                            // card is added to the same container.
                            destroyVideoView();
                            displayEndCard();
                        }
                    }
                });

                videoView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Only ACTION_DOWN counts, so one tap opens the clickthrough once.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && vast.getVideoClickthroughUrl() != null) {
                            activity.startActivity(
                                    new Intent(Intent.ACTION_VIEW, vast.getVideoClickthroughUrl()));
                            onEvent(new AdRendererEvent(AdRendererEvent.Type.CLICKED));
                        }
                        // Returning false leaves the touch unconsumed.
                        return false;
                    }
                });

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                videoView.setLayoutParams(layoutParams);
                videoView.setBackgroundColor(Color.TRANSPARENT);

                Util.maximizeAdViewDimensions(activity, videoView);
                adView.addView(videoView);

                // Setting the URI starts preparation, and onPrepared then starts playback.
                videoView.setVideoURI(vast.getVideoUrl());
                onEvent(new AdRendererEvent(AdRendererEvent.Type.LOADED));
            }
        });
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public void start() {
        if (isDestroyed.get()) {
            return;
        }

        progressTrackingTimer = new Timer();
        // The task runs on the Timer's own thread, first after 500 ms and then every 500 ms.
        // Progress is position divided by duration, e.g. 15000 / 30000 = 0.5, which fires trackers
        // with offsets up to 0.5. Any exception is caught and logged, since an uncaught one would
        // end the Timer thread.
        progressTrackingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Ticks are skipped while paused or after the video view has been torn down.
                    if (videoView == null || !videoView.isPlaying()) {
                        return;
                    }

                    float progressPct = (float) videoView.getCurrentPosition() / (float) videoView.getDuration();
                    fireTrackerEvents(progressPct);
                } catch (Exception e) {
                    Vlog.v(LOG_TAG, "Exception tracking video progress: " + e.toString());
                }
            }
        }, 500, 500);

        // This draws the video surface above the window's other content.
        videoView.setZOrderOnTop(true);
    }

    @Override
    public void pause() {
        if (videoView != null) {
            // The position is captured before pausing, so resume() can seek back to it.
            currentPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    public void resume() {
        if (videoView != null && !hasVideoEnded.get()) {
            videoView.seekTo(currentPosition);
            videoView.start();
        }
    }

    @Override
    public void dismiss() {
        // Playback stops before DISMISSED is sent and teardown begins.
        if (videoView != null) {
            videoView.pause();
        }

        onEvent(new AdRendererEvent(AdRendererEvent.Type.DISMISSED));
        destroy();
    }

    @Override
    public void destroyRenderer() {
        // Set first so that a start() arriving during teardown does nothing.
        isDestroyed.set(true);
        super.destroy();

        if (activity != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }

        activityLifecycleCallbacks = null;
        vast = null;

        // View teardown and destroyAd() are posted to the main thread; activity is cleared only
        // after they finish.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.removeAllViews();
                    adView = null;
                }

                destroyAd();
                activity = null;
            }
        });
    }

    @Override
    public void destroyAd() {
        // getAndSet makes repeated or concurrent calls return at once after the first.
        if (isAdDestroyed.getAndSet(true)) {
            return;
        }

        if (progressTrackingTimer != null) {
            progressTrackingTimer.cancel();
            progressTrackingTimer = null;
        }

        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        destroyVideoView();
    }

    /**
     * Builds a WebView whose HTML shows the end card image at the ad's dip size. Any exception is
     * logged, which leaves the container with no end card.
     */
    private void displayEndCard() {
        try {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            WebView webView = DefaultWebView.create(activity);
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // As with the video, only ACTION_DOWN opens the end card clickthrough, and
                    // CLICKED is sent once per tap.
                    if (event.getAction() == MotionEvent.ACTION_DOWN && vast.getEndCardClickthroughUrl() != null) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, vast.getEndCardClickthroughUrl()));
                        onEvent(new AdRendererEvent(AdRendererEvent.Type.CLICKED));
                    }
                    return false;
                }
            });
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView handle navigation itself rather than the
                    // app.
                    return false;
                }
            });

            String html = "<html><body style='margin: 0; padding: 0;'>"
                          + "<img src='%s' style='object-fit: contain; width: %dpx; height: %dpx;'/>"
                          + "</body></html>";

            // htmlEncode escapes quotes and angle brackets so the URL stays inside the src
            // attribute. Sizes are rounded, e.g. 320.4 dip becomes 320px.
            html = String.format(html,
                                 TextUtils.htmlEncode(String.valueOf(vast.getEndCardUrl())),
                                 Math.round(adWidthDip),
                                 Math.round(adHeightDip));

            webView.loadDataWithBaseURL(BASE_URL, html, "text/html", "utf-8", null);
            webView.setLayoutParams(layoutParams);
            adView.addView(webView);
        } catch (Exception e) {
            Vlog.w(LOG_TAG, "Cannot show VAST end card because an exception occurred when creating web view: "
                            + e.toString());
        }
    }

    /**
     * Synchronized because the timer thread and the main-thread completion callback both call it.
     * It iterates a copy so removals from the live list do not disturb the loop, and each removal
     * makes an event fire at most once. For example, offsets 0.25, 0.5 and 0.75 at progress 0.6
     * fire the first two and leave 0.75.
     */
    private synchronized void fireTrackerEvents(float videoProgressPct) {
        List<VastTrackerEvent> list = new ArrayList<>(vast.getTrackerEventList());
        for (VastTrackerEvent trackingEvent : list) {
            if (trackingEvent.getOffsetPct() <= videoProgressPct) {
                TrackingEventUtil.fireTrackingEvent(trackingEvent.getUrlList());
                vast.getTrackerEventList().remove(trackingEvent);
            }
        }
    }

    /**
     * Cancels the timer, stops playback and clears every listener so the player triggers no
     * further callbacks, then detaches the view from its parent and drops the reference.
     */
    private void destroyVideoView() {
        if (progressTrackingTimer != null) {
            progressTrackingTimer.cancel();
            progressTrackingTimer = null;
        }

        if (videoView != null) {
            videoView.stopPlayback();
            videoView.setOnPreparedListener(null);
            videoView.setOnErrorListener(null);
            videoView.setOnCompletionListener(null);
            videoView.setOnTouchListener(null);
            if (videoView.getParent() != null && videoView.getParent() instanceof ViewGroup) {
                ((ViewGroup) videoView.getParent()).removeView(videoView);
            }
            videoView = null;
        }
    }
}
