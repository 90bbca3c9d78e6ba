package io.rong.imkit.rcelib;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.ChineseEnglishSplitUtils;

import com.google.gson.Gson;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.GroupNoticeInfo;
import io.rong.imkit.model.SearchGroupInfo;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.model.response.SearchGroupKeywordRepo;
import io.rong.imkit.rcelib.db.DbHelper;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;
import io.rong.imkit.rcelib.utils.SearchUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupTask extends ITask {

    /**
     * 更新群通知到Db
     *
     * @param groupId         群Id
     * @param groupNoticeInfo 群通知
     */
    private void updateGroupNoticeToDb(String groupId,
                                       GroupNoticeInfo groupNoticeInfo) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "updateGroupNoticeToDb db is not init");
            return;
        }
        Gson gson = new Gson();
        String jsonNotice = gson.toJson(groupNoticeInfo);

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        // The UPDATE only changes an existing t_group row. If no row has this uid, nothing is
        // written and no row is inserted.
        db.beginTransaction();
        String sql = "UPDATE t_group SET notice = ?  where uid = ? ";
        SQLiteStatement insertStmt = db.compileStatement(sql);

        insertStmt.bindString(1, jsonNotice);
        insertStmt.bindString(2, groupId);
        insertStmt.executeUpdateDelete();

        insertStmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();

    }

    /**
     * 从Db获取群通知
     *
     * @param groupId 群Id
     * @return {@link GroupNoticeInfo} 群通知数据
     */
    public GroupNoticeInfo getGroupNoticeFromDb(String groupId) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getGroupNoticeFromDb db is not init");
            return null;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return null;
        }
        String sql = "SELECT notice FROM t_group where uid = ? ";
        Cursor cursor = db.rawQuery(sql, new String[]{groupId});
        String jsonNotice = null;
        // If several rows match, the last row's notice wins. With no row, jsonNotice stays null
        // and Gson returns null, so the caller falls back to the server.
        while (cursor.moveToNext()) {
            jsonNotice = cursor.getString(cursor.getColumnIndex("notice"));
        }

        cursor.close();

        Gson gson = new Gson();
        GroupNoticeInfo groupNoticeInfo = gson.fromJson(jsonNotice, GroupNoticeInfo.class);
        return groupNoticeInfo;
    }

    /**
     * 群通知
     *
     * @param gid      群Id
     * @param callback 回调结构
     */
    public void getGroupNotice(String gid, SimpleResultCallback<GroupNoticeInfo> callback) {
        // The cached notice is served first. The server is asked only when the database has no
        // notice for this group.
        GroupNoticeInfo groupNoticeInfo = getGroupNoticeFromDb(gid);
        if (groupNoticeInfo != null) {
            if (callback != null) {
                callback.onSuccess(groupNoticeInfo);
            }
            return;
        }
        getGroupNoticeFromServer(gid, callback);

    }

    /**
     * 群通知，本方法只从服务器获取
     *
     * @param gid      群Id
     * @param callback 回调结构
     */
    public void getGroupNoticeFromServer(String gid, SimpleResultCallback<GroupNoticeInfo> callback) {
        String path = String.format("/groups/%s/notice", gid);
        taskDispatcher.getHttpClientHelper().get(path, new Callback<GroupNoticeInfo>() {

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(GroupNoticeInfo noticeInfo) {
                if (callback != null) {
                    callback.onSuccess(noticeInfo);
                }
                // The callback runs before the result is cached, so a caller reading the database
                // right away may still see the old notice.
                updateGroupNoticeToDb(gid, noticeInfo);
            }
        });
    }

    /**
     * 设置群通知已读
     *
     * @param gid      群Id
     * @param callback 回调结构
     */
    public void setGroupNoticeReaded(String gid, SimpleResultCallback callback) {
        String path = String.format("/rce-app/app/groups/readNotice/%s", gid);
        taskDispatcher.getHttpClientHelper().get(path, new Callback<GsonBaseInfo>() {

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    // Unlike the other requests, this one reports through the UI-thread callback
                    // variants.
                    callback.onFailOnUiThread(errorCode);
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccessOnUiThread(gsonBaseInfo);
                }
            }
        });
    }

    /**
     * 发布群通知
     *
     * @param gid         群Id
     * @param title       群通知标题
     * @param content     群通知内容
     * @param toppingStrategy  置顶策略
     * @param deadline   结束时间
     * @param callback 回调接口
     */
    public void publishGroupNotice(String gid, String title, String content, GroupNoticeInfo.GroupNoticetoppingStrategy toppingStrategy,
                                   long deadline, BooleanResultCallback callback) {
        String path = String.format("/groups/%s/notice/publish", gid);
        Map<String, Object> params = new HashMap<>();
        params.put("title", title);
        params.put("content", content);
        Map<String, Object> ext = new HashMap<String, Object>();
        // toppingStrategy is dereferenced here and must not be null. The topping strategy and the
        // deadline are sent nested under "ext".
        ext.put("toppingStrategy", toppingStrategy.value);
        ext.put("deadline", deadline);
        params.put("ext",ext);
        taskDispatcher.getHttpClientHelper().post(path, params, new Callback<GsonBaseInfo>() {

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }
        });
    }

    /**
     * 清除群通知
     *
     * @param gid      群Id
     * @param callback 回调结构
     */
    public void clearGroupNotice(String gid, BooleanResultCallback callback) {
        String path = String.format("/groups/%s/notice/delete", gid);
        taskDispatcher.getHttpClientHelper().post(path, new Callback<GsonBaseInfo>() {

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                // The local notice is cleared only after the server confirms the deletion.
                clearGroupNoticeToDB(gid);
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }
        });
    }

    /**
     * 清楚db中群通知
     *
     * @param gid 群ID
     */
    private void clearGroupNoticeToDB(String gid) {
        // Gson serialises a null notice as the text "null". Reading it back yields null, so a
        // cleared notice makes getGroupNotice fetch from the server again.
        updateGroupNoticeToDb(gid, null);
    }

    /**
     * 转让群
     *
     * @param gid      群ID
     * @param memId    转让群用户
     * @param callback 回调对象
     */
    public void transferGroupManager(String gid, String memId, BooleanResultCallback callback) {
        String path = String.format("/groups/%s/transfer_manager", gid);
        Map<String, Object> params = new HashMap<>();
        params.put("id", memId);
        taskDispatcher.getHttpClientHelper().put(path, params, new Callback<GsonBaseInfo>() {

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }
        });
    }

    /**
     * 搜索群
     *
     * @param keyword  搜索关键字
     * @param callback 回调对象
     */
    public void searchGroupFromServer(String keyword,
                                      SimpleResultCallback<List<SearchGroupInfo>> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("keyword", keyword);
        params.put("pageNum", 1);
        // A single page of up to 10000 results is requested. Anything beyond that is not fetched.
        params.put("pageSize", 10000);

        taskDispatcher.getHttpClientHelper().post("/rce-app/search/groups", params, new Callback<List<SearchGroupKeywordRepo>>() {
            @Override
            public void onSuccess(List<SearchGroupKeywordRepo> searchGroupKeywordRepos) {
                // A non-empty list is converted with match ranges. An empty list yields an empty
                // result.
                if (searchGroupKeywordRepos.size() > 0) {
                    convertSearchGroupInfoFromSearchKeywordRepo(searchGroupKeywordRepos, callback);
                } else {
                    if (callback != null) {
                        callback.onSuccess(new ArrayList<>());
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

    public void searchGroupFromServer(String keyword, String groupId,
                                      SimpleResultCallback<List<SearchGroupKeywordRepo>> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("keyword", keyword);
        params.put("pageNum", 1);
        params.put("pageSize", 10000);

        taskDispatcher.getHttpClientHelper().post("/rce-app/search/groups", params, new Callback<List<SearchGroupKeywordRepo>>() {
            @Override
            public void onSuccess(List<SearchGroupKeywordRepo> searchGroupKeywordRepos) {
                // A null response is passed on as an empty list. The raw repos are returned
                // without computing match ranges.
                if (searchGroupKeywordRepos == null) {
                    searchGroupKeywordRepos = new ArrayList<>();
                }
                if (callback != null) {
                    callback.onSuccess(searchGroupKeywordRepos);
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

    public void convertSearchGroupInfoFromSearchKeywordRepo(List<SearchGroupKeywordRepo> searchGroupKeywordRepos,
                                                            SimpleResultCallback<List<SearchGroupInfo>> callback) {
        List<SearchGroupInfo> searchGroupInfoList = new ArrayList<>();
        for (SearchGroupKeywordRepo searchGroupKeywordRepo : searchGroupKeywordRepos) {
            SearchGroupInfo searchGroupInfo = new SearchGroupInfo();
            searchGroupInfo.setId(searchGroupKeywordRepo.getId());
            searchGroupInfo.setGroupName(searchGroupKeywordRepo.getName());
            SearchUtils.Range groupNameRange = SearchUtils.rangeOfKeyword(searchGroupKeywordRepo.getName(), searchGroupKeywordRepo.getKeyword());
            if (groupNameRange != null) {
                searchGroupInfo.setGroupNameMatchStart(groupNameRange.getStart());
                // The stored end is one past Range.getEnd(). Example: a Range of 2..4 is stored as
                // start 2, end 5. The same rule applies wherever a match end is set.
                searchGroupInfo.setGroupNameMatchEnd(groupNameRange.getEnd() + 1);
            }
            List<SearchGroupKeywordRepo.UserListBean> matchMembers = searchGroupKeywordRepo.getUserList();
            List<SearchStaffInfo> searchStaffInfos = new ArrayList<>();
            Map<String,SearchGroupKeywordRepo.UserListBean> matchMemberMap = new HashMap<>();
            // Duplicate members are collapsed by id, and the last entry with a given id wins.
            // Iteration order over the HashMap values is unspecified, so member order is not
            // preserved.
            for(SearchGroupKeywordRepo.UserListBean userListBean: matchMembers){
                matchMemberMap.put(userListBean.getId(),userListBean);
            }
            List<SearchGroupKeywordRepo.UserListBean> matchMembersRemoveRepeat
                    =new ArrayList<>(matchMemberMap.values());
            for (SearchGroupKeywordRepo.UserListBean match : matchMembersRemoveRepeat) {
                SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
                String name = match.getName();
                searchStaffInfo.setName(name);
                SearchUtils.Range staffRange ;
            
                //如果传来的这个user name中不包含关键字，只包含拆分过后的关键字，就需要取一个拆分过的关键字来取range
                boolean hasContained = false;
                String keywordTemp = "";
                // The first split fragment contained in the name, in split order, decides the
                // highlight. The contains check is case-sensitive. If no fragment is found, the
                // whole keyword is used.
                for(String keyword:ChineseEnglishSplitUtils.splitText(searchGroupKeywordRepo.getKeyword())){
                    if(name.contains(keyword)){
                        hasContained = true;
                        keywordTemp = keyword;
                        break;
                    }
                }
                if(hasContained){
                    staffRange = SearchUtils.rangeOfKeyword(name, keywordTemp);
                }else {
                    staffRange = SearchUtils.rangeOfKeyword(name, searchGroupKeywordRepo.getKeyword());
                }
                Log.d(TAG, "群组convertSearchGroupInfoFromSearchKeywordRepo: name："+name+" keyword:"+searchGroupKeywordRepo.getKeyword()+"  staffRange="+(staffRange == null));
                if (staffRange != null) {
                    searchStaffInfo.setNameMatchStart(staffRange.getStart());
                    searchStaffInfo.setNameMatchEnd(staffRange.getEnd() + 1);
                }
                // A start still equal to -1 after matching is rewritten to -2, so an unmatched
                // name is reported as -2, never -1. Aliases get the same treatment below.
                if (searchStaffInfo.getNameMatchStart() == -1) {
                    searchStaffInfo.setNameMatchStart(-2);
                }
                if (searchStaffInfo.getAliasMatchStart() == -1) {
                    searchStaffInfo.setAliasMatchStart(-2);
                }
                searchStaffInfos.add(searchStaffInfo);
            }
            searchGroupInfo.setMatchMemberList(searchStaffInfos);
            searchGroupInfoList.add(searchGroupInfo);
        }
        if (callback != null) {
            callback.onSuccess(searchGroupInfoList);
        }
    }

    /**
     * 搜索群，默认返回全部群（不论已建立或者是没建立过联系的群）
     *
     * @param keyword  搜索关键字
     * @param callback 回调对象
     */
    public void searchGroupFromDb(String keyword,
                                  SimpleResultCallback<List<SearchGroupInfo>> callback) {
        searchGroupFromDb(keyword, false, callback);
    }

    /**
     * 搜索群
     *
     * @param keyword          搜索关键字
     * @param onlyShowFavGroup 是否只显示我曾经添加过的群（不显示没建立关系的群）
     * @param callback         回调对象
     */
    public void searchGroupFromDb(String keyword, boolean onlyShowFavGroup,
                                  SimpleResultCallback<List<SearchGroupInfo>> callback) {
        searchGroupFromDb(keyword, null, onlyShowFavGroup, callback);
    }

    /**
     * The callback is invoked synchronously on the calling thread with the database result. A null
     * callback skips the search entirely.
     */
    public void searchGroupFromDb(String keyword, List<String> groupIds, boolean onlyShowFavGroup,
                                  SimpleResultCallback<List<SearchGroupInfo>> callback) {
        if (callback != null)
            callback.onSuccess(searchGroupFromDb(keyword, groupIds, onlyShowFavGroup));
    }

    /**
     * Groups matched by group name come first, followed by groups matched only through member
     * names.
     */
    private List<SearchGroupInfo> searchGroupFromDb(String keyword, List<String> groupIds, boolean onlyShowFavGroup) {
        List<SearchGroupInfo> searchGroupInfoList = searchGroupByGroupNameFromDb(keyword, groupIds, onlyShowFavGroup);
        List<SearchGroupInfo> groupInfoList1 = searchGroupByGroupMemberNameFromDb(keyword, groupIds, onlyShowFavGroup);
        for (SearchGroupInfo groupInfo : groupInfoList1) {
            // Name matches come first and keep their own entries. A member-name match is added
            // only when List.contains, using SearchGroupInfo.equals, finds no equal entry.
            if (!searchGroupInfoList.contains(groupInfo)) {
                searchGroupInfoList.add(groupInfo);
            }
        }
        return searchGroupInfoList;
    }

    private List<SearchGroupInfo> searchGroupByGroupMemberNameFromDb(String keyword, List<String> groupIds, boolean onlySearchFavGroup) {

        List<SearchGroupInfo> groupInfoList = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchGroupByGroupMemberNameFromDb db is not init");
            return groupInfoList;
        }


        // An empty keyword returns an empty list instead of matching every member through '%%'.
        if (TextUtils.isEmpty(keyword)) {
            return groupInfoList;
        }
        String escapedKeyword = escapeLikePattern(keyword);
        if(TextUtils.isEmpty(escapedKeyword)){
            return groupInfoList;
        }
        // All six LIKE clauses use ESCAPE '/' to match escapeLikePattern. The pinyin_full patterns
        // start with '%$', so the keyword matches only right after a '$' in the stored pinyin, not
        // in the middle of a syllable. LEFT JOIN yields one row per group member.
        String baseSql = "SELECT t_group.uid,\n" +
                "       t_group.portrait_url, \n" +
                "       t_group.name,\n" +
                "       t_group.type,\n" +
                "       t_group.member_count,\n" +
                "       t_group.group_status,\n" +
                "       t_staff.name,\n" +
                "       t_staff.alias,\n" +
                "       t_staff.uid, \n" +
                "       REPLACE(t_group.pinyin_full,'|','') as full, \n" +
                "       t_staff.mobile, \n" +
                "       t_staff.email \n" +
                "FROM t_group\n" +
                "LEFT JOIN t_group_member ON t_group.uid = t_group_member.group_id\n" +
                "LEFT JOIN t_staff ON t_group_member.staff_id = t_staff.uid\n" +
                "WHERE (\n" +
                "  t_group_member.staff_id IN \n" +
                "    (SELECT t_staff.uid\n" +
                "     FROM t_staff\n" +
                "     WHERE t_staff.name LIKE '%' || ? || '%' ESCAPE '/'\n" +
                "       OR t_staff.name_pinyin_initial LIKE '%' || ? || '%' ESCAPE '/'\n" +
                "       OR t_staff.name_pinyin_full LIKE '%$' || ? || '%' ESCAPE '/'\n" +
                "       OR t_staff.alias LIKE '%' || ? || '%' ESCAPE '/'\n" +
                "       OR t_staff.alias_pinyin_initial LIKE '%' || ? || '%' ESCAPE '/'\n" +
                "       OR t_staff.alias_pinyin_full LIKE '%$' || ? || '%' ESCAPE '/'       )\n" +
                "   )\n";
        String sql;
        // These filters are appended with AND after the closing parenthesis of the WHERE clause,
        // so they narrow the member match rather than widening it.
        if (onlySearchFavGroup) { //只搜索已添加的群
            sql = baseSql + " AND t_group.uid IN (SELECT t_fav_group.group_id FROM t_fav_group) ";
        } else {
            sql = baseSql;
        }
        if (groupIds != null && groupIds.size() > 0) { //只搜索指定的群
            String ids = " AND t_group.uid IN ( ";
            for (int i = 0; i < groupIds.size(); i++) {
                // Group ids are inlined as SQL string literals, so single quotes are doubled.
                // Example: O'b becomes 'O''b'.
                String id = groupIds.get(i).replace("'", "''");
                if (i != groupIds.size() - 1) {
                    ids += "'" + id + "',";
                } else {
                    ids += "'" + id + "'";
                }
            }
            ids += " ) ";
            sql += ids;
        }
        // The six '?' placeholders below must match the six entries in args. Each one gets the
        // same escaped keyword.
        String query = sql + " ORDER BY full asc, t_group.uid asc"; //此处的full为去掉分隔符的群名全拼
        // SQL 中的 '?' 为关键字占位符，绑定为转义后的关键字
        String[] args = new String[]{escapedKeyword, escapedKeyword, escapedKeyword,
                escapedKeyword, escapedKeyword, escapedKeyword};

        // If no readable database is available, the empty list is returned.
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db != null) {
            Cursor cursor = db.rawQuery(query, args);
            SearchGroupInfo groupInfo = null;
            Set<String> idGroupIds = new HashSet<>();
            while (cursor.moveToNext()) {
                String groupId = cursor.getString(0);
                SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
                String nameStr = cursor.getString(6);
                searchStaffInfo.setName(nameStr);
                // Highlight ranges use the raw keyword, not the escaped one. Escaping only applies
                // inside the LIKE patterns.
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(nameStr, keyword);
                if (range != null) {
                    searchStaffInfo.setNameMatchStart(range.getStart());
                    searchStaffInfo.setNameMatchEnd(range.getEnd() + 1);
                }
                String aliasStr = cursor.getString(7);
                searchStaffInfo.setAlias(aliasStr);
                range = SearchUtils.rangeOfKeyword(aliasStr, keyword);
                if (range != null) {
                    searchStaffInfo.setAliasMatchStart(range.getStart());
                    searchStaffInfo.setAliasMatchEnd(range.getEnd() + 1);
                }
                if (searchStaffInfo.getNameMatchStart() == -1) {
                    searchStaffInfo.setNameMatchStart(-2);
                }
                if (searchStaffInfo.getAliasMatchStart() == -1) {
                    searchStaffInfo.setAliasMatchStart(-2);
                }
                // This relies on the ORDER BY (full, then uid) keeping all rows of one group next
                // to each other, so groupInfo is always the group this row belongs to. If the
                // ordering changes, members could be attached to the wrong group.
                if (idGroupIds.contains(groupId)) {
                    groupInfo.getMatchMemberList().add(searchStaffInfo);
                } else {
                    groupInfo = new SearchGroupInfo();
                    groupInfo.setId(cursor.getString(0));
                    groupInfo.setGroupPortraitUrl(cursor.getString(1));
                    groupInfo.setGroupName(cursor.getString(2));
                    range = SearchUtils.rangeOfKeyword(cursor.getString(2), keyword);
                    if (range != null) {
                        groupInfo.setGroupNameMatchStart(range.getStart());
                        groupInfo.setGroupNameMatchEnd(range.getEnd() + 1);
                    }
                    groupInfo.setType(cursor.getInt(3));
                    groupInfo.setMemberCnt(cursor.getInt(4));
                    groupInfo.setStatus(cursor.getInt(5));
                    idGroupIds.add(groupId);
                    groupInfoList.add(groupInfo);
                    List<SearchStaffInfo> searchStaffInfos = new ArrayList<>();
                    searchStaffInfos.add(searchStaffInfo);
                    groupInfo.setMatchMemberList(searchStaffInfos);
                }
            }
            cursor.close();
        }
        return groupInfoList;
    }

    private static String escapeLikePattern(String value) {
        // Order matters: the escape character '/' must be doubled first, or the slashes added
        // before '%' and '_' would be doubled too. Example: "50%_a/b" becomes "50/%/_a//b", which
        // matches the ESCAPE '/' clause used in the LIKE patterns.
        return value.replace("/", "//").replace("%", "/%").replace("_", "/_");
    }

}
