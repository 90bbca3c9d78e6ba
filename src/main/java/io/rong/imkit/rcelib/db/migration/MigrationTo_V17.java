/*
 * Upgrade to version 17 creates t_search_record and t_deleted_user, adds pinyin search columns for
 * staff duty and department name plus an extra column on t_staff, and then fills the new pinyin
 * columns. PolyphoneSearchTask.execute runs after the columns are added and before the backfill.
 * updatePinYin reads each row's source text, derives initial and full searchable strings through
 * SearchUtils, and writes both back with one compiled UPDATE per table.
 */
package io.rong.imkit.rcelib.db.migration;

import android.database.Cursor;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.rcelib.update.PolyphoneSearchTask;
import io.rong.imkit.rcelib.utils.SearchUtils;

class MigrationTo_V17 implements MigrationHelper{
    /**
     * key_word is UNIQUE, so each search term can be stored at most once.
     */
    private static final String TABLE_SEARCH_HISTORY_RECORD = "CREATE TABLE IF NOT EXISTS t_search_record (\n"
            + "  'key_word' VARCHAR(256) UNIQUE,\n"
            + "  'create_time' INTEGER NOT NULL DEFAULT 0\n"
            + "  );";
    private static final String TABLE_DEL_USER= "CREATE TABLE IF NOT EXISTS t_deleted_user (\n"
            + "  `_id` INTEGER primary key autoincrement ,\n"
            + "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n"
            + "  `name` VARCHAR(16) NULL DEFAULT NULL ,\n"
            + "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL, \n"
            + "  `portrait_big_url` VARCHAR(256) NULL DEFAULT NULL \n"
            + "  );";

    @Override
    public void onUpgrade(SQLiteDatabase database) {
        database.execSQL(TABLE_SEARCH_HISTORY_RECORD);

        // These columns must exist before updatePinYin runs, because its UPDATE statements name
        // them.
        database.execSQL("ALTER TABLE t_staff ADD COLUMN duty_pinyin_initial VARCHAR(160) DEFAULT NULL");
        database.execSQL("ALTER TABLE t_staff ADD COLUMN duty_pinyin_full VARCHAR(256) DEFAULT NULL");

        database.execSQL("ALTER TABLE t_depart ADD COLUMN name_pinyin_initial VARCHAR(160) DEFAULT NULL");
        database.execSQL("ALTER TABLE t_depart ADD COLUMN name_pinyin_full VARCHAR(256) DEFAULT NULL");

        database.execSQL("ALTER TABLE t_staff ADD COLUMN extra TEXT NULL DEFAULT NULL");

        // Receives the same database handle partway through the upgrade, after the pinyin columns
        // are added and before t_deleted_user is created.
        PolyphoneSearchTask.execute(database);

        database.execSQL(TABLE_DEL_USER);
        updatePinYin(database);
    }

    /**
     * Backfills duty_pinyin_initial and duty_pinyin_full for every staff row and
     * name_pinyin_initial and name_pinyin_full for every department row; unlike version 14, rows
     * with empty text are not skipped.
     */
    private void updatePinYin(SQLiteDatabase db) {
        Cursor staffCursor = db.rawQuery("select _id, duty from t_staff", null);
        // Column indexes are looked up by name once, before the loop, instead of relying on the
        // SELECT order.
        int idIndex = staffCursor.getColumnIndex("_id");
        int dutyIndex = staffCursor.getColumnIndex("duty");
        SQLiteStatement sqLiteStatement = db.compileStatement("update t_staff set duty_pinyin_initial = ?, duty_pinyin_full = ? where _id = ? ");
        while (staffCursor.moveToNext()) {
            String duty = staffCursor.getString(dutyIndex);
            String initial = SearchUtils.initialSearchableString(duty);
            String full = SearchUtils.fullSearchableString(duty);

            // No clearBindings is needed because all three parameters are rebound on every row.
            sqLiteStatement.bindString(1, initial);
            sqLiteStatement.bindString(2, full);
            sqLiteStatement.bindLong(3, staffCursor.getLong(idIndex));
            sqLiteStatement.executeUpdateDelete();
        }
        // The staff cursor and statement are closed before the department pass opens its own.
        staffCursor.close();
        sqLiteStatement.close();

        // Applies the same backfill to department names.
        Cursor departCursor = db.rawQuery("select _id, name from t_depart", null);
        int idIndex2 = departCursor.getColumnIndex("_id");
        int nameIndex = departCursor.getColumnIndex("name");
        SQLiteStatement sqLiteStatement2 = db.compileStatement("update t_depart set name_pinyin_initial = ?, name_pinyin_full = ? where _id = ? ");
        while (departCursor.moveToNext()) {
            String name = departCursor.getString(nameIndex);
            String initial = SearchUtils.initialSearchableString(name);
            String full = SearchUtils.fullSearchableString(name);

            sqLiteStatement2.bindString(1, initial);
            sqLiteStatement2.bindString(2, full);
            sqLiteStatement2.bindLong(3, departCursor.getLong(idIndex2));
            sqLiteStatement2.executeUpdateDelete();
        }
        departCursor.close();
        sqLiteStatement2.close();
    }
}
