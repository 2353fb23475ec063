package com.valvonex.sdk.util;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ValvonexBannerListener;
import com.valvonex.sdk.ValvonexDigitalAudio;
import com.valvonex.sdk.ValvonexDigitalAudioListener;
import com.valvonex.sdk.ValvonexNativeAd;
import com.valvonex.sdk.ValvonexNativeLoadListener;
import com.valvonex.sdk.ValvonexInterstitial;
import com.valvonex.sdk.ValvonexInterstitialListener;
import com.valvonex.sdk.ValvonexSdkListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * This class fires the native Android events on a background thread.  It also handles the fail-fast
 * logic.
 */
public class SdkEventHandler
{
	private static final String LOG_TAG = SdkEventHandler.class.getSimpleName();

	/**
	 * A failed load with one of these reasons reaches the listener after 2000 ms, and any other
	 * reason arrives at once. Only the three-argument load-failure overloads consult this set.
	 * adFailedToShow and adFailedToStart never delay.
	 */
	private final static Set<Reason> FAIL_FAST_REASON_SET = new HashSet<Reason>(Arrays.asList(
		Reason.CIRCULAR_REQUEST,
		Reason.INVALID_PARAM,
		Reason.INVALID_STATE,
		Reason.LOW_RESOURCES,
		Reason.SDK_DISABLED,
		Reason.THROTTLED,
		Reason.UNABLE_TO_CONNECT_TO_SERVER));

	/**
	 * Fires the Android onSdkInitialized event on a background thread.
	 * 
	 * @param sdkListener  The SDK listener to fire
	 */
	public static void sdkInitialized(final ValvonexSdkListener sdkListener)
	{
		// Every event starts its own thread, so listeners run off the caller's thread and events
		// carry no ordering guarantee. For example, an onAdFailed delayed 2000 ms can arrive after
		// an onAdLoaded fired later.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// With a null listener the thread still starts but fires nothing.
				if(sdkListener != null)
				{
					try
					{
						sdkListener.onSdkInitialized();
					}
					catch (Throwable th)
					{
						// Throwable is caught so a listener error never propagates out of the
						// thread. It is only logged.
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}

	/**
	 * Fires the Android onSdkFailedToInitialize event on a background thread.
	 * 
	 * @param sdkListener  The SDK listener to fire
	 * @param reason  The reason
	 */
	public static void sdkFailedToInitialize(final ValvonexSdkListener sdkListener, final Reason reason)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(sdkListener != null)
				{
					try
					{
						sdkListener.onSdkFailedToInitialize(reason);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}

	/**
	 * Fires the Android onAdLoaded event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param banner  The banner that loaded the ad
	 */
	public static void adLoaded(final ValvonexBannerListener adListener, final ValvonexBanner banner)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Both the listener and the banner must be non-null, otherwise the event is
				// dropped silently.
				if(adListener != null && banner != null)
				{
					try
					{
						adListener.onAdLoaded(banner);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}
	
	/**
	 * Fires the Android onAdFailed event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param banner  The banner that failed to load the ad
	 * @param reason  The reason
	 */
	public static void adFailed(final ValvonexBannerListener adListener, final ValvonexBanner banner, final Reason reason)
	{
		// For example, THROTTLED gives 2000 and TIMEOUT-like reasons outside the set give 0. A
		// null reason is not in the set, so it gives 0 and is then reported as UNKNOWN.
		final long delay = FAIL_FAST_REASON_SET.contains(reason) ? Config.FAIL_FAST_CALLBACK_DELAY : 0;
		adFailed(adListener, banner, reason, delay);
	}

	/**
	 * Fires the Android onAdFailed event on a background thread with the given delay and Reason.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param banner  The banner that failed to load the ad
	 * @param reason  The reason
	 * @param delay  The delay in milliseconds
	 */
	public static void adFailed(final ValvonexBannerListener adListener, final ValvonexBanner banner, final Reason reason, final long delay)
	{
		// A delay of zero or less fires without sleeping.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(adListener != null && banner != null)
				{
					try
					{
						// The sleep is inside the try. If the thread is interrupted, the catch
						// logs it and the listener is never called.
						if(delay > 0)
							Thread.sleep(delay);
						// A null reason is replaced by UNKNOWN, so the listener never receives
						// null.
						adListener.onAdFailed(banner, reason == null ? Reason.UNKNOWN : reason);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}
	
	/**
	 * Fires the Android onAdClicked event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param banner  The banner that clicked on the ad
	 */
	public static void adClicked(final ValvonexBannerListener adListener, final ValvonexBanner banner)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(adListener != null && banner != null)
				{
					try
					{
						adListener.onAdClicked(banner);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}
	
	/**
	 * Fires the Android onAdExpanded event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param banner  The banner that expanded the ad
	 */
	public static void adExpanded(final ValvonexBannerListener adListener, final ValvonexBanner banner)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(adListener != null && banner != null)
				{
					try
					{
						adListener.onAdExpanded(banner);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}
	
	/**
	 * Fires the Android onAdCollapsed event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param banner  The banner that collapsed the ad
	 */
	public static void adCollapsed(final ValvonexBannerListener adListener, final ValvonexBanner banner)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(adListener != null && banner != null)
				{
					try
					{
						adListener.onAdCollapsed(banner);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}
	
	/**
	 * Fires the Android onAdVideoStarted event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param banner  The banner that started the video
	 */
	public static void adVideoStarted(final ValvonexBannerListener adListener, final ValvonexBanner banner)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(adListener != null && banner != null)
				{
					try
					{
						adListener.onAdVideoStarted(banner);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}
	
	/**
	 * Fires the Android onAdVideoCompleted event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param banner  The banner that completed the video
	 */
	public static void adVideoCompleted(final ValvonexBannerListener adListener, final ValvonexBanner banner)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(adListener != null && banner != null)
				{
					try
					{
						adListener.onAdVideoCompleted(banner);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}

	/**
	 * Fires the Android onAdLoaded event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param interstitial  The interstitial that loaded the ad
	 */
	public static void adLoaded(final ValvonexInterstitialListener adListener, final ValvonexInterstitial interstitial)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Both the listener and the interstitial must be non-null.
				if(adListener != null && interstitial != null)
				{
					try
					{
						adListener.onAdLoaded(interstitial);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}
	
	/**
	 * Fires the Android onAdFailedToLoad event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param interstitial  The interstitial that failed to load the ad
	 * @param reason  The reason
	 */
	public static void adFailedToLoad(final ValvonexInterstitialListener adListener, final ValvonexInterstitial interstitial, final Reason reason)
	{
		// Uses the same fail-fast rule and 2000 ms delay as the banner adFailed.
		final long delay = FAIL_FAST_REASON_SET.contains(reason) ? Config.FAIL_FAST_CALLBACK_DELAY : 0;
		adFailedToLoad(adListener, interstitial, reason, delay);
	}

	/**
	 * Fires the Android onAdFailedToLoad event on a background thread with the given delay and Reason.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param interstitial  The interstitial that failed to load the ad
	 * @param reason  The reason
	 * @param delay  The delay in milliseconds
	 */
	public static void adFailedToLoad(final ValvonexInterstitialListener adListener, final ValvonexInterstitial interstitial, final Reason reason, final long delay)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(adListener != null && interstitial != null)
				{
					try
					{
						// A delay of zero or less skips the sleep. An interrupt here means
						// onAdFailedToLoad is not delivered.
						if(delay > 0)
							Thread.sleep(delay);
						adListener.onAdFailedToLoad(interstitial, reason == null ? Reason.UNKNOWN : reason);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}
	
	/**
	 * Fires the Android onAdShown event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param interstitial  The interstitial that showed the ad
	 */
	public static void adShown(final ValvonexInterstitialListener adListener, final ValvonexInterstitial interstitial)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(adListener != null && interstitial != null)
				{
					try
					{
						adListener.onAdShown(interstitial);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}
	
	/**
	 * Fires the Android onAdFailedToShow event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param interstitial  The interstitial that failed to show the ad
	 * @param reason  The reason
	 */
	public static void adFailedToShow(final ValvonexInterstitialListener adListener, final ValvonexInterstitial interstitial, final Reason reason)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(adListener != null && interstitial != null)
				{
					try
					{
						// A failure to show is never delayed, whatever the reason.
						adListener.onAdFailedToShow(interstitial, reason == null ? Reason.UNKNOWN : reason);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}
	
	/**
	 * Fires the Android onAdClicked event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param interstitial  The interstitial that was clicked
	 */
	public static void adClicked(final ValvonexInterstitialListener adListener, final ValvonexInterstitial interstitial)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(adListener != null && interstitial != null)
				{
					try
					{
						adListener.onAdClicked(interstitial);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}

	/**
	 * Fires the Android onAdVideoStarted event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param interstitial  The interstitial that started the video
	 */
	public static void adVideoStarted(final ValvonexInterstitialListener adListener, final ValvonexInterstitial interstitial)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(adListener != null && interstitial != null)
				{
					try
					{
						adListener.onAdVideoStarted(interstitial);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}

	/**
	 * Fires the Android onAdVideoCompleted event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param interstitial  The interstitial that completed the video
	 */
	public static void adVideoCompleted(final ValvonexInterstitialListener adListener, final ValvonexInterstitial interstitial)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(adListener != null && interstitial != null)
				{
					try
					{
						adListener.onAdVideoCompleted(interstitial);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}
	
	/**
	 * Fires the Android onAdDismissed event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param interstitial  The interstitial that dismissed the ad
	 */
	public static void adDismissed(final ValvonexInterstitialListener adListener, final ValvonexInterstitial interstitial)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(adListener != null && interstitial != null)
				{
					try
					{
						adListener.onAdDismissed(interstitial);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}

	/**
	 * Fires the Android onAdLoaded event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param digitalAudio  The digital audio that loaded the ad
	 */
	public static void adLoaded(final ValvonexDigitalAudioListener adListener, final ValvonexDigitalAudio digitalAudio)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Both the listener and the digital audio must be non-null.
				if(adListener != null && digitalAudio != null)
				{
					try
					{
						adListener.onAdLoaded(digitalAudio);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}
	
	/**
	 * Fires the Android onAdFailedToLoad event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param digitalAudio  The digital audio that failed to load the ad
	 * @param reason  The reason
	 */
	public static void adFailedToLoad(final ValvonexDigitalAudioListener adListener, final ValvonexDigitalAudio digitalAudio, final Reason reason)
	{
		// Uses the same fail-fast rule and 2000 ms delay as the banner adFailed.
		final long delay = FAIL_FAST_REASON_SET.contains(reason) ? Config.FAIL_FAST_CALLBACK_DELAY : 0;
		adFailedToLoad(adListener, digitalAudio, reason, delay);
	}

	/**
	 * Fires the Android onAdFailedToLoad event on a background thread with the given delay and Reason.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param digitalAudio  The digital audio that failed to load the ad
	 * @param reason  The reason
	 * @param delay  The delay in milliseconds
	 */
	public static void adFailedToLoad(final ValvonexDigitalAudioListener adListener, final ValvonexDigitalAudio digitalAudio, final Reason reason, final long delay)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(adListener != null && digitalAudio != null)
				{
					try
					{
						// A delay of zero or less skips the sleep. An interrupt here means
						// onAdFailedToLoad is not delivered.
						if(delay > 0)
							Thread.sleep(delay);
						adListener.onAdFailedToLoad(digitalAudio, reason == null ? Reason.UNKNOWN : reason);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}
	
	/**
	 * Fires the Android onAdStarted event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param digitalAudio  The digital audio that started the ad
	 */
	public static void adStarted(final ValvonexDigitalAudioListener adListener, final ValvonexDigitalAudio digitalAudio)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(adListener != null && digitalAudio != null)
				{
					try
					{
						adListener.onAdStarted(digitalAudio);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}

	/**
	 * Fires the Android onAdFailedToStart event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param digitalAudio  The digital audio that failed to start the ad
	 * @param reason  The reason
	 */
	public static void adFailedToStart(final ValvonexDigitalAudioListener adListener, final ValvonexDigitalAudio digitalAudio, final Reason reason)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(adListener != null && digitalAudio != null)
				{
					try
					{
						// A failure to start is never delayed, whatever the reason.
						adListener.onAdFailedToStart(digitalAudio, reason == null ? Reason.UNKNOWN : reason);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}
	
	/**
	 * Fires the Android onAdClicked event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param digitalAudio  The digital audio that was clicked
	 */
	public static void adClicked(final ValvonexDigitalAudioListener adListener, final ValvonexDigitalAudio digitalAudio)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(adListener != null && digitalAudio != null)
				{
					try
					{
						adListener.onAdClicked(digitalAudio);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}
	
	/**
	 * Fires the Android onAdAudioStarted event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param digitalAudio  The digital audio that started the audio
	 */
	public static void adAudioStarted(final ValvonexDigitalAudioListener adListener, final ValvonexDigitalAudio digitalAudio)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(adListener != null && digitalAudio != null)
				{
					try
					{
						adListener.onAdAudioStarted(digitalAudio);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}

	/**
	 * Fires the Android onAdAudioCompleted event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param digitalAudio  The digital audio that completed the audio
	 */
	public static void adAudioCompleted(final ValvonexDigitalAudioListener adListener, final ValvonexDigitalAudio digitalAudio)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(adListener != null && digitalAudio != null)
				{
					try
					{
						adListener.onAdAudioCompleted(digitalAudio);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}
	
	/**
	 * Fires the Android onAdDismissed event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param digitalAudio  The digital audio that dismissed the ad
	 */
	public static void adDismissed(final ValvonexDigitalAudioListener adListener, final ValvonexDigitalAudio digitalAudio)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(adListener != null && digitalAudio != null)
				{
					try
					{
						adListener.onAdDismissed(digitalAudio);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}

	/**
	 * Fires the Android onAdLoaded event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param nativeAd  The native ad that loaded the ad
	 */
	public static void adLoaded(final ValvonexNativeLoadListener adListener, final ValvonexNativeAd nativeAd)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(adListener != null && nativeAd != null)
				{
					try
					{
						adListener.onAdLoaded(nativeAd);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}
	
	/**
	 * Fires the Android onAdFailedToLoad event on a background thread.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param nativeAd  The native ad that failed to load the ad
	 * @param reason  The reason
	 */
	public static void adFailedToLoad(final ValvonexNativeLoadListener adListener, final ValvonexNativeAd nativeAd, final Reason reason)
	{
		final long delay = FAIL_FAST_REASON_SET.contains(reason) ? Config.FAIL_FAST_CALLBACK_DELAY : 0;
		adFailedToLoad(adListener, nativeAd, reason, delay);
	}

	/**
	 * Fires the Android onAdFailedToLoad event on a background thread with the given delay and Reason.
	 * 
	 * @param adListener  The ad listener to fire
	 * @param nativeAd  The native ad that failed to load the ad
	 * @param reason  The reason
	 * @param delay  The delay in milliseconds
	 */
	public static void adFailedToLoad(final ValvonexNativeLoadListener adListener, final ValvonexNativeAd nativeAd, final Reason reason, final long delay)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(adListener != null && nativeAd != null)
				{
					try
					{
						if(delay > 0)
							Thread.sleep(delay);
						adListener.onAdFailedToLoad(nativeAd, reason == null ? Reason.UNKNOWN : reason);
					}
					catch (Throwable th)
					{
						Vlog.w(LOG_TAG, "Exception firing SDK event: " + th.toString());
					}
				}
			}
		}).start();
	}
}
