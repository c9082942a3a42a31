/*
 * Implements the BillingManager operations on top of Google Play's BillingClient. The constructor
 * builds the client with this object as the purchase listener and starts the connection; later
 * calls rely on the client being ready. A purchase request first queries product details, then
 * launches the billing flow, and the result arrives in onPurchasesUpdated. Both that callback and
 * restoreTransactions' purchase queries pass purchases through processPurchaseList, which
 * acknowledges them and forwards them to BillingHelper. SKU detail queries save ProductDetail rows
 * and prices, then notify the core. Store queries are asynchronous, so their results always arrive
 * later through callbacks.
 */
package com.bririlin.appstudio.billing.google;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.BillingManager;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.billing.ProductDetail;
import com.bririlin.appstudio.market.BillingHelper;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleBillingClientManager extends BillingManager
        implements PurchasesUpdatedListener {
    private static final String TAG = "GoogleBillingClientManager";

    /**
     * Created once in the constructor and shared by every query, acknowledgement and billing flow
     * in this manager.
     */
    private BillingClient       mBillingClient;

    public GoogleBillingClientManager(Context context) {
        // setListener routes every purchase result from a billing flow to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // The connection is started immediately. Setup and disconnect callbacks take no action, so
        // readiness is only visible later through isReady.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Consumption is not performed by this manager; it reports false.
     */
    public boolean consumeAll() {
        return false;
    }

    public void initialize() {
    }

    public Class getServiceClass() {
        return null;
    }

    /**
     * In-app items are reported as supported without checking the connection, unlike
     * subscriptions.
     */
    public boolean isInAppItemSupported() {
        return true;
    }

    /**
     * Returns false whenever the client is not yet connected, even if the store supports
     * subscriptions.
     */
    public boolean isSubscriptionSupported() {
        return mBillingClient.isReady() && mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * The two queries run independently, and their callbacks can finish in either order.
     */
    public void restoreTransactions() {
        queryPurchases("subs");
        queryPurchases("inapp");
    }

    /**
     * Both purchase methods share one flow; the product type comes from
     * BillingHelper.getProductType, not from which method was called.
     */
    public void requestPurchase(String productId, Activity activity) {
        launchBillingFlow(productId, activity);
    }

    public void requestSubscriptionPurchase(String productId, Activity activity) {
        launchBillingFlow(productId, activity);
    }

    /**
     * Returns false straight away; the details are saved later in the querySkuDetails callback.
     */
    public boolean getSkuDetails(ArrayList<String> skuList, String itemType) {
        querySkuDetails(skuList, itemType);
        return false;
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Read before the active product info is cleared at the end of this method, which happens
        // for every response code.
        String productId = BillingHelper.mActiveProductId;
        int responseCode = result.getResponseCode();
        // OK forwards the purchases. A user cancel reports the product and its type, and an
        // already-owned item is handed to BillingHelper. Every other code, including
        // BILLING_UNAVAILABLE, is reported as a purchase failure.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                processPurchaseList(purchases);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                //Handle an error caused by a user cancelling the purchase flow.
                BillingManager.notifyPurchaseCancelled(productId, BillingHelper.getProductType(productId));
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                //try to restore the transaction
                BillingHelper.handleAlreadyOwnedItem(productId);
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            default:
                //Handle any other error codes.
                BillingManager.notifyPurchaseFailure();
        }

        //done
        BillingHelper.clearActiveProductInfo();
    }

    private void queryPurchases(String productType) {
        // A client that is not ready is only logged; the query is still issued.
        if (!mBillingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }

        QueryPurchasesParams queryPurchaseParams =
                QueryPurchasesParams.newBuilder()
                        .setProductType(productType)
                        .build();

        mBillingClient.queryPurchasesAsync(
                queryPurchaseParams,
                (billingResult, purchases) -> {
                    // A non-OK result is only logged, so it never triggers a revocation.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
                    } else {
                        processPurchaseList(purchases);
                        // An empty list matters only for "subs". For that type, the stored
                        // subscription id is tracked as cancelled, and the core is told of a
                        // revocation only when MarketHistory reports its subscription history as
                        // updated.
                        if (purchases.size() == 0) {
                            if ("subs".equals(productType)) {
                                // No purchases means subscription has been revoked
                                String productId = MarketHistory.getAvailableSubscriptionId(AppStudioCore.getInstance().getReadableMarketDatabase());
                                if (AppStudioGATracker.isGAEnabled() && !TextUtils.isEmpty(productId)) {
                                    AppStudioCore.getInstance().getGATracker().trackSubscriptionPurchaseCancelledEvent(productId);
                                }
                                if (MarketHistory.isSubscriptionHistoryUpdated()) {
                                    // null is passed rather than a specific subscription id.
                                    AppStudioCore.getInstance().handleSubscriptionRevoked(null);
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * A null list is only logged. Each purchase is forwarded to BillingHelper.purchaseStateChanged
     * with its original JSON and signature.
     */
    private void processPurchaseList(List<Purchase> purchases) {
        if (purchases == null) {
            Log.d(TAG, "processPurchases: with no purchases");
        } else {
            for (Purchase aPurchase : purchases) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = null;
                // An unacknowledged purchase is acknowledged first and forwarded only if that
                // returns OK. A failed acknowledgement leaves it unforwarded until a later query
                // returns it again.
                if (!aPurchase.isAcknowledged()) {
                    acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(aPurchase.getPurchaseToken())
                                    .build();
                    // The acknowledgement callback is asynchronous, so the loop moves on before it
                    // runs.
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            billingResult -> {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    BillingHelper.purchaseStateChanged(aPurchase.getOriginalJson(), aPurchase.getSignature());
                                }
                            });
                } else {
                    BillingHelper.purchaseStateChanged(aPurchase.getOriginalJson(), aPurchase.getSignature());
                }
            }
        }
    }

    /**
     * Builds one product entry per id, all sharing the same product type, and sends them in a
     * single query.
     */
    private void querySkuDetails(ArrayList<String> skuIds, String skuType) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (int i = 0; i < skuIds.size(); i++) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(skuIds.get(i))
                            .setProductType(skuType)
                            .build());
        }
        QueryProductDetailsParams   queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    // A null result is only logged; nothing is saved and the core is not notified.
                    if (billingResult == null) {
                        Log.d(TAG, "onSkuDetailsResponse: null BillingResult");
                    } else {
                        int responseCode = billingResult.getResponseCode();
                        String debugMessage = billingResult.getDebugMessage();
                        switch (responseCode) {
                            case BillingClient.BillingResponseCode.OK:
                                // One writable database is fetched for the whole batch.
                                SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();

                                // Each product is processed inside its own try, so one bad entry
                                // is logged and skipped while the others are still saved.
                                for (ProductDetails skuDetails : productDetailsList) {
                                    try {
                                        ProductDetail pd = new ProductDetail();
                                        pd.identifier = skuDetails.getProductId();
                                        pd.description = skuDetails.getDescription();
                                        pd.type = skuDetails.getProductType();
                                        pd.title = skuDetails.getTitle();
                                        // An "inapp" price comes from the one-time offer. A "subs"
                                        // price comes from the first pricing phase of the first
                                        // subscription offer. Any other type leaves the price
                                        // unset.
                                        if (skuDetails.getProductType().equals("inapp")) {
                                            pd.price = skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                        } else if(skuDetails.getProductType().equals("subs")) {
                                            ProductDetails.SubscriptionOfferDetails offerDetails = skuDetails.getSubscriptionOfferDetails().get(0);
                                            if (offerDetails != null) {
                                                pd.price = offerDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                                            }
                                        }
                                        // The price is stored first, then the detail row is saved.
                                        pd.savePrice();
                                        pd.save(db);
                                    } catch (Throwable e) {
                                        Log.w(TAG, "Failed to extract product details", e);
                                    }
                                }
                                // Sent once after the loop on an OK response, even if some
                                // products failed to save.
                                AppStudioCore.getInstance().handleSkuDetailsReceived();
                                break;
                            // These codes and any unlisted code are only logged or ignored, so
                            // handleSkuDetailsReceived is not called.
                            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                            case BillingClient.BillingResponseCode.USER_CANCELED:
                            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                            case BillingClient.BillingResponseCode.ERROR:
                            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                                // These response codes are not expected.
                                Log.d(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                                break;
                            default:
                                break;
                        }
                    }
                }
        );

    }

    /**
     * The product type is looked up through BillingHelper, and a billing flow is launched for each
     * product the query returns.
     */
    private void launchBillingFlow(String productId, Activity activity) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingHelper.getProductType(productId))
                .build());

        QueryProductDetailsParams   queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    if (billingResult == null) {
                        Log.d(TAG, "onSkuDetailsResponse: null BillingResult");
                    } else {

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (ProductDetails aProductDetailsList : productDetailsList) {
                                try {
                                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                                    BillingFlowParams.ProductDetailsParams  productDetailsParams = null;
                                    // An "inapp" product needs no offer token. Any other type is
                                    // treated as a subscription and uses the token of its first
                                    // offer.
                                    if (aProductDetailsList.getProductType().equals("inapp")) {
                                        productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(aProductDetailsList)
                                                .build();
                                    } else {
                                        ProductDetails.SubscriptionOfferDetails offerDetails = aProductDetailsList.getSubscriptionOfferDetails().get(0);
                                        if (offerDetails != null) {
                                            String offerToken = offerDetails.getOfferToken();
                                            productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(aProductDetailsList)
                                                    .setOfferToken(offerToken)
                                                    .build();
                                        }
                                    }
                                    productDetailsParamsList.add(productDetailsParams);
                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setProductDetailsParamsList(productDetailsParamsList)
                                            .build();
                                    // The flow opens over the given activity, and its outcome
                                    // arrives in onPurchasesUpdated.
                                    mBillingClient.launchBillingFlow(activity, billingFlowParams);
                                } catch (Throwable e) {
                                    Log.w(TAG, "Failed to extract product details", e);
                                }
                            }
                        } else {
                            // A failed details query is only logged; no purchase failure is
                            // reported and the active product info stays set.
                            Log.d(TAG, "onSkuDetailsResponse: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                        }
                    }
                }
        );
    }
}
