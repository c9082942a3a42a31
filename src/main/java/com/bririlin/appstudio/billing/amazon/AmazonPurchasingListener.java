/*
 * Receives Amazon's in-app purchasing callbacks and turns them into the app's local billing
 * records. Product data responses become saved ProductDetail rows and stored prices, and the core
 * is then told that SKU details arrived. Purchase responses and purchase-update responses are each
 * handled on a new background thread. Both send their receipts through handleReceipt, which splits
 * subscriptions from single issues, records the event in MarketHistory, updates purchase state,
 * notifies the core and reports fulfillment back to Amazon. Purchase failures are tracked against
 * the active product id held in BillingHelper, which is cleared at the end of purchase-response
 * handling.
 */
package com.bririlin.appstudio.billing.amazon;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.mobileiq.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.BillingManager;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.billing.ProductDetail;
import com.bririlin.appstudio.billing.PurchaseState;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.market.BillingHelper;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.tracking.TrackingEventManager;
import com.bririlin.appstudio.util.Log;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The purchasing listener that Amazon calls when it has a response to return
 */
public class AmazonPurchasingListener implements PurchasingListener {
    private static final String TAG = "AmazonPurchasingListener";

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        Map<String, Product> products = productDataResponse.getProductData();
        // An empty product map saves nothing and skips the handleSkuDetailsReceived notification.
        if (products.size() > 0) {
            for (Map.Entry<String, Product> entry : products.entrySet()) {
                ProductDetail pd = new ProductDetail();
                pd.identifier = entry.getValue().getSku();
                pd.description = entry.getValue().getDescription();
                pd.price = entry.getValue().getPrice();
                pd.title = entry.getValue().getTitle();
                // Only SUBSCRIPTION products are stored as "subs" with their price kept on
                // Subscription. Every other Amazon product type falls to "inapp" with the price
                // kept on Issue, matching the type strings the Google manager stores.
                switch (entry.getValue().getProductType()) {
                    case SUBSCRIPTION:
                        pd.type = "subs";
                        Subscription.savePrice(entry.getValue().getSku(), entry.getValue().getPrice());
                        break;
                    default:
                        pd.type = "inapp";
                        Issue.savePrice(entry.getValue().getSku(), entry.getValue().getPrice());
                        break;
                }

                // The save is wrapped per product, so a DatabaseException on one product is logged
                // and the loop still stores the rest.
                SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
                try {
                    pd.save(db);
                } catch (DatabaseException e) {
                    Log.d("Amazon item data response", "Cannot save product detail");
                }
            }
            // Called once, after every product in the map has been processed.
            AppStudioCore.getInstance().handleSkuDetailsReceived();
        }
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        // The work runs off the callback thread because handleReceipt writes to the database; the
        // callback itself returns at once.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Receipt receipt = purchaseResponse.getReceipt();
                    PurchaseState purchaseState = null;
                    // purchaseState stays null when there is no receipt, and the check below
                    // treats a missing receipt as a failure.
                    if (receipt != null) {
                        // For example, an ALREADY_PURCHASED request status maps to
                        // ALREADY_PURCHASED, which handleReceipt treats the same as PURCHASED.
                        purchaseState = getPurchaseState(purchaseResponse.getRequestStatus());
                        // The request id becomes the notification id recorded in MarketHistory.
                        // Only the single-issue path uses it.
                        String notificationId = purchaseResponse.getRequestId().toString();

                        // Now we need to handle the receipt
                        handleReceipt(receipt, purchaseState, notificationId);
                    }
                    // notify failure of purchase when failed or product id is invalid
                    if (receipt == null || purchaseState == PurchaseState.FAILED || purchaseState == PurchaseState.INVALID_PRODUCT_ID) {
                        // Only a missing receipt, FAILED or INVALID_PRODUCT_ID reach here;
                        // PURCHASED and ALREADY_PURCHASED do not.
                        BillingManager.notifyPurchaseFailure();
                        // The type comes from the product id stored when the purchase started. An
                        // empty type, or GA being disabled, skips the tracking event.
                        String productType = BillingHelper.getProductType(BillingHelper.mActiveProductId);
                        if (!TextUtils.isEmpty(productType) && AppStudioGATracker.isGAEnabled()) {
                            AppStudioGATracker ga = AppStudioCore.getInstance().getGATracker();
                            if ("inapp".equals(productType)) {
                                ga.trackProductPurchaseFailedEvent(BillingHelper.mActiveProductId);
                            } else {
                                ga.trackSubscriptionPurchaseFailedEvent(BillingHelper.mActiveProductId);
                            }
                        }
                    }
                    // Runs only if no DatabaseException escaped above; an exception jumps to the
                    // catch and leaves the active product info set.
                    BillingHelper.clearActiveProductInfo();
                } catch (DatabaseException e) {
                    Log.e(TAG, "Failed to handle a purchase response", e);
                }
            }
        }).start();

    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
        // Receipts are processed on a new thread because handleReceipt and revocation touch the
        // database.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only SUCCESSFUL processes receipts. FAILED and NOT_SUPPORTED only log, and
                    // any other status is ignored.
                    switch (purchaseUpdatesResponse.getRequestStatus()) {
                        case SUCCESSFUL:
                            List<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
                            if (receipts != null) {
                                for (final Receipt receipt : receipts) {

                                    // Process receipts
                                    if (receipt.isCanceled()) {
                                        // A canceled receipt revokes the SKU in market history and
                                        // tells the core. Every other receipt is handled as
                                        // PURCHASED with no notification id.
                                        MarketHistory.revokeProduct(receipt.getSku());
                                        AppStudioCore.getInstance().handleSubscriptionRevoked(receipt.getSku());
                                    } else {
                                        handleReceipt(receipt, PurchaseState.PURCHASED, null);
                                    }
                                }
                            }
                            // Inside the SUCCESSFUL case this comparison holds, so restore
                            // completion is reported as a success.
                            TrackingEventManager.notifyRestoreTransactionComplete(
                                    PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL.ordinal() == purchaseUpdatesResponse.getRequestStatus().ordinal()
                            );
                            break;

                        case FAILED:
                        case NOT_SUPPORTED:
                            android.util.Log.d(TAG, "onProductDataResponse: failed, should retry request");
                            break;

                        default:
                            break;
                    }
                } catch (DatabaseException e) {
                    Log.e(TAG, "Failed to handle a purchase response", e);
                }
            }
        }).start();


        // This check runs on the callback thread straight after the worker starts, not after the
        // receipts are processed. Passing false continues from where Amazon's previous updates
        // left off instead of starting over.
        if (purchaseUpdatesResponse.hasMore()) {
            PurchasingService.getPurchaseUpdates(false);
        }
    }

    /**
     * The timestamp is taken once here and is used both for the market-history event and for an
     * issue's purchase date. Only SUBSCRIPTION receipts take the subscription path; every other
     * product type is treated as a single issue.
     */
    private void handleReceipt(Receipt receipt, PurchaseState purchaseState, String notificationId) throws DatabaseException {
        String purchaseId = receipt.getSku();
        long timestamp = System.currentTimeMillis();
        switch (receipt.getProductType()) {
            case SUBSCRIPTION:
                handleSubscriptionPurchase(purchaseState, purchaseId, receipt, timestamp);
                break;

            default:
                handleIssuePurchase(purchaseState, notificationId, purchaseId, receipt, timestamp);
                break;
        }
    }

    private void handleSubscriptionPurchase(PurchaseState purchaseState,
                                            String purchaseId, Receipt receipt, long timestamp) throws DatabaseException {
        // Create a subscription object so that we can get a concrete
        // subscription identifier
        Subscription subscription = Subscription.subscriptionForIdentifier(purchaseId, true);
        String subscriptionId;
        if (subscription != null) {
            // If no Subscription object is found, the raw SKU is used as the market-history id.
            subscriptionId = subscription.identifierForMarketHistory();
        } else {
            // Fall back to the purchase id
            subscriptionId = purchaseId;
        }

        // Update the market history
        Date purchaseDate = receipt.getPurchaseDate();
        Date cancelDate = receipt.getCancelDate();
        // The event is recorded with Amazon's purchase and cancel dates before deciding whether
        // the subscription is active.
        MarketHistory.handleSubscriptionEvent(null, subscriptionId, purchaseState, timestamp, purchaseDate, cancelDate, null);

        // The subscription is active when there is no cancel date or the cancel date is still
        // ahead. For example, a cancel date of one hour ago gives false, so even a PURCHASED
        // receipt is revoked below.
        boolean cancelDateAfterNow = cancelDate == null || (cancelDate.getTime() > System.currentTimeMillis());

        // Finally notify the core
        AppStudioCore core = AppStudioCore.getInstance();
        // Both conditions are needed. Any other state, such as FAILED, revokes the subscription
        // and reports UNAVAILABLE to Amazon.
        if (cancelDateAfterNow && (purchaseState == PurchaseState.PURCHASED || purchaseState == PurchaseState.ALREADY_PURCHASED)) {

            // set issue date as purchased
            Issue.setMostRecentBeforeDateAsPurchased(purchaseDate, subscription, PurchaseMethods.AMAZON);
            core.handleSubscriptionPurchased(subscriptionId);
            // Fulfillment is reported only after the local issue state and the core have been
            // updated.
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
        } else {
            core.handleSubscriptionRevoked(subscriptionId);
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
        }
    }


    private void handleIssuePurchase(PurchaseState purchaseState, String notificationId,
                                     String purchaseId, Receipt receipt, long timestamp)
            throws DatabaseException {
        // Update the market history
        MarketHistory.handlePurchaseEvent(notificationId, purchaseId, purchaseState, timestamp, null);

        // Every state except PURCHASED and ALREADY_PURCHASED is reported to Amazon as UNAVAILABLE.
        if ((purchaseState != PurchaseState.PURCHASED) && (PurchaseState.ALREADY_PURCHASED != purchaseState)) {
            // If we didn't purchase the issue then set the request as failed
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
        } else {
            // Otherwise we made the purchase so set the purchased flag on the
            // issue
            Issue issue = Issue.issueForPurchaseId(purchaseId);

            // Only an issue that exists and has no purchase date yet is marked and reported
            // FULFILLED. An unknown SKU, or an issue already dated, gets no fulfillment call here.
            if (issue != null && issue.getPurchaseDate() == null) {
                SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
                // The stored purchase date is the handling time from handleReceipt, not the
                // receipt's own purchase date.
                issue.markAsPurchased(db, new Date(timestamp), PurchaseMethods.AMAZON);
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            }
        }
    }

    /**
     * Maps Amazon's request status to the app's PurchaseState; any status not listed becomes
     * FAILED.
     */
    private PurchaseState getPurchaseState(PurchaseResponse.RequestStatus requestStatus) {
        PurchaseState purchaseState;
        switch (requestStatus) {
            case SUCCESSFUL:
                purchaseState = PurchaseState.PURCHASED;
                break;
            case FAILED:
                purchaseState = PurchaseState.FAILED;
                break;
            case ALREADY_PURCHASED:
                purchaseState = PurchaseState.ALREADY_PURCHASED;
                break;
            case INVALID_SKU:
                purchaseState = PurchaseState.INVALID_PRODUCT_ID;
                break;
            default:
                purchaseState = PurchaseState.FAILED;
                break;
        }

        return purchaseState;
    }

    /**
     * User data responses are accepted and ignored.
     */
    @Override
    public void onUserDataResponse(UserDataResponse response) {
    }

}
