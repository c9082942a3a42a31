/*
 * Connects the screens and the store to the billing manager that AppStudioCore provides.
 * invokeSkuDetailRequest gathers product ids from the Issue and Subscription tables and asks the
 * store about them. getProductType sorts an id into "subs" or "inapp" by looking it up in those
 * same tables. purchaseStateChanged turns a store purchase JSON into a MarketHistory record, then
 * marks issues as purchased or tells the core that a subscription was granted or revoked.
 * mActiveProductId is shared static state, cleared through clearActiveProductInfo.
 */
package com.bririlin.appstudio.market;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.BillingManager;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.billing.PurchaseState;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * Joins the screens and the store answers to the billing manager and the purchase record.
 */
public class BillingHelper {
    private static final String TAG = "BillingHelper";

    /** The product of the purchase in progress, null when none is. */
    public static String mActiveProductId;

    public void initializeBillingIfEnabled() {
        // The return value is dropped; the call is made only for whatever getBillingManager sets
        // up.
        AppStudioCore.getInstance().getBillingManager();
    }

    public void billingCleanUp() {
        AppStudioCore.getInstance().unBindBillingService();
    }

    public void restoreTransactions() {
        BillingManager manager = AppStudioCore.getInstance().getBillingManager();
        // A null manager makes this a no-op.
        if (manager != null) {
            manager.restoreTransactions();
        }
    }

    /**
     * Asks the store for the details of the purchasable issues ("inapp") and the subscriptions
     * ("subs").
     */
    public void invokeSkuDetailRequest() {
        BillingManager manager = AppStudioCore.getInstance().getBillingManager();
        if (manager == null) {
            return;
        }
        ArrayList<String> issueIds = new ArrayList<String>();
        for (Issue issue : Issue.allPurchasableIssues(AppStudioCore.getInstance().getReadableDatabase())) {
            issueIds.add(issue.getPurchaseId());
        }
        ArrayList<String> subscriptionIds = new ArrayList<String>();
        // null and false ask for the subscriptions of every config, purchased ones included, so
        // the store returns details for all of them.
        for (Subscription subscription : Subscription.getAvailableSubscriptions(null, false)) {
            subscriptionIds.add(subscription.identifier);
        }
        // Empty lists are not sent, so when there are no purchasable issues and no subscriptions
        // the store is not asked at all.
        if (!issueIds.isEmpty()) {
            manager.getSkuDetails(issueIds, "inapp");
        }
        if (!subscriptionIds.isEmpty()) {
            manager.getSkuDetails(subscriptionIds, "subs");
        }
    }

    /**
     * "subs" for a subscription, "inapp" for an issue's purchase id, else null.
     */
    public static String getProductType(String productId) {
        if (productId == null) {
            return null;
        }
        // Subscriptions are checked first, so an id found in both tables counts as "subs".
        if (Subscription.subscriptionForIdentifier(productId, false) != null) {
            return "subs";
        }
        if (Issue.issueForPurchaseId(productId) != null) {
            return "inapp";
        }
        return null;
    }

    public static void clearActiveProductInfo() {
        mActiveProductId = null;
    }

    /**
     * The store says the user owns the product already: its purchases are restored.
     */
    public static void handleAlreadyOwnedItem(String productId) {
        Log.d(TAG, "Already owned: " + productId);
        // A fresh instance is enough, because restoreTransactions keeps no state of its own and
        // goes to the core's manager.
        new BillingHelper().restoreTransactions();
    }

    /**
     * Records a Play purchase (its JSON: productId, orderId, purchaseTime, purchaseState 0
     * purchased, 1 canceled, 2 refunded) and grants or withdraws what it sells.
     */
    public static void purchaseStateChanged(String json, String signature) {
        try {
            JSONObject purchase = new JSONObject(json);
            String productId = purchase.getString("productId");
            String orderId = purchase.optString("orderId", null);
            // Missing fields fall back to defaults: with no purchaseTime the current time is used,
            // and a missing purchaseState counts as 0, purchased.
            long time = purchase.optLong("purchaseTime", System.currentTimeMillis());
            String payload = purchase.optString("developerPayload", null);
            PurchaseState state;
            switch (purchase.optInt("purchaseState", 0)) {
                case 0:
                    state = PurchaseState.PURCHASED;
                    break;
                case 1:
                    state = PurchaseState.CANCELED;
                    break;
                case 2:
                    state = PurchaseState.REFUNDED;
                    break;
                // Any other code, such as 3, is recorded as FAILED; that revokes a subscription
                // and grants no issue.
                default:
                    state = PurchaseState.FAILED;
                    break;
            }
            AppStudioCore core = AppStudioCore.getInstance();
            if ("subs".equals(getProductType(productId))) {
                // With refresh set, the subscription's config is loaded too, before the
                // subscription is handed to setMostRecentBeforeDateAsPurchased.
                Subscription subscription = Subscription.subscriptionForIdentifier(productId, true);
                String subscriptionId = subscription.identifierForMarketHistory();
                Date purchaseDate = new Date(time);
                MarketHistory.handleSubscriptionEvent(orderId, subscriptionId, state, time, purchaseDate,
                        state == PurchaseState.PURCHASED ? null : new Date(), payload);
                if (state == PurchaseState.PURCHASED) {
                    // The purchase time is passed as the date, so issues are chosen relative to
                    // when the user bought, not when the message arrived.
                    Issue.setMostRecentBeforeDateAsPurchased(purchaseDate, subscription, PurchaseMethods.GOOGLE);
                    core.handleSubscriptionPurchased(subscriptionId);
                } else {
                    core.handleSubscriptionRevoked(subscriptionId);
                }
            } else {
                // This branch takes every id that is not "subs", so a product that is neither a
                // subscription nor a known issue still gets a purchase record.
                MarketHistory.handlePurchaseEvent(orderId, productId, state, time, payload);
                Issue issue = Issue.issueForPurchaseId(productId);
                // An issue that already has a purchase date is left alone, so a repeated message
                // does not mark it again.
                if (state == PurchaseState.PURCHASED && issue != null && issue.getPurchaseDate() == null) {
                    issue.markAsPurchased(PurchaseMethods.GOOGLE);
                }
            }
        } catch (Exception e) {
            // Any parse or lookup failure is logged with the raw JSON and swallowed, so the caller
            // is not told.
            Log.e(TAG, "Failed to handle the purchase " + json, e);
        }
    }
}
