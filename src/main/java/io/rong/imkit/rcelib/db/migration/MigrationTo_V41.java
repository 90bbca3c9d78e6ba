/*
 * Adds a nullable job_tag column to t_staff. The table name is placed into the statement through
 * String.format.
 */
package io.rong.imkit.rcelib.db.migration;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

public class MigrationTo_V41 implements MigrationHelper {

  @Override
  public void onUpgrade(SQLiteDatabase database) {
    String sql =
        String.format("ALTER TABLE %s ADD COLUMN job_tag VARCHAR(200) DEFAULT NULL", "t_staff");
    database.execSQL(sql);
  }
}
