/*
 * Exercises the core's install pipeline for the issue sample-1 under Robolectric. Each test points
 * the issue at a bundle, requests an install through the core, and polls until the install manager
 * reports no task for the issue. It then inspects the issue row, the Page and PageContent tables
 * and the full-text search table. setUp loads config.json through the shared refresh helper, and
 * the tests read sample-1 from that stored config. It also registers a listener that records the
 * issue's state on every ISSUE_SAVED event, so tests can assert the order of states an install
 * passes through. installBundle writes small bundles into a temporary folder to test page linking
 * and a parse that fails.
 */
package com.bririlin.appstudio.install;

import static com.bririlin.appstudio.util.ApplicationConfigManagerTest.refresh;
import static com.bririlin.appstudio.util.ApplicationConfigManagerTest.stubUrl;
import static com.bririlin.appstudio.util.ApplicationConfigManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.SearchDatabaseHelper;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.mobileiq.common.event.Event;
import com.bririlin.mobileiq.common.event.EventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class InstallManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Integer> states = new ArrayList<Integer>();
    /**
     * Re-reads the issue from the database on each save event instead of taking the state from the
     * event. It appends only when the state differs from the last one recorded, so saves in states
     * A, A, B, A record [A, B, A].
     */
    private final EventListener stateRecorder = new EventListener() {
        @Override
        public void handleEvent(Event event) {
            int state = issue().getIssueState();
            if (states.isEmpty() || states.get(states.size() - 1) != state) {
                states.add(state);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        // Set before the refresh so the config manager stores config.json and its issues, sample-1
        // among them. tearDown empties the URL so other test classes do not inherit it.
        Constants.APP_CONFIG_URL = stubUrl("config.json");
        refresh();
        // Registered after the refresh, so the recorder sees only saves that follow it. JUnit
        // builds a new instance for each test, so states starts empty every time.
        AppStudioCore.getEventCentre().registerEventListener(stateRecorder, "ISSUE_SAVED");
    }

    @After
    public void tearDown() {
        Constants.APP_CONFIG_URL = "";
    }

    private static SQLiteDatabase db() {
        return AppStudioCore.getInstance().getReadableDatabase();
    }

    /**
     * Fetches sample-1 anew on each call, so assertions see the latest saved row rather than an
     * earlier object.
     */
    private static Issue issue() {
        return Issue.issueForIdentifier(db(), "sample-1", true);
    }

    /** Requests the install and waits until its task is over. */
    private void install() throws Exception {
        AppStudioCore.getInstance().requestInstall("sample-1");
        // The install runs in the background, and a null task state is taken as its end whether it
        // succeeded or failed. That is why the broken-bundle test can wait the same way. waitFor
        // idles the main looper between checks so callbacks posted there run.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppStudioCore.getInstance().getInstallManager().getIssueTaskState("sample-1") == null;
            }
        });
    }

    /** A page of the one article of installBundle's issue.json (its orientation: 0 portrait, 1 landscape). */
    private static String page(String identifier, int orientation, String fileUrl) {
        // The single quotes become double quotes in installBundle. For example, page("m-p1", 0,
        // "a.html") ends up as {"identifier": "m-p1", "orientation": 0, "fileUrl": "a.html",
        // "contents": [{"identifier": "art"}]}.
        return "{'identifier': '" + identifier + "', 'orientation': " + orientation + ", 'fileUrl': '" + fileUrl
                + "', 'contents': [{'identifier': 'art'}]}";
    }

    /** Installs sample-1 from a bundle of these pages, whose only page file is a.html. */
    private void installBundle(String... pages) throws Exception {
        // The zip holds only issue.json and a.html. A page whose fileUrl names any other file
        // refers to an entry the bundle lacks, and the parse-failure test relies on this.
        File zip = folder.newFile();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("issue.json"));
        // The quote replacement covers the whole document, so no identifier or file name passed in
        // may contain a literal single quote.
        out.write(("{'contents': [{'identifier': 'art', 'title': 'Art'}], 'pages': [" + String.join(",", pages) + "]}")
                .replace('\'', '"').getBytes("UTF-8"));
        out.putNextEntry(new ZipEntry("a.html"));
        out.write("<p>A storm at sea</p>".getBytes("UTF-8"));
        out.close();
        Issue issue = issue();
        // Saving the zip's file URI as the issue URL makes the next install read this bundle
        // instead of the one config.json names.
        issue.url = zip.toURI().toString();
        issue.save(AppStudioCore.getInstance().getWritableDatabase());
        install();
    }

    private static long searchRows() {
        // The ISSUE_ID condition is passed as the selection of queryNumEntries, so only sample-1's
        // index rows are counted.
        return DatabaseUtils.queryNumEntries(AppStudioCore.getInstance().getSearchDatabaseHelper().getReadableDatabase(),
                SearchDatabaseHelper.FTS_TABLE, "ISSUE_ID='sample-1'");
    }

    private List<String> pageIds(PageOrientation orientation, boolean tocs) {
        // Passes the cursor's whole range, 0 to its count, through the core's filterIssuePages
        // with the tocs flag. Identifiers come back in the order the filter yields them.
        Cursor cursor = Page.pagesForIssue(db(), issue(), orientation);
        List<String> ids = new ArrayList<String>();
        for (Page page : AppStudioCore.getInstance().filterIssuePages(cursor, 0, cursor.getCount(), tocs)) {
            ids.add(page.getIdentifier());
        }
        return ids;
    }

    @Test
    public void installParsesTheBundleIntoLinkedPagesAndTheSearchIndex() throws Exception {
        install();
        // The first install goes from downloading through unzipping and parsing to installed. Each
        // state appears once because the recorder drops repeats.
        assertEquals(Arrays.asList(Issue.STATE_DOWNLOADING, Issue.STATE_UNZIPPING, Issue.STATE_PARSING, Issue.STATE_INSTALLED), states);
        Issue issue = issue();
        // a2.html under baseIssuePath(null) shows the bundle was unpacked into the issue's folder.
        assertTrue(new File(issue.baseIssuePath(null), "a2.html").exists());

        // The reader's walk through the previous links finds every page of an orientation.
        assertEquals(Arrays.asList("sample-1-p2", "sample-1-p3"), pageIds(PageOrientation.PORTRAIT, false));
        assertEquals(Arrays.asList("sample-1-l1"), pageIds(PageOrientation.LANDSCAPE, true));
        assertEquals("The Lighthouse Keeper", Page.pageForIdentifier(db(), "sample-1-p3").getFirstContentTitle(db()));
        // getPageForVariation follows the link from portrait p3 to its landscape counterpart l3.
        assertEquals("sample-1-l3", Page.pageForIdentifier(db(), "sample-1-p3")
                .getPageForVariation(db(), PageOrientation.LANDSCAPE).getIdentifier());

        // "storm" is bound as the MATCH argument. The expected keys show that pages of both
        // orientations are indexed as separate rows.
        Cursor found = AppStudioCore.getInstance().getSearchDatabaseHelper().getReadableDatabase().rawQuery(
                "SELECT KEY_ID FROM " + SearchDatabaseHelper.FTS_TABLE + " WHERE " + SearchDatabaseHelper.FTS_TABLE
                        + " MATCH ?", new String[] { "storm" });
        HashSet<String> keys = new HashSet<String>();
        while (found.moveToNext()) {
            keys.add(found.getString(0));
        }
        found.close();
        assertEquals(new HashSet<String>(Arrays.asList("sample-1-p3", "sample-1-l3")), keys);
    }

    @Test
    public void updateOfAnInstalledIssueRunsAsModifiedAndReplacesItsPages() throws Exception {
        install();
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        Issue issue = issue();
        // Marking the installed issue modified sends the next install down the update path. Its
        // only recorded states are updating then installed.
        issue.setModified(true);
        issue.save(db);
        // Cleared so the assertion below compares only the second install's states.
        states.clear();

        install();
        assertEquals(Arrays.asList(Issue.STATE_UPDATING, Issue.STATE_INSTALLED), states);
        assertFalse(issue().isModified());
        // Counts of 6 after the reinstall show pages and page contents were replaced rather than
        // added. The count of 2 for p3 and l3 shows the same for the search index.
        assertEquals(6, DatabaseUtils.queryNumEntries(db, "Page"));
        assertEquals(6, DatabaseUtils.queryNumEntries(db, "PageContent"));
        assertEquals(2, DatabaseUtils.queryNumEntries(AppStudioCore.getInstance().getSearchDatabaseHelper()
                .getReadableDatabase(), SearchDatabaseHelper.FTS_TABLE, "KEY_ID IN ('sample-1-p3', 'sample-1-l3')"));
    }

    @Test
    public void brokenBundleEndsWithNoTaskAndNotInstalled() throws Exception {
        Issue issue = issue();
        // config.json is not a zip bundle, so the install of this URL fails.
        issue.url = stubUrl("config.json");
        issue.save(AppStudioCore.getInstance().getWritableDatabase());

        install();
        assertNull(AppStudioCore.getInstance().getInstallManager().getIssueTaskState("sample-1"));
        assertFalse(issue().isDownloaded());
        // After the failure the last recorded state falls back to downloadable and no Page rows
        // exist.
        assertEquals(Issue.STATE_DOWNLOADABLE, states.get(states.size() - 1).intValue());
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "Page"));
    }

    @Test
    public void pagesListedInBothOrientationsSideBySideAreLinkedPerOrientation() throws Exception {
        // Portrait and landscape pages alternate in the list. The walk per orientation still gives
        // p1 then p2, and l1 then l2, so each orientation's links skip pages of the other.
        installBundle(page("m-p1", 0, "a.html"), page("m-l1", 1, "a.html"), page("m-p2", 0, "a.html"), page("m-l2", 1, "a.html"));
        assertEquals(Arrays.asList("m-p1", "m-p2"), pageIds(PageOrientation.PORTRAIT, false));
        assertEquals(Arrays.asList("m-l1", "m-l2"), pageIds(PageOrientation.LANDSCAPE, false));
    }

    @Test
    public void installThatFailsWhileParsingLeavesTheSearchIndexAsItWas() throws Exception {
        // m-p2 refers to a file the bundle lacks, so parsing fails. The issue stays not downloaded
        // and the search table holds nothing for sample-1.
        installBundle(page("m-p1", 0, "a.html"), page("m-p2", 0, "missing.html"));
        assertFalse(issue().isDownloaded());
        assertEquals(0, searchRows());

        // A good install of two pages that both use a.html leaves 2 index rows.
        installBundle(page("m-p1", 0, "a.html"), page("m-l1", 1, "a.html"));
        // The failing reinstall keeps the issue downloaded and its 2 index rows, so a failed parse
        // leaves the earlier install's index in place.
        installBundle(page("m-p1", 0, "a.html"), page("m-p2", 0, "missing.html"));
        assertTrue(issue().isDownloaded());
        assertEquals(2, searchRows());
    }
}
