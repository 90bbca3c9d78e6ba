/*
 * Upgrade to version 18 adds columns to t_depart_member and t_company, recreates
 * t_organization_member with the same layout as version 10, drops t_depart_member, and resets the
 * DEPARTMENT_MEMBER version to -1.
 */
package io.rong.imkit.rcelib.db.migration;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

class MigrationTo_V18 implements MigrationHelper{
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
        database.execSQL("ALTER TABLE t_depart_member ADD COLUMN path VARCHAR(128) NULL DEFAULT NULL");
        database.execSQL("ALTER TABLE t_depart_member ADD COLUMN depart_type TINYINT(4) NOT NULL DEFAULT 0");
        database.execSQL("ALTER TABLE t_company ADD COLUMN parent_id VARCHAR(36) DEFAULT NULL");
        // The drop before CREATE TABLE IF NOT EXISTS makes the table start empty even if it
        // already existed.
        database.execSQL("DROP TABLE IF EXISTS t_organization_member");
        database.execSQL(TABLE_ORGANIZATION_MEMBER);
        database.execSQL("DROP TABLE IF EXISTS t_depart_member");
        database.execSQL("ALTER TABLE t_company ADD COLUMN type INTEGER NOT NULL DEFAULT 0");
        // Unlike version 10, this is an UPDATE: it changes only an existing DEPARTMENT_MEMBER row
        // and adds none if that row is missing.
        database.execSQL("UPDATE t_version SET version = -1 where serviceType = 'DEPARTMENT_MEMBER'");
    }
}
