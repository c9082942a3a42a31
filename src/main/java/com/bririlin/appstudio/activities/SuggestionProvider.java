package com.bririlin.appstudio.activities;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.SearchDatabaseHelper;
import com.bririlin.appstudio.util.Log;

/**
 * Read-only provider over the search index. Three queries:
 * - the search dialog's suggestions (path search_suggest_query, the typed phrase in selectionArgs),
 * - one suggestion (CONTENT_URI/rowid): its ISSUE_ID and KEY_ID,
 * - CONTENT_URI with selectionArgs {escaped phrase, orientation}: ISSUE_ID, KEY_ID of the matching
 *   pages grouped by issue, null when none match.
 */
public class SuggestionProvider extends ContentProvider {

    private static final String TAG = "SuggestionProvider";

    public static final String AUTHORITY = "com.bririlin.appstudio.SuggestionProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/pages");

    private static final String TABLE = SearchDatabaseHelper.FTS_TABLE;
    private static final String ISSUE_ID = SearchDatabaseHelper.ISSUE_ID;
    private static final String KEY_ID = SearchDatabaseHelper.KEY_ID;
    private static final String ORIENTATION = SearchDatabaseHelper.ORIENTATION;
    private static final String TITLE = SearchDatabaseHelper.TITLE;
    private static final String TEXT = SearchDatabaseHelper.TEXT;

    @Override
    public boolean onCreate() {
        // The index is opened on first query: providers start before the application.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        try {
            SQLiteDatabase db = AppStudioCore.getInstance().getSearchDatabaseHelper().getReadableDatabase();
            String last = uri.getLastPathSegment();
            if (uri.getPathSegments().contains(SearchManager.SUGGEST_URI_PATH_QUERY)) {
                // searchable.xml hands the typed text as the selection argument.
                String phrase = selectionArgs == null ? "" : selectionArgs[0].replace('"', ' ').trim();
                if (phrase.length() == 0) {
                    return null;
                }
                // Prefix match on what is typed so far (a stray double quote would make the
                // MATCH expression malformed).
                return matchingPages(db, new String[] {
                        "rowid AS " + BaseColumns._ID,
                        TITLE + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1,
                        "snippet(" + TABLE + ", '', '', '...') AS " + SearchManager.SUGGEST_COLUMN_TEXT_2,
                        "'" + CONTENT_URI + "/' || rowid AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA },
                        phrase + "*",
                        SearchActivity.getORIENTATION() != null ? SearchActivity.getORIENTATION()
                                : PageOrientation.getPageOrientation(getContext().getResources()
                                        .getConfiguration().orientation).toString());
            }
            if (last != null && last.matches("\\d+")) {
                return db.query(TABLE, new String[] { "rowid AS " + BaseColumns._ID, ISSUE_ID, KEY_ID },
                        "rowid=?", new String[] { last }, null, null, null);
            }
            Cursor cursor = matchingPages(db, new String[] { ISSUE_ID, KEY_ID }, selectionArgs[0],
                    selectionArgs.length > 1 ? selectionArgs[1] : null);
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            return cursor;
        } catch (Exception e) {
            Log.e(TAG, "fail to query " + uri, e);
            return null;
        }
    }

    /**
     * Pages whose text matches the FTS query, in this orientation when one is given, grouped by
     * issue in index order.
     */
    private Cursor matchingPages(SQLiteDatabase db, String[] columns, String match, String orientation) {
        String selection = TEXT + " MATCH ?";
        String[] args = new String[] { match };
        if (orientation != null) {
            selection += " AND " + ORIENTATION + "=?";
            args = new String[] { match, orientation };
        }
        return db.query(TABLE, columns, selection, args, null, null, ISSUE_ID + ", rowid");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
