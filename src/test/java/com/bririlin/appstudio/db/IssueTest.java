/*
 * Checks Issue, Page, Content and the related records against a Robolectric SQLite database. setUp
 * saves one config with three issues, and i3 is saved again as deleted. i1 gets a TOC and a
 * two-page article in both orientations, with width 800 in portrait and 768 in landscape; i2 gets
 * pages in two font sizes and no width. The helpers build issues, contents, and pages with their
 * PageContent join rows, and ids() turns result lists into keys for ordered comparison. tearDown
 * restores the two global flags that the state test changes.
 */
package com.bririlin.appstudio.db;

import static com.bririlin.appstudio.constants.PageOrientation.LANDSCAPE;
import static com.bririlin.appstudio.constants.PageOrientation.PORTRAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.billing.PurchaseState;
import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.install.InstallManager;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IssueTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SQLiteDatabase db;
    private ApplicationConfig config;
    private Issue i1, i2, i3;
    private Content article;
    private Page p1, p2;

    @Before
    public void setUp() throws Exception {
        db = AppStudioCore.getInstance().getWritableDatabase();
        config = new ApplicationConfig();
        config.displayName = "Daily";
        config.save(db);
        // i1's purchase id is only spaces, while i2 and i3 carry product ids; publish times 2000,
        // 3000 and 4000 order the three.
        i1 = issue("i1", 2000, config, "  ");
        i2 = issue("i2", 3000, config, "sku.2");
        i3 = issue("i3", 4000, config, "sku.3");
        i3.setDeleted(true);
        i3.save(db);
        // i1: a TOC page and a two-page article in each orientation, one font size.
        Content toc = content(i1, "toc", ContentType.TOC);
        article = content(i1, "a", ContentType.ARTICLE);
        p1 = page(i1, "P1", PORTRAIT, 1, 800, toc, 1);
        p2 = page(i1, "P2", PORTRAIT, 1, 800, article, 1);
        page(i1, "P3", PORTRAIT, 1, 800, article, 2);
        page(i1, "L1", LANDSCAPE, 1, 768, toc, 1);
        page(i1, "L2", LANDSCAPE, 1, 768, article, 1);
        page(i1, "L3", LANDSCAPE, 1, 768, article, 2);
        // i2: two font sizes; only the small portrait one is a TOC.
        Content toc2 = content(i2, "toc2", ContentType.TOC);
        Content x = content(i2, "x", ContentType.ARTICLE);
        page(i2, "F10", PORTRAIT, 10, null, toc2, 1);
        page(i2, "F20", PORTRAIT, 20, null, x, 1);
        page(i2, "LF10", LANDSCAPE, 10, null, x, 1);
        page(i2, "LF20", LANDSCAPE, 20, null, x, 1);
    }

    @After
    public void tearDown() {
        // Flags changed by issueStateFollowsPurchaseAndInstall are set back to false and true so
        // later tests start from the same values.
        Constants.SINGLE_ISSUE_APP = false;
        Constants.ENABLE_IN_APP_PURCHASE = true;
    }

    private Issue issue(String id, long published, ApplicationConfig config, String purchaseId) throws Exception {
        Issue issue = new Issue();
        issue.identifier = id;
        issue.publishedDate = new Date(published);
        issue.config = config;
        issue.purchaseId = purchaseId;
        issue.save(db);
        return issue;
    }

    private Content content(Issue issue, String id, ContentType type) throws Exception {
        Content content = new Content();
        content.identifier = id;
        content.title = "Title " + id;
        content.contentType = type.getCode();
        content.issue = issue;
        content.save(db);
        return content;
    }

    /**
     * Saves a page and a PageContent row joining it to content at the given position within that
     * content; width may be null, as for i2, and content may be null, as for Q1.
     */
    private Page page(Issue issue, String id, PageOrientation o, int font, Integer width, Content content, int position)
            throws Exception {
        Page page = new Page();
        page.identifier = id;
        page.issue = issue;
        page.setOrientation(o);
        page.fontSize = font;
        page.width = width;
        page.fileUrl = id + ".html";
        page.save(db);
        PageContent pageContent = new PageContent();
        pageContent.page = page;
        pageContent.content = content;
        pageContent.pageOfContent = position;
        pageContent.save(db);
        return page;
    }

    /**
     * Maps mixed records to one key: identifier for issues and pages, name for tags, and title for
     * anything else, which is cast to ContentsInfo.
     */
    private static List<String> ids(List<? extends Object> records) {
        List<String> ids = new ArrayList<String>();
        for (Object r : records) {
            ids.add(r instanceof Issue ? ((Issue) r).identifier : r instanceof Page ? ((Page) r).identifier
                    : r instanceof Tag ? ((Tag) r).name : ((ContentsInfo) r).title);
        }
        return ids;
    }

    /**
     * Row count of a table; where is an SQL condition, or null to count all rows.
     */
    private long count(String table, String where) {
        return DatabaseUtils.queryNumEntries(db, table, where);
    }

    @Test
    public void savesReloadsAndRefreshesLazyRecords() throws Exception {
        Long id = i1._id;
        i1.setTitle("Renamed");
        // save returns the row id, which stays the same when an existing record is saved again.
        assertEquals(id, i1.save(db));
        Issue loaded = Issue.issueForIdentifier(db, "i1", true);
        assertEquals("Renamed", loaded.getTitle());
        // The reloaded issue holds its config as a lazy reference, yet getPublicationTitle still
        // returns the config's display name.
        assertTrue(loaded.config.isLazy());
        assertEquals("Daily", loaded.getPublicationTitle());
        assertNull(Issue.issueForIdentifier(db, "none", true));

        Page page = Page.pageForIdentifier(db, "P3");
        assertTrue(page.getIssue().isLazy());
        String base = i1.baseIssuePath(context);
        // The page path is the issue's base path joined with the page's file, here P3.html.
        assertEquals(base + File.separator + "P3.html", page.getPagePath(context, db));
        assertEquals(new File(base).getAbsolutePath() + File.separator + "img/a.png", page.resolveRelativePath("img/a.png", context, db));

        List<String> pages = new ArrayList<String>();
        // Join rows come back with lazy pages, so each page and content is refreshed before its
        // fields are read; a set is compared because the order is not checked.
        for (PageContent pc : PageContent.getPageContentForIssueInOrientation(i1, LANDSCAPE)) {
            assertTrue(pc.page.isLazy());
            pc.page.refreshIfLazy(db);
            pc.content.refreshIfLazy(db);
            pages.add(pc.page.identifier + pc.content.getContentType());
        }
        assertEquals(new HashSet<String>(Arrays.asList("L1TOC", "L2ARTICLE", "L3ARTICLE")), new HashSet<String>(pages));

        // A lazy record whose row is gone cannot be refreshed.
        Issue ghost = new Issue();
        // No row has id 999 and the record is marked lazy, so viewable gets false for it.
        ghost._id = 999L;
        ghost.setLazy(true);
        assertFalse(ghost.viewable(db));
    }

    @Test
    public void selectsByExampleAndSortsByTheUsersOrder() throws Exception {
        // Only the article pages P2 and P3 come back, not the TOC page P1.
        assertEquals(Arrays.asList("P2", "P3"), ids(i1.getPagesForVariation(db, PORTRAIT)));
        // A probe with only an identifier set finds its landscape match: P3 is the article's
        // second portrait page, and L3 is the article's second landscape page.
        Page probe = new Page();
        probe.setIdentifier("P3");
        assertEquals("L3", probe.getPageForVariation(db, LANDSCAPE).identifier);
        // One page asked for each font size in turn.
        Page f20 = Page.pageForIdentifier(db, "F20");
        // Asking for F20's landscape page at font 10 or 20 gives the landscape page of that size.
        assertEquals("LF10", f20.getPageForVariation(db, LANDSCAPE, 10).identifier);
        assertEquals("LF20", f20.getPageForVariation(db, LANDSCAPE, 20).identifier);
        // F10 shows toc2, which has no landscape page, so no match is found.
        assertNull(Page.pageForIdentifier(db, "F10").getPageForVariation(db, LANDSCAPE));
        // Pages are equal by identifier, with a hash to match; nothing else equals a page.
        assertTrue(p1.equals(Page.pageForIdentifier(db, "P1")));
        // Matching hashes let a set hold the saved and the reloaded P1 as one element.
        assertTrue(new HashSet<Page>(Arrays.asList(p1, Page.pageForIdentifier(db, "P1"))).size() == 1);
        assertFalse(p1.equals(null) || p1.equals("P1") || new Page().equals(p1) || p1.equals(new Page()));

        // By default the later-published i2 (3000) comes before i1 (2000), and the deleted i3 is
        // not listed.
        assertEquals(Arrays.asList("i2", "i1"), ids(Issue.allIssuesBySortOrder(db)));
        i1.setDownloadedDate(new Date(9000));
        i1.save(db);
        // The downloaded-date field is set as the user's sort order; i1 now has downloaded date
        // 9000 and comes first.
        SharedPreferencesHelper.getUsersSettingsPreferences(context).edit()
                .putString("sorting_order", Issue.getDownloadedDateField()).commit();
        assertEquals(Arrays.asList("i1", "i2"), ids(Issue.allIssuesBySortOrder(db)));
    }

    @Test
    public void issueStateFollowsPurchaseAndInstall() throws Exception {
        Issue free = issue("free", 1000, config, null);
        // A file URL to a zip gives the free issue something to download for the install later in
        // this test.
        free.url = "file://" + new File("stubs/content-server/issue1.zip").getAbsolutePath();
        free.save(db);
        assertEquals(Issue.STATE_DOWNLOADABLE, free.getIssueState());
        assertTrue(free.isIssueFree());
        assertEquals(PurchaseMethods.FREE, free.getPurchaseMethod());
        // i2 has a product id and no purchase, so it is purchasable, with the THIRD_PARTY method
        // until a store purchase is recorded.
        assertEquals(Issue.STATE_PURCHASABLE, i2.getIssueState());
        assertFalse(i2.isIssueFree());
        assertEquals(PurchaseMethods.THIRD_PARTY, i2.getPurchaseMethod());
        Constants.ENABLE_IN_APP_PURCHASE = false;
        assertEquals(Issue.STATE_DOWNLOADABLE, i2.getIssueState());
        Constants.ENABLE_IN_APP_PURCHASE = true;
        // A download manager id on the issue makes it report downloading.
        i2.setDownloadManagerId(7L);
        assertEquals(Issue.STATE_DOWNLOADING, i2.getIssueState());
        Constants.SINGLE_ISSUE_APP = true;
        assertEquals(Issue.STATE_INSTALLED, i3.getIssueState());
        Constants.SINGLE_ISSUE_APP = false;

        // A store purchase of sku.3 at time 5000 makes i3 free, and reloading i3 shows the GOOGLE
        // method.
        MarketHistory.handlePurchaseEvent(null, "sku.3", PurchaseState.PURCHASED, 5000, null);
        assertTrue(i3.isIssueFree());
        assertEquals(PurchaseMethods.GOOGLE, Issue.issueForIdentifier(db, "i3", true).getPurchaseMethod());

        // The install's task states, as the install manager reports them in turn.
        shadowOf(Looper.getMainLooper()).idle();
        // The in-memory issue reports downloading at once, then unzipping, parsing and
        // downloadable as the looper runs, while the reloaded row reports installed.
        AppStudioCore.getInstance().requestInstall("free");
        assertEquals(Issue.STATE_DOWNLOADING, free.getIssueState());
        assertEquals(Arrays.asList(Issue.STATE_UNZIPPING, Issue.STATE_PARSING, Issue.STATE_DOWNLOADABLE), statesOfInstall(free));
        free = Issue.issueForIdentifier(db, "free", true);
        assertEquals(Issue.STATE_INSTALLED, free.getIssueState());
        // Installing an installed issue is an update; its states are run through but not checked,
        // so the install is over before the test ends.
        AppStudioCore.getInstance().requestInstall("free");
        assertEquals(Issue.STATE_UPDATING, free.getIssueState());
        statesOfInstall(free);
    }

    /**
     * Runs the main looper while the install goes on: the issue's states as they change.
     */
    private static List<Integer> statesOfInstall(Issue issue) throws Exception {
        InstallManager installs = AppStudioCore.getInstance().getInstallManager();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<Integer> states = new ArrayList<Integer>();
        // Ten-second limit for the whole loop; the assertion inside fails the test once the limit
        // has passed.
        long end = System.currentTimeMillis() + 10000;
        // The install manager reports a task state for the issue until its install is over, which
        // ends the loop.
        while (installs.getIssueTaskState(issue.identifier) != null) {
            assertTrue("install timed out", System.currentTimeMillis() < end);
            // Nothing is queued yet, so the loop sleeps 5 ms and checks again rather than
            // spinning.
            if (looper.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            looper.runOneTask();
            // A state is added only when it differs from the last one recorded, so many tasks in
            // one state give a single entry.
            if (states.isEmpty() || states.get(states.size() - 1) != issue.getIssueState()) {
                states.add(issue.getIssueState());
            }
        }
        return states;
    }

    @Test
    public void findsLatestPurchasableAndMostRecentIssues() throws Exception {
        // i3 has the latest publish date, 4000, and is returned even though it was saved as
        // deleted.
        assertEquals("i3", Issue.getLatestIssue(db).identifier);
        // Purchasable issues come newest first, i3 then i2; i1 is not listed.
        assertEquals(Arrays.asList("i3", "i2"), ids(Issue.allPurchasableIssues(db)));
        ApplicationConfig other = new ApplicationConfig();
        other.save(db);
        // An issue of a second config, to show the publication and most-recent lookups stay within
        // one config.
        issue("o1", 1000, other, null);
        assertEquals(Arrays.asList("i1", "i2"), ids(Issue.allIssuesForPublication(db, config)));
        // An issue published exactly at the given date counts: 2999 finds i1 (2000), 3000 finds i2
        // (3000), and 1999 finds none.
        assertEquals("i1", Issue.mostRecentBefore(db, new Date(2999), config._id).identifier);
        assertEquals("i2", Issue.mostRecentBefore(db, new Date(3000), config._id).identifier);
        assertNull(Issue.mostRecentBefore(db, new Date(1999), config._id));

        Subscription subscription = new Subscription();
        subscription.identifier = "sub.key";
        subscription.config = config;
        subscription.save(db);
        // At 3500 the most recent issue of the subscription's config is i2, which gets a purchase
        // date and the GOOGLE method; i1 and the other config's o1 stay unmarked.
        Issue.setMostRecentBeforeDateAsPurchased(new Date(3500), "sub.key", PurchaseMethods.GOOGLE);
        Issue marked = Issue.issueForIdentifier(db, "i2", true);
        assertTrue(marked.getPurchaseDate() != null);
        assertEquals(PurchaseMethods.GOOGLE, marked.getPurchaseMethod());
        assertNull(Issue.issueForIdentifier(db, "i1", true).getPurchaseDate());
        assertNull(Issue.issueForIdentifier(db, "o1", true).getPurchaseDate());
    }

    @Test
    public void readsOrientationsTocsContentsAndTags() throws Exception {
        Issue empty = issue("empty", 1000, config, null);
        Issue portraitOnly = issue("portrait", 1000, config, null);
        page(portraitOnly, "Q1", PORTRAIT, 1, 1024, null, 1);
        // i1 has pages in both orientations and reports both; the portrait-only issue reports
        // portrait's code, and the issue with no pages also reports both.
        assertEquals(Issue.SUPPORT_BOTH_ORIENTATION, i1.getSupportedOrientation());
        assertEquals(PORTRAIT.getCode(), portraitOnly.getSupportedOrientation());
        assertEquals(Issue.SUPPORT_BOTH_ORIENTATION, empty.getSupportedOrientation());
        // i1's first page is portrait, while an issue without pages has no first-page orientation.
        assertEquals(PORTRAIT, i1.getFirstPageOrientation());
        assertNull(empty.getFirstPageOrientation());

        assertTrue(i1.hasTOCPages(db, LANDSCAPE));
        // Several font sizes: a smartphone reads the largest, which has no TOC page.
        assertEquals(Arrays.asList(10, 20), Font.fontSizeForIssue(db, "i2"));
        assertFalse(i2.hasTOCPages(db, PORTRAIT));

        // True for i1 and i2 in portrait, false for i1 in landscape and for an issue with no
        // pages.
        assertTrue(Page.isAndroidContent(db, i1, PORTRAIT));
        assertFalse(Page.isAndroidContent(db, i1, LANDSCAPE));
        assertTrue(Page.isAndroidContent(db, i2, PORTRAIT));
        assertFalse(Page.isAndroidContent(db, empty, PORTRAIT));

        // Contents entries for i1, each pointing at its first page; the portrait query returns
        // Contents before Article even though Article was saved first, and leaves out the
        // landscape entry.
        contentsInfo("Article", PORTRAIT, p2);
        contentsInfo("Contents", PORTRAIT, p1);
        contentsInfo("Landscape", LANDSCAPE, Page.pageForIdentifier(db, "L1"));
        assertEquals(Arrays.asList("Contents", "Article"), ids(i1.getContentsInfoForVariation(db, PORTRAIT)));

        // P2's first content is the article, so its title is Title a.
        assertEquals("Title a", p2.getFirstContentTitle(db));
        for (String name : new String[] { "news", "sport" }) {
            Tag tag = new Tag();
            tag.name = name;
            tag.save(db);
            // Tags are linked to the article through ContentTags rows; P3, the article's second
            // page, then lists both tags.
            db.execSQL("INSERT INTO ContentTags (content, tag) VALUES (?, ?)", new Object[] { article._id, tag._id });
        }
        assertEquals(Arrays.asList("news", "sport"), ids(Page.pageForIdentifier(db, "P3").getPageTags(db)));
    }

    private void contentsInfo(String title, PageOrientation o, Page first) throws Exception {
        ContentsInfo info = new ContentsInfo();
        info.title = title;
        info.issue = i1;
        info.orientation = o.getCode();
        info.firstPage = first;
        info.save(db);
    }

    @Test
    public void deletesAnIssuesContentsPagesBookmarksAndUserItems() throws Exception {
        // Bookmarks are keyed by page identifier: two of i1's pages and one of i2's.
        for (String page : new String[] { "P1", "P2", "F10" }) {
            db.execSQL("INSERT INTO BookMarks (pageIdentifier) VALUES (?)", new Object[] { page });
        }
        // Each issue gets a user bookmark and a user note, and each of those gets a UserItemTags
        // row; last_insert_rowid() gives the id of the row inserted just before.
        for (Issue issue : new Issue[] { i1, i2 }) {
            db.execSQL("INSERT INTO UserBookmark (issue) VALUES (?)", new Object[] { issue._id });
            db.execSQL("INSERT INTO UserItemTags (userBookmark) VALUES (last_insert_rowid())");
            db.execSQL("INSERT INTO UserNote (issue) VALUES (?)", new Object[] { issue._id });
            db.execSQL("INSERT INTO UserItemTags (userNote) VALUES (last_insert_rowid())");
        }
        // Only i1's bookmarks are removed, leaving F10's single row.
        i1.deleteBookmarks(db);
        assertEquals(0, count("BookMarks", "pageIdentifier<>'F10'"));
        assertEquals(1, count("BookMarks", null));
        i1.deleteUserBookmarks(db);
        i1.deleteUserNotes(db);
        String ofI2 = "issue=" + i2._id;
        // The sum of 4 is i2's bookmark and note, each counted once by the issue filter and once
        // in the table totals, so none of i1's user items remain; the two tag rows left are i2's.
        assertEquals(4, count("UserBookmark", ofI2) + count("UserNote", ofI2) + count("UserBookmark", null) + count("UserNote", null));
        assertEquals(2, count("UserItemTags", null));

        assertTrue(i1.deleteContentsAndPages(db));
        assertEquals(0, count("Content", "issue=" + i1._id) + count("Page", "issue=" + i1._id));
        // The join rows go with their pages; i2's stay.
        assertEquals(8, count("PageContent", null) + count("Page", null));
    }
}
