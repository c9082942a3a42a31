/*
 * Exercises the search screen and its suggestion provider under Robolectric against a small fixed
 * index of two issues and four pages, one of them landscape. Each test either launches the screen
 * with a search intent and reads the list adapter's items, or queries the provider through the
 * content resolver. Fixture pages go into both the page table and the search index. Result rows
 * show the abstract from the page table, while suggestions show the title and text from the index.
 * Picking a result finishes the screen and leaves the page and issue identifiers in statics, which
 * read back only once.
 */
package com.bririlin.appstudio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Writable database of the core singleton, used by the fixture helpers and by the deletion
     * test's issue lookup.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        db = AppStudioCore.getInstance().getWritableDatabase();
        Issue one = issue("i1", "Issue One");
        Issue two = issue("i2", "Issue Two");
        // Indexed out of issue order: the provider must still hand the results grouped by issue.
        page(one, "p1a", PageOrientation.PORTRAIT, "The river runs; it's cold.");
        page(two, "p2a", PageOrientation.PORTRAIT, "River boats, it is said.");
        page(one, "p1b", PageOrientation.PORTRAIT, "A river bank.");
        // p1c repeats p1a's text in landscape, so it should appear only in the landscape
        // suggestion test.
        page(one, "p1c", PageOrientation.LANDSCAPE, "The river runs; it's cold.");
    }

    private Issue issue(String identifier, String title) throws Exception {
        Issue issue = new Issue();
        issue.setIdentifier(identifier);
        issue.setTitle(title);
        issue.save(db);
        return issue;
    }

    /**
     * The abstract saved on the page row is what a result row shows, while the title and text
     * given to the index are what a suggestion shows, so each assertion reveals which store its
     * value came from.
     */
    private void page(Issue issue, String identifier, PageOrientation orientation, String text)
            throws Exception {
        Page page = new Page();
        page.setIdentifier(identifier);
        page.setIssue(issue);
        page.setOrientation(orientation);
        page.setPageAbstract("Abstract " + identifier);
        page.save(db);
        AppStudioCore.getInstance().getSearchDatabaseHelper().addPage(issue.getIdentifier(), identifier,
                orientation, "Title " + identifier, text);
    }

    /**
     * The current issue, when given, travels in the APP_DATA bundle under the key the screen
     * reads; setup() runs the activity through create, start and resume before the list is
     * inspected.
     */
    private SearchActivity search(String query, String currentIssue) {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        if (currentIssue != null) {
            Bundle appData = new Bundle();
            appData.putString("page_view_activity_extra_issue", currentIssue);
            intent.putExtra(SearchManager.APP_DATA, appData);
        }
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private static List<Object> items(SearchActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.main_listview)).getAdapter();
        List<Object> items = new ArrayList<Object>();
        // Checking the adapter in the loop condition makes a screen without an adapter yield an
        // empty list instead of throwing. The items are header strings and page identifiers, so
        // they compare equal to the expected strings.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    @Test
    public void searchListsCurrentIssueFirstAndTapReturnsPageOnce() {
        SearchActivity activity = search("river", "i1");
        // With i1 current, its results come first under "Current issue" and landscape p1c is left
        // out; other issues follow under their titles.
        assertEquals(Arrays.asList("Current issue", "p1a", "p1b", "Issue Two", "p2a"), items(activity));

        ListView list = (ListView) activity.findViewById(R.id.main_listview);
        // Position 0 is a header and cannot be tapped; position 1 is a result.
        assertTrue(!list.getAdapter().isEnabled(0) && list.getAdapter().isEnabled(1));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Issue One", ((TextView) row.findViewById(R.id.search_result_title)).getText().toString());
        assertEquals("Abstract p1a", ((TextView) row.findViewById(R.id.search_result_abstract)).getText().toString());

        // Position 4 is p2a in the list above; tapping it finishes the screen and hands back both
        // identifiers.
        list.performItemClick(null, 4, 4);
        assertTrue(activity.isFinishing());
        assertEquals("p2a", SearchActivity.oneTimeGetSearchPageIdentifier());
        assertEquals("i2", SearchActivity.oneTimeGetSearchIssueIdentifier());
        // Each getter clears its value, so a second read returns null.
        assertNull(SearchActivity.oneTimeGetSearchPageIdentifier());
        assertNull(SearchActivity.oneTimeGetSearchIssueIdentifier());
    }

    @Test
    public void phraseWithQuoteMatchesOnlyThatPhraseInThisOrientation() {
        // "it's" matches p1a but not the "it is" in p2a, and p1c's identical text is skipped as
        // landscape.
        assertEquals(Arrays.asList("Current issue", "p1a"), items(search("it's", "i1")));
    }

    @Test
    public void noMatchSaysNoResultsAndCloses() {
        SearchActivity activity = search("zebra", "i1");
        // Nothing matches, so the screen closes itself during setup rather than showing an empty
        // list.
        assertTrue(activity.isFinishing());
        assertEquals("No results", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutCurrentIssueEveryIssueIsListedUnderItsTitle() {
        // Without APP_DATA there is no "Current issue" header, so every issue, i1 included, is
        // headed by its title.
        assertEquals(Arrays.asList("Issue One", "p1a", "p1b", "Issue Two", "p2a"), items(search("river", null)));
    }

    /** The search dialog's query: the suggest path with the typed text as the selection argument. */
    private static Cursor suggestions(String typed) {
        // The typed text reaches the provider only as the selection argument; the selection itself
        // is just the placeholder.
        Uri suggest = Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "?limit=50");
        return RuntimeEnvironment.getApplication().getContentResolver().query(suggest, null, " ?", new String[] { typed }, null);
    }

    @Test
    public void typedPhraseSuggestsPagesAndASuggestionOpensItsPage() {
        Cursor cursor = suggestions("ban");
        // "ban" is a prefix only of "bank" in p1b, so exactly one suggestion comes back.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Title p1b", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals("A river bank.", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        // Launching the screen with this intent data below gives the same one-time hand-back as
        // tapping a result.
        Uri data = Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
        cursor.close();

        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
                new Intent(Intent.ACTION_VIEW, data)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("p1b", SearchActivity.oneTimeGetSearchPageIdentifier());
        assertEquals("i1", SearchActivity.oneTimeGetSearchIssueIdentifier());
    }

    @Test
    public void suggestionsBeforeTheSearchScreenIsCreatedAreOfTheCurrentOrientation() {
        // Clears the orientation the search screen keeps in a static field, as if the screen had
        // never been created. The provider then has to take the orientation from the
        // configuration, which the next line switches to landscape.
        ReflectionHelpers.setStaticField(SearchActivity.class, "ORIENTATION", null);
        RuntimeEnvironment.setQualifiers("+land");
        Cursor cursor = suggestions("riv");
        // "riv" occurs in all four pages, yet only landscape p1c is suggested.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Title p1c", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        cursor.close();
    }

    @Test
    public void deleteSearchDataRemovesTheIssueFromTheIndex() {
        // Removes i1's pages from the index. The search still names i1 as current, but i1 has no
        // results left, so there is no "Current issue" header.
        Issue.issueForIdentifier(db, "i1", true).deleteSearchData();
        assertEquals(Arrays.asList("Issue Two", "p2a"), items(search("river", "i1")));
    }
}
