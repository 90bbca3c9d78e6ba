/*
 * Adds type and home_page_url to t_public_service. Existing rows read type 2, because an added NOT
 * NULL column takes its default.
 */
package io.rong.imkit.rcelib.db.migration;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

public class MigrationTo_V21 implements MigrationHelper {

  @Override
  public void onUpgrade(SQLiteDatabase database) {
    database.execSQL("ALTER TABLE t_public_service ADD COLUMN type INTEGER NOT NULL DEFAULT 2");
    database.execSQL(
        "ALTER TABLE t_public_service ADD COLUMN home_page_url VARCHAR(256) DEFAULT NULL");
  }
}
