package com.dralenor.resebniki3;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the device's part for page loads: a page loads and calls the client back, and becomes an
 * entry of the history, while a javascript: URL runs in the page shown, which keeps its URL (the
 * tests hand the page to the JavaScript interface, as the script would).
 */
@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowWebView {
    @Implementation
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) return;
        performSuccessfulPageLoadClientCallbacks();
        pushEntryToHistory(url);
        super.loadUrl(url);
    }
}
