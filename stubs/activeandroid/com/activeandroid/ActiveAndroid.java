/*
 * Stand-in for the ActiveAndroid ORM, which no registry here serves: a small replacement with only
 * what this app calls. Rows are stored in Android's SQLite; each model's table is made from its
 * @Table and @Column annotations the first time the model is used.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {
    private static SQLiteDatabase database;
    private static final Set<Class<?>> createdTables = new HashSet<>();

    /**
     * Opens the application's database. Called again with a new Application, it opens that one.
     */
    public static synchronized void initialize(Context context) {
        database = new SQLiteOpenHelper(context.getApplicationContext(), "Application.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        createdTables.clear();
    }

    /**
     * The database, with the table of the given model made if it is not there yet.
     */
    public static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
        if (createdTables.add(type)) {
            for (String statement : Model.createStatements(type)) {
                database.execSQL(statement);
            }
        }
        return database;
    }
}
