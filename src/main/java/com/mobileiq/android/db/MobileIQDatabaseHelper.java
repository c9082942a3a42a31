/*
 * Builds the schema from a list of record classes: each gets a table named after its simple class
 * name, with an autoincrement _id and one column per DbColumn field. Each cascade flag becomes an
 * AFTER DELETE trigger on the linked record's table. On upgrade it notes which tables already
 * existed, creates the missing ones, lets each existing record class migrate itself, and only then
 * adds triggers.
 */
package com.mobileiq.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes one table per record class from its DbColumn fields, with the cascades those fields ask
 * for kept by triggers.
 */
public class MobileIQDatabaseHelper extends SQLiteOpenHelper {
    private final List<Class<? extends ActiveRecord>> recordClasses;

    public MobileIQDatabaseHelper(Context context, String name, int version, List<Class<? extends ActiveRecord>> recordClasses) {
        super(context, name, null, version);
        this.recordClasses = recordClasses;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
        createTriggers(db);
    }

    /**
     * Tables missing from the older database are made whole; each table that was there gets its
     * record's upgrade steps.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        List<Class<? extends ActiveRecord>> existing = new ArrayList<Class<? extends ActiveRecord>>();
        for (Class<? extends ActiveRecord> recordClass : recordClasses) {
            // Checked before createTables, since afterwards every table exists and new ones could
            // no longer be told apart.
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { recordClass.getSimpleName() });
            if (c.moveToFirst()) {
                existing.add(recordClass);
            }
            c.close();
        }
        // IF NOT EXISTS leaves existing tables as they are; columns added to a class since then
        // are left to that record's onUpgrade.
        createTables(db);
        for (Class<? extends ActiveRecord> recordClass : existing) {
            try {
                ActiveRecord.newRecord(recordClass).onUpgrade(db, oldVersion, newVersion);
            } catch (DatabaseException e) {
                // Rethrown unchecked, since onUpgrade may not throw checked exceptions; the
                // upgrade then fails.
                throw new IllegalStateException(e);
            }
        }
        createTriggers(db);
    }

    protected void createTables(SQLiteDatabase db) {
        for (Class<? extends ActiveRecord> recordClass : recordClasses) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(recordClass.getSimpleName())
                    .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : ActiveRecord.columnFields(recordClass)) {
                // Strings map to TEXT and every other type, Dates, Booleans and linked records
                // included, to INTEGER, matching what save writes.
                sql.append(", ").append(field.getName()).append(field.getType() == String.class ? " TEXT" : " INTEGER");
            }
            db.execSQL(sql.append(")").toString());
        }
    }

    private void createTriggers(SQLiteDatabase db) {
        for (Class<? extends ActiveRecord> recordClass : recordClasses) {
            String table = recordClass.getSimpleName();
            for (Field field : ActiveRecord.columnFields(recordClass)) {
                DbColumn column = field.getAnnotation(DbColumn.class);
                if (column.cascadeDelete() || column.cascadeSetNull()) {
                    String action = column.cascadeDelete() ? "DELETE FROM " + table : "UPDATE " + table + " SET " + field.getName() + "=NULL";
                    // E.g. a field owner of type Person in table Car with cascadeDelete gives
                    // trigger Car_owner_cascade: after a Person row is deleted, DELETE FROM Car
                    // WHERE owner=OLD._id. With both flags set, cascadeDelete wins.
                    db.execSQL("CREATE TRIGGER IF NOT EXISTS " + table + "_" + field.getName() + "_cascade AFTER DELETE ON "
                            + field.getType().getSimpleName() + " BEGIN " + action + " WHERE " + field.getName() + "=OLD._id; END");
                }
            }
        }
    }
}
