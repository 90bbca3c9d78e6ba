package io.rong.imkit.rcelib;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import cn.rongcloud.common.util.log.SLog;

import io.rong.common.FileUtils;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserBasicInfo;
import io.rong.imkit.model.internal.InternalStaffList;
import io.rong.imkit.rcelib.db.VersionHelper;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.rcelib.utils.SearchUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserTask extends ITask {

    /**
     * diffStaff，人员变化差量同步
     */
    private void diffStaff(final long initial, final Callback<List<StaffInfo>> callback) {
        // If the dispatcher or HTTP client is missing, this returns without calling the callback.
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG,"diffStaff taskDispatcher or db is not init", true);
            return;
        }

        // For example, initial 1500 requests /staffs/diff/1500.
        final String uri = String.format("/staffs/diff/%s", Long.valueOf(initial));
        SLog.i("Teams-Log", TAG, "Load testing - STAFF_DIFF - initial:" + uri);
        taskDispatcher.getHttpClientHelper().get(uri, new Callback<InternalStaffList>() {

            @Override
            public void onSuccess(InternalStaffList internalStaffList) {
                SLog.i("Teams-Log", TAG, "Load testing - STAFF_DIFF - response - onSuccess.");
                List<StaffInfo> result = internalStaffList.getStaffInfoList();
                if (result != null && result.size() > 0) {
                    saveDiffStaff(result);
                    SLog.i("Teams-Log", TAG, "Load testing - STAFF_DIFF - storage - onFinish.");
                }
                //refresh cache memory
                if (initial != -1L && result != null) {
                    for (StaffInfo staff : result) {
                        // Portrait order: small URL, then big URL, then a generated default. The
                        // URL is replaced only when the chosen value is non-empty.
                        String url = "";
                        if (!TextUtils.isEmpty(staff.getPortraitUrl())) {
                            url = staff.getPortraitUrl();
                        } else if (!TextUtils.isEmpty(staff.getPortraitBigUrl())) {
                            url = staff.getPortraitBigUrl() ;
                        } else {
                            url = DefaultPortraitGenerate.generateDefaultAvatar(staff) ;
                        }
                        if (!TextUtils.isEmpty(url)) {
                            staff.setPortraitUrl(url);
                        }
                        IMTask.IMKitApi.refreshStaffInfoCache(staff);
                    }
                }
                if (callback != null) {
                    callback.onSuccess(result);
                }
                // The response timestamp becomes the new staff version, so the next diff starts
                // from it. It is saved even when the list is empty, and only after the callback
                // returns.
                VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAFF, internalStaffList.getTimestamp());
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                SLog.i("Teams-Log", TAG, "Load testing - STAFF_DIFF - response - onFail.");
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * saveDeletedStaffInfo，保存删除人员信息成独立的表
     */
    private void saveDeletedStaff(StaffInfo staffInfo) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG,"saveDeletedStaff taskDispatcher or db is not init", true);
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        // INSERT OR REPLACE overwrites any existing row that conflicts on a unique key. The single
        // insert runs in its own transaction.
        String insertSql = "INSERT OR REPLACE INTO t_deleted_user(uid, name, portrait_url, portrait_big_url) VALUES(?, ?, ?, ?)";
        SQLiteStatement insert = db.compileStatement(insertSql);
        insert.clearBindings();
        insert.bindString(1, staffInfo.getUserId());
        insert.bindString(2, staffInfo.getName());
        insert.bindString(3, staffInfo.getPortraitUrl());
        insert.bindString(4, staffInfo.getPortraitBigUrl());

        insert.executeInsert();

        insert.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private void saveDiffStaff(List<StaffInfo> result) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG,"saveDiffStaff taskDispatcher or db is not init", true);
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        // The whole batch runs in one transaction, and all four statements are compiled once and
        // reused for every row.
        db.beginTransaction();
        String sql = "INSERT OR REPLACE INTO t_staff(uid, email, name, mobile, tel, portrait_url, portrait_big_url, depart_id, company_id, duty, version, name_pinyin_initial, name_pinyin_full, alias_pinyin_initial, alias_pinyin_full,supervisor_id,user_type, supervisor_name,state, executive_level, int_p1, int_p2, vchar_p3, duty_pinyin_initial, duty_pinyin_full, extra, staff_no) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        SQLiteStatement statement = db.compileStatement(sql);
        String deletedUserInsert = "INSERT OR REPLACE INTO t_deleted_user(uid, name, portrait_url, portrait_big_url) VALUES(?, ?, ?, ?)";
        SQLiteStatement deleteInsert = db.compileStatement(deletedUserInsert);
        String deletedSql = "DELETE FROM t_staff WHERE uid = ?";
        SQLiteStatement delete = db.compileStatement(deletedSql);
        String favContactSql = "DELETE FROM t_fav_contact WHERE contact_id = ?";
        SQLiteStatement favDelete = db.compileStatement(favContactSql);
        for (StaffInfo staffInfo : result) {
            // Deleted entries are handled before the empty-uid check, so they are archived and
            // removed even when their uid is empty. Each one is copied to t_deleted_user, then
            // removed from t_staff and from favourite contacts.
            if (staffInfo.isDeleted()) {
                deleteInsert.clearBindings();
                deleteInsert.bindString(1, staffInfo.getUserId());
                deleteInsert.bindString(2, staffInfo.getName());
                // The small portrait falls back to the big one when empty. Both tables apply the
                // same fallback.
                if (TextUtils.isEmpty(staffInfo.getPortraitUrl())) {
                    deleteInsert.bindString(3, staffInfo.getPortraitBigUrl());
                } else {
                    deleteInsert.bindString(3, staffInfo.getPortraitUrl());
                }
                deleteInsert.bindString(4, staffInfo.getPortraitBigUrl());
                deleteInsert.executeInsert();
                delete.clearBindings();
                delete.bindString(1, staffInfo.getUserId());
                delete.executeUpdateDelete();
                favDelete.clearBindings();
                favDelete.bindString(1, staffInfo.getUserId());
                favDelete.executeUpdateDelete();
                continue;
            }
            if(TextUtils.isEmpty(staffInfo.getUserId())){
                continue;
            }
            // clearBindings runs before every row because staff_no (27) is bound only when
            // non-null; without the reset, a row with no staff number would reuse the previous
            // row's value. After the reset, unbound parameters are written as NULL.
            statement.clearBindings();
            statement.bindString(1, staffInfo.getUserId());
            statement.bindString(2, staffInfo.getEmail());
            statement.bindString(3, staffInfo.getName());
            statement.bindString(4, staffInfo.getMobile());
            statement.bindString(5, staffInfo.getTel());
            if (TextUtils.isEmpty(staffInfo.getPortraitUrl())) {
                statement.bindString(6, staffInfo.getPortraitBigUrl());
            } else {
                statement.bindString(6, staffInfo.getPortraitUrl());
            }
            statement.bindString(7, staffInfo.getPortraitBigUrl());
            // An empty department id is stored as "0".
            statement.bindString(8, TextUtils.isEmpty(staffInfo.getDepartmentId()) ? "0" : staffInfo.getDepartmentId());
            statement.bindString(9, staffInfo.getCompanyId());
            statement.bindString(10, staffInfo.getDuty());
            statement.bindLong(11, staffInfo.getVersion());
            // Pinyin search keys come from the server when present. Otherwise they are computed
            // from the name (and from the duty at 175).
            statement.bindString(12, TextUtils.isEmpty(staffInfo.getName_keyword_initial()) ? SearchUtils.initialSearchableString(staffInfo.getName()) : staffInfo.getName_keyword_initial());
            statement.bindString(13, TextUtils.isEmpty(staffInfo.getName_keyword_full()) ? SearchUtils.fullSearchableString(staffInfo.getName()) : staffInfo.getName_keyword_full());
            // Parameters 14 and 15 (alias pinyin) are never bound here, so INSERT OR REPLACE
            // always writes NULL into those columns for every synced staff member.
            statement.bindString(16, TextUtils.isEmpty(staffInfo.getSupervisorId()) ? "" : staffInfo.getSupervisorId());
            statement.bindLong(17, staffInfo.getUserType().getValue());
            statement.bindString(18,TextUtils.isEmpty(staffInfo.getSupervisorName())?"":staffInfo.getSupervisorName());
            statement.bindLong(19, staffInfo.getState().getValue());
            statement.bindLong(20, staffInfo.isExecutive() ? 1 : 0);
            statement.bindLong(21, staffInfo.getExtra1());
            statement.bindLong(22, staffInfo.getExtra2());
            statement.bindString(23, staffInfo.getExtra3());
            statement.bindString(24, TextUtils.isEmpty(staffInfo.getDuty_keyword_initial()) ? SearchUtils.initialSearchableString(staffInfo.getDuty()) : staffInfo.getDuty_keyword_initial());
            statement.bindString(25, TextUtils.isEmpty(staffInfo.getDuty_keyword_full()) ? SearchUtils.fullSearchableString(staffInfo.getDuty()) : staffInfo.getDuty_keyword_full());
            statement.bindString(26, staffInfo.getExtra());
            if(null!= staffInfo.getStaffNo()){
                statement.bindString(27,staffInfo.getStaffNo());
            }
            statement.executeInsert();
        }
        delete.close();
        deleteInsert.close();
        favDelete.close();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /**
     * updateStaffInfo，保存用户信息到本地DB，已存在更新消息，不存在添加，
     */
    private synchronized void updateStaffInfo(StaffInfo staffInfo) {
        if (taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            final StaffInfo staffInfoFromDB = getStaffInfoFromDB(staffInfo.getUserId());
            if (staffInfoFromDB == null) {
                //如果本地不存在，则添加到本地
                saveStaffInfoToDb(staffInfo);
            } else {
                SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
                if (db == null) {
                    return;
                }

                final String sql;
                final boolean is_alias_empty = TextUtils.isEmpty(staffInfo.getAlias());
                // With no alias, the alias pinyin columns are left out of the UPDATE, so the
                // values already stored for them are kept rather than cleared.
                if (is_alias_empty) {
                    sql = "UPDATE t_staff SET email = ?, name = ?, mobile = ?, tel = ?, portrait_url = ?, portrait_big_url = ?, depart_id = ?, company_id = ?, duty = ?, version = ?," +
                            " name_pinyin_initial = ?, name_pinyin_full = ?, supervisor_id = ?, user_type = ?, supervisor_name = ?, state = ?, executive_level = ?, int_p1 = ?, int_p2 = ?, vchar_p3 = ?," +
                            " duty_pinyin_initial = ?, duty_pinyin_full = ?, staff_no = ?,extra = ? where uid = ? ";
                } else {
                    sql = "UPDATE t_staff SET email = ?, name = ?, mobile = ?, tel = ?, portrait_url = ?, portrait_big_url = ?, depart_id = ?, company_id = ?, duty = ?, version = ?," +
                            " name_pinyin_initial = ?, name_pinyin_full = ?, supervisor_id = ?, user_type = ?, supervisor_name = ?, state = ?, executive_level = ?, int_p1 = ?, int_p2 = ?, vchar_p3 = ?," +
                            " duty_pinyin_initial = ?, duty_pinyin_full = ?, alias_pinyin_initial = ?, alias_pinyin_full = ?, staff_no = ?,extra = ? where uid = ? ";
                }

                db.beginTransaction();

                SQLiteStatement statement = db.compileStatement(sql);
                statement.clearBindings();
                statement.bindString(1, staffInfo.getEmail());
                statement.bindString(2, staffInfo.getName());
                statement.bindString(3, staffInfo.getMobile());
                statement.bindString(4, staffInfo.getTel());
                // Empty values and local file URIs are stored as "". Only remote portrait
                // addresses are kept in the database.
                if (!TextUtils.isEmpty(staffInfo.getPortraitUrl()) && !FileUtils.isValidateLocalUri(Uri.parse(staffInfo.getPortraitUrl()))) {
                    statement.bindString(5, staffInfo.getPortraitUrl());
                } else {
                    statement.bindString(5, "");
                }
                if (!TextUtils.isEmpty(staffInfo.getPortraitBigUrl()) && !FileUtils.isValidateLocalUri(Uri.parse(staffInfo.getPortraitBigUrl()))) {
                    statement.bindString(6, staffInfo.getPortraitBigUrl());
                } else {
                    statement.bindString(6, "");
                }
                statement.bindString(7, TextUtils.isEmpty(staffInfo.getDepartmentId()) ? "0" : staffInfo.getDepartmentId());
                statement.bindString(8, staffInfo.getCompanyId());
                statement.bindString(9, staffInfo.getDuty());
                statement.bindLong(10, staffInfo.getVersion());
                statement.bindString(11, TextUtils.isEmpty(staffInfo.getName_keyword_initial()) ? SearchUtils.initialSearchableString(staffInfo.getName()) : staffInfo.getName_keyword_initial());
                statement.bindString(12, TextUtils.isEmpty(staffInfo.getName_keyword_full()) ? SearchUtils.fullSearchableString(staffInfo.getName()) : staffInfo.getName_keyword_full());
                statement.bindString(13, TextUtils.isEmpty(staffInfo.getSupervisorId()) ? "" : staffInfo.getSupervisorId());
                statement.bindLong(14, staffInfo.getUserType().getValue());
                statement.bindString(15, TextUtils.isEmpty(staffInfo.getSupervisorName())?"":staffInfo.getSupervisorName());
                statement.bindLong(16, staffInfo.getState().getValue());
                statement.bindLong(17, staffInfo.isExecutive() ? 1 : 0);
                statement.bindLong(18, staffInfo.getExtra1());
                statement.bindLong(19, staffInfo.getExtra2());
                statement.bindString(20, staffInfo.getExtra3());
                statement.bindString(21, TextUtils.isEmpty(staffInfo.getDuty_keyword_initial()) ? SearchUtils.initialSearchableString(staffInfo.getDuty()) : staffInfo.getDuty_keyword_initial());
                statement.bindString(22, TextUtils.isEmpty(staffInfo.getDuty_keyword_full()) ? SearchUtils.fullSearchableString(staffInfo.getDuty()) : staffInfo.getDuty_keyword_full());
                // Parameter positions depend on which SQL was chosen: with an alias,
                // staff_no/extra/uid are 25/26/27; without one they shift down to 23/24/25. Keep
                // these indexes in step with the two statements above.
                if (!is_alias_empty) {
                    // Alias pinyin is always derived from the alias itself. Unlike the name and
                    // duty keywords, no value supplied by the server is used.
                    statement.bindString(23, SearchUtils.initialSearchableString(staffInfo.getAlias()));
                    statement.bindString(24, SearchUtils.fullSearchableString(staffInfo.getAlias()));
                    if(null!=staffInfo.getStaffNo()){
                        statement.bindString(25, staffInfo.getStaffNo());
                    }
                    // String concatenation turns a null extra into the text "null" rather than SQL
                    // NULL.
                    statement.bindString(26, staffInfo.getExtra() + "");
                    statement.bindString(27, staffInfo.getUserId());
                } else {
                    if(null!= staffInfo.getStaffNo()){
                        statement.bindString(23,staffInfo.getStaffNo());
                    }
                    statement.bindString(24, staffInfo.getExtra() + "");
                    statement.bindString(25, staffInfo.getUserId());
                }

                // A failed update is only logged. The finally block still marks the transaction
                // successful and closes it, so nothing is rethrown to the caller.
                try {
                    statement.executeUpdateDelete();
                } catch (Exception e) {
                    Log.e("updateStaffInfo", "exception", e);
                } finally {
                    statement.close();
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            }
        } else {
            SLog.e("Teams-Log", TAG,"updateStaffInfo taskDispatcher or db is not init", true);
        }
    }

    //在数据库中保存机器人信息
    private void saveRobotInfoToDB(UserBasicInfo userBasicInfo) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG,"saveRobotInfoToDB taskDispatcher or db is not init", true);
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        // Robot rows are upserted, and their pinyin search keys are always computed from the name.
        String sql = "INSERT OR REPLACE INTO t_robot(uid, name, portrait_url, user_type,name_pinyin_initial,name_pinyin_full) VALUES(?, ?, ?, ?, ?, ?)";
        SQLiteStatement statement = db.compileStatement(sql);
        statement.bindString(1, userBasicInfo.getId());
        statement.bindString(2, userBasicInfo.getName());
        statement.bindString(3, userBasicInfo.getPortraitUrl());
        statement.bindLong(4, userBasicInfo.getUserType().getValue());
        statement.bindString(5, SearchUtils.initialSearchableString(userBasicInfo.getName()));
        statement.bindString(6, SearchUtils.fullSearchableString(userBasicInfo.getName()));
        statement.executeInsert();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void getBatchStaffInfoFromServer(List<String> userIds, final Callback<List<StaffInfo>> callback) {
        // Fails at once with TASK_DISPATCHER_NULL when there is no dispatcher or HTTP client.
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG,"getBatchStaffInfoFromServer taskDispatcher or httpClientHelper is not init", true);
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }

        // The request body carries the ids under the key "ids".
        HashMap<String, List<String>> param = new HashMap<>();
        param.put("ids", userIds);
        taskDispatcher.getHttpClientHelper().post("/staffs/batch", param, new Callback<InternalStaffList>() {

            @Override
            public void onSuccess(InternalStaffList staffInfoInternalList) {
                // Returned records are written through saveDiffStaff before the callback runs, so
                // deleted entries are archived here as well.
                if (staffInfoInternalList != null) {
                    if (staffInfoInternalList.getStaffInfoList() != null) {
                        saveDiffStaff(staffInfoInternalList.getStaffInfoList());
                    }
                }
                if (callback != null) {
                    callback.onSuccess(staffInfoInternalList.getStaffInfoList());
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

    private void getStaffInfoAsRestricted(String userId, final Callback<StaffInfo> callback) {
        List<String> ids = new ArrayList<>();
        ids.add(userId);
        getBatchStaffInfoFromServer(ids, new SimpleResultCallback<List<StaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<StaffInfo> result) {
                // Only the first record is delivered. On an empty or null result neither callback
                // method is called.
                if(result!=null && result.size()>0){
                    if (callback != null) {
                        callback.onSuccess(result.get(0));
                    }
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }


    /**
     * 根据extra3查询人员
     */
    public void searchStaffInfoByExtra3(final String extra3,
                                        final SimpleResultCallback<List<StaffInfo>> callback) {
        // An empty extra3 fails synchronously with ARGUMENT_ERROR, before anything is posted.
        if (TextUtils.isEmpty(extra3)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }

        // The database lookup runs on the work handler, and onSuccess is invoked from that posted
        // runnable.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<StaffInfo> result = getContactsByExtra3FromDB(extra3);
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

}
