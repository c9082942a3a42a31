package com.bririlin.appstudio.db;

import com.mobileiq.android.db.ActiveRecord;
import com.mobileiq.android.db.DbColumn;

/**
 * A tag of contents, joined to them through the ContentTags table.
 */
public class Tag extends ActiveRecord {
    @DbColumn
    public String name;
}
