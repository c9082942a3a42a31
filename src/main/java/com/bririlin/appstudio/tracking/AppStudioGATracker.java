/*
 * Turns app events into Google Analytics events. Each public track method fixes a category and
 * action, builds a label, and passes them to trackEvent. trackEvent drops the event while no
 * tracking id is set or the stored opt-out is on, and otherwise calls the subclass's send. Page
 * events go through trackPageEvent, which labels them with the issue identifier. The opt-out flag
 * lives in the app_preferences file and is written by setAppOptOutState.
 */
package com.bririlin.appstudio.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;

/**
 * Google Analytics tracking of the app's events. Each track method makes one event (category,
 * action, label, value) and hands it to {@link #send}, unless GA is off or the user opted out.
 */
public abstract class AppStudioGATracker {
    private static final String TAG = "AppStudioGATracker";
    private static final String PREFERENCES = "app_preferences";
    /**
     * Key of the opt-out flag in the app_preferences file; the setter and the reader must use the
     * same file and key.
     */
    private static final String OPT_OUT_PREFERENCE = "ga_app_opt_out_preference";

    protected final Context mContext;

    protected AppStudioGATracker(Context context) {
        mContext = context;
    }

    /**
     * @return true when a GA tracking id is configured.
     */
    public static boolean isGAEnabled() {
        // TextUtils.isEmpty treats both a null id and an empty id as unset.
        return !TextUtils.isEmpty(Constants.GA_TRACKING_ID);
    }

    /**
     * Stores the app-wide opt-out; nothing is sent while it is set.
     */
    public void setAppOptOutState(boolean optOut) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next event already sees the flag.
        mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(OPT_OUT_PREFERENCE, optOut).apply();
    }

    private boolean isAppOptedOut() {
        // Defaults to false, so tracking is on until an opt-out has been stored.
        return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(OPT_OUT_PREFERENCE, false);
    }

    /**
     * Sends one event to Google Analytics.
     */
    protected abstract void send(String category, String action, String label, long value);

    private void trackEvent(String category, String action, String label, long value) {
        // Both checks run on every event, so turning GA off or opting out takes effect without a
        // new tracker.
        if (!isGAEnabled() || isAppOptedOut()) {
            return;
        }
        try {
            send(category, action, label, value);
        } catch (Exception e) {
            Log.w(TAG, "Failed to track " + category + "/" + action, e);
        }
    }

    private void trackPageEvent(String action, Issue issue, String detail, int pageIndex) {
        // The issue must not be null, since its identifier is read even when tracking is off.
        // Label example: identifier X1 with detail a.png gives X1 - a.png, and a null detail gives
        // X1; the value is the page index.
        trackEvent("Page", action, issue.getIdentifier() + (detail == null ? "" : " - " + detail), pageIndex);
    }

    public void trackSearchEvent(String query) {
        trackEvent("Search", "Search", query, 0);
    }

    public void trackPrivacyPage() {
        trackEvent("Settings", "Privacy Page", null, 0);
    }

    public void trackIssueOpenedEvent(String issueIdentifier) {
        trackEvent("Issue", "Opened", issueIdentifier, 0);
    }

    public void trackZoomImageEvent(Issue issue, String imagePath, int pageIndex) {
        trackPageEvent("Zoom Image", issue, imagePath, pageIndex);
    }

    public void trackGeoLocationEvent(Issue issue, String geoPoint, int pageIndex) {
        trackPageEvent("Geo Location", issue, geoPoint, pageIndex);
    }

    public void trackLocalLinkEvent(Issue issue, String assetId, int pageIndex) {
        trackPageEvent("Local Link", issue, assetId, pageIndex);
    }

    public void trackEmailOnPageLinkEvent(Issue issue, int pageIndex) {
        trackPageEvent("Email Link", issue, null, pageIndex);
    }

    public void trackExternalWebLinkEvent(Issue issue, String url, int pageIndex) {
        trackPageEvent("External Link", issue, url, pageIndex);
    }

    public void trackScreenShotWidgetEvent(Issue issue, int pageIndex) {
        trackPageEvent("Screenshot", issue, null, pageIndex);
    }

    public void trackPopupWidgetEvent(Issue issue, String analytics, int pageIndex) {
        trackPageEvent("Popup", issue, analytics, pageIndex);
    }

    public void trackHotSpotWidgetEvent(Issue issue, String analytics, int pageIndex) {
        trackPageEvent("Hot Spot", issue, analytics, pageIndex);
    }

    public void trackFlipWidgetEvent(Issue issue, String analytics, int pageIndex) {
        trackPageEvent("Flip", issue, analytics, pageIndex);
    }

    public void trackReportingWidgetEvent(Issue issue, String widgetType, String widgetTitle, int pageIndex) {
        // The widget type itself becomes the action, so reporting widgets are told apart by type
        // within the Page category.
        trackPageEvent(widgetType, issue, widgetTitle, pageIndex);
    }

    /**
     * @param duration milliseconds since the video was last played.
     */
    public void trackPlayVideoEvent(Issue issue, String path, String pageIdentifier, int pageIndex, int duration) {
        // The page index is shown one-based: issue X1, page p3 at index 2 and path v.mp4 give X1 -
        // p3 (3) - v.mp4, with the duration as the value.
        trackEvent("Video", "Play", issue.getIdentifier() + " - " + pageIdentifier + " (" + (pageIndex + 1) + ") - " + path, duration);
    }

    public void trackProductPurchaseFailedEvent(String productId) {
        trackEvent("Purchase", "Product Purchase Failed", productId, 0);
    }

    public void trackProductPurchaseCancelledEvent(String productId) {
        trackEvent("Purchase", "Product Purchase Cancelled", productId, 0);
    }

    public void trackSubscriptionPurchaseFailedEvent(String productId) {
        trackEvent("Purchase", "Subscription Purchase Failed", productId, 0);
    }

    public void trackSubscriptionPurchaseCancelledEvent(String productId) {
        trackEvent("Purchase", "Subscription Purchase Cancelled", productId, 0);
    }

    public void trackRestoreTransactionsEvent(boolean success) {
        // The outcome goes in the label as Success or Failure, with value 0.
        trackEvent("Purchase", "Restore Transactions", success ? "Success" : "Failure", 0);
    }
}
