/*
 * Maps one row of the Page table to a Page object and back, and answers page queries: by
 * identifier, by issue and orientation, and which page variation fits an orientation and font
 * size. save binds the fields in a fixed order into an insert or update statement held in static
 * fields. populateFromCursor reads the fields back by column name and turns the next, previous,
 * issue and section keys into placeholder objects that hold only an _id and a lazy flag. Methods
 * that need loaded data call refreshIfLazy or Issue.refresh before reading it. Two private
 * per-instance caches hold variation pages and the first content; nothing in the class clears them
 * once filled.
 */
package com.bririlin.appstudio.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mobileiq.android.db.ActiveRecord;
import com.mobileiq.android.db.DatabaseException;
import com.mobileiq.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.ContentSize;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The annotated fields match, one for one, the columns named in the compiled insert and update
 * statements and those read in populateFromCursor.
 */
public class Page extends ActiveRecord
{
    private static final String LOGTAG = "Page";

    @DbColumn
    public String identifier;

    @DbColumn
    public String pageAbstract;

    @DbColumn
    public String fileUrl;

    @DbColumn
    public Integer fontSize;

    @DbColumn
    public Integer width;

    @DbColumn
    public Integer issuePosition;

    /**
     * Stored as the integer code of a PageOrientation; getOrientation and setOrientation convert
     * through PageOrientation.orientationForCode and getCode.
     */
    @DbColumn
    public Integer orientation;

    @DbColumn
    public String thumbnailImageUrl;

    /**
     * Neighbouring pages. The setters ending in IfMatchingVariant only link pages whose font size
     * and orientation match this one.
     */
    @DbColumn(cascadeSetNull = true)
    public Page next;

    @DbColumn(cascadeSetNull = true)
    public Page previous;

    @DbColumn
    public Issue issue;

    @DbColumn
    public Section section;

    @DbColumn
    public String stateData;

    @DbColumn
    public Integer height;

    @DbColumn
    public Boolean paged;

    @DbColumn
    public Boolean responsive;

    @DbColumn
    public String previewImageUrl;

    /**
     * Shared by every Page instance; insertDb and updateDb record which database each statement
     * was compiled against, so the getters can tell when to recompile.
     */
    public static SQLiteStatement insertStatement;
    public static SQLiteStatement updateStatement;
    private static SQLiteDatabase insertDb, updateDb;

    /**
     * Per-instance cache of pages found for each orientation and font size.
     */
    private Map<String, Page> variations = new HashMap<String, Page>();
    /**
     * Filled by getFirstContent only when a content row is found; while it stays null, each call
     * queries again.
     */
    private Content firstContent;

    /**
     * Delegates with fontSize 0, so it reads and fills the same cache entry as an explicit call
     * with font size 0.
     */
    public Page getPageForVariation(SQLiteDatabase db, PageOrientation orientation) throws DatabaseException, NoSuchFieldException
    {
        return getPageForVariation(db, orientation, 0);
    }

    public Page getPageForVariation(SQLiteDatabase db, PageOrientation orientation, int fontSize)
            throws DatabaseException, NoSuchFieldException
    {
        // Cache keyed by orientation and fontSize, so another fontSize is looked up on its own.
        String key = orientation + "/" + fontSize;
        // Example: an orientation whose string form is P and font size 2 give the key "P/2".
        Page retPage = variations.get(key);
        if (retPage == null)
        {
            // An unsaved page has no _id, so selectOne is tried and the _id of the page it
            // returns, if any, is used instead.
            Long myId = _id;

            if (myId == null)
            {
                Page me = selectOne(db);
                if (me != null)
                {
                    myId = me._id;
                }
            }

            if (myId != null)
            {
                // Lists every content linked to this page through PageContent, together with that
                // link's pageOfContent value.
                String query = "SELECT c.*, pc.pageOfContent FROM Content AS c "
                        + "INNER JOIN PageContent AS pc ON pc.content=c._id WHERE pc.page=?";
                String[] args = new String[1];
                args[0] = myId.toString();

                Content content;
                Cursor cursor = db.rawQuery(query, args);
                try
                {
                    // Stops at the first content that yields a variation. The query has no ORDER
                    // BY, so when several contents qualify, SQLite's row order decides which one
                    // wins.
                    while (cursor.moveToNext() && retPage == null)
                    {
                        content = new Content();
                        content.populateFromCursor(db, cursor);
                        int colIdx = cursor.getColumnIndex("pageOfContent");

                        // A null pageOfContent is passed on as 1.
                        retPage = content.getPageForVariation(db, orientation,
                                cursor.isNull(colIdx) ? 1 : cursor.getInt(colIdx), fontSize);
                    }
                }
                finally
                {
                    // The cursor is closed in finally, so it is released even when
                    // populateFromCursor or the variation lookup throws.
                    if (cursor != null && !cursor.isClosed())
                    {
                        cursor.close();
                    }
                }
            }

            // Only hits are cached; a page with no matching variation is queried again on every
            // call.
            if (retPage != null)
            {
                variations.put(key, retPage);
            }
        }

        // Null when the page has no _id, no linked content, or no content returned a variation.
        return retPage;
    }

    public String getPagePath(Context context, SQLiteDatabase db) throws DatabaseException, NoSuchFieldException
    {
        // Uses this page's own issue, so issue must not be null; after populateFromCursor it is a
        // lazy placeholder, which the next overload refreshes.
        return getPagePath(context, db, getIssue());
    }

    public String getPagePath(Context context, SQLiteDatabase db, Issue issue) throws DatabaseException, NoSuchFieldException
    {
        // A placeholder issue holds only its _id, so it is refreshed before baseIssuePath reads
        // it.
        if (issue.isLazy())
        {
            issue.refresh(db);
        }

        // Example: with base path /data/issue1 and fileUrl p3/index.html, the result is
        // /data/issue1/p3/index.html.
        return issue.baseIssuePath(context) + File.separator + getFileUrl();
    }

    /**
     * Resolves relativePath against the folder that holds the page file. Example: page path
     * /data/issue1/p3/index.html and img/a.png give /data/issue1/p3/img/a.png. Segments such as ..
     * are kept as they are.
     */
    public String resolveRelativePath(String relativePath, Context context, SQLiteDatabase db) throws DatabaseException,  NoSuchFieldException
    {
        String pagePath = getPagePath(context, db);
        File pageFile = new File(pagePath);
        File parent = pageFile.getParentFile();

        return parent.getAbsolutePath() + File.separator + relativePath;
    }

    /**
     * Built like getPagePath, but from thumbnailImageUrl; the page's issue must not be null.
     */
    public String getThumbnailPath(Context context, SQLiteDatabase db) throws DatabaseException, NoSuchFieldException
    {
        if (getIssue().isLazy())
        {
            getIssue().refresh(db);
        }

        return getIssue().baseIssuePath(context) + File.separator + getThumbnailImageUrl();
    }

    /**
     * Built like getPagePath, but from previewImageUrl; the page's issue must not be null.
     */
    public String getPreviewPath(Context context, SQLiteDatabase db) throws DatabaseException, NoSuchFieldException
    {
        if (getIssue().isLazy())
        {
            getIssue().refresh(db);
        }

        return getIssue().baseIssuePath(context) + File.separator + getPreviewImageUrl();
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public String getPageAbstract()
    {
        return this.pageAbstract;
    }

    public void setPageAbstract(String description)
    {
        this.pageAbstract = description;
    }


    public String getFileUrl()
    {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl)
    {
        this.fileUrl = fileUrl;
    }

    public Integer getFontSize()
    {
        return fontSize;
    }

    public void setFontSize(Integer fontSize)
    {
        this.fontSize = fontSize;
    }

    public Integer getWidth()
    {
        return width;
    }

    public void setWidth(Integer width)
    {
        this.width = width;
    }

    public void setHeight(Integer height)
    {
        this.height = height;
    }

    public Integer getHeight()
    {
        return this.height;
    }

    public void setPaged(boolean paged)
    {
        this.paged = paged;
    }

    /**
     * May return null when the column was never set, unlike isResponsive.
     */
    public Boolean getPaged()
    {
        return paged;
    }

    public void setResponsive(boolean responsive)
    {
        this.responsive = responsive;
    }

    public Boolean isResponsive()
    {
        // A null stored value reads as false.
        return responsive == null ? false : responsive;
    }

    public Integer getIssuePosition()
    {
        return issuePosition;
    }

    public void setIssuePosition(Integer issuePosition)
    {
        this.issuePosition = issuePosition;
    }

    public PageOrientation getOrientation()
    {
        return PageOrientation.orientationForCode(orientation);
    }

    /**
     * o must not be null; only its integer code is stored.
     */
    public void setOrientation(PageOrientation o)
    {
        this.orientation = Integer.valueOf(o.getCode());
    }

    public String getThumbnailImageUrl()
    {
        return thumbnailImageUrl;
    }

    public void setThumbnailImageUrl(String thumbnailImageUrl)
    {
        this.thumbnailImageUrl = thumbnailImageUrl;
    }

    public String getPreviewImageUrl()
    {
        return previewImageUrl;
    }

    public void setPreviewImageUrl(String previewImageUrl)
    {
        this.previewImageUrl = previewImageUrl;
    }

    public Page getNext()
    {
        return next;
    }

    public void setNext(Page next)
    {
        this.next = next;
    }

    public void setNextIfMatchingVariant(Page nextPage)
    {
        // If nextPage is null or differs in font size or orientation, next keeps its current
        // value.
        if (isMatchingVariant(nextPage))
        {
            this.next = nextPage;
        }
    }

    public Page getPrevious()
    {
        return previous;
    }

    public void setPrevious(Page previous)
    {
        this.previous = previous;
    }

    public void setPreviousIfMatchingVariant(Page previousPage)
    {
        // If previousPage is null or differs in font size or orientation, previous keeps its
        // current value.
        if (isMatchingVariant(previousPage))
        {
            setPrevious(previousPage);
        }
    }


    public String getFirstContentTitle(SQLiteDatabase db)
    {
        Content content = getFirstContent(db);

        // Null when the page has no linked content or the lookup failed.
        return content != null ? content.getTitle() : null;
    }

    public Content getFirstContent(SQLiteDatabase db)
    {
        if (firstContent == null)
        {
            Cursor cursor = null;
            try
            {
                // Loads a placeholder page first so that _id is available as the query argument;
                // the page needs an _id for this query to run.
                refreshIfLazy(db);

                // LIMIT 1 without ORDER BY, so the row treated as first is whichever SQLite
                // returns first.
                String query = "SELECT c.* FROM Content AS c INNER JOIN PageContent AS pc ON pc.content=c._id "
                        + "WHERE pc.page=? LIMIT 1";
                String[] args = new String[1];
                args[0] = _id.toString();

                cursor = db.rawQuery(query, args);

                if (cursor.moveToFirst())
                {
                    firstContent = new Content();
                    firstContent.populateFromCursor(db, cursor);
                }
            }
            catch (DatabaseException | NoSuchFieldException t)
            {
                Log.w(LOGTAG, "Failed to get page content", t);
            }
            finally
            {
                if (cursor != null && !cursor.isClosed())
                {
                    cursor.close();
                }
            }
        }

        return firstContent;
    }

    /**
     * Follows Page to PageContent to ContentTags to Tag. There is no DISTINCT, so a tag attached
     * to several contents of this page appears once per content.
     */
    public List<Tag> getPageTags(SQLiteDatabase db)
    {
        List<Tag> pageTags = new ArrayList<Tag>();
        Cursor cursor = null;

        try
        {
            refreshIfLazy(db);

            String selectTags = "SELECT tag.* FROM Tag AS tag "
                    + "INNER JOIN ContentTags AS ct ON ct.tag=tag._id  "
                    + "INNER JOIN PageContent as pc ON pc.content=ct.content "
                    + "WHERE pc.page=?";
            String[] selectTagsArgs = new String[1];
            selectTagsArgs[0] = _id.toString();

            cursor = db.rawQuery(selectTags, selectTagsArgs);

            while (cursor.moveToNext())
            {
                Tag tag = new Tag();
                tag.populateFromCursor(db, cursor);
                pageTags.add(tag);
            }

        }
        catch (DatabaseException | NoSuchFieldException t)
        {
            Log.w(LOGTAG, "Failed to get page tag ", t);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return pageTags;
    }

    /**
     * Both fields are compared null-safely: two null font sizes match, but null against a value
     * does not. Example: font size 2 and orientation 1 against font size 2 and orientation 1
     * match; font size 2 against null does not. A null otherPage never matches.
     */
    public boolean isMatchingVariant(Page otherPage)
    {
        boolean match = true;

        if (otherPage == null)
        {
            match = false;
        }
        else if (fontSize == null ? otherPage.fontSize != null : !fontSize.equals(otherPage.fontSize))
        {
            match = false;
        }
        else if (orientation == null ? otherPage.orientation != null : !orientation.equals(otherPage.orientation))
        {
            match = false;
        }

        return match;
    }

    public Issue getIssue()
    {
        return issue;
    }

    public void setIssue(Issue issue)
    {
        this.issue = issue;
    }

    public Section getSection()
    {
        return section;
    }

    public void setSection(Section section)
    {
        this.section = section;
    }

    public static Page pageForIdentifier(SQLiteDatabase db, String pageIdentifier, boolean checkPrevious)
    {
        // The checkPrevious flag is ignored
        return pageForIdentifier(db, pageIdentifier);
    }

    /**
     * Returns null for a null identifier, for no matching row, or for any error, which is logged
     * rather than thrown.
     */
    public static Page pageForIdentifier(SQLiteDatabase db, String pageIdentifier)
    {
        if (pageIdentifier == null)
        {
            return null;
        }

        Page page = null;
        Cursor cursor = null;

        try
        {
            // LIMIT 1: if several rows share an identifier, the first one SQLite returns is used.
            String query = "SELECT * FROM Page WHERE identifier=? LIMIT 1";
            String[] args = new String[1];
            args[0] = pageIdentifier;

            cursor = db.rawQuery(query, args);

            if (cursor.moveToFirst())
            {
                page = new Page();
                page.populateFromCursor(db, cursor);
            }

        }
        catch (Throwable t)
        {
            Log.w(LOGTAG, "Error trying to find a page with identifier " + pageIdentifier, t);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return page;
    }

    /**
     * Returns an open cursor that the caller must close; issue._id must be set.
     */
    public static Cursor pagesForIssue(SQLiteDatabase db, Issue issue)
    {
        String query = "SELECT * FROM Page WHERE issue=?";
        String[] args = new String[1];
        args[0] = issue._id.toString();

        return db.rawQuery(query, args);
    }

    /**
     * Filters on the orientation's integer code, passed as text. The caller closes the returned
     * cursor.
     */
    public static Cursor pagesForIssue(SQLiteDatabase db, Issue issue, PageOrientation orientation)
    {
        String query = "SELECT * FROM Page WHERE issue=? AND orientation=?";
        String[] args = new String[2];
        args[0] = issue._id.toString();
        args[1] = orientation.getCode() + "";

        return db.rawQuery(query, args);
    }

    /**
     * The font size is bound as text, e.g. "2", next to the issue id and orientation code. The
     * caller closes the returned cursor.
     */
    public static Cursor pagesForIssue(SQLiteDatabase db, Issue issue, PageOrientation orientation,
            final int fontSize)
    {
        String query = "SELECT * FROM Page WHERE issue=? AND orientation=? AND fontSize=?";
        String[] args = new String[3];
        args[0] = issue._id.toString();
        args[1] = orientation.getCode() + "";
        args[2] = fontSize + "";

        return db.rawQuery(query, args);
    }

    /**
     * Checks the width of one page of the issue in that orientation. A width of 0 counts as
     * Android content; any other width is decided by ContentSize.isAndroidContent. No such page,
     * or any error, gives false.
     */
    public static boolean isAndroidContent(SQLiteDatabase db, Issue issue, PageOrientation orientation)
    {
        boolean returnValue = false;

        Cursor cursor = null;
        try
        {
            cursor
                    = db.rawQuery("SELECT width FROM Page WHERE issue=? AND orientation=? LIMIT 1", new String[]
                            { issue._id.toString(), "" + orientation.getCode() });
            if (cursor.moveToFirst())
            {
                int width = cursor.getInt(0);
                returnValue = width == 0 ? true : ContentSize.isAndroidContent(width);
            }
        }
        catch (Throwable t)
        {
            Log.w(LOGTAG, "Error trying to find a page width " + issue.identifier, t);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return returnValue;
    }

    /**
     * Inserts when _id is null and updates otherwise. clearBindings keeps values from an earlier
     * save on the shared statement from leaking into this one. The bind order below must match the
     * column order of both compiled statements.
     */
    @Override public Long save(SQLiteDatabase db) throws DatabaseException
    {
        SQLiteStatement statement;
        if (_id == null)
        {
            statement = getInsertStatement(db);
        }
        else
        {
            statement = getUpdateStatement(db);
        }

        statement.clearBindings();
        int index = 1;
        DbHelper.bindString(statement, index++, identifier);
        DbHelper.bindString(statement, index++, pageAbstract);
        DbHelper.bindString(statement, index++, fileUrl);
        DbHelper.bindInteger(statement, index++, fontSize);
        DbHelper.bindInteger(statement, index++, this.width);
        DbHelper.bindInteger(statement, index++, issuePosition);
        DbHelper.bindInteger(statement, index++, this.orientation);
        DbHelper.bindString(statement, index++, thumbnailImageUrl);
        DbHelper.bindActiveRecord(statement, index++, next);
        DbHelper.bindActiveRecord(statement, index++, previous);
        DbHelper.bindActiveRecord(statement, index++, issue);
        DbHelper.bindActiveRecord(statement, index++, section);
        DbHelper.bindString(statement, index++, stateData);
        DbHelper.bindInteger(statement, index++, height);
        DbHelper.bindBoolean(statement, index++, paged);
        DbHelper.bindBoolean(statement, index++, responsive);
        DbHelper.bindString(statement, index++, previewImageUrl);

        // For an update, _id fills the 18th placeholder, the WHERE clause. For an insert, _id
        // becomes the new row id, which SQLiteStatement.executeInsert reports as -1 when no row
        // was inserted.
        if (_id != null)
        {
            DbHelper.bindLong(statement, index++, _id);
            statement.execute();
        }
        else
        {
            _id = statement.executeInsert();
        }

        return _id;
    }

    /**
     * Reads each column by name. A null foreign key leaves the matching field as it was instead of
     * clearing it, so reusing an object can keep a stale link.
     */
    @Override public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException
    {
        this._id = DbHelper.longFromCursor(cursor, "_id");
        this.identifier = DbHelper.stringFromCursor(cursor, "identifier");
        this.pageAbstract = DbHelper.stringFromCursor(cursor, "pageAbstract");
        this.fileUrl = DbHelper.stringFromCursor(cursor, "fileUrl");
        this.fontSize = DbHelper.integerFromCursor(cursor, "fontSize");
        this.width = DbHelper.integerFromCursor(cursor, "width");
        this.issuePosition = DbHelper.integerFromCursor(cursor, "issuePosition");
        this.orientation = DbHelper.integerFromCursor(cursor, "orientation");
        this.thumbnailImageUrl = DbHelper.stringFromCursor(cursor, "thumbnailImageUrl");
        this.previewImageUrl = DbHelper.stringFromCursor(cursor, "previewImageUrl");
        this.height = DbHelper.integerFromCursor(cursor, "height");
        this.paged = DbHelper.booleanFromCursor(cursor, "paged");
        this.responsive = DbHelper.booleanFromCursor(cursor, "responsive");

        Long nextId = DbHelper.longFromCursor(cursor, "next");
        if (nextId != null)
        {
            // Each link becomes a new placeholder holding only the _id and marked lazy; callers
            // refresh it before reading other fields.
            this.next = new Page();
            this.next._id = nextId;
            this.next.setLazy(true);
        }

        Long previousId = DbHelper.longFromCursor(cursor, "previous");
        if (previousId != null)
        {
            this.previous = new Page();
            this.previous._id = previousId;
            this.previous.setLazy(true);
        }

        Long issueId = DbHelper.longFromCursor(cursor, "issue");
        if (issueId != null)
        {
            this.issue = new Issue();
            this.issue._id = issueId;
            this.issue.setLazy(true);
        }

        Long sectionId = DbHelper.longFromCursor(cursor, "section");
        if (sectionId != null)
        {
            this.section = new Section();
            this.section._id = sectionId;
            this.section.setLazy(true);
        }

        this.stateData = DbHelper.stringFromCursor(cursor, "stateData");

        handleOneToManyRelationships(db);
    }

    /**
     * Compiled once and kept in a static field shared by all pages. Later calls reuse it while
     * they pass the same database; another database gets its own statement.
     */
    public static SQLiteStatement getInsertStatement(SQLiteDatabase db)
    {
        if (insertStatement == null || insertDb != db)
        {
            insertDb = db;
            insertStatement = db.compileStatement("INSERT INTO Page "
                    + "(identifier, pageAbstract, fileUrl, fontSize, width, issuePosition, orientation, "
                    + "thumbnailImageUrl, next, previous, issue, section, stateData, height, paged, responsive, previewImageUrl) "
                    + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        }

        return insertStatement;
    }

    /**
     * Cached the same way as the insert statement. It has 18 placeholders, the last being _id.
     */
    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db)
    {
        if (updateStatement == null || updateDb != db)
        {
            updateDb = db;
            updateStatement = db.compileStatement("UPDATE Page SET identifier=?, pageAbstract=?, fileUrl=?, fontSize=?, "
                    + "width=?, issuePosition=?, orientation=?, thumbnailImageUrl=?, next=?, previous=?, "
                    + "issue=?, section=?, stateData=?, height=?, paged=?, responsive=?, previewImageUrl=? WHERE _id=?");
        }

        return updateStatement;
    }

    /**
     * Equality depends on the identifier alone, not on _id or any other field. A page without an
     * identifier equals only itself.
     */
    @Override public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof Page))
        {
            return false;
        }
        String pageIdentifier = this.getIdentifier();
        String otherPageIdentifier = ((Page) obj).getIdentifier();

        return pageIdentifier != null && pageIdentifier.equals(otherPageIdentifier);
    }

    /**
     * Consistent with equals: pages with the same identifier hash alike, and every page without an
     * identifier hashes to 0.
     */
    @Override public int hashCode()
    {
        return identifier == null ? 0 : identifier.hashCode();
    }

    /**
     * Saves every field, not just stateData, through the app's writable database; a page without
     * an _id is inserted as a new row. Any failure is logged and swallowed, so the caller is not
     * told.
     */
    public void saveState(String state)
    {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        this.stateData = state;
        try
        {
            this.save(db);
        }
        catch (Throwable t)
        {
            Log.w(LOGTAG, "Failed to save page state", t);
        }
    }

    /**
     * Each block runs when the old version is below its threshold. Example: upgrading from 20
     * applies the blocks for 21, 25, 28, 29 and 31 in that order and skips the one for 16.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        super.onUpgrade(db, oldVersion, newVersion);

        if (oldVersion < 16)
        {
            db.execSQL("ALTER TABLE Page ADD COLUMN stateData STRING");
        }

        if (oldVersion < 21)
        {
            db.execSQL("ALTER TABLE Page ADD COLUMN accelerated INTEGER");
        }

        if (oldVersion < 25)
        {
            db.execSQL("ALTER TABLE Page ADD COLUMN width INTEGER");
        }

        if (oldVersion < 28)
        {
            db.execSQL("ALTER TABLE Page ADD COLUMN height INTEGER");
            db.execSQL("ALTER TABLE Page ADD COLUMN paged Boolean");
        }

        if (oldVersion < 29)
        {
            db.execSQL("ALTER TABLE Page ADD COLUMN responsive Boolean");
        }

        // The column may already exist; a duplicate column error is ignored
        if (oldVersion < 31)
        {
            try
            {
                db.execSQL("ALTER TABLE Page ADD COLUMN previewImageUrl String");
            }
            catch (SQLException ex)
            {
                // Any other SQL error is rethrown and aborts the upgrade.
                if (!ex.getMessage().contains("duplicate column name"))
                {
                    throw ex;
                }
            }
        }
    }
}
