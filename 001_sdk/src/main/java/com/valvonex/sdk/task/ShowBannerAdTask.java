/*
 * Shows an already loaded banner custom event in the given banner and reports the outcome as the
 * task's result. doWork hands the custom event a show listener: onAdShown and onAdFailedToShow set
 * the result, while click, expand, collapse and video callbacks are forwarded to the app listener
 * through SdkEventHandler. doDestroy clears all three fields, and doWork fails with INVALID_STATE
 * whenever the banner or custom event is null.
 */
package com.valvonex.sdk.task;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ValvonexBannerListener;
import com.valvonex.sdk.customevent.CustomEventBanner;
import com.valvonex.sdk.customevent.CustomEventShowListener;
import com.valvonex.sdk.exception.ValvonexException;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.SdkEventHandler;
import com.valvonex.sdk.util.Vlog;

/**
 * ShowBannerAdTask task tries to show an ad that has already been loaded.
 */
public class ShowBannerAdTask extends BackgroundTask<Void> {
   private static final String LOG_TAG = "ShowBannerAdTask";
   private CustomEventBanner customEvent;
   private ValvonexBanner banner;
   private ValvonexBannerListener adListener;

   public ShowBannerAdTask(CustomEventBanner customEvent, ValvonexBanner banner, ValvonexBannerListener adListener) {
      super("ShowBannerAdTask");
      this.customEvent = customEvent;
      this.banner = banner;
      this.adListener = adListener;
      // The show is bounded by the configured show-ad timeout rather than by any custom event
      // setting.
      withTimeout(Config.getShowAdTimeout());
   }

   @Override
   protected void doWork() throws ValvonexException {
      // Null here means destroy already ran or the task was built with nulls; either way nothing
      // is shown. A null adListener is not checked.
      if (banner == null || customEvent == null) {
         throw new TaskFailureException(Reason.INVALID_STATE, "Cannot show ad because it is already destroyed");
      }
      // doWork never sets a result itself; the result comes from onAdShown, onAdFailedToShow, or
      // the catch below.
      final CustomEventShowListener customEventShowListener = new CustomEventShowListener() {
         @Override
         public void onAdShown() {
            setResult(TaskResult.<Void>ok(null));
         }

         @Override
         public void onAdFailedToShow(Reason error) {
            setResult(TaskResult.<Void>failed(error, "Custom event failed to show ad"));
         }

         @Override
         public void onAdClicked() {
            Vlog.v(LOG_TAG, "Custom event onAdClicked() called");
            // These forwarding callbacks read adListener and banner from the fields at the moment
            // they are called, not when the listener was created.
            SdkEventHandler.adClicked(adListener, banner);
         }

         @Override
         public void onAdExpanded() {
            Vlog.v(LOG_TAG, "Custom event onAdExpanded() called");
            SdkEventHandler.adExpanded(adListener, banner);
         }

         @Override
         public void onAdCollapsed() {
            Vlog.v(LOG_TAG, "Custom event onAdCollapsed() called");
            SdkEventHandler.adCollapsed(adListener, banner);
         }

         @Override
         public void onAdVideoStarted() {
            Vlog.v(LOG_TAG, "Custom event onAdVideoStarted() called");
            SdkEventHandler.adVideoStarted(adListener, banner);
         }

         @Override
         public void onAdVideoCompleted() {
            Vlog.v(LOG_TAG, "Custom event onAdVideoCompleted() called");
            SdkEventHandler.adVideoCompleted(adListener, banner);
         }

         @Override
         public void onAdDismissed() {
            // Dismissal is only logged; it is not forwarded and does not change the result.
            Vlog.v(LOG_TAG, "Custom event onAdDismissed() called");
         }
      };
      try {
         // A synchronous exception from the custom event fails the task with CUSTOM_EVENT_ERROR.
         customEvent.showBannerAd(banner, customEventShowListener);
      } catch (Exception e) {
         throw new TaskFailureException(Reason.CUSTOM_EVENT_ERROR,
               "Exception calling showAd() on custom event: " + e.toString());
      }
   }

   @Override
   protected void doDestroy() {
      super.doDestroy();
      customEvent = null;
      banner = null;
      adListener = null;
   }
}
