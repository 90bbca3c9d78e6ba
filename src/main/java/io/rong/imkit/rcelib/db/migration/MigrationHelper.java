/*
 * Contract for one versioned migration step, applied to the given database.
 */
package io.rong.imkit.rcelib.db.migration;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

interface MigrationHelper {
    void onUpgrade(SQLiteDatabase database);
}
