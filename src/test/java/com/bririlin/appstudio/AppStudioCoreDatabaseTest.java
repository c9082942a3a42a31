/*
 * Robolectric tests of the core's database layer, run against the shared AppStudioCore singleton.
 * The save helper reuses or creates an issue, saves a content row of the given type and a portrait
 * page linked to the previous page, then joins the page and content with a PageContent row. filter
 * reads an issue's portrait pages back through the core's page filter. The tests cover TOC
 * filtering and chunking, saving after a reset, per-config database names, clearing market history
 * and opening a version 4 database. Tests that change Constants.APP_CONFIG_URL rely on tearDown to
 * put back the value captured when the test object was built.
 */
package com.bririlin.appstudio;

import static com.bririlin.appstudio.constants.PageOrientation.PORTRAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.db.Content;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.PageContent;
import com.bririlin.appstudio.util.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStudioCoreDatabaseTest {
    /**
     * The same singleton is used before and after resetApplicationState in
     * savesIntoTheNewDatabaseAfterAReset and still answers for the new database.
     */
    private final AppStudioCore core = AppStudioCore.getInstance();
    /**
     * Captured at construction so tearDown can restore whatever URL was set before a test
     * overwrote it.
     */
    private final String configUrl = Constants.APP_CONFIG_URL;

    @After
    public void tearDown() {
        Constants.APP_CONFIG_URL = configUrl;
    }

    private Page save(SQLiteDatabase db, String issueId, String pageId, ContentType type, Page previous) throws Exception {
        // Creates the issue only when none with this identifier exists, so every page saved under
        // "i1" shares one issue row.
        Issue issue = Issue.issueForIdentifier(db, issueId, true);
        if (issue == null) {
            issue = new Issue();
            issue.identifier = issueId;
            issue.save(db);
        }
        Content content = new Content();
        // The content type is the only thing that differs between P1 and the other pages, so it
        // decides which pages count as TOC in filtersAnIssuesTocAndOtherPages.
        content.contentType = type.getCode();
        content.save(db);
        Page page = new Page();
        page.identifier = pageId;
        page.issue = issue;
        page.setOrientation(PORTRAIT);
        // Chains pages in reading order, e.g. P1, then P2 with previous P1, then P3 with previous
        // P2.
        page.previous = previous;
        page.save(db);
        PageContent pageContent = new PageContent();
        pageContent.page = page;
        pageContent.content = content;
        // Saved last because it refers to both the page and the content saved above.
        pageContent.save(db);
        return page;
    }

    private List<String> filter(SQLiteDatabase db, boolean tocs) {
        // Start 0 and limit -1 cover every row of the cursor.
        return filter(db, tocs, 0, -1);
    }

    /** The pages of a chunk; a limit of -1 reads the whole cursor. */
    private List<String> filter(SQLiteDatabase db, boolean tocs, int start, int limit) {
        // Always reads issue "i1" in portrait, the only orientation save writes.
        Cursor c = Page.pagesForIssue(db, Issue.issueForIdentifier(db, "i1", true), PORTRAIT);
        List<String> ids = new ArrayList<String>();
        // A limit of -1 becomes the cursor's row count, e.g. three saved pages give
        // filterIssuePages(c, 0, 3, tocs).
        for (Page p : core.filterIssuePages(c, start, limit == -1 ? c.getCount() : limit, tocs)) {
            ids.add(p.getIdentifier());
        }
        return ids;
    }

    @Test
    public void filtersAnIssuesTocAndOtherPages() throws Exception {
        SQLiteDatabase db = core.getWritableDatabase();
        Page toc = save(db, "i1", "P1", ContentType.TOC, null);
        Page p2 = save(db, "i1", "P2", ContentType.ARTICLE, toc);
        save(db, "i1", "P3", ContentType.ARTICLE, p2);
        // With tocs false the TOC page P1 is dropped and P2 and P3 keep their order; with tocs
        // true only P1 is left.
        assertEquals(Arrays.asList("P2", "P3"), filter(db, false));
        assertEquals(Arrays.asList("P1"), filter(db, true));
        // Chunks of the cursor meet without overlap.
        assertEquals(Arrays.asList("P2"), filter(db, false, 1, 1));
        assertEquals(Arrays.asList("P3"), filter(db, false, 2, 1));
    }

    @Test
    public void savesIntoTheNewDatabaseAfterAReset() throws Exception {
        // This row goes into the database that the reset below discards.
        save(core.getWritableDatabase(), "old", "P0", ContentType.TOC, null);
        core.resetApplicationState();
        SQLiteDatabase db = core.getWritableDatabase();
        // Issue "old" is gone, so the reset left the new database without the earlier rows.
        assertNull(Issue.issueForIdentifier(db, "old", false));
        Page page = save(db, "new", "P1", ContentType.ARTICLE, null);
        // saveState takes no database, so reading the state back through getReadableDatabase shows
        // it was written into the current database.
        page.saveState("state");
        assertEquals("state", Page.pageForIdentifier(core.getReadableDatabase(), "P1").stateData);
        // Only the page saved after the reset has a PageContent row; none came across from before.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "PageContent"));
    }

    @Test
    public void eachConfigUrlHasItsOwnDatabaseFile() {
        // An empty config URL gives the fixed name appstudio.db.
        Constants.APP_CONFIG_URL = "";
        assertEquals("appstudio.db", core.createDbHelper().getDatabaseName());
        Constants.APP_CONFIG_URL = "file:///a/config.json";
        String name = core.createDbHelper().getDatabaseName();
        // A non-empty URL is folded into the name through the absolute value of its String hash
        // code, so the name carries no minus sign.
        assertEquals("appstudio_" + Math.abs("file:///a/config.json".hashCode()) + ".db", name);
        Constants.APP_CONFIG_URL = "file:///b/config.json";
        // A different URL gives a different name here, keeping each config's data in its own file.
        assertNotEquals(name, core.createDbHelper().getDatabaseName());
    }

    @Test
    public void clearsOnlySubscriptionHistory() {
        SQLiteDatabase market = core.getWritableMarketDatabase();
        // Three rows with start dates 1000, 2000 and null; productId becomes "p1000", "p2000" and
        // "pnull".
        for (Long start : new Long[] { 1000L, 2000L, null }) {
            ContentValues values = new ContentValues();
            values.put("productId", "p" + start);
            values.put("subscriptionStartDate", start);
            market.insert("MarketHistory", null, values);
        }
        // The return value is the count removed: the two rows with a subscriptionStartDate go and
        // the row with a null start stays.
        assertEquals(2, core.clearMarketHistory());
        assertEquals(1, DatabaseUtils.queryNumEntries(market, "MarketHistory"));
    }

    @Test
    public void upgradesADatabaseOfAnEarlierVersion() throws Exception {
        // The file is then written directly at the path the helper's database name resolves to, so
        // the next getWritableDatabase opens it.
        core.resetApplicationState();
        File file = RuntimeEnvironment.getApplication().getDatabasePath(core.createDbHelper().getDatabaseName());
        file.getParentFile().mkdirs();
        // Hand-built version 4 schema: ApplicationConfig with one row, Issue with one row "old",
        // and an empty Page table.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE ApplicationConfig (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, etag TEXT, "
                + "lastModified INTEGER, lastPolled INTEGER, displayName TEXT)");
        old.execSQL("INSERT INTO ApplicationConfig (displayName) VALUES ('Daily')");
        old.execSQL("CREATE TABLE Issue (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, etag TEXT, lastModified INTEGER, "
                + "lastPolled INTEGER, minAppVersion TEXT, identifier TEXT, publishedDate INTEGER, purchaseDate INTEGER, "
                + "downloadedDate INTEGER, landscapePreviewImageUrl TEXT, landscapeThumbnailImageUrl TEXT, "
                + "portraitPreviewImageUrl TEXT, portraitThumbnailImageUrl TEXT, isFree INTEGER, displayPrice TEXT, "
                + "purchaseId TEXT, title TEXT, subtitle TEXT, downloadManagerId INTEGER, lastViewedPageId TEXT)");
        old.execSQL("INSERT INTO Issue (identifier) VALUES ('old')");
        old.execSQL("CREATE TABLE Page (_id INTEGER PRIMARY KEY AUTOINCREMENT, identifier TEXT, pageAbstract TEXT, "
                + "fileUrl TEXT, fontSize INTEGER, issuePosition INTEGER, orientation INTEGER, thumbnailImageUrl TEXT, "
                + "next INTEGER, previous INTEGER, issue INTEGER, section INTEGER, previewImageUrl TEXT)");
        // The stored version 4 is what makes the helper upgrade the file when it opens it; the
        // version read next is 32.
        old.setVersion(4);
        old.close();

        SQLiteDatabase db = core.getWritableDatabase();
        assertEquals(32, db.getVersion());
        Issue issue = Issue.issueForIdentifier(db, "old", true);
        // The inserted issue row set only its identifier, yet after the upgrade it reports
        // "Daily", the one config row's displayName.
        assertEquals("Daily", issue.getPublicationTitle());
        // Multivariant and page height are written and read back below; the version 4 tables have
        // no columns for them, so the upgrade must have added them.
        issue.setMultivariant(true);
        issue.save(db);
        Page page = save(db, "old", "P1", ContentType.TOC, null);
        page.setHeight(10);
        page.save(db);
        assertEquals(Integer.valueOf(10), Page.pageForIdentifier(db, "P1").getHeight());
        assertEquals(true, Issue.issueForIdentifier(db, "old", true).isMultivariant());
    }
}
