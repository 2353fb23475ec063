package com.valvonex.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.valvonex.sdk.ad.AdRenderer;
import com.valvonex.sdk.ad.AdRendererEvent;
import com.valvonex.sdk.ad.AdRendererListener;
import com.valvonex.sdk.ad.WebViewVastAdRenderer;
import com.valvonex.sdk.ad.ZoneType;
import com.valvonex.sdk.ad.mraid.MraidAdRenderer;
import com.valvonex.sdk.ad.mraid.MraidEventListener;
import com.valvonex.sdk.ad.mraid.MraidEventManager;
import com.valvonex.sdk.om.OmFacade;
import com.valvonex.sdk.task.UiTask;
import com.valvonex.sdk.util.LocalCache;
import com.valvonex.sdk.util.Vlog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows one full-screen ad whose renderer is handed over through LocalCache under the intent's
 * "rendererCacheKey". The activity removes itself from the cache and destroys the renderer in
 * cancelActivity().
 */
public class ValvonexFullScreenActivity extends Activity {

  private static final String LOG_TAG = "ValvonexFullScreenActivity";

  private String requestId = null;
  private AdRenderer adRenderer = null;

  private RelativeLayout contentView = null;
  private String fullScreenActivityCacheKey = null;

  private Button closeButton = null;

  private AtomicBoolean isAdDestroyed = new AtomicBoolean(false);

  //Use this listener to get events from the ad.
  private MraidEventListener mraidEventListener = new MraidEventListener() {
    @Override
    public void onAdDismissedByAd() {
      cancelActivity();
    }

    @Override
    public void onOrientationRulesChanged(boolean allowOrientationChange, String forceOrientation) {
      ValvonexFullScreenActivity.this.setOrientationRules(allowOrientationChange, forceOrientation);
    }
  };


  /**
   * Any exception during setup, including ZoneType.valueOf on a missing or unknown "zoneType"
   * extra, lands in the catch and cancels the activity.
   */
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    //Make full-screen
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN);

    try {
      // Retrieve the ad-renderer-cache-key from the intent
      requestId = getIntent().getStringExtra("requestId");
      String rendererCacheKey = getIntent().getStringExtra("rendererCacheKey");
      fullScreenActivityCacheKey = getIntent().getStringExtra("fullScreenActivityCacheKey");

      // Put this into internal cache for cleanup
      LocalCache.put(fullScreenActivityCacheKey, this);

      //retrieve the AdRenderer from the local cache
      adRenderer = (AdRenderer) LocalCache.get(rendererCacheKey);
      // The cache entry is consumed here. From now on this activity owns the renderer and destroys
      // it in cancelActivity().
      LocalCache.remove(rendererCacheKey);

      // Check if we should suppress the close button
      boolean suppressCloseButton = getIntent().getBooleanExtra("suppressCloseButton", false);

      ZoneType zoneType = ZoneType.valueOf(getIntent().getStringExtra("zoneType"));

      //set the background to dark grey
      contentView = new RelativeLayout(this);
      contentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
      // ARGB value with alpha 0xff, so the background is fully opaque.
      contentView.setBackgroundColor(0xff222222);
      setContentView(contentView);

      // Add the ad view to the content view - only if the ad is not a DISPLAY ad
      if (zoneType != ZoneType.DISPLAY) {
        new UiTask<Void>("ValvonexFullScreenActivity_addAdViewToContentView") {
          @Override
          protected Void run() {
            View adView = adRenderer.getView();
            if (adView == null) {
              Vlog.w(LOG_TAG, "Cannot show interstitial because ad view is null");
              cancelActivity();
            } else {
              contentView.addView(adView);
            }
            return null;
          }
        }.async();
      }

      // Add a close button for mraid ads, and for webview vast ads unless
      // the close button is suppressed
      if (adRenderer instanceof MraidAdRenderer ||
        ((adRenderer instanceof WebViewVastAdRenderer) && !suppressCloseButton)) {
        // Inflating against contentView without attaching gives RelativeLayout.LayoutParams. The
        // cast and the addRule calls below depend on that.
        LayoutInflater inflater = LayoutInflater.from(this);
        closeButton =
          (Button) inflater.inflate(R.layout.close_button, contentView, false);
        closeButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            dismissAd(view);
          }
        });

        RelativeLayout.LayoutParams params =
          (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        contentView.addView(closeButton);
      }

      // Attached before start() so that RENDERED or a failure fired during start is not missed.
      adRenderer.addListener(new AdRendererListener() {
        @Override
        public void onEvent(AdRendererEvent event) {
          Vlog.v(LOG_TAG, "Renderer onEvent() called, with event type " + event.getType());
          switch (event.getType()) {
            case RENDERED:
              //bring the close button to the top of the view hierarchy so it gets
              //drawn correctly
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  // Add the ad view to the content view - only if the ad is a DISPLAY ad
                  if (zoneType == ZoneType.DISPLAY) {
                    View adView = adRenderer.getView();
                    if (adView == null || contentView == null) {
                      Vlog.w(LOG_TAG, "Cannot show interstitial because ad view or content view is null");
                      cancelActivity();
                      return;
                    } else {
                      contentView.addView(adView);
                    }
                  }

                  // The close button exists only for MRAID ads and unsuppressed WebView VAST ads.
                  // The ad view may have been added after it, so it is raised again here.
                  if (closeButton != null) {
                    closeButton.bringToFront();

                    // Open Measurement is told about the button only when a session exists for
                    // this request id.
                    if (OmFacade.getInstance(requestId) != null) {
                      OmFacade.onCloseButtonAdded(requestId, closeButton);
                    }
                  }
                }
              });
              break;
            case FAILED_TO_RENDER:
              cancelActivity();
              break;
            case FAILED_TO_LOAD:
              cancelActivity();
              break;
            case DISMISSED:
              cancelActivity();
              break;
            default:
              break;
          }
        }
      });

      //Now attach the mraid-listener in order to receive events from the ad.
      MraidEventManager.addListener(requestId, mraidEventListener);

      //and finally start the renderer
      adRenderer.start();

    } catch (Exception e) {
      Vlog.e(LOG_TAG, "Exception creating interstitial activity: " + e.toString());
      cancelActivity();
    }
  }

  /**
   * Called when the user touches the "x" button in the corner of an interstitial, or
   * when the back button is pressed
   */
  @SuppressWarnings("UnusedParameters")
  public void dismissAd(View button) {
    if (adRenderer != null) {
      adRenderer.dismiss();
    }
    cancelActivity();
  }

  /**
   * Shut down this activity, release its resources and cancel the associated task
   */
  public void cancelActivity() {
    //cleanup and cancel the activity
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        MraidEventManager.removeListener(requestId, mraidEventListener);
        LocalCache.remove(fullScreenActivityCacheKey);

        if (OmFacade.getInstance(requestId) != null) {
          OmFacade.onCloseButtonRemoved(requestId, closeButton);
        }

        if (contentView != null) {
          contentView.removeAllViews();
          contentView = null;
        }

        if (adRenderer != null) {
          adRenderer.destroyRenderer();
          adRenderer = null;
        }

        //Finish the activity
        finish();
      }
    });
  }

  /**
   * Handle orientation changes from the ad
   *
   * @param allowOrientationChange - boolean indicating if orientation is allowed to change
   * @param forceOrientation       - string indicating what the ad is forcing orientation to (if
   *                               allowOrientationChange is false).
   *                               Can be 'portrait', 'landscape', or 'none'
   */
  public void setOrientationRules(boolean allowOrientationChange, String forceOrientation) {
    // Called from the MRAID listener with the ad's orientation properties.
    if (allowOrientationChange) {
      // When allowOrientationChange is true, the orientation is left unspecified
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    } else {
      // When allowOrientationChange is false, we set the requestedOrientation to whatever
      // value is in forceOrientation. A current reverse-landscape orientation is kept for
      // "landscape"; any other value leaves the orientation unspecified
      switch (forceOrientation) {
        case "landscape":
          // If reverse landscape is already requested it is kept, so the screen does not flip 180
          // degrees.
          if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
          } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          }
          break;
        case "portrait":
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          break;
        default:
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
          break;
      }
    }
  }

  //Override onBackPressed - we need to ensure that back button dismisses the ad
  @Override
  public void onBackPressed() {
    // super.onBackPressed() finishes the activity by default. dismissAd() still tells the renderer
    // to dismiss and releases resources.
    super.onBackPressed();
    dismissAd(null);
  }


  @Override
  protected void onPause() {
    super.onPause();
    MraidEventManager.fireActivityStackPopEvent(requestId, this);

    // Set a flag so we know if we paused because our app was sent to the background
    isAdDestroyed.set(true);

    // The renderer's ad is destroyed 100 ms after the pause. It is skipped if cancelActivity() has
    // already cleared adRenderer.
    new Handler(getMainLooper())
      .postDelayed(new Runnable() {
        @Override
        public void run() {
          if (adRenderer != null) {
            adRenderer.destroyAd();
          }
        }
      }, 100);
  }

  @Override
  protected void onResume() {
    super.onResume();
    MraidEventManager.fireActivityStackPushEvent(requestId, this);

    // Dismiss the ad if it was destroyed since we paused
    if (isAdDestroyed.get()) {
      dismissAd(null);
    }
  }
}
