package com.mobileiq.android.http.db;

import com.mobileiq.android.db.ActiveRecord;
import com.mobileiq.android.db.DbColumn;

import java.util.Date;

/**
 * A record fetched from a URL, with the HTTP validators of its last fetch.
 */
public abstract class ResourceRecord extends ActiveRecord {
    @DbColumn
    public String url;

    @DbColumn
    public String etag;

    @DbColumn
    public Date lastModified;

    @DbColumn
    public Date lastPolled;

    public Date getLastModified() {
        return lastModified;
    }
}
