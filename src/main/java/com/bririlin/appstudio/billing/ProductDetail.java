package com.bririlin.appstudio.billing;

import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Subscription;
import com.mobileiq.android.db.ActiveRecord;
import com.mobileiq.android.db.DatabaseException;
import com.mobileiq.android.db.DbColumn;

import java.util.List;

/**
 * A product as the store describes it: one row per identifier.
 */
public class ProductDetail extends ActiveRecord {

    @DbColumn
    public String identifier;

    @DbColumn
    public String title;

    @DbColumn
    public String description;

    @DbColumn
    public String price;

    /** "inapp" or "subs" */
    @DbColumn
    public String type;

    /**
     * Replaces the row of this identifier, if there is one.
     */
    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        if (_id == null) {
            try {
                List<ProductDetail> rows = query(db, new String[] { "_id" }, "identifier=?", new String[] { identifier },
                        null, null, null);
                if (!rows.isEmpty()) {
                    _id = rows.get(0)._id;
                }
            } catch (NoSuchFieldException e) {
                throw new DatabaseException("Failed to find the product " + identifier, e);
            }
        }
        return super.save(db);
    }

    /**
     * Copies the price onto the issue or the subscription this product sells.
     */
    public void savePrice() {
        if ("inapp".equals(type)) {
            Issue.savePrice(identifier, price);
        } else if ("subs".equals(type)) {
            Subscription.savePrice(identifier, price);
        }
    }
}
