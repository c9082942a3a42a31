/*
 * Acts as a process-wide singleton that wraps the application object in
 * AppStudioCoreApplication.sInstance: context-style calls such as resources, files, package
 * manager and system services are forwarded to it, while shared managers, an executor and database
 * helpers are built lazily and cached. The constructor registers itself as the static instance,
 * rejects a second construction and then runs the onCreate hook. initializeApplication must run
 * once afterwards to capture the application context, register the config-update receiver, copy
 * the bundled scripts and prime the user agent. The main database helpers are static;
 * resetApplicationState closes and drops them, deletes the database file and clears preferences,
 * so the next database access builds fresh helpers. Install requests and subscription changes are
 * sent as events through the EventCentre owned by the instance.
 */
package com.bririlin.appstudio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.mobileiq.android.db.DatabaseException;
import com.mobileiq.android.db.MobileIQDatabaseHelper;
import com.bririlin.appstudio.activities.AppStudioSettingsActivity;
import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.activities.SplashActivity;
import com.bririlin.appstudio.activities.StoreActivity;
import com.bririlin.appstudio.activities.TabletBookmarkActivity;
import com.bririlin.appstudio.activities.TabletBookmarkListActivity;
import com.bririlin.appstudio.billing.BillingManager;
import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.AppStudioDatabaseHelper;
import com.bririlin.appstudio.db.AppStudioMarketHistoryDatabaseHelper;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.PageProperties;
import com.bririlin.appstudio.db.SearchDatabaseHelper;
import com.bririlin.appstudio.db.SearchResult;
import com.bririlin.appstudio.install.InstallManager;
import com.bririlin.appstudio.notification.NotificationConstants;
import com.bririlin.appstudio.smartphone.activity.SmartPhonePageViewActivity;
import com.bririlin.appstudio.tracking.AppStudioGAHelper;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.tracking.AppStudioGATrackerV3;
import com.bririlin.appstudio.util.AppStudioBuild;
import com.bririlin.appstudio.util.AppStudioUserItemTitleProvider;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.FileCacheManager;
import com.bririlin.appstudio.util.HistoryManager;
import com.bririlin.appstudio.util.ImageDownloader;
import com.bririlin.appstudio.util.LazyMediaPlayer;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.MultiPubConfigManager;
import com.bririlin.appstudio.util.SharedPreferencesHelper;
import com.bririlin.appstudio.util.UserItemTitleProvider;
import com.bririlin.appstudio.util.subscription.AccountManager;
import com.bririlin.appstudio.util.subscription.DovetailSubscription;
import com.bririlin.appstudio.util.subscription.MobileIQSubscription;
import com.bririlin.appstudio.util.subscription.SubscriptionAccount;
import com.bririlin.appstudio.util.subscription.SubscriptionInterface;
import com.bririlin.mobileiq.common.event.EventCentre;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Application-wide core for AppStudio apps. Holds the shared managers and
 * database helpers and wraps access to the application context.
 */
public class AppStudioCore {

    /**
     * Intent extra holding the hashCode of the core instance a config-update broadcast is meant
     * for; the receiver from getConfigUpdateReceiver acts only when this matches its own instance.
     */
    public static final String EXTRA_KEY_INSTANCE_HASH = "APPSTUDIO_INSTANCE_HASH";
    /**
     * Pool size for getIssueImageExecutor: at most five issue image tasks run at once, and later
     * ones wait in the pool's queue.
     */
    protected static final int MAX_ISSUE_IMAGE_DOWNLOAD_THREADS = 5;
    public static int mCurrentTopLevelActivityIndex;
    /**
     * Reset to false by resetApplicationState along with the other cached state.
     */
    public static boolean mShouldCurrentlyReadingVisible;
    /**
     * Set by the constructor or lazily by getInstance; while it is non-null, any further
     * construction throws.
     */
    public static AppStudioCore instance;
    public static String searchQuery = null;

    private static final String TAG = AppStudioCore.class.getSimpleName();

    /**
     * Within this class it is assigned only in initializeApplication, so getAppContext and the
     * methods that call it see null before that runs.
     */
    protected static Context appContext;
    /**
     * Static, so the string built once by getUserAgent is shared for the life of the process.
     */
    private static String userAgent;
    protected BillingManager billingManager;
    protected ApplicationConfigManager mApplicationConfigManager;
    protected SearchResult searchResult;
    protected SearchDatabaseHelper mSearchDatabaseHelper;
    protected InstallManager mInstallManager;
    protected ImageDownloader imageDownloader;
    protected HistoryManager historyManager;
    protected FileCacheManager fileCacheManager;
    /**
     * Held weakly so the anchor view can be collected with its activity; getMediaControllerAnchor
     * then returns null.
     */
    protected WeakReference<View> mediaControllerAnchor;
    protected Executor issueImageExecutor;
    protected UserItemTitleProvider mUserItemTitleProvider;
    protected Page[] currentPageSet;
    protected Handler handler;

    protected AccountManager mAccountManager;
    /**
     * Guard for initializeApplication; resetApplicationState clears it so initialization can run
     * again.
     */
    protected boolean isAppInitialized;
    protected AppStudioGATracker tracker;
    protected AppStudioGAHelper trackerHelper;
    protected EventCentre mEventCentre;
    /**
     * Static helpers shared across instances, each built on first use by createDbHelper;
     * resetApplicationState closes them and sets them to null.
     */
    protected static MobileIQDatabaseHelper writableDatabaseHelper;
    protected static MobileIQDatabaseHelper readableDatabaseHelper;
    /**
     * Market history helpers are separate from the main ones and are not closed by
     * resetApplicationState.
     */
    protected static MobileIQDatabaseHelper readableMarketDatabaseHelper;
    protected static MobileIQDatabaseHelper writableMarketDatabaseHelper;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the core has to
     * be built on a thread that has one, normally the main thread.
     */
    public AppStudioCore() {
        handler = new Handler();
        isAppInitialized = false;
        mEventCentre = new EventCentre();

        // The check runs after the fields are set up, so a rejected second instance still gets a
        // Handler and an EventCentre before the exception is thrown.
        if (AppStudioCore.instance != null) {
            throw new IllegalStateException("AppStudio Application should be a singleton");
        } else {
            AppStudioCore.instance = this;
        }

        // Called from the constructor, so an override in a subclass runs before that subclass's
        // own field initializers and constructor body.
        onCreate();
    }

    /**
     * Returns an intent namespace string for AppStudio apps.
     *
     * @param qualifier the name to be appended to the package name.
     * @return The qualifier prefixed with this app's package name, or the qualifier as is when no
     * AppStudio instance is available.
     */
    public static String getIntentNamespace(String qualifier) {
        // getInstance creates the instance through the application if none exists yet; for
        // example, qualifier "REFRESH" in package "com.example.app" gives
        // "com.example.app.REFRESH".
        return AppStudioCore.getInstance() != null ? AppStudioCoreApplication.sInstance.getPackageName() + "." + qualifier : qualifier;
    }

    public static EventCentre getEventCentre() {
        // Goes through getInstance, so the first call can create the core as a side effect.
        return AppStudioCore.getInstance().mEventCentre;
    }

    /**
     * Performs the application wide initialization once; later calls do nothing
     * until the application state is reset.
     */
    public void initializeApplication() {
        /**
         * Don't initialize anything that is publication specific here.
         * Publication specific initialization belongs in the specific subclass.
         */
        if (isAppInitialized)
            return;

        // Created up front rather than on first use.
        getInstallManager(); // Force creation of install manager
        appContext = AppStudioCoreApplication.sInstance.getApplicationContext();
        // The receiver returned by getConfigUpdateReceiver auto-downloads the latest issue
        // whenever a config update addressed to this instance arrives.
        getApplicationConfigManager().registerForApplicationConfigJsonUpdates(getConfigUpdateReceiver());
        // Runs on every initialization and overwrites the script copies written by earlier runs.
        saveJavascript();

        new AppStudioBuild(AppStudioCoreApplication.sInstance).logGitProperties();

        // Prime the user agent
        getUserAgent();

        // setWebContentsDebuggingEnabled is static, hence the null receiver for invoke; the call
        // is limited to KitKat and later, and any failure is only logged.
        if (Constants.ENABLE_WEBVIEW_DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Method setWebContentsDebuggingEnabled = WebView.class.getMethod("setWebContentsDebuggingEnabled", boolean.class);
                setWebContentsDebuggingEnabled.invoke(null, true);
            } catch (Throwable e) {
                Log.w(TAG, "Failed to initialize WebView debug.", e);
            }
        }

        // Set last, so an exception thrown by an earlier step leaves the flag false and the next
        // call repeats the whole sequence.
        isAppInitialized = true;
    }

    /**
     * Fetches the screen width, initialising the screen dimensions first.
     *
     * @return the screen width of the device.
     */
    public int getDeviceWidth() {
        // The application re-initialises its screen dimensions on every call before the width is
        // read.
        AppStudioCoreApplication.sInstance.initialiseScreenDimensions();
        return AppStudioCoreApplication.sInstance.mWidth;
    }

    /**
     * Gets 80% of the device width
     *
     * @return 80% of the device width
     */
    public int getEightyPercentWidth() {
        // The product is truncated toward zero: 1080 gives 864, and 1081 gives 864.8, which also
        // becomes 864.
        return (int) (this.getDeviceWidth() * .8);
    }

    public boolean isSmartPhone() {
        return AppStudioCoreApplication.sInstance.isSmartPhone;
    }

    public boolean isSensor() {
        // "sensor" is checked against the phone setting on phones and against the tablet setting
        // otherwise.
        return (getInstance().isSmartPhone() && Constants.PHONE_ORIENTATION.equals("sensor"))
                || (!getInstance().isSmartPhone() && Constants.TABLET_ORIENTATION.equals("sensor"));
    }

    public boolean isSmallTablet() {
        // Boolean.parseBoolean returns true only for "true" in any letter case; any other resource
        // text gives false.
        return Boolean.parseBoolean(getAppContext().getResources().getString(R.string.is_small_tablet));
    }

    public AppStudioGATracker createTracker() {
        // Factory hook; getGATracker calls it once and caches the result.
        return new AppStudioGATrackerV3(AppStudioCoreApplication.sInstance);
    }

    public AppStudioGATracker getGATracker() {
        if (tracker == null) {
            tracker = createTracker();
        }

        return tracker;
    }

    public AppStudioGAHelper getAppStudioGAHelper() {
        if (trackerHelper == null) {
            trackerHelper = new AppStudioGAHelper();
        }

        return trackerHelper;
    }

    public static Context getAppContext() {
        return AppStudioCore.appContext;
    }

    /**
     * With a non-empty suffix, the file suffix is the decimal absolute value of the suffix's
     * String hashCode, so each identifier maps to its own database file; "abc" hashes to 96354,
     * giving "96354". Math.abs leaves Integer.MIN_VALUE negative, so that single hash produces
     * "-2147483648".
     */
    protected synchronized MobileIQDatabaseHelper createDbHelper() {
        MobileIQDatabaseHelper helper;
        Context appContext = this.getApplicationContext();

        String dbIdentifierSuffix = getDbIdentifierSuffix();
        if (dbIdentifierSuffix != null && dbIdentifierSuffix.length() > 0) {
            String fileSuffix = Math.abs(dbIdentifierSuffix.hashCode()) + "";
            helper = new AppStudioDatabaseHelper(appContext, fileSuffix);
        } else {
            helper = new AppStudioDatabaseHelper(appContext);
        }

        return helper;
    }

    protected String getDbIdentifierSuffix() {
        // The primary config URL serves as the database identifier; an override that returns null
        // or "" selects the helper without a suffix.
        return getApplicationConfigManager().getPrimaryConfigUrl(AppStudioCoreApplication.sInstance);
    }

    /**
     * Uses its own helper, separate from the one behind getWritableMarketDatabase; both are built
     * by createMarketDbHelper.
     */
    public SQLiteDatabase getReadableMarketDatabase() {
        if (readableMarketDatabaseHelper == null)
            readableMarketDatabaseHelper = createMarketDbHelper();

        return readableMarketDatabaseHelper.getReadableDatabase();
    }

    public synchronized SQLiteDatabase getWritableMarketDatabase() {
        if (writableMarketDatabaseHelper == null)
            writableMarketDatabaseHelper = createMarketDbHelper();

        return writableMarketDatabaseHelper.getWritableDatabase();
    }

    protected synchronized MobileIQDatabaseHelper createMarketDbHelper() {
        AppStudioMarketHistoryDatabaseHelper helper;
        Context appContext = this.getApplicationContext();

        helper = new AppStudioMarketHistoryDatabaseHelper(appContext);

        return helper;
    }

    /**
     * Synchronized on the instance so two callers on this core cannot both see null and build two
     * helpers.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (writableDatabaseHelper == null)
            writableDatabaseHelper = createDbHelper();

        return writableDatabaseHelper.getWritableDatabase();
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        if (readableDatabaseHelper == null)
            readableDatabaseHelper = createDbHelper();

        return readableDatabaseHelper.getReadableDatabase();
    }

    public ApplicationConfigManager getApplicationConfigManager() {
        if (mApplicationConfigManager == null) {
            // The implementation is chosen once, on the first call; a later change in
            // enabledMultiPub takes effect only after resetApplicationState nulls the field.
            if (enabledMultiPub())
                mApplicationConfigManager = new MultiPubConfigManager(getApplicationContext());
            else
                mApplicationConfigManager = new ApplicationConfigManager(getApplicationContext());
        }

        return mApplicationConfigManager;
    }

    public InstallManager getInstallManager() {
        if (mInstallManager == null) {
            mInstallManager = new InstallManager();
        }
        return mInstallManager;
    }

    public ImageDownloader getImageDownloader() {
        if (imageDownloader == null) {
            imageDownloader = new ImageDownloader();
        }
        return imageDownloader;
    }

    public HistoryManager getHistoryManager() {
        if (historyManager == null) {
            historyManager = new HistoryManager();
        }
        return historyManager;
    }

    public FileCacheManager getFileCacheManager() {
        if (fileCacheManager == null) {
            fileCacheManager = new FileCacheManager(this.getApplicationContext());
        }
        return fileCacheManager;
    }

    /**
     * Does not install anything itself: it sends ISSUE_INSTALL_REQUEST through the EventCentre
     * with the id under "ISSUE_ID", and listeners act on it.
     */
    public void requestInstall(String issueId) {
        Bundle args = new Bundle();
        args.putString("ISSUE_ID", issueId);

        mEventCentre.send("ISSUE_INSTALL_REQUEST", args);
    }

    public Executor getIssueImageExecutor() {
        if (issueImageExecutor == null) {
            // Created on the first call; this class never shuts the pool down.
            issueImageExecutor = Executors.newFixedThreadPool(MAX_ISSUE_IMAGE_DOWNLOAD_THREADS);
        }
        return issueImageExecutor;
    }

    public LazyMediaPlayer getMediaPlayer() {
        // Returns a new player on every call; nothing is cached.
        return new LazyMediaPlayer();
    }

    /**
     * If no instance is registered, the application supplies one. The cast to T is unchecked, so a
     * caller expecting a different subclass gets a ClassCastException at the point of assignment.
     */
    public static <T extends AppStudioCore> T getInstance() {
        if (instance == null) {
            instance = AppStudioCoreApplication.sInstance.getAppStudioCoreInstance();
        }

        return (T) instance;
    }

    /**
     * Of the cached members, only the config manager, history manager and the two flags are
     * cleared; install manager, downloaders, caches and billing stay as they are.
     */
    public void resetApplicationState() {
        // Clear all cached objects
        mApplicationConfigManager = null;
        historyManager = null;
        isAppInitialized = false;
        AppStudioCore.mShouldCurrentlyReadingVisible = false;

        // The database name is taken from the writable helper first and from the readable one
        // otherwise; both helpers are closed before the file is deleted.
        String dbName = null;
        // Clear database information and preferences saved

        if (writableDatabaseHelper != null) {
            dbName = writableDatabaseHelper.getDatabaseName();
            writableDatabaseHelper.close();
            writableDatabaseHelper = null;
        }
        if (readableDatabaseHelper != null) {
            if (dbName == null)
                dbName = readableDatabaseHelper.getDatabaseName();
            readableDatabaseHelper.close();
            readableDatabaseHelper = null;
        }

        // The next getReadableDatabase or getWritableDatabase call recreates a helper through
        // createDbHelper, which may pick a new file suffix if the config URL has changed.
        if (dbName != null)
            this.getAppContext().deleteDatabase(dbName);

        // Stored preferences are cleared only after the database has been handled.
        SharedPreferencesHelper.clearUsedPreferences(AppStudioCoreApplication.sInstance);
    }

    public View getMediaControllerAnchor() {
        if (this.mediaControllerAnchor != null) {
            return this.mediaControllerAnchor.get();
        } else {
            return null;
        }
    }

    /**
     * The previous reference is cleared before it is replaced; passing null stores a reference to
     * null, so the getter returns null.
     */
    public void setMediaControllerAnchor(View mediaControllerAnchor) {
        if (this.mediaControllerAnchor != null) {
            this.mediaControllerAnchor.clear();
        }

        this.mediaControllerAnchor = new WeakReference<View>(mediaControllerAnchor);
    }

    public BillingManager getBillingManager() {
        //Lazy initialized billing manager and binds with the system
        if (Constants.ENABLE_IN_APP_PURCHASE && billingManager == null) {

            // Created only while in-app purchase is enabled and no manager exists; initialize
            // binds it with the system. With the flag off, the method returns whatever manager is
            // already stored, possibly null.
            billingManager = BillingManager.createInstance(this.getApplicationContext());
            billingManager.initialize();

            Log.i(TAG, "BillingManager initialized()");
        } else {
            Log.i(TAG, "BillingManager not initialized while flag is:" + Constants.ENABLE_IN_APP_PURCHASE);
        }

        return billingManager;
    }

    /**
     * Sends ACTION_SUBSCRIPTION_PURCHASED with the entitlement under "SUBSCRIPTION_ID".
     */
    public void handleSubscriptionPurchased(String entitlement) {
        EventCentre eCentre = AppStudioCore.getEventCentre();
        Bundle args = new Bundle();
        args.putString("SUBSCRIPTION_ID", entitlement);

        eCentre.send("ACTION_SUBSCRIPTION_PURCHASED", args);
    }

    public void handleSubscriptionRevoked(String entitlement) {
        EventCentre eCentre = AppStudioCore.getEventCentre();
        Bundle args = new Bundle();

        // With a null entitlement the event carries an empty bundle, so listeners find no
        // SUBSCRIPTION_ID.
        if (entitlement != null)
            args.putString("SUBSCRIPTION_ID", entitlement);

        eCentre.send("ACTION_SUBSCRIPTION_REVOKED", args);
    }

    public Class getIssueManagerActivityClass() {
        return StoreActivity.class;
    }

    public Class getBookmarkActivityClass() {
        Class activityClass;

        // The thumbnail flag selects TabletBookmarkActivity; otherwise the list activity is used.
        if (Constants.ENABLE_BOOKMARK_THUMBNAIL) {
            activityClass = TabletBookmarkActivity.class;
        } else {
            activityClass = TabletBookmarkListActivity.class;
        }
        return activityClass;
    }

    public Class getSettingsActivityClass() {
        return AppStudioSettingsActivity.class;
    }

    public Class getPageViewActivityClass() {
        Class pageViewActivityClass;
        // Phones get SmartPhonePageViewActivity and tablets get PageViewActivity;
        // startPageViewActivity uses this to build its intent.
        if (isSmartPhone()) {
            pageViewActivityClass = SmartPhonePageViewActivity.class;
        } else {
            pageViewActivityClass = PageViewActivity.class;
        }
        return pageViewActivityClass;
    }

    /**
     * The launch waits for the callback from PageProperties.shouldAccelerateIssue. When it
     * reports, the activity starts first, and then each caller-supplied callback gets the same
     * flag, in the order given.
     */
    public void startPageViewActivity(final Activity context, final String issueIdentifier, final String pageId, final PageProperties.AccelerationCallback... callbacks) {
        PageProperties.shouldAccelerateIssue(context.getApplicationContext(), getReadableDatabase(), issueIdentifier, new PageProperties.AccelerationCallback() {
            @Override
            public void notifyAcceleration(boolean isEnabled) {
                startPageViewActivity(context, issueIdentifier, pageId, isEnabled);
                for (PageProperties.AccelerationCallback cb : callbacks) {
                    cb.notifyAcceleration(isEnabled);
                }
            }
        });
    }

    public void startPageViewActivity(final Activity context, final String issueIdentifier, final String pageId, final boolean isAccelerationEnabled) {
        Log.d(TAG, "Starting page view with acceleration=" + isAccelerationEnabled);

        Intent pageView = new Intent(context, getPageViewActivityClass());
        pageView.putExtra("page_view_activity_extra_issue", issueIdentifier);
        pageView.putExtra("page_view_activity_extra_accelerate", isAccelerationEnabled);
        // REORDER_TO_FRONT brings an existing page view activity in the task to the front instead
        // of stacking a new one.
        pageView.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (pageId != null)
            pageView.putExtra("com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID", pageId);

        // Request code 100; the result comes back to the launching activity's onActivityResult.
        context.startActivityForResult(pageView, 100);
        // In single-issue apps the launching activity is finished, so it is no longer in the back
        // stack behind the page view.
        if (Constants.SINGLE_ISSUE_APP) {
            context.finish();
        }
    }

    public void startPageViewActivity(Activity context, String issueIdentifier, PageProperties.AccelerationCallback... callbacks) {
        // The cast picks the overload that takes a page id plus callbacks; with a null id, the
        // PAGE_ID extra is left unset.
        startPageViewActivity(context, issueIdentifier, (String) null, callbacks);
    }

    public Class getNotificationLaunchActivityClass() {
        return SplashActivity.class;
    }

    /**
     * Hook called from the constructor; empty by default.
     */
    public void onCreate() {
    }

    public void onTerminate() {
        // Releases billing through unBindBillingService.
        unBindBillingService();
    }

    /**
     * Cleans up and releases the billing manager
     */
    public void unBindBillingService() {
        // Nulling the field lets getBillingManager build and bind a fresh manager on its next
        // call.
        if (billingManager != null) {
            billingManager.cleanup();
            billingManager = null;
        }
    }

    /**
     * Checks Internet Connectivity
     *
     * @return boolean
     */
    public boolean isConnected() {

        ConnectivityManager cm =
                (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // The loop stops at the first connected network of any type; an empty array gives false.
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        /* any connected network counts, whatever its type */
        boolean isConnected = false;
        for (int i = 0; i < netInfo.length && !isConnected; i++) {
            isConnected = netInfo[i].isConnected();
        }

        return isConnected;
    }

    /**
     * Get Search Result
     *
     * @return SearchResult
     */
    public SearchResult getSearchResult() {
        return searchResult;
    }

    /**
     * Set Search Result
     *
     * @param searchResult
     */
    public void setSearchResult(SearchResult searchResult) {
        this.searchResult = searchResult;
    }

    /**
     * Get Search database helper object from Application
     *
     * @return SearchDatabaseHelper
     */
    public SearchDatabaseHelper getSearchDatabaseHelper() {

        if (mSearchDatabaseHelper == null) {
            // Built from the application object on first use and cached.
            mSearchDatabaseHelper = SearchDatabaseHelper.createSearchDatabaseHelper(AppStudioCoreApplication.sInstance);
        }
        return mSearchDatabaseHelper;
    }

    public SubscriptionInterface getSubscriptionImplementation(Context context) {
        // The standard subscription wins when both flags are on; with neither flag set the result
        // is null, which callers must handle.
        if (Constants.ENABLE_STANDARD_SUBSCRIPTION) {
            return new MobileIQSubscription(context);
        } else if (Constants.DOVETAIL_ENABLED) {
            return new DovetailSubscription(context);
        } else {
            return null;
        }
    }

    /**
     * Each script is copied from a raw resource into the js folder through streamJavascript.
     */
    public void saveJavascript() {
        streamJavascript("poll_can_scroll.js", R.raw.poll_can_scroll);
        streamJavascript("play_video.js", R.raw.play_video);
        streamJavascript("page_stack_helper.js", R.raw.page_stack_helper);
    }

    /**
     * Copies a Javascript file from the raw resources to the app files
     * directory.
     */
    public void streamJavascript(String filename, int resource) {
        // getAppStudioFilesDirectory(null) is the root of the external files directory, or of the
        // internal one as a fallback; scripts go into the subfolder named by the js_folder string.
        String javascriptAssetsPath = getAppStudioFilesDirectory(null) + File.separator;
        File appStudioDir = new File(javascriptAssetsPath + getString(R.string.js_folder));

        // The mkdirs result is not checked; if the folder cannot be made, opening the output
        // stream throws an IOException, which the catch below logs.
        if (!appStudioDir.exists()) {
            appStudioDir.mkdirs();
        }

        File quarkJs = new File(appStudioDir + File.separator + filename);
        try (InputStream in = this.getApplicationContext().getResources().openRawResource(resource);
             FileOutputStream fos = new FileOutputStream(quarkJs)) {
            // The resource is read with one read call into a buffer sized by available(). For an
            // empty resource the buffer has length zero, read returns 0 rather than -1, and an
            // empty file is written.
            byte[] buff = new byte[in.available()];
            if (in.read(buff) != -1) {
                fos.write(buff);
            }
        } catch (IOException e) {
            Log.e(TAG, "fail to write javascript " + e);
        }
    }

    public Page[] getCurrentPageSet() {
        return currentPageSet;
    }

    /**
     * Passing null clears the current page set.
     */
    public void setCurrentPageSet(Page[] currentPageSet) {
        if (currentPageSet != null) {
            this.currentPageSet = new Page[currentPageSet.length];
            System.arraycopy(currentPageSet, 0, this.currentPageSet, 0, currentPageSet.length);
        } else {
            this.currentPageSet = null;
        }
        this.currentPageSet = currentPageSet;
    }

    /**
     * Returns App Studio's "files" directory: the external files directory for the given
     * type, or the internal files directory when external storage is not available.
     *
     * @return File path.
     */
    public File getAppStudioFilesDirectory(String dirType) {
        // getExternalFilesDir returns null when shared storage is unavailable, and then the
        // internal files directory is used.
        File fi = this.getExternalFilesDir(dirType);
        if (fi == null)
            fi = this.getFilesDir();

        return fi;
    }

    public String getAssetFileName() {
        // For example, version code 42 in package com.example.app gives "main.42.com.example.app".
        return "main" + "." + Constants.APP_VERSION_CODE + "." + getAppContext().getPackageName();
    }

    /**
     * Gets the splash image resource Id based on the device and orientation type
     *
     * @param orientation
     * @return the resource Id of the splash image
     */
    public int getSplashImageResourceId(PageOrientation orientation) {
        int defaultImage;
        // Four drawables are chosen by device type and orientation; any orientation other than
        // PORTRAIT gets the landscape image.
        if (getInstance().isSmartPhone()) {
            if (orientation == PageOrientation.PORTRAIT) {
                defaultImage = R.drawable.phone_portrait_splash;
            } else {
                defaultImage = R.drawable.phone_landscape_splash;
            }
        } else {
            if (orientation == PageOrientation.PORTRAIT) {
                defaultImage = R.drawable.tablet_portrait_splash;
            } else {
                defaultImage = R.drawable.tablet_landscape_splash;
            }
        }

        return defaultImage;
    }

    public void setActivityOrientation(Activity activity) {
        if (isSmartPhone()) {
            setOrientation(activity, Constants.PHONE_ORIENTATION);
        } else {
            setOrientation(activity, Constants.TABLET_ORIENTATION);
        }
    }

    /**
     * Only "portrait" and "landscape" change anything, and the sensor variants still allow a
     * 180-degree flip; any other value, such as "sensor", leaves the requested orientation
     * unchanged.
     */
    public void setOrientation(Activity activity, String orientation) {
        if (orientation.equals("portrait")) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (orientation.equals("landscape")) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    public void autoDownloadIssue(Issue issue) {
        if (issue == null) {
            return;
        }
        try {
            // Opportunistic refresh incase there is a newer version of an issue
            // It is possible this will do a redundant refresh of the issue
            // right after get or refresh has been called but this is useful
            // incase this is not happening due to any condition.	
            SQLiteDatabase db = getWritableDatabase();
            // Refreshes the issue from the database first, so the state check below reads current
            // data.
            issue.refreshIfLazy(db);
            //Start download if applicable

            if (issue.getIssueState() == 0
                    && Constants.ENABLE_AUTO_DOWNLOAD_LATEST_ISSUE) {
                // Runs only when getIssueState() returns 0 and auto-download is enabled. The flag
                // is saved before the request is sent, so the stored record already carries it
                // when install listeners react.
                issue.setAutoDownload(true);
                issue.save(db);
                requestInstall(issue.getIdentifier());
            }
        } catch (Exception e) {
            // Any failure, including one raised while sending the install request, is logged and
            // not rethrown.
            Log.w(TAG, "Failed to refresh issue", e);
        }

    }

    protected BroadcastReceiver getConfigUpdateReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent
                        .getAction();
                if (ApplicationConfigManager.ACTION_APPLICATION_CONFIG_UPDATED.equals(action)) {
                    // A broadcast without the extra reads as 0, which matches only an instance
                    // whose hashCode is 0; this filters out updates meant for other core
                    // instances.
                    int instanceHash = intent.getIntExtra(EXTRA_KEY_INSTANCE_HASH, 0);
                    if (AppStudioCore.this.hashCode() == instanceHash) {
                        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
                        AppStudioCore.this.autoDownloadIssue(Issue.getLatestIssue(db));
                    }

                }
            }
        };
    }

    /**
     * Hook for subclasses to adjust page content; returns it unchanged by default.
     *
     * @param appJsContent the page content
     * @return Returns the given string appJsContent
     */
    public String appSpecificPageMunge(File pageFile, String appJsContent) {
        // Default is the identity: the page file is ignored and the content is returned unchanged.
        return appJsContent;
    }

    /**
     * Implement simple conversion from dp to pixels
     *
     * @param dp the dp value
     */
    public int convertDipToPixels(int dp) {
        // applyDimension multiplies by the display density, and the cast truncates: 16dp at
        // density 2.0 gives 32, and 3dp at density 1.5 gives 4.5, which becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Given a desc cursor, reads up to limit pages backwards from position
     * startIndex + limit - 1 and returns either only the TOC pages or only the
     * non-TOC pages among them. The cursor is closed afterwards.
     *
     * @param cursor      the desc cursor
     * @param startIndex  the offset to read the cursor from
     * @param limit       the number of pages to read
     * @param includeTOCs true to keep only TOC pages, false to keep only non-TOC pages
     * @return Returns a List<Page> data
     */
    public List<Page> filterIssuePages(Cursor cursor,
                                       int startIndex,
                                       int limit,
                                       boolean includeTOCs) {
        // Works through the rows backwards from startIndex + limit - 1. For startIndex 10 and
        // limit 5, rows 14, 13, 12, 11 and 10 are read, and the kept pages are reversed at the end
        // so the result follows cursor order.
        SQLiteDatabase db = getReadableDatabase();
        List<Page> pageList = new ArrayList<Page>();

        // get the page object for the startIndex position 
        // starting index = position + limit -1
        int idx = startIndex + limit - 1;
        // If that position does not exist, such as a negative index or one past the last row,
        // nothing is read, the cursor is closed and an empty list is returned.
        if (cursor.moveToPosition(idx)) {
            try {
                Page p = new Page();
                p.populateFromCursor(db, cursor);

                // The TOC test uses only the content type of the page's first content.
                ContentType ct = p.getFirstContent(db).getContentType();
                if (!includeTOCs) {
                    if (ct != ContentType.TOC) {
                        pageList.add(p);
                    }
                } else {
                    //check whether the current page is TOC or not if found add to list
                    if (ct == ContentType.TOC) {
                        pageList.add(p);
                    }
                }
                // start page added so remaining should be added before this page, limit pages in all
                for (int i = 0; p.previous != null && i < limit - 1; i++) {
                    if (cursor.moveToPrevious()) {
                        p = new Page();
                        p.populateFromCursor(db, cursor);

                        ct = p.getFirstContent(db).getContentType();
                        if (!includeTOCs) {
                            if (ct != ContentType.TOC) {
                                pageList.add(p);
                            }
                        } else {
                            //check whether the current page is TOC or 
                            //not if not skip
                            if (ct == ContentType.TOC) {
                                pageList.add(p);
                            }
                        }
                    }
                }

            } catch (DatabaseException e) {
                // On a DatabaseException the pages gathered so far are still returned; other
                // exceptions propagate, after the finally block has closed the cursor.
                Log.e(TAG, "filterIssuePages" + e);
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } else {
            cursor.close();
        }
        // Pages were added from the last row back to the first, so reversing restores ascending
        // cursor order.
        Collections.reverse(pageList);
        return pageList;
    }

    public WebResourceResponse interceptWebResourceRequest(String url) {
        return null;
    }

    /**
     * The first call builds a WebView to read the platform's default agent, so it must come from
     * the main thread; initializeApplication primes it there. The result looks like
     * "Reader/ModelX/13/" followed by the WebView string, and it is logged on every call.
     */
    public String getUserAgent() {
        if (userAgent == null) {
            String androidUserAgent = new WebView(AppStudioCoreApplication.sInstance).getSettings()
                    .getUserAgentString();

            CharSequence appName = getPackageManager().getApplicationLabel(getApplicationInfo());
            userAgent = appName + "/" + Build.MODEL + "/" + Build.VERSION.RELEASE + "/" + androidUserAgent;
        }
        Log.i("User-Agent", userAgent);
        return userAgent;
    }

    public UserItemTitleProvider getUserItemTitleProvider() {
        if (mUserItemTitleProvider == null) {
            mUserItemTitleProvider = new AppStudioUserItemTitleProvider();
        }

        return mUserItemTitleProvider;
    }

    /**
     * This and the following context-style methods forward to the application object, so code
     * written against Context calls works on the core.
     */
    public Context getBaseContext() {
        return AppStudioCoreApplication.sInstance.getBaseContext();
    }

    public AssetManager getAssets() {
        return AppStudioCoreApplication.sInstance.getAssets();
    }

    public Resources getResources() {
        return AppStudioCoreApplication.sInstance.getResources();
    }

    public PackageManager getPackageManager() {
        return AppStudioCoreApplication.sInstance.getPackageManager();
    }

    public String getPackageName() {
        return AppStudioCoreApplication.sInstance.getPackageName();
    }

    public ContentResolver getContentResolver() {
        return AppStudioCoreApplication.sInstance.getContentResolver();
    }

    public Context getApplicationContext() {
        return AppStudioCoreApplication.sInstance.getApplicationContext();
    }

    public void handleSkuDetailsReceived() {

    }

    public String getString(int resId) {
        return AppStudioCoreApplication.sInstance.getString(resId);
    }

    @Deprecated
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // Always throws, whatever the arguments; preferences go through SharedPreferencesHelper
        // instead.
        throw new UnsupportedOperationException("Use SharedPreferencesHelper instead");
    }

    public File getFilesDir() {
        return AppStudioCoreApplication.sInstance.getFilesDir();
    }

    public File getExternalFilesDir(String type) {
        return AppStudioCoreApplication.sInstance.getExternalFilesDir(type);
    }

    public ApplicationInfo getApplicationInfo() {
        return AppStudioCoreApplication.sInstance.getApplicationInfo();
    }

    public void sendBroadcast(Intent intent) {
        AppStudioCoreApplication.sInstance.sendBroadcast(intent);
    }

    public Object getSystemService(String name) {
        return AppStudioCoreApplication.sInstance.getSystemService(name);
    }

    public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        AppStudioCoreApplication.sInstance.startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    public boolean enabledMultiPub() {
        return Constants.ENABLE_MULTI_PUB;
    }

    public boolean isAppStudioApp() {
        String packageName = AppStudioCoreApplication.sInstance.getPackageName();
        boolean result = false;
        // True only when the package name is exactly "com.bririlin.appstudio".
        if ("com.bririlin.appstudio".equals(packageName)) {
            result = true;
        }

        return result;
    }

    public AccountManager getAccountManager() {
        if (mAccountManager == null) {
            mAccountManager = new SubscriptionAccount();
        }

        return mAccountManager;
    }

    public boolean showUserConsentView() {
        // Consent is asked only when asking is enabled and at least one tracking or push provider
        // is active; the tracker counts only in multi-issue apps.
        return Constants.ASK_USER_CONSENT && (Constants.ENABLE_CRASHLYTICS
                || (!Constants.SINGLE_ISSUE_APP && AppStudioGATracker.isGAEnabled()) ||
                Constants.PUSH_PROVIDER.equals(NotificationConstants.NOTIFICATION_PROVIDER_LOCALYTICS) ||
                Constants.PUSH_PROVIDER.equals(NotificationConstants.NOTIFICATION_PROVIDER_APPBOY) ||
                Constants.PUSH_PROVIDER.equals(NotificationConstants.NOTIFICATION_PROVIDER_URBAN_AIRSHIP));
    }

    public int getAppVersion() {
        int result = 0;
        try {
            // Any failure leaves the result at 0, so callers get 0 rather than an exception.
            result = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (Throwable t) {
            Log.w(TAG, "Failed to get the app version");
        }

        return result;
    }

    public int getContentDisplayWidth() {
        // Relies on getAppContext, which is set by initializeApplication.
        WindowManager wm = (WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getSize fills in the default display's size in pixels for its current rotation; only the
        // width is returned.
        display.getSize(size);

        return size.x;
    }

    public int clearMarketHistory() {
        // Only rows whose subscriptionStartDate is set are deleted; the return value is the number
        // of rows removed.
        String whereClause = "subscriptionStartDate" + " IS NOT NULL";
        int rowCount = this.getReadableMarketDatabase()
                .delete("MarketHistory", whereClause, null);

        return rowCount;
    }

    public void refreshAppConfigOnUiThread() {
        Runnable newRunnable = new Runnable() {

            @Override
            public void run() {
                AppStudioCore.this
                        .getApplicationConfigManager()
                        .requestRefreshApplicationConfig();

            }
        };

        // The new Handler binds to the calling thread's Looper, so the refresh runs later on that
        // same thread, after the current message; a thread without a Looper makes the constructor
        // throw.
        Handler newHandler = new Handler();
        newHandler.post(newRunnable);
    }

}
