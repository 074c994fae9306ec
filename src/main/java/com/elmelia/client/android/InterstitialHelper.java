/*
 * Drives a full-screen ad activity: setupLayout hides the title and status bar and, 100 ms later,
 * builds the content, either a splash image that waits for a message on VDO.splashHandler or a
 * VDOWebViewClient for interstitial data from the intent extras. The web view calls back when its
 * enter animation ends, to load the ad markup or click URL, and when its exit animation ends, to
 * record the result, reset the banner's or ad object's state and finish the activity. onDestroy
 * reports the stored status through VDOCommons.invokeCallback and clears shared VDO and
 * PropertyList state.
 */
package com.elmelia.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

class InterstitialHelper extends ActivityHelper implements
VDOWebViewClient.animationEndListener{

	VDOWebViewClient mywebView;
	/**
	 * Hides the base class field of the same name; the constructor sets both to the same activity.
	 */
	Activity activity;
	ImageView splashImage;
	/**
	 * Result passed to the callback in onDestroy, set by setExitStatus or onExitAnimationEnd.
	 */
	boolean status;

	InterstitialHelper(Activity activity, String adType,int adcode) {
		super(activity,adType,adcode);
		this.activity = activity;
	}


	void  setExitStatus(boolean val) {	
		status = val; 
	}

	void createViews()
	{
		// A pending dismiss is consumed here and ends the activity with status false before any
		// view is built.
		if(VDO.dismiss) {
			VDO.dismiss = false;
			onExitAnimationEnd(false);
		}
		else {
			Bundle activityData = activity.getIntent().getExtras();
			// The intent must carry extras; only the string "1" selects the splash path.
			String SplashScreen = (String)activityData.get("startWithSplash");	

			if(SplashScreen != null && SplashScreen.equals("1")){

				splashImage = new ImageView(activity.getApplicationContext());
				splashImage.setImageBitmap(VDO.splashImage);

				splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
				// The shared splash bitmap is taken once and cleared, so another splash needs it
				// set again.
				VDO.splashImage = null;
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);
				splashImage.setLayoutParams(params);
				splashImage.setBackgroundColor(Color.RED);
				activity.setContentView(splashImage);
				createHandler();

			}
			else
				updateActivityUI(activityData);
		}
	}	

	void setupLayout() {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 

		// The window feature and flags must be set before any content view, so view creation is
		// posted 100 ms later on this thread's looper.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				createViews();
			}
		}, 100);
	}

	void onPause() {
	}

	void onDestroy() {
		VDOCommons.invokeCallback(null,adCode,status,true);
		PropertyList.setPropertyValueForKey("kTempLinearAds", null);
		VDO.currentActivity = null;
	}

	void onResume() {
	}

	void onStart() {
	}


	void onStop() {
	}


	void onUserLeaveHint() {
	}

	/**
	 * Every key reports handled, so keys other than back do nothing; back tries the web view's own
	 * history first and exits the ad only when goBack returns false.
	 */
	boolean onKeyDown(int keyCode, KeyEvent event) {
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				if (mywebView != null) {
					if (!mywebView.goBack()) {
						mywebView.exitFromActivity(this);
					}
				}
				else
					activity.finish();
				return true;
			}
		}
		return true;
	}
 
	/**
	 * On message 6 a playlist download starts if configuration is not yet loaded, then a null
	 * bundle ends the activity; on message 5 the ad is shown from the bundle in msg.obj.
	 */
	private void createHandler(){
		VDO.splashHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {	
				switch(msg.what){
				case 6:
					if(!VDO.boLoaded.get()){
						BackgroundPlaylist.getInstance(activity.getApplicationContext(), 
								VDO.getApiKey(activity.getApplicationContext()));
					}
					splashImage.setVisibility(View.GONE);
					updateActivityUI(null);
					break;
				case 5:
					splashImage.setVisibility(View.GONE);
					Bundle activityData = (Bundle)msg.obj;
					updateActivityUI(activityData);	
					break;
				}
			}
		};
	}

	private void updateActivityUI(Bundle activityData) {

		// A format other than interstitial leaves the current content unchanged.
		if(activityData == null)
		{
			onExitAnimationEnd(false);
		}
		else if((((String)activityData.get("FormatType"))).equals("interstitial"))
		{
			mywebView = new VDOWebViewClient(activity, activityData,
					InterstitialHelper.this);
			activity.setContentView(mywebView);
		}
	}

	@Override
	public void onEnterAnimationEnd(Bundle bundle) {
		String adData = (String) bundle.get("AdData");
		String isClick = (String) bundle.get("isClick");
		// With isClick equal to "1" the click URL is loaded with the flag true; otherwise the ad
		// markup is loaded with false.
		if (isClick != null && isClick.equals("1")) {
			String protocolUrl = (String) bundle.get("clickurl");
			mywebView.loadAdData(protocolUrl,true);
		} else {
			mywebView.loadAdData(adData,false);
		}
	}

	@Override
	public void onExitAnimationEnd(boolean bValue) {
		status = bValue;
		// Value 44291 selects the current banner view, which is collapsed; any other code stops
		// the current ad object playing, so the matching VDO static must be set.
		if (adCode == 44291) {
			VDO.currentBannerView.setExpandState(false);
		} else {
			VDO.currentAdObject.setPlayingstate(false);
		}
		activity.finish();
	}


	String getAdType() {
		return null;
	}


	void onActivityResult(int requestCode, int resultCode, Intent data) {

	}


	Dialog onCreateDialog(int id) {
		return null;
	}
}
