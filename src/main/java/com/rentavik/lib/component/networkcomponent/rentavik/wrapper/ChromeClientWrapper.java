/*
 * Forwards only console messages and JS alerts to the wrapped client; every other callback keeps
 * WebChromeClient's default behaviour.
 */
package com.rentavik.lib.component.networkcomponent.rentavik.wrapper;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Passes console messages and alerts on to the wrapped client.
 */
public class ChromeClientWrapper extends WebChromeClient {

    private final WebChromeClient mClient;

    public ChromeClientWrapper(WebChromeClient client) {
        mClient = client;
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        mClient.onConsoleMessage(message, lineNumber, sourceID);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // The return value is the wrapped client's answer, so it decides whether the message
        // counts as handled.
        return mClient.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // A false answer lets the WebView show its own alert dialog.
        return mClient.onJsAlert(view, url, message, result);
    }
}
