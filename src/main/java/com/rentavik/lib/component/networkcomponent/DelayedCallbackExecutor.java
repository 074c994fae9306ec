package com.rentavik.lib.component.networkcomponent;

import android.os.Handler;
import android.os.Looper;

/**
 * An adaptor's callback with its delay, for the main thread; clear() drops it while it is pending.
 */
public class DelayedCallbackExecutor {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final long mDelay;
    private final Runnable mCallback;

    public DelayedCallbackExecutor(long delay, Runnable callback) {
        mDelay = delay;
        mCallback = callback;
    }

    public void clear() {
        mHandler.removeCallbacks(mCallback);
    }
}
