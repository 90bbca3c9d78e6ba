package io.rong.imkit.rcelib;
import android.database.Cursor;
import android.text.TextUtils;
import cn.rongcloud.common.bean.PendantsListBean;
import cn.rongcloud.common.util.log.SLog;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.StaffAliasInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.internal.InternalUpdateResultInfo;
import io.rong.imkit.model.response.JobTagListRepo;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserTask extends ITask {

    /**
     * Reads the t_deleted_user table. Returns null when the dispatcher or db is missing, staffId
     * is null, no row matches, or the query throws.
     */
    public StaffInfo getDeletedStaffInfoFromDb(final String staffId) {
 
        if (taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            if (staffId == null) {
                return null;
            } else {
                SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
                if (db == null) {
                    return null;
                } else {
                    Cursor cursor = null;
                    StaffInfo staffInfo = null;
 
                    try {
                        cursor = db.rawQuery("SELECT * FROM t_deleted_user where uid = ? ", new String[]{staffId});
                        if (cursor != null && cursor.moveToFirst()) {
                            staffInfo = new StaffInfo();
                            // The id comes from the argument rather than the row, and the state is
                            // always DELETED.
                            staffInfo.setId(staffId);
                            staffInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                            staffInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                            staffInfo.setPortraitBigUrl(cursor.getString(cursor.getColumnIndex("portrait_big_url")));
                            staffInfo.setState(StaffInfo.StaffState.DELETED);
                        }
                    } catch (Exception e) {
                        SLog.e("Teams-Log", TAG, "Error in getDeletedStaffInfoSync", e);
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            try {
                                cursor.close();
                            } catch (Exception e) {
                                SLog.e("Teams-Log", TAG, "Error closing cursor in getDeletedStaffInfoSync", e);
                            }
                        }

                    }

                    return staffInfo;
                }
            }
        } else {
            SLog.e("Teams-Log", TAG, "getDeletedStaffInfoFromDb taskDispatcher or db is not init", true);
            return null;
        }
    }

    public void getStaffPendantList(final String mdmCode, final SimpleResultCallback<PendantsListBean> callback) {
        if (taskDispatcher != null && taskDispatcher.getHttpClientHelper() != null) {
            Map<String, String> params = new HashMap<>();
            params.put("mdmCode", mdmCode);
            taskDispatcher.getHttpClientHelper().get("/rce-app/avatarAccessory/app/list", params, new SimpleResultCallback<PendantsListBean>() {
                public void onFailOnUiThread(RceErrorCode errorCode) {
                    super.onFailOnUiThread(errorCode);
                }

                public void onSuccessOnUiThread(PendantsListBean bean) {
                    // The result is not passed on to the caller.
                }
            });
        } else {
            SLog.e("Teams-Log", TAG, "getStaffPendantList taskDispatcher  is not init", true);
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }

        }
    }

    public void getStaffInfoFromServer(String staffId, Callback<StaffInfo> callback) {
        this.getStaffInfoFromServer(staffId, null, callback);
    }

    private void getStaffInfoFromServer(final String userId, Map<String, String> version, final Callback<StaffInfo> callback) {
        // A null or empty id returns at once without calling the callback.
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        if (this.taskDispatcher != null && this.taskDispatcher.getHttpClientHelper() != null) {
            // The id is placed in the path as is, e.g. "u1" gives "/staffs/u1".
            String target = String.format("/staffs/%s", userId);
            this.taskDispatcher.getHttpClientHelper().get(target, new Callback<StaffInfo>() {
                // NOT_FOUND and NOT_PERMITTED hand the caller's callback to a fallback lookup, so
                // only other codes reach callback.onFail directly.
                public void onFail(RceErrorCode errorCode) {
                    if (errorCode.equals(RceErrorCode.STAFF_NOT_FOUND)) {
                        UserTask.this.getDeletedStaffInfo(userId, callback);
                    } else if (errorCode.equals(RceErrorCode.NOT_PERMITTED)) {
                        UserTask.this.getStaffInfoAsRestricted(userId, callback);
                    } else if (callback != null) {
                        callback.onFail(errorCode);
                    }

                }

                public void onSuccess(final StaffInfo staffInfo) {
                    // Staff and visitors fetch job tags before saving, while robots and
                    // applications are saved directly. For a null result or any other user type
                    // the callback is never invoked.
                    if (staffInfo != null && (staffInfo.getUserType() == UserType.STAFF || staffInfo.getUserType() == UserType.VISITOR)) {
                        UserTask.this.requestUserJobTagList(userId, new SimpleResultCallback<JobTagListRepo>() {
                            public void onSuccessOnUiThread(JobTagListRepo result) {
                                String tagData = UserTask.this.handleJobTagRepoToString(userId, result);
                                staffInfo.setJob_tag(tagData);
                                // The record is saved before the default portrait is filled in.
                                // The generated avatar therefore reaches only the in-memory object
                                // and the cache, not the database row.
                                UserTask.this.saveStaffInfoToDb(staffInfo);
                                if (TextUtils.isEmpty(staffInfo.getPortraitUrl()) && TextUtils.isEmpty(staffInfo.getPortraitBigUrl())) {
                                    String portrait = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
                                    staffInfo.setPortraitUrl(portrait);
                                    staffInfo.setPortraitBigUrl(portrait);
                                }

                                UserTask.this.refreshCacheUserInfo(staffInfo);
                                if (callback != null) {
                                    callback.onSuccess(staffInfo);
                                }

                            }

                            // A failed job tag request still counts as success. The info is saved
                            // and delivered through onSuccess with no job tag set.
                            public void onFailOnUiThread(RceErrorCode errorCode) {
                                super.onFailOnUiThread(errorCode);
                                UserTask.this.saveStaffInfoToDb(staffInfo);
                                if (TextUtils.isEmpty(staffInfo.getPortraitUrl()) && TextUtils.isEmpty(staffInfo.getPortraitBigUrl())) {
                                    String portrait = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
                                    staffInfo.setPortraitUrl(portrait);
                                    staffInfo.setPortraitBigUrl(portrait);
                                }

                                UserTask.this.refreshCacheUserInfo(staffInfo);
                                if (callback != null) {
                                    callback.onSuccess(staffInfo);
                                }

                            }
                        });
                    } else if (staffInfo != null && (staffInfo.getUserType() == UserType.ROBOT || staffInfo.getUserType() == UserType.APPLICATION)) {
                        UserTask.this.saveStaffInfoToDb(staffInfo);
                        if (TextUtils.isEmpty(staffInfo.getPortraitUrl()) && TextUtils.isEmpty(staffInfo.getPortraitBigUrl())) {
                            String defaultPortrait = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
                            staffInfo.setPortraitUrl(defaultPortrait);
                            staffInfo.setPortraitBigUrl(defaultPortrait);
                        }

                        UserTask.this.refreshCacheUserInfo(staffInfo);
                        if (callback != null) {
                            callback.onSuccess(staffInfo);
                        }

                    }

                }
            });
        } else {
            SLog.e("Teams-Log", TAG, "getStaffInfoFromServer taskDispatcher  is not init", true);
            if (callback != null) {
                // Missing infrastructure is reported synchronously with TASK_DISPATCHER_NULL.
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }

        }
    }

    public List<StaffInfo> getStaffInfoListFromDB(List<String> userIds) {
        // The returned list is never null. It is empty when ids are missing or the db is
        // unavailable, and after an exception it holds the rows read before it.
        List<StaffInfo> staffInfoList = new ArrayList<>();
        if (taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            // A null or empty id list skips the query.
            if (userIds != null && !userIds.isEmpty()) {
                  String query = "SELECT t_staff.uid,\n       t_staff.email,\n       t_staff.name,\n       t_staff.mobile,\n       t_staff.tel,\n       t_staff.portrait_url,\n       t_staff.portrait_big_url,\n       t_staff.depart_id,\n       t_staff.company_id,\n       t_staff.duty,\n       t_staff.version,\n       t_staff.user_type,\n       t_depart.depart_path,\n       t_depart.manager_id, \n       t_depart.name AS depart_name,\n       t_staff.alias,\n       t_staff.supervisor_id,\n       t_staff.supervisor_name,\n       t_staff.int_p1,\n       t_staff.int_p2,\n       t_staff.vchar_p3,\n       t_staff.executive_level,\n       t_staff.extra,\n       t_staff.staff_no,\n       t_staff.job_tag \nFROM t_staff\nLEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\nLEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id \nWHERE t_staff.uid IN ";
                String uids = "(";

                for(int i = 0; i < userIds.size(); ++i) {
                    if (i > 0) {
                        uids = uids + ",";
                    }

                    uids = uids + "?";
                }

                uids = uids + ")";
                String sortOrder = " ORDER BY CASE t_staff.uid \n";

                // Rows come back in the order of userIds, not table order. If an id appears twice,
                // CASE takes its first WHEN, so the row sorts by its first position and is
                // returned once.
                for(int i = 0; i < userIds.size(); ++i) {
                    sortOrder = sortOrder + "WHEN ? THEN " + (i + 1) + "\n";
                }

                sortOrder = sortOrder + "END";
                query = query + uids + sortOrder;

                // The ids are bound once for the IN list and once for the ORDER BY cases.
                int size = userIds.size();
                // With ids [a, b] the SQL becomes "IN (?,?) ORDER BY CASE t_staff.uid WHEN ? THEN
                // 1 WHEN ? THEN 2 END" and args is [a, b, a, b]. The IN placeholders come first in
                // the text, so the first half of args must fill them.
                String[] args = new String[size * 2];
                for(int i = 0; i < size; ++i) {
                    args[i] = userIds.get(i);
                    args[i + size] = userIds.get(i);
                }

                SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
                if (db == null) {
                    return staffInfoList;
                }

                Cursor cursor = null;

                try {
                    cursor = db.rawQuery(query, args);
                    if (cursor != null) {
                        // The department columns come from a LEFT JOIN, so they read as null for
                        // staff without a matching t_depart row.
                        while(cursor.moveToNext()) {
                            StaffInfo staffInfo = new StaffInfo();
                            staffInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
                            staffInfo.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                            staffInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                            staffInfo.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
                            staffInfo.setTel(cursor.getString(cursor.getColumnIndex("tel")));
                            staffInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                            staffInfo.setPortraitBigUrl(cursor.getString(cursor.getColumnIndex("portrait_big_url")));
                            staffInfo.setDepartmentId(cursor.getString(cursor.getColumnIndex("depart_id")));
                            staffInfo.setCompanyId(cursor.getString(cursor.getColumnIndex("company_id")));
                            staffInfo.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
                            staffInfo.setDepartmentName(cursor.getString(cursor.getColumnIndex("depart_name")));
                            staffInfo.setDuty(cursor.getString(cursor.getColumnIndex("duty")));
                            staffInfo.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                            staffInfo.setUserType(UserType.valueOf(cursor.getInt(cursor.getColumnIndex("user_type"))));
                            staffInfo.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
                            staffInfo.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
                            staffInfo.setSupervisorId(cursor.getString(cursor.getColumnIndex("supervisor_id")));
                            staffInfo.setSupervisorName(cursor.getString(cursor.getColumnIndex("supervisor_name")));
                            staffInfo.setExtra1(cursor.getInt(cursor.getColumnIndex("int_p1")));
                            staffInfo.setExtra2(cursor.getInt(cursor.getColumnIndex("int_p2")));
                            staffInfo.setExtra3(cursor.getString(cursor.getColumnIndex("vchar_p3")));
                            // Only a stored value of exactly 1 counts as executive; 0, 2 or null
                            // give false.
                            staffInfo.setExecutive(cursor.getInt(cursor.getColumnIndex("executive_level")) == 1);
                            staffInfo.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
                            staffInfo.setStaffNo(cursor.getString(cursor.getColumnIndex("staff_no")));
                            staffInfo.setJob_tag(cursor.getString(cursor.getColumnIndex("job_tag")));
                            staffInfoList.add(staffInfo);
                        }
                    }
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error in getStaffListFromDB", e);
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            SLog.e("Teams-Log", TAG, "Error closing cursor in getStaffListFromDB", e);
                        }
                    }

                }
            }

            return staffInfoList;
        } else {
            SLog.e("Teams-Log", TAG, "getStaffInfoList taskDispatcher or db is not init", true);
            return staffInfoList;
        }
    }


    /**
     * The local favourite row is written only after the server accepts, and the caller is notified
     * before that write.
     */
    public void addStarContact(String userId, final BooleanResultCallback callback) {
        final String targetUserId = userId;
        Map<String, String> params = new HashMap<>();
        params.put("ids", userId);
        this.taskDispatcher.getHttpClientHelper().post("/userrelation/starcontacts", params, new Callback<GsonBaseInfo>() {
            public void onSuccess(GsonBaseInfo resultInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }

                UserTask.this.addStarContactToDB(targetUserId);
            }

            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }

            }
        });
    }

    /**
     * Changes the name on the server only; no local record is touched here.
     */
    public void visitorModifyName(String id, String name, final BooleanResultCallback callback) {
        String target = String.format("/visitors/%s/name", id);
        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        this.taskDispatcher.getHttpClientHelper().put(target, params, new Callback<GsonBaseInfo>() {
            public void onSuccess(GsonBaseInfo resultInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }

            }

            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }

            }
        });
    }

    /**
     * Updates the dispatcher's current user and the local staff record without a server request.
     */
    public void updateCurrentVisitorName(String name) {
        StaffInfo staffInfo = this.taskDispatcher.getCurrentUserInfo();
        staffInfo.setName(name);
        DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
        this.taskDispatcher.updateCurrentUserInfo(staffInfo);
        this.updateStaffInfo(staffInfo);
    }

    private void addStarContactToDB(String starContactID) {
        if (this.taskDispatcher != null && this.taskDispatcher.getDbHelper() != null) {
            SQLiteDatabase db = this.taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) {
                return;
            }

            // OR IGNORE makes a conflicting insert a no-op instead of an error.
            SQLiteStatement statement = db.compileStatement("INSERT OR IGNORE INTO t_fav_contact (contact_id) VALUES (?)");
            statement.bindString(1, starContactID);
            statement.executeInsert();
            statement.close();
        } else {
            SLog.e("Teams-Log", TAG, "addStarContactToDB taskDispatcher or db is not init", true);
        }

    }

    private void removeStarContactFromDb(String starContactID) {
        if (this.taskDispatcher != null && this.taskDispatcher.getDbHelper() != null) {
            SQLiteDatabase db = this.taskDispatcher.getDbHelper().getWritableDatabase();
            // Removes every row for this contact; if there are none, nothing changes.
            SQLiteStatement sqLiteStatement = db.compileStatement("DELETE FROM t_fav_contact where contact_id = ?");
            sqLiteStatement.bindString(1, starContactID);
            sqLiteStatement.executeUpdateDelete();
            sqLiteStatement.close();
        } else {
            SLog.e("Teams-Log", TAG, "removeStarContactFromDb taskDispatcher or db is not init", true);
        }

    }

    /**
     * When the dispatcher or HTTP helper is missing, this only logs and the callback is not
     * called.
     */
    public void deleteStarContact(String userId, final BooleanResultCallback callback) {
        final String targetUserId = userId;
        String target = String.format("/userrelation/starcontacts/%s", userId);
        if (this.taskDispatcher != null && this.taskDispatcher.getHttpClientHelper() != null) {
            this.taskDispatcher.getHttpClientHelper().delete(target, new Callback<GsonBaseInfo>() {
                public void onSuccess(GsonBaseInfo resultInfo) {
                    if (callback != null) {
                        callback.onSuccess(true);
                    }

                    // The caller hears of success before the local row is deleted.
                    UserTask.this.removeStarContactFromDb(targetUserId);
                }

                public void onFail(RceErrorCode errorCode) {
                    if (callback != null) {
                        callback.onFail(errorCode);
                    }

                }
            });
        } else {
            SLog.e("Teams-Log", TAG, "deleteStarContact taskDispatcher or httpClientHelper is not init", true);
        }
    }

    /**
     * Runs on the work handler. The local record is reported first through localDataCallback, then
     * a server refresh reports through serverDataCallback, so both can fire for one call.
     */
    public void getStaffInfo(final String staffId, final SimpleResultCallback<StaffInfo> localDataCallback, final SimpleResultCallback<StaffInfo> serverDataCallback) {
        if (this.taskDispatcher != null && this.taskDispatcher.getWorkHandler() != null) {
            this.taskDispatcher.getWorkHandler().post(new Runnable() {
                public void run() {
                    StaffInfo staffInfo = UserTask.this.getStaffInfoFromDB(staffId);
                    // With no t_staff row the deleted-user table is tried. If that also fails,
                    // only localDataCallback hears of it and the server is not asked.
                    if (staffInfo == null) {
                        UserTask.this.getDeletedStaffInfo(staffId, new Callback<StaffInfo>() {
                            public void onSuccess(StaffInfo staffInfo) {
                                if (localDataCallback != null) {
                                    localDataCallback.onSuccess(staffInfo);
                                }

                                HashMap<String, String> params = new HashMap<>();
                                // The cached version goes out as a decimal string, e.g. 7 becomes
                                // "7".
                                params.put("version", staffInfo.getVersion() + "");
                                UserTask.this.getStaffInfoFromServer(staffId, params, serverDataCallback);
                            }

                            public void onFail(RceErrorCode errorCode) {
                                if (localDataCallback != null) {
                                    localDataCallback.onFail(errorCode);
                                }
                            }
                        });
                    } else {
                        if (localDataCallback != null) {
                            localDataCallback.onSuccess(staffInfo);
                        }

                        HashMap<String, String> params = new HashMap<>();
                        params.put("version", staffInfo.getVersion() + "");
                        UserTask.this.getStaffInfoFromServer(staffId, params, serverDataCallback);
                    }

                }
            });
        } else {
            SLog.e("Teams-Log", TAG, "getStaffInfo taskDispatcher or workHandler  is not init", true);
        }
    }

    public void updateStaffAlias(final String userId, final String alias, final BooleanResultCallback callback) {
        String target = String.format("/userrelation/alias/%s", userId);
        Map<String, String> params = new HashMap<>();
        params.put("alias", alias);
        this.taskDispatcher.getHttpClientHelper().put(target, params, new Callback<GsonBaseInfo>() {
            public void onSuccess(GsonBaseInfo resultInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }

                List<StaffAliasInfo> staffAliasInfoList = new ArrayList<>();
                StaffAliasInfo aliasInfo = new StaffAliasInfo();
                aliasInfo.setId(userId);
                aliasInfo.setAlias(alias);
                staffAliasInfoList.add(aliasInfo);
            }

            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }

            }
        });
    }

    /**
     * When the dispatcher or HTTP helper is missing, this only logs and the callback is not
     * called.
     */
    public void updateStaffPortrait(final String staffId, final String portraitUrl, final String portraitBigUrl, final BooleanResultCallback callback) {
        if (this.taskDispatcher != null && this.taskDispatcher.getHttpClientHelper() != null) {
            String target = String.format("/staffs/%s/portrait", staffId);
            Map<String, String> params = new HashMap<>();
            params.put("portrait_url", portraitUrl);
            params.put("portrait_big_url", portraitBigUrl);
            this.taskDispatcher.getHttpClientHelper().put(target, params, new Callback<InternalUpdateResultInfo>() {
                public void onSuccess(InternalUpdateResultInfo resultInfo) {
                    if (callback != null) {
                        callback.onSuccess(true);
                    }

                    // The server's version is stored locally with the new URLs, after the caller
                    // has been told of success.
                    UserTask.this.updateStaffPortraitToLocal(staffId, portraitUrl, portraitBigUrl, (long)resultInfo.getVersion());
                }

                public void onFail(RceErrorCode errorCode) {
                    if (callback != null) {
                        callback.onFail(errorCode);
                    }

                }
            });
        } else {
            SLog.e("Teams-Log", TAG, "updateStaffPortrait taskDispatcher or httpClientHelper is not init", true);
        }
    }
}
