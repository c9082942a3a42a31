/*
 * Robolectric tests of the page viewer, run on issue sample-1 installed from stub content. setUp
 * points the config at a stub, refreshes it and installs sample-1. open starts the viewer through
 * the core from a plain activity and builds whichever PageViewActivity subclass the intent names.
 * web completes a page load by sending the callbacks a real page would, and notify passes a
 * notification string to that page's javascriptHandler. Both idle the main looper after each step
 * so posted work runs before the asserts. Through these helpers the tests drive paging, back
 * history, turning, contents and article links, media, page state, widgets, search and the pinch
 * scrubber.
 */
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
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.util.Utility;
import com.bririlin.appstudio.view.AudioControllerPlayer;
import com.bririlin.appstudio.view.HTML5ReplacementVideoView;
import com.bririlin.appstudio.view.HTML5ReplacementVideoViewContainer;
import com.bririlin.appstudio.smartphone.activity.SmartPhonePageViewActivity;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.view.AppStudioViewPager;
import com.bririlin.appstudio.view.AppStudioViewPagerAdapter;
import com.bririlin.appstudio.view.AppStudioWebView;
import com.bririlin.appstudio.view.Widget360ImageView;
import com.bririlin.appstudio.view.WidgetImageView;
import com.bririlin.appstudio.view.WidgetInlineVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PageViewActivityTest {

    /**
     * Kept so tests can drive lifecycle steps and configuration changes on the open viewer.
     */
    private ActivityController<? extends PageViewActivity> controller;
    /**
     * Read again from the controller after a configuration change.
     */
    private PageViewActivity activity;

    @Before
    public void setUp() throws Exception {
        // stubUrl and refresh come from ApplicationConfigManagerTest; the stub config supplies
        // sample-1.
        Constants.APP_CONFIG_URL = stubUrl("config.json");
        refresh();
        install("sample-1");
    }

    @After
    public void tearDown() {
        Constants.APP_CONFIG_URL = "";
        Constants.GA_TRACKING_ID = "";
    }

    static void install(final String issueId) throws Exception {
        // The install runs in the background; waitFor polls until the install manager no longer
        // holds a task state for the issue.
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
        // A plain Activity is the caller, so the intent the core starts can be read from its
        // shadow.
        Activity store = Robolectric.buildActivity(Activity.class).setup().get();
        AppStudioCore.getInstance().startPageViewActivity(store, "sample-1", pageId);
        Intent intent = shadowOf(store).getNextStartedActivity();
        // The intent's class name decides the viewer subclass, e.g. SmartPhonePageViewActivity at
        // default qualifiers.
        controller = Robolectric.buildActivity((Class<? extends PageViewActivity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        activity = controller.get();
        idle();
    }

    static void idle() {
        // Runs main looper tasks due within the next second of fake time, covering delayed posts
        // as well.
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
        // A view that already has HTML is returned as is; otherwise the devicePixelRatio console
        // message gets the HTML loaded and onPageFinished then completes the load.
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

    @SuppressWarnings("unchecked")
    private static <T extends View> T child(ViewGroup parent, Class<T> type) {
        // Returns the first direct child of that type, or null when none matches; nested views are
        // not searched.
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) {
                return (T) parent.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void opensTheIssueWithScriptsAndWidgetsPagesAndWalksBack() throws Exception {
        File a1 = new File(Issue.issueForIdentifier(AppStudioCore.getInstance().getReadableDatabase(), "sample-1", true).baseIssuePath(null), "a1.html");
        // Two widgets are spliced into the page's widget list by replacing its closing "]
        // MAGIQ_WIDGETS_END" marker: an autoplaying video and a two-frame 360 image.
        String widgets = ", {\"type\": \"video\", \"width\": 80, \"height\": 60, \"src\": \"v.mp4\", \"autoplay\": true}, "
                + "{\"type\": \"image360\", \"width\": 80, \"height\": 60, \"frames\": [\"img/pic.png\", \"img/pic.png\"]}] MAGIQ_WIDGETS_END";
        // The file is changed on disk before open, so the viewer reads the edited page.
        Files.write(a1.toPath(), new String(Files.readAllBytes(a1.toPath()), "UTF-8").replace("] MAGIQ_WIDGETS_END", widgets).getBytes("UTF-8"));
        open(null);
        assertTrue(activity instanceof SmartPhonePageViewActivity);
        // Two pages: the contents page sample-1-p1 is not in the pager, so with no page id the
        // viewer starts at p2.
        assertEquals(2, pager().getAdapter().getCount());
        assertEquals("sample-1-p2", page());
        AppStudioWebView web = web(pager());
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("poll_can_scroll.js") && html.contains("play_video.js") && html.contains("javascriptHandler.handleNotification"));
        // The page's line breaks stay, so a line comment in a script ends at its line.
        assertTrue(html.contains("<body>\n<div id=\"jigger\"></div>\n"));
        assertNotNull(child(web, WidgetImageView.class));
        WidgetInlineVideoView video = child(web, WidgetInlineVideoView.class);
        assertTrue(video.isPlaying());
        Widget360ImageView turnable = child(web, Widget360ImageView.class);
        // A 15 pixel drag turns the two-frame image by one frame.
        turnable.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
        turnable.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 15));
        assertEquals(1, turnable.getFrame());
        // Opening the issue records it as the last viewed issue.
        assertEquals("sample-1", AppStudioCore.getInstance().getApplicationConfigManager().getAvailableLastViewedIssue(activity).getIdentifier());

        // Turning to the next page stops the video on the page left.
        notify("changePage://next");
        assertEquals("sample-1-p3", page());
        assertFalse(video.isPlaying());
        AppStudioWebView third = web(pager());
        // Index 0 is the pager's first page, p2; the page left has offScreen() run in its view.
        notify("navigateTo://{\"index\":0}");
        assertEquals("sample-1-p2", page());
        assertEquals("javascript:offScreen()", shadowOf(third).getLastLoadedUrl());
        // Back steps through the pages visited, p3 and then the first p2, and only a third press
        // finishes.
        activity.onBackPressed();
        assertEquals("sample-1-p3", page());
        activity.onBackPressed();
        assertEquals("sample-1-p2", page());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private void turnToLandscape() {
        // +land adds landscape to the current qualifiers; the controller then hands the new
        // configuration to the activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        activity = controller.get();
        idle();
    }

    @Test
    public void opensAtPageIdKeepsItWhenTurnedAndRightToLeftOnTheLastPage() throws Exception {
        open("sample-1-p3");
        assertEquals("sample-1-p3", page());
        turnToLandscape();
        // p3 maps to its landscape counterpart, l3.
        assertEquals("sample-1-l3", page());
        // A swipe after the turn stops the page it leaves; the turn added no history to go back through.
        AppStudioWebView turned = web(pager());
        pager().beginFakeDrag();
        // Dragging by more than half the width changes page.
        pager().fakeDragBy(pager().getWidth() * 0.6f);
        pager().endFakeDrag();
        assertEquals("javascript:offScreen()", shadowOf(turned).getLastLoadedUrl());
        // Swipes add no history either, so a single back press finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Back to portrait for the second open.
        RuntimeEnvironment.setQualifiers("+port");
        Issue issue = Issue.issueForIdentifier(AppStudioCore.getInstance().getReadableDatabase(), "sample-1", true);
        // With direction rtl the pager order is reversed: index 0 holds p3, and the viewer starts
        // at index 1, p2.
        issue.setDirection("rtl");
        issue.save(AppStudioCore.getInstance().getWritableDatabase());
        open(null);
        assertEquals(1, pager().getCurrentPageIndex());
        assertEquals("sample-1-p2", page());
        assertEquals("sample-1-p3", ((AppStudioViewPagerAdapter) pager().getAdapter()).getPage(0).getIdentifier());
    }

    @Test
    public void aPageOfSeveralFontSizesKeepsItsSizeWhenTurned() throws Exception {
        // Builds eight pages: sizes 10 and 20, article pages 1 and 2, portrait (0, "-p") and
        // landscape (1, "-l"); e.g. "f20-l2" is size 20, page 2, landscape.
        String pages = "";
        for (int size : new int[] { 10, 20 }) {
            for (int n = 1; n <= 2; n++) {
                for (int o = 0; o <= 1; o++) {
                    pages += (pages.isEmpty() ? "" : ",") + "{'identifier': 'f" + size + (o == 0 ? "-p" : "-l") + n + "', 'fileUrl': 'a.html', "
                            + "'orientation': " + o + ", 'fontSize': " + size + ", 'contents': [{'identifier': 'art', 'pageOfContent': " + n + "}]}";
                }
            }
        }
        // A zip holding issue.json and a.html is written to a temp file, and sample-1's URL is
        // pointed at it before installing again.
        File zip = File.createTempFile("fonts", ".zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("issue.json"));
        // Single quotes are swapped for double quotes to make the JSON valid.
        out.write(("{'contents': [{'identifier': 'art', 'title': 'Art'}], 'pages': [" + pages + "]}").replace('\'', '"').getBytes("UTF-8"));
        out.putNextEntry(new ZipEntry("a.html"));
        out.write("<body>A storm</body>".getBytes("UTF-8"));
        out.close();
        Issue issue = Issue.issueForIdentifier(AppStudioCore.getInstance().getReadableDatabase(), "sample-1", true);
        issue.url = zip.toURI().toString();
        issue.save(AppStudioCore.getInstance().getWritableDatabase());
        install("sample-1");

        // A phone reads the largest size, and keeps it when turned.
        open("f20-p2");
        assertEquals("f20-p2", page());
        turnToLandscape();
        assertEquals("f20-l2", page());
    }

    @Test
    public void tocArticleGoesToItsPageOrIssueOrAnchor() throws Exception {
        open("sample-1-p3");
        // The contents item starts the TOC screen for a result; its intent is used to build a real
        // TocViewActivity.
        shadowOf(activity).clickMenuItem(PageViewActivity.MENU_CONTENTS);
        Intent tocIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        TocViewActivity toc = Robolectric.buildActivity(TocViewActivity.class, tocIntent).setup().get();
        idle();
        AppStudioViewPager tocPager = toc.findViewById(R.id.page_view_pager);
        // The contents screen shows p1, the TOC page the viewer's pager leaves out.
        assertEquals("sample-1-p1", tocPager.getCurrentPage().getIdentifier());
        // A video played on the contents page is tracked with the issue of the contents.
        Constants.GA_TRACKING_ID = "UA-1";
        notify(tocPager, "reporting://" + encode("{\"title\":\"Clip\",\"type\":\"Video\",\"widget\":\"html5video\",\"path\":\"http://v.mp4\"}"));
        // The logged label joins the issue id, the page identifier and the video path.
        assertTrue(ShadowLog.getLogsForTag("AppStudioGATrackerV3").toString().contains("el=sample-1 - sample-1-p1 (1) - http://v.mp4"));
        // Following an article finishes the contents screen with a result, which is handed back to
        // the viewer by hand.
        notify(tocPager, "articleById://feature");
        assertTrue(toc.isFinishing());
        shadowOf(activity).receiveResult(tocIntent, Activity.RESULT_OK, shadowOf(toc).getResultIntent());
        idle();
        assertEquals("sample-1-p2", page());

        // A result with a page and an anchor makes the viewer go to p3 and scroll to the element
        // "storm".
        Intent anchored = new Intent().putExtra(PageViewActivity.PAGE_ID, "sample-1-p3").putExtra(PageViewActivity.EXTRA_ANCHOR_ID, "storm");
        shadowOf(activity).receiveResult(tocIntent, Activity.RESULT_OK, anchored);
        AppStudioWebView web = web(pager());
        assertEquals("sample-1-p3", page());
        assertEquals("javascript:PR.Bridge.animateToElement(\"storm\")", shadowOf(web).getLastLoadedUrl());

        // A second config adds sample-2; a result naming that issue switches the viewer over to
        // it.
        Constants.APP_CONFIG_URL = stubUrl("second.json");
        refresh();
        install("sample-2");
        Intent other = new Intent().putExtra(PageViewActivity.EXTRA_ISSUE, "sample-2").putExtra(PageViewActivity.PAGE_ID, "sample-2-p1");
        shadowOf(activity).receiveResult(tocIntent, Activity.RESULT_OK, other);
        idle();
        assertEquals("sample-2", activity.getCurrentIssue().getIdentifier());
        assertEquals("sample-2-p1", page());
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String encode(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    @Test
    public void articleLinksReachTheirPageIssueOrMessageAndTheStoreLinkLeaves() throws Exception {
        open("sample-1-p3");
        // "feature" is an article on p2, so the link moves from p3 to p2.
        notify("articleById://feature");
        assertEquals("sample-1-p2", page());
        // A link to the page already shown leaves its elements running.
        AppStudioWebView shown = web(pager());
        notify("articleById://feature");
        assertEquals("sample-1-p2", page());
        // Linking again to the shown page only runs removeDocumentJigger on it, with no page
        // change.
        assertEquals("javascript:removeDocumentJigger()", shadowOf(shown).getLastLoadedUrl());
        notify("articleById://nowhere");
        assertEquals(text(R.string.article_not_exist), ShadowToast.getTextOfLatestToast());
        Constants.APP_CONFIG_URL = stubUrl("second.json");
        refresh();
        String link = "navigateTo://{\"articleId\":\"notes\",\"issueId\":\"sample-2\"}";
        notify(link);
        // sample-2 is known from the second config but not installed, while "unknown" is not known
        // at all, and each gets its own message.
        assertEquals(text(R.string.issue_not_installed), ShadowToast.getTextOfLatestToast());
        notify("navigateTo://{\"articleId\":\"notes\",\"issueId\":\"unknown\"}");
        assertEquals(text(R.string.issue_not_available), ShadowToast.getTextOfLatestToast());
        install("sample-2");
        notify(link);
        assertEquals("sample-2-p1", page());
        notify("internal://issues");
        assertEquals(StoreActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mediaResourcesAndExternalLinksGoWhereThePageSends() throws Exception {
        open("sample-1-p2");
        // Resource paths in notifications are resolved against this issue folder.
        String base = activity.getCurrentIssue().baseIssuePath(activity) + "/";
        // Registers a 60 second track for a.mp3 so the shadow media player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "a.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        notify("audio://a.mp3");
        assertTrue(AudioControllerPlayer.isPlaying());
        // The toggle action pauses the track that is playing.
        notify("inlineAudio://" + encode("{\"src\":\"a.mp3\",\"action\":\"toggle\"}"));
        assertFalse(AudioControllerPlayer.isPlaying());

        notify("openImage://img/pic.png");
        assertEquals(base + "img/pic.png", next().getStringExtra(ImageViewActivity.IMAGE_PATH_KEY));
        notify("geolocation://?lat=51.5&lon=-0.5");
        // Coordinates become a maps URL opened in the in-app web view.
        assertEquals("http://maps.google.co.uk/maps?q=51.5 -0.5", next().getStringExtra(WebViewActivity.URL_KEY));
        notify("localResource://a2.html");
        assertTrue(next().getStringExtra(WebViewActivity.URL_KEY).endsWith("/sample_1/a2.html"));
        notify("localResource://img/pic.png");
        Intent resource = next();
        // An HTML resource opens in the web view, while an image goes out through the content
        // provider with its MIME type.
        assertEquals("image/png", resource.getType());
        assertTrue(resource.getDataString().startsWith("content://com.bririlin.appstudio.provider/"));
        notify("inlineVideo://clip.mp4");
        ShadowActivity.IntentForResult video = shadowOf(activity).getNextStartedActivityForResult();
        // Inline video is started for a result with request code 6.
        assertEquals(6, video.requestCode);
        assertEquals("video/*", video.intent.getType());
        notify("mailto:reader@example.com?subject=Hi");
        assertEquals("reader@example.com", next().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        notify("tel:123");
        assertEquals(Intent.ACTION_DIAL, next().getAction());
        notify("gallery://{\"images\":[\"img/pic.png\"]}");
        SlideShowActivity slides = Robolectric.buildActivity(SlideShowActivity.class, next()).setup().get();
        // The slide show's pager holds the one image named.
        assertEquals(1, ((ViewPager) ((ViewGroup) slides.findViewById(android.R.id.content)).getChildAt(0)).getAdapter().getCount());

        notify("http://example.com/");
        assertEquals("http://example.com/", next().getDataString());
        // Offline, an external link starts nothing and shows an alert dialog instead.
        for (NetworkInfo info : ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        // Earlier intents are cleared so a null from next() shows nothing new started.
        shadowOf(activity).clearNextStartedActivities();
        notify("http://example.com/");
        assertNull(next());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void pageStateScreenShotWidgetReportsAndReplacementVideos() throws Exception {
        Constants.GA_TRACKING_ID = "UA-1";
        open("sample-1-p2");
        AppStudioWebView web = web(pager());
        notify("savestate://" + encode("{\"read\":true}"));
        // savestate stores the decoded JSON on the page row; resetstate sets it back to null.
        assertEquals("{\"read\":true}", Page.pageForIdentifier(AppStudioCore.getInstance().getReadableDatabase(), "sample-1-p2").stateData);
        notify("resetstate://");
        assertNull(Page.pageForIdentifier(AppStudioCore.getInstance().getReadableDatabase(), "sample-1-p2").stateData);

        notify("screenshot://");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The grant is delivered by hand with the request code the activity used; only then is
        // screenshot.jpg written.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(new File(Utility.getBaseFileDirString(activity), "screenshot.jpg").exists());

        notify("layer://popup1");
        notify("hotspot://spot1");
        notify("flip://flip1");
        notify("reporting://" + encode("{\"title\":\"Intro\",\"type\":\"Slideshow\",\"slide\":2}"));
        // Tracking is observed through the log tag, so each id appearing there shows its call was
        // tracked.
        String hits = ShadowLog.getLogsForTag("AppStudioGATrackerV3").toString();
        assertTrue(hits.contains("popup1") && hits.contains("spot1") && hits.contains("flip1") && hits.contains("Intro"));

        AppStudioWebView.JavascriptHandler js = (AppStudioWebView.JavascriptHandler) shadowOf(web).getJavascriptInterface("javascriptHandler");
        // videoDefinition places a hidden replacement view; playVideo then shows it and starts
        // playing.
        js.videoDefinition("{\"src\":\"clip.mp4\",\"width\":100,\"height\":80}", "v1", "10", "20");
        idle();
        HTML5ReplacementVideoViewContainer first = child(web, HTML5ReplacementVideoViewContainer.class);
        assertEquals(View.GONE, first.getVisibility());
        js.playVideo("v1", "10", "20", "100", "80");
        idle();
        assertEquals(View.VISIBLE, first.getVisibility());
        assertTrue(((HTML5ReplacementVideoView) first.getChildAt(0)).isPlaying());
        notify("html5Video://{\"x\":0,\"y\":0,\"width\":50,\"height\":40,\"src\":\"b.mp4\"}");
        // A second html5Video adds a new view as the last child and hides the first.
        View second = web.getChildAt(web.getChildCount() - 1);
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals(View.GONE, first.getVisibility());
        // After the page reloads, the same video gets a new view on the page.
        notify("resetstate://");
        notify("html5Video://{\"x\":0,\"y\":0,\"width\":50,\"height\":40,\"src\":\"b.mp4\"}");
        assertEquals(View.VISIBLE, child(web, HTML5ReplacementVideoViewContainer.class).getVisibility());
        // A video report without a path is tracked too.
        notify("reporting://" + encode("{\"title\":\"Clip\",\"type\":\"Video\",\"widget\":\"html5video\"}"));
        assertTrue(ShadowLog.getLogsForTag("AppStudioGATrackerV3").toString().contains("ea=Play el=sample-1 - sample-1-p2 (1) - null"));
    }

    @Test
    public void onlyAPagedPageGetsTheStackHelper() throws Exception {
        open("sample-1-p2");
        AppStudioWebView web = web(pager());
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        Page page = Page.pageForIdentifier(db, "sample-1-p2");
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        // The screen's real height in pixels divided by the density gives a page as tall as the
        // screen in dp; paged with that height gets page_stack_helper.js, and a null height does
        // not.
        page.height = Math.round(size.y / activity.getResources().getDisplayMetrics().density);
        page.paged = true;
        web.loadPage(page, activity.getCurrentIssue(), db);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("page_stack_helper.js"));
        page.height = null;
        web.loadPage(page, activity.getCurrentIssue(), db);
        assertFalse(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("page_stack_helper.js"));
    }

    @Test
    public void searchResultIsShownOnResumeWithTheTermHighlighted() throws Exception {
        open("sample-1-p2");
        assertTrue(activity.onSearchRequested());
        // The dialog's searchable info, found as the platform does for an activity with none of its own.
        PackageManager pm = activity.getPackageManager();
        // The application's default_searchable meta-data names the search activity relative to the
        // package.
        String name = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData
                .getString("android.app.default_searchable");
        ActivityInfo searchable = pm.getActivityInfo(new ComponentName(activity, activity.getPackageName() + name),
                PackageManager.GET_META_DATA);
        // SearchableInfo.getActivityMetaData is not public API, so it is called by reflection.
        SearchableInfo info = ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                from(Context.class, activity), from(ActivityInfo.class, searchable), from(int.class, 0));
        assertEquals(SuggestionProvider.AUTHORITY, info.getSuggestAuthority());
        Bundle appData = new Bundle();
        appData.putString(PageViewActivity.EXTRA_ISSUE, "sample-1");
        // APP_DATA carries the issue the search belongs to.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "storm").putExtra(SearchManager.APP_DATA, appData);
        SearchActivity results = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        // The picked result takes effect when the viewer resumes, so the pause and resume below
        // bring the jump to p3 and the highlight.
        shadowOf((ListView) results.findViewById(R.id.main_listview)).performItemClick(1);
        controller.pause().resume();
        AppStudioWebView web = web(pager());
        assertEquals("sample-1-p3", page());
        assertEquals("javascript:highlightAll(\"storm\")", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void pinchOpensTheScrubberAndATapGoesToThatPage() throws Exception {
        open(null);
        View.OnTouchListener touch = shadowOf(web(pager())).getOnTouchListener();
        // Two fingers start at x 0 and 1000 and move to 100 and 900, then 200 and 800, closing
        // from 1000 apart to 600: a pinch.
        touch.onTouch(null, touch(MotionEvent.ACTION_DOWN, 0));
        // ACTION_POINTER_DOWN shifted by index 1 marks the second pointer going down.
        touch.onTouch(null, touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 1000));
        touch.onTouch(null, touch(MotionEvent.ACTION_MOVE, 100, 900));
        touch.onTouch(null, touch(MotionEvent.ACTION_MOVE, 200, 800));
        ViewGroup main = activity.findViewById(R.id.page_view_main_layout);
        // The scrubber is the main layout's second child, a horizontal strip with one thumbnail
        // per pager page.
        ViewGroup strip = (ViewGroup) ((HorizontalScrollView) main.getChildAt(1)).getChildAt(0);
        assertEquals(2, strip.getChildCount());
        strip.getChildAt(1).performClick();
        idle();
        assertEquals("sample-1-p3", page());
        // Tapping a thumbnail also closes the scrubber, leaving one child.
        assertEquals(1, main.getChildCount());
    }

    /**
     * One finger pointer per x value, with ids from 0 and every pointer at y 500.
     */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 500;
        }
        // Down time 0, event time 10, and pointer count taken from xs; meta and flag fields are 0
        // and precision is 1.
        return MotionEvent.obtain(0, 10, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
