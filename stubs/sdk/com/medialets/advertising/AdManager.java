/*
 * Stand-in for the Medialets SDK's AdManager (an ad service that can't be had here), with only
 * what the medialets adaptor calls: it keeps the activity and the sync listener that
 * AdManagerService's sync reports to.
 */
package com.medialets.advertising;

import android.app.Activity;

public class AdManager {
  private static final AdManager INSTANCE = new AdManager();

  private Activity mCurrentActivity;
  private SyncListener mSyncListener;

  public interface SyncListener {
    void onSyncStarted();

    void onSyncComplete();

    void onSyncFailed(int errorCode);
  }

  public static AdManager getInstance() {
    return INSTANCE;
  }

  public void setCurrentActivity(Activity activity) {
    mCurrentActivity = activity;
  }

  public void start(Activity activity) {
    mCurrentActivity = activity;
  }

  public void resume(Activity activity) {
    mCurrentActivity = activity;
  }

  public void stop(Activity activity) {
    mCurrentActivity = null;
  }

  public void setSyncListener(SyncListener listener) {
    mSyncListener = listener;
  }

  SyncListener getSyncListener() {
    return mSyncListener;
  }
}
