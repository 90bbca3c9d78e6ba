/*
 * Reads and writes per-service version numbers in the t_version table, keyed by the name of a
 * ServiceType constant. The synchronous getVersion returns -1 when its arguments are null, no row
 * matches or the query fails. The asynchronous overload runs the same query inside a Runnable
 * posted to the given Handler and reports through callback.onSuccess, with -1 for every failure.
 * setVersion writes a row with INSERT OR REPLACE.
 */
package io.rong.imkit.rcelib.db;

import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteOpenHelper;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;

public class VersionHelper {

    /**
     * Each constant's name() is the stored key, so renaming a constant no longer finds its
     * existing row; the ordinal is not stored, so reordering is harmless.
     */
    public enum ServiceType {
        FAV_GROUP,
        STAR_STAFF,
        STAFF_ALIAS,
        CONVERSATION,
        DEPARTMENT,
        DEPARTMENT_MEMBER,
        STAFF,
        FRIEND,
        FRIEND_REQUEST,
        COMPANY_VERSION,
        PUBLIC_SERVICE,
        FAVORITES,//收藏
        EMOTION_THEME,
        EMOTION,
        LATER_DEAL_WITH,//稍后处理
        DAILY_TASK,//日常任务
        PENDANT
    }

    /**
     * Runs on the calling thread. Example: with no row for FRIEND the cursor has no first row, and
     * version keeps its initial -1.
     */
    public static long getVersion(SQLiteOpenHelper dbHelper, ServiceType serviceType) {
        if(dbHelper == null || serviceType == null) {
            return -1;
        }
        long version = -1;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if(db == null) {
                return -1;
            }
            String[] selectArgs = new String[]{serviceType.name()};
            if(selectArgs[0] == null || selectArgs[0].isEmpty()) {
                return -1;
            }
            cursor = db.rawQuery("SELECT version from " + "t_version" + " where " + "serviceType" + " = ? ", selectArgs);
            if(cursor != null && cursor.moveToFirst()) {
                // The column index is looked up by name in the result, and only the first matching
                // row is read.
                version = cursor.getLong(cursor.getColumnIndex("version"));
            }
        } catch (Exception e) {
            Log.e("VersionHelper", "Error getting version for serviceType: " + (serviceType != null ? serviceType.name() : "null"), e);
        } finally {
            // Closing in finally releases the cursor on every path, including when the query or
            // read throws.
            if(cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Log.e("VersionHelper", "Error closing cursor", e);
                }
            }

        }

        return version;
    }

    /**
     * Returns at once; the query and the callback both run on the thread of the handler's Looper.
     * A null callback makes this a no-op, and a null helper or type gets -1 without any query.
     * With a null handler the callback gets -1 right away on the caller's thread.
     */
    public static void getVersion(final SQLiteOpenHelper dbHelper,
                                 final ServiceType serviceType,
                                 Handler handler,
                                 final SimpleResultCallback<Long> callback) {
        if(dbHelper == null || serviceType == null || callback == null) {
            if(callback != null) {
                callback.onSuccess(-1L);
            }
            return;
        }

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Cursor cursor = null;
                    try {
                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                        if(db == null) {
                            callback.onSuccess(-1L);
                            return;
                        }
                        String[] selectArgs = new String[]{serviceType.name()};
                        if(selectArgs[0] == null || selectArgs[0].isEmpty()) {
                            callback.onSuccess(-1L);
                            return;
                        }
                        cursor = db.rawQuery("SELECT version from " + "t_version" + " where " + "serviceType" + " = ? ", selectArgs);
                        long version = -1;
                        if(cursor != null && cursor.moveToFirst()) {
                            version = cursor.getLong(cursor.getColumnIndex("version"));
                        }
                        callback.onSuccess(version);
                    } catch (Exception e) {
                        Log.e("VersionHelper", "Error getting version for serviceType: " + (serviceType != null ? serviceType.name() : "null"), e);
                        // Errors are delivered as -1 through onSuccess, so callers cannot tell an
                        // error from a missing row.
                        callback.onSuccess(-1L);
                    } finally {
                        if(cursor != null && !cursor.isClosed()) {
                            try {
                                cursor.close();
                            } catch (Exception e) {
                                Log.e("VersionHelper", "Error closing cursor", e);
                            }
                        }

                    }

                }
            });
        } else {
            callback.onSuccess(-1L);
        }
    }

    /**
     * Zero is treated as no version: nothing is written and any existing row stays. serviceType
     * must be non-null, since name() is called on it.
     */
    public static void setVersion(SQLiteOpenHelper dbHelper, ServiceType serviceType, long version) {
        if(version != 0L && dbHelper != null && dbHelper.getWritableDatabase() != null) {
            // INSERT OR REPLACE deletes and re-inserts only when the new row conflicts on a unique
            // or primary key, so keeping one row per serviceType depends on such a key in
            // t_version.
            SQLiteStatement insertStatement = dbHelper.getWritableDatabase().compileStatement("INSERT OR REPLACE INTO " + "t_version" + "(" + "serviceType" + ", " + "version" + ") VALUES(?, ?)");
            try {
                insertStatement.bindString(1, serviceType.name());
                insertStatement.bindLong(2, version);
                insertStatement.executeInsert();
            } finally {
                // The statement is closed in finally even if binding or the insert throws; the
                // exception still reaches the caller.
                insertStatement.close();
            }
        }
    }
}
