/*
 * Upgrade to version 19 adds name_pinyin_initial and name_pinyin_full to t_company and fills both
 * from each company's name through SearchUtils.
 */
package io.rong.imkit.rcelib.db.migration;

import android.database.Cursor;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.rcelib.utils.SearchUtils;

public class MigrationTo_V19 implements MigrationHelper {
    @Override
    public void onUpgrade(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE t_company ADD COLUMN name_pinyin_initial VARCHAR(160) DEFAULT NULL");
        database.execSQL("ALTER TABLE t_company ADD COLUMN name_pinyin_full VARCHAR(256) DEFAULT NULL");
        // The backfill must follow the ALTER statements, because its UPDATE names the new columns.
        updatePinYin(database);
    }

    /**
     * Uses the same pattern as the department pass in version 17: one cursor over all companies,
     * one compiled statement rebound per row, then both closed.
     */
    private void updatePinYin(SQLiteDatabase db) {
        Cursor departCursor = db.rawQuery("select _id, name from t_company", null);
        int idIndex = departCursor.getColumnIndex("_id");
        int nameIndex = departCursor.getColumnIndex("name");
        SQLiteStatement sqLiteStatement = db.compileStatement("update t_company set name_pinyin_initial = ?, name_pinyin_full = ? where _id = ? ");
        while (departCursor.moveToNext()) {
            // duty holds the company's name column here, not a staff duty.
            String duty = departCursor.getString(nameIndex);
            String initial = SearchUtils.initialSearchableString(duty);
            String full = SearchUtils.fullSearchableString(duty);

            sqLiteStatement.bindString(1, initial);
            sqLiteStatement.bindString(2, full);
            sqLiteStatement.bindLong(3, departCursor.getLong(idIndex));
            sqLiteStatement.executeUpdateDelete();
        }
        departCursor.close();
        sqLiteStatement.close();
    }
}
