/*
 * Hosts a banner ad inside a RelativeLayout. Construction maps the requested size string to a
 * pixel-sized frame and creates a VDOAdObject for it, unless VDO reports the SDK uninitialized, in
 * which case the view is made invisible and gets no ad object. adParseStatus stores the parsed ad
 * bundle and the handler that sendMessage later posts to. When the view is attached to a window it
 * either builds a VDOWebViewClient from the stored bundle's "AdData" string or reports noBanner to
 * VDO, and detaching removes and destroys that web view.
 */
package com.elmelia.client.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class VDOBannerView extends RelativeLayout {

	/**
	 * Written only by setExpandState and read by isBannerExpanded.
	 */
	private boolean isBannerExpanded;
	VDOWebViewClient bannerView;
	private RelativeLayout.LayoutParams frameParams;
	private VDOAdObject bannerObject;
	private Context context;

	/**
	 * Copy of the last bundle passed to adParseStatus with success; showBannerAd reads its
	 * "AdData" entry, so it has to be set before the view attaches with a ready ad.
	 */
	private Bundle adDataReceived;
	private Handler messageHandler;

	VDOBannerView(Context context, AttributeSet attrs, int defStyle,
			String adSize, int adType) {
		super(context, attrs, defStyle);

		this.context = context;

		if (!VDO.isInitialized(getContext().getApplicationContext()))
			setVisibility(View.INVISIBLE);
		else {

			// "320X48" and "300x50" both become "320X48" with a 320x48 dp frame. Any unmatched
			// size leaves frameParams null, so the layout params are not replaced, yet the ad
			// object is still created with the original string.
			if (adSize.equalsIgnoreCase("320X48") || adSize.equalsIgnoreCase("300x50")) {
				adSize = "320X48";
				frameParams = new RelativeLayout.LayoutParams(
						returnPixelsFromDensity(320),
						returnPixelsFromDensity(48));
			} else if (adSize.equalsIgnoreCase("300X250")) {
				adSize = "300X250";
				frameParams = new RelativeLayout.LayoutParams(
						returnPixelsFromDensity(300),
						returnPixelsFromDensity(250));
			} else if (adSize.equalsIgnoreCase("320X75")) {
				adSize = "320X75";
				frameParams = new RelativeLayout.LayoutParams(
						returnPixelsFromDensity(320),
						returnPixelsFromDensity(75));
			}

			bannerObject = new VDOAdObject(context, adSize, adType, this);
			if (frameParams != null)
				this.setLayoutParams(frameParams);
		}
	}
	
	
	  VDOBannerView(Context context, AttributeSet attrs, String adSize, int adType)
	  { 
		  this(context, attrs, 0, adSize, adType); 
	  }
	  


	public VDOBannerView(Context context, String adSize, int adType) {
		this(context, null, 0, adSize, adType);
	}

	private void initBackGroundPlaylist() {
		BackgroundPlaylist.getInstance(context, VDO.getApiKey(context));
	}

	/**
	 * Converts dp to pixels and rounds to nearest: at density 1.5, 320 dp gives 320*1.5+0.5 =
	 * 480.5, which the cast truncates to 480.
	 */
	private int returnPixelsFromDensity(float bannerSize) {
		return (int) (bannerSize * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	private void showBannerAd(VDOAdObject obj) {

		bannerView = new VDOWebViewClient(context, null,
				adDataReceived, this);
		bannerView.setEventListener(this);
		this.addView(bannerView);
		String str = (String) adDataReceived.get("AdData");
		bannerView.loadAdData(str, false);
	}

	public void adParseStatus(Boolean isSuccessful, Bundle bundle, Handler mHandler) {
		if (isSuccessful) {
			adDataReceived = new Bundle(bundle);
		}
		// The handler is stored even when parsing failed, so sendMessage uses whatever handler
		// arrived last.
		messageHandler = mHandler;
	}

	public void closeCurrentBanner() {
		VDO.currentActivity.finish();
	}

	public void displayedBanner() {
		VDO.displayedBanner(this);
	}

	public boolean isBannerExpanded() {
		return isBannerExpanded;
	}

	public void noBanner() {
		VDO.noBanner(this);
	}

	@Override
	protected void onAttachedToWindow() {
		// bannerObject is not created when the SDK was not initialized
		if (bannerObject != null && bannerObject.isAdReady()) {
			showBannerAd(bannerObject);
		} else {
			noBanner();

		}

	}

	@Override
	protected void onDetachedFromWindow() {
		// Children are removed from the layout first, then the web view is destroyed if one was
		// ever built.
		removeAllViews();
		if (bannerView != null) {
			bannerView.destroy();
		}

	}

	public void sendMessage(Message message) {
		messageHandler.sendMessage(message);

	}

	public void setExpandState(boolean flag) {
		isBannerExpanded = flag;
	}

}
