/*
 * Callbacks an app overrides to follow a ValvonexInterstitial; every method is an empty default,
 * reached through the wrapper listener ValvonexInterstitial builds in setAdListener.
 */
package com.valvonex.sdk;

public abstract class ValvonexInterstitialListener {

  // Lifecycle related events
  public void onAdLoaded(ValvonexInterstitial interstitialAd) {
  }

  /**
   * After this, onAdFailedToShow or onAdDismissed, the wrapper runs cleanup, dropping the listener
   * and destroying the ad controller.
   */
  public void onAdFailedToLoad(ValvonexInterstitial interstitialAd, Reason reason) {
  }

  public void onAdShown(ValvonexInterstitial interstitialAd) {
  }

  public void onAdFailedToShow(ValvonexInterstitial interstitialAd, Reason reason) {
  }

  // General ad related events
  public void onAdClicked(ValvonexInterstitial interstitialAd) {
  }

  // Video interstitial related events
  public void onAdVideoStarted(ValvonexInterstitial valvonexInterstitial) {
  }

  public void onAdVideoCompleted(ValvonexInterstitial valvonexInterstitial) {
  }

  // Lifecycle related events
  public void onAdDismissed(ValvonexInterstitial interstitialAd) {
  }

}
