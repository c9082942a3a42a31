/*
 * Owns the separate search.db file, which holds one FTS3 virtual table. onCreate builds the table,
 * and onUpgrade drops it and builds it again empty. addPage and deleteRecordsById write through
 * getWritableDatabase, and each one logs and swallows any Exception, so a failed insert or delete
 * does not reach the caller.
 */
package com.bririlin.appstudio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.util.Log;

/**
 * The full text search index: one FTS3 row per installed page (issue identifier, page identifier,
 * orientation, title, text), filled by the install and queried through SuggestionProvider.
 */
public class SearchDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "SearchDatabaseHelper";

    public static final String DATABASE_NAME = "search.db";
    public static final String FTS_TABLE = "PageSearch";

    public static final String ISSUE_ID = "ISSUE_ID";
    public static final String KEY_ID = "KEY_ID";
    public static final String ORIENTATION = "ORIENTATION";
    public static final String TITLE = "TITLE";
    public static final String TEXT = "TEXT";

    protected SearchDatabaseHelper(Context context) {
        // Version 1 with a null cursor factory; raising the version makes onUpgrade drop the whole
        // index.
        super(context, DATABASE_NAME, null, 1);
    }

    public static SearchDatabaseHelper createSearchDatabaseHelper(Context context) {
        return new SearchDatabaseHelper(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // FTS3 columns take no types, so these five names are the whole schema, and each one can
        // be searched with MATCH.
        db.execSQL("CREATE VIRTUAL TABLE " + FTS_TABLE + " USING fts3(" + ISSUE_ID + ", " + KEY_ID + ", "
                + ORIENTATION + ", " + TITLE + ", " + TEXT + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The index is rebuilt empty rather than migrated, so every indexed page is gone until
        // addPage runs again.
        db.execSQL("DROP TABLE IF EXISTS " + FTS_TABLE);
        onCreate(db);
    }

    /**
     * Indexes one page; the orientation is stored as the PageOrientation name the search screen
     * filters on.
     */
    public void addPage(String issueIdentifier, String pageIdentifier, PageOrientation orientation,
            String title, String text) {
        try {
            ContentValues values = new ContentValues();
            values.put(ISSUE_ID, issueIdentifier);
            values.put(KEY_ID, pageIdentifier);
            // A null orientation is stored as NULL, which no filter on an orientation name
            // matches.
            values.put(ORIENTATION, orientation == null ? null : orientation.toString());
            values.put(TITLE, title);
            values.put(TEXT, text);
            getWritableDatabase().insert(FTS_TABLE, null, values);
        } catch (Exception e) {
            Log.e(TAG, "fail to index page " + pageIdentifier, e);
        }
    }

    public void deleteRecordsById(String issueIdentifier) {
        try {
            // Removes every page row of that issue; when no rows match, nothing is deleted and
            // nothing is logged.
            getWritableDatabase().delete(FTS_TABLE, ISSUE_ID + "=?", new String[] { issueIdentifier });
        } catch (Exception e) {
            Log.e(TAG, "fail to delete search data of " + issueIdentifier, e);
        }
    }
}
