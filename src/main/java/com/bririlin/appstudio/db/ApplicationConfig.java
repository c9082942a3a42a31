/*
 * Stored publication configs, each a resource record with a display name; the static helpers read
 * every config or the single default one.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.Log;
import com.mobileiq.android.db.DatabaseException;
import com.mobileiq.android.db.DbColumn;
import com.mobileiq.android.http.db.ResourceRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * A publication: the config document at url.
 */
public class ApplicationConfig extends ResourceRecord {
    private static final String TAG = "ApplicationConfig";

    @DbColumn
    public String displayName;

    public static List<ApplicationConfig> allConfigs(SQLiteDatabase db) {
        List<ApplicationConfig> configs = new ArrayList<ApplicationConfig>();
        try {
            // Ordered by ascending _id, so the oldest row comes first.
            configs = new ApplicationConfig().query(db, null, null, null, null, null, "_id ASC");
        } catch (DatabaseException | NoSuchFieldException e) {
            // On failure the empty list created above is returned instead of an exception.
            Log.w(TAG, "Failed to query configs", e);
        }
        return configs;
    }

    /**
     * The _id of the only config when multi-pub is off; null with multi-pub or no config.
     */
    public static Long getDefaultRecordIdIfNotMultiPub(SQLiteDatabase db) {
        if (AppStudioCore.getInstance().enabledMultiPub()) {
            return null;
        }
        // When there are several rows, the one with the lowest _id is taken as the default.
        Cursor c = db.rawQuery("SELECT _id FROM ApplicationConfig ORDER BY _id LIMIT 1", null);
        try {
            return c.moveToFirst() ? c.getLong(0) : null;
        } finally {
            // Closed in finally so the cursor is released even if reading the row throws.
            c.close();
        }
    }
}
