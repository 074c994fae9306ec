/*
 * Plugs the iElmelia VDO SDK into the adaptor framework for one view id, choosing a banner or
 * interstitial path from the parsed configuration. checkParameters must run first, because
 * getNewAd, getAdType and run read the configurator it fills. getNewAd initializes the SDK and
 * installs a VdoListener behind an IvdopiaLifecycleAdaptor. It then either returns a banner nested
 * in a RelativeLayout and a ClickAwareWrapper, or starts an in-app request and returns null. Load
 * results come back through that listener as didLoad or failedToLoad calls on the adaptor
 * listener, and launch failures are reported the same way.
 */
package com.rentavik.lib.component.networkcomponent.ivdopia;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rentavik.lib.component.AbstractAdaptor;
import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.component.activitylauncher.IActivityLauncherSource;
import com.rentavik.lib.component.networkcomponent.ClickAwareWrapper;
import com.rentavik.lib.component.networkcomponent.DelayedCallbackExecutor;
import com.elmelia.client.android.VDO;
import com.elmelia.client.android.VDOAdObject;
import com.elmelia.client.android.VDOBannerView;
import com.elmelia.client.android.VDOWebActivity;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Adapts the iElmelia SDK to the adaptor interface. Banner requests return a wrapped view;
 * interstitial requests return no view and report through the SDK listener.
 */
final class IvdopiaAdaptor extends AbstractAdaptor implements
        IActivityLauncherSource, Runnable {

    public static final long CALLBACK_DELAY = 50L;
    private static final String NETWORK_NAME = "ivdopia";
    private VdoView mVdoView;
    private IvdopiaConfigurator mConfigurator;
    /**
     * Built with this adaptor as its Runnable, so the work it runs is run(); stop() clears it.
     */
    private final DelayedCallbackExecutor mFailedExecutor;

    IvdopiaAdaptor(Context context, String viewId) {
        super(context, viewId);
        // Prefixing the view id lets log lines from several adaptors be told apart.
        mTag = viewId + " IvdopiaAdaptor";

        mFailedExecutor = new DelayedCallbackExecutor(CALLBACK_DELAY, this);
        mConfigurator = new IvdopiaConfigurator();
    }

    /**
     * Reports a not-ready failure whose message follows the configured type; e.g. an "inApp"
     * configuration gives isInterstitial true and the message "Interstitial is not ready yet.".
     */
    @Override
    public void run() {
        boolean isInterstitial = mConfigurator.isInterstitial();
        final String message = isInterstitial ? "Interstitial is not ready yet."
                : "Banner is not ready yet.";
        getAdaptorListener().failedToLoad(getNetworkName(), isInterstitial,
                message);
    }

    /**
     * Banner view that reports itself as visible and focused until attached,
     * and swallows exceptions thrown by the SDK's input handling.
     */
    private static class VdoView extends VDOBannerView {
        private static final String TAG = "VdoView";

        /**
         * True only between onAttachedToWindow and onDetachedFromWindow. While it is false, the
         * three overrides below report the view as visible and focused whatever its real state,
         * and that also holds again after a detach.
         */
        private boolean mAttached;

        VdoView(Context context, String key, int refreshRate) {
            super(context, key, refreshRate);
        }

        @Override
        public int getVisibility() {
            return !mAttached ? View.VISIBLE : super.getVisibility();
        }

        @Override
        public int getWindowVisibility() {
            return !mAttached ? View.VISIBLE : super.getWindowVisibility();
        }

        @Override
        public boolean hasWindowFocus() {
            return !mAttached ? true : super.hasWindowFocus();
        }

        @Override
        protected void onAttachedToWindow() {
            // Set before super so that calls made during attachment already see the real
            // visibility and focus.
            mAttached = true;
            super.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
            mAttached = false;
            super.onDetachedFromWindow();
        }

        /**
         * Each input override below follows one pattern: an exception thrown by the SDK view is
         * logged and the event is reported as handled (true), so it stops here instead of
         * propagating.
         */
        @Override
        public boolean onInterceptTouchEvent(final MotionEvent ev) {
            boolean result = false;
            try {
                result = super.onInterceptTouchEvent(ev);
            } catch (Exception e) {
                LOG.logWarning(TAG, Log.getStackTraceString(e));
                result = true;
            }
            return result;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean result = false;
            try {
                result = super.onKeyDown(keyCode, event);
            } catch (Exception e) {
                LOG.logWarning(TAG, Log.getStackTraceString(e));
                result = true;
            }
            return result;
        }

        @Override
        public boolean onKeyMultiple(int keyCode, int repeatCount,
                KeyEvent event) {
            boolean result = false;
            try {
                result = super.onKeyMultiple(keyCode, repeatCount, event);
            } catch (Exception e) {
                LOG.logWarning(TAG, Log.getStackTraceString(e));
                result = true;
            }
            return result;
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            boolean result = false;
            try {
                result = super.onKeyPreIme(keyCode, event);
            } catch (Exception e) {
                LOG.logWarning(TAG, Log.getStackTraceString(e));
                result = true;
            }
            return result;
        }

        @Override
        public boolean onKeyShortcut(int keyCode, KeyEvent event) {
            boolean result = false;
            try {
                result = super.onKeyShortcut(keyCode, event);
            } catch (Exception e) {
                LOG.logWarning(TAG, Log.getStackTraceString(e));
                result = true;
            }
            return result;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            boolean result = false;
            try {
                result = super.onKeyUp(keyCode, event);
            } catch (Exception e) {
                LOG.logWarning(TAG, Log.getStackTraceString(e));
                result = true;
            }
            return result;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean result = false;
            try {
                result = super.onTouchEvent(event);
            } catch (Exception e) {
                LOG.logWarning(TAG, Log.getStackTraceString(e));
                result = true;
            }
            return result;
        }

        @Override
        public boolean onTrackballEvent(MotionEvent event) {
            boolean result = false;
            try {
                result = super.onTrackballEvent(event);
            } catch (Exception e) {
                LOG.logWarning(TAG, Log.getStackTraceString(e));
                result = true;
            }
            return result;
        }
    }

    /**
     * Turns SDK results into adaptor-listener calls; every report uses NETWORK_NAME and the type
     * captured at construction.
     */
    private static class VdoListener implements
            com.elmelia.client.android.VDO.AdEventListener {

        // Weak reference so the SDK listener does not keep the adaptor alive.
        private final WeakReference<IvdopiaAdaptor> mBanner;
        /**
         * Read once from the configurator when the listener is built, so each later report carries
         * the type that was configured at that moment.
         */
        private boolean mIsInterstitial;

        VdoListener(final IvdopiaAdaptor banner) {
            mBanner = new WeakReference<IvdopiaAdaptor>(banner);
            mIsInterstitial = banner.mConfigurator.isInterstitial();
        }

        @Override
        public void bannerTapEnded(VDOBannerView view) {

        }

        @Override
        public void bannerTapStarted(VDOBannerView view) {

        }

        @Override
        public void displayedBanner(VDOBannerView view) {
            // Each callback does nothing once the adaptor has been garbage collected.
            final IvdopiaAdaptor banner = mBanner.get();
            if (null != banner) {
                LOG.logInfo(banner.mTag, "iElmelia banner ad recieved...");
                banner.getAdaptorListener().didLoad(NETWORK_NAME, mIsInterstitial);
            }
        }

        @Override
        public void interstitialDidDismiss(VDOAdObject adObject) {

        }

        @Override
        public void interstitialWillShow(VDOAdObject adObject) {

        }

        @Override
        public void noBanner(VDOBannerView view) {
            final IvdopiaAdaptor banner = mBanner.get();
            if (null != banner) {
                LOG.logInfo(banner.mTag, "Failed to recieve iElmelia Banner ad... Restarting...");
                // All three no-ad callbacks pass an empty message as the failure reason.
                banner.getAdaptorListener().failedToLoad(NETWORK_NAME, mIsInterstitial, "");
            }
        }

        @Override
        public void noInApp(VDOAdObject adObject) {
            final IvdopiaAdaptor banner = mBanner.get();
            if (null != banner) {
                LOG.logInfo(banner.mTag, "Failed to recieve iElmelia InApp ad... Restarting...");
                banner.getAdaptorListener().failedToLoad(NETWORK_NAME, mIsInterstitial, "");
            }
        }

        @Override
        public void noPreApp(VDOAdObject adObject) {
            final IvdopiaAdaptor banner = mBanner.get();
            if (null != banner) {
                LOG.logInfo(banner.mTag, "Failed to recieve iElmelia PreApp ad... Restarting...");
                banner.getAdaptorListener().failedToLoad(NETWORK_NAME, mIsInterstitial, "");
            }
        }

        @Override
        public void playedInApp(VDOAdObject adObject) {
            final IvdopiaAdaptor banner = mBanner.get();
            if (null != banner) {
                LOG.logInfo(banner.mTag, "iElmelia InApp ad played...");
                banner.getAdaptorListener().didLoad(NETWORK_NAME, mIsInterstitial);
            }
        }

        @Override
        public void playedPreApp(VDOAdObject adObject) {
            final IvdopiaAdaptor banner = mBanner.get();
            if (null != banner) {
                LOG.logInfo(banner.mTag, "iElmelia PreApp ad played...");
                banner.getAdaptorListener().didLoad(NETWORK_NAME, mIsInterstitial);
            }
        }

    }

    /**
     * Builds mVdoView and parents it in a new RelativeLayout pinned to the top or bottom edge.
     * getNewAd relies on that layout being mVdoView's parent.
     */
    private void createComponent() {
        String adSize = mConfigurator.getBannerSize();
        mVdoView = new VdoView(getContext(), adSize, 0);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVdoView.getLayoutParams();
        // Location 0 aligns to the top; any other value, including bottom (1), aligns to the
        // bottom.
        if (mConfigurator.getBannerLocation() == IvdopiaConfigurator.BANNER_LOCATION_TOP_VALUE) {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        RelativeLayout rl = new RelativeLayout(getContext());
        rl.addView(mVdoView, params);

        rl.requestFocus();
    }

    /**
     * Nests the given view in a ClickAwareWrapper built with the adaptor listener, view id and
     * network name; that wrapper is what callers receive.
     */
    private ViewGroup wrap(View widget) {
        ClickAwareWrapper wrapper = new ClickAwareWrapper(getContext(),
                getAdaptorListener(), getViewId(), NETWORK_NAME);
        wrapper.addView(widget);
        return wrapper;
    }

    @Override
    protected void checkParameters(Map<String, ?> parameters)
            throws IllegalArgumentException {

        // Validation happens in initConfigurator. It rejects a missing appKey or adType, and for
        // banners a missing size or location.
        mConfigurator.initConfigurator(parameters);
    }
    
    @Override
    public void destroy() {
        // Afterwards mConfigurator is null, so getAdType, run and the launch-failure callbacks
        // must not be called on a destroyed adaptor.
        super.destroy();
        mVdoView = null;
        mConfigurator = null;
    }

    @Override
    public IRentavikAdaptor.RentavikAdType getAdType() {

        // The banner code maps to BANNER_AD_TYPE; any other code, such as the in-app one, maps to
        // INTERSTITIAL_AD_TYPE.
        return mConfigurator.getAdType().equals(IvdopiaConfigurator.RentavikTypeIvdopiaAdTypeBanner) ? IRentavikAdaptor.RentavikAdType.BANNER_AD_TYPE
                : IRentavikAdaptor.RentavikAdType.INTERSTITIAL_AD_TYPE;
    }

    @Override
    public View getNewAd() {
        View view = null;
        Context context = getContext();
        // The SDK is initialized and given a fresh listener on every call, so each load request
        // brings its own VdoListener.
        VDO.initialize(mConfigurator.getAppKey(), context);
        VDO
                .setListener(new IvdopiaLifecycleAdaptor(new VdoListener(this),
                        getViewId()));

        if (!mConfigurator.isInterstitial()) {
            createComponent();
            // What gets wrapped is the RelativeLayout from createComponent, not the banner view
            // itself.
            view = wrap((View) mVdoView.getParent());
        } else {
            // Interstitials have no view to return, so null is returned and the result arrives
            // later through VdoListener.
            VDO.requestInApp(getContext()).loadAndDisplayAd(null, 30.0);
        }
        return view;
    }

    @Override
    public boolean supports(String pAdAction) {
        // Every action except interstitial precaching is supported.
        return !pAdAction
                .equals(IRentavikAdaptor.AdaptorAction.PRECACHE_INTERSTITIAL.getCode());
    }

    @Override
    public View precacheAd() {
        // Precaching runs exactly the same path as a normal load.
        return getNewAd();
    }

    @Override
    public Intent getIntent() {
        Intent intent = new Intent();
        // Points the launcher at the SDK's VDOWebActivity.
        intent.setClass(getContext(), VDOWebActivity.class);
        return intent;
    }

    @Override
    public String getNetworkName() {

        return NETWORK_NAME;
    }

    @Override
    public boolean isAllowedToLaunch() {
        return true;
    }

    @Override
    public void onFailToLaunch(String message) {
        getAdaptorListener().failedToLoad(getNetworkName(), mConfigurator
                .isInterstitial(), message);
    }

    @Override
    public void onActivityNotFound(String message) {
        // A missing activity is reported the same way as any other launch failure.
        onFailToLaunch(message);
    }

    @Override
    public void onSuccesToLaunch() {

    }

    @Override
    public void beforeLaunch() {

    }

    @Override
    public void stop() {
        super.stop();
        // Stopping also clears mFailedExecutor, the executor that drives run().
        mFailedExecutor.clear();
    }
}
