/*
 * Recomputes the pinyin search columns for every row of t_staff and then t_group, on one
 * background thread. Each table is first read completely into memory and its cursor closed. All of
 * that table's UPDATE statements then run inside one transaction. Pinyin text comes from
 * SearchUtils.initialSearchableString and fullSearchableString, and a null or empty name gives
 * empty strings.
 */
package io.rong.imkit.rcelib.update;

import android.database.Cursor;
import android.text.TextUtils;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.utils.SearchUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 更新数据库支持多音字搜索
 *
 */
public class PolyphoneSearchTask {
    /**
     * 更新多音字数据库
     *
     * @param db SQLiteDatabase
     */
    public static void execute(final SQLiteDatabase db) {
        // Both updates run one after the other on a single new thread. execute therefore returns
        // before any row is written and reports neither completion nor errors to the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If the staff update throws, the exception leaves run, and updateGroupTable is
                // never reached.
                updateStaffTable(db);
                updateGroupTable(db);
            }
        }).start();
    }

    /**
     * 更新数据库支持多音字搜索
     *
     * @param db SQLiteDatabase
     */
    private static void updateStaffTable(SQLiteDatabase db) {
        Cursor cursor = null;
        // Parameters are gathered first so the read cursor is closed before the UPDATE statements
        // touch the same table.
        List<List<String>> staffUpdateParamList = new ArrayList<>();
        try {
            cursor = db.rawQuery("SELECT _id, name, alias FROM t_staff", new String[0]);
            int userIdIndex = cursor.getColumnIndex("_id");
            int nameIndex = cursor.getColumnIndex("name");
            int aliasIndex = cursor.getColumnIndex("alias");
            while (cursor.moveToNext()) {
                List<String> paramList = new ArrayList<>();
                String name = cursor.getString(nameIndex);
                String pinyinInitial = "";
                String pinyinFull = "";
                // A null or empty name stores empty strings rather than null in both pinyin
                // columns.
                if (!TextUtils.isEmpty(name)) {
                    pinyinInitial = SearchUtils.initialSearchableString(name);
                    pinyinFull = SearchUtils.fullSearchableString(name);
                }
                String alias = cursor.getString(aliasIndex);
                String aliasPinyinInitial = "";
                String aliasPinyinFull = "";
                if (!TextUtils.isEmpty(alias)) {
                    aliasPinyinInitial = SearchUtils.initialSearchableString(alias);
                    aliasPinyinFull = SearchUtils.fullSearchableString(alias);
                }
                paramList.add(pinyinInitial);
                paramList.add(pinyinFull);
                paramList.add(aliasPinyinInitial);
                paramList.add(aliasPinyinFull);
                paramList.add(cursor.getString(userIdIndex));
                staffUpdateParamList.add(paramList);
            }
        } finally {
            // The cursor is closed even when reading throws; the exception then propagates and the
            // write phase below is skipped.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        try {
            // The whole batch runs in one transaction. If any execSQL throws,
            // setTransactionSuccessful is never called before endTransaction.
            db.beginTransaction();
            for (List<String> params : staffUpdateParamList) {
                db.execSQL("UPDATE t_staff SET name_pinyin_initial = ?, name_pinyin_full = ?, alias_pinyin_initial = ?, alias_pinyin_full = ? WHERE _id = ?", params.toArray());
            }
            db.setTransactionSuccessful();
        } finally {
            try {
                // Any exception from endTransaction is swallowed, so the method returns normally
                // afterwards.
                db.endTransaction();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * 更新多音字数据库
     *
     * @param db SQLiteDatabase
     */
    private static void updateGroupTable(SQLiteDatabase db) {
        Cursor cursor = null;
        List<List<String>> groupUpdateParamList = new ArrayList<>();
        try {
            cursor = db.rawQuery("SELECT _id, name FROM t_group", new String[0]);
            int groupIdIndex = cursor.getColumnIndex("_id");
            int groupNameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                List<String> paramList = new ArrayList<>();
                String name = cursor.getString(groupNameIndex);
                String pinyinInitial = "";
                String pinyinFull = "";
                if (!TextUtils.isEmpty(name)) {
                    pinyinInitial = SearchUtils.initialSearchableString(name);
                    pinyinFull = SearchUtils.fullSearchableString(name);
                }
                // These three values fill pinyin_initial, pinyin_full and the _id of the WHERE
                // clause, in that order.
                paramList.add(pinyinInitial);
                paramList.add(pinyinFull);
                paramList.add(cursor.getString(groupIdIndex));
                groupUpdateParamList.add(paramList);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        try {
            db.beginTransaction();
            for (List<String> params : groupUpdateParamList) {
                db.execSQL("UPDATE t_group SET pinyin_initial = ?, pinyin_full = ? WHERE _id = ?", params.toArray());
            }
            db.setTransactionSuccessful();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ignore) {
            }
        }
    }

}
