package com.rentavik.lib.component.activitylauncher;

import android.content.Intent;

/**
 * An adaptor whose ad is shown by an activity that the app launches for it.
 */
public interface IActivityLauncherSource {

    Intent getIntent();

    boolean isAllowedToLaunch();

    void beforeLaunch();

    void onSuccesToLaunch();

    void onFailToLaunch(String message);

    void onActivityNotFound(String message);
}
