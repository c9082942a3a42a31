/*
 * Drives the Google billing manager under Robolectric. Each test fills the static store lists on
 * BillingClient and calls the restore, product-detail or purchase path. It then idles the main
 * looper so posted work runs, and checks the issue and subscription rows, MarketHistory, the
 * subscription events gathered in events, and the tracker lines logged under AppStudioGATrackerV3.
 * setUp runs before each test: it clears the static store state, saves one config with three
 * issues and one subscription, and registers the two event listeners.
 */
package com.bririlin.appstudio.billing.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.FeaturedManagerActivity;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.billing.ProductDetail;
import com.bririlin.appstudio.billing.PurchaseState;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.market.BillingHelper;
import com.bririlin.appstudio.util.Constants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingClientManagerTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;
    /**
     * Month starts chained from JAN by day counts: FEB is 31 days after JAN, MAR 29 days after
     * FEB, and APR 31 days after MAR. setUp publishes issues at JAN, FEB and APR, so MAR is a
     * purchase time that falls between FEB and APR.
     */
    static final long JAN = 1704067200000L, FEB = JAN + 31 * DAY, MAR = FEB + 29 * DAY, APR = MAR + 31 * DAY;

    private SQLiteDatabase db;
    private AppStudioCore core;
    private ApplicationConfig config;
    /**
     * Names of subscription events heard during a test, in arrival order; tests compare it with
     * exact lists to show an event fired once or not at all.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Global settings the core reads: the google billing manager, which manager() casts to,
        // and a tracking id so tracker hits are logged for tracked() to find; tearDown clears the
        // id again.
        Constants.BILLING_MANAGER = "google";
        Constants.GA_TRACKING_ID = "UA-1";
        // The store's catalogue and owned purchases are static lists, so they are emptied before
        // every test; otherwise one test's products and purchases would carry into the next.
        BillingClient.catalogue.clear();
        BillingClient.ownedInApps.clear();
        BillingClient.ownedSubscriptions.clear();
        BillingHelper.clearActiveProductInfo();
        core = AppStudioCore.getInstance();
        db = core.getWritableDatabase();
        config = new ApplicationConfig();
        config.save(db);
        issue("i1", "com.x.jan", JAN);
        issue("i2", "com.x.feb", FEB);
        issue("i3", "com.x.apr", APR);
        Subscription subscription = new Subscription();
        subscription.identifier = "com.x.sub";
        subscription.config = config;
        subscription.save(db);
        // One listener per event name, each appending its own name; each loop pass has its own
        // variable, so the two lambdas record different names.
        for (String name : new String[] { "ACTION_SUBSCRIPTION_PURCHASED", "ACTION_SUBSCRIPTION_REVOKED" }) {
            AppStudioCore.getEventCentre().registerEventListener(e -> events.add(name), name);
        }
    }

    @After
    public void tearDown() {
        Constants.GA_TRACKING_ID = "";
    }

    /**
     * Saves an issue of the shared config with its store product id and publish time, which the
     * subscription tests compare against purchase times.
     */
    private void issue(String identifier, String purchaseId, long published) throws Exception {
        Issue issue = new Issue();
        issue.setIdentifier(identifier);
        issue.setPurchaseId(purchaseId);
        issue.setPublishedDate(new Date(published));
        issue.config = config;
        issue.save(db);
    }

    /**
     * Builds a store purchase from the JSON fields the billing library reads; the token is also
     * the order id suffix, so token t1 gives order GPA.t1.
     */
    static Purchase purchase(String productId, String token, boolean acknowledged, long time) throws Exception {
        return new Purchase(new JSONObject().put("orderId", "GPA." + token).put("productId", productId)
                .put("purchaseTime", time).put("purchaseState", 0).put("purchaseToken", token)
                .put("acknowledged", acknowledged).toString(), "signature");
    }

    private GoogleBillingClientManager manager() {
        return (GoogleBillingClientManager) core.getBillingManager();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Runs the tasks due on the main looper, so store callbacks and the work they post finish
     * before the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True when any log line under the tracker's tag contains the hit text; only presence is
     * checked, not how many times the hit was sent.
     */
    private static boolean tracked(String hit) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppStudioGATrackerV3")) {
            if (item.msg.contains(hit)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void restoreRecordsOwnedPurchasesAndEndsAMissingSubscription() throws Exception {
        // A purchased subscription starting at JAN, so there is a running one for the empty store
        // answer to end.
        MarketHistory.handleSubscriptionEvent(null, "com.x.sub", PurchaseState.PURCHASED, JAN, new Date(JAN), null, null);
        // Two owned in-app purchases made at MAR: the first already acknowledged, the second not.
        BillingClient.ownedInApps.add(purchase("com.x.jan", "t1", true, MAR));
        BillingClient.ownedInApps.add(purchase("com.x.feb", "t2", false, MAR));

        // The restore answers asynchronously, so the looper is idled before reading any result.
        manager().restoreTransactions();
        idle();

        Issue jan = Issue.issueForPurchaseId("com.x.jan");
        assertEquals(PurchaseMethods.GOOGLE, jan.getPurchaseMethod());
        assertEquals(Issue.STATE_DOWNLOADABLE, jan.getIssueState());
        // The unacknowledged purchase is acknowledged first, then recorded.
        assertTrue(BillingClient.ownedInApps.get(1).isAcknowledged());
        assertTrue(MarketHistory.isPurchased("com.x.feb"));
        // No subscription in the store's answer: the running one ends now, and the screens hear it.
        assertNull(MarketHistory.getAvailableSubscriptionId(core.getReadableMarketDatabase()));
        assertEquals(Arrays.asList("ACTION_SUBSCRIPTION_REVOKED"), events);
        assertTrue(tracked("ea=Subscription Purchase Cancelled el=com.x.sub"));
        // Issues published while it ran stay covered; the one after its end does not.
        assertTrue(MarketHistory.isUnderSubscription(new Date(APR), config._id));
        assertFalse(MarketHistory.isUnderSubscription(new Date(System.currentTimeMillis() + DAY), config._id));

        // A second empty answer changes nothing and tells nobody.
        manager().restoreTransactions();
        idle();
        // Still the single revoke from the first restore.
        assertEquals(1, events.size());
    }

    @Test
    public void productDetailsAreSavedWithTheirPrices() throws Exception {
        // Details are parsed from JSON: the in-app price comes from oneTimePurchaseOfferDetails,
        // the subscription price from the first pricing phase of its first offer.
        BillingClient.catalogue.add(new ProductDetails("{productId: 'com.x.jan', type: 'inapp', title: 'January',"
                + " oneTimePurchaseOfferDetails: {formattedPrice: '$1.99'}}"));
        BillingClient.catalogue.add(new ProductDetails("{productId: 'com.x.sub', type: 'subs', title: 'Monthly',"
                + " subscriptionOfferDetails: [{offerIdToken: 'o', pricingPhases: [{formattedPrice: '$4.99'}]}]}"));

        // The request runs twice; the count of two rows afterwards shows that a repeated request
        // does not add duplicate product details.
        new BillingHelper().invokeSkuDetailRequest();
        idle();
        new BillingHelper().invokeSkuDetailRequest();
        idle();

        assertEquals(2, new ProductDetail().selectAll(db).size());
        // Prices reach the issue and subscription rows whose ids match the product ids.
        assertEquals("$1.99", Issue.issueForPurchaseId("com.x.jan").getDisplayPrice());
        assertEquals("$4.99", Subscription.subscriptionForIdentifier("com.x.sub", false).price);
    }

    @Test
    public void purchasesFromTheFeaturedScreenEndUnpaidAndASubscriptionRebuildsItsHeader() throws Exception {
        BillingClient.catalogue.add(new ProductDetails("{productId: 'com.x.jan', type: 'inapp',"
                + " oneTimePurchaseOfferDetails: {formattedPrice: '$1.99'}}"));
        BillingClient.catalogue.add(new ProductDetails("{productId: 'com.x.sub', type: 'subs',"
                + " subscriptionOfferDetails: [{offerIdToken: 'o', pricingPhases: [{formattedPrice: '$4.99'}]}]}"));
        // The featured screen is built and started; idling lets its store queries finish so the
        // subscription header can be shown.
        FeaturedManagerActivity activity = Robolectric.buildActivity(FeaturedManagerActivity.class).setup().get();
        idle();

        Bundle request = new Bundle();
        request.putString("ISSUE_PURCHASE_ID", "com.x.jan");
        // An issue purchase is requested through the event centre. The store flow ends without
        // payment, so the purchase is tracked as cancelled and the active product id is cleared.
        AppStudioCore.getEventCentre().send("ISSUE_PURCHASE_REQUEST", request);
        idle();
        assertTrue(tracked("ea=Product Purchase Cancelled el=com.x.jan"));
        assertNull(BillingHelper.mActiveProductId);

        ViewGroup header = activity.findViewById(R.id.subs_header_content_container);
        assertEquals(View.VISIBLE, header.getVisibility());
        // Clicking the header's first child starts the subscription purchase, which also ends
        // unpaid and leaves January not free.
        header.getChildAt(0).performClick();
        idle();
        assertTrue(tracked("ea=Subscription Purchase Cancelled el=com.x.sub"));
        assertFalse(Issue.issueForPurchaseId("com.x.jan").isIssueFree());

        // Paid by test code: the store reports the subscription bought in March.
        manager().onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Arrays.asList(purchase("com.x.sub", "s1", true, MAR)));
        idle();
        assertEquals(Arrays.asList("ACTION_SUBSCRIPTION_PURCHASED"), events);
        // Once a subscription is bought, the header is hidden.
        assertEquals(View.GONE, header.getVisibility());
        // The last issue before the purchase is bought; later ones are covered, earlier ones not.
        assertEquals(PurchaseMethods.GOOGLE, Issue.issueForPurchaseId("com.x.feb").getPurchaseMethod());
        assertTrue(Issue.issueForPurchaseId("com.x.apr").isIssueFree());
        assertEquals(Issue.STATE_PURCHASABLE, Issue.issueForPurchaseId("com.x.jan").getIssueState());

        MarketHistory.isSubscriptionHistoryUpdated();
        // The revoke event reaches the screen, which shows the subscription header again.
        core.handleSubscriptionRevoked(null);
        idle();
        assertEquals(View.VISIBLE, header.getVisibility());
    }

    @Test
    public void eachPurchaseAnswerIsHandled() throws Exception {
        GoogleBillingClientManager manager = manager();
        // Set as a running purchase flow would set it, so the test can check that the OK answer
        // clears it.
        BillingHelper.mActiveProductId = "com.x.jan";
        manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Arrays.asList(purchase("com.x.jan", "t1", true, MAR)));
        assertTrue(MarketHistory.isPurchased("com.x.jan"));
        assertNull(BillingHelper.mActiveProductId);

        // Already owned: the purchases are restored, which records it.
        BillingClient.ownedInApps.add(purchase("com.x.feb", "t2", true, MAR));
        BillingHelper.mActiveProductId = "com.x.feb";
        // ITEM_ALREADY_OWNED brings no purchase list; the owned list, which now holds feb, is
        // restored instead, and idling lets that restore finish.
        manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        idle();
        assertTrue(MarketHistory.isPurchased("com.x.feb"));

        // Both failure codes end in the same purchase-failed toast; the toast record is reset each
        // round so only this round's toast is seen.
        for (int code : new int[] { BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                BillingClient.BillingResponseCode.ERROR }) {
            ShadowToast.reset();
            manager.onPurchasesUpdated(result(code), null);
            idle();
            assertEquals(core.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        }
    }
}
