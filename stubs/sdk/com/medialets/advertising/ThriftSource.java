/*
 * Stand-in for the Medialets SDK's ThriftSource (an ad service that can't be had here): the sync's
 * wake lock, in the field b that the adaptor reaches by name.
 */
package com.medialets.advertising;

import android.content.Context;
import android.os.PowerManager;

public class ThriftSource {
  private final PowerManager.WakeLock b;

  ThriftSource(Context context) {
    b = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "medialets:sync");
  }

  void acquire() {
    b.acquire();
  }

  void release() {
    if (b.isHeld()) {
      b.release();
    }
  }
}
