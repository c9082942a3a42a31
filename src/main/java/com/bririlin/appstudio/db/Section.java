/*
 * A stored record holding only a title, persisted through ActiveRecord.
 */
package com.bririlin.appstudio.db;

import com.mobileiq.android.db.ActiveRecord;
import com.mobileiq.android.db.DbColumn;

public class Section extends ActiveRecord {
    @DbColumn
    public String title;
}
