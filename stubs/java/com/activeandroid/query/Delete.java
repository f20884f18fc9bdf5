/*
 * Stand-in for ActiveAndroid (com.activeandroid): a small working replacement written for this
 * project.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Start of a query that deletes rows: {@code new Delete().from(Type.class).where(...).execute()}
 * deletes the matching rows and returns them.
 */
public final class Delete {

    /**
     * @param type model class whose table is changed
     * @return the query over that table
     */
    public <T extends Model> From<T> from(Class<T> type) {
        // Running it returns the deleted rows, while ActiveAndroid returns null.
        return new From<>(type, true);
    }
}
