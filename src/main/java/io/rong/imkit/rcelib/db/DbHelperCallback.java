/*
 * Declares four hooks: failed database open, schema creation, version upgrade on the adapter
 * database type, and password lookup.
 */
package io.rong.imkit.rcelib.db;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

public interface DbHelperCallback {
    // when open a db error
    void onDatabaseOpenFailed();


    void onCreate(SQLiteDatabase db);

    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    String onQueryPassword();

}
