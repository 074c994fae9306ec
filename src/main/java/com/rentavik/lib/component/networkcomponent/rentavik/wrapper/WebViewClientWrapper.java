/*
 * Forwards only onPageFinished to the wrapped client; every other callback keeps WebViewClient's
 * default behaviour.
 */
package com.rentavik.lib.component.networkcomponent.rentavik.wrapper;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Passes page-finished events on to the wrapped client.
 */
public class WebViewClientWrapper extends WebViewClient {

    private final WebViewClient mClient;

    public WebViewClientWrapper(WebViewClient client) {
        mClient = client;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mClient.onPageFinished(view, url);
    }
}
