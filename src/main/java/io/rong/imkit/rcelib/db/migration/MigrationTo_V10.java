/*
 * Upgrade to version 10 rebuilds t_organization_member from scratch and records -1 as its
 * DEPARTMENT_MEMBER version in t_version.
 */
package io.rong.imkit.rcelib.db.migration;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

class MigrationTo_V10 implements MigrationHelper {
    /**
     * Each (parent_id, member_id) pair may appear once; SQLite treats NULL member_id values as
     * distinct, so several NULL members under one parent are allowed.
     */
    private static final String TABLE_ORGANIZATION_MEMBER = "CREATE TABLE IF NOT EXISTS t_organization_member (\n"
            + "  `_id` INTEGER primary key autoincrement,\n"
            + "  `parent_id` VARCHAR(36) NOT NULL,\n"
            + "  `parent_type` TINYINT(4) NOT NULL DEFAULT 0,\n"
            + "  `type` TINYINT(4) NOT NULL DEFAULT 0,\n"
            + "  `member_id` VARCHAR(36) NULL DEFAULT NULL,\n"
            + "  `dorder` INTEGER NULL DEFAULT 0,\n"
            + "  `path`  VARCHAR(128) NULL DEFAULT NULL ,\n"
            + "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
            + "  `update_dt` INTEGER NOT NULL DEFAULT 0, \n"
            + "    unique(parent_id, member_id)   );";

    @Override
    public void onUpgrade(SQLiteDatabase database) {
        // The drop discards all existing rows, so CREATE TABLE IF NOT EXISTS below always builds
        // this new layout.
        database.execSQL("DROP TABLE IF EXISTS t_organization_member");
        database.execSQL("INSERT OR REPLACE INTO t_version (serviceType, version) VALUES('DEPARTMENT_MEMBER', -1)");
        database.execSQL(TABLE_ORGANIZATION_MEMBER);
    }
}
