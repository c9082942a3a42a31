package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.constants.PageOrientation;
import com.mobileiq.android.db.ActiveRecord;
import com.mobileiq.android.db.DatabaseException;
import com.mobileiq.android.db.DbColumn;

/**
 * An article or table of contents of an issue, spread over the pages PageContent joins to it.
 */
public class Content extends ActiveRecord {
    @DbColumn
    public String identifier;

    @DbColumn
    public String title;

    /** A ContentType code. */
    @DbColumn
    public Integer contentType;

    @DbColumn
    public Issue issue;

    public ContentType getContentType() {
        return ContentType.contentTypeForCode(contentType);
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getTitle() {
        return title;
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
    }

    /**
     * The page of this content in that orientation at position pageOfContent (a NULL position
     * counting as 1), of that font size unless fontSize is 0. Null when there is none.
     */
    public Page getPageForVariation(SQLiteDatabase db, PageOrientation orientation, int pageOfContent, int fontSize)
            throws DatabaseException {
        String query = "SELECT p.* FROM Page AS p INNER JOIN PageContent AS pc ON pc.page=p._id "
                + "WHERE pc.content=? AND p.orientation=? AND IFNULL(pc.pageOfContent, 1)=CAST(? AS INTEGER)"
                + (fontSize != 0 ? " AND p.fontSize=?" : "") + " LIMIT 1";
        String[] args = fontSize != 0
                ? new String[] { "" + _id, "" + orientation.getCode(), "" + pageOfContent, "" + fontSize }
                : new String[] { "" + _id, "" + orientation.getCode(), "" + pageOfContent };
        Page page = null;
        Cursor cursor = db.rawQuery(query, args);
        try {
            if (cursor.moveToFirst()) {
                page = new Page();
                page.populateFromCursor(db, cursor);
            }
        } finally {
            cursor.close();
        }
        return page;
    }

    /**
     * The same for the first content with this identifier, in this content's issue when one is
     * set.
     */
    public Page getPageForVariationOnMatchingContent(SQLiteDatabase db, PageOrientation orientation, int variation)
            throws DatabaseException, NoSuchFieldException {
        Content match = new Content();
        match.identifier = identifier;
        match.issue = issue;
        match = match.selectOne(db);
        return match == null ? null : match.getPageForVariation(db, orientation, variation, 0);
    }
}
