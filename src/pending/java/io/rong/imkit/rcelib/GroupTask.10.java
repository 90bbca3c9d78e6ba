package io.rong.imkit.rcelib;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import cn.rongcloud.common.util.log.SLog;

import io.rong.common.FileUtils;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.message.GroupNotifyMessage;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.imenum.GroupJoinVerify;
import io.rong.imkit.model.imenum.GroupMuteStatus;
import io.rong.imkit.model.imenum.GroupStatus;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.utils.PortraitUtils;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.model.Conversation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class GroupTask extends ITask {
    /**
     * The holder class delays creating the instance until first use; JVM class initialization
     * makes that creation thread-safe.
     */
    private static class SingleTonHolder {
        private static GroupTask sIns = new GroupTask();
    }

    public interface GroupActionObserver {
        void onDismissed(GroupNotifyMessage notifyMessage);
    }

    /**
     * Always one unit of sync work, whatever the user type.
     */
    @Override
    public int onSyncDataCount(UserType userType) {
        return 1;
    }

    /**
     * Fills in members from the database or the server and handles the portrait as requested, then
     * calls back. Group info that did not come from the database is also saved and cached.
     */
    private void getGroupInfoCallback(GroupInfo groupInfo, boolean isGetGroupMember, boolean needPortait,
                                      boolean isFromDb, Callback<GroupInfo> callback) {
        // A null group returns without calling the callback, so a caller waiting on it gets no
        // answer.
        if (groupInfo == null) {
            return;
        }
        List<GroupMemberInfo> groupMemberInfos = groupInfo.getMembers();
        final String groupId = groupInfo.getId();

        if (isGetGroupMember) {
            // Members already read from the database are used without a server request; group info
            // that came from the server always fetches its members again.
            if (groupMemberInfos != null && isFromDb) { // 从DB中读取到成员数据
                if (needPortait) {
                    handleGroupPortrait(groupInfo);
                }
                if (callback != null) {
                    callback.onSuccess(groupInfo);
                }
            } else {
                // Only the first page of up to 5000 members is requested; members beyond that are
                // not loaded here.
                getGroupMembersListFromServer(groupId, 1, 5000, new SimpleResultCallback<List<GroupMemberInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<GroupMemberInfo> data) {
                        GroupInfo icgroupInfo = UserDataCacheManager.getInstance().getGroupInfo(groupId);
                        groupInfo.setMembers(data);
                        if (needPortait) {
                            // A changed member count means the generated portrait shows the wrong
                            // members, so it is deleted here and rebuilt by handleGroupPortrait.
                            if (icgroupInfo.getMemberCnt() != groupInfo.getMemberCnt()) {
                                PortraitUtils.deleteGroupPortrait(groupId);
                            }
                            handleGroupPortrait(groupInfo);
                        }
                        if (callback != null) {
                            callback.onSuccess(groupInfo);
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
        } else {
            if (needPortait) {
                if (groupMemberInfos == null) {
                    groupMemberInfos = getGroupMembersFromDb(groupId);
                    groupInfo.setMembers(groupMemberInfos);
                }
                handleGroupPortrait(groupInfo);
                if (callback != null) {
                    callback.onSuccess(groupInfo);
                }
            } else {
                if (groupMemberInfos == null) {
                    groupMemberInfos = getGroupMembersFromDb(groupId);
                    groupInfo.setMembers(groupMemberInfos);
                }
                if (callback != null) {
                    callback.onSuccess(groupInfo);
                }
            }
        }
        // Runs as soon as the member request is sent, not after it returns. On that path the
        // record saved here still holds the members known before the fetch; the fetched list is
        // written to the member table separately by getGroupMembersListFromServer.
        if (!isFromDb) {
            saveGroupInfoToDb(groupInfo);
            UserDataCacheManager.getInstance().refreshGroupInfoCache(groupInfo);
        }
    }

    private void handleGroupPortrait(GroupInfo groupInfo) {
        // A locally generated portrait is used when there is no portrait URL, or when the URL
        // points to a local file that no longer exists; any other URL is kept as it is.
        if (TextUtils.isEmpty(groupInfo.getPortraitUrl()) || (FileUtils.isValidateLocalUri(
                Uri.parse(groupInfo.getPortraitUrl())) && !FileUtils.isFileExistsWithUri(context,
                Uri.parse(groupInfo.getPortraitUrl())))) {
            String groupURI = PortraitUtils.getGroupLocalPortrait(groupInfo.getId());
            // && binds tighter than ||, so the portrait is regenerated when the loaded member list
            // does not match the member count, or when the local portrait file does not exist,
            // whether or not members are loaded.
            if (groupInfo.getMembers() != null && groupInfo.getMembers().size() != groupInfo.getMemberCnt().intValue()
                    || !FileUtils.isFileExistsWithUri(context, Uri.parse(groupURI))) {
                SLog.d("Teams-Log", TAG, "handleGroupPortrait " + "generateGroupPortrait 既没有网络头像也没有本地头像时，生成群头像", true);
                replaceGroupPortraitAndPostUpdate(groupInfo);
            } else {
                groupInfo.setPortraitUrl(groupURI);
                UserDataCacheManager.getInstance().refreshGroupInfoCache(groupInfo);
            }
        } else {
            // Only a remote URL is stored in the database and broadcast; an existing local file
            // URL needs no update.
            if (!FileUtils.isValidateLocalUri(Uri.parse(groupInfo.getPortraitUrl()))) {
                SLog.d("Teams-Log", TAG, "handleGroupPortrait " + "generateGroupPortrait 更新本地数据库存储的server头像", true);
                updateLocalGroupPortrait(groupInfo.getId(), groupInfo.getPortraitUrl());
                EventBus.getDefault()
                        .post(new RouterEvent.GroupInfoUpdateEvent(groupInfo, groupInfo.getMembers()));
                UserDataCacheManager.getInstance().refreshGroupInfoCache(groupInfo);
            }
        }
    }

    private static class GroupPermissionParams {
        private Map<String, Object> params;

        public Map<String, Object> getPermissionParams() {
            return params;
        }

        /**
         * Invite and notice permissions are passed as plain int levels; join verification is
         * passed as its enum value.
         */
        public static class Builder {
            private static final String PARAM_INVITE_MEMBER = "invite_member";
            private static final String PARAM_PUBLISH_NOTICE = "publish_group_notice";
            private static final String PARAM_NEED_JOIN_PERMIT = "need_join_permit";

            private Map<String, Object> params;

            public Builder() {
                this.params = new HashMap<>();
            }

            public Builder setInviteMemberPermission(int level) {
                params.put(PARAM_INVITE_MEMBER, level);
                return this;
            }

            public Builder setPublishNoticePermission(int level) {
                params.put(PARAM_PUBLISH_NOTICE, level);
                return this;
            }

            public Builder setJoinGroupValidationPermission(GroupJoinVerify groupJoinVerify) {
                params.put(PARAM_NEED_JOIN_PERMIT, groupJoinVerify.getValue());
                return this;
            }

            /**
             * The built object shares the builder's map, so values set on the builder afterwards
             * also change what was built.
             */
            public GroupPermissionParams build() {
                GroupPermissionParams info = new GroupPermissionParams();
                info.params = this.params;
                return info;
            }
        }
    }

    public void getGroupMembersListFromServer(final String groupId, int pageNum, int pageSize,
                                              final Callback<List<GroupMemberInfo>> callback) {
        String url = String.format("/rce-app/app/groups/members/%s", groupId);
        Map<String, String> body = new HashMap<>();
        body.put("pageNum", pageNum + "");
        body.put("pageSize", pageSize + "");
        taskDispatcher.getHttpClientHelper().get(url, body, new Callback<List<GroupMemberInfo>>() {
            @Override
            public void onSuccess(List<GroupMemberInfo> groupMemberInfos) {
                // A null list from the server calls neither onSuccess nor onFail.
                if (groupMemberInfos != null) {
                    // Members are written to the database before the caller is told, so a caller
                    // reading the database in its callback sees them.
                    saveGroupMemberListToDb(groupId, groupMemberInfos);

                    if (callback != null) {
                        callback.onSuccess(groupMemberInfos);
                    }
                }
            }

            @Override
            public void onFail(RceErrorCode err) {
                SLog.d("Teams-Log", TAG, "groupMemberInfo: getGroupMembersListFromServer onFail:" + groupId + ", error:" + err);
                if (callback != null) {
                    callback.onFail(err);
                }
            }
        });
    }

    //恢复会话默认状态
    private void resetConversationStatus(final Conversation.ConversationType conversationType, final String targetId) {
        ConversationTask.getInstance().setConversationTop(conversationType, targetId, false,
                null);
        // Notification status on the IM side is reset only after the mute change succeeds; the
        // result of un-pinning is ignored.
        ConversationTask.getInstance().setConversationMuteStatus(conversationType, targetId, false,
                new BooleanResultCallback() {
                    @Override
                    public void onTrueOnUiThread() {
                        RongIM.getInstance()
                                .setConversationNotificationStatus(conversationType, targetId,
                                        Conversation.ConversationNotificationStatus.NOTIFY, null);
                    }
                });
    }

    /**
     * synchronized covers only starting the generation; the result arrives later on the UI thread,
     * outside the lock.
     */
    synchronized public void replaceGroupPortraitAndPostUpdate(final GroupInfo groupInfo) {
        SLog.d("Teams-Log", TAG, "replaceGroupPortrait groupInfo:" + groupInfo.getName());
        // The old file is deleted first so generation does not reuse the outdated portrait.
        PortraitUtils.deleteGroupPortrait(groupInfo.getId());
        generateAndRefreshGroupPortrait(groupInfo.getId(), groupInfo.getName(), groupInfo.getMembers(),
                new SimpleResultCallback<Uri>() {
                    @Override
                    public void onSuccessOnUiThread(Uri data) {
                        groupInfo.setPortraitUrl(data.toString());
                        IMTask.IMKitApi.refreshGroupInfoCache(groupInfo);
                        EventBus.getDefault()
                                .post(new RouterEvent.GroupInfoUpdateEvent(groupInfo, groupInfo.getMembers()));
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode errorCode) {
                        super.onFailOnUiThread(errorCode);
                    }
                });
    }

    synchronized public void replaceGroupPortraitAndPostUpdate(final GroupInfo groupInfo, final SimpleResultCallback callback) {
        SLog.d("Teams-Log", TAG, "replaceGroupPortrait groupInfo:" + groupInfo.getName());
        PortraitUtils.deleteGroupPortrait(groupInfo.getId());
        generateAndRefreshGroupPortrait(groupInfo.getId(), groupInfo.getName(), groupInfo.getMembers(),
                new SimpleResultCallback<Uri>() {
                    @Override
                    public void onSuccessOnUiThread(Uri data) {
                        groupInfo.setPortraitUrl(data.toString());
                        IMTask.IMKitApi.refreshGroupInfoCache(groupInfo);
                        // Unlike the other overload, the update event is handed to the caller
                        // instead of EventBus, and failures are passed on as well.
                        if (callback != null)
                            callback.onSuccess(
                                    new RouterEvent.GroupInfoUpdateEvent(groupInfo, groupInfo.getMembers()));
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode errorCode) {
                        super.onFailOnUiThread(errorCode);
                        if (callback != null)
                            callback.onFailOnUiThread(errorCode);
                    }
                });
    }

    /**
     * This overload keeps the existing portrait file and looks the group up in the cache only when
     * generation finishes; if it is not cached by then, nothing is posted.
     */
    synchronized private void replaceGroupPortraitAndPostUpdate(final String groupId) {
        SLog.d("Teams-Log", TAG, "replaceGroupPortrait groupId:" + groupId);
        generateAndRefreshGroupPortrait(groupId, new SimpleResultCallback<Uri>() {
            @Override
            public void onSuccessOnUiThread(Uri data) {
                GroupInfo groupInfo = UserDataCacheManager.getInstance().getGroupInfo(groupId);
                if (groupInfo != null) {
                    groupInfo.setPortraitUrl(data.toString());
                    EventBus.getDefault()
                            .post(new RouterEvent.GroupInfoUpdateEvent(groupInfo, groupInfo.getMembers()));
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
            }
        });
    }

    private void updateAndPostGroupName(String groupId, String groupName) {
        // Only a group already stored in the database is renamed; otherwise the database and cache
        // stay unchanged and no event is posted.
        GroupInfo groupInfo = getGroupInfoFromDbWithMember(groupId, true);
        if (groupInfo != null) {
            groupInfo.setName(groupName);
            updateGroupName(groupId, groupName);
            IMTask.IMKitApi.refreshGroupInfoCache(groupInfo);
            SLog.i("Teams-Log", TAG, "updateAndPostGroupName:" + groupName);
            EventBus.getDefault().post(new RouterEvent.GroupUpdateNameEvent(groupId, groupName));
        }
    }

    /**
     * 更新并广播服务器群头像
     */
    public void updateAndPostRemoteGroupPortrait(final String groupId) {
        SLog.d("Teams-Log", " updateAndPostRemoteGroupPortrait ", "group value:" + groupId);
        getGroupInfoByIdFromServer(groupId, true, false, new Callback<GroupInfo>() {
            @Override
            public void onSuccess(GroupInfo groupInfo) {
                List<GroupMemberInfo> groupMemberInfos = groupInfo.getMembers();
                // The cache is refreshed only when the server sent a portrait URL, but the update
                // event is posted in either case.
                if (groupInfo != null && groupInfo.getPortraitUrl() != null) {
                    IMTask.IMKitApi.refreshGroupInfoCache(groupInfo);
                }
                EventBus.getDefault().post(new RouterEvent.GroupInfoUpdateEvent(groupInfo, groupMemberInfos));
                SLog.d("Teams-Log", " 上传server群头像 success", "group value:" + groupInfo.toString());
            }

            @Override
            public void onFail(RceErrorCode err) {
                SLog.e("Teams-Log", TAG, "updateGroupPortrait " + err);
                SLog.d("Teams-Log", " 上传server群头像 failed", "value:" + err);
            }
        });
    }

    private void getGroupManagerFromServer(final String groupId) {
        getGroupInfoByIdFromServer(groupId, false, true, new Callback<GroupInfo>() {
            @Override
            public void onSuccess(final GroupInfo groupInfo) {

                // The manager is saved before members are fetched, so it is stored even if the
                // member request fails; a failed member request posts no event.
                updateGroupManagerToDb(groupInfo.getId(), groupInfo.getManagerId());
                getGroupMembersListFromServer(groupInfo.getId(), 1, 5000,
                        new SimpleResultCallback<List<GroupMemberInfo>>() {
                            @Override
                            public void onSuccessOnUiThread(List<GroupMemberInfo> data) {
                                groupInfo.setMembers(data);
                                UserDataCacheManager.getInstance().saveGroupInfoCache(groupInfo);
                                EventBus.getDefault().post(
                                        new RouterEvent.GroupInfoUpdateEvent(groupInfo, data, true));
                            }
                        });
            }

            @Override
            public void onFail(RceErrorCode err) {
                SLog.e("Teams-Log", TAG, "getGroupManagerFromServer " + err);
            }
        });
    }

    private void updateAndPostGroupInfo(final String groupId) {
        getGroupInfoByIdFromServer(groupId, true, true, new SimpleResultCallback<GroupInfo>() {
            @Override
            public void onSuccessOnUiThread(GroupInfo groupInfo) {
                if (groupInfo != null && groupInfo.getPortraitUrl() != null) {
                    IMTask.IMKitApi.refreshGroupInfoCache(groupInfo);
                }
                EventBus.getDefault().post(new RouterEvent.GroupInfoUpdateEvent(groupInfo, groupInfo.getMembers()));
            }
        });
    }

    /**
     * Returns an empty list when the database helper or its handle is not available.
     */
    public List<GroupInfo> getLimitGroup(int limit) {
        List<GroupInfo> userInfoList = new ArrayList<>();
        if (taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            SQLiteDatabase writableDb =
                    taskDispatcher.getDbHelper().getWritableDatabase();
            if (writableDb == null) return userInfoList;

            String sql = "SELECT `uid`, `name`, `portrait_url`, `type`," + "`depart_id`, `manager_id`, `creator_id`,"
                    + "`update_dt`,`create_dt`," + "`company_id`, `notice`, `member_count`, `max_count`, `is_mute`, " + "`is_verify`, `group_status`, "
                    + "`permission_invite_member`, "
                    + "`permission_publish_notice` " + "FROM t_group"
                    + " LIMIT ?";

            // The limit is bound as a string parameter; SQLite treats a negative LIMIT as no upper
            // bound.
            Cursor cursor = writableDb.rawQuery(sql, new String[]{limit + ""});
            while (cursor.moveToNext()) {
                GroupInfo groupInfo = new GroupInfo();
                groupInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
                groupInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                groupInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                groupInfo.setType(GroupType.valueOf(cursor.getInt(cursor.getColumnIndex("type"))));
                groupInfo.setDepartId(cursor.getString(cursor.getColumnIndex("depart_id")));
                groupInfo.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
                groupInfo.setCreatorId(cursor.getString(cursor.getColumnIndex("creator_id")));
                groupInfo.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_dt")));
                groupInfo.setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_dt")));
                groupInfo.setOrganizationId(cursor.getString(cursor.getColumnIndex("company_id")));
                groupInfo.setNotice(cursor.getString(cursor.getColumnIndex("notice")));
                groupInfo.setMemberCnt(cursor.getInt(cursor.getColumnIndex("member_count")));
                groupInfo.setMaxCnt(cursor.getInt(cursor.getColumnIndex("max_count")));
                groupInfo.setGroupMuteStatus(
                        GroupMuteStatus.valueOf(cursor.getInt(cursor.getColumnIndex("is_mute"))));
                groupInfo.setJoinVerify(
                        GroupJoinVerify.valueOf(cursor.getInt(cursor.getColumnIndex("is_verify"))));
                groupInfo.setGroupStatus(
                        GroupStatus.valueOf(cursor.getInt(cursor.getColumnIndex("group_status"))));
                groupInfo.setPermissionLevelForInviteMember(
                        cursor.getInt(cursor.getColumnIndex("permission_invite_member")));
                groupInfo.setPermissionLevelForPublishNotice(
                        cursor.getInt(cursor.getColumnIndex("permission_publish_notice")));
                // Each row runs its own member query, so the cost grows with the limit.
                groupInfo.setMembers(getGroupMembersFromDb(groupInfo.getId()));

                userInfoList.add(groupInfo);
            }
            cursor.close();
        } else {
            SLog.e("Teams-Log", TAG, "getLimitUser db is not init");
        }
        return userInfoList;
    }


    /**
     * Returns the portrait of the first group with a matching id. An empty URL falls back to the
     * local portrait path without checking that the file exists, and no match returns null.
     * groupInfos and every id in it must be non-null.
     */
    public String getGroupPortraitUrl(String groupId, List<GroupInfo> groupInfos) {
        for (GroupInfo groupInfo : groupInfos) {
            if (groupInfo.getId().equals(groupId)) {
                String groupUrl = groupInfo.getPortraitUrl();
                if (TextUtils.isEmpty(groupUrl)) {
                    return PortraitUtils.getGroupLocalPortrait(groupId);
                } else {
                    return groupUrl;
                }
            }
        }
        return null;
    }

    /**
     * Non-static inner class: each event keeps a reference to the GroupTask that created it and
     * needs one to be constructed.
     */
    public class GroupMuteEvent {
        private GroupNotifyMessage groupNotifyMessage;
        private long sentTime;
        private String groupId;

        public GroupMuteEvent(String groupId, GroupNotifyMessage groupNotifyMessage, long sentTime) {
            this.groupNotifyMessage = groupNotifyMessage;
            this.sentTime = sentTime;
            this.groupId = groupId;
        }

        public GroupNotifyMessage getGroupNotifyMessage() {
            return groupNotifyMessage;
        }

        public long getSentTime() {
            return sentTime;
        }

        public String getGroupId() {
            return groupId;
        }
    }
}
