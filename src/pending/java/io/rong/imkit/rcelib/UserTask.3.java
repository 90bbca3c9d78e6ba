package io.rong.imkit.rcelib;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import cn.rongcloud.common.bean.WearPendantStaffBean;
import cn.rongcloud.common.bean.WearPendantStaffChildBean;
import cn.rongcloud.common.util.log.SLog;

import io.rong.common.FileUtils;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.rcelib.utils.SearchUtils;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserTask extends ITask {

    /**
     * 数据库相关操作
     */
    public void saveStaffInfoToDb(final StaffInfo staffInfo) {
        SLog.e(
                "Teams-Log",
                TAG,
                "保存用户信息：" + staffInfo.getUserId() + "==" + staffInfo.getExtra());
        // The insert runs later on the work handler, so staffInfo is read at that time, not at
        // call time. The log line above runs on the calling thread.
        if (taskDispatcher != null && taskDispatcher.getWorkHandler() != null) {
            taskDispatcher
                    .getWorkHandler()
                    .post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (taskDispatcher.getDbHelper() != null) {
                                        SQLiteDatabase db =
                                                taskDispatcher.getDbHelper().getWritableDatabase();
                                        if (db == null) return;
                                        db.beginTransaction();
                                        SQLiteStatement statement =
                                                db.compileStatement(
                                                        "INSERT OR REPLACE INTO t_staff(uid, email, name, mobile, tel, portrait_url, portrait_big_url, depart_id, company_id, duty, version, name_pinyin_initial, name_pinyin_full, alias_pinyin_initial, alias_pinyin_full,supervisor_id,user_type, supervisor_name, state, executive_level,duty_pinyin_initial,duty_pinyin_full, int_p1, int_p2, vchar_p3, extra,staff_no,job_tag,job_tag_pinyin_initial,job_tag_pinyin_full) "
                                                                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?,?,?,?,?)");
                                        try {
                                            statement.bindString(1, staffInfo.getUserId());
                                            statement.bindString(2, staffInfo.getEmail());
                                            statement.bindString(3, staffInfo.getName());
                                            statement.bindString(4, staffInfo.getMobile());
                                            statement.bindString(5, staffInfo.getTel());
                                            // Local file URIs are stored as "", so only remote
                                            // portrait addresses are persisted in columns 6 and 7.
                                            if (!TextUtils.isEmpty(staffInfo.getPortraitUrl())
                                                    && !FileUtils.isValidateLocalUri(
                                                            Uri.parse(staffInfo.getPortraitUrl())))
                                                statement.bindString(
                                                        6, staffInfo.getPortraitUrl());
                                            else statement.bindString(6, "");
                                            if (staffInfo.getPortraitBigUrl() != null
                                                    && !FileUtils.isValidateLocalUri(
                                                            Uri.parse(
                                                                    staffInfo.getPortraitBigUrl())))
                                                statement.bindString(
                                                        7, staffInfo.getPortraitBigUrl());
                                            else statement.bindString(7, "");
                                            // An empty department id is stored as "0", not as an
                                            // empty string.
                                            statement.bindString(
                                                    8,
                                                    TextUtils.isEmpty(staffInfo.getDepartmentId())
                                                            ? "0"
                                                            : staffInfo.getDepartmentId());
                                            // Columns 9, 10 and 27 stay unbound when their value
                                            // is missing, and SQLite reads an unbound parameter as
                                            // NULL. INSERT OR REPLACE rewrites the whole row, so
                                            // an earlier company, duty or staff number is cleared
                                            // rather than kept.
                                            if (staffInfo.getCompanyId() != null)
                                                statement.bindString(9, staffInfo.getCompanyId());
                                            if (staffInfo.getDuty() != null)
                                                statement.bindString(10, staffInfo.getDuty());

                                            statement.bindLong(11, staffInfo.getVersion());

                                            // A precomputed search key wins, and one is derived
                                            // from the name only when it is empty. Columns 13, 21,
                                            // 22, 29 and 30 follow the same rule with their own
                                            // source fields.
                                            statement.bindString(
                                                    12,
                                                    TextUtils.isEmpty(
                                                                    staffInfo
                                                                            .getName_keyword_initial())
                                                            ? SearchUtils.initialSearchableString(
                                                                    staffInfo.getName())
                                                            : staffInfo
                                                                    .getName_keyword_initial());
                                            statement.bindString(
                                                    13,
                                                    TextUtils.isEmpty(
                                                                    staffInfo
                                                                            .getName_keyword_full())
                                                            ? SearchUtils.fullSearchableString(
                                                                    staffInfo.getName())
                                                            : staffInfo.getName_keyword_full());
                                            // Alias search keys are always derived here, and no
                                            // precomputed value is consulted.
                                            statement.bindString(
                                                    14,
                                                    SearchUtils.initialSearchableString(
                                                            staffInfo.getAlias()));
                                            statement.bindString(
                                                    15,
                                                    SearchUtils.fullSearchableString(
                                                            staffInfo.getAlias()));
                                            statement.bindString(
                                                    16,
                                                    TextUtils.isEmpty(staffInfo.getSupervisorId())
                                                            ? ""
                                                            : staffInfo.getSupervisorId());
                                            statement.bindLong(
                                                    17, staffInfo.getUserType().getValue());
                                            statement.bindString(
                                                    18,
                                                    !TextUtils.isEmpty(
                                                                    staffInfo.getSupervisorName())
                                                            ? staffInfo.getSupervisorName()
                                                            : "");
                                            statement.bindLong(19, staffInfo.getState().getValue());
                                            statement.bindLong(
                                                    20, staffInfo.isExecutive() ? 1 : 0);
                                            statement.bindString(
                                                    21,
                                                    TextUtils.isEmpty(
                                                                    staffInfo
                                                                            .getDuty_keyword_initial())
                                                            ? SearchUtils.initialSearchableString(
                                                                    staffInfo.getDuty())
                                                            : staffInfo
                                                                    .getDuty_keyword_initial());
                                            statement.bindString(
                                                    22,
                                                    TextUtils.isEmpty(
                                                                    staffInfo
                                                                            .getDuty_keyword_full())
                                                            ? SearchUtils.fullSearchableString(
                                                                    staffInfo.getDuty())
                                                            : staffInfo.getDuty_keyword_full());

                                            statement.bindLong(23, staffInfo.getExtra1());

                                            statement.bindLong(24, staffInfo.getExtra2());

                                            statement.bindString(25, staffInfo.getExtra3());

                                            statement.bindString(26, staffInfo.getExtra());

                                            // An empty staff number leaves column 27 NULL in the
                                            // replaced row, by the same rule as columns 9 and 10.
                                            if (!TextUtils.isEmpty(staffInfo.getStaffNo())) {
                                                statement.bindString(27, staffInfo.getStaffNo());
                                            }

                                            // 职务数据
                                            statement.bindString(28, staffInfo.getJob_tag());
                                            // 获取职务拼音
                                            List<String> jobTags = staffInfo.getJob_tags();
                                            StringBuffer initials = new StringBuffer();
                                            StringBuffer fulls = new StringBuffer();
                                            // Each job tag must contain a ';' with text after it.
                                            // Only the text between the first and second ';' is
                                            // indexed. An entry without it throws, the catch below
                                            // only logs it, and the transaction is rolled back so
                                            // the row is not saved. The converted parts are
                                            // appended with no separator, so tags "1;Sales" and
                                            // "2;Ops" give the forms of "Sales" followed directly
                                            // by those of "Ops".
                                            for (String jobTag : jobTags) {
                                                initials.append(
                                                        SearchUtils.initialSearchableString(
                                                                jobTag.split(";")[1]));
                                                fulls.append(
                                                        SearchUtils.fullSearchableString(
                                                                jobTag.split(";")[1]));
                                            }
                                            statement.bindString(
                                                    29,
                                                    TextUtils.isEmpty(
                                                                    staffInfo
                                                                            .getJob_tag_keyword_initial())
                                                            ? initials.toString()
                                                            : staffInfo
                                                                    .getJob_tag_keyword_initial());

                                            statement.bindString(
                                                    30,
                                                    TextUtils.isEmpty(
                                                                    staffInfo
                                                                            .getJob_tag_keyword_full())
                                                            ? fulls.toString()
                                                            : staffInfo.getJob_tag_keyword_full());

                                            // 挂件图片地址
                                            statement.bindString(31, staffInfo.getPendantUrl());

                                            statement.executeInsert();
                                            // The current user is refreshed after the row is
                                            // marked successful, but before endTransaction in
                                            // finally commits it.
                                            db.setTransactionSuccessful();
                                            // The dispatcher's current user info is replaced only
                                            // when the saved row belongs to the logged-in user.
                                            if (TextUtils.equals(
                                                    CacheTask.getInstance().getUserId(),
                                                    staffInfo.getUserId())) {
                                                // 更新了当前登录用户
                                                taskDispatcher.updateCurrentUserInfo(staffInfo);
                                            }
                                        } catch (Exception e) {
                                            SLog.e("Teams-Log", TAG, e.toString());
                                        } finally {
                                            // This runs on both paths. If setTransactionSuccessful
                                            // has not been reached, endTransaction rolls the
                                            // insert back.
                                            statement.close();
                                            db.endTransaction();
                                        }
                                    }
                                }
                            });
        } else SLog.e("Teams-Log", TAG, "saveStaffInfoToDb taskDispatcher or db is not init", true);
    }

    /**
     * Writes both portrait columns and the version for one uid on the calling thread. Local file
     * URIs and empty values are stored as "", so only remote addresses persist.
     */
    private void updateStaffPortraitToLocal(
            String uid, String portrait_url, String portrait_big_url, Long version) {
        if (taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) return;
            db.beginTransaction();
            SQLiteStatement statement =
                    db.compileStatement(
                            "UPDATE t_staff SET portrait_url = ?, portrait_big_url = ?, version = ? "
                                    + " where uid = ? ");
            if (!TextUtils.isEmpty(portrait_url)
                    && !FileUtils.isValidateLocalUri(Uri.parse(portrait_url))) {
                statement.bindString(1, portrait_url);
            } else {
                statement.bindString(1, "");
            }
            if (!TextUtils.isEmpty(portrait_big_url)
                    && !FileUtils.isValidateLocalUri(Uri.parse(portrait_big_url))) {
                statement.bindString(2, portrait_big_url);
            } else {
                statement.bindString(2, "");
            }
            // A version of 0 is replaced by the value db.getVersion() returns. version must not be
            // null, because the comparison unboxes it.
            if (version != 0) statement.bindLong(3, version);
            else statement.bindLong(3, db.getVersion());
            statement.bindString(4, uid);

            statement.executeUpdateDelete();
            statement.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        } else
            SLog.e(
                    "Teams-Log",
                    TAG,
                    "updateStaffPortrait taskDispatcher or db is not init",
                    true);
    }

    /**
     * Rewrites job_tag and its two search columns for one uid on the calling thread. An empty
     * job_tag returns before the database is opened, so this can never clear the tag.
     */
    private void updateJobTagToDB(String user_id, String job_tag) {
        if (taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            if (TextUtils.isEmpty(job_tag)) return;
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) return;
            db.beginTransaction();
            SQLiteStatement statement =
                    db.compileStatement(
                            "UPDATE t_staff SET job_tag = ? , job_tag_pinyin_initial = ? , job_tag_pinyin_full = ?"
                                    + " where uid = ? ");

            statement.bindString(1, job_tag);
            // 获取职务拼音
            List<String> jobTags = getJob_tags(job_tag);
            StringBuffer initials = new StringBuffer();
            StringBuffer fulls = new StringBuffer();
            for (String jobTag : jobTags) {
                // Every entry getJob_tags returns must contain a ';' with text after it, as in
                // saveStaffInfoToDb.
                initials.append(SearchUtils.initialSearchableString(jobTag.split(";")[1]));
                fulls.append(SearchUtils.fullSearchableString(jobTag.split(";")[1]));
            }

            statement.bindString(2, initials.toString());
            statement.bindString(3, fulls.toString());
            statement.bindString(4, user_id);

            statement.executeUpdateDelete();
            statement.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        } else
            SLog.e(
                    "Teams-Log",
                    TAG,
                    "updateJobTagToDB taskDispatcher or db is not init",
                    true);
    }

    /** 批量更新数据库 */
    private void updateJobTagBatchToDB(Map<String, String> jobTagMap) {
        // Applies all job tag updates in one transaction with one compiled statement. A null map
        // returns early. An empty map still opens and commits an empty transaction.
        if (taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            if (jobTagMap == null) return;
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) return;
            db.beginTransaction();
            SQLiteStatement statement =
                    db.compileStatement(
                            "UPDATE t_staff SET job_tag = ? , job_tag_pinyin_initial = ? , job_tag_pinyin_full = ?"
                                    + " where uid = ? ");

            Set<String> keys = jobTagMap.keySet();
            for (String uid : keys) {
                String jobTag = jobTagMap.get(uid);
                // Clearing stops values bound for the previous uid from carrying into this row.
                statement.clearBindings();
                statement.bindString(1, jobTag);
                // 获取职务拼音
                List<String> jobTags = getJob_tags(jobTag);
                StringBuffer initials = new StringBuffer();
                StringBuffer fulls = new StringBuffer();
                for (String jobTag2 : jobTags) {
                    initials.append(SearchUtils.initialSearchableString(jobTag2.split(";")[1]));
                    fulls.append(SearchUtils.fullSearchableString(jobTag2.split(";")[1]));
                }

                statement.bindString(2, initials.toString());
                statement.bindString(3, fulls.toString());
                statement.bindString(4, uid);
                statement.executeUpdateDelete();

                // 更新缓存
                StaffInfo staffInfo =
                        UserDataCacheManager.getInstance().getStaffInfoOnlyCache(uid, false);
                // The cached StaffInfo changes before the commit below, and only when it is
                // already cached. Listeners are not notified, and only job_tag is set, not its
                // search keys.
                if (staffInfo != null) {
                    staffInfo.setJob_tag(jobTag);
                    UserDataCacheManager.getInstance().refreshStaffInfoCacheNotNotify(staffInfo);
                }
            }

            statement.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        } else
            SLog.e(
                    "Teams-Log",
                    TAG,
                    "updateJobTagToDB taskDispatcher or db is not init",
                    true);
    }

    /**
     * Overwrites company_id and version for one uid. Unlike the portrait update, a version of 0 is
     * written as it is.
     */
    private void updateStaffCompanyId(String uid, String company_id, int version) {
        if (taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) return;
            db.beginTransaction();
            SQLiteStatement statement =
                    db.compileStatement(
                            "UPDATE t_staff SET company_id = ?, version = ? " + " where uid = ? ");
            statement.bindString(1, company_id);
            statement.bindLong(2, version);
            statement.bindString(3, uid);
            statement.executeUpdateDelete();
            statement.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        } else
            SLog.e(
                    "Teams-Log",
                    TAG,
                    "updateStaffCompanyId taskDispatcher or db is not init",
                    true);
    }

    /**
     * 将人员挂件列表保存到本地数据库
     *
     * @param items 人员挂件列表
     */
    public void saveAllStaffPendantUrl(List<WearPendantStaffBean> items) {
        // A null or empty list takes the same path as an unready dispatcher and logs the same
        // message. All items are written in one transaction.
        if (taskDispatcher != null
                && taskDispatcher.getDbHelper() != null
                && items != null
                && !items.isEmpty()) {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) return;
            db.beginTransaction();
            SQLiteStatement statement =
                    db.compileStatement(
                            "INSERT OR REPLACE INTO t_staff_pendant(uid, pendant_url)"
                                    + "VALUES (?, ?)");
            for (WearPendantStaffBean bean : items) {
                if (bean != null) {
                    String staffId = bean.getMdmCode();
                    WearPendantStaffChildBean pendant = bean.getItem();
                    // Items without an id are skipped. Items with no pendant or no image URL still
                    // get a row, so an earlier URL for that uid is replaced.
                    if (!TextUtils.isEmpty(staffId)) {
                        if (pendant == null || TextUtils.isEmpty(pendant.getImgUrl())) {
                            statement.clearBindings();
                            statement.bindString(1, staffId);
                            statement.bindString(2, null);
                            statement.executeInsert();
                        } else {
                            statement.clearBindings();
                            statement.bindString(1, staffId);
                            statement.bindString(2, pendant.getImgUrl());
                            statement.executeInsert();
                        }
                    }
                }
            }
            statement.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        } else
            SLog.e(
                    "Teams-Log",
                    TAG,
                    "saveAllStaffPendantUrl taskDispatcher or db is not init",
                    true);
    }

    /**
     * Runs on the calling thread. It returns "" for an empty uid, an unready dispatcher, no
     * matching row, or a query error. A stored NULL comes back as whatever getString returns for
     * it.
     */
    public String getStaffPendantUrl(String uid) {
        if (taskDispatcher == null
                || taskDispatcher.getDbHelper() == null
                || TextUtils.isEmpty(uid)) {
            SLog.e(
                    "Teams-Log",
                    TAG,
                    "getStaffPendantUrl taskDispatcher or db is not init",
                    true);
            return "";
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return "";
        }

        Cursor cursor = null;
        String pendantUrl = "";

        try {
            // 执行查询
            cursor =
                    db.rawQuery(
                            "SELECT pendant_url FROM t_staff_pendant WHERE uid = ?",
                            new String[] {uid});

            if (cursor != null && cursor.moveToFirst()) {
                // 获取列索引
                int columnIndex = cursor.getColumnIndex("pendant_url");
                // 读取值
                pendantUrl = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            // 处理异常
            SLog.e("Teams-Log", TAG, "Error in getStaffPendantUrl", e);
        } finally {
            // 关闭游标
            if (cursor != null && !cursor.isClosed()) {
                // Close errors are logged and swallowed, so the value already read is still
                // returned.
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in getStaffPendantUrl", e);
                }
            }
        }

        return pendantUrl;
    }

    /**
     * 更新员工相关信息
     *
     * @param uid 员工id
     * @param tabName 表名
     * @param pendantUrl 挂件图片地址
     * @param portraitUrl 头像地址
     */
    public void updateStaffPendantUrl(
            String uid, String tabName, String pendantUrl, String portraitUrl) {
        // Only the exact names "t_staff_pendant" and "t_staff" do anything, and any other tabName
        // is ignored without a log. tabName reaches the SQL string only after it has matched
        // "t_staff".
        if (taskDispatcher != null
                && taskDispatcher.getDbHelper() != null
                && !TextUtils.isEmpty(uid)
                && !TextUtils.isEmpty(tabName)) {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) return;

            if ("t_staff_pendant".equals(tabName)) {
                // pendantUrl is passed on even when it is empty, with no check here.
                updatePendant(uid, pendantUrl, db);
            } else if ("t_staff".equals(tabName)) {
                String sql = "";
                // An empty portraitUrl builds no SQL and leaves t_staff untouched.
                if (!TextUtils.isEmpty(portraitUrl)) {
                    sql = "UPDATE " + tabName + " SET portrait_url = ?  where uid = ? ";
                }
                if (!TextUtils.isEmpty(sql)) {
                    try {
                        db.beginTransaction();
                        SQLiteStatement statement = db.compileStatement(sql);
                        statement.bindString(1, portraitUrl);
                        statement.bindString(2, uid);
                        statement.executeUpdateDelete();
                        statement.close();

                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }
                }
            }
        } else
            SLog.e(
                    "Teams-Log",
                    TAG,
                    "updateStaffPendantUrl taskDispatcher or db is not init",
                    true);
    }

    /**
     * 更新数据库中，对应人员的挂件地址
     *
     * @param uid 员工id
     * @param url 挂件图片地址
     * @param db 数据库
     */
    private void updatePendant(String uid, String url, SQLiteDatabase db) {
        // Runs in its own transaction on the db the caller opened. Errors are printed, and the
        // transaction ends without committing.
        try {
            db.beginTransaction();

            SQLiteStatement statement =
                    db.compileStatement(
                            "INSERT OR REPLACE INTO t_staff_pendant(uid, pendant_url)"
                                    + "VALUES (?, ?)");
            statement.clearBindings();
            statement.bindString(1, uid);
            statement.bindString(2, url);
            statement.executeInsert();

            statement.close();

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /** 获取通讯录UserInfo */
    public StaffInfo getStaffInfoFromDB(String userId) {
        // Runs on the calling thread, not on the work handler. A null id returns null without
        // touching the database.
        if (userId == null) {
            return null;
        }
        List<String> strings = new ArrayList<>(1);
        strings.add(userId);
        List<StaffInfo> staffInfos = getStaffInfoListFromDB(strings);
        // If no live row is found, the deleted-staff lookup is tried, so a removed staff member
        // can still resolve to a StaffInfo.
        if (staffInfos == null || staffInfos.isEmpty()) {
            StaffInfo item = getDeletedStaffInfoFromDb(userId);
            if (item != null) {
                staffInfos = new ArrayList<>();
                staffInfos.add(item);
            }
        }
        if (staffInfos == null || staffInfos.isEmpty()) {
            return null;
        } else {
            return staffInfos.get(0);
        }
    }

    public void getStaffInfoList(
            final List<String> staffIds, final Callback<List<StaffInfo>> callback) {
        // With no dispatcher, no work handler, or a null or empty id list, the callback gets an
        // empty list at once on the calling thread instead of later on the work handler.
        if (taskDispatcher != null
                && taskDispatcher.getWorkHandler() != null
                && staffIds != null
                && !staffIds.isEmpty()) {
            taskDispatcher
                    .getWorkHandler()
                    .post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    final List<StaffInfo> staffInfos = getStaffInfoListFromDB(staffIds);
                                    // Ids found locally are removed from the caller's own list, so
                                    // that list must be mutable. Afterwards it holds only the ids
                                    // sent to the server. With duplicate ids the local result
                                    // looks short, and remove drops only one copy of each found
                                    // id, so the other copy is requested from the server.
                                    if (staffInfos.size() < staffIds.size()) {
                                        // 缺人员信息
                                        for (StaffInfo item : staffInfos) {
                                            staffIds.remove(item.getUserId());
                                        }
                                        // 从服务器获取
                                        getBatchStaffInfoFromServer(
                                                staffIds,
                                                new Callback<List<StaffInfo>>() {
                                                    @Override
                                                    public void onSuccess(List<StaffInfo> result) {
                                                        // Server results are appended after the local ones,
                                                        // so the order does not follow staffIds. On failure
                                                        // the local hits are dropped and only the error code
                                                        // is reported.
                                                        staffInfos.addAll(result);
                                                        if (callback != null)
                                                            callback.onSuccess(staffInfos);
                                                    }

                                                    @Override
                                                    public void onFail(RceErrorCode errorCode) {
                                                        if (callback != null)
                                                            callback.onFail(errorCode);
                                                    }
                                                });
                                    } else {
                                        if (callback != null) callback.onSuccess(staffInfos);
                                    }
                                }
                            });
        } else if (callback != null) callback.onSuccess(new ArrayList<StaffInfo>());
    }

}
