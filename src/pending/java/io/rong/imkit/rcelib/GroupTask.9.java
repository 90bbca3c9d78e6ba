package io.rong.imkit.rcelib;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import cn.rongcloud.common.util.log.SLog;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupJoinApprovalInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.GroupSingleMemberInfo;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.imenum.GroupApproveOperation;
import io.rong.imkit.model.imenum.GroupJoinVerify;
import io.rong.imkit.model.imenum.GroupMemberMuteStatus;
import io.rong.imkit.model.imenum.GroupMuteStatus;
import io.rong.imkit.model.imenum.GroupStatus;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.model.internal.InternalGroupUnreadCountInfo;
import io.rong.imkit.rcelib.db.DbHelper;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;
import io.rong.imkit.rcelib.utils.SearchUtils;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.userinfo.model.GroupUserInfo;
import io.rong.imlib.model.UserInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupTask extends ITask {

    private long connectedTime = 0;

    public void getJoinReceiverUnreadCount(final SimpleResultCallback<Integer> callback) {
        taskDispatcher.getHttpClientHelper().get("/groups/receiver_unread", new Callback<InternalGroupUnreadCountInfo>() {
            @Override
            public void onSuccess(InternalGroupUnreadCountInfo internalGroupUnreadCountInfo) {
                // Every callback in these requests is optional, and each call is skipped when the
                // callback is null.
                if (callback != null) {
                    callback.onSuccess(internalGroupUnreadCountInfo.getUnreadCount());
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

    public void getGroupJoinApprovalList(final SimpleResultCallback<List<GroupJoinApprovalInfo>> callback) {
        taskDispatcher.getHttpClientHelper().get("/groups/receivers", new Callback<List<GroupJoinApprovalInfo>>() {
            @Override
            public void onSuccess(List<GroupJoinApprovalInfo> groupJoinApprovalInfos) {
                if (callback != null) {
                    callback.onSuccess(groupJoinApprovalInfos);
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

    public void groupJoinApproveOperation(String groupId, String receiverId, GroupApproveOperation operation, final BooleanResultCallback callback) {
        String url = String.format("/groups/%s/approve_receiver/%s", groupId, receiverId);
        Map<String, String> map = new HashMap<>();
        // The operation is sent as its numeric value, in string form.
        map.put("approve_status", operation.getValue() + "");
        taskDispatcher.getHttpClientHelper().post(url, map, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    // Any successful response is reported as true. The response body is not
                    // inspected.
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

    public void clearApprovalUnreadCount(final BooleanResultCallback callback) {
        taskDispatcher.getHttpClientHelper().post("/groups/clear_receiver_unread", new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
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

    public void clearAllApprovalList(final BooleanResultCallback callback) {
        taskDispatcher.getHttpClientHelper().post("/groups/clear_receiver", new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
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

    public List<GroupInfo> getAllGroupInfosFromDb() {
        List<GroupInfo> infoList = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getAllGroupInfosFromDb db is not init");
            return infoList;
        }

        // A missing helper returns an empty list, but a missing database returns null, so callers
        // must handle both.
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return null;
        }

        // The cursor is closed only after the loop has run to the end.
        Cursor cursor = db.rawQuery("SELECT * FROM t_group", null);
        while (cursor.moveToNext()) {
            GroupInfo groupInfo = new GroupInfo();
            groupInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
            groupInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
            groupInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
            // The stored integers are turned back into enums with valueOf, so the column values
            // must match the enum values.
            groupInfo.setType(GroupType.valueOf(cursor.getInt(cursor.getColumnIndex("type"))));
            groupInfo.setDepartId(cursor.getString(cursor.getColumnIndex("depart_id")));
            groupInfo.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_dt")));
            groupInfo.setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_dt")));
            groupInfo.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
            groupInfo.setCreatorId(cursor.getString(cursor.getColumnIndex("creator_id")));
            groupInfo.setOrganizationId(cursor.getString(cursor.getColumnIndex("company_id")));
            groupInfo.setNotice(cursor.getString(cursor.getColumnIndex("notice")));
            groupInfo.setMemberCnt(cursor.getInt(cursor.getColumnIndex("member_count")));
            groupInfo.setMaxCnt(cursor.getInt(cursor.getColumnIndex("max_count")));
            groupInfo.setGroupMuteStatus(GroupMuteStatus.valueOf(cursor.getInt(cursor.getColumnIndex("is_mute"))));
            groupInfo.setJoinVerify(GroupJoinVerify.valueOf(cursor.getInt(cursor.getColumnIndex("is_verify"))));
            groupInfo.setGroupStatus(GroupStatus.valueOf(cursor.getInt(cursor.getColumnIndex("group_status"))));
            groupInfo.setPermissionLevelForInviteMember(cursor.getInt(cursor.getColumnIndex("permission_invite_member")));
            groupInfo.setPermissionLevelForPublishNotice(cursor.getInt(cursor.getColumnIndex("permission_publish_notice")));
            // Members are loaded with a separate query for each group row, so the cost grows with
            // the number of groups.
            groupInfo.setMembers(getGroupMembersFromDb(groupInfo.getId()));
            infoList.add(groupInfo);
        }
        cursor.close();
        return infoList;
    }

    public GroupMuteStatus getGroupMuteStatus(String groupId) {
        // The row is read without members. A null result means no group row was found, and the
        // getter then returns null.
        GroupInfo groupInfo = getGroupInfoFromDbWithMember(groupId, false);
        if (groupInfo != null) {
            return groupInfo.getGroupMuteStatus();
        }
        return null;
    }


    public String getGroupManagerId(String groupId) {
        GroupInfo groupInfo = getGroupInfoFromDbWithMember(groupId, false);
        if (groupInfo != null) {
            return groupInfo.getManagerId();
        }
        return null;
    }

    public GroupJoinVerify getGroupJoinVerify(String groupId) {
        GroupInfo groupInfo = getGroupInfoFromDbWithMember(groupId, false);
        if (groupInfo != null) {
            return groupInfo.getJoinVerify();
        }
        return null;
    }

    @Override
    public void onConnectSuccess(String userId) {
        // This records the connection time in milliseconds since the epoch.
        connectedTime = System.currentTimeMillis();
    }

    /**
     * The cached group nickname is used only when it is non-empty. In every other case the
     * displayName passed in is returned.
     */
    public String getStaffDisplayNameInGroupFromCache(final String groupId,final String staffId,final String displayName){
        GroupUserInfo groupUserInfo = UserDataCacheManager.getInstance().getGroupUserInfo( groupId, staffId);
        if(groupUserInfo != null) {
            if (!TextUtils.isEmpty(groupUserInfo.getNickname())) {
                return groupUserInfo.getNickname();
            }
        }
        return displayName;
    }

    /**
     * The priority is alias, then group nickname, then the displayName passed in. A
     * NullPointerException during a lookup also falls back to displayName.
     */
    private String getStaffDisplayNameInGroupFromDb(String groupId, String staffId, String displayName) {
        try {
            StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(staffId);
            if (staffInfo != null && !TextUtils.isEmpty(staffInfo.getAlias())) {
                return staffInfo.getAlias();
            }
            GroupMemberInfo memberInfo = GroupTask.getInstance().getGroupMemberFromDb(groupId, staffId);
            if (memberInfo != null && !TextUtils.isEmpty(memberInfo.getNickName())) {
                return memberInfo.getNickName();
            }
        } catch (NullPointerException e) {
            // do nothing
        }
        return displayName;
    }

    /**
     * Empty ids give "". The cached user name is preferred over the staff name, and "" is returned
     * when neither is cached.
     */
    public String getStaffDisplayNameInGroupFromDb(String groupId, String staffId) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(staffId)) {
            return "";
        } else {
            UserInfo userInfo = UserDataCacheManager.getInstance().getUserInfo(staffId);
            if (userInfo != null) {
                return userInfo.getName();
            }
            StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(staffId);
            if (staffInfo != null) {
                return staffInfo.getName();
            }
        }
        return "";
    }

    /**
     * 获取群自定义人名字缓存
     *
     * @param staffInfo          员工信息
     * @param groupMemberFromBack 服务端返回的群成员信息
     * @return 群成员昵称信息，没有时为 null
     */
    public GroupUserInfo getGroupUserInfo(StaffInfo staffInfo, GroupSingleMemberInfo groupMemberFromBack) {
        // A non-empty alias takes priority over the group nickname, so null is returned and no
        // nickname is cached.
        if (staffInfo != null && !TextUtils.isEmpty(staffInfo.getAlias())) {
            //备注优先级高，这里为空
            return null;
        } else if (groupMemberFromBack != null && !TextUtils.isEmpty(groupMemberFromBack.getNickName())) {
            return new GroupUserInfo(groupMemberFromBack.getGroupId(),
                    groupMemberFromBack.getMemberId(), groupMemberFromBack.getNickName());
        }
        return null;
    }


    /**
     * 获取群自定义人名
     *
     * @param staffInfo          员工信息
     * @param groupMemberFromBack 服务端返回的群成员信息
     * @return 群成员昵称，没有时为 null
     */
    public String getGroupMemberNickName(StaffInfo staffInfo, GroupSingleMemberInfo groupMemberFromBack) {
        // A non-empty alias takes priority, so no group nickname is returned.
        if (staffInfo != null && !TextUtils.isEmpty(staffInfo.getAlias())) {
            //备注优先级高，这里为空
            return null;
        } else if (groupMemberFromBack != null && !TextUtils.isEmpty(groupMemberFromBack.getNickName())) {
            return groupMemberFromBack.getNickName();
        }

        return null;
    }


    public boolean checkIfManagerOnlyEnabled(GroupInfo groupInfo) {
        // The group counts as manager-only only when both permission levels equal 1. Every other
        // combination returns false.
        if (groupInfo.getPermissionLevelForPublishNotice() == 1 && groupInfo.getPermissionLevelForInviteMember() == 1) {
            return true;
        }
        return false;
    }


    public void searchMuteListStaffFromGroup(final String keyWord, final String groupId, final GroupMemberMuteStatus muteStatus, final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        // Both the group id and the keyword are required. A failure is reported at once, on the
        // caller's thread.
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(keyWord)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        // The query runs on the work handler, and the callback is invoked on that thread. When the
        // callback is null, the query is skipped.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    List<SearchStaffInfo> infoList = searchMuteListStaffFromDb(keyWord, groupId, muteStatus);
                    callback.onSuccess(infoList);
                }
            }
        });
    }

    private List<SearchStaffInfo> searchMuteListStaffFromDb(String search, String groupId, GroupMemberMuteStatus muteStatus) {
        List<SearchStaffInfo> staffList = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchMuteListStaffFromDb db is not init");
            return staffList;
        }
        if (TextUtils.isEmpty(search)) {
            return staffList;
        }
        // Every LIKE uses ESCAPE '/', so the escaped keyword has to use '/' as its escape
        // character. If escaping leaves nothing, the search returns an empty list.
        String keyWord = DbHelper.sqliteEscape(search);
        if (TextUtils.isEmpty(keyWord)) {
            return staffList;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return staffList;
        }
        String sql = "SELECT t_staff.uid, t_staff.name, t_staff.alias, t_depart.name, t_staff.portrait_url , t_staff.executive_level FROM t_staff LEFT JOIN t_depart ON depart_id = t_depart.uid WHERE ( t_staff.name LIKE ? ESCAPE '/' OR t_staff.name_pinyin_initial LIKE ? ESCAPE '/' OR t_staff.name_pinyin_full LIKE ? ESCAPE '/' OR t_staff.alias LIKE ? ESCAPE '/' OR t_staff.alias_pinyin_initial LIKE ? ESCAPE '/' OR t_staff.alias_pinyin_full LIKE ? ESCAPE '/') ";
        String likeKeyWord = "%" + keyWord + "%";
        // The pinyin-full columns are matched only where the keyword follows a literal '$' in the
        // stored value. For example, "zh" becomes "%$zh%", while the other four columns use
        // "%zh%".
        String likePinyinKeyWord = "%$" + keyWord + "%";
        // The argument order must follow the six LIKE placeholders: name, name initial, name full,
        // alias, alias initial, alias full. Entries three and six take the '$' pattern.
        List<String> args = new ArrayList<>();
        args.add(likeKeyWord);
        args.add(likeKeyWord);
        args.add(likePinyinKeyWord);
        args.add(likeKeyWord);
        args.add(likeKeyWord);
        args.add(likePinyinKeyWord);
        if (!TextUtils.isEmpty(groupId)) {
            // This relies on the trailing space at the end of the base query. The group id is
            // bound as the seventh argument, but the mute value is put into the SQL text, so
            // muteStatus must be non-null whenever a group id is given.
            sql = sql + "AND t_staff.uid IN (SELECT staff_id FROM t_group_member WHERE group_id = ? AND mute_status = " + muteStatus.getValue()+ ")";
            args.add(groupId);
        }
        // 未指定群组时，按当前用户类型限制可搜索的员工范围
        if (TextUtils.isEmpty(groupId)) {
            // When the user's own staff info is not cached, the user-type filter and the ordering
            // are both left out.
            StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
            if (myStaffInfo != null) {
                if (!UserType.VISITOR.equals(myStaffInfo.getUserType())) {
                    sql += "AND ((t_staff.user_type = 0 OR t_staff.user_type = 2) OR (t_staff.user_type = 1  AND t_staff.uid IN (SELECT uid FROM t_friends))) ORDER BY t_staff.name_pinyin_full";
                } else {
                    // Visitors can only find staff listed in t_friends. Other users can find user
                    // types 0 and 2, plus type 1 only when that staff member is in t_friends.
                    sql += "AND t_staff.uid IN (SELECT uid FROM t_friends) ORDER BY t_staff.name_pinyin_full";
                }
            }
        }

        Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            SearchStaffInfo staffInfoForSearch = new SearchStaffInfo();
            staffInfoForSearch.setId(cursor.getString(0));
            String name = cursor.getString(1);
            staffInfoForSearch.setName(name);
            if (name != null) {
                // The highlight range is found with the raw search text, not the escaped keyword.
                SearchUtils.Range nameRange = SearchUtils.rangeOfKeyword(name, search);
                if (nameRange != null) {
                    staffInfoForSearch.setNameMatchStart(nameRange.getStart());
                    // The stored end is one past the range end. For example, a range of 2..4 gives
                    // a match start of 2 and an end of 5.
                    staffInfoForSearch.setNameMatchEnd(nameRange.getEnd() + 1);
                }
            }
            String alias = cursor.getString(2);
            if (alias != null) {
                staffInfoForSearch.setAlias(alias);
                SearchUtils.Range aliasRange = SearchUtils.rangeOfKeyword(alias, search);
                if (aliasRange != null) {
                    staffInfoForSearch.setAliasMatchStart(aliasRange.getStart());
                    staffInfoForSearch.setAliasMatchEnd(aliasRange.getEnd() + 1);
                }
            }
            staffInfoForSearch.setDepartName(cursor.getString(3));
            staffInfoForSearch.setPortraitUrl(cursor.getString(4));
            // Only an executive_level of exactly 1 marks the staff as executive.
            boolean isExecutive = cursor.getInt(5) == 1;
            staffInfoForSearch.setExecutive(isExecutive);
            staffList.add(staffInfoForSearch);
        }
        cursor.close();
        return staffList;
    }

    /**
     * The priority is alias, then group nickname, then staff name, then the displayName passed in.
     * Both lookups run before any check.
     */
    public String getDisplayName(String groupId, String staffId, String displayName) {
        try {
            StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(staffId);
            GroupMemberInfo memberInfo = GroupTask.getInstance().getGroupMemberFromDb(groupId, staffId);
            if (staffInfo != null && !TextUtils.isEmpty(staffInfo.getAlias())) {
                return staffInfo.getAlias();
            } else if (memberInfo != null && !TextUtils.isEmpty(memberInfo.getNickName())) {
                return memberInfo.getNickName();
            } else if (staffInfo != null && !TextUtils.isEmpty(staffInfo.getName())) {
                return staffInfo.getName();
            }
        } catch (NullPointerException e) {
            // do nothing
        }
        return displayName;
    }

    public void getGroupInfoByIdFromServer(final String id, final boolean withMember, final boolean needPortrait, final Callback<GroupInfo> callback) {
        String urlPath = String.format("/rce-app/app/groups/info/%s", id);
        taskDispatcher.getHttpClientHelper().get(urlPath, new Callback<GroupInfo>() {
            @Override
            public void onSuccess(final GroupInfo groupInfo) {
                // No portrait is requested when the server already returned a portrait URL. A null
                // groupInfo keeps the caller's flag.
                boolean portrait = needPortrait;
                if (groupInfo != null && !TextUtils.isEmpty(groupInfo.getPortraitUrl())) {
                    portrait = false;
                }
                getGroupInfoCallback(groupInfo, withMember, portrait, false, callback);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                SLog.i("Teams-Log", TAG, "getGroupInfoByIdFromServer onFail:" + id + ", error:" + errorCode);
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    public void getGroupInfoByIdAllNew(final String id, final SimpleResultCallback<GroupInfo> callback) {
        String urlPath = String.format("/rce-app/app/groups/info/%s", id);
        taskDispatcher.getHttpClientHelper().get(urlPath, new Callback<GroupInfo>() {
            @Override
            public void onSuccess(final GroupInfo groupInfo) {
                SLog.i("Teams-Log", TAG, "groupInfo: getGroupInfoByIdAllNew onSuccess:" + id + ", data:" + groupInfo.toString());
                // Members are requested in a single call, using page 1 with a page size of 5000.
                getGroupMembersListFromServer(id, 1, 5000, new Callback<List<GroupMemberInfo>>() {
                    @Override
                    public void onSuccess(List<GroupMemberInfo> groupMemberInfos) {
                        groupInfo.setMembers(groupMemberInfos);
                        // When the server already sent a portrait, the callback runs before the
                        // cache is saved. Otherwise a portrait is generated first.
                        if (!TextUtils.isEmpty(groupInfo.getPortraitUrl())) {
                            if (callback != null) {
                                callback.onSuccess(groupInfo);
                            }
                            UserDataCacheManager.getInstance().saveGroupInfoCache(groupInfo);
                        } else {
                            generateAndRefreshGroupPortrait(id, groupInfo.getName(), groupMemberInfos, new SimpleResultCallback<Uri>() {
                                @Override
                                public void onSuccessOnUiThread(Uri result) {
                                    groupInfo.setPortraitUrl(result.toString());
                                    if (callback != null) {
                                        callback.onSuccess(groupInfo);
                                    }
                                    UserDataCacheManager.getInstance().saveGroupInfoCache(groupInfo);
                                }
                            });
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

            @Override
            public void onFail(RceErrorCode errorCode) {
                SLog.i("Teams-Log", TAG, "getGroupInfoByIdFromServer onFail:" + id + ", error:" + errorCode);
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }
}
