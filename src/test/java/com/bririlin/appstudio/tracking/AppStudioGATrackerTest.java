/*
 * Checks the GA tracker the core hands out, observing hits through Robolectric's ShadowLog under
 * the tag AppStudioGATrackerV3, one log line per hit. setUp sets a tracking id and clears the log,
 * and tearDown empties the id again. Each test runs the same fixed sequence of 21 track calls from
 * trackAll. It counts the lines with tracking on, after opting out (which persists across tracker
 * instances), and with no tracking id.
 */
package com.bririlin.appstudio.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStudioGATrackerTest {
    private AppStudioGATracker tracker;

    @Before
    public void setUp() {
        // A non-empty id makes isGAEnabled true, as the first test asserts.
        // noTrackingIdSendsNothing empties it to get the opposite.
        Constants.GA_TRACKING_ID = "UA-TEST-1";
        tracker = AppStudioCore.getInstance().getGATracker();
        // Clears earlier log lines so hits() counts only what this test produces.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        Constants.GA_TRACKING_ID = "";
    }

    private static List<ShadowLog.LogItem> hits() {
        return ShadowLog.getLogsForTag("AppStudioGATrackerV3");
    }

    /** Every track call the app makes, 21 in all. */
    private void trackAll() {
        Issue issue = new Issue();
        issue.setIdentifier("issue1");
        tracker.trackSearchEvent("query");
        tracker.trackPrivacyPage();
        tracker.trackIssueOpenedEvent("issue1");
        tracker.trackZoomImageEvent(issue, "img.png", 2);
        tracker.trackGeoLocationEvent(issue, "51,0", 2);
        tracker.trackLocalLinkEvent(issue, "doc.pdf", 2);
        tracker.trackEmailOnPageLinkEvent(issue, 2);
        tracker.trackExternalWebLinkEvent(issue, "http://example.com", 2);
        tracker.trackScreenShotWidgetEvent(issue, 2);
        tracker.trackPopupWidgetEvent(issue, "popup", 2);
        tracker.trackHotSpotWidgetEvent(issue, "spot", 2);
        tracker.trackFlipWidgetEvent(issue, "flip", 2);
        tracker.trackReportingWidgetEvent(issue, "Slideshow", "Intro", 2);
        // This is call index 13, checked in eachTrackCallSendsOneHit. Its label joins issue id,
        // page name with the number one higher in brackets, and file name. Here issue1, p3, 2 and
        // v.mp4 give "issue1 - p3 (3) - v.mp4", and the value is 1500.
        tracker.trackPlayVideoEvent(issue, "v.mp4", "p3", 2, 1500);
        tracker.trackProductPurchaseFailedEvent("com.x.jan");
        tracker.trackProductPurchaseCancelledEvent("com.x.jan");
        tracker.trackSubscriptionPurchaseFailedEvent("com.x.sub");
        tracker.trackSubscriptionPurchaseCancelledEvent("com.x.sub");
        tracker.trackRestoreTransactionsEvent(true);
        tracker.trackRestoreTransactionsEvent(false);
        tracker.trackSearchEvent("again");
    }

    @Test
    public void eachTrackCallSendsOneHit() {
        assertTrue(AppStudioGATracker.isGAEnabled());
        trackAll();
        assertEquals(21, hits().size());
        // A hit line lists type, tracking id, category, action, label and value. A search event
        // carries value 0.
        assertEquals("hit t=event tid=UA-TEST-1 ec=Search ea=Search el=query ev=0", hits().get(0).msg);
        assertTrue(hits().get(13).msg.endsWith("el=issue1 - p3 (3) - v.mp4 ev=1500"));
    }

    @Test
    public void optOutIsStoredAndStopsHits() {
        tracker.setAppOptOutState(true);
        trackAll();
        assertTrue(hits().isEmpty());
        // Kept in preferences: a new tracker is opted out too, until opted back in.
        AppStudioGATracker other = new AppStudioGATrackerV3(RuntimeEnvironment.getApplication());
        other.trackPrivacyPage();
        assertTrue(hits().isEmpty());
        other.setAppOptOutState(false);
        // Once the second tracker opts back in, the first one sends again, so the opt-out lives in
        // shared preferences rather than in either instance.
        tracker.trackPrivacyPage();
        assertEquals(1, hits().size());
    }

    @Test
    public void noTrackingIdSendsNothing() {
        // Emptied before the isGAEnabled check, because setUp had set it.
        Constants.GA_TRACKING_ID = "";
        assertFalse(AppStudioGATracker.isGAEnabled());
        trackAll();
        assertTrue(hits().isEmpty());
    }
}
