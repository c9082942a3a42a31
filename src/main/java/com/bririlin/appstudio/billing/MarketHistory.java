package com.bririlin.appstudio.billing;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.util.Log;
import com.mobileiq.android.db.ActiveRecord;
import com.mobileiq.android.db.DbColumn;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The purchase record kept in the market database: one row per purchased product, and one per
 * period of a subscription (its start and, once it ends, its end date).
 */
public class MarketHistory extends ActiveRecord {
    private static final String TAG = "MarketHistory";

    /** The states that grant the product (a state is stored as its PurchaseState ordinal). */
    private static final String ACTIVE = "purchaseState IN (" + PurchaseState.PURCHASED.ordinal() + ","
            + PurchaseState.ALREADY_PURCHASED.ordinal() + ")";
    /** An active row whose period has not ended by the time given as its parameter. */
    private static final String RUNNING = ACTIVE + " AND (subscriptionEndDate IS NULL OR subscriptionEndDate>?)";

    @DbColumn
    public String productId;

    @DbColumn
    public String notificationId;

    @DbColumn
    public Integer purchaseState;

    @DbColumn
    public Date purchaseTime;

    @DbColumn
    public Date subscriptionStartDate;

    @DbColumn
    public Date subscriptionEndDate;

    @DbColumn
    public String developerPayload;

    /**
     * Records the state of a product purchase; a later event for the product replaces it.
     */
    public static void handlePurchaseEvent(String notificationId, String productId, PurchaseState state,
                                           long time, String payload) {
        record("productId=? AND subscriptionStartDate IS NULL", new String[] { productId },
                notificationId, productId, state, time, null, null, payload);
    }

    /**
     * Records the state of a subscription period, the one that starts at startDate.
     */
    public static void handleSubscriptionEvent(String notificationId, String subscriptionId, PurchaseState state,
                                               long time, Date startDate, Date endDate, String payload) {
        if (startDate == null) {
            record("productId=? AND subscriptionStartDate IS NULL", new String[] { subscriptionId },
                    notificationId, subscriptionId, state, time, null, endDate, payload);
        } else {
            record("productId=? AND subscriptionStartDate=?", new String[] { subscriptionId, "" + startDate.getTime() },
                    notificationId, subscriptionId, state, time, startDate, endDate, payload);
        }
    }

    private static synchronized void record(String selection, String[] args, String notificationId, String productId,
                                            PurchaseState state, long time, Date startDate, Date endDate, String payload) {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableMarketDatabase();
        try {
            List<MarketHistory> rows = new MarketHistory().query(db, null, selection, args, null, null, null);
            MarketHistory row = rows.isEmpty() ? new MarketHistory() : rows.get(0);
            row.productId = productId;
            row.notificationId = notificationId;
            row.purchaseState = state == null ? null : state.ordinal();
            row.purchaseTime = new Date(time);
            row.subscriptionStartDate = startDate;
            row.subscriptionEndDate = endDate;
            row.developerPayload = payload;
            row.save(db);
        } catch (Exception e) {
            Log.e(TAG, "Failed to record the purchase of " + productId, e);
        }
    }

    /**
     * True when the product is held now: a granted row that has not ended.
     */
    public static boolean isPurchased(String productId) {
        if (productId == null) {
            return false;
        }
        return exists(AppStudioCore.getInstance().getReadableMarketDatabase(),
                "productId=? AND " + RUNNING,
                new String[] { productId, "" + System.currentTimeMillis() });
    }

    /**
     * True when a granted period of a subscription of this config, or of one with no config,
     * covers the published date.
     */
    public static boolean isUnderSubscription(Date publishedDate, Long configId) {
        if (publishedDate == null) {
            return false;
        }
        List<String> args = new ArrayList<String>();
        StringBuilder ids = new StringBuilder();
        for (Subscription subscription : Subscription.getAvailableSubscriptions(null, false)) {
            Long subscriptionConfig = subscription.config == null ? null : subscription.config._id;
            if (subscriptionConfig == null || subscriptionConfig.equals(configId)) {
                ids.append(ids.length() == 0 ? "?" : ",?");
                args.add(subscription.identifierForMarketHistory());
            }
        }
        if (args.isEmpty()) {
            return false;
        }
        String time = "" + publishedDate.getTime();
        args.add(time);
        args.add(time);
        return exists(AppStudioCore.getInstance().getReadableMarketDatabase(),
                "productId IN (" + ids + ") AND subscriptionStartDate<=? AND " + RUNNING,
                args.toArray(new String[0]));
    }

    /**
     * Takes the product back: its rows are no longer granted.
     */
    public static void revokeProduct(String sku) {
        ContentValues values = new ContentValues();
        values.put("purchaseState", PurchaseState.CANCELED.ordinal());
        try {
            AppStudioCore.getInstance().getWritableMarketDatabase().update("MarketHistory", values,
                    "productId=?", new String[] { sku });
        } catch (Exception e) {
            Log.e(TAG, "Failed to revoke " + sku, e);
        }
    }

    /**
     * The product id of a subscription held now, null when there is none.
     */
    public static String getAvailableSubscriptionId(SQLiteDatabase db) {
        Cursor c = null;
        try {
            c = db.query("MarketHistory", new String[] { "productId" },
                    "subscriptionStartDate IS NOT NULL AND " + RUNNING,
                    new String[] { "" + System.currentTimeMillis() }, null, null, "subscriptionStartDate DESC");
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            Log.e(TAG, "Failed to find a subscription", e);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The store holds no subscription: the subscription periods still running end now.
     *
     * @return true when one did
     */
    public static boolean isSubscriptionHistoryUpdated() {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("subscriptionEndDate", now);
        try {
            return AppStudioCore.getInstance().getWritableMarketDatabase().update("MarketHistory", values,
                    "subscriptionStartDate IS NOT NULL AND " + RUNNING,
                    new String[] { "" + now }) > 0;
        } catch (Exception e) {
            Log.e(TAG, "Failed to end the subscriptions", e);
            return false;
        }
    }

    private static boolean exists(SQLiteDatabase db, String selection, String[] args) {
        Cursor c = null;
        try {
            c = db.query("MarketHistory", new String[] { "_id" }, selection, args, null, null, null, "1");
            return c.moveToFirst();
        } catch (Exception e) {
            Log.e(TAG, "Failed to read the market history", e);
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
