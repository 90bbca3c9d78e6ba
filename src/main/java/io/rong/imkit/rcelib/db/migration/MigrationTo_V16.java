/*
 * Upgrade to version 16 adds mute, verification and status flags to t_group and a mute_status flag
 * to t_group_member, then creates t_robot.
 */
package io.rong.imkit.rcelib.db.migration;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

class MigrationTo_V16 implements MigrationHelper{
    private static final String TABLE_ROBOT = "CREATE TABLE IF NOT EXISTS t_robot (\n"
            + "  `_id` INTEGER primary key autoincrement ,\n"
            + "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n"
            + "  `name` VARCHAR(16) NULL DEFAULT NULL ,\n"
            + "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n"
            + "  `user_type` INTEGER NOT NULL DEFAULT 0 \n"
            + "  );";

    @Override
    public void onUpgrade(SQLiteDatabase database) {
        // Each flag is NOT NULL with DEFAULT 0, which SQLite requires when adding a NOT NULL
        // column, so existing rows read 0.
        database.execSQL("ALTER TABLE t_group ADD COLUMN is_mute TINYINT(2) NOT NULL DEFAULT 0");
        database.execSQL("ALTER TABLE t_group ADD COLUMN is_verify TINYINT(2) NOT NULL DEFAULT 0");
        database.execSQL("ALTER TABLE t_group_member ADD COLUMN mute_status TINYINT(2) NOT NULL DEFAULT 0");
        database.execSQL("ALTER TABLE t_group ADD COLUMN group_status TINYINT(2) NOT NULL DEFAULT 0");
        database.execSQL(TABLE_ROBOT);
    }
}
