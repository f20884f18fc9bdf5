/*
 * Stand-in for ActiveAndroid (com.activeandroid): a small working replacement written for this
 * project.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Start of a query that reads rows: {@code new Select().from(Type.class).where(...).execute()}.
 */
public final class Select {

    /**
     * @param type model class whose table is read
     * @return the query over that table
     */
    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type, false);
    }
}
