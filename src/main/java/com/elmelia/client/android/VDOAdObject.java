package com.elmelia.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One ad: a banner's (44291), fetched as soon as it is made, or an in-app ad (44290)
 * fetched by loadAndDisplayAd. Results are handled on the main thread.
 */
public class VDOAdObject implements AdsFetchHelper.AdFetchEventListener,
		VDOParser.AdParseEventListener {

	private Context context;
	private String adSize;
	private int adType;
	private VDOBannerView bannerView;
	private volatile Bundle adData;
	private Bitmap splash;
	private boolean playingState;
	private final CountDownLatch bannerFetched = new CountDownLatch(1);

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VDOCommons.MESSAGE_TYPE_DATA_BANNER_CLICK:
				expandBanner(msg.getData());
				break;
			case VDOCommons.MESSAGE_AD_DATA_RECEIVED:
				if (splash == null) {
					show(adData);
				} else if (VDO.splashHandler != null) {
					VDO.splashHandler.obtainMessage(
							VDOCommons.MESSAGE_DISMISS_SPLASH, adData).sendToTarget();
				} else {
					// The splash activity has not made its handler yet.
					sendMessageDelayed(Message.obtain(msg), 100);
				}
				break;
			case VDOCommons.MESSAGE_NO_AD_DATA_RECEIVED:
				if (splash == null) {
					PropertyList.setPropertyValueForKey("kTempLinearAds", null);
					VDO.noInApp(VDOAdObject.this);
				} else if (VDO.splashHandler != null) {
					VDO.splashHandler
							.sendEmptyMessage(VDOCommons.MESSAGE_FAILURE_AD_DISMISS_SPLASH);
				} else {
					VDO.dismiss = true;
				}
				break;
			}
		}
	};

	/**
	 * An object made for a banner view is a banner whatever adType says; it waits at
	 * most returnMinAdFetchTO() seconds for its ad, then hands the banner the data
	 * and the handler for its clicks.
	 */
	public VDOAdObject(Context context, String adSize, int adType,
			VDOBannerView bannerView) {
		this.context = context;
		this.adSize = adSize;
		this.bannerView = bannerView;
		this.adType = bannerView != null ? 44291 : adType;
		if (bannerView != null) {
			double timeout = VDOCommons.returnMinAdFetchTO();
			fetch(timeout);
			try {
				bannerFetched.await((long) (timeout * 1000), TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Elmelia.VLog.d(this, "Interrupted while waiting for the banner");
			}
			bannerView.adParseStatus(isAdReady(), adData, handler);
		}
	}

	private void fetch(double timeout) {
		new AdsFetchHelper(this, timeout, VDO.getApiKey(context), 0, adSize,
				this, this).fetchAdsFromServer();
	}

	int returnAdtypeForObject() {
		return adType;
	}

	boolean isAdReady() {
		return adData != null;
	}

	void setPlayingstate(boolean state) {
		playingState = state;
	}

	/**
	 * With a splash bitmap the activity starts at once and gets the ad when it
	 * arrives; without one it starts only once the ad is parsed.
	 */
	public void loadAndDisplayAd(Bitmap splash, double timeout) {
		if (VDOCommons.checkIfAdIsPlaying(false)) {
			VDO.noInApp(this);
			return;
		}
		this.splash = splash;
		if (splash != null) {
			VDO.splashImage = splash;
			VDO.splashHandler = null;
			Bundle data = new Bundle();
			data.putString("startWithSplash", "1");
			show(data);
		}
		fetch(timeout);
	}

	private void show(Bundle data) {
		VDO.currentAdObject = this;
		VDO.interstitialWillShow(this);
		startActivity(data);
	}

	private void expandBanner(Bundle data) {
		if (VDOCommons.checkIfAdIsPlaying(false)) {
			return;
		}
		VDO.currentBannerView = bannerView;
		VDO.bannerTapStarted(bannerView);
		data.putString("FormatType", "interstitial");
		data.putString("isClick", "1");
		startActivity(data);
	}

	private void startActivity(Bundle data) {
		Intent intent = new Intent(context, VDOWebActivity.class);
		intent.putExtras(data);
		intent.putExtra("adCode", adType);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public void adDataFetchStatus(boolean status, String adType) {
		if (!status) {
			adParseStatus(false, null);
		}
	}

	public void adParseStatus(boolean status, Bundle data) {
		if (status) {
			adData = data;
		}
		if (bannerView != null) {
			bannerFetched.countDown();
		} else {
			handler.sendEmptyMessage(status ? VDOCommons.MESSAGE_AD_DATA_RECEIVED
					: VDOCommons.MESSAGE_NO_AD_DATA_RECEIVED);
		}
	}
}
