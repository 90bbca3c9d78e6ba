/*
 * Upgrade to version 12 adds a state column to t_staff, defaulting to 0.
 */
package io.rong.imkit.rcelib.db.migration;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

class MigrationTo_V12 implements MigrationHelper {
    @Override
    public void onUpgrade(SQLiteDatabase database) {
        // A failure here, such as an existing column, is printed and swallowed, so the manager
        // still logs this step as done.
        try {
            database.execSQL("ALTER TABLE t_staff ADD COLUMN state INTEGER NOT NULL DEFAULT 0");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
