package com.bririlin.appstudio.util;

import android.database.sqlite.SQLiteDatabase;

import com.mobileiq.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;

/**
 * Resolves the pages of search results.
 */
public class SearchResultManager {

    /**
     * The identifier of the issue of the page with this identifier, null when there is no such page.
     */
    public String getIssueIdByPage(String pageKeyId) throws DatabaseException, NoSuchFieldException {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        Page page = Page.pageForIdentifier(db, pageKeyId);
        if (page == null || page.getIssue() == null) {
            return null;
        }
        Issue issue = page.getIssue();
        issue.refreshIfLazy(db);
        return issue.getIdentifier();
    }
}
