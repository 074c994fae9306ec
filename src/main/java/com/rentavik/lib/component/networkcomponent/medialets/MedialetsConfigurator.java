/*
 * Holds the Medialets settings read from the adaptor parameters and applies them to each
 * BannerAdView. The constructor binds to AdManagerService through a MidialetsServiceConnection
 * that the adaptor later uses for reflective calls. initConfigurator reads the app id, slot, size
 * and keyword values, and replaces a zero width or height with the resolver's layout size. It
 * rejects the parameters while the service is not connected, first trying the bind again if no
 * earlier bind succeeded.
 */
package com.rentavik.lib.component.networkcomponent.medialets;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.rentavik.lib.component.LayoutParametersResolver;
import com.rentavik.lib.component.networkcomponent.AbstractNetworkConfigurator;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;
import com.medialets.advertising.AdManagerService;
import com.medialets.advertising.BannerAdView;

import java.util.Map;

class MedialetsConfigurator extends AbstractNetworkConfigurator<BannerAdView> {

  private static final String APP_ID_KEY = "appId";

  private static final String WIDTH_KEY = "width";
  private static final String HEIGHT_KEY = "height";
  /**
   * Static, but reassigned by every constructor.
   */
  private static String sTag;

  private static final LoggerExt LOG = LoggerExt.getInstance();
  private String mApplicationId;

  private MedialetsAdaptor.MidialetsServiceConnection mConnection;
  private Context mContext;

  private String mBlockedKeywords;
  private Integer mHeight;

  private LayoutParametersResolver mLayoutParametersResolver;

  private String mSlotKeywords;

  private String mSlotName;

  private Integer mWidth;

  /**
   * True once bindService has accepted the request; this does not mean the service is connected,
   * which only getService reports. While false, each bind attempt retries.
   */
  private boolean mConnected;

  MedialetsConfigurator(String logtag, Context context) {
    mConnection = new MedialetsAdaptor.MidialetsServiceConnection(logtag);
    mContext = context;
    sTag = "MedialetsConfigurator";
    bindToMedialetsService();
  }

  private void bindToMedialetsService() {
    if (!mConnected) {
      try {
        Intent intent = new Intent(mContext, AdManagerService.class);
        // If bindService throws, the exception is logged and mConnected stays false.
        mConnected = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
      } catch (Exception e) {
        LOG.logWarning(sTag, e.getMessage());
      }
      if (!mConnected) {
        LOG.logError(sTag, "Could not bind to AdManager service!");
      }
    }
  }

  @Override
  protected void applyClientTargetingParamsToNetwork(Map<String, String> clientTargetingParams) {
    // Spaces become commas, for example "cars sport" gives "cars,sport", and "a  b" gives "a,,b".
    String keywords = clientTargetingParams.get("keyWords");
    if (keywords != null) {
      mSlotKeywords = keywords.replace(' ', ',');
    }
  }
  
  @Override
  public void configure(BannerAdView banner) {
    banner.setSlotName(mSlotName);
    banner.setSlotKeywords(mSlotKeywords);
    banner.setBlockedKeywords(mBlockedKeywords);
    banner.setWidth(mWidth);
    banner.setHeight(mHeight);
  }

  String getApplicationId() {
    return mApplicationId;
  }

  MedialetsAdaptor.MidialetsServiceConnection getConnection() {
    return mConnection;
  }

  @Override
  public void initConfigurator(Map<String, ?> params) throws IllegalArgumentException {
    // Targeting runs first, so a "slotKeywords" parameter read below overrides keywords taken from
    // "keyWords".
    applyClientTargetingIfAllowed(params);
    // Retrieve and check APPLICATION ID
    mApplicationId = (String) params.get(APP_ID_KEY);
    Utils.checkNotNull(mApplicationId, "appId can not be null");

    mSlotName = (String) params.get("slotName");
    // 0 is the default passed for a missing value and means "use the slot size". For example, with
    // no "width" and a resolved layout width of 320, mWidth becomes 320.
    mWidth = Utils.getIntValue((String) params.get(WIDTH_KEY), 0);
    mHeight = Utils.getIntValue((String) params.get(HEIGHT_KEY), 0);
    // Without a resolver, a zero width or height is kept as is.
    if (mLayoutParametersResolver != null) {
      ViewGroup.LayoutParams layoutParams = mLayoutParametersResolver.resolveParameters();
      if (mWidth.intValue() == 0) {
        LOG.logInfo(sTag, "No 'width' in params. Using slot size by default.");
        mWidth = layoutParams.width;
      }
      if (mHeight.intValue() == 0) {
        LOG.logInfo(sTag, "No 'height' in params. Using slot size by default.");
        mHeight = layoutParams.height;
      }
    }
    mBlockedKeywords = (String) params.get("blockedKeywords");
    Object slotKeywords = params.get("slotKeywords");
    // Keeps the targeting keywords when "slotKeywords" is absent.
    mSlotKeywords = slotKeywords != null ? (String) slotKeywords : mSlotKeywords;
    // All fields are already stored when this throws, so a later retry simply repeats the parsing.
    if (mConnection.getService() == null) {
      bindToMedialetsService();
      throw new IllegalArgumentException("Not connected to Medialets service yet. Try later.");
    }
  }

  /**
   * destroy passes null here after unbinding.
   */
  void setConnection(MedialetsAdaptor.MidialetsServiceConnection connection) {
    mConnection = connection;
  }

  void setLayoutParametersResolver(LayoutParametersResolver layoutParametersResolver) {
    mLayoutParametersResolver = layoutParametersResolver;
  }
}
