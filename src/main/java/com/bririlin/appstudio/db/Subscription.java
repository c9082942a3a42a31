package com.bririlin.appstudio.db;

import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.util.Log;
import com.mobileiq.android.db.ActiveRecord;
import com.mobileiq.android.db.DbColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * A subscription offered by a publication (config), or by every publication when it has none.
 */
public class Subscription extends ActiveRecord {
    private static final String TAG = "Subscription";

    @DbColumn
    public String identifier;

    @DbColumn
    public String title;

    @DbColumn
    public String description;

    @DbColumn
    public String price;

    @DbColumn
    public ApplicationConfig config;

    /**
     * The product id this subscription's purchases are recorded under in MarketHistory.
     */
    public String identifierForMarketHistory() {
        return identifier;
    }

    /**
     * The subscriptions of a config (every one when configId is null), without the ones the user
     * holds now when excludeActive is set.
     */
    public static List<Subscription> getAvailableSubscriptions(Long configId, boolean excludeActive) {
        List<Subscription> available = new ArrayList<Subscription>();
        try {
            Subscription filter = new Subscription();
            if (configId != null) {
                filter.config = new ApplicationConfig();
                filter.config._id = configId;
            }
            List<Subscription> all = filter.selectAll(AppStudioCore.getInstance().getReadableDatabase());
            for (Subscription subscription : all) {
                if (!excludeActive || !MarketHistory.isPurchased(subscription.identifierForMarketHistory())) {
                    available.add(subscription);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to query subscriptions", e);
        }
        return available;
    }

    /**
     * Null when no stored subscription has this identifier. With refresh, its config is loaded too.
     */
    public static Subscription subscriptionForIdentifier(String identifier, boolean refresh) {
        if (identifier == null) {
            return null;
        }
        try {
            SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
            Subscription filter = new Subscription();
            filter.identifier = identifier;
            Subscription subscription = filter.selectOne(db);
            if (refresh && subscription != null && subscription.config != null) {
                subscription.config.refreshIfLazy(db);
            }
            return subscription;
        } catch (Exception e) {
            Log.w(TAG, "Failed to find the subscription " + identifier, e);
            return null;
        }
    }

    /**
     * Does nothing when no stored subscription has this identifier.
     */
    public static void savePrice(String sku, String price) {
        Subscription subscription = subscriptionForIdentifier(sku, false);
        if (subscription == null) {
            return;
        }
        subscription.price = price;
        try {
            subscription.save(AppStudioCore.getInstance().getWritableDatabase());
        } catch (Exception e) {
            Log.w(TAG, "Failed to save the price of " + sku, e);
        }
    }
}
