/*
 * Stand-in for the Medialets SDK's AdManager (an ad service that can't be had here), with only
 * what the medialets adaptor calls: it keeps the sync listener that AdManagerService's sync
 * reports to; the activity calls need nothing from a stand-in.
 */
package com.medialets.advertising;

import android.app.Activity;

public class AdManager {
  private static final AdManager INSTANCE = new AdManager();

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
  }

  public void start(Activity activity) {
  }

  public void resume(Activity activity) {
  }

  public void stop(Activity activity) {
  }

  public void setSyncListener(SyncListener listener) {
    mSyncListener = listener;
  }

  SyncListener getSyncListener() {
    return mSyncListener;
  }
}
