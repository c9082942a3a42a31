/*
 * Forwards each BillingManager request to PurchasingService without waiting, so the calls return
 * at once and their outcomes are handled elsewhere. In-app items and subscriptions are bought
 * through the same purchase call, and neither consuming nor a service class applies here.
 */
package com.bririlin.appstudio.billing.amazon;

import android.app.Activity;
import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.bririlin.appstudio.billing.BillingManager;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Amazon Appstore implementation of BillingManager. Every answer arrives through the
 * AmazonPurchasingListener registered by initialize.
 */
public class AmazonBillingManager extends BillingManager {
    private final Context mContext;

    public AmazonBillingManager(Context context) {
        mContext = context;
    }

    @Override
    public void initialize() {
        PurchasingService.registerListener(mContext, new AmazonPurchasingListener());
    }

    @Override
    public void requestPurchase(String productId, Activity activity) {
        // The activity is not passed on, because purchase takes only the SKU.
        PurchasingService.purchase(productId);
    }

    @Override
    public void requestSubscriptionPurchase(String productId, Activity activity) {
        PurchasingService.purchase(productId);
    }

    @Override
    public void restoreTransactions() {
        // Passing true asks for all purchase updates rather than only those since the last call,
        // so a restore sees the full history.
        PurchasingService.getPurchaseUpdates(true);
    }

    /**
     * Always returns false. Details arrive asynchronously through onProductDataResponse.
     */
    @Override
    public boolean getSkuDetails(ArrayList<String> skuList, String itemType) {
        // Copied into a set because getProductData takes a Set of SKUs; duplicate SKUs collapse.
        PurchasingService.getProductData(new HashSet<String>(skuList));
        return false;
    }

    @Override
    public boolean consumeAll() {
        return false;
    }

    @Override
    public Class getServiceClass() {
        return null;
    }

    @Override
    public boolean isInAppItemSupported() {
        return true;
    }

    @Override
    public boolean isSubscriptionSupported() {
        return true;
    }
}
