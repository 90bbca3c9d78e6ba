/*
 * Adds is_both_friend to t_friends. Because it is NOT NULL with default 0, existing friend rows
 * read 0.
 */
package io.rong.imkit.rcelib.db.migration;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

class MigrationTo_V27 implements MigrationHelper {

  @Override
  public void onUpgrade(SQLiteDatabase database) {
    String alterSql = "ALTER TABLE t_friends ADD COLUMN is_both_friend INTEGER NOT NULL DEFAULT 0";
    database.execSQL(alterSql);
  }
}
