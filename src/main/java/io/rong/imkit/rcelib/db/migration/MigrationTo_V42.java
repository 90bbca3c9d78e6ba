/*
 * Adds job_tag_pinyin_initial and job_tag_pinyin_full to t_staff with no default, so both are NULL
 * on existing rows. The statements omit the optional COLUMN keyword, which SQLite accepts.
 */
package io.rong.imkit.rcelib.db.migration;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

public class MigrationTo_V42 implements MigrationHelper {

  @Override
  public void onUpgrade(SQLiteDatabase database) {
    String pinyinInitialSql =
        String.format("ALTER TABLE `%s` ADD `job_tag_pinyin_initial` VARCHAR(160)", "t_staff");
    database.execSQL(pinyinInitialSql);
    String pinyinFullSql =
        String.format("ALTER TABLE `%s` ADD `job_tag_pinyin_full` VARCHAR(256)", "t_staff");
    database.execSQL(pinyinFullSql);
  }
}
