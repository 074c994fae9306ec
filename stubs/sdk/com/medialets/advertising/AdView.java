/*
 * Stand-in for the Medialets SDK's AdView (an ad service that can't be had here): a view that
 * tells its listener what happens to its ad.
 */
package com.medialets.advertising;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
  private AdListener mAdListener;

  public interface AdListener {
    void onAdVisible(AdView banner);

    void onFinishedLoadingView(AdView banner);

    void onInterstitialDismissed(AdView interstitialAd);

    void onNoAdsAvailable(AdView banner);
  }

  public AdView(Context context) {
    super(context);
  }

  public void setAdListener(AdListener listener) {
    mAdListener = listener;
  }

  AdListener getAdListener() {
    return mAdListener;
  }
}
