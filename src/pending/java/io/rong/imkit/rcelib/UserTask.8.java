package io.rong.imkit.rcelib;

import android.database.Cursor;
import android.os.Looper;
import android.text.TextUtils;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.log.SLog;

import com.google.gson.Gson;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.OrganizationPathInfo;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserBasicInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.request.SearchKeywordBody;
import io.rong.imkit.model.response.SearchDeleteStaffKeywordResult;
import io.rong.imkit.model.response.SearchStaffKeywordRepo;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.net.HttpClientHelper;
import io.rong.imkit.rcelib.utils.SearchUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Staff and robot search, both from the server and from the local database. Server searches are
 * posted to the dispatcher's work handler, and database searches run off the main thread.
 */
public class UserTask extends ITask {

    /**
     * Obtain staff information from the server by name.
     *
     * @param exceptRobotIdList Filter not required robot
     */
    public void searchStaffByKeywordFromServer(final String keyword,
                                               final List<String> exceptRobotIdList,
                                               final int pageSize,
                                               final int pageOffset,
                                               final SimpleResultCallback<List<SearchStaffInfo>> callback) {

        // When not initialised, the method returns without ever calling the callback.
        if (taskDispatcher == null || taskDispatcher.getWorkHandler() == null) {
            SLog.e("Teams-Log", TAG, "searchStaffByKeywordFromServer taskDispatcher or workHandler is not init", true);
            return;
        }

        // pageSize and pageOffset are not passed on. The server call always asks for page 1 with
        // up to 10000 rows.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                searchStaffFromServerByName(keyword, exceptRobotIdList, callback);
            }
        });
    }


    /**
     * 搜索已删除联系人
     *
     */
    public void searchDeleteStaffFromServerByName(String keyword, int pageSize, int pageOffset, final List<String> exceptRobotIdList,
                                          final SimpleResultCallback<List<SearchStaffInfo>> callback) {

        // The server takes pageOffset as its page number. The params are built before the init
        // check below.
        Map<String, Object> params = new HashMap<>();
        params.put("asc", false);
        params.put("keyword", keyword);
        params.put("orderBy", "");
        params.put("pageNum", pageOffset);
        params.put("pageSize", pageSize);

        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchDeleteStaffFromServerByName taskDispatcher or httpClientHelper is not init", true);
            return;
        }

        taskDispatcher.getHttpClientHelper().post(
                "/rce-app/search/cloud/staffs", params, new HttpClientHelper.ResultCallback<List<SearchDeleteStaffKeywordResult>>() {
                    @Override
                    public void onSuccess(List<SearchDeleteStaffKeywordResult> o) {
                        // An empty or null response is reported through onSuccess on the current
                        // thread. A non-empty one goes through onSuccessOnUiThread after
                        // conversion.
                        if (o != null && !o.isEmpty()) {
                            convertSearchDeleteStaffInfoFromSearchKeywordRepo(o, exceptRobotIdList, callback);
                        } else {
                            List<SearchStaffInfo> searchResult = new ArrayList<>();
                            callback.onSuccess(searchResult);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode, List<SearchDeleteStaffKeywordResult> result) {
                        // On failure only a log line is written, so the caller's callback is never
                        // called.
                        SLog.i("Teams-Log", TAG, "errorCode = " + errorCode);
                    }
                });
    }

    /**
     *  搜索联系人，模糊
     * @param exceptRobotIdList 需要过滤的机器人列表
     */
    private void searchStaffFromServerByName(String keyword,
                                             final List<String> exceptRobotIdList,
                                             final SimpleResultCallback<List<SearchStaffInfo>> callback) {

        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchStaffFromServerByName taskDispatcher or httpClientHelper is not init", true);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("keyword", keyword);
        params.put("pageNum", 1); //查询第一页
        params.put("pageSize", 10000); //查询条数
        params.put("type", 0);

        taskDispatcher.getHttpClientHelper().post(
                "/rce-app/search/staffs", params, new HttpClientHelper.ResultCallback<List<SearchStaffKeywordRepo>>() {
                    @Override
                    public void onSuccess(List<SearchStaffKeywordRepo> o) {
                        if (o != null && !o.isEmpty()) {
                            convertSearchStaffInfoFromSearchKeywordRepo(o, exceptRobotIdList, callback);
                        } else {
                            List<SearchStaffInfo> searchResult = new ArrayList<>();
                            callback.onSuccess(searchResult);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode, List<SearchStaffKeywordRepo> result) {
                        SLog.i("Teams-Log", TAG, "errorCode = " + errorCode);
                    }
                });
    }

    /**
     * Obtain Staff information from the server by mobile phone number.
     *
     * @param keyword The mobile phone number to be searched
     * @param callback Results
     */
    private void searchStaffFromServerByMobile(String keyword,
                                               final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        SearchKeywordBody searchKeywordBody = new SearchKeywordBody();
        List<String> keywords = new ArrayList<>();
        keywords.add(keyword);
        searchKeywordBody.setKeywords(keywords);
        // Phone numbers are sent for partial matching, while the email search below asks for an
        // exact match.
        searchKeywordBody.setPartialMatch(true);

        Gson gson = new Gson();
        String json = gson.toJson(searchKeywordBody);

        // Unlike the name search, there is no init check here, so taskDispatcher and its
        // HttpClientHelper must already be set.
        taskDispatcher.getHttpClientHelper().post(
                "/staffs/search/mobile", json, new HttpClientHelper.ResultCallback<List<SearchStaffKeywordRepo>>() {
                    @Override
                    public void onSuccess(List<SearchStaffKeywordRepo> o) {
                        if (o != null && !o.isEmpty()) {
                            convertSearchStaffInfoFromSearchKeywordRepo(o, new ArrayList<>(), callback);
                        } else {
                            List<SearchStaffInfo> searchResult = new ArrayList<>();
                            callback.onSuccess(searchResult);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode, List<SearchStaffKeywordRepo> result) {
                        SLog.i("Teams-Log", TAG, "errorCode = " + errorCode);
                    }
                });
    }

    /**
     * 通过邮箱从服务器获取员工信息
     *
     * @param keyword 要被搜索的邮箱
     * @param callback 结果回调
     */
    private void searchStaffFromServerByEmail(String keyword,
                                              final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        SearchKeywordBody searchKeywordBody = new SearchKeywordBody();
        List<String> keywords = new ArrayList<>();
        keywords.add(keyword);
        searchKeywordBody.setKeywords(keywords);
        searchKeywordBody.setPartialMatch(false);

        Gson gson = new Gson();
        String json = gson.toJson(searchKeywordBody);

        taskDispatcher.getHttpClientHelper().post(
                "/staffs/search/email", json, new HttpClientHelper.ResultCallback<List<SearchStaffKeywordRepo>>() {
                    @Override
                    public void onSuccess(List<SearchStaffKeywordRepo> o) {
                        if (o != null && !o.isEmpty()) {
                            convertSearchStaffInfoFromSearchKeywordRepo(o, new ArrayList<>(), callback);
                        } else {
                            List<SearchStaffInfo> searchResult = new ArrayList<>();
                            callback.onSuccess(searchResult);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode, List<SearchStaffKeywordRepo> result) {
                        SLog.i("Teams-Log", TAG, "errorCode = " + errorCode);

                    }
                });
    }

    /**
     * 将响应的搜索结果转为搜索结果列表
     *
     * @param searchKeywordRepos 服务器端返回的结果
     * @param exceptRobotIdList 需要过滤的机器人列表
     * @param callback 结果回调
     */
    private void convertSearchDeleteStaffInfoFromSearchKeywordRepo(final List<SearchDeleteStaffKeywordResult> searchKeywordRepos,
                                                             final List<String> exceptRobotIdList,
                                                             final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        List<SearchStaffInfo> searchStaffInfos = new ArrayList<>();

        for (SearchDeleteStaffKeywordResult searchKeywordRepo : searchKeywordRepos) {
            SearchStaffInfo searchStaffInfo = getSearchDeleteStaffInfo(searchKeywordRepo);
            // exceptRobotIdList must not be null. The mobile and email searches pass an empty
            // list.
            if (!exceptRobotIdList.contains(searchStaffInfo.getId())) {
                searchStaffInfos.add(searchStaffInfo);
            }
        }

        if (callback!=null) {
            callback.onSuccessOnUiThread(searchStaffInfos);
        }
    }

    /**
     * 将响应的搜索结果转为搜索结果列表
     *
     * @param searchKeywordRepos 服务器端返回的结果
     * @param exceptRobotIdList 需要过滤的机器人列表
     * @param callback 结果回调
     */
    private void convertSearchStaffInfoFromSearchKeywordRepo(final List<SearchStaffKeywordRepo> searchKeywordRepos,
                                                             final List<String> exceptRobotIdList,
                                                             final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        List<SearchStaffInfo> searchStaffInfos = new ArrayList<>();

        // Job tags are collected for every returned staff member, including robots that are
        // filtered out of the result list.
        Map<String, String> jobTagMap = new HashMap<>();

        for (SearchStaffKeywordRepo searchKeywordRepo : searchKeywordRepos) {
            SearchStaffInfo searchStaffInfo = getSearchStaffInfo(searchKeywordRepo);
            List<String> labels = searchStaffInfo.getJobTags();
            String jobTagsJson = handleJobTagRepoToString(searchStaffInfo.getId(), labels);
            jobTagMap.put(searchStaffInfo.getId(), jobTagsJson);

            if (!exceptRobotIdList.contains(searchStaffInfo.getId())) {
                searchStaffInfos.add(searchStaffInfo);
            }
        }

        // The callback is posted before the job tags are written. The database update runs later
        // on a work thread.
        if (callback!=null) {
            callback.onSuccessOnUiThread(searchStaffInfos);
        }

        updateJobTagBatchToDBWithThread(jobTagMap);
    }

    private void updateJobTagBatchToDBWithThread(final Map<String, String> jobTagMap) {
        ThreadManager.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                updateJobTagBatchToDB(jobTagMap);
            }
        });
    }


    /**
     * 将搜索响应结果转为搜索结果
     * @param searchKeywordRepo 服务器端返回的结果
     * @return 搜索结果
     */
    private SearchStaffInfo getSearchDeleteStaffInfo(final SearchDeleteStaffKeywordResult searchKeywordRepo) {
        SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
        searchStaffInfo.setExtra(searchKeywordRepo.getExtra());
        searchStaffInfo.setId(searchKeywordRepo.getId());
        searchStaffInfo.setName(searchKeywordRepo.getName());
        searchStaffInfo.setPortraitUrl(searchKeywordRepo.getPortraitUrl());

        List<Integer> range = searchKeywordRepo.getRange();
        // The server range is used only when it has exactly two values. It is copied as is, with
        // no +1 on the end, unlike the locally computed ranges.
        if (range != null && range.size() == 2) {
            searchStaffInfo.setNameMatchStart(range.get(0));
            searchStaffInfo.setNameMatchEnd(range.get(1));
        }

        // Deleted-staff results are never marked as executive.
        searchStaffInfo.setExecutive(false);
        return searchStaffInfo;
    }

    /**
     * 根据搜索响应获取搜索结果
     *
     * @param searchKeywordRepo 服务器端返回的结果
     * @return 搜索结果
     */
    private SearchStaffInfo getSearchStaffInfo(final SearchStaffKeywordRepo searchKeywordRepo) {
        SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
        searchStaffInfo.setExtra(searchKeywordRepo.getExtra());
        searchStaffInfo.setId(searchKeywordRepo.getId());
        searchStaffInfo.setName(searchKeywordRepo.getName());
        searchStaffInfo.setUserType(searchKeywordRepo.getUserType());
        searchStaffInfo.setUserState(searchKeywordRepo.getUserState());
        searchStaffInfo.setPortraitUrl(searchKeywordRepo.getPortraitUrl());

        SearchUtils.Range range = SearchUtils.rangeOfKeyword(
                searchKeywordRepo.getName(), searchKeywordRepo.getKeyword());
        if (range!=null) {
            searchStaffInfo.setNameMatchStart(range.getStart());
            searchStaffInfo.setNameMatchEnd(range.getEnd() + 1);
        }

        // Only the value 1 counts as executive. Any other value gives false.
        searchStaffInfo.setExecutive(searchKeywordRepo.getIsExecutive() == 1);

        List<SearchStaffKeywordRepo.OrgPathBean> orgPathBeanList = searchKeywordRepo.getOrgPathBeanList();
        List<OrganizationPathInfo> organizationPathInfoList = new ArrayList<>();
        // A null or empty org path from the server leaves an empty list, never null.
        if (orgPathBeanList != null && !orgPathBeanList.isEmpty()) {
            for (SearchStaffKeywordRepo.OrgPathBean orgPathBean : orgPathBeanList) {
                OrganizationPathInfo pathInfo = new OrganizationPathInfo();
                pathInfo.setId(orgPathBean.getId());
                pathInfo.setName(orgPathBean.getName());
                organizationPathInfoList.add(pathInfo);
            }
        }

        searchStaffInfo.setJobTags(searchKeywordRepo.getJobTags());

        searchStaffInfo.setOrganizationPathInfoList(organizationPathInfoList);
        return searchStaffInfo;
    }

    /**
     * 搜索所有的员工和文件机器人
     */
    public void searchALLStaffAndFileRobotFromDb(final String keyword,
                                                 final String fileRobotId,
                                                 final Callback callback) {
        // Both the count and the callback run on the work handler thread.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                int count = searchStaffAndFileCount(keyword, fileRobotId);
                callback.onSuccess(count);
            }
        });
    }

    /**
     * 通过数据库直接获取数量
     * @param keyword 关键字
     * @return 匹配的数量
     */
    private int searchStaffAndFileCount(String keyword, String fileRobotId) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchStaffAndFileRobotFromDb db is not init");
            return 0;
        }

        if (TextUtils.isEmpty(keyword)) {
            return 0;
        }

        // Escaping before building the SQL keeps '%', '_' and '/' typed by the user as literal
        // characters.
        String sanitizeKeyword = escapeLikeKeyword(keyword);
        if (TextUtils.isEmpty(sanitizeKeyword)) {
            return 0;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return 0;
        }

        String sqlSearchCount = getAllStaffCountSearchSql(sanitizeKeyword, fileRobotId);
        String[] args = getStaffSearchArgs(keyword, sanitizeKeyword, fileRobotId);

        Cursor cursor = db.rawQuery(sqlSearchCount, args);

        int count = 0;
        // Each SELECT in the union gives one count row, and they are added together.
        while (cursor.moveToNext()) {
            long itemCount = cursor.getLong(0);
            count += (int) itemCount;
        }
        cursor.close();
        return count;
    }

    /**
     * 搜索所有的员工和文件机器人
     */
    private List<SearchStaffInfo> searchStaffAndFileRobotFromDb(final String keyword, final String fileRobotId, int pageSize, int pageOffset) {
        List<SearchStaffInfo> searchStaffInfoList = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchStaffAndFileRobotFromDb taskDispatcher or db is not init", true);
            return searchStaffInfoList;
        }

        if (TextUtils.isEmpty(keyword)) {
            return searchStaffInfoList;
        }

        String sanitizeKeyword = escapeLikeKeyword(keyword);
        if (TextUtils.isEmpty(sanitizeKeyword)) {
            return searchStaffInfoList;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return searchStaffInfoList;
        }

        String sqlSearchStaff = getStaffSearchSql(sanitizeKeyword, fileRobotId);
        // LIMIT and OFFSET come after the ORDER BY. pageOffset is a row count, not a page number.
        sqlSearchStaff += " Limit " + pageSize + " Offset " + pageOffset;
        String[] args = getStaffSearchArgs(keyword, sanitizeKeyword, fileRobotId);

        Cursor cursor = db.rawQuery(sqlSearchStaff, args);
        while (cursor.moveToNext()) {
            SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
            // The column reads below follow the SELECT order: uid, name, portrait_url, alias,
            // executive_level, department name.
            int ordinal = 0;
            searchStaffInfo.setId(cursor.getString(ordinal++));
            String name = cursor.getString(ordinal++);
            searchStaffInfo.setName(name);
            if (name != null) {
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(name, keyword);
                if (range!=null) {
                    searchStaffInfo.setNameMatchStart(range.getStart());
                    // The stored end is one past range.getEnd(). With start 2 and end 4, the
                    // stored end is 5.
                    searchStaffInfo.setNameMatchEnd(range.getEnd() + 1);
                }
            }
            searchStaffInfo.setPortraitUrl(cursor.getString(ordinal++));
            String alias = cursor.getString(ordinal++);
            if (!TextUtils.isEmpty(alias)) {
                searchStaffInfo.setAlias(alias);
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(alias, keyword);
                if (range!=null) {
                    searchStaffInfo.setAliasMatchStart(range.getStart());
                    searchStaffInfo.setAliasMatchEnd(range.getEnd() + 1);
                }
            }
            // A start still at -1 after matching is rewritten to -2, so a -1 start never leaves
            // this method.
            if (searchStaffInfo.getNameMatchStart() == -1) {
                searchStaffInfo.setNameMatchStart(-2);
            }
            if (searchStaffInfo.getAliasMatchStart() == -1) {
                searchStaffInfo.setAliasMatchStart(-2);
            }

            searchStaffInfo.setExecutive(cursor.getInt(ordinal++) == 1);

            String departName = cursor.getString(ordinal++);
            searchStaffInfo.setDepartName(departName);

            // Rows with an empty uid are dropped, so the list can be shorter than pageSize.
            if (!TextUtils.isEmpty(searchStaffInfo.getId())) {
                searchStaffInfoList.add(searchStaffInfo);
            }
        }
        cursor.close();
        return searchStaffInfoList;
    }

    /**
     * Builds two SELECT count(*) statements joined by union. The caller sums the count of every
     * row it gets back.
     */
    private String getAllStaffCountSearchSql(String keyword, String fileRobotId) {
        int keywordLen = keyword.length();

        /**
         * mobile和tel搜索条件，关键字不少于四位才搜索电话号码
         */
        StringBuilder builderTel = new StringBuilder();
        if (keywordLen >= 4) {
            builderTel.append(" OR t_staff.mobile LIKE ? ESCAPE '/' OR t_staff.tel LIKE ? ESCAPE '/'");
        }
        // The trailing ") " closes the bracket opened after WHERE, so the user-type condition
        // appended below applies to the whole OR group.
        builderTel.append(" OR t_staff.email LIKE ? ESCAPE '/') ");

        /**
         * 搜索员工的sql语句
         */
        String baseSqlCount = "SELECT count(*) FROM t_staff LEFT JOIN t_depart ON depart_id = t_depart.uid WHERE (" + "" +
                "t_staff.name LIKE ? ESCAPE '/' OR " + "t_staff.name_pinyin_initial LIKE ? ESCAPE '/' OR " +
                "t_staff.name_pinyin_full LIKE ? ESCAPE '/' OR " +
                "t_staff.alias LIKE ? ESCAPE '/' OR " +
                "t_staff.alias_pinyin_initial LIKE ? ESCAPE '/' OR " +
                "t_staff.alias_pinyin_full LIKE ? ESCAPE '/' OR " +
                "t_staff.staff_no = ?" + builderTel.toString();

        //判断是否是游客，游客添加限制，游客只能搜索到好友
        StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
        // With no cached own staff info, no user-type or friend filter is added. Visitors see only
        // friends; everyone else sees type 0 staff plus type 1 staff who are friends.
        if (myStaffInfo != null) {
            if (!UserType.VISITOR.equals(myStaffInfo.getUserType())) {
                baseSqlCount += "AND (t_staff.user_type = 0 " +
                        "OR (t_staff.user_type = 1  AND t_staff.uid IN (SELECT uid FROM t_friends)))";
            } else {
                baseSqlCount += "AND t_staff.uid IN (SELECT uid FROM t_friends)";
            }
        }

        /**
         * 搜索机器人的sql语句
         */
        String baseSqlCountRobot = "SELECT count(*) FROM t_robot WHERE " +
                " (name LIKE ? ESCAPE '/' OR name_pinyin_initial LIKE ? ESCAPE '/' OR name_pinyin_full LIKE ? ESCAPE '/') " +
                "AND uid = ?";

        return baseSqlCount + " union " + baseSqlCountRobot;
    }

    /**
     * The order of this array must match the ? placeholders in getStaffSearchSql and
     * getAllStaffCountSearchSql one for one: six name and alias LIKE patterns, the raw staff_no
     * value, two mobile/tel patterns only when the escaped keyword has at least 4 characters, the
     * email value, then three robot name patterns and the robot uid.
     */
    private String[] getStaffSearchArgs(String keyword, String likeKeyword, String fileRobotId) {
        String contains = "%" + likeKeyword + "%";
        // Full-pinyin columns only match where the keyword comes right after a '$' in the stored
        // value. The robot part of the query uses plain contains patterns instead.
        String pinyinFull = "%$" + likeKeyword + "%";
        List<String> args = new ArrayList<>();
        args.add(contains);
        args.add(contains);
        args.add(pinyinFull);
        args.add(contains);
        args.add(contains);
        args.add(pinyinFull);
        // staff_no is compared with =, so it gets the unescaped keyword with no wildcards.
        args.add(keyword);
        // Uses the same escaped string and the same threshold as the SQL builders, so the
        // placeholder count stays equal. The length is counted after escaping: "ab_" becomes
        // "ab/_", which has 4 characters, so the phone clauses are included.
        if (likeKeyword.length() >= 4) {
            args.add(contains);
            args.add(contains);
        }
        // Email is matched by LIKE with no added '%', so the whole email must equal the keyword,
        // apart from the escaped wildcard characters.
        args.add(likeKeyword);
        args.add(contains);
        args.add(contains);
        args.add(contains);
        // String.valueOf turns a null id into the text "null", so no real robot uid matches it.
        args.add(String.valueOf(fileRobotId));
        return args.toArray(new String[0]);
    }

    /**
     * '/' is doubled first, so the escapes added for '%' and '_' are not escaped again. For
     * example, "5%_a/b" becomes "5/%/_a//b", which matches with ESCAPE '/'.
     */
    private static String escapeLikeKeyword(String keyword) {
        return keyword.replace("/", "//").replace("%", "/%").replace("_", "/_");
    }

    /**
     * 获取搜索员工的sql
     * @param keyword 关键字
     * @return select sql
     */
    private String getStaffSearchSql(String keyword, String fileRobotId) {


        // The keyword here is already escaped. Its length must be checked the same way as in
        // getStaffSearchArgs.
        int keywordLen = keyword.length();

        /**
         * mobile和tel搜索条件，关键字不少于四位才搜索电话号码
         */
        StringBuilder builderTel = new StringBuilder();
        if (keywordLen >= 4) {
            builderTel.append(" OR t_staff.mobile LIKE ? ESCAPE '/' OR t_staff.tel LIKE ? ESCAPE '/'");
        }
        builderTel.append(" OR t_staff.email LIKE ? ESCAPE '/') ");

        /**
         * 搜索员工的sql语句
         */
        String baseSqlSearch = "SELECT t_staff.uid, t_staff.name, t_staff.portrait_url, t_staff.alias, t_staff.executive_level, t_depart.name," +
                "REPLACE(t_staff.name_pinyin_full,'|','') as full FROM t_staff LEFT JOIN t_depart ON depart_id = t_depart.uid WHERE (" + "" +
                "t_staff.name LIKE ? ESCAPE '/' OR " + "t_staff.name_pinyin_initial LIKE ? ESCAPE '/' OR " +
                "t_staff.name_pinyin_full LIKE ? ESCAPE '/' OR " +
                "t_staff.alias LIKE ? ESCAPE '/' OR " +
                "t_staff.alias_pinyin_initial LIKE ? ESCAPE '/' OR " +
                "t_staff.alias_pinyin_full LIKE ? ESCAPE '/' OR " +
                "t_staff.staff_no = ?" + builderTel.toString();

        //判断是否是游客，游客添加限制，游客只能搜索到好友
        StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
        if (myStaffInfo != null) {
            if (!UserType.VISITOR.equals(myStaffInfo.getUserType())) {
                baseSqlSearch += "AND (t_staff.user_type = 0 " +
                        "OR (t_staff.user_type = 1  AND t_staff.uid IN (SELECT uid FROM t_friends)))";
            } else {
                baseSqlSearch += "AND t_staff.uid IN (SELECT uid FROM t_friends)";
            }
        }

        /**
         * 搜索机器人的sql语句
         */
        String fileRobotIdConditionSql = "SELECT uid, name, portrait_url, null, null, null," +
                "REPLACE(name_pinyin_full,'|','') as full FROM t_robot WHERE " +
                " (name LIKE ? ESCAPE '/' OR name_pinyin_initial LIKE ? ESCAPE '/' OR name_pinyin_full LIKE ? ESCAPE '/') " +
                "AND uid = ?";
        baseSqlSearch += " union " + fileRobotIdConditionSql;


        // The ORDER BY applies to the whole union. It sorts by full pinyin with the '|' characters
        // removed.
        baseSqlSearch += " ORDER BY full asc";

        return baseSqlSearch;

    }

    /**
     * 从数据库中搜索机器人
     *
     * @param keyword 关键字
     * @param callback 结果回调
     */
    public void searchRobotFromDB(final String keyword,
                                  final SimpleResultCallback<List<UserBasicInfo>> callback) {
        // Called from the main thread, the query moves to a work thread. Otherwise it runs, and
        // calls back, on the caller's own thread.
        if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
            ThreadManager.getInstance().runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    searchRobotFromDBByKeyword(keyword, callback);
                }
            });
        } else {
            searchRobotFromDBByKeyword(keyword, callback);
        }
    }

    /**
     * Every early exit still calls the callback with an empty list, so a non-null callback always
     * gets exactly one onSuccess.
     */
    private void searchRobotFromDBByKeyword(String keyword, Callback<List<UserBasicInfo>> callback) {
        List<UserBasicInfo> searchStaffInfoList = new ArrayList<>();

        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchRobotFromDBByKeyword taskDispatcher or db is not init", true);
            if (callback!=null) {
                callback.onSuccess(searchStaffInfoList);
            }
            return;
        }

        if (TextUtils.isEmpty(keyword)) {
            if (callback!=null) {
                callback.onSuccess(searchStaffInfoList);
            }
            return;
        }

        String sanitizeKeyword = escapeLikeKeyword(keyword);
        if (TextUtils.isEmpty(sanitizeKeyword)) {
            if (callback!=null) {
                callback.onSuccess(searchStaffInfoList);
            }
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        String sql = "select uid, name, portrait_url, user_type from t_robot where " +
                " name like ? ESCAPE '/' or name_pinyin_initial like ? ESCAPE '/' or name_pinyin_full like ? ESCAPE '/' ";

        // One contains pattern is bound to all three name columns. Robot results are not filtered
        // by user type or friendship.
        String contains = "%" + sanitizeKeyword + "%";
        Cursor cursor = db.rawQuery(sql, new String[]{contains, contains, contains});
        while (cursor.moveToNext()) {

            int ordinal = 0;
            UserBasicInfo userInfo = new UserBasicInfo();
            userInfo.setId(cursor.getString(ordinal++));
            String name = cursor.getString(ordinal++);
            userInfo.setName(name);
            userInfo.setPortraitUrl(cursor.getString(ordinal++));
            userInfo.setUserType(UserType.valueOf(cursor.getInt(ordinal++)));

            // The match range is computed against the escaped keyword, not the text the user
            // typed.
            SearchUtils.Range range = SearchUtils.rangeOfKeyword(name, sanitizeKeyword);
            if (range !=null) {
                userInfo.setMatchStart(range.getStart());
                userInfo.setMatchEnd(range.getEnd() + 1);
            }

            searchStaffInfoList.add(userInfo);
        }
        cursor.close();
        if (callback!=null) {
            callback.onSuccess(searchStaffInfoList);
        }
    }
}
