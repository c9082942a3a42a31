package com.bririlin.appstudio.util;

/**
 * The app's configuration. The fields are not final so that an app (and the tests) can set them
 * before the application starts.
 */
public class Constants {

    public static boolean SINGLE_ISSUE_APP = false;
    public static boolean ENABLE_MULTI_PUB = false;
    public static boolean ENABLE_IN_APP_PURCHASE = true;
    /** "google" or "amazon" */
    public static String BILLING_MANAGER = "google";
    public static boolean ENABLE_STANDARD_SUBSCRIPTION = false;
    public static boolean DOVETAIL_ENABLED = false;
    public static boolean ENABLE_BOOKMARK = true;
    public static boolean ENABLE_BOOKMARK_THUMBNAIL = false;
    public static boolean ENABLE_TABLET_NOTE = true;
    public static boolean ENABLE_AUTO_DOWNLOAD_LATEST_ISSUE = false;
    public static boolean ASK_USER_CONSENT = true;
    public static boolean ENABLE_CRASHLYTICS = false;
    public static String PUSH_PROVIDER = "";
    public static String PHONE_ORIENTATION = "portrait";
    public static String TABLET_ORIENTATION = "sensor";
    public static boolean ENABLE_SCRUBBER = true;
    public static boolean ENABLE_WEBVIEW_DEBUG = false;
    public static String RIGHT_TO_LEFT = "rtl";
    /** Issues last modified after this date (epoch ms, 2014-01-01) get hardware acceleration. */
    public static long HA_WIDGET_RELEASE_DATE = 1388534400000L;
    public static int APP_VERSION_CODE = 1;
    /** The primary publication config document. */
    public static String APP_CONFIG_URL = "";
    /** Google Analytics property; empty turns analytics off. */
    public static String GA_TRACKING_ID = "";

    /**
     * @return true when a local subscription login is offered.
     */
    public static boolean underSubscription() {
        return ENABLE_STANDARD_SUBSCRIPTION || DOVETAIL_ENABLED;
    }
}
