package com.bririlin.appstudio.view;

/**
 * A page view of the pager: the view tagged with a page identifier, holding that page's web view.
 */
public interface AppStudioWebViewPage {

    AppStudioWebView getWebView();
}
