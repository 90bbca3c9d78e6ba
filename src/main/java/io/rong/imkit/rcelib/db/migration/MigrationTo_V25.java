/*
 * Adds a nullable saved_name column to t_pin_attachment. Rows already present read NULL for it.
 */
package io.rong.imkit.rcelib.db.migration;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

class MigrationTo_V25 implements MigrationHelper {

  @Override
  public void onUpgrade(SQLiteDatabase database) {
    String sql =
        "ALTER TABLE t_pin_attachment ADD COLUMN saved_name VARCHAR(1000) NULL DEFAULT NULL";
    database.execSQL(sql);
  }
}
