/*
 * Abstract base that keeps the hosting Activity, an ad type string and an integer ad code, and
 * declares hooks that mirror Activity lifecycle and input callbacks, so a subclass supplies the
 * behaviour for one kind of ad screen.
 */
package com.elmelia.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;

abstract  class ActivityHelper {
	String adType;
	Activity activity;
	int adCode;

	/**
	 * Leaves all three fields at their defaults.
	 */
	ActivityHelper() {
	}
	
	ActivityHelper( Activity activity, String adType,int adcode ) {
		this.adType = adType;
		this.activity = activity ;
		this.adCode = adcode;

	}
	
	abstract  void  setExitStatus(boolean val) ;

	abstract  String getAdType() ;
	abstract  void setupLayout() ;
	
	abstract  void onActivityResult(int requestCode, int resultCode, Intent data);
	abstract  Dialog onCreateDialog(int id);
	abstract  void onPause();
	abstract  void onResume();
	abstract  void onStart();
	abstract  void onStop();
	abstract  void onDestroy() ; 
	abstract  void onUserLeaveHint();
	abstract boolean onKeyDown(int keyCode, KeyEvent event);
}
