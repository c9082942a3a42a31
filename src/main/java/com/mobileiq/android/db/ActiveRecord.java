/*
 * Maps record classes to SQLite tables by reflection. columnFields collects each class's DbColumn
 * fields once and caches them; save writes them through ContentValues, and populateFromCursor
 * reads them back by field type. query and selectAll make records with newRecord, which needs a
 * no-argument constructor, then fill each from a row. Linked records load lazily: reading gives
 * them only an _id, and refresh or refreshIfLazy fetch their row later.
 */
package com.mobileiq.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A row of the table named after the record's simple class name. Every field marked with
 * DbColumn, inherited ones included, is a column of the same name. A Date is stored as epoch
 * milliseconds, a Boolean as 0/1 and another record as that row's _id.
 */
public abstract class ActiveRecord {
    /**
     * Shared by every record class and thread; two threads filling the same class at once at worst
     * build equal lists and the later put wins.
     */
    private static final Map<Class<?>, List<Field>> COLUMN_FIELDS = new ConcurrentHashMap<Class<?>, List<Field>>();

    /**
     * Null until the record is first inserted; save uses that null to choose insert over update.
     */
    public Long _id;

    /**
     * Set by populateFromCursor on linked records and cleared only by a successful refresh.
     */
    private boolean lazy;

    public Long getId() {
        return _id;
    }

    /**
     * A lazy record holds only its _id until it is refreshed.
     */
    public boolean isLazy() {
        return lazy;
    }

    public void setLazy(boolean lazy) {
        this.lazy = lazy;
    }

    public String getTableName() {
        return getClass().getSimpleName();
    }

    /**
     * The DbColumn fields of a record class, the superclass's first.
     */
    public static List<Field> columnFields(Class<?> recordClass) {
        List<Field> fields = COLUMN_FIELDS.get(recordClass);
        if (fields == null) {
            fields = new ArrayList<Field>();
            if (recordClass.getSuperclass() != null) {
                // Recursing first puts inherited columns before the class's own, so a
                // ResourceRecord subclass lists url, etag, lastModified and lastPolled ahead of
                // its own fields; Object's null superclass ends the recursion, and ActiveRecord
                // itself adds no columns.
                fields.addAll(columnFields(recordClass.getSuperclass()));
            }
            for (Field field : recordClass.getDeclaredFields()) {
                if (field.isAnnotationPresent(DbColumn.class)) {
                    // Lets save and populateFromCursor read and write the field even when it is
                    // not public.
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            COLUMN_FIELDS.put(recordClass, fields);
        }
        return fields;
    }

    public static <T extends ActiveRecord> T newRecord(Class<T> recordClass) throws DatabaseException {
        try {
            // Needs an accessible no-argument constructor; any failure, an abstract class
            // included, is wrapped in DatabaseException.
            return recordClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new DatabaseException("Cannot create a " + recordClass.getSimpleName(), e);
        }
    }

    /**
     * Loads the row with this record's _id. A missing row throws.
     */
    public void refresh(SQLiteDatabase db) throws DatabaseException, NoSuchFieldException {
        // A null _id becomes the text null, which matches no row, so the check below throws.
        Cursor cursor = db.query(getTableName(), null, "_id=?", new String[] { String.valueOf(_id) }, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                throw new DatabaseException("No " + getTableName() + " row with _id " + _id);
            }
            populateFromCursor(db, cursor);
            // Cleared only after a successful read, so a failed refresh leaves the record lazy for
            // another try.
            lazy = false;
        } finally {
            cursor.close();
        }
    }

    public void refreshIfLazy(SQLiteDatabase db) throws DatabaseException, NoSuchFieldException {
        if (lazy) {
            refresh(db);
        }
    }

    /**
     * The value a field keeps in its column.
     */
    private static Object columnValue(Object value) {
        // An unsaved linked record has a null _id and so stores NULL.
        if (value instanceof ActiveRecord) {
            return ((ActiveRecord) value)._id;
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        } else if (value instanceof Boolean) {
            // Becomes an Integer, which save then stores through the Number branch.
            return ((Boolean) value) ? 1 : 0;
        }
        return value;
    }

    /**
     * Inserts the record when it has no _id yet, else updates its row.
     */
    public Long save(SQLiteDatabase db) throws DatabaseException {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columnFields(getClass())) {
                Object value = columnValue(field.get(this));
                if (value == null) {
                    values.putNull(field.getName());
                } else if (value instanceof Number) {
                    // Every Number, converted Dates and Booleans included, is stored as a long;
                    // anything else is stored as its toString text.
                    values.put(field.getName(), ((Number) value).longValue());
                } else {
                    values.put(field.getName(), value.toString());
                }
            }
            if (_id == null) {
                // insertOrThrow raises SQLException instead of returning -1, and the new row id
                // becomes this record's _id.
                _id = db.insertOrThrow(getTableName(), null, values);
            } else {
                // An update matching no row, such as a deleted one, changes nothing and still
                // returns the old _id.
                db.update(getTableName(), values, "_id=?", new String[] { _id.toString() });
            }
        } catch (IllegalAccessException | SQLException e) {
            throw new DatabaseException("Failed to save " + getTableName(), e);
        }
        return _id;
    }

    /**
     * Reads the current row. A linked record becomes a lazy one that holds only its _id.
     */
    @SuppressWarnings("unchecked")
    public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
        int idIndex = cursor.getColumnIndex("_id");
        // A cursor without an _id column, for example a query with chosen columns, leaves _id
        // null.
        _id = idIndex < 0 || cursor.isNull(idIndex) ? null : cursor.getLong(idIndex);
        try {
            for (Field field : columnFields(getClass())) {
                int index = cursor.getColumnIndex(field.getName());
                Class<?> type = field.getType();
                Object value = null;
                // A missing column, an SQL NULL or a field type not listed below sets the field to
                // null, overwriting any earlier value.
                if (index >= 0 && !cursor.isNull(index)) {
                    if (type == String.class) {
                        value = cursor.getString(index);
                    } else if (type == Integer.class) {
                        value = cursor.getInt(index);
                    } else if (type == Long.class) {
                        value = cursor.getLong(index);
                    } else if (type == Boolean.class) {
                        value = cursor.getInt(index) != 0;
                    } else if (type == Date.class) {
                        value = new Date(cursor.getLong(index));
                    } else if (ActiveRecord.class.isAssignableFrom(type)) {
                        // The linked row is not read here; the new record carries only the stored
                        // _id until refreshIfLazy loads it, so one query does not walk a whole
                        // chain of links.
                        ActiveRecord record = newRecord((Class<? extends ActiveRecord>) type);
                        record._id = cursor.getLong(index);
                        record.setLazy(true);
                        value = record;
                    }
                }
                field.set(this, value);
            }
        } catch (IllegalAccessException e) {
            throw new DatabaseException("Failed to read " + getTableName(), e);
        }
        // Runs after every read, refresh included, so a subclass can load more once its columns
        // are set; the base does nothing.
        handleOneToManyRelationships(db);
    }

    /**
     * Called per existing table by MobileIQDatabaseHelper.onUpgrade on a fresh instance from
     * newRecord; the default changes nothing.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void handleOneToManyRelationships(SQLiteDatabase db) {
    }

    /**
     * Rows whose columns equal every non-null DbColumn field of this record.
     */
    public <T extends ActiveRecord> List<T> selectAll(SQLiteDatabase db) throws DatabaseException, NoSuchFieldException {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        for (Field column : columnFields(getClass())) {
            Object value;
            try {
                // getField finds public fields only; a column that is not public throws
                // NoSuchFieldException to the caller.
                value = getClass().getField(column.getName()).get(this);
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Failed to read " + column.getName(), e);
            }
            value = columnValue(value);
            // Null fields add no condition, and with all of them null the selection is null and
            // every row returns. With only url set, the selection is url=? with the url as its one
            // argument; a Date compares by its epoch milliseconds.
            if (value != null) {
                selection.append(selection.length() == 0 ? "" : " AND ").append(column.getName()).append("=?");
                args.add(value.toString());
            }
        }
        return query(db, null, selection.length() == 0 ? null : selection.toString(), args.toArray(new String[0]), null, null, null);
    }

    public <T extends ActiveRecord> T selectOne(SQLiteDatabase db) throws DatabaseException, NoSuchFieldException {
        List<T> rows = selectAll(db);
        // With no order given, the first row is whichever SQLite returns first; no match gives
        // null.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * A query on this record's table, each row read back through populateFromCursor.
     */
    @SuppressWarnings("unchecked")
    public <T extends ActiveRecord> List<T> query(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) throws DatabaseException, NoSuchFieldException {
        List<T> rows = new ArrayList<T>();
        Cursor cursor = null;
        try {
            cursor = db.query(getTableName(), columns, selection, selectionArgs, groupBy, having, orderBy);
            while (cursor.moveToNext()) {
                // Each row becomes a new instance of this record's runtime class, so query on a
                // subclass record returns that subclass.
                T row = (T) newRecord(getClass());
                row.populateFromCursor(db, cursor);
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new DatabaseException("Failed to query " + getTableName(), e);
        } finally {
            // cursor stays null when db.query itself throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return rows;
    }
}
