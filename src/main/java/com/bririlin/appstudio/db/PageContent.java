/*
 * Maps a row of the PageContent link table, which ties one page to one content item and stores an
 * integer pageOfContent that Page.getPageForVariation passes on to Content, defaulting to 1. save
 * and populateFromCursor follow the same pattern as Page. Fields are bound in a fixed order into
 * statically cached insert or update statements, and page and content are read back as lazy
 * placeholders that hold only their _id. A static query lists the link rows for every page of one
 * issue in one orientation, using the app's readable database.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mobileiq.android.db.ActiveRecord;
import com.mobileiq.android.db.DatabaseException;
import com.mobileiq.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PageContent extends ActiveRecord
{
    @DbColumn
    public Integer pageOfContent;

    @DbColumn(cascadeDelete = true)
    public Page page;

    @DbColumn(cascadeDelete = true)
    public Content content;

    /**
     * Shared by all instances; insertDb and updateDb record the database each statement was
     * compiled for.
     */
    public static SQLiteStatement insertStatement;
    public static SQLiteStatement updateStatement;
    private static SQLiteDatabase insertDb, updateDb;

    public Integer getPageOfContent()
    {
        return this.pageOfContent;
    }

    public void setPageOfContent(Integer pageOfContent)
    {
        this.pageOfContent = pageOfContent;
    }

    public Page getPage()
    {
        return page;
    }

    public void setPage(Page page)
    {
        this.page = page;
    }

    public Content getContent()
    {
        return content;
    }

    public void setContent(Content content)
    {
        this.content = content;
    }

    /**
     * Inserts when _id is null and updates otherwise. The bind order pageOfContent, page, content
     * must match both statements; for an update, _id fills the fourth placeholder. After an
     * insert, _id holds the new row id.
     */
    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException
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

        // Clears values left on the shared statement by an earlier save.
        statement.clearBindings();
        int index = 1;
        DbHelper.bindInteger(statement, index++, pageOfContent);
        DbHelper.bindActiveRecord(statement, index++, page);
        DbHelper.bindActiveRecord(statement, index++, content);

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
     * A null page or content key leaves that field as it was. A non-null key makes a new
     * placeholder that has only its _id and is marked lazy, so callers must refresh it before
     * reading other fields.
     */
    @Override
    public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException
    {
        this._id = DbHelper.longFromCursor(cursor, "_id");
        this.pageOfContent = DbHelper.integerFromCursor(cursor, "pageOfContent");

        Long pageId = DbHelper.longFromCursor(cursor, "page");
        if (pageId != null)
        {
            this.page = new Page();
            this.page._id = pageId;
            this.page.setLazy(true);
        }

        Long contentId = DbHelper.longFromCursor(cursor, "content");
        if (contentId != null)
        {
            this.content = new Content();
            this.content._id = contentId;
            this.content.setLazy(true);
        }

    }

    /**
     * Compiled once into a static field. Later calls reuse it while they pass the same database;
     * another database gets its own statement.
     */
    public static SQLiteStatement getInsertStatement(SQLiteDatabase db)
    {
        if (insertStatement == null || insertDb != db)
        {
            insertDb = db;
            insertStatement = db.compileStatement(
                    "INSERT INTO PageContent (pageOfContent, page, content) VALUES (?,?,?)");
        }

        return insertStatement;
    }

    /**
     * Recompiled only when no statement exists yet or a different database is passed.
     */
    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db)
    {
        if (updateStatement == null || updateDb != db)
        {
            updateDb = db;
            updateStatement = db.compileStatement("UPDATE PageContent "
                    + "SET pageOfContent=?, page=?, content=? WHERE _id=?");
        }

        return updateStatement;
    }

    // Get all the page content for an Issue for a specific Page Orientation
    public static List<PageContent> getPageContentForIssueInOrientation(Issue issue, PageOrientation pageOrientation)
    {
        // Reads from the app's readable database, not from a database passed by the caller.
        AppStudioCore core = AppStudioCore.getInstance();
        SQLiteDatabase db = core.getReadableDatabase();
        List<PageContent> contentList = new ArrayList<PageContent>();

        PageContent pageContent;
        Cursor cursor = null;

        try
        {
            cursor = db.rawQuery("SELECT * FROM PageContent WHERE content IS NOT NULL", null);
            Log.e(TAG, "PC COUNT:" + cursor.getCount());
            cursor.close();
            // Joins PageContent to Page to filter by the issue's _id and the orientation's integer
            // code, both bound as text.
            cursor = db.rawQuery("SELECT pc.* FROM PageContent AS pc "
                    + "INNER JOIN Page AS p ON pc.page=p._id "
                    + "WHERE p.issue=? AND p.orientation=?", new String[]
                    { "" + issue._id, "" + pageOrientation.getCode() });

            while (cursor.moveToNext())
            {
                pageContent = new PageContent();
                pageContent.populateFromCursor(db, cursor);
                contentList.add(pageContent);
            }

        }
        catch (Throwable t)
        {
            Log.w(TAG, "Failed to get Content list", t);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return contentList;
    }

    @SuppressWarnings("hiding")
    private static final String TAG = "PageContent";
}
