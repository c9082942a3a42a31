/*
 * Builds each search result row on demand. On every call, getView looks the page identifier up in
 * the readable database, fills the title with the page's first content title or else its issue's
 * title, and fills the abstract. A lookup failure or a missing page leaves the row blank instead
 * of breaking the list.
 */
package com.bririlin.appstudio.smartphone.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.util.Log;

import java.util.List;

/**
 * A row per found page: its content title (the issue title when it has none) and its abstract.
 * Items are the page identifiers.
 */
public class SearchResultAdapter extends ArrayAdapter<String> {

    private static final String TAG = "SearchResultAdapter";

    /**
     * Kept because getView inflates rows itself, and ArrayAdapter offers no getter for the
     * resource passed to super.
     */
    private final int rowLayout;

    public SearchResultAdapter(Context context, int rowLayout, List<String> pageKeyIds, String query) {
        super(context, rowLayout, pageKeyIds);
        this.rowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        TextView title = (TextView) row.findViewById(R.id.search_result_title);
        TextView pageAbstract = (TextView) row.findViewById(R.id.search_result_abstract);
        // Cleared first, since a recycled row would otherwise keep the previous result's text when
        // this lookup fails or finds nothing.
        title.setText(null);
        pageAbstract.setText(null);
        try {
            SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
            Page page = Page.pageForIdentifier(db, getItem(position));
            if (page != null) {
                String text = page.getFirstContentTitle(db);
                if (text == null && page.getIssue() != null) {
                    Issue issue = page.getIssue();
                    issue.refreshIfLazy(db);
                    text = issue.getTitle();
                }
                title.setText(text);
                pageAbstract.setText(page.getPageAbstract());
            }
        } catch (Exception e) {
            // Any exception is logged with the identifier, and the cleared row is still returned.
            Log.e(TAG, "fail to show result " + getItem(position), e);
        }
        return row;
    }
}
