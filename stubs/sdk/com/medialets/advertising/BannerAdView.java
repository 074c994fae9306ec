/*
 * Stand-in for the Medialets SDK's BannerAdView (an ad service that can't be had here): a slot
 * that shows a plain block of its size once prepared, or has no ad when no slot name is set.
 * Keywords only target ads on a real ad server, so the stand-in takes and drops them.
 */
package com.medialets.advertising;

import android.content.Context;
import android.graphics.Color;

public class BannerAdView extends AdView {
  private String mSlotName;
  private int mWidth;
  private int mHeight;

  public BannerAdView(Context context) {
    super(context);
  }

  public void setSlotName(String slotName) {
    mSlotName = slotName;
  }

  public void setSlotKeywords(String slotKeywords) {
  }

  public void setBlockedKeywords(String blockedKeywords) {
  }

  public void setWidth(int width) {
    mWidth = width;
  }

  public void setHeight(int height) {
    mHeight = height;
  }

  public void prepare() {
    if (mSlotName == null) {
      getAdListener().onNoAdsAvailable(this);
      return;
    }
    setMinimumWidth(mWidth);
    setMinimumHeight(mHeight);
    setBackgroundColor(Color.rgb(0x1e, 0x5a, 0xa0));
    getAdListener().onFinishedLoadingView(this);
    setVisibility(VISIBLE);
    getAdListener().onAdVisible(this);
  }

  public void dismiss() {
    setVisibility(GONE);
  }
}
