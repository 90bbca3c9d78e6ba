/*
 * Upgrade to version 15 replaces t_company with a freshly built, empty table and records -1 as
 * COMPANY_VERSION in t_version.
 */
package io.rong.imkit.rcelib.db.migration;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

class MigrationTo_V15 implements MigrationHelper{
    /**
     * uid is unique per company; int_p1, int_p2 and vchar_p3 use the same names and types as the
     * columns version 13 added to t_staff and t_depart.
     */
    private static final String TABLE_COMPANY = "CREATE TABLE IF NOT EXISTS  t_company (\n"
            + "  `_id` INTEGER primary key autoincrement ,\n"
            + "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n"
            + "  `name` VARCHAR(64) NULL DEFAULT NULL ,\n"
            + "  `full_name` VARCHAR(64) NULL DEFAULT NULL ,\n"
            + "  `address` VARCHAR(128) NULL DEFAULT NULL ,\n"
            + "  `version` INTEGER NOT NULL DEFAULT 0, \n"
            + "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n"
            + "  `email` VARCHAR(64) NULL DEFAULT NULL,\n"
            + "  `phone` VARCHAR(16) NULL DEFAULT NULL ,\n"
            + "  `member_count` INTEGER  NOT NULL DEFAULT 0,\n"
            + "  `parent_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
            + "  `group_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
            + "  `group_manager_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
            + "  `level` INTEGER NULL DEFAULT NULL, \n"
            + "  `hidden` INTEGER NULL DEFAULT NULL, \n"
            + "  `int_p1` INTEGER NOT NULL DEFAULT 0 ,\n"
            + "  `int_p2` INTEGER NOT NULL DEFAULT 0 ,\n"
            + "  `vchar_p3` VARCHAR(36) NULL DEFAULT NULL, \n"
            + "  `type` INTEGER NOT NULL DEFAULT 0 \n"
            + "  );";

    @Override
    public void onUpgrade(SQLiteDatabase database) {
        // The drop must come first: with only CREATE TABLE IF NOT EXISTS, an older t_company would
        // be kept with its old columns. It also removes all company rows.
        database.execSQL("DROP TABLE IF EXISTS t_company");
        // INSERT OR REPLACE writes the -1 marker whether or not a COMPANY_VERSION row exists yet.
        database.execSQL("INSERT OR REPLACE INTO t_version (serviceType, version) VALUES('COMPANY_VERSION', -1)");
        database.execSQL(TABLE_COMPANY);
    }

}
