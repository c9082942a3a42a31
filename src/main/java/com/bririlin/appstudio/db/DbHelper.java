/*
 * Static converters between nullable Java values and SQLite. Every bind method except bindString
 * funnels through bindLong, so NULL binding is decided in only two places. Every read method first
 * asks the private index lookup, which folds a missing column and a SQL NULL into the same -1.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.mobileiq.android.db.ActiveRecord;

import java.util.Date;

/**
 * Binds values to compiled statements and reads them back from cursors. A null value binds NULL;
 * a NULL or missing column reads as null. Dates are epoch milliseconds, booleans 0/1, records
 * their _id.
 */
public class DbHelper {

    public static void bindString(SQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    public static void bindLong(SQLiteStatement statement, int index, Long value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindLong(index, value);
        }
    }

    public static void bindInteger(SQLiteStatement statement, int index, Integer value) {
        // Widening to long keeps the full int range, and null passes through unchanged so that
        // bindLong binds NULL.
        bindLong(statement, index, value == null ? null : value.longValue());
    }

    public static void bindBoolean(SQLiteStatement statement, int index, Boolean value) {
        // true binds 1 and false binds 0; booleanFromCursor reads any non-zero value back as true,
        // so a stored 5 also reads as true.
        bindLong(statement, index, value == null ? null : (value ? 1L : 0L));
    }

    public static void bindDate(SQLiteStatement statement, int index, Date value) {
        bindLong(statement, index, value == null ? null : value.getTime());
    }

    public static void bindActiveRecord(SQLiteStatement statement, int index, ActiveRecord value) {
        // Only the record's _id is stored, so reading the column back gives a Long, not the
        // record.
        bindLong(statement, index, value == null ? null : value._id);
    }

    private static int index(Cursor cursor, String column) {
        // getColumnIndex gives -1 for a column the cursor lacks; checking isNull here as well lets
        // every reader return null instead of whatever the typed getter yields for NULL.
        int index = cursor.getColumnIndex(column);
        return index >= 0 && !cursor.isNull(index) ? index : -1;
    }

    public static String stringFromCursor(Cursor cursor, String column) {
        int index = index(cursor, column);
        return index < 0 ? null : cursor.getString(index);
    }

    public static Integer integerFromCursor(Cursor cursor, String column) {
        int index = index(cursor, column);
        return index < 0 ? null : cursor.getInt(index);
    }

    public static Long longFromCursor(Cursor cursor, String column) {
        int index = index(cursor, column);
        return index < 0 ? null : cursor.getLong(index);
    }

    public static Boolean booleanFromCursor(Cursor cursor, String column) {
        int index = index(cursor, column);
        return index < 0 ? null : cursor.getInt(index) != 0;
    }

    public static Date dateFromCursor(Cursor cursor, String column) {
        int index = index(cursor, column);
        // The stored milliseconds become a Date, so 0 reads as the start of the epoch rather than
        // null; only a NULL or missing column gives null.
        return index < 0 ? null : new Date(cursor.getLong(index));
    }
}
