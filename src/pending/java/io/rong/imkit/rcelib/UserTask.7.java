package io.rong.imkit.rcelib;
import android.database.Cursor;
import android.text.TextUtils;
import cn.rongcloud.common.util.log.SLog;
import io.rong.imkit.model.SearchPositionInfo;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.rcelib.db.DbHelper;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.utils.SearchUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the local t_staff tables through the dispatcher's DbHelper. If the dispatcher, the
 * helper or the database is missing, or the keyword is empty, the search methods return an empty
 * list.
 */
public class UserTask extends ITask {

    /**
     * Return true to keep a staff entry in the result.
     */
    public interface SearchFilter {
        boolean filter(SearchStaffInfo staff);
    }

    private List<SearchStaffInfo> searchPositionFromDb(String searchKeyword, final int limit, final int offset) {
        List<SearchStaffInfo> searchPositionInfoList = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchPositionFromDb taskDispatcher or db is not init", true);
            return searchPositionInfoList;
        }
        // An empty keyword gives an empty list without touching the database.
        if (TextUtils.isEmpty(searchKeyword)) {
            return searchPositionInfoList;
        }
        String escapeString = DbHelper.sqliteEscape(searchKeyword);
        // If escaping leaves nothing, nothing is searched.
        if (TextUtils.isEmpty(escapeString)) {
            return searchPositionInfoList;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return searchPositionInfoList;
        }
        // GROUP BY duty returns one row per duty. count(t_staff.uid) is the number of staff with
        // that duty, and the other staff columns come from one row of that group. LIMIT and OFFSET
        // therefore page through duties, not staff.
        String sql = "SELECT t_staff.uid, t_staff.name, t_staff.alias, t_staff.portrait_url, t_staff.duty, count(t_staff.uid), " +
                " t_staff.executive_level, REPLACE(t_staff.duty_pinyin_full,'|','') as full, t_staff.mobile FROM t_staff WHERE (t_staff.duty LIKE '%?%' ESCAPE '/' OR t_staff.duty_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.duty_pinyin_full LIKE '%$?%' ESCAPE '/') " +
                "GROUP BY t_staff.duty ORDER BY full ASC, t_staff.uid ASC " +
                "Limit " + limit + " Offset " + offset;

        // Every ? in the template becomes the escaped keyword as plain text, and rawQuery gets no
        // bind arguments. The '%$?%' pattern matches only where the keyword directly follows a '$'
        // in duty_pinyin_full.
        sql = sql.replace("?", escapeString);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    SearchStaffInfo searchPositionInfo = new SearchStaffInfo();
                    searchPositionInfo.setId(cursor.getString(0));
                    searchPositionInfo.setName(cursor.getString(1));
                    searchPositionInfo.setAlias(cursor.getString(2));
                    searchPositionInfo.setPortraitUrl(cursor.getString(3));
                    String duty = cursor.getString(4);
                    searchPositionInfo.setPosition(duty);
                    int dutyCount = cursor.getInt(5);
                    searchPositionInfo.setCount(dutyCount);
                    searchPositionInfo.setExecutive(cursor.getInt(6) == 1);
                    searchPositionInfo.setPhoneNumber(cursor.getString(8));
                    // Only the duty is matched here, so the name and alias ranges are set to 0..0.
                    searchPositionInfo.setNameMatchStart(0);
                    searchPositionInfo.setNameMatchEnd(0);
                    searchPositionInfo.setAliasMatchStart(0);
                    searchPositionInfo.setAliasMatchEnd(0);
                    if (duty != null) {
                        SearchUtils.Range range = SearchUtils.rangeOfKeyword(duty, searchKeyword);
                        if (range != null) {
                            searchPositionInfo.setPositionMatchStart(range.getStart());
                            // The stored end is the range end plus one. For example, a range of
                            // 1..2 is stored as start 1 and end 3.
                            searchPositionInfo.setPositionMatchEnd(range.getEnd() + 1);
                        }
                    }
                    searchPositionInfoList.add(searchPositionInfo);
                }
            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "Error in searchPositionFromDb", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in searchPositionFromDb", e);
                }
            }
        }
        return searchPositionInfoList;
    }

    private List<SearchPositionInfo> searchPositionInfosFromDb(String searchKeyword, final int limit, final int offset) {
        List<SearchPositionInfo> searchPositionInfoList = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchPositionInfosFromDb taskDispatcher or db is not init", true);
            return searchPositionInfoList;
        }
        if (TextUtils.isEmpty(searchKeyword)) {
            return searchPositionInfoList;
        }
        String escapeString = DbHelper.sqliteEscape(searchKeyword);
        if (TextUtils.isEmpty(escapeString)) {
            return searchPositionInfoList;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return searchPositionInfoList;
        }
        String sql = "SELECT t_staff.uid, t_staff.name, t_staff.alias, t_staff.portrait_url, t_staff.duty, count(t_staff.uid), " +
                " t_staff.executive_level, REPLACE(t_staff.duty_pinyin_full,'|','') as full, t_staff.mobile FROM t_staff WHERE (t_staff.duty LIKE '%?%' ESCAPE '/' OR t_staff.duty_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.duty_pinyin_full LIKE '%$?%' ESCAPE '/') " +
                "GROUP BY t_staff.duty ORDER BY full ASC, t_staff.uid ASC " +
                "Limit " + limit + " Offset " + offset;

        sql = sql.replace("?", escapeString);

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            String lastDuty = "";
            SearchPositionInfo searchPositionInfo = null;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String duty = cursor.getString(4);
                    // A new position starts on the first row and whenever the duty differs from
                    // the previous row's. lastDuty.equals(null) is false, so a null duty always
                    // starts a new position. Because the query groups by duty, each row normally
                    // opens its own position.
                    if (searchPositionInfo == null || !lastDuty.equals(duty)) {
                        lastDuty = duty;
                        searchPositionInfo = new SearchPositionInfo();
                        searchPositionInfo.setPosition(duty);
                        if (duty != null) {
                            SearchUtils.Range range = SearchUtils.rangeOfKeyword(duty, searchKeyword);
                            if (range != null) {
                                searchPositionInfo.setPositionMatchStart(range.getStart());
                                searchPositionInfo.setPositionMatchEnd(range.getEnd() + 1);
                            }
                        }
                        searchPositionInfoList.add(searchPositionInfo);
                    }
                    SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
                    searchStaffInfo.setId(cursor.getString(0));
                    searchStaffInfo.setName(cursor.getString(1));
                    searchStaffInfo.setAlias(cursor.getString(2));
                    searchStaffInfo.setPortraitUrl(cursor.getString(3));
                    searchStaffInfo.setPosition(duty);
                    searchStaffInfo.setExecutive(cursor.getInt(6) == 1);
                    searchStaffInfo.setPhoneNumber(cursor.getString(8));
                    searchStaffInfo.setNameMatchStart(0);
                    searchStaffInfo.setNameMatchEnd(0);
                    searchStaffInfo.setAliasMatchStart(0);
                    searchStaffInfo.setAliasMatchEnd(0);
                    searchPositionInfo.addSearchStaffInfos(searchStaffInfo);
                    // The staff count is overwritten on every row, so the last row of a position
                    // decides it.
                    searchPositionInfo.setStaffCount(cursor.getInt(5));
                }
            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "Error in searchPositionInfosFromDb", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in searchPositionInfosFromDb", e);
                }
            }
        }
        return searchPositionInfoList;
    }

    private List<SearchStaffInfo> searchStaffInPositionFromDb(String duty) {
        List<SearchStaffInfo> contactInfoList = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchStaffInPositionFromDb taskDispatcher or  db is not init", true);
            return contactInfoList;
        }
        if (TextUtils.isEmpty(duty)) {
            return contactInfoList;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return contactInfoList;
        }
        String escapeString = DbHelper.sqliteEscape(duty);
        if (TextUtils.isEmpty(escapeString)) {
            return contactInfoList;
        }
        // Exact match on duty. This SELECT has no count column, so executive_level is at index 5
        // and mobile at index 7.
        String sql = "SELECT t_staff.uid, t_staff.name, t_staff.alias, t_staff.portrait_url, t_staff.duty, " +
                " t_staff.executive_level, REPLACE(t_staff.duty_pinyin_full,'|','') as full, t_staff.mobile FROM t_staff WHERE t_staff.duty = '?' " +
                " ORDER BY t_staff.name_pinyin_full ASC";
        sql = sql.replace("?", escapeString);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
                    searchStaffInfo.setId(cursor.getString(0));
                    searchStaffInfo.setName(cursor.getString(1));
                    searchStaffInfo.setAlias(cursor.getString(2));
                    searchStaffInfo.setPortraitUrl(cursor.getString(3));
                    String duty1 = cursor.getString(4);
                    searchStaffInfo.setPosition(duty1);
                    searchStaffInfo.setExecutive(cursor.getInt(5) == 1);
                    searchStaffInfo.setPhoneNumber(cursor.getString(7));
                    searchStaffInfo.setNameMatchStart(0);
                    searchStaffInfo.setNameMatchEnd(0);
                    searchStaffInfo.setAliasMatchStart(0);
                    searchStaffInfo.setAliasMatchEnd(0);
                    if (duty1 != null) {
                        // The duty is matched against itself, so the range normally covers the
                        // whole position text.
                        SearchUtils.Range range = SearchUtils.rangeOfKeyword(duty1, duty);
                        if (range != null) {
                            searchStaffInfo.setPositionMatchStart(range.getStart());
                            searchStaffInfo.setPositionMatchEnd(range.getEnd() + 1);
                        }
                    }
                    contactInfoList.add(searchStaffInfo);
                }
            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "Error in searchStaffInPositionFromDb", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in searchStaffInPositionFromDb", e);
                }
            }
        }
        return contactInfoList;
    }

    public List<SearchStaffInfo> searchStaff(String keyword) {
        return searchStaffFromDb(keyword, null, null);
    }

    public List<SearchStaffInfo> searchStaffFromDepartment(String keyword, String departId) {
        // An empty department id returns an empty list instead of falling back to an unscoped
        // search.
        if (TextUtils.isEmpty(departId)) {
            return new ArrayList<>();
        }
        return searchStaffFromDb(keyword, departId, null);
    }

    public List<SearchStaffInfo> searchStaffFromGroup(String groupId, String keyword) {
        // Passing -1 as the limit means no LIMIT clause is added.
        return searchStaffFromDb(keyword, null, groupId, null, null,-1, -1);
    }

    public List<SearchStaffInfo> searchStaffInList(String keyword, List<String> staffIdList) {
        // A null or empty id list returns an empty list instead of searching all staff.
        if (staffIdList == null || staffIdList.size() == 0) {
            return new ArrayList<>();
        }
        return searchStaffFromDb(keyword, null, staffIdList);
    }

    List<SearchStaffInfo> searchStaffFromDepartmentAndInList(String keyword, String departmentId, List<String> staffIdList) {
        if (TextUtils.isEmpty(departmentId)) {
            return new ArrayList<>();
        }
        if (staffIdList == null || staffIdList.size() == 0) {
            return new ArrayList<>();
        }
        return searchStaffFromDb(keyword, departmentId, staffIdList);
    }

    private List<SearchStaffInfo> searchStaffFromDb(String keyword, String departmentId, List<String> staffIdList) {
        return searchStaffFromDb(keyword, departmentId, null, staffIdList, null, -1, -1);
    }

    private List<SearchStaffInfo> searchStaffFromDb(String keyword, String departmentId, String groupId, List<String> staffIdList,
                                                    SearchFilter searchFilter, int limit, int offset) {
        List<SearchStaffInfo> searchStaffInfoList = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchStaffFromDb taskDispatcher or db is not init", true);
            return searchStaffInfoList;
        }
        if (TextUtils.isEmpty(keyword)) {
            return searchStaffInfoList;
        }
        String escapeString = DbHelper.sqliteEscape(keyword);
        if (TextUtils.isEmpty(escapeString)) {
            return searchStaffInfoList;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return searchStaffInfoList;
        }
        String sql;
        // 关键词长度大于等于4位时才搜索手机号/分机号，邮箱始终参与匹配
        String searchStaffPart = (escapeString.length() >= 4 ? " OR t_staff.mobile LIKE '%?%' ESCAPE '/' OR t_staff.tel LIKE '%?%' ESCAPE '/'" : "")
                + " OR t_staff.email LIKE '?' ESCAPE '/'";
        if (TextUtils.isEmpty(groupId)) {
            // 通讯录搜索
            sql = "SELECT t_staff.uid, t_staff.name," +
                    "t_staff.alias, t_depart.name, t_staff.portrait_url , t_staff.executive_level, REPLACE(t_staff.name_pinyin_full,'|','') as full, t_staff.mobile, t_staff.email, t_staff.extra, t_staff.job_tag " +
                    "FROM t_staff LEFT JOIN t_depart ON depart_id = t_depart.uid WHERE ( " +
                    "t_staff.name LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                    " OR t_staff.alias LIKE '%?%' ESCAPE '/' OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                    " OR t_staff.job_tag LIKE '%?%' ESCAPE '/' OR t_staff.job_tag_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.job_tag_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                    " OR " + "t_staff.staff_no = '?'" +
                    searchStaffPart + ") ";
        } else {
            // The LEFT JOIN on t_group_member brings in galias for searching. The group_id
            // condition added below keeps only that group's members.
            sql = "SELECT t_staff.uid, t_staff.name," +
                    "t_staff.alias, t_depart.name, t_staff.portrait_url , t_staff.executive_level, REPLACE(t_staff.name_pinyin_full,'|','') as full, t_staff.mobile, t_staff.email, t_staff.extra, t_staff.job_tag " +
                    "FROM t_staff LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid " +
                    "LEFT JOIN t_group_member ON t_staff.uid = t_group_member.staff_id " +
                    "WHERE ( " +
                    "t_staff.name LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                    " OR t_staff.alias LIKE '%?%' ESCAPE '/' OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                    " OR t_staff.job_tag LIKE '%?%' ESCAPE '/' OR t_staff.job_tag_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.job_tag_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                    " OR t_group_member.galias LIKE '%?%' ESCAPE '/' OR " + "t_staff.staff_no = '?'" +
                    searchStaffPart + ") ";
        }

        // 单引号转义，避免拼接的 id 破坏 SQL
        if (!TextUtils.isEmpty(departmentId)) {
            // Keeps staff from any department whose depart_path contains departmentId as a
            // substring.
            sql += "AND t_staff.depart_id IN (SELECT uid FROM t_depart WHERE depart_path like '%" +
                    departmentId.replace("'", "''") + "%' )";
        }
        if (!TextUtils.isEmpty(groupId)) {
            sql += "AND t_group_member.group_id" + " = '" + groupId.replace("'", "''") + "'";
        }
        // Each id is quoted and its single quotes are doubled. For example, [a, b'c] becomes " AND
        // t_staff.uid IN ('a', 'b''c'  )". A null element is written as 'null'.
        if (staffIdList != null && staffIdList.size() > 0) {
            String staffArrayPart = " AND t_staff.uid IN (";
            for (int i = 0; i < staffIdList.size(); i++) {
                String uid = String.valueOf(staffIdList.get(i)).replace("'", "''");
                if (i != staffIdList.size() - 1) {
                    staffArrayPart = staffArrayPart + "'" + uid + "'" + ", ";
                } else {
                    staffArrayPart = staffArrayPart + "'" + uid + "' ";
                }
            }
            staffArrayPart = staffArrayPart + " )";
            sql += staffArrayPart;
        }
        // The user type filter applies only to a plain directory search. Department, group and id
        // list searches skip it.
        if (TextUtils.isEmpty(departmentId) && TextUtils.isEmpty(groupId) &&
                (staffIdList == null || staffIdList.size() == 0)) {
            // 添加用户类型的过滤条件
            StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
            // If my own staff info is unavailable, no user type filter is added.
            if (myStaffInfo != null) {
                if (!UserType.VISITOR.equals(myStaffInfo.getUserType())) {
                    // 如果自己是普通用户内部用户可以看到内部用户和自己好友里的游客
                    sql += "AND (t_staff.user_type = 0 OR (t_staff.user_type = 1 " +
                            " AND t_staff.uid IN (SELECT uid FROM t_friends)))";
                } else {
                    // 如果自己是游客只能看到自己好友里的人
                    sql += "AND t_staff.uid IN (SELECT uid FROM t_friends)";
                }
            }
        }
        // full is the name pinyin with '|' removed. Ordering ties by uid keeps the order fixed, so
        // LIMIT/OFFSET pages line up between calls.
        sql += " ORDER BY full asc, t_staff.uid asc";

        // With limit -1, offset is ignored and every match is returned.
        if (limit != -1) {
            sql += " " + "Limit " + limit + " Offset " + offset;
        }

        //need replace the "?"
        sql = sql.replace("?", escapeString);

        // Unlike the position searches, this query has no try/catch, so exceptions here reach the
        // caller.
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            SearchStaffInfo searchStaffInfo = new SearchStaffInfo();

            String id = cursor.getString(0);
            String name = cursor.getString(1);
            searchStaffInfo.setId(id);
            searchStaffInfo.setName(name);
            if (name != null) {
                // The stored end is the range end plus one, as in the position searches.
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(name, keyword);
                if (range != null) {
                    searchStaffInfo.setNameMatchStart(range.getStart());
                    searchStaffInfo.setNameMatchEnd(range.getEnd() + 1);
                }
            }
            String staffAliasName = cursor.getString(2);
            String staffNickname;
            // getColumnIndex returns -1 when the result has no galias column, and then no nickname
            // is used.
            final int decodeInputIndex = cursor.getColumnIndex("galias");
            if (decodeInputIndex != -1) {
                staffNickname = cursor.getString(decodeInputIndex);
            } else {
                staffNickname = null;
            }
            // The alias takes priority over the group nickname. Only one of them is stored as
            // alias and matched.
            if (!TextUtils.isEmpty(staffAliasName)) {
                //优先使用备注名
                searchStaffInfo.setAlias(staffAliasName);
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(staffAliasName, keyword);
                if (range != null) {
                    searchStaffInfo.setAliasMatchStart(range.getStart());
                    searchStaffInfo.setAliasMatchEnd(range.getEnd() + 1);
                }
            } else if (!TextUtils.isEmpty(staffNickname)) {
                // 同事分组昵称
                searchStaffInfo.setAlias(staffNickname);
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(staffNickname, keyword);
                if (range != null) {
                    searchStaffInfo.setAliasMatchStart(range.getStart());
                    searchStaffInfo.setAliasMatchEnd(range.getEnd() + 1);
                }
            }
            //parse match range
            if (searchStaffInfo.getNameMatchStart() == -1) {
                searchStaffInfo.setNameMatchStart(-2);
            }
            if (searchStaffInfo.getAliasMatchStart() == -1) {
                searchStaffInfo.setAliasMatchStart(-2);
            }

            searchStaffInfo.setDepartName(cursor.getString(3));
            searchStaffInfo.setPortraitUrl(cursor.getString(4));
            // Executive is true only when executive_level is exactly 1.
            searchStaffInfo.setExecutive(cursor.getInt(5) == 1);
            searchStaffInfo.setExtra(cursor.getString(9));
            searchStaffInfo.setJobTags(getJob_tags(cursor.getString(10)));

            // A null filter keeps every row.
            if (searchFilter == null || (searchFilter != null && searchFilter.filter(searchStaffInfo))) {
                searchStaffInfoList.add(searchStaffInfo);
            }
        }
        cursor.close();
        return searchStaffInfoList;
    }

    public void searchStaffAndFileRobotFromDb(final String keyword, final String rootFolderId,
                                              final int limit, final int offset,
                                              final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        // The search runs on the work handler's thread, and onSuccess is called on that same
        // thread, not on the caller's thread.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<SearchStaffInfo> allData = searchStaffAndFileRobotFromDb(keyword, rootFolderId, limit, offset);
                callback.onSuccess(allData);
            }
        });
    }

}
