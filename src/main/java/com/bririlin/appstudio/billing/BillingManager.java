/*
 * Abstract front over a store's in-app billing. createInstance picks the Amazon or Google
 * implementation from a build constant, and callers then call initialize before they request
 * purchases, restore transactions or fetch product details. The two static helpers report
 * outcomes: a failure as a toast posted to the main thread, and a cancellation as an analytics
 * event when tracking is on.
 */
package com.bririlin.appstudio.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.amazon.AmazonBillingManager;
import com.bririlin.appstudio.billing.google.GoogleBillingClientManager;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.Constants;

import java.util.ArrayList;

/**
 * The in-app billing service of the app store the app is built for (Constants.BILLING_MANAGER).
 */
public abstract class BillingManager {
    private static final String TAG = "BillingManager";

    public static BillingManager createInstance(Context context) {
        // Any value other than "amazon" falls through to the Google implementation, null included;
        // calling equals on the literal keeps a null constant from throwing.
        if ("amazon".equals(Constants.BILLING_MANAGER)) {
            return new AmazonBillingManager(context);
        }
        return new GoogleBillingClientManager(context);
    }

    public abstract void initialize();

    /**
     * Releases the service; nothing to release by default.
     */
    public void cleanup() {
    }

    public abstract void requestPurchase(String productId, Activity activity);

    public abstract void requestSubscriptionPurchase(String productId, Activity activity);

    public abstract void restoreTransactions();

    public abstract boolean getSkuDetails(ArrayList<String> skuList, String itemType);

    public abstract boolean consumeAll();

    public abstract Class getServiceClass();

    public abstract boolean isInAppItemSupported();

    public abstract boolean isSubscriptionSupported();

    /**
     * Tells the user the purchase failed. Callers track the failure themselves.
     */
    public static void notifyPurchaseFailure() {
        // Posted to the main looper so that the toast can be shown even when the failure is
        // reported from a thread without a looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppStudioCore.getInstance().getApplicationContext(),
                        R.string.purchase_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Tracks a purchase the user cancelled, by its product type ("inapp" or "subs").
     */
    public static void notifyPurchaseCancelled(String productId, String type) {
        if (!AppStudioGATracker.isGAEnabled()) {
            return;
        }
        AppStudioGATracker ga = AppStudioCore.getInstance().getGATracker();
        // Any other type, null included, is not tracked.
        if ("inapp".equals(type)) {
            ga.trackProductPurchaseCancelledEvent(productId);
        } else if ("subs".equals(type)) {
            ga.trackSubscriptionPurchaseCancelledEvent(productId);
        }
    }
}
