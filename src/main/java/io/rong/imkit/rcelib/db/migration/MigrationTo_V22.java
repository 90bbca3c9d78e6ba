/*
 * Adds two permission columns to t_group. Rows already present read 7 for both, since the added
 * columns carry that default.
 */
package io.rong.imkit.rcelib.db.migration;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

public class MigrationTo_V22 implements MigrationHelper {

  @Override
  public void onUpgrade(SQLiteDatabase database) {
    database.execSQL(
        "ALTER TABLE t_group ADD COLUMN permission_invite_member INTEGER DEFAULT 7");
    database.execSQL(
        "ALTER TABLE t_group ADD COLUMN permission_publish_notice INTEGER DEFAULT 7");
  }
}
