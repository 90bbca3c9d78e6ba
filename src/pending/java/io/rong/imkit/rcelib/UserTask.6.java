package io.rong.imkit.rcelib;
import android.database.Cursor;
import android.text.TextUtils;
import cn.rongcloud.common.util.log.SLog;

import com.google.gson.Gson;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.OrganizationPathInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.SearchPositionInfo;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.internal.InternalUpdateResultInfo;
import io.rong.imkit.model.request.SearchKeywordBody;
import io.rong.imkit.model.response.SearchPositionRepo;
import io.rong.imkit.model.response.SearchStaffByPositionRepo;
import io.rong.imkit.rcelib.db.DbHelper;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.net.HttpClientHelper;
import io.rong.imkit.rcelib.utils.SearchUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class UserTask extends ITask {

    public interface SearchFilter {
        boolean filter(SearchStaffInfo staffInfo);
    }

    /**
     * 更新用户所属公司
     */
    public void updateStaffCompanyId(final String staffId,
                                     final String companyId,
                                     final BooleanResultCallback callback) {
        String interfaceUrl = String.format("/staffs/%s", staffId);
        Map<String, String> properties = new HashMap<>();
        properties.put("company_id", companyId);
        taskDispatcher.getHttpClientHelper().put(interfaceUrl, properties, new Callback<InternalUpdateResultInfo>() {
            @Override
            public void onSuccess(final InternalUpdateResultInfo updateResultInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                // The caller hears success before the local record, the cached staff info and the
                // event are updated. A handler that reads them inside onSuccess sees the old
                // company.
                updateStaffCompanyId(staffId, companyId, updateResultInfo.getVersion());
                StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
                myStaffInfo.setCompanyId(companyId);
                // The cached own staff info is changed in place and then pushed to the dispatcher,
                // so current-user listeners get the new company id.
                taskDispatcher.updateCurrentUserInfo(myStaffInfo);
                EventBus.getDefault().post(new RouterEvent.StaffCompanyUpdateEvent());
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 获取全部用户的总数
     */
    public void searchALLStaff(final String keyword,
                               final Callback callback) {
        if (taskDispatcher == null || taskDispatcher.getWorkHandler() == null) {
            // If the dispatcher is not ready, the method returns without calling the callback.
            SLog.e("Teams-Log", TAG, "searchALLStaff taskDispatcher or workHandler is not init", true);
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // Only the global scope is counted here: no department, group, id list or filter.
                int total = searchAllStaffFromDb(keyword, null, null, null, null);
                // The callback runs on the work handler's thread, not the caller's.
                callback.onSuccess(total);
            }
        });
    }

    private int searchAllStaffFromDb(String keyword,
                                     final String departId,
                                     final String groupId,
                                     final List<String> ids,
                                     final SearchFilter filter) {
        int count = 0;
        List<SearchStaffInfo> searchStaffInfos = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchStaffFromDb taskDispatcher or db is not init", true);
            return count;
        }
        // An empty keyword returns 0 without touching the database. So does a keyword that is
        // empty after escaping.
        if (TextUtils.isEmpty(keyword)) {
            return count;
        }
        keyword = DbHelper.sqliteEscape(keyword);
        if (TextUtils.isEmpty(keyword)) {
            return count;
        }
        SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
        if (database == null) {
            return count;
        }
        StringBuilder sqlBuilder;
        int length = keyword.length();
        if (TextUtils.isEmpty(groupId)) {
            sqlBuilder = new StringBuilder("SELECT count(*) FROM t_staff" +
                    " LEFT JOIN t_depart ON depart_id = t_depart.uid" +
                    " WHERE " +
                    //按关键字匹配
                    "( " +
                    "t_staff.name LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                    " OR t_staff.alias LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                    " OR t_staff.staff_no = '?'");
        } else {
            sqlBuilder = new StringBuilder("SELECT " +
                    " count(*) " +
                    "FROM t_staff" +
                    " LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid" +
                    " LEFT JOIN t_group_member ON t_staff.uid = t_group_member.staff_id" +
                    " WHERE " +
                    "( " +
                    "t_staff.name LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                    " OR t_staff.alias LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                    " OR t_group_member.galias LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.staff_no = '?'");
        }
        // Mobile and tel are matched only for keywords of four or more characters, so "13" skips
        // the phone columns and "1380" includes them. The length is taken after escaping.
        if (length >= 4) {
            sqlBuilder.append(" OR t_staff.mobile LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.tel LIKE '%?%' ESCAPE '/'");
        }
        // Email uses no '%' wildcards, so the keyword must match the whole address rather than a
        // part of it.
        sqlBuilder.append(" OR t_staff.email LIKE '?' ESCAPE '/'")
                // 结束按关键字匹配
                .append(") ");
        // This matches every department whose depart_path contains departId as a substring. That
        // is how sub-departments are included.
        if (!TextUtils.isEmpty(departId)) {
            sqlBuilder.append("AND t_staff.depart_id IN (SELECT uid FROM t_depart WHERE depart_path like '%")
                    .append(departId.replace("'", "''"))
                    .append("%' )");
        }
        if (!TextUtils.isEmpty(groupId)) {
            sqlBuilder.append("AND t_group_member.group_id = '").append(groupId.replace("'", "''")).append("'");
        }
        // Each id is quoted, with single quotes doubled, and the ids are joined with commas into
        // one IN list.
        if (ids != null && ids.size() > 0) {
            StringBuilder idsSql = new StringBuilder(" AND t_staff.uid IN (");
            for (int i = 0; i < ids.size(); i++) {
                String id = ids.get(i);
                String quotedId = id == null ? null : id.replace("'", "''");
                if (i != ids.size() - 1) {
                    idsSql.append("'").append(quotedId).append("', ");
                } else {
                    idsSql.append("'").append(quotedId).append("' ");
                }
            }
            idsSql.append(" )");
            sqlBuilder.append(idsSql.toString());
        }

        // The visibility rule applies only to an unscoped search. Non-visitors see user_type 0
        // plus type-1 staff listed in t_friends, and visitors see only t_friends. If no own staff
        // info is cached, no visibility filter is added.
        if (TextUtils.isEmpty(departId) && TextUtils.isEmpty(groupId) && (ids == null || ids.size() == 0)) {
            StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
            if (staffInfo != null) {
                if (!UserType.VISITOR.equals(staffInfo.getUserType())) {
                    sqlBuilder.append("AND (t_staff.user_type = 0 OR (t_staff.user_type = 1  AND t_staff.uid IN (SELECT uid FROM t_friends)))");
                } else {
                    sqlBuilder
                            .append("AND t_staff.uid IN (SELECT uid FROM t_friends)");
                }
            }
        }
        // 用转义后的关键字替换所有占位符 ?
        String sql = sqlBuilder.toString().replace("?", keyword);
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.moveToPosition(0)) {
                // count(*) is read as a long and narrowed to int.
                count = (int) cursor.getLong(0);
            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "Error in getTotalCountFromDb", e);
        } finally {
            // The cursor is closed in finally so an exception during the read does not leak it. A
            // failing close is only logged.
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in getTotalCountFromDb", e);
                }
            }
        }
        return count;
    }

    /**
     * 搜索全部联系人
     *
     * @param keyword  搜索关键字
     */
    public void searchStaff(final String keyword,
                            final int pageSize,
                            final int pageOffset,
                            final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        searchStaffFromDb(keyword, null, null, null, callback, null, pageSize, pageOffset);
    }

    public void searchStaff(final String keyword,
                            final int pageSize,
                            final int pageOffset,
                            final SimpleResultCallback<List<SearchStaffInfo>> callback,
                            SearchFilter filter) {
        searchStaffFromDb(keyword, null, null, null, callback, filter, pageSize, pageOffset);
    }

    /**
     * 在指定用户中搜索
     */
    public void searchStaffInList(final String keyword,
                                  List<String> ids,
                                  final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        // An id-scoped search needs at least one id. Otherwise it fails with ARGUMENT_ERROR before
        // any query runs.
        if (ids == null || ids.size() == 0) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        searchStaffFromDb(keyword, null, null, ids, callback, null, -1, -1);
    }

    /**
     * 在部门(包括子部门)中搜索用户
     */
    public void searchStaffFromDepartment(final String keyword,
                                          final String departId,
                                          final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (TextUtils.isEmpty(departId)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        searchStaffFromDb(keyword, departId, null, null, callback, null, -1, -1);
    }

    /**
     * 在部门(包括子部门)及指定userId列表中搜索用户
     */
    public void searchStaffFromDepartmentAndInList(final String keyword,
                                                   final String departId,
                                                   List<String> ids,
                                                   final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        // Both a department and a non-empty id list are required. The query then applies both
        // restrictions.
        if (TextUtils.isEmpty(departId)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        if (ids == null || ids.size() == 0) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        searchStaffFromDb(keyword, departId, null, ids, callback, null, -1, -1);
    }

    /**
     * 搜索群组成员
     *
     * @param keyword  搜索关键字
     * @param groupId  群组Id
     * @param callback 搜索回调
     */
    public void searchStaffFromGroup(String keyword,
                                     String groupId,
                                     SimpleResultCallback<List<SearchStaffInfo>> callback) {
        // A group search also rejects an empty keyword here, before reaching the shared path.
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(keyword)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        searchStaffFromDb(keyword, null, groupId, null, callback, null, -1, -1);
    }

    private void searchStaffFromDb(final String keyword,
                                   final String departId,
                                   final String groupId,
                                   final List<String> ids,
                                   final SimpleResultCallback<List<SearchStaffInfo>> callback,
                                   final SearchFilter filter,
                                   final int pageSize,
                                   final int pageOffset) {
        // With a callback present, an empty keyword fails with ARGUMENT_ERROR and nothing is
        // posted.
        if (TextUtils.isEmpty(keyword)) {
            SLog.e("Teams-Log", TAG, "searchStaffFromDb keyword is empty", true);
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
                return;
            }
        }
        // This reports TASK_DISPATCHER_NULL when the dispatcher or its work handler is not ready.
        if (taskDispatcher == null || taskDispatcher.getWorkHandler() == null) {
            SLog.e("Teams-Log", TAG, "searchStaffFromDb taskDispatcher or workHandler is not init", true);
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // The database query runs only when there is a callback to receive the result.
                if (callback != null) {
                    List<SearchStaffInfo> list = searchStaffFromDb(keyword, departId, groupId, ids, filter, pageSize, pageOffset);
                    callback.onSuccess(list);
                }
            }
        });
    }

    public void searchPosition(final String keyword,
                               final int pageSize,
                               final int pageOffset,
                               final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (TextUtils.isEmpty(keyword) && callback != null) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    List<SearchStaffInfo> list = searchPositionFromDb(keyword, pageSize, pageOffset);
                    callback.onSuccess(list);
                }
            }
        });

    }

    public void searchPositionFromServer(final String keyword,
                                         final int pageSize,
                                         final int pageOffset,
                                         final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (TextUtils.isEmpty(keyword) && callback != null) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchPositionFromServer taskDispatcher or httpclientHelper is not init", true);
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        SearchKeywordBody searchKeywordBody = new SearchKeywordBody();
        List<String> strings = new ArrayList<>();
        strings.add(keyword);
        searchKeywordBody.setKeywords(strings);
        String json = (new Gson()).toJson(searchKeywordBody);
        taskDispatcher.getHttpClientHelper().post("/misc/duty/search", json,
                new HttpClientHelper.ResultCallback<List<SearchPositionRepo>>() {
                    @Override
                    public void onSuccess(List<SearchPositionRepo> searchPositionRepos) {
                        List<SearchStaffInfo> searchStaffInfoList;
                        // A null or empty server response is reported as an empty list, not as a
                        // failure.
                        if (searchPositionRepos == null || searchPositionRepos.isEmpty()) {
                            searchStaffInfoList = new ArrayList<>();
                        } else {
                            searchStaffInfoList = convertSearchPositionInfoFromSearchKeywordRepo(searchPositionRepos);
                        }
                        if (callback != null) {
                            callback.onSuccess(searchStaffInfoList);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode, List<SearchPositionRepo> rawResult) {
                        SLog.d("Teams-Log", TAG, "errorCode = " + errorCode);
                    }
                }
        );
    }

    private List<SearchStaffInfo> convertSearchPositionInfoFromSearchKeywordRepo(List<SearchPositionRepo> searchPositionRepos) {
        List<SearchStaffInfo> searchStaffInfoList = new ArrayList<>();
        for (SearchPositionRepo searchPositionRepo : searchPositionRepos) {
            SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
            searchStaffInfo.setName(searchPositionRepo.getName());
            searchStaffInfo.setCount(searchPositionRepo.getCount());

            SearchUtils.Range range = SearchUtils.rangeOfKeyword(
                    searchPositionRepo.getName(), searchPositionRepo.getKeyword());
            if (range != null) {
                searchStaffInfo.setNameMatchStart(range.getStart());
                // The range end is treated as inclusive and stored as exclusive. For example, for
                // name "软件工程师" and keyword "工程", start 2 and end 3 are stored as 2 and 4. A null
                // range leaves the match fields unset.
                searchStaffInfo.setNameMatchEnd(range.getEnd() + 1);
            }
            searchStaffInfoList.add(searchStaffInfo);
        }
        return searchStaffInfoList;
    }

    public void searchPositionTotalCount(final String keyword,
                                         final Callback callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                int total = searchTotalPositionFromDb(keyword);
                callback.onSuccess(total);
            }
        });
    }

    public void searchPositionInfosFromDb(final String keyword,
                                          final int pageSize,
                                          final int pageOffset,
                                          final SimpleResultCallback<List<SearchPositionInfo>> callback) {
        if (TextUtils.isEmpty(keyword) && callback != null) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    List<SearchPositionInfo> list = searchPositionInfosFromDb(keyword, pageSize, pageOffset);
                    callback.onSuccess(list);
                }
            }
        });
    }

    public void searchStaffByPositionFromServer(final String duty,
                                                final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchStaffByPositionFromServer taskDispatcher or httpclientHelper is not init", true);
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        taskDispatcher.getHttpClientHelper().get("/staffs?duty_name=" + duty, new Callback<SearchStaffByPositionRepo>() {
            @Override
            public void onSuccess(SearchStaffByPositionRepo searchStaffByPositionRepo) {
                List<SearchStaffInfo> searchStaffInfoList;
                if (searchStaffByPositionRepo == null) {
                    searchStaffInfoList = new ArrayList<>();
                } else {
                    searchStaffInfoList = convertSearchStaffByPositionRepos(searchStaffByPositionRepo);
                }
                callback.onSuccess(searchStaffInfoList);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                SLog.i("Teams-Log", TAG, "errorCode = " + errorCode);
            }
        });
    }

    /**
     * Each staff entry becomes its own position entry holding only that staff. Its staff count is
     * copied from the entry's count.
     */
    public List<SearchPositionInfo> convertSearchPositionInfoByStaffInfoList
            (final String originKeyword, List<SearchStaffInfo> searchStaffInfoList) {
        List<SearchPositionInfo> searchPositionInfoList = new ArrayList<>();
        for (SearchStaffInfo searchStaffInfo : searchStaffInfoList) {
            SearchPositionInfo searchPositionInfo = new SearchPositionInfo();
            searchPositionInfo.setStaffCount(searchStaffInfo.getCount());
            searchPositionInfo.setPosition(searchStaffInfo.getName());
            searchPositionInfo.addSearchStaffInfos(searchStaffInfo);

            SearchUtils.Range range = SearchUtils.rangeOfKeyword(searchStaffInfo.getName(), originKeyword);
            if (range != null) {
                searchPositionInfo.setPositionMatchStart(range.getStart());
                // This uses the same inclusive-to-exclusive conversion as the position search: the
                // stored end is the range end plus one.
                searchPositionInfo.setPositionMatchEnd(range.getEnd() + 1);
            }
            searchPositionInfoList.add(searchPositionInfo);
        }
        return searchPositionInfoList;
    }

    private List<SearchStaffInfo> convertSearchStaffByPositionRepos(SearchStaffByPositionRepo searchStaffByPositionRepo) {
        List<SearchStaffInfo> searchPositionInfoList = new ArrayList<>();
        List<SearchStaffByPositionRepo.DataBean> beans = searchStaffByPositionRepo.getData();
        for (SearchStaffByPositionRepo.DataBean searchStaffByPositionBean : beans) {
            SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
            searchStaffInfo.setId(searchStaffByPositionBean.getId());
            searchStaffInfo.setName(searchStaffByPositionBean.getName());
            searchStaffInfo.setPortraitUrl(searchStaffByPositionBean.getPortraitUrl());
            // Executive is true only when the server sends exactly 1.
            searchStaffInfo.setExecutive(searchStaffByPositionBean.getExecutive() == 1);

            List<SearchStaffByPositionRepo.DataBean.OrgPathBean> orgPathBeans = searchStaffByPositionBean.getOrgPath();
            List<OrganizationPathInfo> organizationPathInfoList = new ArrayList<>();
            // A missing or empty org path gives an empty list, never null.
            if (orgPathBeans != null && !orgPathBeans.isEmpty()) {
                for (SearchStaffByPositionRepo.DataBean.OrgPathBean orgPathBean : orgPathBeans) {
                    OrganizationPathInfo organizationPathInfo = new OrganizationPathInfo();
                    organizationPathInfo.setId(orgPathBean.getId());
                    organizationPathInfo.setName(orgPathBean.getName());
                    organizationPathInfoList.add(organizationPathInfo);
                }
            }
            searchStaffInfo.setOrganizationPathInfoList(organizationPathInfoList);
            searchPositionInfoList.add(searchStaffInfo);
        }
        return searchPositionInfoList;
    }

    public void searchStaffInDuty(final String duty,
                                  final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (TextUtils.isEmpty(duty) && callback != null) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    List<SearchStaffInfo> list = searchStaffInPositionFromDb(duty);
                    callback.onSuccess(list);
                }
            }
        });
    }

    private int searchTotalPositionFromDb(String keyword) {
        int count = 0;
        List<SearchStaffInfo> searchStaffInfos = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchTotalPositionFromDb taskDispatcher or db is not init", true);
            return count;
        }
        if (TextUtils.isEmpty(keyword)) {
            return count;
        }
        keyword = DbHelper.sqliteEscape(keyword);
        if (TextUtils.isEmpty(keyword)) {
            return count;
        }
        SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
        if (database == null) {
            return count;
        }
        StringBuilder sqlBuilder;
        // This counts distinct duty values, not staff, because the inner query groups by duty. For
        // example, three staff with duty "工程师" and one with "工程经理" give 2 for keyword "工程". Unlike
        // the staff count, no user_type or friends filter applies.
        sqlBuilder = new StringBuilder("SELECT count(*) From (" +
                "SELECT * " +
                " FROM t_staff" +
                " WHERE " +
                "(" +
                "t_staff.duty LIKE '%?%' ESCAPE '/'" +
                " OR t_staff.duty_pinyin_initial LIKE '%?%' ESCAPE '/'" +
                " OR t_staff.duty_pinyin_full LIKE '%$?%' ESCAPE '/') " +
                "GROUP BY t_staff.duty )");
        // 用转义后的关键字替换所有占位符 ?
        String sql = sqlBuilder.toString().replace("?", keyword);
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.moveToPosition(0)) {
                count = (int) cursor.getLong(0);
            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "Error in getTotalPositionCountFromDb", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in getTotalPositionCountFromDb", e);
                }
            }
        }
        return count;
    }

}
