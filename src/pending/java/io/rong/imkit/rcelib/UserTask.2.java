package io.rong.imkit.rcelib;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.sentry.SentryReportUtil;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.FavContactInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.internal.InternalFavContactListInfo;
import io.rong.imkit.rcelib.db.VersionHelper;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Starred contacts and executive ids, read from and written to the local database. Reads are
 * posted to the dispatcher's work handler, and results come back through callbacks.
 */
public class UserTask extends ITask {
    /**
     * Return true to keep the staff entry in the starred list.
     */
    public interface Filter {
        boolean filter( StaffInfo staffInfo);
    }


    /**
     * Lazily built cache of executive staff ids, kept sorted by TreeSet and excluding friends.
     */
    private TreeSet<String> executiveIdSet;

    private long starContactVersion;

    public void getStarContactListFromServer(final long version,
                                             final Callback<Boolean> callback) {
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG,
                    "getStarContactListFromServer taskDispatcher or db is not init", true);
            return;
        }

        Map<String, String> params = new HashMap<>();
        // The last known version is sent as a decimal string.
        params.put("version", version + "");
        taskDispatcher.getHttpClientHelper().get("/userrelation/starcontacts", params,
                new Callback<InternalFavContactListInfo>() {
                    @Override
                    public void onSuccess(InternalFavContactListInfo resultInfo) {
                        if (resultInfo != null) {
                            // The version is taken from the response even when getData() is null,
                            // and it is persisted only after the rows are saved.
                            starContactVersion = resultInfo.getVersion();
                            if (resultInfo.getData() != null) {
                                saveStarContactListToDB(resultInfo.getData());
                            }
                            VersionHelper.setVersion(taskDispatcher.getDbHelper(),
                                    VersionHelper.ServiceType.STAR_STAFF, starContactVersion);
                        }

                        if (callback != null) {
                            // Success is reported as true even when the response body is null and
                            // nothing was stored.
                            callback.onSuccess(true);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        if (callback != null) {

                            callback.onFail(errorCode);
                        }
                    }
                });
    }

    public void getStarContactList(
            final SimpleResultCallback<List<StaffInfo>> callback) {
        if (taskDispatcher == null || taskDispatcher.getWorkHandler() == null) {
            SLog.e("Teams-Log", TAG, "getStarContactList taskDispatcher is not init", true);
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // The database read runs on the work handler, not the caller's thread.
                List<StaffInfo> list = getStarContactListFromDB(null);
                if (callback != null) {

                    callback.onSuccess(list);
                }
            }
        });
    }

    public void getStarContactList(
            final SimpleResultCallback<List<StaffInfo>> callback,
            final Filter filter) {
        if (taskDispatcher == null || taskDispatcher.getWorkHandler() == null) {
            SLog.e("Teams-Log", TAG, "getStarContactList taskDispatcher is not init", true);
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<StaffInfo> list = getStarContactListFromDB(filter);
                if (callback != null) {

                    callback.onSuccess(list);
                }
            }
        });
    }

    public void isStarContact(final String uid, final BooleanResultCallback callback) {
        if (taskDispatcher == null || taskDispatcher.getWorkHandler() == null) {
            SLog.e("Teams-Log", TAG, "isStarContact db is not init");
            return;
        }

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
                boolean isStar = false;
                Cursor c = null;
                try {
                    String sql = "SELECT * FROM t_fav_contact WHERE contact_id = ?;";
                    c = db.rawQuery(sql, new String[]{uid});
                    // Any matching row counts as starred. A failed query leaves isStar false, and
                    // the callback still runs.
                    if (c != null && c.getCount() > 0) {
                        isStar = true;
                    }
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error in isStarContact", e);
                } finally {
                    if (c != null && !c.isClosed()) {
                        try {
                            c.close();
                        } catch (Exception e) {
                            SLog.e("Teams-Log", TAG, "Error closing cursor in isStarContact", e);
                        }
                    }
                }
                if (callback != null) {
                    callback.onSuccess(isStar);
                }
            }
        });
    }

    public void getStarContact(final String contact,
                               final SimpleResultCallback<StaffInfo> callback) {
        if (taskDispatcher == null) {
            return;
        }
        // Empty input throws on the caller's thread, before anything is posted.
        if (TextUtils.isEmpty(contact)) {
            throw new IllegalArgumentException("contact : " + contact);
        }

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                StaffInfo result = getStarContactFromDB(contact);
                if (callback != null) {

                    callback.onSuccess(result);
                }
            }
        });
    }

    private StaffInfo getStarContactFromDB(String uid) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getStarContactFromDB taskDispatcher or db is not init", true);
            return null;
        }

        StaffInfo result = null;
        Cursor cursor = null;
        try {
            // The WHERE on t_fav_contact means a row is found only when the uid is both starred
            // and present in t_staff. Otherwise null is returned.
            cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                    "SELECT t_staff.uid,\n"
                            + "       t_staff.email,\n"
                            + "       t_staff.name,\n"
                            + "       t_staff.mobile,\n"
                            + "       t_staff.tel,\n"
                            + "       t_staff.portrait_url,\n"
                            + "       t_staff.depart_id,\n"
                            + "       t_staff.duty,\n"
                            + "       t_depart.name,\n"
                            + "       t_staff.alias\n"
                            + "FROM t_staff\n"
                            + "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n"
                            + "LEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id\n"
                            + "WHERE t_fav_contact.contact_id = ? ",

                    new String[]{uid});

            // Only the first row is read, and column indexes follow the SELECT order.
            if (cursor != null && cursor.moveToFirst()) {
                result = new StaffInfo();
                result.setId(cursor.getString(0));
                result.setEmail(cursor.getString(1));
                result.setName(cursor.getString(2));
                result.setMobile(cursor.getString(3));
                result.setTel(cursor.getString(4));
                result.setPortraitUrl(cursor.getString(5));
                result.setDepartmentId(cursor.getString(6));
                result.setDuty(cursor.getString(7));
                result.setDepartmentName(cursor.getString(8));
                result.setAlias(cursor.getString(9));
            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "Error in getStarContactFromDB", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in getStarContactFromDB", e);
                }
            }
        }
        return result;
    }


    private List<StaffInfo> getStarContactListFromDB(Filter filter) {
        // The result is never null. It stays empty when the database is unavailable or the query
        // throws.
        List<StaffInfo> result = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getStarContactListFromDB taskDispatcher or db is not init", true);
            return result;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return result;
        }
        Cursor cursor = null;
        try {
            // Newest starred first, by update_dt. Starred ids with no t_staff row are dropped,
            // because the outer rows come from t_staff.
            cursor = db.rawQuery("SELECT t_staff.uid,\n"
                    + "       t_staff.email,\n"
                    + "       t_staff.name,\n"
                    + "       t_staff.mobile,\n"
                    + "       t_staff.tel,\n"
                    + "       t_staff.portrait_url,\n"
                    + "       t_staff.depart_id,\n"
                    + "       t_staff.duty,\n"
                    + "       t_depart.name,\n"
                    + "       t_depart.depart_path, \n"
                    + "       t_staff.alias,\n"
                    + "       t_staff.executive_level,\n"
                    + "       t_staff.user_type\n"
                    + "FROM t_staff\n"
                    + "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n"
                    + "LEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id\n"
                    + "WHERE t_staff.uid IN\n"
                    + "    ( SELECT t_fav_contact.contact_id FROM t_fav_contact )\n"
                    + "ORDER BY t_fav_contact.update_dt DESC", new String[]{});

            if (cursor != null) {
                StaffInfo staffInfo = null;
                while (cursor.moveToNext()) {
                    staffInfo = new StaffInfo();
                    staffInfo.setId(cursor.getString(0));
                    staffInfo.setEmail(cursor.getString(1));
                    staffInfo.setName(cursor.getString(2));
                    staffInfo.setMobile(cursor.getString(3));
                    staffInfo.setTel(cursor.getString(4));
                    staffInfo.setPortraitUrl(cursor.getString(5));
                    staffInfo.setDepartmentId(cursor.getString(6));
                    staffInfo.setDuty(cursor.getString(7));
                    staffInfo.setDepartmentName(cursor.getString(8));
                    staffInfo.setDepartPath(cursor.getString(9));
                    staffInfo.setAlias(cursor.getString(10));
                    // Only executive_level exactly 1 counts as executive.
                    staffInfo.setExecutive(cursor.getInt(11) == 1);
                    staffInfo.setUserType(UserType.valueOf(cursor.getInt(12)));

                    // A null filter keeps every row; otherwise a row is kept only when filter
                    // returns true.
                    if (filter == null || (filter != null && filter.filter(staffInfo))) {
                        result.add(staffInfo);
                    }
                }
            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "Error in getStarContactListFromDB", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in getStarContactListFromDB", e);
                }
            }
        }
        return result;
    }

    private void saveStarContactListToDB(List<FavContactInfo> list) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveStarContactListToDB taskDispatcher or db is not init",
                    true);
            return;
        }
        try {
            List<String> contacts = new ArrayList<>();
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) {
                return;
            }
            // The upsert runs in its own transaction and commits before the delete, so new rows
            // are in place before stale ones are removed.
            db.beginTransaction();
            SQLiteStatement statement = db.compileStatement(
                    "INSERT OR REPLACE INTO t_fav_contact (contact_id, create_dt, update_dt) VALUES (?, ?, ?)");
            // INSERT OR REPLACE lets a contact that is already stored get its dates overwritten
            // rather than duplicated.
            for (FavContactInfo info : list) {
                contacts.add(info.getId());
                statement.clearBindings();
                statement.bindString(1, info.getId());
                statement.bindLong(2, info.getCreate_dt());
                statement.bindLong(3, info.getUpdate_dt());
                statement.executeInsert();
            }
            statement.close();
            db.setTransactionSuccessful();
            db.endTransaction();

            String sql = "";
            // Rows whose contact_id is not in the server list are deleted, so the table ends up
            // holding exactly the server's set. For example, ids a and b produce "DELETE FROM
            // t_fav_contact WHERE contact_id NOT IN ('a', 'b')".
            if (contacts.size() > 0) {
                sql = "DELETE FROM t_fav_contact WHERE contact_id NOT IN (";
                for (int i = 0; i < contacts.size(); i++) {
                    // quotes are doubled so the id stays a single SQL string literal
                    String id = String.valueOf(contacts.get(i)).replace("'", "''");
                    if (i == contacts.size() - 1) {
                        sql += "'" + id + "')";
                    } else {
                        sql += "'" + id + "', ";
                    }
                }
            } else {
                // An empty server list clears every starred contact instead of building an empty
                // NOT IN list.
                sql = "DELETE FROM t_fav_contact";
            }

            db.beginTransaction();
            db.execSQL(sql);
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (SQLException e) {
            SentryReportUtil.getInstance().reportException(e);
        }
    }

    public void getAllExecutiveIds(final SimpleResultCallback<TreeSet<String>> callback) {
        // The executive ids are read from the database only on the first call, on the work
        // handler. Later calls get the cached set synchronously on the caller's thread. If the
        // dispatcher or handler is missing before the cache exists, the callback receives null.
        if (taskDispatcher != null && taskDispatcher.getWorkHandler() != null && executiveIdSet == null) {
            taskDispatcher.getWorkHandler().post(new Runnable() {
                @Override
                public void run() {
                    getAllExecutiveIdsFromDb();
                    callback.onSuccess(executiveIdSet);
                }
            });
        } else {
            callback.onSuccess(executiveIdSet);
        }
    }

    /**
     * The set is created before the dispatcher check, so a call made before init caches an empty
     * set. Later calls then return that empty set until clearExecutiveIds resets it.
     */
    public TreeSet<String> getAllExecutiveIdsFromDb() {
        if (executiveIdSet == null) {
            executiveIdSet = new TreeSet<>();
            if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
                SLog.e("Teams-Log", TAG, "getAllExecutiveIdsFromDb taskDispatcher or db is not init", true);
                return executiveIdSet;
            }
            Cursor cursor = null;
            try {
                cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                        "SELECT uid FROM t_staff WHERE executive_level = 1", null);
                // Executives who are already in the friend list are left out of the set.
                List<String> allFriendIdList = FriendTask.getInstance().getFriendIdList();
                while (cursor.moveToNext()) {
                    String staffId = cursor.getString(0);
                    if (allFriendIdList != null && allFriendIdList.contains(staffId)) {
                        continue;
                    }
                    executiveIdSet.add(staffId);
                }
            } catch (Exception e) {
                SLog.e("Teams-Log", TAG, "getAllExecutiveIdsFromDb : " + e.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        SLog.e("Teams-Log", TAG, "Error closing cursor in getAllExecutiveIdsFromDb", e);
                    }
                }
            }
        }
        return executiveIdSet;
    }

    /**
     * Removes a single id from the cached set. Returns false when the cache has not been built yet
     * or the id is absent.
     */
    public boolean refreshExecutiveIds(String removeId) {
        if (executiveIdSet != null) {
            return executiveIdSet.remove(removeId);
        }
        return false;
    }

    /**
     * Setting the field to null, not just clearing it, makes the next getAllExecutiveIds query the
     * database again.
     */
    private void clearExecutiveIds() {
        if (executiveIdSet != null) {
            executiveIdSet.clear();
            executiveIdSet = null;
        }
    }

}
