/*
 * Adds pinyin name columns to t_public_service and backfills them from each row's name. The
 * columns are added first so the updates have targets.
 */
package io.rong.imkit.rcelib.db.migration;

import android.database.Cursor;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.utils.SearchUtils;

public class MigrationTo_V28 implements MigrationHelper {

  @Override
  public void onUpgrade(SQLiteDatabase database) {
    database.execSQL("ALTER TABLE t_public_service ADD COLUMN name_pinyin_initial VARCHAR(160) DEFAULT NULL");
    database.execSQL("ALTER TABLE t_public_service ADD COLUMN name_pinyin_full VARCHAR(256) DEFAULT NULL");
    updatePinyin(database);
  }

  /**
   * Rows are matched on _id, read from column position 0, rather than on uid. Each update passes
   * its values as bind arguments to execSQL instead of using a precompiled statement.
   */
  private void updatePinyin(SQLiteDatabase database) {
    String sql = "SELECT _id, name FROM t_public_service";
    Cursor cursor = database.rawQuery(sql, null);
    while (cursor.moveToNext()) {
      // _id is read as a string and bound as text. The INTEGER affinity of the key column lets it
      // compare as the matching number.
      String id = cursor.getString(0);
      String name = cursor.getString(1);
      String initial = SearchUtils.initialSearchableString(name);
      String full = SearchUtils.fullSearchableString(name);
      String updateSql =
          "UPDATE t_public_service SET name_pinyin_initial = ?, name_pinyin_full = ? WHERE _id = ?";
      database.execSQL(updateSql, new String[] {initial, full, id});
    }
    cursor.close();
  }
}
