/*
 * Static front of the SDK. initialize stores the app key, the start time in seconds and an
 * initialized flag in the private "vdo_preferences" SharedPreferences, then starts the playlist
 * download. The getters read these values back, with false, null or 0 as the defaults before any
 * call. The package-visible static fields hold state that VDOAdObject and the activities share:
 * the current banner, ad object, splash image and splash handler. Each event method forwards to
 * the single app listener and drops the event when no listener is set.
 */
package com.elmelia.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK's entry point: start, ad requests, and the events passed on to the app's
 * listener.
 */
public final class VDO {

	/**
	 * Set to true by VDOAdObject when an ad fails before the splash activity has made its handler,
	 * so the failure is not lost.
	 */
	static boolean dismiss = false;
	static Bitmap splashImage;
	/**
	 * Null from the moment a splash ad starts until the splash activity sets it. Until then, a
	 * received ad is re-posted every 100 ms.
	 */
	static Handler splashHandler;
	/**
	 * Atomic because other threads read it; the tests poll it after initialize.
	 */
	static AtomicBoolean boLoaded = new AtomicBoolean(false);
	static Activity currentActivity;
	static VDOBannerView currentBannerView;
	static VDOAdObject currentAdObject;
	static Bitmap closeButtonImage;

	private static final String PREFERENCES = "vdo_preferences";
	/**
	 * Only one listener is kept: setListener replaces the previous one, and null stops delivery.
	 */
	private static AdEventListener listener;

	public interface AdEventListener {
		void bannerTapEnded(VDOBannerView view);

		void bannerTapStarted(VDOBannerView view);

		void displayedBanner(VDOBannerView view);

		void interstitialDidDismiss(VDOAdObject adObject);

		void interstitialWillShow(VDOAdObject adObject);

		void noBanner(VDOBannerView view);

		void noInApp(VDOAdObject adObject);

		void noPreApp(VDOAdObject adObject);

		void playedInApp(VDOAdObject adObject);

		void playedPreApp(VDOAdObject adObject);
	}

	private VDO() {
	}

	/**
	 * Finds the device id, sets the server URLs and starts the playlist download.
	 * The key and the start time are kept in the app's SharedPreferences.
	 */
	public static void initialize(String appKey, Context context) {
		VDOCommons.initialize(context);
		VDOCommons.getURL();
		// commit writes synchronously, so isInitialized and getApiKey already return the new
		// values when initialize returns.
		preferences(context).edit().putString("apiKey", appKey)
				.putLong("startTime", System.currentTimeMillis() / 1000)
				.putBoolean("initialized", true).commit();
		// The application context is handed on, not the caller's.
		BackgroundPlaylist.getInstance(context.getApplicationContext(), appKey);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static boolean isInitialized(Context context) {
		return preferences(context).getBoolean("initialized", false);
	}

	public static String getApiKey(Context context) {
		return preferences(context).getString("apiKey", null);
	}

	public static long getStartTimeSec(Context context) {
		return preferences(context).getLong("startTime", 0);
	}

	public static void setListener(AdEventListener adEventListener) {
		listener = adEventListener;
	}

	public static VDOAdObject requestInApp(Context context) {
		// With no size and no banner view, the constructor does not fetch; the fetch starts only
		// in loadAndDisplayAd.
		return new VDOAdObject(context, null, 44290, null);
	}

	static void displayedBanner(VDOBannerView view) {
		if (listener != null)
			listener.displayedBanner(view);
	}

	static void noBanner(VDOBannerView view) {
		if (listener != null)
			listener.noBanner(view);
	}

	static void bannerTapStarted(VDOBannerView view) {
		if (listener != null)
			listener.bannerTapStarted(view);
	}

	static void bannerTapEnded(VDOBannerView view) {
		if (listener != null)
			listener.bannerTapEnded(view);
	}

	static void interstitialWillShow(VDOAdObject adObject) {
		if (listener != null)
			listener.interstitialWillShow(adObject);
	}

	static void interstitialDidDismiss(VDOAdObject adObject) {
		if (listener != null)
			listener.interstitialDidDismiss(adObject);
	}

	static void noInApp(VDOAdObject adObject) {
		if (listener != null)
			listener.noInApp(adObject);
	}

	static void playedInApp(VDOAdObject adObject) {
		if (listener != null)
			listener.playedInApp(adObject);
	}

	static void noPreApp(VDOAdObject adObject) {
		if (listener != null)
			listener.noPreApp(adObject);
	}

	static void playedPreApp(VDOAdObject adObject) {
		if (listener != null)
			listener.playedPreApp(adObject);
	}
}
