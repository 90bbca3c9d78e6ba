/*
 * Gives t_staff a user_type column, then creates the friend request and friends tables. The two
 * CREATE statements use IF NOT EXISTS, leaving any table that already exists as it is.
 */
package io.rong.imkit.rcelib.db.migration;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

class MigrationTo_V5 implements MigrationHelper {

  /**
   * Each request row is unique per uid. state and read_state default to 0, as do both timestamps.
   */
  private static final String TABLE_FRIEND_REQUEST = "CREATE TABLE IF NOT EXISTS t_friend_request(\n"
      + "  `_id` INTEGER primary key autoincrement ,\n"
      + "  `uid` VARCHAR(36) NOT NULL UNIQUE, \n"
      + "  `requestId` VARCHAR(36) NULL DEFAULT NULL,\n"
      + "  `content` VARCHAR(128) NULL DEFAULT NULL,\n"
      + "  `state` INTEGER NOT NULL DEFAULT 0, \n"
      + "  `read_state` INTEGER NOT NULL DEFAULT 0, \n"
      + "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
      + "  `update_dt` INTEGER NOT NULL DEFAULT 0 \n"
      + "   );";
  /**
   * forder is nullable but defaults to 0, so rows inserted without it get 0 rather than NULL.
   */
  private static final String TABLE_FRIENDS = "CREATE TABLE IF NOT EXISTS t_friends(\n"
      + "  `_id` INTEGER primary key autoincrement ,\n"
      + "   `uid` VARCHAR(36) NOT NULL UNIQUE, \n"
      + "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
      + "  `update_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
      + "  `forder` INTEGER NULL DEFAULT 0 "
      + "   );";
  @Override
  public void onUpgrade(SQLiteDatabase database) {
    /**
     * staff
     */
    String staffAlterSql = "ALTER TABLE t_staff ADD COLUMN user_type INTEGER NOT NULL DEFAULT 0";
    // Existing staff rows read user_type 0, because the added NOT NULL column takes its default.
    database.execSQL(staffAlterSql);
    /**
     * t_friend_request
     */
    database.execSQL(TABLE_FRIEND_REQUEST);
    /**
     * t_friends
     */
    database.execSQL(TABLE_FRIENDS);
  }
}
