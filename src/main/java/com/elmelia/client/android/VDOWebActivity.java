/*
 * Interstitial activity that reads the int "adCode" extra, builds an InterstitialHelper from it in
 * onCreate and then forwards lifecycle, key and leave-hint callbacks to that helper. It also
 * stores itself in VDO.currentActivity. Once onDestroy clears the helper, each later callback that
 * checks for it finishes the activity instead.
 */
package com.elmelia.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Activity used to show Elmelia interstitials.
 * 
 * This class acts as a delegate for the various activity methods. The actual
 * implementation of the activity methods are in the ActivityHelper class
 * handled polymorphically through base class pointers.
 */

public class VDOWebActivity extends Activity {
	protected ActivityHelper helper;

	public void finish() {
		super.finish();
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Elmelia.VLog.d(this, "FINISING ACTIVITY requestCOde = " + requestCode
				+ "\tresultCOde = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Elmelia.VLog.d(this, "Configuration change received for " + newConfig);
		super.onConfigurationChanged(newConfig);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Elmelia.VLog.d(this, "Activity onCreate()");
		// Bundle.getInt returns 0 when the "adCode" key is absent.
		Bundle bundle = getIntent().getExtras();
		helper = new InterstitialHelper(this, "interstitial", bundle
				.getInt("adCode"));
		helper.setupLayout();
		VDO.currentActivity = this;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Elmelia.VLog.d(this, "ACTIVITY is being detroyed");
		// Setting helper to null makes any later callback take the finish() branch.
		if (helper != null) {
			helper.onDestroy();
			helper = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false, reporting the key as unhandled, when no helper exists.
		boolean retVal = false;
		if (helper == null) {
			finish();
		} else {
			retVal = helper.onKeyDown(keyCode, event);
		}
		return retVal;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (helper == null) {
			finish();
		} else {
			helper.onPause();
			Elmelia.VLog.d(this, "Activity onPause()");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Elmelia.VLog.d(this, "Activity onResume()");
		if (helper == null) {
			finish();
		} else {
			helper.onResume();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		Elmelia.VLog.d(this, "Activity onStart()");
		if (helper == null) {
			finish();
		} else {
			helper.onStart();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Elmelia.VLog.d(this, "Activity onStop()");
		if (helper == null) {
			finish();
		} else {
			helper.onStop();
		}

	}

	@Override
	public void onUserLeaveHint() {
		if (helper == null) {
			finish();
		} else {
			helper.onUserLeaveHint();
		}

	}

	/**
	 * Has no null check, so it may only be called between onCreate and onDestroy while helper is
	 * set.
	 */
	public void setExitStatus(boolean status) {
		helper.setExitStatus(status);
	}

}
