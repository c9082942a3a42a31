package com.bririlin.appstudio.view;

import android.content.Context;
import android.view.ViewGroup;

import com.bririlin.appstudio.constants.PageOrientation;

/**
 * Makes the page views of the pager on a phone: one full-width web view a page, no margin.
 */
public class PhoneViewPageFactory {

    protected final AppStudioViewPager mPager;

    public PhoneViewPageFactory(AppStudioViewPager pager, PageOrientation orientation) {
        mPager = pager;
    }

    public void initializeFactory(Context context) {
        // nothing to prepare for full-width pages.
    }

    public void configureViewPager() {
        mPager.setPageMargin(0);
    }

    public float getPageWidth(int position, int count) {
        return 1f;
    }

    /**
     * Adds a web view for the page to the container, tagged with the page identifier (the key the
     * adapter finds it by) and reporting to the pager.
     */
    public AppStudioWebViewPage instantiateWebViewPage(Context context, ViewGroup container, String identifier,
            AppStudioViewPager pager, int position, int count, boolean responsive) {
        AppStudioWebView webView = new AppStudioWebView(context);
        webView.setTag(identifier);
        webView.setDelegate(pager);
        container.addView(webView);
        return webView;
    }
}
