/*
 * Upgrade to version 13 adds executive_level and the columns int_p1, int_p2 and vchar_p3 to
 * t_staff, and the same three columns to t_depart.
 */
package io.rong.imkit.rcelib.db.migration;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

class MigrationTo_V13  implements MigrationHelper {
    @Override
    public void onUpgrade(SQLiteDatabase database) {
        // There is no try here: if one statement fails, the rest are skipped and the manager logs
        // the exception, while columns already added stay.
        database.execSQL("ALTER TABLE t_staff ADD COLUMN executive_level INTEGER NOT NULL DEFAULT 0");
        database.execSQL("ALTER TABLE t_staff ADD COLUMN int_p1 INTEGER NOT NULL DEFAULT 0");
        database.execSQL("ALTER TABLE t_staff ADD COLUMN int_p2 INTEGER NOT NULL DEFAULT 0");
        database.execSQL("ALTER TABLE t_staff ADD COLUMN vchar_p3 VARCHAR(36) NULL DEFAULT NULL");
        database.execSQL("ALTER TABLE t_depart ADD COLUMN int_p1 INTEGER NOT NULL DEFAULT 0");
        database.execSQL("ALTER TABLE t_depart ADD COLUMN int_p2 INTEGER NOT NULL DEFAULT 0");
        database.execSQL("ALTER TABLE t_depart ADD COLUMN vchar_p3 VARCHAR(36) NULL DEFAULT NULL");
    }

}
