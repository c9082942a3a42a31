package com.bririlin.appstudio.activities;

import static com.bririlin.appstudio.util.ApplicationConfigManagerTest.refresh;
import static com.bririlin.appstudio.util.ApplicationConfigManagerTest.stubUrl;
import static com.bririlin.appstudio.util.ApplicationConfigManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.smartphone.activity.SmartPhonePageViewActivity;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.view.AppStudioViewPager;
import com.bririlin.appstudio.view.AppStudioViewPagerAdapter;
import com.bririlin.appstudio.view.AppStudioWebView;
import com.bririlin.appstudio.view.WidgetImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PageViewActivityTest {

    private ActivityController<? extends PageViewActivity> controller;
    private PageViewActivity activity;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Constants.APP_CONFIG_URL = stubUrl("config.json");
        refresh();
        install("sample-1");
    }

    @After
    public void tearDown() {
        Constants.APP_CONFIG_URL = "";
    }

    static void install(final String issueId) throws Exception {
        AppStudioCore.getInstance().requestInstall(issueId);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppStudioCore.getInstance().getInstallManager().getIssueTaskState(issueId) == null;
            }
        });
    }

    /** Opens sample-1 the way the store does, at the page when one is given. */
    @SuppressWarnings("unchecked")
    private void open(String pageId) throws Exception {
        Activity store = Robolectric.buildActivity(Activity.class).setup().get();
        AppStudioCore.getInstance().startPageViewActivity(store, "sample-1", pageId);
        Intent intent = shadowOf(store).getNextStartedActivity();
        controller = Robolectric.buildActivity((Class<? extends PageViewActivity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        activity = controller.get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private AppStudioViewPager pager() {
        return activity.findViewById(R.id.page_view_pager);
    }

    private String page() {
        return pager().getCurrentPage().getIdentifier();
    }

    /** The current page's web view, its page loaded as the page's script would report. */
    static AppStudioWebView web(AppStudioViewPager pager) {
        AppStudioWebView web = ((AppStudioViewPagerAdapter) pager.getAdapter()).currentWebView();
        if (shadowOf(web).getLastLoadDataWithBaseURL() == null) {
            shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("devicePixelRatio://1", "", 0, ConsoleMessage.MessageLevel.LOG));
            idle();
            shadowOf(web).getWebViewClient().onPageFinished(web, "");
            idle();
        }
        return web;
    }

    /** A notification from the current page's script. */
    static void notify(AppStudioViewPager pager, String notification) {
        ((AppStudioWebView.JavascriptHandler) shadowOf(web(pager)).getJavascriptInterface("javascriptHandler")).handleNotification(notification);
        idle();
    }

    private void notify(String notification) {
        notify(pager(), notification);
    }

    @Test
    public void opensTheIssueWithScriptsAndWidgetsPagesAndWalksBack() throws Exception {
        open(null);
        assertTrue(activity instanceof SmartPhonePageViewActivity);
        assertEquals(2, pager().getAdapter().getCount());
        assertEquals("sample-1-p2", page());
        AppStudioWebView web = web(pager());
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("poll_can_scroll.js") && html.contains("play_video.js") && html.contains("javascriptHandler.handleNotification"));
        boolean widget = false;
        for (int i = 0; i < web.getChildCount(); i++) {
            widget |= web.getChildAt(i) instanceof WidgetImageView;
        }
        assertTrue(widget);
        assertEquals("sample-1", AppStudioCore.getInstance().getApplicationConfigManager().getAvailableLastViewedIssue(activity).getIdentifier());

        notify("changePage://next");
        assertEquals("sample-1-p3", page());
        notify("navigateTo://{\"index\":0}");
        assertEquals("sample-1-p2", page());
        activity.onBackPressed();
        assertEquals("sample-1-p3", page());
        activity.onBackPressed();
        assertEquals("sample-1-p2", page());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensAtPageIdKeepsItWhenTurnedAndRightToLeftOnTheLastPage() throws Exception {
        open("sample-1-p3");
        assertEquals("sample-1-p3", page());
        RuntimeEnvironment.setQualifiers("+land");
        PageViewActivity before = activity;
        activity.onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        System.out.println("DBG recreated " + (before != activity) + " idx " + pager().getCurrentPageIndex() + " p0 " + ((AppStudioViewPagerAdapter) pager().getAdapter()).getPage(0).getIdentifier());
        idle();
        System.out.println("DBG after idle idx " + pager().getCurrentPageIndex());
        assertEquals("sample-1-l3", page());

        RuntimeEnvironment.setQualifiers("+port");
        Issue issue = Issue.issueForIdentifier(AppStudioCore.getInstance().getReadableDatabase(), "sample-1", true);
        issue.setDirection("rtl");
        issue.save(AppStudioCore.getInstance().getWritableDatabase());
        open(null);
        assertEquals(1, pager().getCurrentPageIndex());
        assertEquals("sample-1-p3", pager().getAdapter() instanceof AppStudioViewPagerAdapter
                ? ((AppStudioViewPagerAdapter) pager().getAdapter()).getPage(0).getIdentifier() : null);
    }

    @Test
    public void tocArticleGoesToItsPageOrIssueOrAnchor() throws Exception {
        open("sample-1-p3");
        shadowOf(activity).clickMenuItem(PageViewActivity.MENU_CONTENTS);
        Intent tocIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        TocViewActivity toc = Robolectric.buildActivity(TocViewActivity.class, tocIntent).setup().get();
        idle();
        AppStudioViewPager tocPager = toc.findViewById(R.id.page_view_pager);
        assertEquals("sample-1-p1", tocPager.getCurrentPage().getIdentifier());
        notify(tocPager, "articleById://feature");
        assertTrue(toc.isFinishing());
        shadowOf(activity).receiveResult(tocIntent, Activity.RESULT_OK, shadowOf(toc).getResultIntent());
        idle();
        assertEquals("sample-1-p2", page());

        Intent anchored = new Intent().putExtra(PageViewActivity.PAGE_ID, "sample-1-p3").putExtra(PageViewActivity.EXTRA_ANCHOR_ID, "storm");
        shadowOf(activity).receiveResult(tocIntent, Activity.RESULT_OK, anchored);
        AppStudioWebView web = web(pager());
        assertEquals("sample-1-p3", page());
        assertEquals("javascript:PR.Bridge.animateToElement(\"storm\")", shadowOf(web).getLastLoadedUrl());

        Constants.APP_CONFIG_URL = stubUrl("second.json");
        refresh();
        install("sample-2");
        Intent other = new Intent().putExtra(PageViewActivity.EXTRA_ISSUE, "sample-2").putExtra(PageViewActivity.PAGE_ID, "sample-2-p1");
        shadowOf(activity).receiveResult(tocIntent, Activity.RESULT_OK, other);
        idle();
        assertEquals("sample-2", activity.getCurrentIssue().getIdentifier());
        assertEquals("sample-2-p1", page());
    }
}
