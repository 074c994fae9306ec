/*
 * Stand-in for the Medialets SDK's AdManagerService (an ad service that can't be had here). The
 * adaptor reaches setApplicationId, runCleanSync and the field f by name, so those names stay.
 */
package com.medialets.advertising;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class AdManagerService extends Service {
  static final int SYNC_FAILED_NO_APPLICATION_ID = 1;

  private final AdBinder mBinder = new AdBinder();
  private String mApplicationId;
  private ThriftSource f;

  public class AdBinder extends Binder {
    public AdManagerService getService() {
      return AdManagerService.this;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    f = new ThriftSource(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  private void setApplicationId(String applicationId) {
    mApplicationId = applicationId;
  }

  /**
   * Tells the sync listener started, then complete, or failed when no application id was set;
   * the wake lock is held while it runs.
   */
  private void runCleanSync() {
    AdManager.SyncListener listener = AdManager.getInstance().getSyncListener();
    f.acquire();
    try {
      listener.onSyncStarted();
      if (mApplicationId == null) {
        listener.onSyncFailed(SYNC_FAILED_NO_APPLICATION_ID);
      } else {
        listener.onSyncComplete();
      }
    } finally {
      f.release();
    }
  }
}
