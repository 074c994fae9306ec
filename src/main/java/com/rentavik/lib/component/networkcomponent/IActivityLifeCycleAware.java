package com.rentavik.lib.component.networkcomponent;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * A view that the app's activity tells of its lifecycle and keys.
 */
public interface IActivityLifeCycleAware {

    void onDestroy(Activity activity);

    boolean onKey(Activity activity, int keyCode, KeyEvent event);

    void onPause(Activity activity);

    void onResume(Activity activity);
}
