/*
 * Adds call-log storage as two SQLite tables, created in sequence by onUpgrade with IF NOT EXISTS,
 * so an existing table is left as it is.
 */
package io.rong.imkit.rcelib.db.migration;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

class MigrationTo_V9 implements MigrationHelper {

    //通话记录
     private static final String TABLE_CALL_LOG = "CREATE TABLE IF NOT EXISTS t_call_log (\n" +
             "  `_id` INTEGER primary key autoincrement ,\n" +
             "  `uid` VARCHAR NOT NULL UNIQUE,\n" +
             "  `initiator` VARCHAR(36) DEFAULT NULL,\n" +
             "  `participant_ids` VARCHAR DEFAULT NULL,\n" +
             "  `participant_numbers` VARCHAR DEFAULT NULL,\n" +
             "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n" +
             "  `detail_id` INTEGER \n" +
             "  );";

    //通话记录详情
    private static final String TABLE_CALL_LOG_DETAIL =  "CREATE TABLE IF NOT EXISTS t_call_log_detail (\n" +
            "  `_id` INTEGER primary key autoincrement ,\n" +
            "  `uid` VARCHAR NOT NULL, \n" +
            "  `call_type`  INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `call_status`  INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `start_time` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `duration` INTEGER NOT NULL DEFAULT 0 \n" +
            "  );";

    /**
     * t_call_log allows one row per uid through its UNIQUE constraint, while t_call_log_detail has
     * no such constraint, so several detail rows can share a uid. AUTOINCREMENT on _id keeps
     * SQLite from reusing the id of a deleted row.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        db.execSQL(TABLE_CALL_LOG);
        db.execSQL(TABLE_CALL_LOG_DETAIL);
    }
}
