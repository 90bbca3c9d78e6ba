package io.rong.imkit.rcelib;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.util.log.SLog;

import io.rong.common.FileUtils;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.message.GroupNotifyMessage;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.GroupMemberMuteInfo;
import io.rong.imkit.model.SearchGroupInfo;
import io.rong.imkit.model.imenum.GroupJoinVerify;
import io.rong.imkit.model.imenum.GroupMuteStatus;
import io.rong.imkit.rcelib.db.DbHelper;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;
import io.rong.imkit.rcelib.utils.PortraitUtils;
import io.rong.imkit.rcelib.utils.SearchUtils;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupTask extends ITask {
    /**
     * 生成群组头像缓存，key 为群 id，value 为上次生成群组头像时间
     */
    private LruCache<String, Long> generateGroupPortraitCache = new LruCache<>(30);

    private LruCache<String, Uri> generateGroupPortraitUriCache = new LruCache<>(30);

    private List<GroupActionObserver> observerList;

    public interface GroupActionObserver {
        /**
         * 当群被解散时
         * @param groupNotifyMessage 群解散通知信息
         */
        void onDismissed(GroupNotifyMessage groupNotifyMessage);
    }

    private List<SearchGroupInfo> searchGroupByGroupNameFromDb(String keyWord, List<String> groupIds, boolean searchFav) {
        List<SearchGroupInfo> groupList = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchGroupByGroupNameFromDb db is not init");
            return groupList;
        }
        if (TextUtils.isEmpty(keyWord)) {
            return groupList;
        }
        String escapedKeyWord = DbHelper.sqliteEscape(keyWord);
        if (TextUtils.isEmpty(escapedKeyWord)) {
            return groupList;
        }

        String sql;
        if (searchFav) {
            sql = "SELECT t_group.uid,\n" +
                    "       t_group.portrait_url, \n" +
                    "       t_group.name,\n" +
                    "       t_group.type,\n" +
                    "       t_group.member_count, \n" +
                    "       t_group.group_status,\n" +
                    "       REPLACE(t_group.pinyin_full,'|','') as full \n" +
                    "FROM t_group\n" +
                    "WHERE ( t_group.name LIKE '%?%' ESCAPE '/'\n" +
                    "  OR t_group.pinyin_initial LIKE '%?%' ESCAPE '/'\n" +
                    "  OR t_group.pinyin_full LIKE '%$?%' ESCAPE '/'\n" +
                    "   )\n" +
                    " AND t_group.uid IN (SELECT t_fav_group.group_id FROM t_fav_group) ";
        } else {
            sql = "SELECT t_group.uid,\n" +
                    "       t_group.portrait_url, \n" +
                    "       t_group.name,\n" +
                    "       t_group.type,\n" +
                    "       t_group.member_count, \n" +
                    "       t_group.group_status,\n" +
                    "       REPLACE(t_group.pinyin_full,'|','') as full \n" +
                    "FROM t_group\n" +
                    "WHERE ( t_group.name LIKE '%?%' ESCAPE '/'\n" +
                    "  OR t_group.pinyin_initial LIKE '%?%' ESCAPE '/'\n" +
                    "  OR t_group.pinyin_full LIKE '%$?%' ESCAPE '/'\n" +
                    "   )\n";
        }

        sql = sql.replace("?", escapedKeyWord);
        String[] selectionArgs = null;
        if (groupIds != null && groupIds.size() > 0) {
            String groupSql = " AND t_group.uid IN ( ";
            selectionArgs = new String[groupIds.size()];
            for (int i = 0; i < groupIds.size(); i++) {
                selectionArgs[i] = groupIds.get(i);
                if (i == groupIds.size() - 1) {
                    groupSql += "?";
                } else {
                    groupSql += "?,";
                }
            }
            groupSql += " ) ";
            sql = sql + groupSql;
        }

        sql = sql + " GROUP BY t_group.uid ORDER BY full asc, t_group.uid asc";
        SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
        if (database == null) {
            return groupList;

        }
        Cursor cursor = database.rawQuery(sql, selectionArgs);
        while (cursor.moveToNext()) {
            SearchGroupInfo searchGroupInfo = new SearchGroupInfo();
            searchGroupInfo.setId(cursor.getString(0));
            searchGroupInfo.setGroupPortraitUrl(cursor.getString(1));
            searchGroupInfo.setGroupName(cursor.getString(2));
            SearchUtils.Range searchRange = SearchUtils.rangeOfKeyword(cursor.getString(2), keyWord);
            if (searchRange != null) {
                searchGroupInfo.setGroupNameMatchStart(searchRange.getStart());
                searchGroupInfo.setGroupNameMatchEnd(searchRange.getEnd() + 1);
            }
            searchGroupInfo.setType(cursor.getInt(3));
            searchGroupInfo.setMemberCnt(cursor.getInt(4));
            searchGroupInfo.setStatus(cursor.getInt(5));
            groupList.add(searchGroupInfo);
            List<GroupMemberInfo> matchMemberList = new ArrayList<>();
            searchGroupInfo.setMatchMemberList(matchMemberList);
        }
        cursor.close();
        return groupList;
    }

    public boolean isMemberInGroup(final String groupId, final String memberId) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "isMemberInGroup db is not init");
            return false;
        }
        if (TextUtils.isEmpty(memberId)) {
            return false;
        }
        SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
        if (database == null) {
            return false;
        }
        String sql = "select * from t_group_member where group_id = ? and staff_id = ?";
        Cursor cursor = database.rawQuery(sql, new String[]{groupId, memberId});
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    public void isMemberInGroup(final String groupId, final String memberId, final BooleanResultCallback callback) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "isMemberInGroup db is not init");
            return;
        }
        if (TextUtils.isEmpty(memberId)) {
            if(callback != null){
                callback.onSuccess(false);
            }
            return ;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
                if (database != null) {
                    String sql = "select * from t_group_member where group_id = ? and staff_id = ?";
                    Cursor cursor = database.rawQuery(sql, new String[]{groupId, memberId});
                    boolean result = cursor.moveToFirst();
                    cursor.close();
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }

            }
        });
    }

    public void membersCountInGroup(final String groupId, final List<String> members, final SimpleResultCallback<Integer> callback) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "membersCountInGroup db is not init");
            return;
        }
        if (members.size() == 0) {
            if (callback != null) {
                callback.onSuccess(members.size());
            }
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                String memberCondition = "(";
                String[] selectionArgs = new String[members.size() + 1];
                selectionArgs[0] = groupId;
                for (int i = 0; i < members.size(); ) {
                    memberCondition = memberCondition + "?";
                    selectionArgs[i + 1] = members.get(i);
                    i++;
                    if (i < members.size()) {
                        memberCondition = memberCondition + ",";
                    }
                }
                memberCondition = memberCondition + ")";
                String sql = "select * from t_group_member where group_id = ? and staff_id in " + memberCondition;
                SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
                if (database != null) {
                    Cursor cursor = database.rawQuery(sql, selectionArgs);
                    int count = 0;
                    if (cursor != null) {
                        count = cursor.getCount();
                    }
                    cursor.close();
                    if (callback != null) {
                        callback.onSuccess(count);
                    }
                }
            }
        });
    }

    /**
     * 生成群头像并刷新(只更新本地群头像)
     */
    synchronized public void generateAndRefreshGroupPortrait(final String groupId, final String groupName, final List<GroupMemberInfo> groupMemberInfos, final SimpleResultCallback<Uri> callback) {
        if (groupMemberInfos != null && groupMemberInfos.size() != 0) {
            if (generateGroupPortraitCache.get(groupId) != null) {
                long lastTime = generateGroupPortraitCache.get(groupId);
                if ((System.currentTimeMillis() - lastTime) < 5 * 1000) {
                    Uri uri = generateGroupPortraitUriCache.get(groupId);
                    if (uri != null && callback != null) {
                        callback.onSuccess(uri);
                    }
                    return;
                }
            }
            SLog.d("Teams-Log", TAG, "generateAndRefreshGroupPortrait=====" + groupId);
            generateGroupPortraitCache.put(groupId, System.currentTimeMillis());
            List<UserInfo> userInfoList = new ArrayList<>();
            List<GroupMemberInfo> cloneMembers = sortGroupMemberInfo(groupMemberInfos);
            int count = 0;
            try {
                Iterator<GroupMemberInfo> iterator = cloneMembers.iterator();

                while (iterator.hasNext()) {
                    GroupMemberInfo groupMemberInfo = iterator.next();

                    if (!TextUtils.isEmpty(groupMemberInfo.getPortraitUrl())) {//如果没有本地的图片则不能作为成员头像图片
                        Uri uri = Uri.parse(groupMemberInfo.getPortraitUrl());

                        UserInfo userInfo = new UserInfo(
                                groupMemberInfo.getMemberId(),
                                groupMemberInfo.getName(),
                                uri
                        );
                        userInfo.setExtra(groupMemberInfo.getExtra());

                        if (FileUtils.isValidateLocalUri(uri)) {
                            if (!FileUtils.isFileExistsWithUri(BaseApplication.getContext(), uri)) {
                                continue;
                            }
                            userInfoList.add(userInfo);
                        } else {
                            userInfoList.add(userInfo);
                        }

                    } else {
                        UserInfo userInfo = new UserInfo(
                                groupMemberInfo.getMemberId(),
                                groupMemberInfo.getName(),
                                null
                        );
                        userInfo.setExtra(groupMemberInfo.getExtra());
                        userInfoList.add(userInfo);
                    }
                    ++count;
                    if (count >= 9) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                SLog.e("Teams-Log", TAG, e.getMessage());
            }

            SLog.d("Teams-Log", TAG, "传入用户信息生成头像 assembleAvatar : ", true);
            PortraitUtils.getInstance().assembleAvatar(groupId, PortraitUtils.dip2px(context, 75), userInfoList, new PortraitUtils.CreatePortraitCallback() {
                @Override
                public void onCreated(Bitmap prof, File file) {
                    Uri uri = Uri.fromFile(file);
                    generateGroupPortraitUriCache.put(groupId, uri);
                    if (callback != null) {
                        callback.onSuccess(uri);
                    }

                }

                @Override
                public void onError() {
                    if (callback != null) {
                        callback.onFail(RceErrorCode.NETWORK_ERROR);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onFail(RceErrorCode.GROUP_MEMBER_NOT_FOUND);
            }
            SLog.e("Teams-Log", TAG, "group member empty : " + groupId);
        }
    }

    public void generateAndRefreshGroupPortrait(final GroupInfo groupInfo, final SimpleResultCallback<Uri> callback) {
        generateAndRefreshGroupPortrait(groupInfo.getId(), groupInfo.getName(), groupInfo.getMembers(), callback);
    }

    /**
     * 刷新后头像不能生成一样的uri 需要刷新一下缓存
     */
    public void generateAndRefreshGroupPortrait(final String groupId, final SimpleResultCallback<Uri> callback) {
        UserDataCacheManager.getInstance().getGroupInfo(groupId, new Callback<GroupInfo>() {
            @Override
            public void onSuccess(final GroupInfo groupInfo) {
                if (groupInfo == null) {
                    return;
                }
                List<GroupMemberInfo> groupMemberInfos = groupInfo.getMembers();
                generateAndRefreshGroupPortrait(groupId, groupInfo.getName(), groupMemberInfos, new SimpleResultCallback<Uri>() {
                    @Override
                    public void onSuccessOnUiThread(Uri uri) {
                        if (groupInfo != null && uri != null) {
                            groupInfo.setPortraitUrl(uri.toString());
                            UserDataCacheManager.getInstance().refreshGroupInfoCache(groupInfo);
                        }
                        if (callback != null) {
                            callback.onSuccess(uri);
                        }
                    }
                });
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    public void addGroupActionObserver(GroupActionObserver groupActionObserver) {
        if (groupActionObserver == null) {
            return;
        }
        if (observerList == null) {
            return;
        }
        observerList.add(groupActionObserver);
    }

    public void removeGroupActionObserver(GroupActionObserver groupActionObserver) {
        if (groupActionObserver == null) {
            return;
        }
        if (observerList == null) {
            return;
        }
        observerList.remove(groupActionObserver);
    }


    private GroupMemberInfo getGroupAdministrator(String administrator, List<GroupMemberInfo> members) {
        if (TextUtils.isEmpty(administrator)) {
            return null;
        }
        for (GroupMemberInfo groupMemberInfo : members) {
            if (administrator.equals(groupMemberInfo.getMemberId())) {
                return groupMemberInfo;
            }
        }
        return null;
    }

    public void updateGroupAliasToServer(final String alias, final String groupId, final BooleanResultCallback callback) {
        String url = String.format("/groups/%s/members/%s/alias", groupId, IMTask.IMKitApi.getCurrentUserId());
        Map<String, Object> params = new HashMap<>();
        params.put("alias", alias);
        taskDispatcher.getHttpClientHelper().put(url, params, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }

                updateGroupAlias(alias, groupId, IMTask.IMKitApi.getCurrentUserId());
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    public void clearGroupAlias(final String groupId, final BooleanResultCallback callback) {
        String url = String.format("/groups/%s/members/%s/alias", groupId, IMTask.IMKitApi.getCurrentUserId());
        taskDispatcher.getHttpClientHelper().delete(url, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                updateGroupAlias("", groupId, IMTask.IMKitApi.getCurrentUserId());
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
     * 设置群成员禁言状态
     *
     * @param groupId         群组id
     * @param memberMuteList  群成员禁言状态列表
     * @param callback        返回结果
     */
    public void setMembersMuteStatus(final String groupId, ArrayList<GroupMemberMuteInfo> memberMuteList, final BooleanResultCallback callback) {
        String url = String.format("/groups/%s/gag/set_member_mute", groupId);

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        if (memberMuteList != null && memberMuteList.size() > 0) {
            try {
                for (int i = 0; i < memberMuteList.size(); i++) {
                    JSONObject object = new JSONObject();
                    object.put("member_id", memberMuteList.get(i).getMemberId());
                    object.put("mute_status", memberMuteList.get(i).getMemberMuteStatus().getValue());

                    jsonArray.put(object);
                }
                jsonObject.put("data", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        taskDispatcher.getHttpClientHelper().post(url, jsonObject.toString(), new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                getGroupInfoByIdFromServer(groupId, true, true, new SimpleResultCallback<GroupInfo>() {
                    @Override
                    public void onSuccessOnUiThread(GroupInfo groupInfo) {
                        if (callback != null) {
                            callback.onSuccess(true);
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
     * 修改群所有成员禁言状态
     *
     * @param groupId         群组id
     * @param callback        返回结果
     */
    public void setAllMembersMuteStatus(final String groupId, final GroupMuteStatus muteStatus, final BooleanResultCallback callback) {
        String url = String.format("/groups/%s/gag/set_all_mute", groupId, RongIM.getInstance().getCurrentUserId());
        Map<String, Object> params = new HashMap<>();
        params.put("mute_status", muteStatus.getValue());

        taskDispatcher.getHttpClientHelper().post(url, params, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                updateGroupMuteStatus(groupId, muteStatus);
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

    /**
     * 设置邀请成员与发布群公告的权限
     *
     * @param operationGroupOwnerOnly 是否只允许群主操作，false，所有群成员都可以操作，true，只有群主才能操作
     */
    public void setOperationGroupOwnerOnly(String groupId, boolean operationGroupOwnerOnly, final BooleanResultCallback callback) {
        int inviteMember;
        int publishNotice;
        if (operationGroupOwnerOnly) {
            //只允许群主操作
            inviteMember = 1;
            publishNotice = 1;
        } else {
            //所有群成员都可以操作
            inviteMember = 7;
            publishNotice = 7;
        }
        GroupPermissionParams params = new GroupPermissionParams.Builder()
                .setInviteMemberPermission(inviteMember)
                .setPublishNoticePermission(publishNotice)
                .build();
        setGroupPermission(groupId, params, callback);
    }

    public void updateGroupPermission(final String groupId, final GroupJoinVerify groupJoinVerify, final BooleanResultCallback callback) {
        GroupPermissionParams params = new GroupPermissionParams.Builder()
                .setJoinGroupValidationPermission(groupJoinVerify)
                .build();
        setGroupPermission(groupId, params, callback);
    }

    private void setGroupPermission(String groupId, GroupPermissionParams params, final BooleanResultCallback callback) {
        String url = String.format("/groups/%s/permission", groupId);
        taskDispatcher.getHttpClientHelper().put(url, params.getPermissionParams(), new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                callback.onTrueOnUiThread();
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                callback.onFalseOnUiThread(errorCode);
            }
        });
    }

    private static class GroupPermissionParams {
        private Map<String, Object> params;

        public Map<String, Object> getPermissionParams() {
            return params;
        }

        public static class Builder {
            private static final String PARAM_INVITE_MEMBER = "invite_member";
            private static final String PARAM_PUBLISH_NOTICE = "publish_group_notice";
            private static final String PARAM_NEED_JOIN_PERMIT = "need_join_permit";
            private Map<String, Object> params = new HashMap<>();


            public Builder setInviteMemberPermission(int inviteMember) {
                params.put(PARAM_INVITE_MEMBER, inviteMember);
                return this;
            }

            public Builder setPublishNoticePermission(int publishNotice) {
                params.put(PARAM_PUBLISH_NOTICE, publishNotice);
                return this;
            }

            public Builder setJoinGroupValidationPermission(GroupJoinVerify joinGroupValidation) {
                params.put(PARAM_NEED_JOIN_PERMIT, joinGroupValidation.getValue());
                return this;
            }

            public GroupPermissionParams build() {
                GroupPermissionParams groupPermissionParams = new GroupPermissionParams();
                groupPermissionParams.params = params;
                return groupPermissionParams;
            }
        }
    }
}
