/*
 * Reads the iElmelia parameter map into an app key, an ad-type code, a banner size and a location
 * code, and rejects combinations the adaptor cannot use. initConfigurator fills every field, and
 * the getters only return them, so isInterstitial and getAdType need it to have run first. Any ad
 * type other than the banner code counts as interstitial.
 */
package com.rentavik.lib.component.networkcomponent.ivdopia;

import com.rentavik.lib.component.networkcomponent.AbstractNetworkConfigurator;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

import java.util.Map;

/**
 * Parses and validates iElmelia parameters. Call initConfigurator before any getter that depends on
 * mAdType.
 */
class IvdopiaConfigurator extends AbstractNetworkConfigurator <Object>{

    private static final LoggerExt LOG = LoggerExt.getInstance();

    static final String AD_TYPE_BANNER = "banner";
    private static final String AD_TYPE_IN_APP = "inApp";

    private static final String APP_KEY = "appKey";
    private static final String BANNER_LOCATION = "bannerLocation";
    private static final String BANNER_SIZE = "bannerSize";
    private static final String AD_TYPE = "adType";
    static final int BANNER_LOCATION_TOP_VALUE = 0;
    private static final String BANNER_LOCATION_TOP = "top";
    private static final int BANNER_LOCATION_BOTTOM_VALUE = 1;
    private static final String BANNER_LOCATION_BOTTOM = "bottom";
    static final int RentavikTypeIvdopiaAdTypeBanner = 0xAD03;

    private Integer mAdType;
    private String mAppKey;
    private Integer mBannerLocation;
    private String mBannerSize;

    /**
     * Static, so all instances share it; each constructor call resets it to the same simple class
     * name.
     */
    private static String sTag;

    IvdopiaConfigurator(){
        sTag = IvdopiaConfigurator.class.getSimpleName();
    }
    
    /**
     * Matching ignores case: "Banner" gives RentavikTypeIvdopiaAdTypeBanner and "INAPP" gives
     * 0xAD02. Null or any other text gives null, which initConfigurator then rejects.
     */
    private Integer getAdType(final String adType) {
        Integer result = null;
        if (null != adType) {
            if (adType.equalsIgnoreCase(AD_TYPE_BANNER)) {
                result = RentavikTypeIvdopiaAdTypeBanner;
            } else if (adType.equalsIgnoreCase(AD_TYPE_IN_APP)) {
                result = 0xAD02;
            }
        }
        return result;
    }
    
    /**
     * "TOP" gives 0 and "bottom" gives 1; null or any other text gives null.
     */
    private Integer getBannerLocation(final String bannerLocation) {
        Integer position = null;
        if (null != bannerLocation) {
            if (bannerLocation.equalsIgnoreCase(BANNER_LOCATION_TOP)) {
                position = BANNER_LOCATION_TOP_VALUE;
            } else if (bannerLocation.equalsIgnoreCase(BANNER_LOCATION_BOTTOM)) {
                position = BANNER_LOCATION_BOTTOM_VALUE;
            }
        }
        return position;
    }
    
    /**
     * Only the three listed sizes pass, matched ignoring case. The input is returned unchanged, so
     * "320x48" stays lowercase, and any other value gives null.
     */
    private String getBannerSize(final String bannerSize) {
        String result = null;
        if (null != bannerSize) {
            if (bannerSize.equalsIgnoreCase("320X48")
                || bannerSize.equalsIgnoreCase("300X250")
                || bannerSize.equalsIgnoreCase("320X75")) {
                result = bannerSize;
            }
        }
        return result;
    }
   
    @Override
    public void initConfigurator(Map<String, ?> parameters) throws IllegalArgumentException {
        // Targeting runs before any check, so it is applied even when validation then rejects the
        // map.
        applyClientTargetingIfAllowed(parameters);
        // Values are cast to String, so a non-String value ends in a ClassCastException.
        mAppKey = (String) parameters.get(APP_KEY);
        Utils.checkNotNull(mAppKey, "appKey can not be null");

        mAdType = getAdType((String) parameters.get(AD_TYPE));
        Utils.checkNotNull(mAdType, "adType can not be null");

        // Size and location are parsed for every type but required only for banners; e.g. adType
        // "inApp" with no bannerSize passes, and getBannerSize then returns null.
        mBannerSize = getBannerSize((String) parameters.get(BANNER_SIZE));
        mBannerLocation = getBannerLocation((String) parameters.get(BANNER_LOCATION));
        if (RentavikTypeIvdopiaAdTypeBanner == mAdType.intValue()) {
            Utils.checkNotNull(mBannerSize, "If adType is banner, then bannerSize can not be null");
            Utils.checkNotNull(mBannerLocation, "If adType is banner, then bannerLocation can not be null");
        }

        LOG.logInfo(sTag, "appKey for vdoView: {0}", mAppKey);
    }

    String getBannerSize() {
        return mBannerSize;
    }

    Integer getBannerLocation() {
        return mBannerLocation;
    }

    boolean isInterstitial() {
        // True for every non-banner code; throws NullPointerException while mAdType has not been
        // set by initConfigurator.
        return !mAdType.equals(RentavikTypeIvdopiaAdTypeBanner);
    }

    String getAppKey() {
        return mAppKey;
    }

    Integer getAdType() {
        return mAdType;
    }

    @Override
    public void configure(Object network) {

    }

    @Override
    protected void applyClientTargetingParamsToNetwork(Map<String, String> params) {

    }

}
