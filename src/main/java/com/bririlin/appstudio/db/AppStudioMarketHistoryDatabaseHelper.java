package com.bririlin.appstudio.db;

import android.content.Context;

import com.bririlin.appstudio.billing.MarketHistory;
import com.mobileiq.android.db.ActiveRecord;
import com.mobileiq.android.db.MobileIQDatabaseHelper;

import java.util.Collections;

/**
 * The store's purchase history (table MarketHistory), in its own file so that it outlives a reset
 * of the main database.
 */
public class AppStudioMarketHistoryDatabaseHelper extends MobileIQDatabaseHelper {
    public static final int DATABASE_VERSION = 1;

    public AppStudioMarketHistoryDatabaseHelper(Context context) {
        super(context, "appstudio_market.db", DATABASE_VERSION, Collections.<Class<? extends ActiveRecord>>singletonList(MarketHistory.class));
    }
}
