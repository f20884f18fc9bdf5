/*
 * Stand-in for ActiveAndroid (com.activeandroid): a small working replacement written for this
 * project.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry point: opens the application's database and runs transactions on it. The tables of the
 * models are created on their first use (see {@link TableInfo}).
 */
public final class ActiveAndroid {

    /**
     * Fixed here; ActiveAndroid reads the name and version from the AA_DB_NAME and AA_DB_VERSION
     * manifest meta-data.
     */
    private static final String DATABASE_NAME = "Application.db";

    private static final int DATABASE_VERSION = 1;

    private static volatile SQLiteOpenHelper openHelper;

    /**
     * Tables already created in the database opened by {@link #openHelper}.
     */
    private static final Set<String> createdTables = ConcurrentHashMap.newKeySet();

    private ActiveAndroid() {
    }

    /**
     * Opens the database of the given context. Calling it again (e.g. for a new application
     * instance) closes the database opened before and opens the one of the new context.
     *
     * @param context application context
     */
    public static synchronized void initialize(Context context) {
        // Reopens on a second call, whereas ActiveAndroid ignores calls once it is initialized.
        if (openHelper != null) {
            openHelper.close();
        }
        createdTables.clear();
        openHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            // Creates nothing, unlike ActiveAndroid, whose helper creates every model's table
            // here.
            @Override
            public void onCreate(SQLiteDatabase db) {
                // tables are created when their model is first used
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // there is only one version
            }
        };
    }

    /**
     * @return the open database
     * @throws IllegalStateException if {@link #initialize(Context)} has not been called
     */
    public static SQLiteDatabase getDatabase() {
        final SQLiteOpenHelper openHelper = ActiveAndroid.openHelper;
        if (openHelper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize has not been called");
        }
        return openHelper.getWritableDatabase();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    /**
     * Commits the transaction if it was marked successful, otherwise rolls it back.
     */
    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    /**
     * Creates the table of the given model in the open database unless it was already created.
     * No lock is held meanwhile (another thread may hold the database in a transaction); two
     * threads creating one table at once is harmless, as the statement skips an existing table.
     */
    static void createTable(TableInfo<?> tableInfo) {
        if (!createdTables.contains(tableInfo.getName())) {
            getDatabase().execSQL(tableInfo.getCreateSql());
            createdTables.add(tableInfo.getName());
        }
    }
}
