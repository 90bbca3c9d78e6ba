/*
 * Creates the public service table and its menu table, each keyed by a unique uid column. Both
 * statements use IF NOT EXISTS, so running this step where the tables already exist leaves them
 * unchanged.
 */
package io.rong.imkit.rcelib.db.migration;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

class MigrationTo_V20 implements MigrationHelper {

  /**
   * state and both timestamps default to 0. A row inserted without those fields still meets their
   * NOT NULL constraints.
   */
  private static final String TABLE_PUBLIC_SERVICE =
      "CREATE TABLE IF NOT EXISTS t_public_service (\n"
          + "  `_id` INTEGER primary key autoincrement ,\n"
          + "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n"
          + "  `name` VARCHAR(16) NULL DEFAULT NULL ,\n"
          + "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL, \n"
          + "  `description` VARCHAR DEFAULT NULL, \n"
          + "  `state` INTEGER NOT NULL DEFAULT 0, \n"
          + "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
          + "  `update_dt` INTEGER NOT NULL DEFAULT 0 \n"
          + "  );";
  /**
   * menu_enable and input_enable default to 1, so a menu row inserted with only its uid starts
   * with both flags set.
   */
  private static final String TABLE_PUBLIC_SERVICE_MENU =
      "CREATE TABLE IF NOT EXISTS t_public_service_menu (\n"
          + "  `_id` INTEGER primary key autoincrement ,\n"
          + "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n"
          + "  `menu` VARCHAR DEFAULT NULL, \n"
          + "  `menu_enable` TINYINT(2) NOT NULL DEFAULT 1, \n"
          + "  `input_enable` TINYINT(2) NOT NULL DEFAULT 1, \n"
          + "  `update_dt` INTEGER NOT NULL DEFAULT 0 \n"
          + "  );";

  @Override
  public void onUpgrade(SQLiteDatabase database) {
    database.execSQL(TABLE_PUBLIC_SERVICE);
    database.execSQL(TABLE_PUBLIC_SERVICE_MENU);
  }
}
