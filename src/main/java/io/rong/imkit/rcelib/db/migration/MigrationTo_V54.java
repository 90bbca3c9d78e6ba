/*
 * Adds pinyin name columns to t_public_service_app, then fills them for existing rows from each
 * row's name via SearchUtils.
 */
package io.rong.imkit.rcelib.db.migration;

import android.database.Cursor;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.utils.SearchUtils;

public class MigrationTo_V54 implements MigrationHelper {
  @Override
  public void onUpgrade(SQLiteDatabase database) {
    database.execSQL(
        "ALTER TABLE t_public_service_app ADD COLUMN name_pinyin_initial VARCHAR(160) DEFAULT NULL");
    database.execSQL(
        "ALTER TABLE t_public_service_app ADD COLUMN name_pinyin_full VARCHAR(256) DEFAULT NULL");
    updatePinyin(database);
  }

  /**
   * Iterates every row, reading uid and name by positions 0 and 1 as listed in the SELECT. It then
   * updates the row with that uid using the two derived strings.
   */
  private void updatePinyin(SQLiteDatabase database) {
    String sql = "SELECT uid, name FROM t_public_service_app";
    Cursor cursor = database.rawQuery(sql, null);
    while (cursor.moveToNext()) {
      String id = cursor.getString(0);
      String name = cursor.getString(1);
      String initial = SearchUtils.initialSearchableString(name);
      String full = SearchUtils.fullSearchableString(name);
      // The SQL text is rebuilt on each pass but never changes. Values travel as bind arguments
      // rather than being concatenated into it.
      String updateSql =
          "UPDATE t_public_service_app SET name_pinyin_initial = ?, name_pinyin_full = ? WHERE uid = ?";
      database.execSQL(updateSql, new String[] {initial, full, id});
    }
    cursor.close();
  }
}
