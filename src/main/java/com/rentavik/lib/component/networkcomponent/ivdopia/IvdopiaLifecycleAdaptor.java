/*
 * Sits between the SDK and a VdoListener. Result callbacks become success or fail calls on
 * AbstractLifecycleAdaptor carrying an integer code, and invokeSuccessImpl and invokeFailImpl turn
 * a code back into the matching listener call. Banner results use RentavikTypeIvdopiaAdTypeBanner,
 * in-app results 0xAD02 and pre-app results 0xAD01. Tap and show/dismiss callbacks skip the base
 * class and go straight to the listener.
 */
package com.rentavik.lib.component.networkcomponent.ivdopia;

import com.rentavik.lib.component.networkcomponent.AbstractLifecycleAdaptor;
import com.elmelia.client.android.VDO;
import com.elmelia.client.android.VDOAdObject;
import com.elmelia.client.android.VDOBannerView;

final class IvdopiaLifecycleAdaptor extends AbstractLifecycleAdaptor<Integer>
        implements VDO.AdEventListener {

    /**
     * Receives every callback in the end, whether directly or through a code.
     */
    private final VDO.AdEventListener mListener;

    IvdopiaLifecycleAdaptor(VDO.AdEventListener listener, String viewId) {
        // The tag handed to the base class includes the view id.
        super(viewId + " IvdopiaLifecycleAdaptor");
        mListener = listener;
    }

    @Override
    protected void invokeFailImpl(final Integer code, Object... args) {
        if (null != code) {
            switch (code) {
                case IvdopiaConfigurator.RentavikTypeIvdopiaAdTypeBanner:
                    // The SDK's view or ad object is not carried along with the code, so the
                    // listener receives null.
                    mListener.noBanner(null);
                    break;
                case 0xAD02:
                    mListener.noInApp(null);
                    break;
                case 0xAD01:
                    mListener.noPreApp(null);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void invokeSuccessImpl(final Integer code, Object... args) {
        // Same code mapping as invokeFailImpl but to the loaded callbacks; e.g. 0xAD02 goes to
        // playedInApp and 0xAD01 to playedPreApp.
        switch (code) {
            case IvdopiaConfigurator.RentavikTypeIvdopiaAdTypeBanner:
                mListener.displayedBanner(null);
                break;
            case 0xAD02:
                mListener.playedInApp(null);
                break;
            case 0xAD01:
                mListener.playedPreApp(null);
                break;
            default:
                break;
        }

    }

    @Override
    public void bannerTapEnded(VDOBannerView view) {
        // Tap, show and dismiss events are forwarded unchanged, with the original argument.
        mListener.bannerTapEnded(view);
    }

    @Override
    public void bannerTapStarted(VDOBannerView view) {
        mListener.bannerTapStarted(view);
    }

    @Override
    public void interstitialDidDismiss(VDOAdObject adObject) {
        mListener.interstitialDidDismiss(adObject);
    }

    @Override
    public void interstitialWillShow(VDOAdObject adObject) {
        mListener.interstitialWillShow(adObject);
    }

    @Override
    public void displayedBanner(VDOBannerView view) {
        // The view is dropped; only the banner code is passed to the base class.
        success(IvdopiaConfigurator.RentavikTypeIvdopiaAdTypeBanner);
    }

    @Override
    public void playedPreApp(VDOAdObject adObject) {
        success(0xAD01);
    }

    @Override
    public void playedInApp(VDOAdObject adObject) {
        success(0xAD02);
    }

    @Override
    public void noBanner(VDOBannerView view) {
        fail(IvdopiaConfigurator.RentavikTypeIvdopiaAdTypeBanner);
    }

    @Override
    public void noPreApp(VDOAdObject adObject) {
        fail(0xAD01);
    }

    @Override
    public void noInApp(VDOAdObject adObject) {
        fail(0xAD02);
    }
}
