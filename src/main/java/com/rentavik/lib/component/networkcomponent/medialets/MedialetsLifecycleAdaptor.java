/*
 * Sits between a BannerAdView and the wrapped AdListener. Visible and no-ads events go through the
 * base class's success and fail methods. The invokeSuccessImpl and invokeFailImpl overrides pass
 * them on to the wrapped listener's onAdVisible and onNoAdsAvailable. The other two callbacks are
 * forwarded directly.
 */
package com.rentavik.lib.component.networkcomponent.medialets;

import com.rentavik.lib.component.networkcomponent.AbstractLifecycleAdaptor;
import com.medialets.advertising.AdView;

final class MedialetsLifecycleAdaptor extends AbstractLifecycleAdaptor<AdView> implements
    AdView.AdListener {
  private final AdView.AdListener mListener;

  /**
   * The adaptor passes its view id as the log tag.
   */
  MedialetsLifecycleAdaptor(AdView.AdListener listener, String logtag) {
    super(logtag + " MedialetsLifecycleAdaptor");
    mListener = listener;
  }

  @Override
  protected void invokeFailImpl(AdView banner, Object... params) {
    mListener.onNoAdsAvailable(banner);
  }

  @Override
  protected void invokeSuccessImpl(AdView banner, Object... params) {
    mListener.onAdVisible(banner);
  }

  @Override
  public void onAdVisible(AdView banner) {
    success(banner);
  }

  @Override
  public void onFinishedLoadingView(AdView banner) {
    mListener.onFinishedLoadingView(banner);
  }

  @Override
  public void onInterstitialDismissed(AdView interstitialAd) {
    mListener.onInterstitialDismissed(interstitialAd);
  }

  @Override
  public void onNoAdsAvailable(AdView banner) {
    fail(banner);
  }
}
