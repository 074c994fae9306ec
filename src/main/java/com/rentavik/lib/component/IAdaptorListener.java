package com.rentavik.lib.component;

/**
 * The app's listener for the ads of one adaptor.
 */
public interface IAdaptorListener {

    void didLoad(String networkName, boolean isInterstitial);

    void failedToLoad(String networkName, boolean isInterstitial, String message);

    void didClick(String viewId, String networkName);
}
