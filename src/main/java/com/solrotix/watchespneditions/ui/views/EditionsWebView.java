/*
 * Creates the edition WebView with EditionsWebViewClient handling its navigation and with
 * JavaScript and DOM storage turned on for the pages it loads.
 */
package com.solrotix.watchespneditions.ui.views;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView that shows the edition site. Links in the page are routed by EditionsWebViewClient.
 */
public class EditionsWebView extends WebView {

    public EditionsWebView(Context context) {
        super(context);
        setWebViewClient(new EditionsWebViewClient(context));
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }
}
