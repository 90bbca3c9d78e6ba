/*
 * Upgrade to version 11 adds t_setting, a store holding one value and extra per setting_type.
 */
package io.rong.imkit.rcelib.db.migration;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

class MigrationTo_V11 implements MigrationHelper {
    /**
     * UNIQUE on setting_type rejects a second row of the same type; IF NOT EXISTS leaves an
     * existing table unchanged.
     */
    private static final String TABLE_SETTING = "CREATE TABLE IF NOT EXISTS t_setting (\n"
            + "  `_id` INTEGER primary key autoincrement ,\n"
            + "  `setting_type` VARCHAR(36) NOT NULL UNIQUE,\n"
            + "  `value` VARCHAR DEFAULT NULL,\n"
            + "  `extra` VARCHAR DEFAULT NULL \n"
            + "  );";

    @Override
    public void onUpgrade(SQLiteDatabase database) {
        database.execSQL(TABLE_SETTING);
    }
}
