/*
 * Adds a nullable supervisor_name column to t_staff. It is declared VARCHAR(16), a length SQLite
 * does not enforce.
 */
package io.rong.imkit.rcelib.db.migration;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

class MigrationTo_V6 implements MigrationHelper {

  @Override
  public void onUpgrade(SQLiteDatabase database) {
    /**
     * staff
     */
    String staffAlterSql = "ALTER TABLE t_staff ADD COLUMN supervisor_name VARCHAR(16) NULL DEFAULT NULL";
    database.execSQL(staffAlterSql);
  }
}
