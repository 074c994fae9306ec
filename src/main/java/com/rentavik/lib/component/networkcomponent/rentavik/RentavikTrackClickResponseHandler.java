package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.util.LoggerExt;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Opens the landing page that answers a click-tracking request.
 */
public class RentavikTrackClickResponseHandler {

    private static final LoggerExt LOG = LoggerExt.getInstance();

    protected String mTag = "RentavikTrackClickResponseHandler";

    private final Context mContext;

    public RentavikTrackClickResponseHandler(Context context, ResponseBean.ResponseData revenueData,
            ResponseBean bean) {
        mContext = context;
    }

    /**
     * A subclass that knows the landing page itself gives it here; null takes the response's.
     */
    protected String getOverridenLocationUrl() {
        return null;
    }

    public void handleResponse(HttpResponse response) {
        String url = getOverridenLocationUrl();
        if (url == null) {
            Header location = response.getFirstHeader("Location");
            url = location == null ? null : location.getValue();
        }
        if (url == null) {
            LOG.logWarning(mTag, "No landing page in the click-tracking response.");
            return;
        }
        LOG.logDebug(mTag, "Opening landing page {0}", url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The context may be no Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
