/*
 * Adds a nullable staff_no column to t_staff. It is left NULL for staff rows that already exist.
 */
package io.rong.imkit.rcelib.db.migration;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

class MigrationTo_V26 implements MigrationHelper {

  @Override
  public void onUpgrade(SQLiteDatabase database) {
    String sql = "ALTER TABLE t_staff ADD COLUMN staff_no VARCHAR(36) DEFAULT NULL";
    database.execSQL(sql);
  }
}
