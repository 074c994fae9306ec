package com.rentavik.lib.component;

import android.view.View;

import java.util.Map;

/**
 * What the app calls on an adaptor that AdaptorFactory made for it.
 */
public interface IRentavikAdaptor {

    enum RentavikAdType {
        BANNER_AD_TYPE, INTERSTITIAL_AD_TYPE
    }

    enum AdaptorAction {
        PRECACHE_INTERSTITIAL("precacheInterstitial");

        private final String mCode;

        AdaptorAction(String code) {
            mCode = code;
        }

        public String getCode() {
            return mCode;
        }
    }

    void setAdaptorListener(IAdaptorListener listener);

    void setLayoutParametersResolver(LayoutParametersResolver resolver);

    /**
     * Refuses parameters that the network can't work with by throwing IllegalArgumentException.
     */
    void setParameters(Map<String, ?> parameters) throws IllegalArgumentException;

    RentavikAdType getAdType();

    String getNetworkName();

    boolean supports(String adAction);

    View getNewAd();

    View precacheAd();

    void stop();

    void resume();

    void destroy();
}
