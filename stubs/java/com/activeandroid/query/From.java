/*
 * Stand-in for ActiveAndroid (com.activeandroid): a small working replacement written for this
 * project.
 */
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.List;

/**
 * A query over one model's table, made by {@link Select#from(Class)} or
 * {@link Delete#from(Class)}. The values of the where clause are bound to its '?' marks.
 *
 * @param <T> the model class
 */
public final class From<T extends Model> {

    private final Class<T> type;

    private final boolean delete;

    private String where;

    private Object[] whereArgs;

    private String orderBy;

    private Integer limit;

    From(Class<T> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    /**
     * @param where condition with '?' marks, e.g. {@code "name = ?"}
     * @param args  values of the marks, in order
     */
    public From<T> where(String where, Object... args) {
        // A second call replaces the condition here, while ActiveAndroid joins repeated conditions
        // with AND.
        this.where = where;
        this.whereArgs = args;
        return this;
    }

    /**
     * @param orderBy ordering, e.g. {@code "Id DESC"}
     */
    public From<T> orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Reads the selected rows; a {@link Delete} query deletes them, in one transaction.
     *
     * @return the selected (or deleted) rows as models, an empty list if none
     */
    public List<T> execute() {
        if (!delete) {
            return TableInfo.get(type).select(clauses(), whereArgs);
        }
        // Deletes row by row and returns the rows, while ActiveAndroid runs one DELETE statement
        // and returns null.
        ActiveAndroid.beginTransaction();
        try {
            final List<T> models = TableInfo.get(type).select(clauses(), whereArgs);
            for (T model : models) {
                model.delete();
            }
            ActiveAndroid.setTransactionSuccessful();
            return models;
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * @return the first selected row, or null if none
     */
    public T executeSingle() {
        // Only reads, even for a Delete query, where ActiveAndroid deletes the row it finds.
        final List<T> models = TableInfo.get(type).select(clauses(1), whereArgs);
        return models.isEmpty() ? null : models.get(0);
    }

    /**
     * @return true if the query selects at least one row
     */
    public boolean exists() {
        try (Cursor cursor = TableInfo.get(type).rawQuery("1", clauses(1), whereArgs)) {
            return cursor.moveToFirst();
        }
    }

    private String clauses() {
        return clauses(limit);
    }

    /**
     * @return the WHERE, ORDER BY and LIMIT clauses, with the given limit
     */
    private String clauses(Integer limit) {
        final StringBuilder clauses = new StringBuilder();
        if (where != null) {
            clauses.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            clauses.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            clauses.append(" LIMIT ").append(limit.intValue());
        }
        return clauses.toString();
    }
}
