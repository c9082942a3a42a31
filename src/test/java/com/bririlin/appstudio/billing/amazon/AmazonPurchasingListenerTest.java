/*
 * Feeds hand-built Amazon in-app purchasing responses to the app's purchasing listener, then
 * checks the database, event centre, toasts and log. setUp switches billing to Amazon and saves
 * one config with three issues published at JAN, FEB and APR plus one subscription. It then takes
 * the listener the SDK holds, so each test calls the listener directly in place of the store.
 * Results appear after a call returns, so tests poll with await, which also drains the main
 * looper. The SDK's outgoing requests and the tracker's hits are seen only as log lines, counted
 * by logged.
 */
package com.bririlin.appstudio.billing.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.billing.ProductDetail;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.market.BillingHelper;
import com.bririlin.appstudio.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AmazonPurchasingListenerTest {
    /**
     * Milliseconds per day.
     */
    static final long DAY = 86400000L;
    /**
     * Epoch-millisecond instants spaced 31, 29 and 31 days apart, used as publish, purchase and
     * cancel dates.
     */
    static final long JAN = 1704067200000L, FEB = JAN + 31 * DAY, MAR = FEB + 29 * DAY, APR = MAR + 31 * DAY;

    /**
     * One fixed store user attached to every purchase and update response.
     */
    static final UserData USER = new UserDataBuilder().setUserId("u").setMarketplace("US").build();

    private SQLiteDatabase db;
    private PurchasingListener listener;
    /**
     * Holds each subscription event as "<action> <subscription id>" so tests can compare plain
     * strings.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Makes the core build the Amazon billing manager; tearDown sets it back to "google" for
        // later test classes.
        Constants.BILLING_MANAGER = "amazon";
        Constants.GA_TRACKING_ID = "UA-1";
        // Starts with no active product; the failure cases below set one by hand.
        BillingHelper.clearActiveProductInfo();
        AppStudioCore core = AppStudioCore.getInstance();
        db = core.getWritableDatabase();
        ApplicationConfig config = new ApplicationConfig();
        config.save(db);
        // Each row holds an identifier, a purchase id and a publish instant, and every issue
        // shares the one saved config, as the subscription does.
        for (String[] row : new String[][] { { "i1", "com.x.jan", "" + JAN }, { "i2", "com.x.feb", "" + FEB },
                { "i3", "com.x.apr", "" + APR } }) {
            Issue issue = new Issue();
            issue.setIdentifier(row[0]);
            issue.setPurchaseId(row[1]);
            issue.setPublishedDate(new Date(Long.parseLong(row[2])));
            issue.config = config;
            issue.save(db);
        }
        Subscription subscription = new Subscription();
        subscription.identifier = "com.x.sub";
        subscription.config = config;
        subscription.save(db);
        // One listener per action, each tagging its entry with the action name.
        for (String name : new String[] { "ACTION_SUBSCRIPTION_PURCHASED", "ACTION_SUBSCRIPTION_REVOKED" }) {
            AppStudioCore.getEventCentre().registerEventListener(
                    e -> events.add(name + " " + e.getStringProperty("SUBSCRIPTION_ID")), name);
        }

        // The manager registers the listener with the SDK, whose purchasing manager holds it.
        assertTrue(core.getBillingManager() instanceof AmazonBillingManager);
        listener = com.amazon.device.iap.internal.d.e().a();
        // Confirms the listener held by the SDK is the app's Amazon listener, so the tests can
        // drive it in place of the store.
        assertTrue(listener instanceof AmazonPurchasingListener);
    }

    @After
    public void tearDown() {
        Constants.BILLING_MANAGER = "google";
        Constants.GA_TRACKING_ID = "";
    }

    /**
     * The receipt id is derived from the SKU; passing a cancel date marks the receipt as
     * cancelled.
     */
    private static Receipt receipt(String sku, ProductType type, long purchased, Date cancelled) {
        return new ReceiptBuilder().setReceiptId("r-" + sku).setSku(sku).setProductType(type)
                .setPurchaseDate(new Date(purchased)).setCancelDate(cancelled).build();
    }

    /**
     * Each response gets a fresh request id and the shared user.
     */
    private void purchase(PurchaseResponse.RequestStatus status, Receipt receipt) {
        listener.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId())
                .setUserData(USER).setRequestStatus(status).setReceipt(receipt).build());
    }

    /**
     * Polls up to 250 times at 20 ms, about five seconds, idling the main looper each round so
     * posted work runs. It fails if the condition never holds, then idles once more to run work
     * queued after the condition turned true.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How often the log has a line with this text under the tag ("Kiwi" is the SDK's). */
    private static int logged(String tag, String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Matches by substring, so any log line containing the text counts, not just exact
            // messages.
            count += item.msg.contains(text) ? 1 : 0;
        }
        return count;
    }

    /**
     * Tracker hits are matched as log text of the form "ea=<action> el=<label>".
     */
    private static boolean tracked(String hit) {
        return logged("AppStudioGATrackerV3", hit) > 0;
    }

    private static Date purchaseDate(String purchaseId) {
        return Issue.issueForPurchaseId(purchaseId).getPurchaseDate();
    }

    @Test
    public void productDataIsSavedWithPrices() throws Exception {
        Map<String, Product> products = new HashMap<String, Product>();
        products.put("com.x.jan", new ProductBuilder().setSku("com.x.jan").setProductType(ProductType.ENTITLED)
                .setTitle("January").setDescription("").setSmallIconUrl("").setPrice("$1.99").build());
        products.put("com.x.sub", new ProductBuilder().setSku("com.x.sub").setProductType(ProductType.SUBSCRIPTION)
                .setTitle("Monthly").setDescription("").setSmallIconUrl("").setPrice("$4.99").build());
        listener.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setProductData(products)
                .setUnavailableSkus(new HashSet<String>()).build());

        // Prices from the product data land on the issue's display price and on the subscription
        // row.
        assertEquals("$1.99", Issue.issueForPurchaseId("com.x.jan").getDisplayPrice());
        assertEquals("$4.99", Subscription.subscriptionForIdentifier("com.x.sub", false).price);
        ProductDetail sub = new ProductDetail();
        sub.identifier = "com.x.sub";
        // The subscription's saved product detail, looked up by identifier, has type "subs".
        assertEquals("subs", ((ProductDetail) sub.selectOne(db)).type);
    }

    @Test
    public void issuePurchaseResponses() throws Exception {
        // The issue starts as not free, so any access it gets afterwards comes from the purchase.
        assertFalse(Issue.issueForPurchaseId("com.x.jan").isIssueFree());
        purchase(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("com.x.jan", ProductType.ENTITLED, MAR, null));
        // A purchase date appearing on the issue shows the purchase was recorded.
        await(() -> purchaseDate("com.x.jan") != null);
        // Exactly one fulfillment notice goes back to the SDK for the successful receipt.
        assertEquals(1, logged("Kiwi", "sendNotifyFulfillment"));
        Issue jan = Issue.issueForPurchaseId("com.x.jan");
        assertEquals(PurchaseMethods.AMAZON, jan.getPurchaseMethod());
        assertEquals(Issue.STATE_DOWNLOADABLE, jan.getIssueState());

        // ALREADY_PURCHASED is granted in the same way as a success.
        purchase(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, receipt("com.x.feb", ProductType.ENTITLED, MAR, null));
        await(() -> purchaseDate("com.x.feb") != null);

        // A failed purchase and an unknown product grant nothing and tell the user.
        for (PurchaseResponse.RequestStatus status : new PurchaseResponse.RequestStatus[] {
                PurchaseResponse.RequestStatus.FAILED, PurchaseResponse.RequestStatus.INVALID_SKU }) {
            ShadowToast.reset();
            // Marks apr as the purchase in progress; await waits for it to be cleared, since
            // FAILED carries no receipt naming the product.
            BillingHelper.mActiveProductId = "com.x.apr";
            // FAILED arrives with no receipt, INVALID_SKU with one.
            purchase(status, status == PurchaseResponse.RequestStatus.FAILED ? null
                    : receipt("com.x.apr", ProductType.ENTITLED, MAR, null));
            await(() -> BillingHelper.mActiveProductId == null);
            assertEquals(AppStudioCore.getInstance().getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
            assertFalse(MarketHistory.isPurchased("com.x.apr"));
        }
        // At least one of the two failures was tracked with apr as its label.
        assertTrue(tracked("ea=Product Purchase Failed el=com.x.apr"));
    }

    @Test
    public void subscriptionPurchaseResponses() throws Exception {
        purchase(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("com.x.sub", ProductType.SUBSCRIPTION, MAR, null));
        await(() -> !events.isEmpty());
        assertEquals(Arrays.asList("ACTION_SUBSCRIPTION_PURCHASED com.x.sub"), events);
        // Bought at MAR, the subscription credits the FEB issue to Amazon and makes the APR issue
        // free, while the JAN issue stays paid.
        assertEquals(PurchaseMethods.AMAZON, Issue.issueForPurchaseId("com.x.feb").getPurchaseMethod());
        assertTrue(Issue.issueForPurchaseId("com.x.apr").isIssueFree());
        assertFalse(Issue.issueForPurchaseId("com.x.jan").isIssueFree());

        // A receipt cancelled in the past revokes it.
        purchase(PurchaseResponse.RequestStatus.SUCCESSFUL,
                receipt("com.x.sub", ProductType.SUBSCRIPTION, MAR, new Date(APR)));
        // The same subscription, now with a cancel date, posts a second event, a revoke, and drops
        // out of the purchase history.
        await(() -> events.size() == 2);
        assertEquals("ACTION_SUBSCRIPTION_REVOKED com.x.sub", events.get(1));
        assertFalse(MarketHistory.isPurchased("com.x.sub"));
    }

    @Test
    public void purchaseUpdatesReplayReceiptsRevokeCancelledOnesAndTrackTheRestore() throws Exception {
        // Starts with an active subscription so the cancelled receipt in the update has something
        // to revoke.
        purchase(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("com.x.sub", ProductType.SUBSCRIPTION, MAR, null));
        await(() -> !events.isEmpty());

        // hasMore is true, and the batch has two receipts: an entitled JAN purchase and the
        // subscription cancelled at APR.
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setUserData(USER).setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setHasMore(true)
                .setReceipts(Arrays.asList(receipt("com.x.jan", ProductType.ENTITLED, JAN, null),
                        receipt("com.x.sub", ProductType.SUBSCRIPTION, MAR, new Date(APR)))).build());
        // Waits for the restore-success hit before checking the replayed receipts.
        await(() -> tracked("ea=Restore Transactions el=Success"));
        // There is more: the next page is asked for.
        assertEquals(1, logged("Kiwi", "sendGetPurchaseUpdates"));

        // The JAN receipt is replayed as an Amazon purchase.
        assertEquals(PurchaseMethods.AMAZON, Issue.issueForPurchaseId("com.x.jan").getPurchaseMethod());
        assertEquals("ACTION_SUBSCRIPTION_REVOKED com.x.sub", events.get(1));
        assertFalse(MarketHistory.isPurchased("com.x.sub"));
        // With the subscription revoked, the APR issue it had made free is paid again.
        assertFalse(Issue.issueForPurchaseId("com.x.apr").isIssueFree());
    }
}
