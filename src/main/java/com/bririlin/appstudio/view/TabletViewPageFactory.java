package com.bririlin.appstudio.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;

/**
 * Makes the page views of the pager on a tablet; with margins enabled, pages are set apart by a
 * gap.
 */
public class TabletViewPageFactory extends PhoneViewPageFactory {

    private static final int PAGE_MARGIN_DP = 10;

    private final boolean mPageMarginEnabled;

    public TabletViewPageFactory(AppStudioViewPager pager, PageOrientation orientation, boolean pageMarginEnabled) {
        super(pager, orientation);
        mPageMarginEnabled = pageMarginEnabled;
    }

    @Override
    public void configureViewPager() {
        if (mPageMarginEnabled) {
            mPager.setPageMargin(AppStudioCore.getInstance().convertDipToPixels(PAGE_MARGIN_DP));
            mPager.setPageMarginDrawable(new ColorDrawable(Color.DKGRAY));
        } else {
            super.configureViewPager();
        }
    }
}
