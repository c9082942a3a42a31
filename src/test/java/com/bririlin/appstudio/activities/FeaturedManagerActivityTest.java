/*
 * Robolectric tests of the issue list screens built on BaseFeaturedManagerActivity: featured,
 * store, downloaded library, and the settings screen that changes their order. setUp saves one
 * ApplicationConfig "Pub". The issue helper saves an issue under a config with dates, a free flag,
 * a purchase id and a local cover. start builds a screen and settle pumps the main looper until
 * the refresh started in onResume ends. row and texts read rows straight from the adapter, so
 * asserts compare plain strings. Tests set static Constants flags, and tearDown clears them for
 * the next test.
 */
package com.bririlin.appstudio.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.market.BillingHelper;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.view.AppStudioLeftMenuView;
import com.bririlin.appstudio.view.SubscriptionLoginView;
import com.bririlin.mobileiq.common.event.Event;
import com.bririlin.mobileiq.common.event.EventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeaturedManagerActivityTest {

    /**
     * A file URI to a stub image on disk, so covers load without a network.
     */
    static final String COVER = new File("stubs/content-server/issue1/img/pic.png").toURI().toString();

    SQLiteDatabase db;
    ApplicationConfig pub;

    @Before
    public void setUp() throws Exception {
        db = AppStudioCore.getInstance().getWritableDatabase();
        pub = new ApplicationConfig();
        pub.url = "file:///pub.json";
        pub.displayName = "Pub";
        pub.save(db);
    }

    @After
    public void tearDown() {
        Constants.ENABLE_MULTI_PUB = false;
        Constants.ENABLE_STANDARD_SUBSCRIPTION = false;
        Constants.ENABLE_CRASHLYTICS = false;
        Constants.APP_CONFIG_URL = "";
    }

    /**
     * published and downloaded are epoch milliseconds; a null downloaded leaves the issue not
     * downloaded, and a null purchaseId makes it free.
     */
    public static Issue issue(ApplicationConfig pub, String id, long published, Long downloaded,
            String purchaseId) throws Exception {
        Issue issue = new Issue();
        issue.setIdentifier(id);
        issue.setTitle("Title " + id);
        issue.setPublishedDate(new Date(published));
        issue.setDownloadedDate(downloaded == null ? null : new Date(downloaded));
        issue.setFree(purchaseId == null);
        issue.setPurchaseId(purchaseId);
        issue.setPortraitThumbnailImageUrl(COVER);
        issue.config = pub;
        // Saved through the singleton's writable database, the same one setUp used.
        issue.save(AppStudioCore.getInstance().getWritableDatabase());
        return issue;
    }

    /** Starts the screen and waits for the config refresh of onResume. */
    static <T extends BaseFeaturedManagerActivity> T start(Class<T> type, Intent intent) throws Exception {
        // setup() runs create, start and resume, and resume begins the refresh that settle waits
        // out.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(activity);
        return activity;
    }

    static void settle(BaseFeaturedManagerActivity activity) throws Exception {
        // Polls at most 500 times, 10 ms apart, about five seconds, idling the main looper each
        // time so results posted from other threads get handled.
        for (int i = 0; i < 500 && activity.mRefreshLayout.isRefreshing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the refresh indicator is still on after the limit.
        assertFalse(activity.mRefreshLayout.isRefreshing());
    }

    public static void waitForImage(ImageView image) throws Exception {
        // Same polling as settle, ended by the cover drawable arriving instead.
        for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(image.getDrawable());
    }

    static View row(BaseFeaturedManagerActivity activity, int position) {
        // No convertView is passed, so each call inflates a fresh row from the adapter's current
        // data.
        return activity.mFeaturedAdapter.getView(position, null, activity.mListView);
    }

    /** The texts of view id in every row. */
    static String texts(BaseFeaturedManagerActivity activity, int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < activity.mFeaturedAdapter.getCount(); i++) {
            texts.add(((TextView) row(activity, i).findViewById(id)).getText().toString());
        }
        // Formatted by List.toString, e.g. "[Title installed, Title free]".
        return texts.toString();
    }

    static String titles(BaseFeaturedManagerActivity activity) {
        return texts(activity, R.id.issue_title);
    }

    @Test
    public void featuredListsIssuesWithCoverTitleAndOneActionEach() throws Exception {
        // Published dates 3000, 2000 and 1000 match the asserted order, newest first; downloaded,
        // free and paid give Read, Download and Buy.
        issue(pub, "installed", 3000, 1L, null);
        issue(pub, "free", 2000, null, null);
        issue(pub, "paid", 1000, null, "com.example.paid");
        final List<String> installs = new ArrayList<String>();
        // Records the ISSUE_ID of each install request so the Download click can be checked.
        AppStudioCore.getEventCentre().registerEventListener(new EventListener() {
            @Override
            public void handleEvent(Event event) {
                installs.add(event.getStringProperty("ISSUE_ID"));
            }
        }, "ISSUE_INSTALL_REQUEST");
        FeaturedManagerActivity activity = start(FeaturedManagerActivity.class, null);

        assertEquals("[Title installed, Title free, Title paid]", titles(activity));
        assertEquals("[Read, Download, Buy]", texts(activity, R.id.issue_action));

        View first = row(activity, 0);
        waitForImage((ImageView) first.findViewById(R.id.issue_cover));

        // Read: ISSUE_VIEW_REQUEST opens the page view.
        first.findViewById(R.id.issue_action).performClick();
        // The view request is handled on the main looper, so it is idled before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent pageView = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppStudioCore.getInstance().getPageViewActivityClass().getName(), pageView.getComponent().getClassName());
        assertEquals("installed", pageView.getStringExtra("page_view_activity_extra_issue"));

        // Download: an install request.
        row(activity, 1).findViewById(R.id.issue_action).performClick();
        assertEquals("free", installs.get(0));

        // Buy: ISSUE_PURCHASE_REQUEST reaches billing.
        row(activity, 2).findViewById(R.id.issue_action).performClick();
        // The product id is read from a static field of BillingHelper after the click.
        assertEquals("com.example.paid", BillingHelper.mActiveProductId);

        // A saved price redraws the row.
        Issue.savePrice("com.example.paid", "$2.99");
        // The paid issue is the last row, so its action text becomes the saved price.
        assertTrue(texts(activity, R.id.issue_action).endsWith(", $2.99]"));
    }

    @Test
    public void storeListsItsPublicationAndLibraryTheDownloadedIssues() throws Exception {
        ApplicationConfig other = new ApplicationConfig();
        other.url = "file:///other.json";
        other.save(db);
        issue(pub, "mine", 2000, 1L, null);
        issue(other, "theirs", 1000, null, null);

        // The config id extra limits the store to that publication's issues.
        Intent intent = new Intent().putExtra(AppStudioLeftMenuView.EXTRA_KEY_CONFIG_ID, (long) pub._id);
        StoreActivity store = start(StoreActivity.class, intent);
        assertEquals("[Title mine]", titles(store));
        // Opening the store for a publication also records it as the last viewed publication.
        assertEquals((long) pub._id, AppStudioCore.getInstance().getApplicationConfigManager().getLastViewedPublicationInfo().id);
        // Without the extra the store lists both issues, "mine" and "theirs".
        assertEquals(2, start(StoreActivity.class, null).mFeaturedAdapter.getCount());

        new Subscription().save(db);
        // Even with a subscription saved, the library keeps its subscription header hidden and
        // lists only the downloaded issue.
        DownloadedActivity library = start(DownloadedActivity.class, null);
        assertEquals("[Title mine]", titles(library));
        assertEquals(View.GONE, library.mSubContainer.getVisibility());

        // The library brought to the front for another publication lists that one's downloads.
        issue(other, "their-download", 500, 2L, null);
        // Built with Pub's intent, so it first lists Pub's downloads.
        ActivityController<DownloadedActivity> shelf = Robolectric.buildActivity(DownloadedActivity.class, intent).setup();
        settle(shelf.get());
        assertEquals("[Title mine]", titles(shelf.get()));
        // newIntent delivers another config id to the same activity, which re-lists without a new
        // setup.
        shelf.newIntent(new Intent().putExtra(AppStudioLeftMenuView.EXTRA_KEY_CONFIG_ID, (long) other._id));
        assertEquals("[Title their-download]", titles(shelf.get()));
    }

    @Test
    public void multiPubRowOpensTheStoreOfItsPublication() throws Exception {
        Constants.ENABLE_MULTI_PUB = true;
        issue(pub, "one", 1000, null, null);
        FeaturedManagerActivity activity = start(FeaturedManagerActivity.class, null);

        // The position is offset by the header count so the click lands on the first issue row.
        activity.mListView.performItemClick(null, activity.mListView.getHeaderViewsCount(), 0);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        // The default of -1 would be returned if the extra were missing.
        assertEquals((long) pub._id, store.getLongExtra(AppStudioLeftMenuView.EXTRA_KEY_CONFIG_ID, -1));
    }

    @Test
    public void subscriptionHeaderShowsBannersByColumnsAndTheLoginView() throws Exception {
        FeaturedManagerActivity activity = start(FeaturedManagerActivity.class, null);
        // With no subscriptions saved, the header container is hidden.
        assertEquals(View.GONE, activity.mSubContainer.getVisibility());

        for (String id : new String[] { "monthly", "yearly" }) {
            Subscription subscription = new Subscription();
            subscription.identifier = id;
            subscription.title = id;
            subscription.save(db);
        }
        // The flag and column count are changed on the running screen, and setupListView is called
        // again to rebuild the header.
        Constants.ENABLE_STANDARD_SUBSCRIPTION = true;
        activity.mNumFeaturedCols = 3;
        activity.setupListView(activity.mListView);

        assertEquals(View.VISIBLE, activity.mSubContainer.getVisibility());
        // Three children: the login view first, then one banner per subscription.
        assertEquals(3, activity.mSubContainer.getChildCount());
        assertTrue(activity.mSubContainer.getChildAt(0) instanceof SubscriptionLoginView);
        // Each banner is one column wide: device width less the margin, divided by the 3 columns.
        int width = (AppStudioCore.getInstance().getDeviceWidth() - activity.getMargin()) / 3;
        assertEquals(width, activity.mSubContainer.getChildAt(2).getLayoutParams().width);
    }

    @Test
    public void configUpdatesAreHeardOnlyWhileTheScreenIsResumed() throws Exception {
        ActivityController<FeaturedManagerActivity> controller = Robolectric.buildActivity(FeaturedManagerActivity.class).setup();
        settle(controller.get());
        // A pause and resume must unregister and register again, leaving one receiver rather than
        // two.
        controller.pause().resume();
        settle(controller.get());
        assertEquals(1, configReceivers());
        // After destroy no receiver of the base activity remains registered.
        controller.pause().stop().destroy();
        assertEquals(0, configReceivers());
    }

    private static int configReceivers() {
        int count = 0;
        Intent update = new Intent(ApplicationConfigManager.ACTION_APPLICATION_CONFIG_UPDATED);
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(update)) {
            // Only receivers declared inside BaseFeaturedManagerActivity are counted, so receivers
            // registered by other code don't affect the result.
            if (receiver.getClass().getEnclosingClass() == BaseFeaturedManagerActivity.class) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void pullToRefreshReloadsTheConfigOnlineOnly() throws Exception {
        FeaturedManagerActivity activity = start(FeaturedManagerActivity.class, null);
        // SwipeRefreshLayout keeps its listener in the private field mListener, so reflection
        // fetches the listener the activity installed.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) field.get(activity.mRefreshLayout);

        // Points the config at the stub file so the refresh loads its issues.
        Constants.APP_CONFIG_URL = new File("stubs/content-server/config.json").toURI().toString();
        pull.onRefresh();
        assertTrue(activity.mRefreshLayout.isRefreshing());
        settle(activity);
        // The stub config yields one issue, titled "Sample Weekly 1".
        assertEquals("[Sample Weekly 1]", titles(activity));

        // Marks every network as disconnected.
        for (NetworkInfo info : ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        // Refreshing is switched on by hand first, so the assert below shows onRefresh switched it
        // off when offline.
        activity.mRefreshLayout.setRefreshing(true);
        pull.onRefresh();
        assertFalse(activity.mRefreshLayout.isRefreshing());
    }

    @Test
    public void sortOrderSettingOrdersTheFeaturedListAndConsentOpensInSettingsMode() throws Exception {
        // Published and downloaded dates run in opposite orders: by default the later published
        // issue (2000) is first, and sorted by download the later download (5000) is first.
        issue(pub, "older-read-last", 1000, 5000L, null);
        issue(pub, "newer-read-first", 2000, 4000L, null);
        assertEquals("[Title newer-read-first, Title older-read-last]",
                titles(start(FeaturedManagerActivity.class, null)));

        // Enabled before the settings screen is built; that screen's consent_settings view is
        // clicked below.
        Constants.ENABLE_CRASHLYTICS = true;
        AppStudioSettingsActivity settings = Robolectric.buildActivity(AppStudioSettingsActivity.class).setup().get();
        // The sort choice outlasts the settings screen: a newly started featured screen uses it.
        settings.findViewById(R.id.sort_downloaded).performClick();
        assertEquals("[Title older-read-last, Title newer-read-first]",
                titles(start(FeaturedManagerActivity.class, null)));

        settings.findViewById(R.id.consent_settings).performClick();
        Intent consent = shadowOf(settings).getNextStartedActivity();
        assertEquals(UserConsentActivity.class.getName(), consent.getComponent().getClassName());
        // The extra marks the consent screen as opened from settings.
        assertTrue(consent.getBooleanExtra(UserConsentActivity.EXTRA_KEY_SETTINGS_ACTIVITY, false));
    }
}
