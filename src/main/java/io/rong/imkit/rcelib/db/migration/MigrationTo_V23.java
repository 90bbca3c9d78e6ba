/*
 * Adds pinyin search columns to t_robot, then fills them for existing rows. The column additions
 * must run before the backfill that writes into them.
 */
package io.rong.imkit.rcelib.db.migration;

import android.database.Cursor;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.rcelib.utils.SearchUtils;

public class MigrationTo_V23 implements MigrationHelper {
  @Override
  public void onUpgrade(SQLiteDatabase database) {
    database.execSQL("ALTER TABLE t_robot ADD COLUMN name_pinyin_initial VARCHAR(160) DEFAULT NULL");
    database.execSQL("ALTER TABLE t_robot ADD COLUMN name_pinyin_full VARCHAR(256) DEFAULT NULL");

    updatePinYin(database);
  }

  /**
   * Reads every robot's uid and name and derives the initial and full searchable forms through
   * SearchUtils. It then writes both back to the row with the same uid, one row at a time.
   */
  private void updatePinYin(SQLiteDatabase database) {
    Cursor cursor = database.rawQuery("select uid, name from t_robot", null);
    int uidIdx = cursor.getColumnIndex("uid");
    int nameIdx = cursor.getColumnIndex("name");
    String updateSql =
        "update t_robot set name_pinyin_initial = ?, name_pinyin_full = ? where uid = ? ";
    // The update is compiled once and rebound for each row. Each bindString call replaces the
    // previous row's value at indexes 1 to 3 before the next executeUpdateDelete.
    SQLiteStatement statement = database.compileStatement(updateSql);
    while (cursor.moveToNext()) {
      String name = cursor.getString(nameIdx);
      String nameInitial = SearchUtils.initialSearchableString(name);
      String nameFull = SearchUtils.fullSearchableString(name);
      statement.bindString(1, nameInitial);
      statement.bindString(2, nameFull);
      String uid = cursor.getString(uidIdx);
      statement.bindString(3, uid);
      statement.executeUpdateDelete();
    }
    // The cursor and the compiled statement are closed only after the loop has walked every row.
    cursor.close();
    statement.close();
  }
}
