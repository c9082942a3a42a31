/*
 * Opens the main SQLite file, named from an optional suffix, and hands the base helper the record
 * classes along with the schema version. createTables then adds link and user-item tables that sit
 * outside the record list.
 */
package com.bririlin.appstudio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.billing.ProductDetail;
import com.mobileiq.android.db.ActiveRecord;
import com.mobileiq.android.db.MobileIQDatabaseHelper;

import java.util.Arrays;
import java.util.List;

/**
 * The main database: a table per record, and plain tables for the rows only SQL names.
 */
public class AppStudioDatabaseHelper extends MobileIQDatabaseHelper {
    public static final int DATABASE_VERSION = 32;

    private static final List<Class<? extends ActiveRecord>> RECORDS = Arrays.<Class<? extends ActiveRecord>>asList(
            ApplicationConfig.class, Issue.class, Section.class, Page.class, Content.class, PageContent.class,
            ContentsInfo.class, Tag.class, Subscription.class, ProductDetail.class);

    public AppStudioDatabaseHelper(Context context) {
        this(context, null);
    }

    /**
     * With a suffix the file is "appstudio_SUFFIX.db", else "appstudio.db".
     */
    public AppStudioDatabaseHelper(Context context, String fileSuffix) {
        // For example, suffix "2" gives appstudio_2.db, while a null suffix gives appstudio.db,
        // the file the one-argument constructor opens.
        super(context, fileSuffix == null ? "appstudio.db" : "appstudio_" + fileSuffix + ".db", DATABASE_VERSION, RECORDS);
    }

    @Override
    protected void createTables(SQLiteDatabase db) {
        // The base tables are created first; the extra tables below point at their rows only
        // through plain integer columns, with no foreign key constraints.
        super.createTables(db);
        // IF NOT EXISTS lets this run again on a database that already has these tables without
        // failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS ContentTags (_id INTEGER PRIMARY KEY AUTOINCREMENT, content INTEGER, tag INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS BookMarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, pageIdentifier TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS UserBookmark (_id INTEGER PRIMARY KEY AUTOINCREMENT, issue INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS UserNote (_id INTEGER PRIMARY KEY AUTOINCREMENT, issue INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS UserItemTags (_id INTEGER PRIMARY KEY AUTOINCREMENT, userBookmark INTEGER, userNote INTEGER)");
    }
}
