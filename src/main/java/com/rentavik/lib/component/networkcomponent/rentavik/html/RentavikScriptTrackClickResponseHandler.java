/*
 * Keeps the inherited track-click response handling but takes the overriding location URL from a
 * UrlProvider, and sets its own log tag in the constructor.
 */
package com.rentavik.lib.component.networkcomponent.rentavik.html;

import android.content.Context;

import com.rentavik.lib.component.networkcomponent.rentavik.RentavikTrackClickResponseHandler;
import com.rentavik.lib.network.beans.ResponseBean;

public class RentavikScriptTrackClickResponseHandler extends
        RentavikTrackClickResponseHandler {

    private final UrlProvider mUrlProvider;

    public RentavikScriptTrackClickResponseHandler(Context context,
            ResponseBean.ResponseData revenueData, UrlProvider urlProvider,
            ResponseBean bean) {
        super(context, revenueData, bean);
        this.mTag = "RentavikScriptTrackClickRequestHandler";
        this.mUrlProvider = urlProvider;
    }

    @Override
    protected String getOverridenLocationUrl() {
        // Asks the provider on every call, so the URL reflects whatever it returns at that moment.
        return mUrlProvider.getUrl();
    }

}
