/*
 * Loads the URL from the intent into a full-screen WebView with JavaScript enabled, and makes Back
 * walk through that view's history before leaving.
 */
package com.bririlin.appstudio.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at extra url in a web view; links open in the same view.
 */
public class WebViewActivity extends AppStudioActivity {

    public static final String URL_KEY = "com.bririlin.appstudio.activities.WebViewActivity.url";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view rather than handing it to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);
        mWebView.loadUrl(getIntent().getStringExtra(URL_KEY));
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and finishes the activity only at its first
        // page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
