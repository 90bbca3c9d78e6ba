/*
 * Adds relation_type to t_organization_member. Existing member rows read 0, since the column is
 * NOT NULL with that default.
 */
package io.rong.imkit.rcelib.db.migration;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

public class MigrationTo_V29 implements MigrationHelper {

  @Override
  public void onUpgrade(SQLiteDatabase database) {
    database.execSQL(
        "ALTER TABLE t_organization_member ADD COLUMN relation_type INTEGER NOT NULL DEFAULT 0");
  }
}
