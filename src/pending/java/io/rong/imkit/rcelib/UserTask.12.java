package io.rong.imkit.rcelib;
import android.database.Cursor;
import android.text.TextUtils;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.sentry.SentryReportUtil;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import io.rong.imkit.model.AppRobotInfo;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;

import java.util.ArrayList;
import java.util.List;

public class UserTask extends ITask {

    /**
     * 获取部分staff数据
     *
     * @param limit 最多返回的条数
     */
    public List<StaffInfo> getLimitUser(int limit) {
        List<StaffInfo> infos = new ArrayList<>();

        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getLimitUser taskDispatcher or db is not init", true);
            // An empty list, never null, is returned when the dispatcher or its db helper is not
            // ready.
            return infos;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();

        if (db != null) {
            Cursor cursor = null;
            String sql = "SELECT t_staff.uid,\n" +
                    "       t_staff.email,\n" +
                    "       t_staff.name,\n" +
                    "       t_staff.mobile,\n" +
                    "       t_staff.tel,\n" +
                    "       t_staff.portrait_url,\n" +
                    "       t_staff.portrait_big_url,\n" +
                    "       t_staff.depart_id,\n" +
                    "       t_staff.company_id,\n" +
                    "       t_staff.duty,\n" +
                    "       t_staff.version,\n" +
                    "       t_staff.user_type,\n" +
                    "       t_depart.depart_path,\n" +
                    "       t_depart.manager_id, \n" +
                    "       t_depart.name AS depart_name,\n" +
                    "       t_staff.alias,\n" +
                    "       t_staff.supervisor_id,\n" +
                    "       t_staff.supervisor_name,\n" +
                    "       t_staff.int_p1,\n" +
                    "       t_staff.int_p2,\n" +
                    "       t_staff.vchar_p3,\n" +
                    "       t_staff.executive_level,\n" +
                    "       t_staff.extra,\n" +
                    "       t_staff.staff_no,\n" +
                    "       t_staff.job_tag\n" +
                    "FROM t_staff\n" +
                    "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                    "LEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id \n LIMIT ?";
            try {
                // The limit is bound as a string argument rather than concatenated into the SQL.
                cursor = db.rawQuery(sql, new String[]{limit + ""});
                while (cursor.moveToNext()) {
                    StaffInfo staffInfo = new StaffInfo();
                    // getColumnIndex returns -1 for a column not in the result, in which case the
                    // field keeps its StaffInfo default.
                    if (cursor.getColumnIndex("uid") != -1) {
                        staffInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
                    }
                    if (cursor.getColumnIndex("email") != -1) {
                        staffInfo.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                    }
                    if (cursor.getColumnIndex("name") != -1) {
                        staffInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                    }
                    if (cursor.getColumnIndex("mobile") != -1) {
                        staffInfo.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
                    }
                    if (cursor.getColumnIndex("tel") != -1) {
                        staffInfo.setTel(cursor.getString(cursor.getColumnIndex("tel")));
                    }
                    if (cursor.getColumnIndex("portrait_url") != -1) {
                        staffInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                    }
                    if (cursor.getColumnIndex("portrait_big_url") != -1) {
                        staffInfo.setPortraitBigUrl(cursor.getString(cursor.getColumnIndex("portrait_big_url")));
                    }
                    if (cursor.getColumnIndex("depart_id") != -1) {
                        staffInfo.setDepartmentId(cursor.getString(cursor.getColumnIndex("depart_id")));
                    }
                    if (cursor.getColumnIndex("company_id") != -1) {
                        staffInfo.setCompanyId(cursor.getString(cursor.getColumnIndex("company_id")));
                    }
                    if (cursor.getColumnIndex("manager_id") != -1) {
                        staffInfo.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
                    }
                    if (cursor.getColumnIndex("depart_name") != -1) {
                        staffInfo.setDepartmentName(cursor.getString(cursor.getColumnIndex("depart_name")));
                    }
                    if (cursor.getColumnIndex("duty") != -1) {
                        staffInfo.setDuty(cursor.getString(cursor.getColumnIndex("duty")));
                    }
                    if (cursor.getColumnIndex("version") != -1) {
                        staffInfo.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                    }
                    if (cursor.getColumnIndex("user_type") != -1) {
                        staffInfo.setUserType(UserType.valueOf(cursor.getInt(cursor.getColumnIndex("user_type"))));
                    }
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
                    if (cursor.getColumnIndex("int_p1") != -1) {
                        staffInfo.setExtra1(cursor.getInt(cursor.getColumnIndex("int_p1")));
                    }
                    if (cursor.getColumnIndex("int_p2") != -1) {
                        staffInfo.setExtra2(cursor.getInt(cursor.getColumnIndex("int_p2")));
                    }
                    if (cursor.getColumnIndex("vchar_p3") != -1) {
                        staffInfo.setExtra3(cursor.getString(cursor.getColumnIndex("vchar_p3")));
                    }
                    if (cursor.getColumnIndex("executive_level") != -1) {
                        // Only the stored value 1 marks an executive; any other number maps to
                        // false.
                        staffInfo.setExecutive(cursor.getInt(cursor.getColumnIndex("executive_level")) == 1);
                    }
                    if (cursor.getColumnIndex("extra") != -1) {
                        staffInfo.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
                    }
                    if (cursor.getColumnIndex("staff_no") != -1) {
                        staffInfo.setStaffNo(cursor.getString(cursor.getColumnIndex("staff_no")));
                    }
                    if (cursor.getColumnIndex("job_tag") != -1) {
                        staffInfo.setJob_tag(cursor.getString(cursor.getColumnIndex("job_tag")));
                    }
                    infos.add(staffInfo);
                }
            } catch (Exception e) {
                // Any failure while reading is reported and the rows read so far are still
                // returned, so callers may get a partial list.
                SentryReportUtil.getInstance().reportException(e);
            } finally {
                // Closed in finally so the cursor is released on both the normal and the exception
                // path.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return infos;
    }

    /**
     * 根据id从results查询头像
     */
    public String getUserPortraitUrl(String tartId, List<StaffInfo> results) {
        // Returns on the first entry whose id matches; results and each entry's user id must be
        // non-null. Null means no entry matched.
        for (StaffInfo result : results) {
            if (result.getUserId().equals(tartId)) {
                String url = result.getPortraitUrl();
                if (TextUtils.isEmpty(url)) {
                    // An entry without a stored portrait gets a generated default avatar, so a
                    // match always yields a value.
                    return DefaultPortraitGenerate.generateDefaultAvatar(result);
                }
                return url;
            }
        }
        return null;
    }

    public AppRobotInfo getAppRobotInfo(StaffInfo staffInfo) {
        // Only robot users other than the file-transfer robot are parsed; their extra field holds
        // the robot JSON. Malformed JSON gives null instead of an exception.
        if (staffInfo != null && staffInfo.getUserType() == UserType.ROBOT && !TextUtils.equals(FeatureConfigManager.getInstance().getFileTransferRobotId(), staffInfo.getUserId())) {
            try {
                return new Gson().fromJson(staffInfo.getExtra(), AppRobotInfo.class);
            } catch (JsonSyntaxException e) {
                return null;
            }
        }
        return null;
    }

    public AppRobotInfo getAppRobotInfo(String userId) {
        // Reads the cache only; a user not cached yields null.
        StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfoOnlyCache(userId, false);
        if (staffInfo != null && staffInfo.getUserType() == UserType.ROBOT && !TextUtils.equals(FeatureConfigManager.getInstance().getFileTransferRobotId(), userId)) {
            try {
                return new Gson().fromJson(staffInfo.getExtra(), AppRobotInfo.class);
            } catch (JsonSyntaxException e) {
                return null;
            }
        }
        return null;
    }

    public AppRobotInfo getAppRobotSearchInfo(SearchStaffInfo staffInfo) {
        // staffInfo is dereferenced right away, so it must not be null.
        String userId = staffInfo.getId();
        int userType = staffInfo.getUserType();
        String extra = staffInfo.getExtra();
        if (userType == UserType.ROBOT.getValue() && !TextUtils.equals(FeatureConfigManager.getInstance().getFileTransferRobotId(), userId)) {
            try {
                // Search results may carry no extra, so it is taken from the full staff record
                // when that record exists.
                if (TextUtils.isEmpty(extra)) {
                    StaffInfo sInfo = UserDataCacheManager.getInstance().getStaffInfo(userId);
                    if (sInfo != null) {
                        extra = sInfo.getExtra();
                    }
                }
                // If no extra is found in either place the method returns null.
                if (!TextUtils.isEmpty(extra)) {
                    try {
                        return new Gson().fromJson(extra, AppRobotInfo.class);
                    } catch (JsonSyntaxException e) {
                        SLog.e("Teams-Log", TAG, e.getMessage());
                        return null;
                    } catch (NullPointerException e) {
                        SLog.e("Teams-Log", TAG, e.getMessage());
                        return null;
                    }
                }
            } catch (JsonSyntaxException e) {
                return null;
            }
        }
        return null;
    }

    public List<String> getJob_tags(String job_tag) {
        // The list is created before any parsing, so the result is never null; empty or unmarked
        // input gives an empty list.
        List<String> job_tags = null;
        try {
            job_tags = new ArrayList<>();
            if (!TextUtils.isEmpty(job_tag)) {
                if (job_tag.contains(";;;")) {
                    String[] strings = job_tag.split(";;;");
                    if (strings.length > 1) {
                        // Expects "count;;;tag1;;tag2;;...", e.g. "3;;;dev;;qa;;ops" gives size 3
                        // and tags [dev, qa, ops]. A non-numeric count ends up in the catch and
                        // returns the still-empty list.
                        int size = Integer.valueOf(strings[0]);
                        String tempJob_String = strings[1];
                        if (!TextUtils.isEmpty(tempJob_String)) {
                            if (tempJob_String.contains(";;")) {
                                String[] tempStrings = tempJob_String.split(";;");
                                // Only the first `size` pieces are taken, so "2;;;dev;;qa;;ops"
                                // yields [dev, qa]; the count must not exceed the number of
                                // pieces.
                                for (int i = 0; i < size; i++) {
                                    job_tags.add(tempStrings[i]);
                                }
                            } else {
                                // A single tag without ";;" is added as is, whatever the count
                                // says, so "5;;;dev" yields [dev].
                                job_tags.add(tempJob_String);
                            }
                        }
                    }
                }
            }
        } catch (NumberFormatException e) {
            return job_tags;
        }
        return job_tags;
    }
}
