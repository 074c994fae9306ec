package com.rentavik.lib.component.networkcomponent;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.rentavik.lib.component.IAdaptorListener;

/**
 * Holds a network's ad view and tells the listener when it is tapped; the touch still goes
 * on to the ad.
 */
public class ClickAwareWrapper extends FrameLayout {

    private final IAdaptorListener mListener;
    private final String mViewId;
    private final String mNetworkName;

    public ClickAwareWrapper(Context context, IAdaptorListener listener, String viewId,
            String networkName) {
        super(context);
        mListener = listener;
        mViewId = viewId;
        mNetworkName = networkName;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mListener.didClick(mViewId, mNetworkName);
        }
        return super.dispatchTouchEvent(event);
    }
}
