/*
 * Shows the pages that match a search, grouped by issue with the current issue's matches first,
 * and passes the chosen page and its issue back through static fields. Both onCreate and
 * onNewIntent route the intent to handleIntent. A suggestion click (ACTION_VIEW) looks up the
 * page's issue and finishes at once. A full search (ACTION_SEARCH) queries SuggestionProvider,
 * groups the returned page KEY_IDs by ISSUE_ID, and builds an AggregateListAdapter of section
 * headers and result adapters. A picked row is stored by setActivityResult, which then finishes,
 * and the oneTimeGet methods read each stored value and clear it.
 */
package com.bririlin.appstudio.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobileiq.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.smartphone.view.AggregateListAdapter;
import com.bririlin.appstudio.smartphone.view.SearchResultAdapter;
import com.bririlin.appstudio.smartphone.view.SectionHeaderAdapter;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.SearchResultManager;

import java.util.ArrayList;
import java.util.List;

/**
 * SearchActivity display the index pages in which user's search term is found.
 * 
 * The results are shown in a {@link ListView}, with the current issue results listed in their own section
 * ahead of the results of the other issues. A header shows the query search term.
 */
public class SearchActivity extends AppStudioActivity {

    private static final String TAG = "SearchActivity";

    private ListView mainListView;
    
    private SearchResultManager searchResultManager;
    
    private String currentIssueIdentifier = null;
    
    /**
     * Static so the value outlives this activity after finish; it is set by setActivityResult or
     * setSearchPageIdentifier and cleared by oneTimeGetSearchPageIdentifier.
     */
    private static String searchPageIdentifier;
    
    private static String searchIssueIdentifier; 
    
    /**
     * Shared by the result header, the result adapters and search tracking; it is stored raw from
     * an ACTION_SEARCH intent but escaped when set through setSearchQuery.
     */
    private static String query; 
    
    /**
     * Captured from the creating instance in onCreate and exposed through getORIENTATION.
     */
    private static String ORIENTATION;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_contents_list_view);
        mainListView = (ListView) findViewById(R.id.main_listview);
        searchResultManager = new SearchResultManager();
        ORIENTATION = getOrientation().toString();
        handleIntent(getIntent());
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent matters because handleIntent reads the APP_DATA bundle from
        // getIntent(), which would otherwise still be the launching intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Handles the intent that is called from Action bar search.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {

            // Handles a click on a search suggestion; launches activity to show word
            final Cursor cursor = managedQuery(intent.getData(), null, null, null, null);

            if (cursor != null) {
                // Only the first row of the suggestion cursor is read; getColumnIndexOrThrow
                // throws if the cursor has no KEY_ID column.
                cursor.moveToFirst();

                // Get the page key id that is associated with the search item clicked.
                String issuePageKeyID = cursor.getString(cursor
                        .getColumnIndexOrThrow("KEY_ID"));
                
                try {
                    // On success setActivityResult stores the pair and finishes; if the lookup
                    // fails, the activity logs and finishes with nothing stored.
                    setActivityResult(issuePageKeyID, searchResultManager.getIssueIdByPage(issuePageKeyID));
                } catch(DatabaseException | NoSuchFieldException de) {
                    Log.e(TAG, "fail to handleIntent " + de);
                    finish();
                }
            }            
            
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra("query");
            Bundle appData = getIntent().getBundleExtra(SearchManager.APP_DATA);
            if (appData != null) {
                currentIssueIdentifier = appData.getString("page_view_activity_extra_issue");
            }
            // With no issue passed in APP_DATA, the last viewed issue from the application config
            // counts as the current issue.
            if (currentIssueIdentifier == null) {
                final SQLiteDatabase db =  AppStudioCore.getInstance().getReadableDatabase();
                currentIssueIdentifier = AppStudioCore.getInstance().getApplicationConfigManager()
                        .getLastViewedIssueIdentifier(getApplicationContext(), db);
            }
            showResults(query);
        }        
        // On the ACTION_VIEW path query is not set here, so the event carries whatever an earlier
        // search left in the static field, possibly null.
        if (isGAEnabled()) {
            AppStudioCore.getInstance().getGATracker().trackSearchEvent(query);
        }
        // Runs on both paths, even after finish() has been called.
        handleResultHeader();
    }

    /**
     * Escapes the search phrase for use in SQL.
     */
    public static String getValidatedSearchPhrase(String phrase) {
        // sqlEscapeString wraps the phrase in single quotes and doubles any inner quote, so it's
        // becomes 'it''s'.
        return DatabaseUtils.sqlEscapeString(phrase);
    }
    /**
     * Display the search results inside the listview.
     */
    public void showResults(String query) {       
        List<String> curIssueKeyIDs = new ArrayList<String>();
        List<List<String>> result = new ArrayList<List<String>>();
        List<String> issueIdentifiers = new ArrayList<String>();

        // The selection arguments hold the escaped phrase and the current orientation; how they
        // are matched is up to the provider.
        Cursor cursor = managedQuery(SuggestionProvider.CONTENT_URI, null, null, new String[] {
                getValidatedSearchPhrase(query),
                getOrientation().toString()}, null);
        
         // Search cursor returns a list of page KeyIDs and issue names associated to each page.
        if (cursor == null) {

            // There are no results
            finish();
            // finish() only schedules the close, so the toast still shows and execution goes on to
            // build an adapter from the empty lists.
            Toast.makeText(this, R.string.no_results, Toast.LENGTH_SHORT).show();

        } else {

            List<String> inner = null;

            // Group the page key ids by issue
            if (cursor.moveToFirst()) {
                // A group list is started the first time an issue id appears and every row goes
                // into the latest group. For example rows (A,p1), (A,p2), (B,p3) with current
                // issue A give curIssueKeyIDs [p1,p2], issueIdentifiers [A,B] and result
                // [[p1,p2],[p3]].
                do {
                    String curIssueId = cursor.getString(cursor.getColumnIndexOrThrow("ISSUE_ID"));
                    if (currentIssueIdentifier != null && currentIssueIdentifier.equals(curIssueId)) {
                        curIssueKeyIDs.add(cursor.getString(cursor
                                .getColumnIndexOrThrow("KEY_ID")));
                    } 
                    // issueIdentifiers and result grow together, so index i in one matches index i
                    // in the other; initializeResultListViews relies on that pairing through
                    // result.get(i).
                    if (!issueIdentifiers.contains(curIssueId)) {
                        issueIdentifiers.add(curIssueId);
                        inner = new ArrayList<String>();
                        result.add(inner);
                    }
                    if (inner != null) {
                        inner.add(cursor.getString(cursor
                                .getColumnIndexOrThrow("KEY_ID")));
                    }

                } while (cursor.moveToNext());

            }
        }
        
        try {
            initializeResultListViews(issueIdentifiers, result, curIssueKeyIDs);
        } catch (Exception e) {
            Log.e(TAG, "fail to initialize Result View " + e);
        }
    }

    /**
     * Initialize and populate the result list view
     */
    public void initializeResultListViews(List<String> issueIds, List<List<String>> result,
            List<String> curIssueKeyIDs) {
        final SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        AggregateListAdapter listAdapter = new AggregateListAdapter();
        // The current-issue section is added first, and only when that issue has matches.
        if (curIssueKeyIDs.size() > 0) {
            SectionHeaderAdapter curHeader = new SectionHeaderAdapter(getString(R.string.current_issue));
            SearchResultAdapter curAdapter = new SearchResultAdapter(this,
                    R.layout.search_result_row, curIssueKeyIDs, query);

            // Current Issue
            listAdapter.addAdapter(curHeader);
            listAdapter.addAdapter(curAdapter);
        }
       
        // Other Issues.        
        for (int i = 0; i < issueIds.size(); ++i) {
        	// The current issue is skipped here because its pages were listed above; an issue that
        	// issueForIdentifier cannot find is left out with all its pages.
        	if (currentIssueIdentifier == null || !currentIssueIdentifier.equals(issueIds.get(i))) {
        		Issue issue = Issue.issueForIdentifier(db, issueIds.get(i), true);
        		if (issue != null) {
        			SectionHeaderAdapter sectionHeader = new SectionHeaderAdapter(issue.getTitle());
        			SearchResultAdapter sectionAdapter = new SearchResultAdapter(this,
        					R.layout.search_result_row, result.get(i), query);
        			listAdapter.addAdapter(sectionHeader);
        			listAdapter.addAdapter(sectionAdapter);
        		}
        	} 
        }
        mainListView.setAdapter(listAdapter);
        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The item at a clicked position is cast to String and used as a page key to find
                // its issue.
                String pageKeyID = (String) listAdapter.getItem(position);
                try {
                    setActivityResult(pageKeyID, searchResultManager.getIssueIdByPage(pageKeyID));
                } catch (DatabaseException | NoSuchFieldException de) {
                    Log.e(TAG, "fail to find issue id " + de);
                }

            }
        });
    }
    public static String getORIENTATION() {
        return ORIENTATION;
    }
    /**
     * Results leave this activity through static fields, not through setResult, so the screen that
     * reads them must call the oneTimeGet methods.
     */
    public void setActivityResult(String pageKey, String issueId) {
        searchIssueIdentifier = issueId;
        searchPageIdentifier = pageKey; 
        finish();
    }
    
    /**
     * Reading clears the field, so each stored result is consumed once and later calls return null
     * until a new one is set.
     */
    public static String oneTimeGetSearchIssueIdentifier() {
        String result = searchIssueIdentifier;
        searchIssueIdentifier = null;
        return result;
    }
    
    public static String oneTimeGetSearchPageIdentifier() {
        String result = searchPageIdentifier;
        searchPageIdentifier = null;
        return result;
    }    
    public static String oneTimeGetQuery() {
        String result = query;
        query = null;
        return result;
    }    
    public static void setSearchPageIdentifier(String identifier) {
        searchPageIdentifier = identifier;
    }
    public static void setSearchIssueIdentifier(String identifier) {
        searchIssueIdentifier = identifier;
    }
    
    public static void setSearchQuery(String newQuery) {
        // The stored query is the escaped form, so the header shows it with its quotes, for
        // example 'it''s'.
        query = getValidatedSearchPhrase(newQuery);
    }
    
    public void handleResultHeader() {
        TextView queryText = (TextView) findViewById(R.id.search_query);
        ImageView searchClickView = (ImageView) findViewById(R.id.search_action);

        if (queryText != null) {
            queryText.setText(query);
        }

        if (searchClickView != null) {
            searchClickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSearchRequested();
                }
            });
        }
    }

}
