package com.bririlin.appstudio.db;

import com.mobileiq.android.db.ActiveRecord;
import com.mobileiq.android.db.DbColumn;

/**
 * A table-of-contents entry of an issue in one orientation, opening at firstPage.
 */
public class ContentsInfo extends ActiveRecord {
    @DbColumn
    public Issue issue;

    @DbColumn
    public Integer orientation;

    @DbColumn
    public Page firstPage;

    @DbColumn
    public String title;
}
