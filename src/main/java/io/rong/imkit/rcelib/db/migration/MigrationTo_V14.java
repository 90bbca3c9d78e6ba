/*
 * Upgrade to version 14 rewrites the stored full pinyin of every t_staff and t_group row into
 * search form. Rows with an empty value are skipped. A value starting with $ is only lowercased,
 * and any other value goes through SearchUtils.fullSearchableString. Each table is read through a
 * cursor while one compiled UPDATE is rebound per row.
 */
package io.rong.imkit.rcelib.db.migration;

import android.database.Cursor;
import android.text.TextUtils;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.rcelib.utils.SearchUtils;

class MigrationTo_V14 implements MigrationHelper{

    @Override
    public void onUpgrade(SQLiteDatabase database) {
        Cursor staffCursor = database.rawQuery("SELECT _id, name_pinyin_full FROM t_staff", null);
        SQLiteStatement sqLiteStatement = database.compileStatement("UPDATE t_staff set name_pinyin_full = ? WHERE _id = ?");
        while (staffCursor.moveToNext()) {
            String fullPinYin = staffCursor.getString(1);
            // Example: "$Abc" is stored back as "$abc"; null or "" leaves the row untouched.
            if (!TextUtils.isEmpty(fullPinYin)) {
                fullPinYin = fullPinYin.startsWith("$") ? fullPinYin.toLowerCase() : SearchUtils.fullSearchableString(fullPinYin);
                // Clearing bindings first keeps values bound for the previous row from carrying
                // over.
                sqLiteStatement.clearBindings();
                sqLiteStatement.bindString(1, fullPinYin);
                sqLiteStatement.bindLong(2, staffCursor.getLong(0));
                sqLiteStatement.executeUpdateDelete();
            }
        }
        // The staff statement is closed before sqLiteStatement is reassigned, so the first
        // compiled statement is not left open.
        staffCursor.close();
        sqLiteStatement.close();
        // The group pass repeats the staff logic on pinyin_full.
        Cursor groupCursor = database.rawQuery("SELECT _id, pinyin_full FROM t_group", null);
        sqLiteStatement = database.compileStatement("UPDATE t_group set pinyin_full = ? WHERE _id = ?");
        while (groupCursor.moveToNext()) {
            String fullPinYin = groupCursor.getString(1);
            if (!TextUtils.isEmpty(fullPinYin)) {
                fullPinYin = fullPinYin.startsWith("$") ? fullPinYin.toLowerCase() : SearchUtils.fullSearchableString(fullPinYin);
                sqLiteStatement.clearBindings();
                sqLiteStatement.bindString(1, fullPinYin);
                sqLiteStatement.bindLong(2, groupCursor.getLong(0));
                sqLiteStatement.executeUpdateDelete();
            }
        }
        sqLiteStatement.close();
        groupCursor.close();
    }
}
