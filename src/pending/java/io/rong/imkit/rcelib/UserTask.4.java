package io.rong.imkit.rcelib;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import cn.rongcloud.common.util.debug.DebugUtils;
import cn.rongcloud.common.util.log.SLog;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserBasicInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.internal.InternalStaffList;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * Looks up staff and robot user info by id and phone number,
 * from the local database with a fallback to the server.
 */
public class UserTask extends ITask {

    /**
     * Serves from the local row when it is complete enough, otherwise asks the server. This runs
     * on the caller's thread, and the database read happens before any callback.
     */
    public void getStaffInfo(final String id, final SimpleResultCallback<StaffInfo> callback) {
        StaffInfo staffInfoFromDB = getStaffInfoFromDB(id);
        if (staffInfoFromDB != null) {
            String portraitUrl;
            // The small portrait wins, and the big one is the fallback. Either one satisfies the
            // portrait checks below.
            if (!TextUtils.isEmpty(staffInfoFromDB.getPortraitUrl())) {
                portraitUrl = staffInfoFromDB.getPortraitUrl();
            } else {
                portraitUrl = staffInfoFromDB.getPortraitBigUrl();
            }
            // 机器人只需要名称和头像
            if (staffInfoFromDB.getUserType() == UserType.ROBOT && !TextUtils.isEmpty(staffInfoFromDB.getName())
                    && !TextUtils.isEmpty(portraitUrl)) {
                DebugUtils.getInstance()
                        .dot("\u4ece\u6570\u636e\u5e93\u67e5\u8be2\uff1auserId===" + staffInfoFromDB.getUserId()
                        + ";userName===" + staffInfoFromDB.getName());
                if (callback != null) {
                    callback.onSuccess(staffInfoFromDB);
                }
                return;
            }
            // Non-robot staff also need extra. A cached row with name and portrait but no extra
            // still goes to the server.
            if (!TextUtils.isEmpty(staffInfoFromDB.getName()) && !TextUtils.isEmpty(staffInfoFromDB.getExtra())
                    && !TextUtils.isEmpty(portraitUrl)) {
                DebugUtils.getInstance()
                        .dot("\u4ece\u6570\u636e\u5e93\u67e5\u8be2\uff1auserId===" + staffInfoFromDB.getUserId()
                        + ";userName===" + staffInfoFromDB.getName());
                if (callback != null) {
                    callback.onSuccess(staffInfoFromDB);
                }
                return;
            }
        }
        getStaffInfoFromServer(id, new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                // A null staff from the server is reported as STAFF_NOT_FOUND, not passed on as a
                // success.
                if (staffInfo != null && callback != null) {
                    callback.onSuccess(staffInfo);
                    return;
                }
                SLog.e("Teams-Log", UserTask.this.TAG, "'" + id + "' STAFF_NOT_FOUND");
                if (callback != null) {
                    callback.onFail(RceErrorCode.STAFF_NOT_FOUND);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                // The failure is forwarded through onFailOnUiThread, not onFail, and only then
                // does the default handling run.
                if (callback != null) {
                    callback.onFailOnUiThread(errorCode);
                }
                super.onFailOnUiThread(errorCode);
            }
        });
    }

    /**
     * Looks up the local robot table first and falls back to the server. With no dispatcher or
     * work handler, nothing runs and the callback is never called.
     */
    public void getRobotUserInfo(String id, SimpleResultCallback<UserBasicInfo> callback) {
        if (taskDispatcher != null && taskDispatcher.getWorkHandler() != null) {
            taskDispatcher.getWorkHandler().post(() -> {
                UserBasicInfo userBasicInfo = getRobotUserInfoFromDb(id);
                if (userBasicInfo != null) {
                    if (callback != null) {
                        callback.onSuccess(userBasicInfo);
                    }
                    return;
                }
                getRobotUserInfoFromServer(id, new SimpleResultCallback<UserBasicInfo>() {
                    @Override
                    public void onSuccessOnUiThread(UserBasicInfo userBasicInfo) {
                        if (callback != null) {
                            callback.onSuccess(userBasicInfo);
                        }
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode errorCode) {
                        super.onFailOnUiThread(errorCode);
                        if (callback != null) {
                            callback.onFail(errorCode);
                        }
                    }
                });

            });
        }
    }

    /**
     * A non-null server result is written to the robot table before the caller hears of it. A null
     * result is still reported as a success.
     */
    public void getRobotUserInfoFromServer(String id, SimpleResultCallback<UserBasicInfo> callback) {
        getUserBaseInfo(id, new SimpleResultCallback<UserBasicInfo>() {
            @Override
            public void onSuccessOnUiThread(UserBasicInfo userBasicInfo) {
                if (userBasicInfo != null) {
                    saveRobotInfoToDB(userBasicInfo);
                }
                if (callback != null) {
                    callback.onSuccess(userBasicInfo);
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
     * Fetches /user/<id>. With no dispatcher or HTTP helper, the request is not sent and the
     * callback is never called.
     */
    public void getUserBaseInfo(String id, SimpleResultCallback<UserBasicInfo> callback) {
        if (taskDispatcher != null && taskDispatcher.getHttpClientHelper() != null) {
            String url = String.format("/user/%s", id);
            taskDispatcher.getHttpClientHelper().get(url, new Callback<UserBasicInfo>() {
                @Override
                public void onSuccess(UserBasicInfo userBasicInfo) {
                    System.out.println("UserBasicInfo==========" + userBasicInfo.toString());
                    if (callback != null) {
                        callback.onSuccess(userBasicInfo);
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
    }

    /**
     * Returns null when there is no matching row, when the query throws, or when the database
     * helper is missing.
     */
    public UserBasicInfo getRobotUserInfoFromDb(String robotId) {
        if (taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            Cursor cursor = null;
            UserBasicInfo userBasicInfo = null;
            try {
                String sql = "SELECT * FROM t_robot WHERE uid = ?";
                cursor = db.rawQuery(sql, new String[]{robotId});
                // Only the first matching row is used.
                if (cursor != null && cursor.moveToFirst()) {
                    userBasicInfo = new UserBasicInfo();
                    String uid = cursor.getString(cursor.getColumnIndex("uid"));
                    String portraitUrl = cursor.getString(cursor.getColumnIndex("portrait_url"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    UserType userType = UserType.valueOf(cursor.getInt(cursor.getColumnIndex("user_type")));
                    userBasicInfo.setId(uid);
                    userBasicInfo.setPortraitUrl(portraitUrl);
                    userBasicInfo.setName(name);
                    userBasicInfo.setUserType(userType);
                    // Sex is not read from the row. It is always set to -1.
                    userBasicInfo.setSex(-1);
                }
            } catch (Exception e) {
                SLog.e("Teams-Log", TAG, "Error in getRobotInfoFromDb", e);
            } finally {
                // Closing is guarded separately so a close failure is logged without hiding the
                // result.
                if (cursor != null && !cursor.isClosed()) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        SLog.e("Teams-Log", TAG, "Error closing cursor in getRobotInfoFromDb", e);
                    }
                }
            }
            return userBasicInfo;
        }
        SLog.e("Teams-Log", TAG, "getRobotUserInfoFromDb db is not init");
        return null;
    }

    /**
     * 根据手机号从本地查询用户详情
     */
    public void getStaffInfoByPhoneNumber(String phoneNumber, SimpleResultCallback<StaffInfo> callback) {
        // Runs on the work handler. It delivers only the first match, and it makes no callback
        // when nothing matches.
        if (taskDispatcher != null && taskDispatcher.getWorkHandler() != null) {
            taskDispatcher.getWorkHandler().post(() -> {
                List<String> phoneNumberList = new ArrayList<>();
                phoneNumberList.add(phoneNumber);
                List<StaffInfo> staffInfoList = getStaffInfoListByPhoneNumber(phoneNumberList);
                if (staffInfoList != null && staffInfoList.size() > 0) {
                    if (callback != null) {
                        callback.onSuccess(staffInfoList.get(0));
                    }
                }

            });
        } else {
            if (callback != null) {
                // This failure is reported synchronously on the caller's thread, unlike the posted
                // success path.
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
        }
    }

    /**
     * On the work handler, an empty result is delivered as a success with an empty list.
     */
    public void getStaffInfoListByPhoneNumber(List<String> phoneNumberList, SimpleResultCallback<List<StaffInfo>> callback) {
        if (taskDispatcher != null && taskDispatcher.getWorkHandler() != null) {
            taskDispatcher.getWorkHandler().post(() -> {
                List<StaffInfo> staffInfoList = getStaffInfoListByPhoneNumber(phoneNumberList);
                if (callback != null) {
                    callback.onSuccess(staffInfoList);
                }
            });
        } else {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
        }
    }

    /**
     * Always returns a list and never null. It is empty when the input is null or empty, when the
     * dispatcher, helper or database is missing, or when the query fails.
     */
    private List<StaffInfo> getStaffInfoListByPhoneNumber(List<String> phoneNumberList) {
        List<StaffInfo> list = new ArrayList<>();
        if (phoneNumberList != null && !phoneNumberList.isEmpty() && taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            // 拼接到 SQL 中的号码需转义单引号
            String phoneNumberStr = "(";
            for (int i = 0; i < phoneNumberList.size(); i++) {
                if (i > 0) {
                    phoneNumberStr += ",";
                }
                // String.valueOf turns a null entry into the text null, which is then matched as
                // the literal 'null'.
                phoneNumberStr += "'" + String.valueOf(phoneNumberList.get(i)).replace("'", "''") + "'";
            }
            phoneNumberStr += ")";
            // SQL 查询语句
            String sql = "SELECT t_staff.uid,\n" +
                    "       t_staff.email,\n" +
                    "       t_staff.name,\n" +
                    "       t_staff.mobile,\n" +
                    "       t_staff.tel,\n" +
                    "       t_staff.portrait_url,\n" +
                    "       t_staff.portrait_big_url,\n" +
                    "       t_staff.depart_id,\n" +
                    "       t_staff.duty,\n" +
                    "       t_staff.version,\n" +
                    "       t_staff.user_type,\n" +
                    "       t_depart.depart_path,\n" +
                    "       t_depart.manager_id, \n" +
                    "       t_depart.name AS depart_name,\n" +
                    "       t_staff.alias,\n" +
                    "       t_staff.supervisor_id,\n" +
                    "       t_staff.supervisor_name,\n" +
                    "       t_staff.executive_level\n" +
                    "FROM t_staff\n" +
                    "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                    "LEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id \n" +
                    "WHERE t_staff.mobile IN " + phoneNumberStr;
            // The same quoted list is checked against tel, so a number matches on either the
            // mobile or the landline column.
            sql += " OR t_staff.tel IN ";
            String telStr = "(";
            for (int i = 0; i < phoneNumberList.size(); i++) {
                if (i > 0) {
                    telStr += ",";
                }
                telStr += "'" + String.valueOf(phoneNumberList.get(i)).replace("'", "''") + "'";
            }
            telStr += ")";
            sql += telStr;
            sql += " ORDER BY CASE t_staff.uid \n";
            for (int i = 0; i < phoneNumberList.size(); i++) {
                sql += "WHEN '" + String.valueOf(phoneNumberList.get(i)).replace("'", "''") + "' THEN " + (i + 1) + "\n";
            }
            sql += "END";
            SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
            if (db != null) {
                Cursor cursor = null;
                try {
                    // There are no bind arguments because every value is already inlined in the
                    // SQL text.
                    cursor = db.rawQuery(sql, null);
                    if (cursor != null) {
                        // A single number can yield several rows, one per staff row whose mobile
                        // or tel matches.
                        while (cursor.moveToNext()) {
                            StaffInfo staffInfo = new StaffInfo();
                            // 用户ID
                            if (cursor.getColumnIndex("uid") != -1) {
                                staffInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
                            }
                            // 用户邮箱
                            if (cursor.getColumnIndex("email") != -1) {
                                staffInfo.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                            }
                            // 用户姓名
                            if (cursor.getColumnIndex("name") != -1) {
                                // This reads the staff name, because the department name is
                                // selected under the alias depart_name.
                                staffInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                            }
                            // 用户手机号
                            if (cursor.getColumnIndex("mobile") != -1) {
                                staffInfo.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
                            }
                            // 用户座机
                            if (cursor.getColumnIndex("tel") != -1) {
                                staffInfo.setTel(cursor.getString(cursor.getColumnIndex("tel")));
                            }
                            // 用户头像
                            if (cursor.getColumnIndex("portrait_url") != -1) {
                                staffInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                            }
                            // 用户大头像
                            if (cursor.getColumnIndex("portrait_big_url") != -1) {
                                staffInfo.setPortraitBigUrl(cursor.getString(cursor.getColumnIndex("portrait_big_url")));
                            }
                            //部门ID
                            if (cursor.getColumnIndex("depart_id") != -1) {
                                staffInfo.setDepartmentId(cursor.getString(cursor.getColumnIndex("depart_id")));
                            }
                            //部门管理者ID
                            if (cursor.getColumnIndex("manager_id") != -1) {
                                staffInfo.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
                            }
                            //部门名称
                            if (cursor.getColumnIndex("depart_name") != -1) {
                                staffInfo.setDepartmentName(cursor.getString(cursor.getColumnIndex("depart_name")));
                            }
                            // 用户职务
                            if (cursor.getColumnIndex("duty") != -1) {
                                staffInfo.setDuty(cursor.getString(cursor.getColumnIndex("duty")));
                            }
                            // 版本号
                            if (cursor.getColumnIndex("version") != -1) {
                                staffInfo.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                            }
                            // 用户类型
                            if (cursor.getColumnIndex("user_type") != -1) {
                                staffInfo.setUserType(UserType.valueOf(cursor.getInt(cursor.getColumnIndex("user_type"))));
                            }
                            // 用户部门路径
                            if (cursor.getColumnIndex("depart_path") != -1) {
                                staffInfo.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
                            }
                            if (cursor.getColumnIndex("alias") != -1) {
                                staffInfo.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
                            }
                            if (cursor.getColumnIndex("supervisor_id") != -1) {
                                staffInfo.setSupervisorId(cursor.getString(cursor.getColumnIndex("supervisor_id")));
                            }
                            if (cursor.getColumnIndex("supervisor_name") != -1) {
                                staffInfo.setSupervisorName(cursor.getString(cursor.getColumnIndex("supervisor_name")));
                            }
                            if (cursor.getColumnIndex("executive_level") != -1) {
                                // Only a stored value of exactly 1 counts as executive. Null or
                                // any other number means false.
                                staffInfo.setExecutive(cursor.getInt(cursor.getColumnIndex("executive_level")) == 1);
                            }
                            list.add(staffInfo);
                        }
                    }
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error in getStaffListByPhoneNumberList", e);
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            SLog.e("Teams-Log", TAG, "Error closing cursor in getStaffListByPhoneNumberList", e);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * 获取已经删除的staff信息
     */
    private void getDeletedStaffInfo(String staffId, Callback<StaffInfo> callback) {
        if (taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT * FROM t_deleted_user where uid = ? ", new String[]{staffId});
                StaffInfo staffInfo = new StaffInfo();
                // A local hit is marked DELETED and returned with only the id, name and both
                // portraits set.
                if (cursor != null && cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String portraitUrl = cursor.getString(cursor.getColumnIndex("portrait_url"));
                    String portraitBigUrl = cursor.getString(cursor.getColumnIndex("portrait_big_url"));
                    staffInfo.setId(staffId);
                    staffInfo.setName(name);
                    staffInfo.setPortraitUrl(portraitUrl);
                    staffInfo.setPortraitBigUrl(portraitBigUrl);
                    staffInfo.setState(StaffInfo.StaffState.DELETED);
                    // The callback runs inside the try, so anything it throws is logged below
                    // instead of reaching the caller.
                    if (callback != null) {
                        callback.onSuccess(staffInfo);
                    }
                } else {
                    HashMap<String, List<String>> params = new HashMap<>();
                    List<String> ids = new ArrayList<>();
                    ids.add(staffId);
                    params.put("ids", ids);
                    if (taskDispatcher.getHttpClientHelper() != null) {
                        taskDispatcher.getHttpClientHelper().post("/staffs/batch", params, new Callback<InternalStaffList>() {
                            @Override
                            public void onSuccess(InternalStaffList internalStaffList) {
                                if (internalStaffList != null && internalStaffList.getStaffInfoList() != null) {
                                    for (StaffInfo staffInfo : internalStaffList.getStaffInfoList()) {
                                        // Only the entry whose user id equals staffId is used, and
                                        // the loop stops at the first such entry. If none matches,
                                        // the callback is not called.
                                        if (staffInfo != null && staffId.equals(staffInfo.getUserId())) {
                                            // A default avatar is generated only when both
                                            // portraits are empty. The same value then fills both
                                            // fields.
                                            if (TextUtils.isEmpty(staffInfo.getPortraitUrl()) && TextUtils.isEmpty(staffInfo.getPortraitBigUrl())) {
                                                String portraitUri = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
                                                Uri uri = Uri.parse(portraitUri);
                                                staffInfo.setPortraitUrl(uri.toString());
                                                staffInfo.setPortraitBigUrl(uri.toString());
                                            }
                                            // The cache is refreshed and the staff is stored as
                                            // deleted before the callback runs.
                                            refreshCacheUserInfo(staffInfo);
                                            saveDeletedStaff(staffInfo);
                                            if (callback != null) {
                                                callback.onSuccess(staffInfo);
                                            }
                                            break;
                                        }
                                    }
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
                }
            } catch (Exception e) {
                SLog.e("Teams-Log", TAG, "Error in getDeletedStaffInfo", e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        SLog.e("Teams-Log", TAG, "Error closing cursor in getDeletedStaffInfo", e);
                    }
                }
            }
        } else {
            // Without a dispatcher or database helper, the lookup only logs and the callback is
            // never called.
            SLog.e("Teams-Log", TAG, "getDeletedStaffInfo taskDispatcher or db is not init", true);
        }
    }
}
