/*
 * Adds a nullable portrait_big_url column to t_staff. Rows that already exist read NULL for it
 * until written.
 */
package io.rong.imkit.rcelib.db.migration;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

class MigrationTo_V7 implements MigrationHelper {

  @Override
  public void onUpgrade(SQLiteDatabase database) {
    /**
     * staff
     */
    String staffAlterSql = "ALTER TABLE t_staff ADD COLUMN portrait_big_url VARCHAR(256) NULL DEFAULT NULL";
    database.execSQL(staffAlterSql);
  }
}
