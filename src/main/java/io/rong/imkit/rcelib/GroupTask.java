package io.rong.imkit.rcelib;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.util.FileUtil;
import cn.rongcloud.common.util.SystemUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.ChineseEnglishSplitUtils;
import cn.rongcloud.utils.GsonUtil;
import com.google.gson.Gson;
import io.rong.common.FileUtils;
import io.rong.imkit.IMCenter;
import io.rong.imkit.R;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.message.GroupCommandMessage;
import io.rong.imkit.message.GroupJoinVerifyNotifyMessage;
import io.rong.imkit.message.GroupMemResignNotifyMessage;
import io.rong.imkit.message.GroupMemberChangedNotifyMessage;
import io.rong.imkit.message.GroupNoticeMessage;
import io.rong.imkit.message.GroupNotifyMessage;
import io.rong.imkit.message.UpdateStatusMessage;
import io.rong.imkit.model.CreateGroupResultInfo;
import io.rong.imkit.model.FavGroupInfo;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupInviteInfo;
import io.rong.imkit.model.GroupJoinApprovalInfo;
import io.rong.imkit.model.GroupJoinStatusInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.GroupMemberMuteInfo;
import io.rong.imkit.model.GroupNoticeInfo;
import io.rong.imkit.model.GroupSingleMemberInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.SearchGroupInfo;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.imenum.GroupApproveOperation;
import io.rong.imkit.model.imenum.GroupJoinVerify;
import io.rong.imkit.model.imenum.GroupMemberMuteStatus;
import io.rong.imkit.model.imenum.GroupMuteStatus;
import io.rong.imkit.model.imenum.GroupStatus;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.model.internal.InternalFavGroupListInfo;
import io.rong.imkit.model.internal.InternalGroupInviteInfo;
import io.rong.imkit.model.internal.InternalGroupUnreadCountInfo;
import io.rong.imkit.model.internal.InternalUpdateResultInfo;
import io.rong.imkit.model.response.SearchGroupKeywordRepo;
import io.rong.imkit.rcelib.db.DbHelper;
import io.rong.imkit.rcelib.db.VersionHelper;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;
import io.rong.imkit.rcelib.utils.PortraitUtils;
import io.rong.imkit.rcelib.utils.SearchUtils;
import io.rong.imkit.userinfo.UserDataProvider;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.userinfo.model.GroupUserInfo;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.push.RongPushClient;
import io.rong.push.notification.PushNotificationMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ITask and overrides its lifecycle hooks: onInit wires message handling and providers,
 * onPrepareSyncData pulls favourite groups, onSyncDataCount reports one sync unit, and
 * onConnectSuccess stamps the connection time. All mutable state lives in the single instance, so
 * the fields below are shared by every caller and every asynchronous callback started from here.
 */
public class GroupTask extends ITask {

    /**
     * Server path templates. The %s places are filled by String.format with a group id, and in the
     * member and approval paths a second %s takes the member or receiver id. The methods below
     * pass the same path strings inline to String.format.
     */
    private static final String GROUP_CREATE = "/groups";

    /**
     * Takes offset and limit as %d and the group type as %s, so a caller must supply two integers
     * and then one string, in that order, or String.format throws.
     */
    private static final String GROUP_LIST = "/groups/mine?offset=%d&limit=%d&type=%s";

    private static final String GROUP_UPDATE_NAME = "/groups/%s/name";

    private static final String GROUP_UPDATE_PORTRAIT = "/groups/%s/portrait";

    /**
     * The first %s is the group id and the second the member whose alias is set;
     * updateGroupAliasToServer and clearGroupAlias fill the second with the current user's id, so
     * a user can only change their own alias through them.
     */
    private static final String GROUP_UPDATE_ALIAS = "/groups/%s/members/%s/alias";

    private static final String GROUP_GET_RECEIVERS = "/groups/receivers";

    private static final String GROUP_JOIN = "/groups/%s/join";

    private static final String GROUP_INVITE = "/groups/%s/invite";

    private static final String GROUP_QUIT = "/groups/%s/quit";

    /**
     * Group id then member id; internalGetGroupMemberFromServer formats this shape to read a
     * single member record.
     */
    private static final String GROUP_MEMBER = "/groups/%s/members/%s";

    private static final String GROUP_DELETE = "/groups/%s";

    private static final String GROUP_REMOVE_MEMBER = "/groups/%s/remove";

    private static final String GROUP_TRANSFER_OWNER = "/groups/%s/transfer_manager";

    private static final String GROUP_UPDATE_PERMISSION = "/groups/%s/permission";

    /**
     * Group id then the receiver id of the join request being approved or rejected, as used by
     * groupJoinApproveOperation.
     */
    private static final String GROUP_PASS_APPROVAL = "/groups/%s/approve_receiver/%s";

    private static final String GROUP_CLEAR_APPROVAL_LIST = "/groups/clear_receiver";

    private static final String GROUP_CLEAR_APPROVE_UNREAD_COUNT
            = "/groups/clear_receiver_unread";

    private static final String GROUP_SEARCH = "/rce-app/search/groups";

    private static final String GROUP_JOIN_STATUS = "/groups/%s/receiver";

    private static final String GROUP_JOIN_RECEIVER_UNREAD_COUNT = "/groups/receiver_unread";

    private static final String GROUP_SET_MEMBER_MUTE_STATUS = "/groups/%s/gag/set_member_mute";

    private static final String GROUP_SET_ALL_MUTE_STATUS = "/groups/%s/gag/set_all_mute";

    /**
     * Same shape as GROUP_DELETE; diffGroup issues a GET on it with version and with_members
     * queries, while deleteGroup issues a DELETE on the same path.
     */
    private static final String GROUP_DIFF = "/groups/%s";

    /**
     * Member list endpoint; getGroupMembersListFromServer sends pageNum and pageSize with it, and
     * every caller in this class asks for page 1 with a page size of 5000.
     */
    private static final String GROUP_MEMBERS_LIST = "/rce-app/app/groups/members/%s";

    /**
     * Single-group info endpoint used by getGroupInfoByIdFromServer and getGroupInfoByIdAllNew; no
     * version parameter is sent with it, unlike the diffGroup request.
     */
    private static final String GROUP_INFO_BY_GID = "/rce-app/app/groups/info/%s";

    /**
     * The favourite endpoints share one path: POST adds a list of ids, GET with a version lists
     * them, and deleteFavGroup appends the group id for a DELETE.
     */
    private static final String FAV_GROUP_ADD = "/favgroups";

    private static final String FAV_GROUP_DELETE = "/favgroups";

    private static final String FAV_GROUP_LIST = "/favgroups";

    private static final String GROUP_NOTICE_PUBLISH = "/groups/%s/notice/publish";

    private static final String GROUP_GET_NOTICE = "/groups/%s/notice";

    private static final String GROUP_CLEAR_NOTICE = "/groups/%s/notice/delete";

    /**
     * Marks the group notice as read; setGroupNoticeReaded calls it with GET rather than POST.
     */
    private static final String GROUP_SET_NOTICE_READED = "/rce-app/app/groups/readNotice/%s";

    /**
     * Wall-clock time of the last successful connection, set in onConnectSuccess. Mute handlers
     * drop notifications whose sent time is older than this, so replayed messages do not overwrite
     * the cache. It stays 0 until the first connection, so before that every message passes the
     * check.
     */
    private long connectedTime = 0;

    /**
     * Ids of groups dismissed while this instance is alive. ACTION_DISMISS adds to it and
     * diffGroup reads it, so a diff reply that arrives after the dismissal does not write the
     * group back into t_group or the cache.
     */
    private List<String> removedGroupIdArray = new ArrayList<>();

    /**
     * Upper bound of members drawn into a composite portrait; generateAndRefreshGroupPortrait
     * stops after nine tiles and the member-change handlers compare member counts against nine to
     * decide whether the tiles change.
     */
    private static final int GROUP_PORTRAIT_COMPOSITE_MAX_NUMBER = 9;

    /**
     * Composite portrait edge length in dp; generateAndRefreshGroupPortrait converts 75 to pixels
     * with PortraitUtils.dip2px before handing it to assembleAvatar.
     */
    private static final int GROUP_PORTRAIT_SIZE = 75;

    /**
     * Group id to the time a portrait generation last started. LruCache keeps at most 30 entries
     * and evicts the least recently used, so a group dropped from it is simply regenerated on its
     * next request.
     */
    private LruCache<String, Long> generateGroupPortraitCache = new LruCache<>(30);

    /**
     * Group id to the file Uri of the last finished composite portrait, filled in assembleAvatar's
     * onCreated; together with the start-time cache it lets a repeat request inside five seconds
     * reuse that Uri.
     */
    private LruCache<String, Uri> generateGroupPortraitUriCache = new LruCache<>(30);

    /**
     * Callback for code that must react to a group being dismissed. The dismiss handler calls each
     * registered observer before it clears messages and deletes the group's rows, so an observer
     * can still read the stored group.
     */
    public interface GroupActionObserver {

        /**
         * Receives the raw notification; the group id is available through message.getGroupId().
         */
        void onDismissed(GroupNotifyMessage message);
    }

    /**
     * User type passed to onPrepareSyncData; getGroupMemberFromServer compares it with VISITOR to
     * decide whether a fetched member is also written into t_staff.
     */
    private UserType curUserType;

    /**
     * Favourite-group version read from VersionHelper during onPrepareSyncData and sent as the
     * version query whenever favourites are refetched, including from the Fav_Group_Updated and
     * ACTION_CREATE handlers.
     */
    private long favGroupVersion;

    /**
     * Observers of group dismissal. It is null until onInit creates it, so addGroupActionObserver
     * and removeGroupActionObserver do nothing before initialisation.
     */
    private List<GroupActionObserver> observerList;


    /**
     * Holder class idiom: the instance is created when getInstance first touches SingleTonHolder,
     * and JVM class initialisation guarantees that happens once even under concurrent first calls.
     */
    private static class SingleTonHolder {
        private static GroupTask sIns = new GroupTask();
    }

    /**
     * Private so that SingleTonHolder owns the only instance; fields are initialised at their
     * declarations and observerList later in onInit.
     */
    private GroupTask() {

    }

    /**
     * Returns the shared instance; callers must still wait for onInit before relying on
     * taskDispatcher or observerList.
     */
    public static GroupTask getInstance() {
        return SingleTonHolder.sIns;
    }


    /**
     * Calls super.onInit first so the inherited context and taskDispatcher are available to the
     * handlers registered below. Then it creates observerList, registers the message router and
     * installs both SDK providers. Calling it twice would register a second router and replace the
     * observer list.
     */
    @Override
    public void onInit(final Application application, TaskDispatcher dispatcher) {
        super.onInit(application, dispatcher);
        observerList = new ArrayList<>();
        // The router sees every received message; each branch below handles one content type and
        // returns a flag to IMTask, true for most handled types and false for unknown types and
        // for the early-exit cases.
        IMTask.getInstance().addReceiveMessageWrapperRouter(new IMTask.ReceiveMessageWrapperRouter() {
            @Override
            public boolean onReceived(
                    final Message message, int left, boolean hasPackage, boolean offline) {

                // Status updates carry a command type; a null command returns false before any
                // work. Fav_Group_Updated refetches favourites with the stored version, and
                // UPDATE_GROUP_INFO reloads the whole group.
                if (message.getContent() instanceof UpdateStatusMessage) {
                    final UpdateStatusMessage status = (UpdateStatusMessage) message.getContent();
                    final UpdateStatusMessage.CommandType commandType = status.getCommandType();
                    if (commandType == null) {
                        return false;
                    }
                    Log.d(
                            TAG,
                            "解散onReceived UpdateStatusMessage: "
                                    + GsonUtil.getInstance().objToJson(status));
                    // Command types other than the two cases fall through without action, yet the
                    // branch still returns true.
                    switch (commandType) {
                        case Fav_Group_Updated:
                            getFavGroupsFromServer(favGroupVersion, null);
                            break;
                        case UPDATE_GROUP_INFO:
                            String id = status.getId();
                            // getGroupInfoByIdAllNew fetches the group and all members, generates
                            // a portrait when the server has none, and saves the cache itself, so
                            // the callback passed here has nothing left to do on success.
                            getGroupInfoByIdAllNew(
                                    id,
                                    new SimpleResultCallback<GroupInfo>() {
                                        @Override
                                        public void onFailOnUiThread(RceErrorCode errorCode) {
                                            super.onFailOnUiThread(errorCode);
                                        }

                                        @Override
                                        public void onSuccessOnUiThread(GroupInfo o) {
                                        }
                                    });
                            break;
                    }
                    return true;
                } else if (message.getContent() instanceof GroupNotifyMessage) {
                    GroupNotifyMessage groupNotifyMessage =
                            (GroupNotifyMessage) message.getContent();

                    final GroupNotifyMessage.GroupActionType actionType =
                            groupNotifyMessage.getActionType();
                    // Taken from the message target; several cases instead read
                    // groupNotifyMessage.getGroupId(), so both must name the same group for the
                    // steps to act on one group.
                    final String groupId = message.getTargetId();
                    Log.d(
                            TAG,
                            "测试群onReceived GroupNotifyMessage: "
                                    + GsonUtil.getInstance().objToJson(groupNotifyMessage));
                    SLog.d(
                            "Teams-Log",
                            TAG,
                            "rcv GroupNotifyMessage : " + message.getTargetId() + ", " + actionType);
                    switch (actionType) {
                        // Creation refetches favourites with the stored version, so a new group
                        // that the server lists as a favourite reaches t_fav_group.
                        case ACTION_CREATE:
                            getFavGroupsFromServer(favGroupVersion, null);
                            break;
                        // Dismissal tears down everything local for the group. Observers run
                        // first, while the rows still exist; then messages and the conversation
                        // are removed, pin and mute are reset, favourite, member and group rows
                        // are deleted, the id is remembered, and two events are posted.
                        case ACTION_DISMISS: {
                            if (observerList != null) {
                                for (GroupActionObserver observer : observerList) {
                                    observer.onDismissed(groupNotifyMessage);
                                }
                            }
                            // Read from t_group before the rows are deleted further down; a group
                            // missing locally gives null, which is turned into an empty string for
                            // the comparison.
                            String manager =
                                    GroupTask.getInstance()
                                            .getGroupManagerId(groupNotifyMessage.getGroupId());
                            String notEmptyManager = manager == null ? "" : manager;
                            boolean isGroupMamager =
                                    TextUtils.equals(
                                            notEmptyManager, RongIM.getInstance().getCurrentUserId());
                            // Removes the locally stored messages of the group conversation; the
                            // conversation entry itself is removed by the next call.
                            RongCoreClient.getInstance()
                                    .clearMessages(message.getConversationType(), groupId, null);
                            IMCenter.getInstance()
                                    .removeConversation(
                                            Conversation.ConversationType.GROUP, groupId, null);
                            // Unpins and unmutes the conversation so that a later conversation
                            // with the same target id starts with default settings.
                            resetConversationStatus(
                                    Conversation.ConversationType.GROUP, groupId);
                            // Row deletions run in this order: favourite row, then member rows,
                            // then the group row itself, each in its own transaction.
                            removeFavGroupFromDb(groupId);
                            clearGroupMemberFromDb(groupId);
                            removeGroupFromDb(groupId);
                            // Recording the id makes diffGroup skip saving this group if one of
                            // its requests returns after this point.
                            removedGroupIdArray.add(groupId);
                            // Posts code 2 for the dismissal, while the kick, quit and resign
                            // paths post code 1 for the same event type.
                            EventBus.getDefault()
                                    .post(
                                            new RouterEvent.GroupChatForbiddenWords(
                                                    groupId, 2));

                            // Posted sticky, so by EventBus rules a subscriber that registers
                            // after this point still receives the last DeleteHandleDelayEvent for
                            // the group.
                            EventBus.getDefault()
                                    .postSticky(
                                            new RouterEvent.DeleteHandleDelayEvent(groupId));

                            break;
                        }
                        // The new name travels in getData(); updateAndPostGroupName writes it to
                        // t_group, the cache and a GroupUpdateNameEvent, but only when the group
                        // row exists locally.
                        case ACTION_RENAME:
                            updateAndPostGroupName(
                                    message.getTargetId(), groupNotifyMessage.getData());
                            break;
                        // Manager changes refetch the group, write manager_id, then reload members
                        // and post an update event, all inside getGroupManagerFromServer.
                        case ACTION_UPDATE_GROUP_MANAGER:
                            getGroupManagerFromServer(groupNotifyMessage.getGroupId());
                            break;
                        // Notice deletion notifies listeners, blanks the stored notice JSON and
                        // removes the app notification stored under the "GroupNotice" type for
                        // this group.
                        case ACTION_NOTICE_DELETE:
                            EventBus.getDefault()
                                    .post(
                                            new RouterEvent.GroupNoticeDeleteEvent(
                                                    groupNotifyMessage.getGroupId()));

                            clearGroupNoticeToDB(groupNotifyMessage.getGroupId());
                            AppNotificationTask.getInstance()
                                    .deleteAppNotificationInfoFromDBById(
                                            groupNotifyMessage.getGroupId(), "GroupNotice");
                            break;
                        // Whole-group mute toggles refetch the group without members (withMember
                        // false), since only the group's own mute flag changes; the fetch stores
                        // it in t_group and the cache.
                        case ACTION_MUTE_OPEN:
                        case ACTION_MUTE_CLOSE:
                            getGroupInfoByIdFromServer(
                                    message.getTargetId(),
                                    false,
                                    true,
                                    new Callback<GroupInfo>() {
                                        @Override
                                        public void onSuccess(GroupInfo groupInfo) {
                                            // Skips messages sent before the current connection;
                                            // for example with connectedTime 1 000 and a sent time
                                            // of 900, neither the cache refresh nor the
                                            // GroupMuteEvent happens.
                                            if (message.getSentTime() < connectedTime) {
                                                return;
                                            }
                                            UserDataCacheManager.getInstance()
                                                    .refreshGroupInfoCache(groupInfo);
                                            EventBus.getDefault()
                                                    .post(
                                                            new GroupMuteEvent(
                                                                    message.getTargetId(),
                                                                    groupNotifyMessage,
                                                                    message.getSentTime()));
                                        }

                                        @Override
                                        public void onFail(RceErrorCode errorCode) {
                                            // A failed refetch is only logged; the stored mute
                                            // state stays as it was.
                                            SLog.e(
                                                    "Teams-Log",
                                                    TAG,
                                                    "action : "
                                                            + groupNotifyMessage.getActionType()
                                                            + " get group info failed");
                                        }
                                    });
                            break;
                        // Per-member mute changes refetch with members, because each member's
                        // mute_status is stored in t_group_member and is rewritten by the member
                        // fetch.
                        case ACTION_MUTE_ADD:
                        case ACTION_MUTE_REMOVE:
                            // The refetch happens only when the current user is the operator or
                            // one of the muted or unmuted members; other members ignore the
                            // notification.
                            if (groupNotifyMessage
                                            .getOperatorId()
                                            .equals(IMTask.IMKitApi.getCurrentUserId())
                                    || groupNotifyMessage
                                            .getTargetUserIds()
                                            .contains(IMTask.IMKitApi.getCurrentUserId())) {
                                getGroupInfoByIdFromServer(
                                        message.getTargetId(),
                                        true,
                                        true,
                                        new Callback<GroupInfo>() {
                                            @Override
                                            public void onSuccess(GroupInfo groupInfo) {
                                                // Same connection-time guard as the whole-group
                                                // case: messages sent before the last connection do
                                                // not touch the cache or post events.
                                                if (message.getSentTime() < connectedTime) {
                                                    return;
                                                }
                                                UserDataCacheManager.getInstance()
                                                        .refreshGroupInfoCache(groupInfo);
                                                EventBus.getDefault()
                                                        .post(
                                                                new GroupMuteEvent(
                                                                        message.getTargetId(),
                                                                        groupNotifyMessage,
                                                                        message.getSentTime()));
                                            }

                                            @Override
                                            public void onFail(RceErrorCode errorCode) {
                                                SLog.e(
                                                        "Teams-Log",
                                                        TAG,
                                                        "action : "
                                                                + groupNotifyMessage
                                                                        .getActionType()
                                                                + " get group info failed");
                                            }
                                        });
                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                } else if (message.getContent() instanceof GroupMemberChangedNotifyMessage) {
                    GroupMemberChangedNotifyMessage messageContent =
                            (GroupMemberChangedNotifyMessage) message.getContent();
                    final GroupMemberChangedNotifyMessage.GroupActionType actionType =
                            messageContent.getActionType();
                    SLog.d(
                            "Teams-Log",
                            TAG,
                            "退群rcv GroupMemberChangedNotifyMessage : "
                                    + message.getTargetId()
                                    + ", "
                                    + actionType);
                    messageContent.getTargetUserIds();
                    // Both lists of affected users and the operator must be present; when either
                    // is null the branch returns false without changing anything.
                    final List<String> targetIds = messageContent.getTargetUserIds();
                    final String groupId = message.getTargetId();
                    final String managerId = messageContent.getOperatorId();
                    if (targetIds == null || managerId == null) {
                        return false;
                    }
                    // Three roles are derived: isGroupMamager means the current user is the stored
                    // manager_id of the group, isManager means the current user is the operator of
                    // this change, and isJoin means the current user is among the affected users.
                    String manager =
                            GroupTask.getInstance().getGroupManagerId(messageContent.getGroupId());
                    manager = manager == null ? "" : manager;
                    boolean isGroupMamager =
                            TextUtils.equals(manager, RongIM.getInstance().getCurrentUserId());
                    boolean isManager =
                            TextUtils.equals(managerId, RongIM.getInstance().getCurrentUserId());
                    String currUserId = RongIM.getInstance().getCurrentUserId();
                    boolean isJoin = false;
                    // Linear scan of the affected users; it stops at the first match with the
                    // current user id.
                    for (String id : targetIds) {
                        if (TextUtils.equals(id, currUserId)) {
                            isJoin = true;
                            break;
                        }
                    }
                    final Message finalMessage = message;
                    // deleteRemoteMessages takes an array, so the notification itself is wrapped
                    // as a one-element array; that is the only message removed from the server.
                    final Message[] messages = new Message[] {finalMessage};
                    final Conversation.ConversationType conversationType =
                            finalMessage.getConversationType();
                    // Only kick, quit, invite and join are handled; other action types skip the
                    // switch and the branch still returns true.
                    switch (messageContent.getActionType()) {
                            // 退群
                        case ACTION_KICK:
                        // Kick and quit share one decision tree of four cases chosen by the three
                        // role flags computed above.
                        case ACTION_QUIT: {
                            // Bystander case: not the stored manager, not the operator, not
                            // affected. The notification is deleted remotely, then local history
                            // decides whether the conversation stays, and the group and portrait
                            // are refreshed.
                            if (!isGroupMamager && !isManager && !isJoin) {
                                // 当前用户不是群主，不是操作人，不在被移除人员, 刷新群信息，群聊天记录（并根据是否有历史记录决定是否保持会话）
                                // 根据退群消息的id, 删除远端消息， 然后获取本地群组聊天记录
                                // 如果本地群组聊天记录为空，操作群聊表，删除此会话
                                // 如果本地群组聊天记录不为空，发送通知，群组信息页面更新群组聊天记录
                                RongIM.getInstance()
                                        .deleteRemoteMessages(
                                                conversationType,
                                                groupId,
                                                messages,
                                                new RongIMClient.OperationCallback() {
                                                    @Override
                                                    public void onSuccess() {
                                                        // Reads up to 3 messages starting from id -1; an
                                                        // empty or null result means the conversation holds
                                                        // nothing else, so it is removed, otherwise
                                                        // listeners are told which message to update.
                                                        IMTask.IMLibApi.getHistoryMessages(
                                                                Conversation.ConversationType.GROUP,
                                                                groupId,
                                                                -1,
                                                                3,
                                                                new RongIMClient.ResultCallback<
                                                                        List<Message>>() {
                                                                    @Override
                                                                    public void onSuccess(
                                                                            List<Message> messages) {
                                                                        if (messages == null
                                                                                || messages.size()
                                                                                        == 0) {
                                                                            IMCenter.getInstance()
                                                                                    .removeConversation(
                                                                                            Conversation
                                                                                                    .ConversationType
                                                                                                    .GROUP,
                                                                                            groupId,
                                                                                            null);
                                                                        } else {
                                                                            EventBus.getDefault()
                                                                                    .post(
                                                                                            new RouterEvent
                                                                                                    .GroupMemberChangeEvent(
                                                                                                    groupId,
                                                                                                    message
                                                                                                            .getMessageId()));
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onError(
                                                                            RongIMClient.ErrorCode
                                                                                    e) {
                                                                        SLog.e(
                                                                                "Teams-Log",
                                                                                TAG,
                                                                                e.getMessage());
                                                                    }
                                                                });
                                                    }

                                                    @Override
                                                    public void onError(
                                                            RongIMClient.ErrorCode errorCode) {
                                                        SLog.e(
                                                                "Teams-Log",
                                                                TAG,
                                                                errorCode.getMessage());
                                                    }
                                                });
                                        // 更新群头像、群消息
                                        GroupInfo groupInfo =
                                                UserDataCacheManager.getInstance()
                                                        .getGroupInfoOnlyCacheNoPortrait(groupId);
                                        // Portrait choice: a web portrait only needs the group
                                        // refreshed; a composite needs regeneration when a
                                        // departed member was among the first nine by join time;
                                        // anything else falls back to the plain refresh.
                                        if (groupInfo != null
                                                && FileUtil.isWebFile(groupInfo.getPortraitUrl())) {
                                            // 已网络头像 群头像
                                            updateAndPostGroupInfo(groupId);
                                        } else if (groupInfo != null
                                                && groupInfo.getMembers() != null
                                                && containsIn9GroupMemberIds(
                                                        groupInfo.getMembers(), targetIds)) {
                                            // Fetches with members so the stored and cached member
                                            // list already lacks the departed users before
                                            // replaceGroupPortraitAndPostUpdate builds the new
                                            // tiles from the cache.
                                            getGroupInfoByIdFromServer(
                                                    groupId,
                                                    true,
                                                    false,
                                                    new SimpleResultCallback<GroupInfo>() {
                                                        @Override
                                                        public void onSuccessOnUiThread(
                                                                GroupInfo data) {
                                                            replaceGroupPortraitAndPostUpdate(
                                                                    groupId);
                                                        }
                                                    });
                                        } else {
                                            // Covers a missing cached group and departures outside
                                            // the first nine tiles; updateAndPostGroupInfo
                                            // refetches with members and portrait handling and
                                            // posts an update.
                                            updateAndPostGroupInfo(groupId);
                                        }
                                    } else if (isManager && !isGroupMamager) {
                                        // 当前用户为操作人，不是群主，不在被移除人员
                                        // 移除此会话列表，删除群聊天记录
                                        FTSManagerHelper.Companion.getInstance()
                                                .exitGroupOrKickedOut(groupId, 0);
                                        // Operator who is not the stored manager: the local
                                        // messages, conversation and pin and mute settings of the
                                        // group are cleared, but unlike the affected-user case
                                        // below the t_group and t_fav_group rows stay.
                                        RongCoreClient.getInstance()
                                                .clearMessages(
                                                        finalMessage.getConversationType(),
                                                        groupId,
                                                        null);
                                        // Posts code 1, the same value the affected-user case
                                        // uses, followed by the sticky delete event.
                                        EventBus.getDefault()
                                                .post(
                                                        new RouterEvent.GroupChatForbiddenWords(
                                                                groupId, 1));

                                        EventBus.getDefault()
                                                .postSticky(
                                                        new RouterEvent.DeleteHandleDelayEvent(
                                                                groupId));

                                        // Removes the conversation by the message target id, which
                                        // is the group id used throughout this branch.
                                        IMCenter.getInstance()
                                                .removeConversation(
                                                        Conversation.ConversationType.GROUP,
                                                        finalMessage.getTargetId(),
                                                        null);

                                        // Restores default pin and notification settings so they
                                        // do not carry over if the group conversation reappears.
                                        resetConversationStatus(
                                                Conversation.ConversationType.GROUP, groupId);

                                    } else if (isJoin) {
                                        // 当前用户为被移除人员
                                        // 删除群聊天记录, 删除群聊表中信息，
                                        // 移除此会话列表
                                        FTSManagerHelper.Companion.getInstance()
                                                .exitGroupOrKickedOut(groupId, 1);

                                        // 根据群ID 删除群收藏信息
                                        removeFavGroupFromDb(groupId);

                                        // 根据群ID 删除群组信息
                                        removeGroupFromDb(groupId);

                                        // Affected user: the favourite row and the group row were
                                        // deleted just above, then the same events, message
                                        // clearing and conversation removal as in the operator
                                        // case follow.
                                        EventBus.getDefault()
                                                .post(
                                                        new RouterEvent.GroupChatForbiddenWords(
                                                                groupId, 1));

                                        EventBus.getDefault()
                                                .postSticky(
                                                        new RouterEvent.DeleteHandleDelayEvent(
                                                                groupId));

                                        // Clears stored messages before removing the conversation,
                                        // matching the order of the operator case.
                                        RongCoreClient.getInstance()
                                                .clearMessages(
                                                        finalMessage.getConversationType(),
                                                        groupId,
                                                        null);

                                        IMCenter.getInstance()
                                                .removeConversation(
                                                        Conversation.ConversationType.GROUP,
                                                        finalMessage.getTargetId(),
                                                        null);
                                        // Resets pin and mute last, after the conversation has
                                        // been removed.
                                        resetConversationStatus(
                                                Conversation.ConversationType.GROUP, groupId);
                                    } else {
                                        // 当前人为管理员或者操作人，不在被移除人员范围
                                        GroupInfo groupInfo =
                                                UserDataCacheManager.getInstance()
                                                        .getGroupInfoOnlyCacheNoPortrait(groupId);

                                        // Reached only when the current user is the stored manager
                                        // and not among the affected users, as follows from
                                        // excluding the three cases above. Nothing happens when
                                        // the group is not cached.
                                        if (groupInfo != null) {
                                            // Computed from the cached member list before the
                                            // refetch, because once the server list arrives the
                                            // departed members are no longer in it and could not
                                            // be matched.
                                            boolean needUpdatePortriat =
                                                    containsIn9GroupMemberIds(
                                                            groupInfo.getMembers(), targetIds);
                                            // 更新群头像
                                            getGroupInfoByIdFromServer(
                                                    groupId,
                                                    true,
                                                    false,
                                                    new Callback<GroupInfo>() {
                                                        @Override
                                                        public void onSuccess(GroupInfo data) {
                                                            // Regenerates only when a departed member held one
                                                            // of the first nine tiles and the server reports no
                                                            // custom portrait; otherwise the refetch alone
                                                            // updates storage and nothing is posted.
                                                            if (needUpdatePortriat
                                                                    && TextUtils.isEmpty(
                                                                            data.getPortraitUrl())) {
                                                                replaceGroupPortraitAndPostUpdate(
                                                                        data);
                                                                EventBus.getDefault()
                                                                        .post(
                                                                                new RouterEvent
                                                                                        .GroupInfoUpdateEvent(
                                                                                        data,
                                                                                        data
                                                                                                .getMembers()));
                                                            }
                                                        }

                                                        // A failed refetch leaves the old portrait and
                                                        // cached data in place without any log.
                                                        @Override
                                                        public void onFail(RceErrorCode errorCode) {}
                                                    });
                                        }
                                    }

                                    break;
                                }
                            // Joins and invites: the tiles can only change while the group had
                            // fewer than nine members locally, so larger groups or web portraits
                            // just get a refresh.
                            case ACTION_INVITE:
                            case ACTION_JOIN:
                                {
                                    GroupInfo groupInfo =
                                            UserDataCacheManager.getInstance()
                                                    .getGroupInfoOnlyCacheNoPortrait(groupId);
                                    // Counted from t_group_member, which at this point still holds
                                    // the membership from before the join; for example 5 stored
                                    // rows means the newcomer can become the sixth tile.
                                    int memberCount = getGroupMemberCount(groupId);

                                    // A web portrait or nine or more stored members takes the
                                    // plain refresh; the else branch therefore always runs when
                                    // the count is below nine.
                                    if ((groupInfo != null
                                                    && FileUtil.isWebFile(
                                                            groupInfo.getPortraitUrl()))
                                            || memberCount >= 9) {
                                        updateAndPostGroupInfo(groupId);
                                    } else if (memberCount < 9) {
                                        // Fetches with members first so the regenerated composite
                                        // includes the new member.
                                        getGroupInfoByIdFromServer(
                                                groupId,
                                                true,
                                                false,
                                                new SimpleResultCallback<GroupInfo>() {
                                                    @Override
                                                    public void onSuccessOnUiThread(GroupInfo data) {
                                                        replaceGroupPortraitAndPostUpdate(groupId);
                                                    }
                                                });
                                    }
                                    break;
                                }
                        }
                    // Every handled member-change case reports the message as handled.
                    return true;
                } else if (message.getContent() instanceof GroupMemResignNotifyMessage) {
                    // Resignation notices follow the same four-way decision as kick and quit, with
                    // the same roles, but the returned flag differs per case.
                    Log.d(TAG, "退群onReceived: GroupMemResignNotifyMessage");

                    GroupMemResignNotifyMessage messageContent =
                            (GroupMemResignNotifyMessage) message.getContent();
                    // Missing affected users or a missing operator return false without any
                    // change, exactly as in the member-change branch.
                    final List<String> targetIds = messageContent.getTargetUserIds();
                    final String groupId = message.getTargetId();
                    final String managerId = messageContent.getOperatorId();
                    if (targetIds == null || managerId == null) {
                        return false;
                    }
                    // The stored manager id is read from t_group; a group missing locally yields
                    // an empty string and so never matches the current user.
                    String manager =
                            GroupTask.getInstance().getGroupManagerId(messageContent.getGroupId());
                    manager = manager == null ? "" : manager;
                    boolean isGroupMamager =
                            TextUtils.equals(manager, RongIM.getInstance().getCurrentUserId());
                    boolean isManager =
                            TextUtils.equals(managerId, RongIM.getInstance().getCurrentUserId());
                    String currUserId = RongIM.getInstance().getCurrentUserId();
                    boolean isJoin = false;
                    for (String id : targetIds) {
                        if (TextUtils.equals(id, currUserId)) {
                            isJoin = true;
                            break;
                        }
                    }
                    // The notification is wrapped into a one-element array for
                    // deleteRemoteMessages, as in the kick and quit branch.
                    final Message finalMessage = message;
                    final Message[] messages = new Message[] {finalMessage};
                    final Conversation.ConversationType conversationType =
                            finalMessage.getConversationType();
                    // 当前用户不是群主，不是操作人，不在被移除人员, 刷新群信息，群聊天记录（并根据是否有历史记录决定是否保持会话）
                    // 根据退群消息的id, 删除远端消息， 然后获取本地群组聊天记录
                    // 如果本地群组聊天记录为空，操作群聊表，删除此会话
                    // 如果本地群组聊天记录不为空，发送通知，群组信息页面更新群组聊天记录
                    if (!isGroupMamager && !isManager && !isJoin) {
                        // Bystander case: removes the notification remotely and then either
                        // removes the conversation when no local history remains or tells
                        // listeners which message changed.
                        RongIM.getInstance()
                                .deleteRemoteMessages(
                                        conversationType,
                                        groupId,
                                        messages,
                                        new RongIMClient.OperationCallback() {
                                            @Override
                                            public void onSuccess() {
                                                // Asks for up to 3 messages starting from id -1; a
                                                // null or empty answer removes the group
                                                // conversation.
                                                IMTask.IMLibApi.getHistoryMessages(
                                                        Conversation.ConversationType.GROUP,
                                                        groupId,
                                                        -1,
                                                        3,
                                                        new RongIMClient.ResultCallback<
                                                                List<Message>>() {
                                                            @Override
                                                            public void onSuccess(
                                                                    List<Message> messages) {
                                                                if (messages == null
                                                                        || messages.size() == 0) {
                                                                    IMCenter.getInstance()
                                                                            .removeConversation(
                                                                                    Conversation
                                                                                            .ConversationType
                                                                                            .GROUP,
                                                                                    groupId,
                                                                                    null);
                                                                } else {
                                                                    EventBus.getDefault()
                                                                            .post(
                                                                                    new RouterEvent
                                                                                            .GroupMemberChangeEvent(
                                                                                            groupId,
                                                                                            message
                                                                                                    .getMessageId()));
                                                                }
                                                            }

                                                            @Override
                                                            public void onError(
                                                                    RongIMClient.ErrorCode e) {
                                                                SLog.e(
                                                                        "Teams-Log",
                                                                        TAG,
                                                                        e.getMessage());
                                                            }
                                                        });
                                            }

                                            @Override
                                            public void onError(RongIMClient.ErrorCode errorCode) {
                                                SLog.e(
                                                        "Teams-Log",
                                                        TAG,
                                                        errorCode.getMessage());
                                            }
                                        });
                        // 更新群头像、群消息
                        GroupInfo groupInfo =
                                UserDataCacheManager.getInstance()
                                        .getGroupInfoOnlyCacheNoPortrait(groupId);
                        // A web portrait only needs the plain refresh; this is the one resignation
                        // path that returns true.
                        if (groupInfo != null && FileUtil.isWebFile(groupInfo.getPortraitUrl())) {
                            // 已网络头像 群头像
                            updateAndPostGroupInfo(groupId);
                            return true;
                        } else if (groupInfo != null
                                && groupInfo.getMembers() != null
                                && containsIn9GroupMemberIds(groupInfo.getMembers(), targetIds)) {
                            // A departed member among the first nine tiles triggers a member
                            // refetch followed by portrait regeneration; this path returns false.
                            getGroupInfoByIdFromServer(
                                    groupId,
                                    true,
                                    false,
                                    new SimpleResultCallback<GroupInfo>() {
                                        @Override
                                        public void onSuccessOnUiThread(GroupInfo data) {
                                            replaceGroupPortraitAndPostUpdate(groupId);
                                        }
                                    });
                            return false;
                        } else {
                            // Falls back to the plain refresh when the group is not cached or no
                            // tile changes, and also returns false.
                            updateAndPostGroupInfo(groupId);

                            return false;
                        }
                    } else if (isManager && !isGroupMamager) {
                        // 当前用户为操作人，不是群主，不在被移除人员
                        // 移除此会话列表，删除群聊天记录
                        FTSManagerHelper.Companion.getInstance().exitGroupOrKickedOut(groupId, 0);
                        // Operator who is not the stored manager: the same local cleanup as in the
                        // kick and quit branch, then false is returned.
                        RongCoreClient.getInstance()
                                .clearMessages(finalMessage.getConversationType(), groupId, null);
                        EventBus.getDefault()
                                .post(new RouterEvent.GroupChatForbiddenWords(groupId, 1));

                        EventBus.getDefault()
                                .postSticky(new RouterEvent.DeleteHandleDelayEvent(groupId));

                        IMCenter.getInstance()
                                .removeConversation(
                                        Conversation.ConversationType.GROUP,
                                        finalMessage.getTargetId(),
                                        null);

                        resetConversationStatus(Conversation.ConversationType.GROUP, groupId);
                        // The flag is false here although the message was acted on.
                        return false;
                    } else if (isJoin) {
                        // 当前用户为被移除人员
                        // 删除群聊天记录, 删除群聊表中信息，
                        // 移除此会话列表
                        FTSManagerHelper.Companion.getInstance().exitGroupOrKickedOut(groupId, 1);

                        // 根据群ID 删除群收藏信息
                        removeFavGroupFromDb(groupId);

                        // 根据群ID 删除群组信息
                        removeGroupFromDb(groupId);

                        // Affected user: after the favourite and group rows are deleted, the
                        // events, message clearing, conversation removal and pin and mute reset
                        // follow, then false is returned.
                        EventBus.getDefault()
                                .post(new RouterEvent.GroupChatForbiddenWords(groupId, 1));

                        EventBus.getDefault()
                                .postSticky(new RouterEvent.DeleteHandleDelayEvent(groupId));

                        RongCoreClient.getInstance()
                                .clearMessages(finalMessage.getConversationType(), groupId, null);

                        IMCenter.getInstance()
                                .removeConversation(
                                        Conversation.ConversationType.GROUP,
                                        finalMessage.getTargetId(),
                                        null);
                        resetConversationStatus(Conversation.ConversationType.GROUP, groupId);
                        // Also reports false after the full local cleanup.
                        return false;
                    } else {
                        // 当前人为管理员或者操作人，不在被移除人员范围
                        GroupInfo groupInfo =
                                UserDataCacheManager.getInstance()
                                        .getGroupInfoOnlyCacheNoPortrait(groupId);

                        // Reached only when the current user is the stored manager and not
                        // affected; nothing is done if the group is not cached, and false is
                        // returned either way.
                        if (groupInfo != null) {
                            // Taken from the cached members before the refetch replaces them, so
                            // departed members can still be matched against the first nine tiles.
                            boolean needUpdatePortriat =
                                    containsIn9GroupMemberIds(groupInfo.getMembers(), targetIds);
                            // 更新群头像
                            getGroupInfoByIdFromServer(
                                    groupId,
                                    true,
                                    false,
                                    new Callback<GroupInfo>() {
                                        @Override
                                        public void onSuccess(GroupInfo data) {
                                            // Regenerates and posts only when a tile changed and
                                            // the server has no custom portrait for the group.
                                            if (needUpdatePortriat
                                                    && TextUtils.isEmpty(data.getPortraitUrl())) {
                                                replaceGroupPortraitAndPostUpdate(data);
                                                EventBus.getDefault()
                                                        .post(
                                                                new RouterEvent.GroupInfoUpdateEvent(
                                                                        data, data.getMembers()));
                                            }
                                        }

                                        @Override
                                        public void onFail(RceErrorCode errorCode) {}
                                    });
                        }
                        return false;
                    }
                } else if (message.getContent() instanceof GroupCommandMessage) {
                    // Group commands: a portrait change refetches the server portrait with
                    // members, and join-permit changes refetch the group so the stored is_verify
                    // flag follows the server.
                    GroupCommandMessage groupCommandMessage =
                            (GroupCommandMessage) message.getContent();
                    SLog.d(
                            "Teams-Log",
                            "receive GroupCommandMessage ",
                            "action type:" + groupCommandMessage.getActionType().name());
                    // Commands other than these three are accepted without action and the branch
                    // still returns true.
                    switch (groupCommandMessage.getActionType()) {
                        case ACTION_UPDATE_PORTRAIT:
                            updateAndPostRemoteGroupPortrait(message.getTargetId());
                            break;
                        // Opening or closing join approval refetches without members and without a
                        // callback; the refreshed row is written to t_group and the cache by the
                        // fetch itself.
                        case ACTION_OPEN_JOIN_PERMIT:
                        case ACTION_CLOSE_JOIN_PERMIT:
                            // 群主修改权限，本地更新
                            getGroupInfoByIdFromServer(message.getTargetId(), false, true, null);
                            break;
                        default:
                            break;
                    }
                    return true;
                } else if (message.getContent() instanceof GroupNoticeMessage) {
                    // Notice messages: only ACTION_PUBLISH is acted on, every action type returns
                    // true.
                    final GroupNoticeMessage groupNoticeMessage =
                            (GroupNoticeMessage) message.getContent();
                    switch (groupNoticeMessage.getActionType()) {
                        // Fetching the notice also stores its JSON in t_group.notice; the callback
                        // then removes the older "GroupNotice" app notification and posts the
                        // published notice to listeners.
                        case ACTION_PUBLISH:
                            // 发布后请求最新通知
                            getGroupNoticeFromServer(
                                    groupNoticeMessage.getGroupId(),
                                    new SimpleResultCallback<GroupNoticeInfo>() {
                                        @Override
                                        public void onSuccessOnUiThread(GroupNoticeInfo data) {
                                            AppNotificationTask.getInstance()
                                                    .deleteAppNotificationInfoFromDBById(
                                                            groupNoticeMessage.getGroupId(),
                                                            "GroupNotice");
                                            EventBus.getDefault()
                                                    .post(
                                                            new RouterEvent.GroupNoticePublishEvent(
                                                                    groupNoticeMessage.getGroupId(),
                                                                    data));
                                        }
                                    });
                            // 应用在后台时，弹出群公告通知
                            if (SystemUtil.isInBackground(context)) {
                                // While the app is in the background, a local notification is
                                // built from the message fields and shown through RongPushClient.
                                PushNotificationMessage pushMessage = new PushNotificationMessage();
                                // The label is looked up by resource name at runtime, so a string
                                // resource named rce_group_notice must exist in the app package;
                                // getIdentifier returns 0 when it does not, and getString(0) then
                                // throws.
                                int resId =
                                        context.getResources()
                                                .getIdentifier(
                                                        "rce_group_notice",
                                                        "string",
                                                        context.getPackageName());
                                String groupNoticeName = context.getResources().getString(resId);
                                // The text is the mention prefix, the operator name, the label and
                                // the notice content joined by " : ".
                                pushMessage.setPushContent(
                                        context.getString(R.string.rc_message_content_mentioned)
                                                + groupNoticeMessage.getOperatorName()
                                                + " : "
                                                + groupNoticeName
                                                + " : "
                                                + groupNoticeMessage.getContent());
                                // Converts between the IM and push conversation type enums through
                                // their shared integer value.
                                pushMessage.setConversationType(
                                        RongPushClient.ConversationType.setValue(
                                                message.getConversationType().getValue()));
                                pushMessage.setTargetId(message.getTargetId());
                                pushMessage.setSenderId(message.getSenderUserId());
                                pushMessage.setTargetUserName(groupNoticeMessage.getGroupName());
                                pushMessage.setObjectName(message.getObjectName());
                                pushMessage.setPushFlag("false");
                                RongPushClient.sendNotification(context, pushMessage);
                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                } else if (message.getContent() instanceof GroupJoinVerifyNotifyMessage) {
                    // Join-approval notices only matter when the action is CLEAR_UNREAD: the
                    // notification itself is deleted locally and listeners are told to reset the
                    // approval badge. Other actions are accepted without work.
                    GroupJoinVerifyNotifyMessage groupJoinVerifyNotifyMessage =
                            (GroupJoinVerifyNotifyMessage) message.getContent();
                    if (groupJoinVerifyNotifyMessage.getActionType()
                            == GroupJoinVerifyNotifyMessage.GroupReceiverActionType.CLEAR_UNREAD) {
                        // deleteMessages takes an array of ids, so the single message id is
                        // wrapped.
                        int[] messageIds = new int[] {message.getMessageId()};
                        IMTask.IMLibApi.deleteMessages(messageIds, null);
                        // 通知清空审批未读数
                        EventBus.getDefault()
                                .post(new RouterEvent.ClearApprovalUnreadCount());
                    }
                    return true;
                }
                // Any other message content is left to other routers.
                return false;
            }
        });
        // The SDK asks this provider when it needs group info; the answer is fetched from the
        // server with members and portrait handling, which also stores the group in t_group and
        // the cache.
        RongIM.setGroupInfoProvider(
                new UserDataProvider.GroupInfoProvider() {
                    @Override
                    public void getGroupInfo(String groupId, Callback<GroupInfo> callback) {
                        GroupTask.getInstance()
                                .getGroupInfoByIdFromServer(groupId, true, true, callback);
                        SLog.d(
                                "Teams-Log",
                                TAG,
                                "setGroupInfoProvider===getGroupInfo===" + groupId);
                    }
                },
                true);
        // The SDK asks this provider for one member's group-specific info. Empty ids fail at once
        // with UNKNOWN; otherwise the member is fetched from the server, stored, and passed on
        // only on success.
        RongIM.setGroupUserInfoProvider(
                new UserDataProvider.GroupUserInfoProvider() {
                    @Override
                    public void getGroupMemberInfo(
                            String groupId, String userId, Callback callback) {
                        // Guards both ids because the server path embeds them; an empty id would
                        // produce a malformed path.
                        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(userId)) {
                            SLog.e(
                                    "Teams-Log", TAG, "groupId or userId can't be null");
                            if (callback != null) {
                                callback.onFail(RceErrorCode.UNKNOWN);
                            }
                            return;
                        }
                        // getGroupMemberFromServer writes the member into t_group_member before
                        // forwarding it.
                        GroupTask.getInstance()
                                .getGroupMemberFromServer(
                                        groupId,
                                        userId,
                                        new SimpleResultCallback<GroupSingleMemberInfo>() {
                                            @Override
                                            public void onSuccessOnUiThread(
                                                    GroupSingleMemberInfo data) {
                                                if (callback != null) {
                                                    callback.onSuccess(data);
                                                }
                                            }
                                        });
                    }
                },
                true);
    }



    /**
     * Updates the cached portrait of one staff member in every stored group that contains them,
     * and regenerates a group's composite when that member holds one of its first nine tiles. An
     * empty id returns at once. It loads every group with its members from the DB, so the cost
     * grows with the number of groups.
     */
    public void refreshConversationsIfPortrait(String containedStaffId) {
        if (TextUtils.isEmpty(containedStaffId)) {
            return;
        }

        for (GroupInfo groupInfo : getAllGroupInfosFromDb()) {
            String groupId = groupInfo.getId();
            List<String> staffIdList = Collections.singletonList(containedStaffId);
            // The member row is read before the membership test; getGroupMemberFromDb returns an
            // empty object when the row is missing, and groups without the member are skipped
            // right after.
            GroupMemberInfo memberInfo = getGroupMemberFromDb(groupId, containedStaffId);
            if (!isMemberInGroup(groupId, containedStaffId)) {
                continue;
            }

            // The staff record supplies the new portrait; when it is missing neither cache is
            // touched, but the tile check below still runs.
            StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(containedStaffId);
            if (staffInfo != null) {
                memberInfo.setPortraitUrl(staffInfo.getPortraitUrl());
                UserDataCacheManager.getInstance().refreshGroupMemberInfoCache(memberInfo);
            }

            List<GroupMemberInfo> members = groupInfo.getMembers();
            if (members != null) {
                if (staffInfo != null) {
                    // Copies the portrait onto the matching member inside the group object and
                    // saves the group into the cache once, stopping at the first match.
                    for (GroupMemberInfo member : members) {
                        if (TextUtils.equals(member.getMemberId(), staffInfo.getUserId())) {
                            member.setPortraitUrl(staffInfo.getPortraitUrl());
                            UserDataCacheManager.getInstance().saveGroupInfoCache(groupInfo);
                            break;
                        }
                    }
                }

                // containsIn9GroupMemberIds sorts the member list in place by join time, so the
                // group's member order changes as a side effect of this check.
                if (containsIn9GroupMemberIds(members, staffIdList)) {
                    replaceGroupPortraitAndPostUpdate(groupId);
                }
            }
        }
    }

    /**
     * Requires the database; it stores the user type, reads the local favourite version, fetches
     * changed favourites and then refreshes each favourite group from the server without members.
     */
    @Override
    public void onPrepareSyncData(UserType userType, final SyncDataResultCallback callback) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "onPrepareSyncData db is not init");
            return;
        }

        curUserType = userType;

        DbHelper dbHelper = taskDispatcher.getDbHelper();
        // The stored version makes the server return favourites relative to it; this value is then
        // kept in favGroupVersion for later refetches.
        favGroupVersion = VersionHelper.getVersion(dbHelper, VersionHelper.ServiceType.FAV_GROUP);

        getFavGroupsFromServer(favGroupVersion, new Callback<List<FavGroupInfo>>() {
            @Override
            public void onSuccess(List<FavGroupInfo> data) {

                if (data != null) {
                    SLog.d("Teams-Log", TAG, "getFavGroups : favGroupSize = " + data.size());

                    // Each favourite group is refreshed on its own request without a callback;
                    // failures of these refreshes are not reported to the sync result.
                    for (FavGroupInfo group : data) {
                        getGroupInfoByIdFromServer(group.getId(), false, true, null);
                    }
                }
                // The sync result is reported right after the refreshes are started, not after
                // they finish, so callers may see SUCCESS before all group rows are written.
                taskDispatcher.handleSyncResult(callback, GroupTask.this, favGroupVersion, RceErrorCode.SUCCESS);
            }

            @Override
            public void onFail(RceErrorCode error) {
                SLog.w("Teams-Log", TAG, "FavGroups : " + error);
                taskDispatcher.handleSyncResult(callback, GroupTask.this, favGroupVersion, error);
            }
        });
    }


    /**
     * Creates a custom group with the given name, portrait and members. On success the id is
     * returned at once, while the full group is fetched in parallel so t_group, t_group_member and
     * the cache get filled.
     */
    public void createGroup(final String title, final String portrait, List<String> members, final SimpleResultCallback<String> callback) {

        Map<String, Object> queries = new HashMap<>();
        queries.put("name", title);
        queries.put("portrait_url", portrait);
        queries.put("member_ids", members);
        // The group type is sent as its ordinal, so the declaration order of GroupType is part of
        // the request format.
        queries.put("type", GroupType.CUSTOM.ordinal());

        taskDispatcher.getHttpClientHelper().post("/groups", queries, new Callback<CreateGroupResultInfo>() {
            @Override
            public void onSuccess(CreateGroupResultInfo data) {
                String groupId = data.getId();
                // The fetch asks for members and portrait handling and has no callback; the
                // caller's callback does not wait for it.
                getGroupInfoByIdFromServer(groupId,true,true,null);

                if (callback != null) {
                    callback.onSuccess(groupId);
                }
            }

            @Override
            public void onFail(RceErrorCode error) {

                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });
    }

    /**
     * Deletes the group on the server; on success the caller is told first, then the favourite
     * row, the group row and the cached group are removed.
     */
    public void deleteGroup(final String groupId, final BooleanResultCallback callback) {
        String url = String.format("/groups/%s", groupId);
        taskDispatcher.getHttpClientHelper().delete(url, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo data) {
                if (callback != null) {
                    callback.onSuccess(true);
                }

                removeFavGroupFromDb(groupId);
                removeGroupFromDb(groupId);
                UserDataCacheManager.getInstance().removeGroupInfoCache(groupId);
            }

            @Override
            public void onFail(RceErrorCode error) {

                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });
    }

    /**
     * Leaves the group on the server; on success the caller is told first, then the favourite and
     * group rows are deleted locally.
     */
    public void quitGroup(final String groupId, final BooleanResultCallback callback) {
        String url = String.format("/groups/%s/quit", groupId);
        taskDispatcher.getHttpClientHelper().post(url, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo data) {
                if (callback != null) {
                    callback.onSuccess(true);
                }

                removeFavGroupFromDb(groupId);
                removeGroupFromDb(groupId);
            }

            @Override
            public void onFail(RceErrorCode error) {

                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });
    }

    /**
     * Looks the group up through UserDataCacheManager on the work thread; which thread the
     * callback runs on is left to the cache manager.
     */
    public void getGroupInfo(final String groupId, final Callback<GroupInfo> callback) {

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                UserDataCacheManager.getInstance().getGroupInfo(groupId, callback);
            }
        });
    }

    /**
     * Posts the same cache lookup as getGroupInfo onto the work thread and hands it the callback.
     */
    public void getGroupInfoById(final String groupId, boolean forceNewGroup, boolean isNeedPortrait, final Callback<GroupInfo> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                UserDataCacheManager.getInstance().getGroupInfo(groupId, callback);
            }
        });
    }

    /**
     * Reads one page of members on the work thread; the callback must be non-null, and it receives
     * null when the database is missing or the page has no rows.
     */
    public void getGroupMembersFromDBAsnc(final String groupId, final int pageNum, final int pageSize, final Callback<List<GroupMemberInfo>> callback) {

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<GroupMemberInfo> datas = getGroupMembersFromDb(groupId, pageNum, pageSize);
                callback.onSuccess(datas);
            }
        });
    }

    /**
     * Runs getGroupNameFromDbWithMember on the work thread; the result has only the name, and
     * members when withMember is true, or is null when the group is not stored.
     */
    public void getGroupWithMembersFromDBAsync(final String groupId, final boolean withMember, final Callback<GroupInfo> callback) {

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                GroupInfo data = GroupTask.getInstance().getGroupNameFromDbWithMember(groupId, withMember);
                callback.onSuccess(data);
            }
        });
    }

    /**
     * Counts the stored member rows of a group. A missing database, a missing row or a query error
     * all give 0, so callers cannot tell an empty group from a failed read.
     */
    private int getGroupMemberCount(final String groupId) {
        DbHelper dbHelper = taskDispatcher.getDbHelper();
        if (dbHelper == null) {
            SLog.e("Teams-Log", TAG, "getGroupMemberCount db is not init");
            return 0;
        }

        SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
        if (database == null) return 0;

        Cursor cursor = null;
        int count = 0;

        try {
            cursor = database.rawQuery("select count(*) as m_count from t_group_member where group_id = ?", new String[]{groupId});

            if (cursor != null && cursor.moveToFirst()) {
                // count(*) always yields one row, so moveToFirst succeeds whenever the query ran.
                count = cursor.getInt(cursor.getColumnIndex("m_count"));
            }

        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "Error in getGroupMemberCountFromDb", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in getGroupMemberCountFromDb", e);
                }
            }
        }

        return count;
    }

    /**
     * Tells whether any of the given ids holds one of the first nine tiles of a composite
     * portrait. An empty or null member list returns true so that callers regenerate; a missing
     * database returns false.
     */
    private boolean containsIn9GroupMemberIds(final List<GroupMemberInfo> groupMembers, final List<String> staffIdArray) {
        DbHelper dbHelper = taskDispatcher.getDbHelper();
        if (dbHelper == null) {

            SLog.e("Teams-Log", TAG, "containsIn9GroupMemberIds db is not init");
            return false;
        }

        if (groupMembers == null || groupMembers.size() == 0) {
            return true;
        }

        boolean isShouldChangePortrait = false;
        // Sorting is in place, so the caller's list is reordered by join time.
        List<GroupMemberInfo> memberInfoList = sortGroupMemberInfo(groupMembers);
        int count = memberInfoList.size();
        // Only the first 9 members, ordered by join time, are checked
        int index = count >= 9 ? 9 : memberInfoList.size();
        // Checks at most nine members; for example with 12 members, an id that joined tenth is not
        // in the window and the result is false.
        for (int i = 0; i < index; i++) {
            String staffId = memberInfoList.get(i).getMemberId();
            if (staffIdArray.contains(staffId)) {
                isShouldChangePortrait = true;
                break;
            }
        }

        return isShouldChangePortrait;
    }

    /**
     * Sorts by createDt ascending, earliest joiner first, and returns the same list object it was
     * given. Pairs with a null entry compare as equal, so nulls stay near their original places.
     */
    private List<GroupMemberInfo> sortGroupMemberInfo(List<GroupMemberInfo> groupMemberList) {
        groupMemberList.sort(new Comparator<GroupMemberInfo>() {
            @Override
            public int compare(GroupMemberInfo o1, GroupMemberInfo o2) {
                if (o1 != null && o2 != null) {
                    if (o1.getCreateDt() < o2.getCreateDt()) {
                        return -1;
                    } else if (o1.getCreateDt() > o2.getCreateDt()) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else {
                    return 0;
                }
            }
        });
        return groupMemberList;
    }

    /**
     * Passes the server's join status list for the group straight to the callback; nothing is
     * stored locally.
     */
    public void getGroupJoinStatus(final String groupId, final Callback<List<GroupJoinStatusInfo>> callback) {
        String url = String.format("/groups/%s/receiver", groupId);
        taskDispatcher.getHttpClientHelper().get(url, new Callback<List<GroupJoinStatusInfo>>() {
            @Override
            public void onSuccess(List<GroupJoinStatusInfo> data) {
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onFail(RceErrorCode error) {

                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });
    }


    /**
     * Fetches the group diff for the given queries, optionally loads all members, and stores the
     * group unless it was dismissed here or has no members. The callback gets the data in either
     * case.
     */
    public void diffGroup(final String groupId, Map<String, String> queries, final boolean isNeedGroupMember, final Callback<GroupInfo> callback) {
        String url = String.format("/groups/%s", groupId);
        taskDispatcher.getHttpClientHelper().get(url, queries, new Callback<GroupInfo>() {
            @Override
            public void onSuccess(final GroupInfo data) {
                SLog.i("Teams-Log", TAG, "diffGroup:" + groupId + ", data:" + data.toString());
                if (isNeedGroupMember) {
                    // Only the first page of at most 5000 members is requested;
                    // getGroupMembersListFromServer also rewrites t_group_member for the group
                    // before this callback runs.
                    getGroupMembersListFromServer(groupId, 1, 5000, new Callback<List<GroupMemberInfo>>() {
                        @Override
                        public void onSuccess(List<GroupMemberInfo> dataMembers) {
                            // Members from the separate request replace any members carried by the
                            // diff response.
                            data.setMembers(dataMembers);

                            List<GroupMemberInfo> membersList = data.getMembers();

                            // Groups that were already removed are not saved again.

                            if (!removedGroupIdArray.contains(data.getId()) && membersList.size() > 0) {

                                // Writes t_group, refreshes the cache, then replaces the member
                                // rows; the member rows were already written once by the member
                                // fetch above.
                                saveGroupInfoToDb(data);
                                UserDataCacheManager.getInstance().refreshGroupInfoCache(data);
                                saveGroupMemberListToDb(data.getId(), data.getMembers());
                            }

                            if (callback != null) {
                                callback.onSuccess(data);
                            }
                        }

                        @Override
                        public void onFail(RceErrorCode error) {
                            if (callback != null) {
                                callback.onFail(error);
                            }
                        }
                    });

                } else {

                    // Without a member fetch the diff's own member list decides whether the group
                    // is saved, and an empty list skips the save.
                    List<GroupMemberInfo> membersList = data.getMembers();

                    // Groups that were already removed are not saved again.

                    if (!removedGroupIdArray.contains(data.getId()) && membersList.size() > 0) {

                        saveGroupInfoToDb(data);
                        UserDataCacheManager.getInstance().refreshGroupInfoCache(data);
                        saveGroupMemberListToDb(data.getId(), data.getMembers());
                    }

                    if (callback != null) {
                        callback.onSuccess(data);
                    }
                }
            }

            @Override
            public void onFail(RceErrorCode error) {

                // Failures are logged and passed on; nothing local changes.
                SLog.i("Teams-Log", TAG, "getGroupInfoFromServer onFail:" + groupId + ", error:" + error);
                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });
    }

    /**
     * Reads every stored group with its version and fires one diffGroup per group, asking the
     * server for members; each request runs independently and without a callback.
     */
    private void syncLocalGroupInfo() {
        DbHelper dbHelper = taskDispatcher.getDbHelper();
        if (dbHelper == null) {
            SLog.e("Teams-Log", TAG, "syncLocalGroupInfo db is not init");
            return;
        }

        SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
        if (database == null) return;

        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select uid, version from t_group", null);

            Map<String, Integer> groupWithVersion = new HashMap<>();

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Column positions are resolved by name on every row; uid maps to the stored
                    // version, so duplicate uids would keep the last one read.
                    groupWithVersion.put(cursor.getString(cursor.getColumnIndex("uid")), cursor.getInt(cursor.getColumnIndex("version")));
                }
            }

            if (groupWithVersion.size() > 0) {
                List<String> groupIdList = new ArrayList<>(groupWithVersion.keySet());

                for (int i = 0; i < groupIdList.size(); i++) {
                    final String groupId = groupIdList.get(i);
                    HashMap<String, String> queries = new HashMap<>();
                    // The version is sent as text; for example a stored version of 12 becomes the
                    // query value "12".
                    String version = groupWithVersion.get(groupId) + "";
                    queries.put("version", version);
                    queries.put("with_members", "1");
                    SLog.d("Teams-Log", TAG, "syncLocalGroupInfo : " + groupId + ", " + version);
                    diffGroup(groupId, queries, true, null);
                }

            }

        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "Error in syncLocalGroupInfo", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in syncLocalGroupInfo", e);
                }
            }
        }
    }


    /**
     * Returns the stored version of a group, or 0 when the database is missing, the group is
     * absent or the query fails.
     */
    public int getGroupVersion(String groupId) {

        DbHelper dbHelper = taskDispatcher.getDbHelper();
        if (dbHelper == null) {
            SLog.e("Teams-Log", TAG, "getGroupVersion db is not init");
            return 0;
        }

        SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
        if (database == null) return 0;

        Cursor cursor = null;
        int version = 0;

        try {
            cursor = database.rawQuery("select version from t_group where uid = ?", new String[]{groupId});

            if (cursor != null && cursor.moveToFirst()) {
                version = cursor.getInt(cursor.getColumnIndex("version"));
            }

        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "Error in getGroupVersion", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in getGroupVersion", e);
                }
            }
        }

        return version;
    }



  /**
   * Builds a GroupInfo with only the name, plus the members when hMember is true. It returns null
   * when the dispatcher or database is missing, the id is empty, or no row matches.
   */
  public GroupInfo getGroupNameFromDbWithMember(String id, boolean hMember) {
    TaskDispatcher dispatcher = taskDispatcher;
    GroupInfo result = null;
    Cursor cursor = null;

    if (dispatcher == null || taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "getGroupInfosFromDb db is not init");
      return null;
    }
    if (TextUtils.isEmpty(id)) {
      SLog.e("Teams-Log", TAG, "getGroupInfosFromDb db is not init");
      return null;
    }

    SQLiteDatabase database = taskDispatcher
        .getDbHelper()
        .getWritableDatabase();
    if (database == null) {
      return null;
    }

    try {
      String sql = "SELECT `name` FROM t_group WHERE `uid` = ?";
      String[] args = {id};
      cursor = database.rawQuery(sql, args);
      if (cursor.moveToFirst()) {
        result = new GroupInfo();
        result.setName(cursor.getString(cursor.getColumnIndex("name")));
        //需要查询群成员
        if (hMember) {
          // The members come from a second query, so they are the full member list, not a page.
          result.setMembers(getGroupMembersFromDb(id));
        }
      }
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Maps a full t_group row onto GroupInfo, with members when hMember is true. Null comes back
   * when the dispatcher or database is missing, the id is empty, no row matches, or any mapping
   * step throws.
   */
  public GroupInfo getGroupInfoFromDbWithMember(String id, boolean hMember) {
    TaskDispatcher dispatcher = taskDispatcher;
    GroupInfo result = null;
    Cursor cursor = null;

    if (dispatcher == null || taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "getGroupInfosFromDb db is not init");
      return null;
    }
    if (TextUtils.isEmpty(id)) {
      SLog.e("Teams-Log", TAG, "getGroupInfosFromDb db is not init");
      return null;
    }

    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database == null) {
      return null;
    }

    try {
      String sql = "SELECT `uid`, `name`, `portrait_url`, `type`,`depart_id`, `manager_id`, "
          + "`creator_id`,`update_dt`,`create_dt`,`company_id`, `notice`, `member_count`, "
          + "`max_count`, `is_mute`, `is_verify`, `group_status`, `permission_invite_member`,"
          + " `permission_publish_notice` FROM t_group WHERE `uid` = ?";
      String[] args = {id};
      cursor = database.rawQuery(sql, args);
      if (cursor != null && cursor.moveToFirst()) {
        result = new GroupInfo();
        result.setId(cursor.getString(cursor.getColumnIndex("uid")));
        result.setName(cursor.getString(cursor.getColumnIndex("name")));
        result.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
        // The stored integers are turned back into enums with each enum's valueOf(int); the same
        // integer values must be written by saveGroupInfoToDb for the round trip to hold.
        result.setType(GroupType.valueOf(cursor.getInt(cursor.getColumnIndex("type"))));
        result.setDepartId(cursor.getString(cursor.getColumnIndex("depart_id")));
        result.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
        result.setCreatorId(cursor.getString(cursor.getColumnIndex("creator_id")));
        result.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_dt")));
        result.setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_dt")));
        result.setOrganizationId(cursor.getString(cursor.getColumnIndex("company_id")));
        result.setNotice(
            cursor.getString(cursor.getColumnIndex("notice")));
        result.setMemberCnt(cursor.getInt(cursor.getColumnIndex("member_count")));
        result.setMaxCnt(cursor.getInt(cursor.getColumnIndex("max_count")));
        result.setGroupMuteStatus(
            GroupMuteStatus.valueOf(cursor.getInt(
                cursor.getColumnIndex("is_mute"))));
        result.setJoinVerify(
            GroupJoinVerify.valueOf(
                cursor.getInt(cursor.getColumnIndex("is_verify"))));
        result.setGroupStatus(GroupStatus.valueOf(cursor.getInt(cursor.getColumnIndex("group_status"))));
        result.setPermissionLevelForInviteMember(cursor.getInt(cursor.getColumnIndex("permission_invite_member")));
        result.setPermissionLevelForPublishNotice(cursor.getInt(cursor.getColumnIndex("permission_publish_notice")));
        //需要查询群成员
        if (hMember) {
          result.setMembers(getGroupMembersFromDb(result.getId()));
        }
      }
    } catch (Exception e) {
      // Any exception, including a column missing from the schema, is logged and leaves result as
      // it was, null if the failure came before it was created.
      SLog.e("Teams-Log", TAG, "Error in getGroupInfoFromDbWithMember", e);
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        try {
          cursor.close();
        } catch (Exception e) {
          SLog.e("Teams-Log", TAG, "Error closing cursor in getGroupInfoFromDbWithMember", e);
        }
      }
    }
    return result;
  }

  /**
   * Inserts or replaces the whole t_group row of a group inside one transaction. Every column is
   * rewritten, so a GroupInfo with default values overwrites stored ones.
   */
  private void saveGroupInfoToDb(GroupInfo info) {
    if (taskDispatcher.getDbHelper() == null || taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "saveGroupInfoToDb db is not init");
      return;
    }
    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database == null) {
      return;
    }

    database.beginTransaction();
    final String sql = "INSERT OR REPLACE INTO t_group(uid, name, portrait_url, type, depart_id, "
        + "manager_id, creator_id,update_dt,create_dt, notice, notice_update_dt, member_count, "
        + "max_count, company_id, version, pinyin_initial, pinyin_full, is_mute, is_verify, "
        + "group_status, permission_invite_member, permission_publish_notice) "
        + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,? , ?, ?, ?, ?, ?)";
    SQLiteStatement statement = database.compileStatement(sql);
    statement.bindString(1, info.getId());
    statement.bindString(2, TextUtils.isEmpty(info.getName()) ? "" : info.getName());
    // Local file URIs are stored as an empty string, so only server portraits persist in t_group;
    // composites are looked up or rebuilt at read time by handleGroupPortrait.
    if (TextUtils.isEmpty(info.getPortraitUrl()) || FileUtils.isValidateLocalUri(
        Uri.parse(info.getPortraitUrl()))) {
      statement.bindString(3, "");
    } else {
      statement.bindString(3, info.getPortraitUrl());
    }
    // The type is stored as its ordinal, while the three status columns below use getValue();
    // readers must convert each column back the same way.
    statement.bindLong(4, info.getType().ordinal());
    statement.bindString(5, info.getDepartId());
    statement.bindString(6, info.getManagerId());
    statement.bindString(7, info.getCreatorId());
    statement.bindLong(8, info.getUpdateTime());
    statement.bindLong(9, info.getCreateTime());
    statement.bindString(10, info.getNotice());
    statement.bindLong(11, info.getNoticeUpdateDt());
    statement.bindLong(12, info.getMemberCnt());
    statement.bindLong(13, info.getMaxCnt());
    statement.bindString(14, info.getOrganizationId());
    // The version written here is what getGroupVersion and syncLocalGroupInfo later send back to
    // the server.
    statement.bindLong(15, info.getVersion());
    //群名称部分有英文部分有中文首字母排序处理
    statement.bindString(16, SearchUtils.initialSearchableString(info.getName()));
    statement.bindString(17, SearchUtils.fullSearchableString(info.getName()));
    statement.bindLong(18, info.getGroupMuteStatus().getValue());
    statement.bindLong(19, info.getJoinVerify().getValue());
    statement.bindLong(20, info.getGroupStatus().getValue());
    statement.bindLong(21, info.getPermissionLevelForInviteMember());
    statement.bindLong(22, info.getPermissionLevelForPublishNotice());

    statement.executeInsert();
    statement.close();
    database.setTransactionSuccessful();
    database.endTransaction();
  }

  /**
   * Returns the stored portrait URL of a group, or an empty string when the database is missing or
   * no row matches.
   */
  private String getLocalServerGroupPortrait(String id) {
    String rs = "";
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "updateGroupPortrait db is not init");
      return "";
    }
    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database == null) {
      return "";
    }
    String sql = "SELECT portrait_url FROM t_group where uid = ? ";
    Cursor cursor = database.rawQuery(sql, new String[]{id});
    if (cursor.moveToFirst()) {
      rs = cursor.getString(cursor.getColumnIndex("portrait_url"));
    }
    cursor.close();
    return rs;
  }

  /**
   * Writes a new portrait and version for one group; empty or local URIs are stored as an empty
   * string, consistent with saveGroupInfoToDb.
   */
  private void updateGroupPortrait(String id, String portraitUrl, int version) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "updateGroupPortrait db is not init");
      return;
    }
    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database == null) {
      return;
    }

    database.beginTransaction();
    final String sql = "UPDATE t_group SET portrait_url = ?, version = ?  where uid = ? ";
    SQLiteStatement s = database.compileStatement(sql);


    if (TextUtils.isEmpty(portraitUrl) || FileUtils.isValidateLocalUri(
        Uri.parse(portraitUrl))) {
      s.bindString(1, "");
    } else {
      s.bindString(1, portraitUrl);
    }

    s.bindLong(2, version);
    s.bindString(3, id);

    s.executeUpdateDelete();
    s.close();

    database.setTransactionSuccessful();
    database.endTransaction();
  }

  /**
   * 更新群名称
   */
  private void updateGroupName(String id, String name) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "updateGroupName db is not init");
      return;
    }
    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database == null) {
      return;
    }

    database.beginTransaction();
    final String sql = "UPDATE t_group SET name = ?  where uid = ? ";
    SQLiteStatement s = database.compileStatement(sql);
    s.bindString(1, name);
    s.bindString(2, id);

    s.executeUpdateDelete();
    s.close();

    database.setTransactionSuccessful();
    database.endTransaction();
  }

  /**
   * 更新群消息免打扰状态
   */
  public void updateGroupMuteStatus(String id, GroupMuteStatus status) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "updateGroupMuteStatus db is not init");
      return;
    }
    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database == null) {
      return;
    }

    database.beginTransaction();
    final String sql = "UPDATE t_group SET is_mute = ?  where uid = ? ";
    SQLiteStatement s = database.compileStatement(sql);
    s.bindLong(1, status.getValue());
    s.bindString(2, id);

    s.executeUpdateDelete();
    s.close();

    database.setTransactionSuccessful();
    database.endTransaction();
  }

  /**
   * 更新群普通成员昵称
   */
  private void updateGroupAlias(String alias, String id, String staffId) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "updateGroupAlias db is not init");
      return;
    }
    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database == null) {
      return;
    }

    database.beginTransaction();
    final String sql = "UPDATE t_group_member SET galias = ?  where group_id = ? and staff_id = ?";
    SQLiteStatement s = database.compileStatement(sql);
    s.bindString(1, alias);
    s.bindString(2, id);
    s.bindString(3, staffId);

    s.executeUpdateDelete();
    s.close();

    database.setTransactionSuccessful();
    database.endTransaction();
  }

  /**
   * 更新群入群验证
   */
  private void updateGroupJoinValidation(String id, GroupJoinVerify status) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "updateGroupJoinValidation db is not init");
      return;
    }
    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database == null) {
      return;
    }

    database.beginTransaction();
    final String sql = "UPDATE t_group SET is_verify = ?  where uid = ? ";
    SQLiteStatement s = database.compileStatement(sql);
    s.bindLong(1, status.getValue());
    s.bindString(2, id);

    s.executeUpdateDelete();
    s.close();

    database.setTransactionSuccessful();
    database.endTransaction();
  }

  /**
   * 更新群管理员
   */
  private void updateGroupManagerToDb(String id, String managerId) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "updateGroupManagerToDb db is not init");
      return;
    }
    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database == null) {
      return;
    }

    database.beginTransaction();
    final String sql = "UPDATE t_group SET manager_id = ?  where uid = ? ";
    SQLiteStatement s = database.compileStatement(sql);
    s.bindString(1, managerId);
    s.bindString(2, id);

    s.executeUpdateDelete();
    s.close();

    database.setTransactionSuccessful();
    database.endTransaction();
  }

  /**
   * Deletes only the t_group row; member and favourite rows are handled by their own methods.
   */
  private void removeGroupFromDb(String id) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "removeGroupFromDb db is not init");
      return;
    }
    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database == null) {
      return;
    }

    database.beginTransaction();
    final String sql = "DELETE FROM t_group where uid = ?";
    SQLiteStatement s = database.compileStatement(sql);
    s.bindString(1, id);

    s.executeUpdateDelete();
    s.close();
    database.setTransactionSuccessful();
    database.endTransaction();
  }

  /**
   * Renames the group on the server, then reports success and writes the new name locally; on
   * failure nothing local changes.
   */
  public void updateGroupName(final String id, final String name,
      final BooleanResultCallback ucb) {
    // http put
    String suffix = "/groups/%s/name";
    suffix = String.format(suffix, id);

    HashMap<String, Object> params = new HashMap<String, Object>();
    params.put("name", name);

    taskDispatcher.getHttpClientHelper().put(suffix, params, new Callback<GsonBaseInfo>() {
      @Override
      public void onSuccess(GsonBaseInfo gsonBaseInfo) {
        if (ucb != null) {
          ucb.onSuccess(true);
        }
        updateGroupName(id, name);
      }

      @Override
      public void onFail(RceErrorCode errCode) {
        if (ucb != null) {
          ucb.onFail(errCode);
        }
      }
    });
  }

  // 更新仅本地群头像url
  public synchronized void updateLocalGroupPortrait(String id, String immutableUrl) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "updateLocalGroupPortrait db is not init");
      return;
    }

    if (TextUtils.isEmpty(immutableUrl)) {
      SLog.w("Teams-Log", TAG, "updateLocalGroupPortrait null");
      return;
    }
    if (FileUtils.isValidateLocalUri(Uri.parse(immutableUrl))) {
      SLog.e("Teams-Log", TAG, "数据库中不存储本地头像");
      return;
    }
    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database == null) {
      return;
    }

    database.beginTransaction();
    final String sql = "UPDATE t_group SET portrait_url = ? where uid = ? ";
    SQLiteStatement s = database.compileStatement(sql);
    if (TextUtils.isEmpty(immutableUrl)) {
      s.bindString(1, "");
    } else {
      s.bindString(1, immutableUrl);
    }
    s.bindString(2, id);

    s.executeUpdateDelete();
    s.close();

    database.setTransactionSuccessful();
    database.endTransaction();
  }

  public boolean isGroupPortraitExist(String portraitUrl) {
    if (TextUtils.isEmpty(portraitUrl) || TextUtils.isEmpty(portraitUrl.trim())) {
      return false;
    }

    if (portraitUrl.toLowerCase().startsWith("file://")) {
      File iconFile = new File(portraitUrl.substring(7));
      if (iconFile.exists()) {
        return true;
      }
    } else if (portraitUrl.toLowerCase().startsWith("http") || portraitUrl.toLowerCase()
        .startsWith("https")) {
      return true;
    }

    return false;
  }


    /**
     * Sends the new portrait to the server and, on success, stores it together with the version
     * returned by the server.
     */
    public void updateGroupPortrait(final String groupId, final String portraitUri, final BooleanResultCallback callback) {
        String url = String.format("/groups/%s/portrait", groupId);
        Map<String, String> params = new HashMap<String, String>();
        params.put("portrait_url", portraitUri);
        taskDispatcher.getHttpClientHelper().put(url, params, new Callback<InternalUpdateResultInfo>() {
            @Override
            public void onSuccess(InternalUpdateResultInfo updateResultInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                updateGroupPortrait(groupId, portraitUri, updateResultInfo.getVersion());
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
     * Invites members on the server, then refetches the group with members to decide the portrait
     * update. The caller hears success only when the refetched member list is non-empty; a refetch
     * failure is passed on.
     */
    public void addMemberToGroup(final String groupId, final List<String> memberIds, final SimpleResultCallback<GroupInviteInfo> callback) {
        String url = String.format("/groups/%s/invite", groupId);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("ids", memberIds);
        SLog.d("Teams-Log", TAG, "addMemberToGroup groupId = " + groupId);
        taskDispatcher.getHttpClientHelper().post(url, param, new Callback<InternalGroupInviteInfo>() {
            @Override
            public void onSuccess(final InternalGroupInviteInfo gsonGroupInviteInfo) {
                SLog.d("Teams-Log", TAG, "addMemberToGroup onSuccess  memberIds =" + memberIds.toString());
                getGroupInfoByIdFromServer(groupId, true, false, new SimpleResultCallback<GroupInfo>() {
                    @Override
                    public void onSuccessOnUiThread(GroupInfo groupInfo) {
                        List<GroupMemberInfo> groupMemberInfoList = groupInfo.getMembers();
                        if (groupMemberInfoList != null && groupMemberInfoList.size() > 0) {
                            GroupInviteInfo groupInviteInfo = new GroupInviteInfo();
                            // The server flags whether the invitation waits for approval; any
                            // nonzero value means it does.
                            groupInviteInfo.setNeedJoinPermit(gsonGroupInviteInfo.getNeedJoniPermit() != 0);
                            groupInviteInfo.setGroupInfo(groupInfo);
                            updateGroupPortraitAddMember(groupInfo, groupMemberInfoList, memberIds);
                            if (callback != null) {
                                callback.onSuccess(groupInviteInfo);
                            }
                        }
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode errorCode) {
                        super.onFailOnUiThread(errorCode);
                        SLog.d("Teams-Log", TAG, "addMemberToGroup onFail. errorCode:" + errorCode);
                        if (callback != null) {
                            callback.onFail(errorCode);
                        }
                    }
                });
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                SLog.d("Teams-Log", TAG, "addMemberToGroup fail  memberIds =" + memberIds.toString() + " errorCode = " + errorCode);
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Decides whether adding members changes a composite portrait. Only groups without a server
     * portrait regenerate, and only when the group had at most nine members before the additions;
     * otherwise an update event is posted.
     */
    public void updateGroupPortraitAddMember(GroupInfo groupInfo, List<GroupMemberInfo> groupMemberInfoList, List<String> memberIds) {
        int memberCount = groupInfo.getMemberCnt();
        if (TextUtils.isEmpty(groupInfo.getPortraitUrl())) {
            //无自定义头像
            if (memberCount <= 9) {
                replaceGroupPortraitAndPostUpdate(groupInfo);
            } else if ((memberCount - memberIds.size()) <= 9) { // >9人 变为<=9人

                replaceGroupPortraitAndPostUpdate(groupInfo);
            } else {
                EventBus.getDefault().post(new RouterEvent.GroupInfoUpdateEvent(groupInfo, groupMemberInfoList, false));
            }
        } else {
            EventBus.getDefault().post(new RouterEvent.GroupInfoUpdateEvent(groupInfo, groupMemberInfoList, false));
        }
    }

    /**
     * Removal variant: with no server portrait the composite is rebuilt whenever at most nine
     * members remain, for example 10 minus 2 leaves 8; larger groups and custom portraits only
     * post the update event.
     */
    public void updateGroupPortraitRemoveMember(GroupInfo groupInfo, List<GroupMemberInfo> groupMemberInfoList, List<String> memberIds) {
        int memberCount = groupInfo.getMemberCnt();
        if (TextUtils.isEmpty(groupInfo.getPortraitUrl())) {
            if (memberCount <= 9) {
                replaceGroupPortraitAndPostUpdate(groupInfo);
            } else {
                EventBus.getDefault().post(new RouterEvent.GroupInfoUpdateEvent(groupInfo, groupMemberInfoList, false));
            }
        } else {
            EventBus.getDefault().post(new RouterEvent.GroupInfoUpdateEvent(groupInfo, groupMemberInfoList, false));
        }
    }


    /**
     * Sends the join request with the caller's JSON as join_info; on success it reports first,
     * then refetches the group with members and portrait handling.
     */
    public void joinGroup(final String groupId, String joinInfoJson, final BooleanResultCallback bcallback) {
        String url = String.format("/groups/%s/join", groupId);
        Map<String, String> param = new HashMap<String, String>();
        param.put("join_info", joinInfoJson);
        taskDispatcher.getHttpClientHelper().post(url, param, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                SLog.d("Teams-Log", TAG, "join success");
                if (bcallback != null) {
                    bcallback.onSuccess(true);
                }
                getGroupInfoByIdFromServer(groupId, true, true, null);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                SLog.d("Teams-Log", TAG, "join fail errorCode :" + errorCode + "---" + errorCode.getMessage());
                if (bcallback != null) {
                    bcallback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Deletes the rows of the given members of one group in a single statement.
     */
    private void removeGroupMemberFromDb(String groupId, List<String> memberIds) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "removeGroupMemberFromDb db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        // one placeholder per member id, bound below
        int i = 0;
        String memberIdsStr = "(";
        do {
            memberIdsStr += "?";
            i++;
            if (i < memberIds.size()) {
                memberIdsStr += ",";
            }
        } while (i < memberIds.size());
        memberIdsStr += ")";
        // Example: three ids give "(?,?,?)", with the group id bound at position 1 and the ids at
        // 2 to 4; the do-while always emits at least one placeholder, so an empty list yields
        // "(?)" with nothing bound to it.
        SQLiteStatement statement = db.compileStatement("DELETE FROM t_group_member where group_id = ? and staff_id in " + memberIdsStr);
        statement.bindString(1, groupId);
        for (int j = 0; j < memberIds.size(); j++) {
            statement.bindString(j + 2, String.valueOf(memberIds.get(j)));
        }
        statement.executeUpdateDelete();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes every member row of a group; saveGroupMemberListToDb calls it before inserting the
     * new list.
     */
    private void clearGroupMemberFromDb(String groupId) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "clearGroupMemberFromDb db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement("DELETE FROM t_group_member where group_id = ?");
        statement.bindString(1, groupId);
        statement.executeUpdateDelete();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Removes members on the server, deletes their rows locally, refetches the group with members,
     * then updates the portrait and tells the caller.
     */
    public void removeMemberFromGroup(final String groupId, final List<String> memberIds, final BooleanResultCallback callback) {
        // Checked before the request and from the stored list, because after removal the departed
        // members can no longer be matched against the first nine tiles.
        boolean containIn9Member = containsIn9GroupMemberIds(getGroupMembersFromDb(groupId), memberIds);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("ids", memberIds);
        String url = String.format("/groups/%s/remove", groupId);
        taskDispatcher.getHttpClientHelper().post(url, param, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                removeGroupMemberFromDb(groupId, memberIds);
                getGroupInfoByIdFromServer(groupId, true, false, new Callback<GroupInfo>() {
                    @Override
                    public void onSuccess(GroupInfo groupInfo) {
                        List<GroupMemberInfo> groupMemberInfoList = groupInfo.getMembers();
                        // A server portrait is unaffected by membership, so only the update event
                        // is posted.
                        if (!TextUtils.isEmpty(groupInfo.getPortraitUrl())) {
                            //如果有自定义头像，只发送通知
                            EventBus.getDefault().post(new RouterEvent.GroupInfoUpdateEvent(groupInfo, groupMemberInfoList, false));
                        } else {
                            // When a departed member held a tile the composite is rebuilt;
                            // otherwise updateGroupPortraitRemoveMember may still rebuild if at
                            // most nine members remain.
                            if (containIn9Member) {
                                replaceGroupPortraitAndPostUpdate(groupInfo);
                            } else {
                                updateGroupPortraitRemoveMember(groupInfo, groupMemberInfoList, memberIds);
                            }
                        }
                        if (null != callback) {
                            callback.onSuccess(true);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        if (null != callback) {
                            callback.onFail(errorCode);
                        }
                    }
                });
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (null != callback) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Fetches one member from the server, stores it in t_group_member, and for visitor accounts
     * also into t_staff so the member's name and portrait can be shown.
     */
    public void getGroupMemberFromServer(final String groupId, final String memberId, final SimpleResultCallback<GroupSingleMemberInfo> callback) {
        internalGetGroupMemberFromServer(groupId, memberId, new Callback<GroupSingleMemberInfo>() {
            @Override
            public void onSuccess(GroupSingleMemberInfo groupSingleMemberInfo) {
                if (groupSingleMemberInfo != null) {
                    saveGroupMemberToDb(groupId, groupSingleMemberInfo);
                }
                if (UserType.VISITOR.equals(curUserType)) {
                    // The member id field is set from mid before saveMemberToDb, which keys
                    // t_staff by getMemberId().
                    groupSingleMemberInfo.setId(groupSingleMemberInfo.getMid());
                    saveMemberToDb(groupSingleMemberInfo);
                }
                if (callback != null) {
                    callback.onSuccess(groupSingleMemberInfo);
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
     * Plain pass-through of the single-member request; storage is left to
     * getGroupMemberFromServer.
     */
    private void internalGetGroupMemberFromServer(final String groupId, final String memberId, final Callback<GroupSingleMemberInfo> callback) {
        String url = String.format("/groups/%s/members/%s", groupId, memberId);
        taskDispatcher.getHttpClientHelper().get(url, new Callback<GroupSingleMemberInfo>() {
            @Override
            public void onSuccess(GroupSingleMemberInfo groupSingleMemberInfo) {
                if (callback != null) {
                    callback.onSuccess(groupSingleMemberInfo);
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
     * Inserts or replaces the member's t_staff row, including pinyin forms of the name for search.
     */
    private void saveMemberToDb(GroupMemberInfo groupMemberInfo) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveMemberToDb db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO t_staff(uid, name, mobile, portrait_url, name_pinyin_initial, name_pinyin_full, user_type) VALUES (?, ?, ?, ?, ?, ?, ?)");
        statement.bindString(1, groupMemberInfo.getMemberId());
        statement.bindString(2, groupMemberInfo.getName());
        statement.bindString(3, groupMemberInfo.getMobile() == null ? "" : groupMemberInfo.getMobile());
        // The portrait is bound only for a non-empty, non-local URL; otherwise placeholder 4 is
        // left unbound in the statement.
        if (!TextUtils.isEmpty(groupMemberInfo.getPortraitUrl()) && !FileUtils.isValidateLocalUri(Uri.parse(groupMemberInfo.getPortraitUrl()))) {
            statement.bindString(4, groupMemberInfo.getPortraitUrl());
        }
        statement.bindString(5, SearchUtils.initialSearchableString(groupMemberInfo.getName()));
        statement.bindString(6, SearchUtils.fullSearchableString(groupMemberInfo.getName()));
        statement.bindLong(7, groupMemberInfo.getUserType().getValue());
        statement.executeInsert();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Serves members from the database on the work thread and falls back to the server when no
     * rows are stored; without a callback the fallback is skipped.
     */
    public void getGroupMemberList(final String groupId, final SimpleResultCallback<List<GroupMemberInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<GroupMemberInfo> groupMemberInfoList = getGroupMembersFromDb(groupId);
                if (groupMemberInfoList == null) {
                    if (callback != null) {
                        // The server fallback also writes t_group_member, so the next call is
                        // answered from the database.
                        getGroupMembersListFromServer(groupId, 1, 5000, callback);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(groupMemberInfoList);
                }
            }
        });
    }

    /**
     * Replaces a group's stored member set: existing rows are deleted first, then every given
     * member is inserted in one transaction. A null list leaves the stored rows untouched.
     */
    private void saveGroupMemberListToDb(String groupId, List<GroupMemberInfo> groupMemberInfoList) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveGroupMemberListToDb db is not init");
            return;
        }
        if (groupMemberInfoList == null) {
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        clearGroupMemberFromDb(groupId);
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO t_group_member(group_id, staff_id, gorder, galias, create_dt, update_dt, mute_status, user_type) VALUES(?, ?, ?, ?, ?, ?, ?,?)");
        db.beginTransaction();
        for (GroupMemberInfo groupMemberInfo : groupMemberInfoList) {
            statement.clearBindings();
            statement.bindString(1, groupId);
            statement.bindString(2, groupMemberInfo.getMemberId());
            statement.bindLong(3, groupMemberInfo.getOrder());
            statement.bindString(4, groupMemberInfo.getNickName());
            statement.bindLong(5, groupMemberInfo.getCreateDt());
            statement.bindLong(6, groupMemberInfo.getUpdateDt());
            // Mute status and user type are stored as enum values, which the readers convert back
            // with valueOf.
            statement.bindLong(7, groupMemberInfo.getMemberMuteStatus().getValue());
            statement.bindLong(8, groupMemberInfo.getUserType().getValue());
            statement.executeInsert();
        }
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Inserts or replaces one member row built from a single-member response, keyed by its mid.
     */
    private void saveGroupMemberToDb(String groupId, GroupSingleMemberInfo groupMemberInfo) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveGroupMemberToDb db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO t_group_member(group_id, staff_id, gorder, galias,create_dt, update_dt, mute_status, user_type) VALUES(?, ?, ?, ?, ?, ?, ?,?)");
        db.beginTransaction();
        statement.clearBindings();
        statement.bindString(1, groupId);
        statement.bindString(2, groupMemberInfo.getMid());
        statement.bindLong(3, groupMemberInfo.getOrder());
        statement.bindString(4, groupMemberInfo.getNickName());
        statement.bindLong(5, groupMemberInfo.getCreateDt());
        statement.bindLong(6, groupMemberInfo.getUpdateDt());
        statement.bindLong(7, groupMemberInfo.getMemberMuteStatus().getValue());
        statement.bindLong(8, groupMemberInfo.getUserType().getValue());
        statement.executeInsert();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }



    /**
     * 从数据库中获取指定群的成员列表 （分页）
     *
     * @param groupId  分页的群id
     * @param pageSize 页面大小
     * @param pageNum  页码
     */
    public List<GroupMemberInfo> getGroupMembersFromDb(String groupId, int pageNum, int pageSize) {
        // Reads one page of members ordered by join time ascending, joined with staff and
        // department data. It returns null when the database is missing or the page is empty,
        // never an empty list.
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getGroupMembersFromDb db is not init");
            return null;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return null;
        }
        // The offset is pageNum times pageSize, so pages are zero-based here: pageNum 2 with
        // pageSize 20 reads rows 41 to 60.
        String sql = "SELECT staff_id,\n" +
                "       gorder,\n" +
                "       galias,\n" +
                "       t_staff.extra AS extra,\n" +
                "       mute_status,\n" +
                "       t_staff.portrait_url AS portrait_url,\n" +
                "       t_staff.name AS name,\n" +
                "       t_staff.alias AS salias,\n" +
                "       t_depart.depart_path,\n" +
                "       t_depart.name as dname,\n" +
                "       t_staff.executive_level as executive_level\n" +
                "FROM t_group_member\n" +
                "LEFT JOIN t_staff ON t_staff.uid = t_group_member.staff_id\n" +
                "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                "WHERE t_group_member.group_id = ?\n" +
                "ORDER BY t_group_member.create_dt ASC, t_group_member._id ASC\n" +
                "LIMIT (" + pageNum * pageSize + "), " + pageSize;
        Cursor cursor = db.rawQuery(sql
                , new String[]{groupId});
        List<GroupMemberInfo> list = null;
        if (cursor.moveToFirst()) {
            list = new ArrayList<>();
            do {
                GroupMemberInfo info = new GroupMemberInfo();
                info.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
                info.setId(cursor.getString(cursor.getColumnIndex("staff_id")));
                info.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                info.setName(cursor.getString(cursor.getColumnIndex("name")));
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salias"))) && !cursor.getString(cursor.getColumnIndex("salias")).equals(info.getAlias())) {
                    // The group user info cache is refreshed for rows with a staff alias and for
                    // rows with a group nickname but no staff alias, before the alias and nickname
                    // are set on the object.
                    IMTask.IMKitApi.refreshGroupUserInfoCache(info);
                }
                info.setAlias(cursor.getString(cursor.getColumnIndex("salias")));
                info.setNickName(cursor.getString(cursor.getColumnIndex("galias")));
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("galias"))) && TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salias")))) {
                    IMTask.IMKitApi.refreshGroupUserInfoCache(info);
                }
                info.setGroupMemberStatus(GroupMemberMuteStatus.valueOf(cursor.getInt(cursor.getColumnIndex("mute_status"))));
                info.setOrder(cursor.getInt(cursor.getColumnIndex("gorder")));
                info.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
                info.setDepartName(cursor.getString(cursor.getColumnIndex("dname")));
                info.setExecutive(cursor.getInt(cursor.getColumnIndex("executive_level")) == 1);
                list.add(info);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    /**
     * 从数据库中获取指定群的所有成员
     *
     * @param groupId 群id
     */
    public List<GroupMemberInfo> getGroupMembersFromDb(String groupId) {
        // Reads every member of a group, newest joiner first, which is the opposite order of the
        // paged read. Null comes back for a missing dispatcher or database, an empty id, or no
        // rows.
        if (taskDispatcher == null
                || taskDispatcher.getDbHelper() == null
                || TextUtils.isEmpty(groupId)) {
            SLog.e("Teams-Log", TAG, "getGroupMembersFromDb db is not init or groupId is empty");
            return null;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return null;
        }
        String sql = "SELECT staff_id,\n" +
                "       gorder,\n" +
                "       galias,\n" +
                "       t_staff.extra AS extra,\n" +
                "       mute_status,\n" +
                "       t_staff.portrait_url AS portrait_url,\n" +
                "       t_staff.name AS name,\n" +
                "       t_staff.alias AS salias,\n" +
                "       t_depart.depart_path,\n" +
                "       t_depart.name as dname,\n" +
                "       t_staff.executive_level as executive_level\n" +
                "FROM t_group_member\n" +
                "LEFT JOIN t_staff ON t_staff.uid = t_group_member.staff_id\n" +
                "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                "WHERE t_group_member.group_id = ?\n" +
                "ORDER BY t_group_member.create_dt DESC, t_group_member._id ASC";
        Cursor cursor = null;
        List<GroupMemberInfo> list = null;
        try {
            cursor = db.rawQuery(sql
                    , new String[]{groupId});
            if (cursor.moveToFirst()) {
                list = new ArrayList<>();
                do {
                    GroupMemberInfo info = new GroupMemberInfo();
                    info.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
                    info.setId(cursor.getString(cursor.getColumnIndex("staff_id")));
                    info.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                    info.setName(cursor.getString(cursor.getColumnIndex("name")));
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salias"))) && !cursor.getString(cursor.getColumnIndex("salias")).equals(info.getAlias())) {
                        IMTask.IMKitApi.refreshGroupUserInfoCache(info);
                    }
                    info.setAlias(cursor.getString(cursor.getColumnIndex("salias")));
                    info.setNickName(cursor.getString(cursor.getColumnIndex("galias")));
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("galias"))) && TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salias")))) {
                        IMTask.IMKitApi.refreshGroupUserInfoCache(info);
                    }
                    info.setGroupMemberStatus(GroupMemberMuteStatus.valueOf(cursor.getInt(cursor.getColumnIndex("mute_status"))));
                    info.setOrder(cursor.getInt(cursor.getColumnIndex("gorder")));
                    info.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
                    info.setDepartName(cursor.getString(cursor.getColumnIndex("dname")));
                    info.setExecutive(cursor.getInt(cursor.getColumnIndex("executive_level")) == 1);
                    list.add(info);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 获取群成员信息，如果数据库中有，直接返回，否则请求服务器
     * groupId 群id
     */
    public void getGroupMember(String groupId, String staffId, final SimpleResultCallback<GroupMemberInfo> callback) {
        GroupMemberInfo groupMemberInfo = getGroupMemberFromDb(groupId, staffId);
        if (groupMemberInfo != null && !TextUtils.isEmpty(groupMemberInfo.getName())) {
            if (callback != null) {
                callback.onSuccessOnUiThread(groupMemberInfo);
            }
        } else {
            getGroupMemberFromServer(groupId, staffId, new SimpleResultCallback<GroupSingleMemberInfo>() {
                @Override
                public void onSuccessOnUiThread(GroupSingleMemberInfo groupMember) {
                    if (callback != null) {
                        callback.onSuccessOnUiThread(groupMember);
                    }
                }

                @Override
                public void onFailOnUiThread(RceErrorCode errorCode) {
                    super.onFailOnUiThread(errorCode);
                    if (callback != null) {
                        callback.onFailOnUiThread(errorCode);
                    }
                }
            });
        }
    }

    /**
     * 从数据库中获取指定群成员
     *
     * @param groupId 群id
     */
    public GroupMemberInfo getGroupMemberFromDb(String groupId, String staffId) {
        GroupMemberInfo info = new GroupMemberInfo();
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getGroupMemberFromDb db is not init");
            return info;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return info;
        }
        String sql = "SELECT group_id,\n" +
                "       staff_id,\n" +
                "       gorder,\n" +
                "       galias,\n" +
                "       t_staff.extra AS extra,\n" +
                "       mute_status,\n" +
                "       t_staff.portrait_url AS portrait_url,\n" +
                "       t_staff.name AS name,\n" +
                "       t_staff.alias AS salias,\n" +
                "       t_depart.depart_path,\n" +
                "       t_depart.name as dname\n" +
                "FROM t_group_member\n" +
                "LEFT JOIN t_staff ON t_staff.uid = t_group_member.staff_id\n" +
                "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                "WHERE t_group_member.group_id = ? AND t_group_member.staff_id = ?\n" +
                "ORDER BY t_group_member.create_dt DESC, t_group_member._id ASC";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, new String[]{groupId, staffId});
            if (cursor.moveToFirst()) {
                info.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                info.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
                info.setId(cursor.getString(cursor.getColumnIndex("staff_id")));
                info.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                info.setName(cursor.getString(cursor.getColumnIndex("name")));
                info.setAlias(cursor.getString(cursor.getColumnIndex("salias")));
                info.setNickName(cursor.getString(cursor.getColumnIndex("galias")));
                info.setGroupMemberStatus(GroupMemberMuteStatus.valueOf(cursor.getInt(cursor.getColumnIndex("mute_status"))));
                info.setOrder(cursor.getInt(cursor.getColumnIndex("gorder")));
                info.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
                info.setDepartName(cursor.getString(cursor.getColumnIndex("dname")));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * 判断当前群是否是收藏的群聊
     *
     * @param groupId  群id
     * @param callback 是否已收藏
     */
    public void isFavGroup(final String groupId, final SimpleResultCallback<Boolean> callback) {
        getFavGroupList(new SimpleResultCallback<List<FavGroupInfo>>() {
            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFailOnUiThread(errorCode);
                }
            }

            @Override
            public void onSuccessOnUiThread(List<FavGroupInfo> favGroupInfoList) {
                boolean isFav = false;
                if (favGroupInfoList != null) {
                    for (FavGroupInfo favGroupInfo : favGroupInfoList) {
                        if (favGroupInfo.getId().equals(groupId)) {
                            isFav = true;
                            break;
                        }
                    }
                }
                if (callback != null) {
                    callback.onSuccessOnUiThread(isFav);
                }
            }
        });
    }

    /**
     * 获取收藏的群的列表
     *
     * @param callback 收藏的群的列表
     */
    public void getFavGroupList(final SimpleResultCallback<List<FavGroupInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<FavGroupInfo> list = getFavGroupListFromDb();
                if (callback != null) {
                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * 从服务器获取收藏的群的列表
     *
     * @param version  本地已有的版本号
     * @param callback 群组列表
     */
    private void getFavGroupsFromServer(long version, final Callback<List<FavGroupInfo>> callback) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getFavGroupsFromServer db is not init");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("version", "" + version);
        taskDispatcher.getHttpClientHelper().get("/favgroups", map, new Callback<InternalFavGroupListInfo>() {
            @Override
            public void onSuccess(InternalFavGroupListInfo data) {
                if (data != null) {
                    if (data.getData() != null) {
                        saveFavGroupToDb(data.getData());
                        // Saved only together with the list, so the stored version never moves
                        // ahead of the stored favourites.
                        VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.FAV_GROUP, data.getVersion());
                    }
                    if (callback != null) {
                        callback.onSuccess(data.getData());
                    }
                } else {
                    if (callback != null) {
                        callback.onSuccess(null);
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

    /**
     * 从本地获取收藏的群聊列表
     */
    private List<FavGroupInfo> getFavGroupListFromDb() {
        List<FavGroupInfo> list = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getFavGroupListFromDb db is not init");
            return list;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return list;
        }
        String sql = "SELECT t_fav_group.group_id,\n" +
                "       t_group.portrait_url,\n" +
                "       t_group.name,\n" +
                "       t_group.member_count,\n" +
                "       t_group.type,\n" +
                "       t_group.version\n" +
                "FROM t_fav_group\n" +
                "LEFT JOIN t_group ON t_group.uid = t_fav_group.group_id\n" +
                "GROUP BY t_group.uid\n" +
                "ORDER BY t_group.type DESC,t_fav_group.create_dt DESC";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, new String[]{});
            while (cursor.moveToNext()) {
                FavGroupInfo info = new FavGroupInfo();
                info.setId(cursor.getString(cursor.getColumnIndex("group_id")));
                info.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                info.setName(cursor.getString(cursor.getColumnIndex("name")));
                info.setCount(cursor.getInt(cursor.getColumnIndex("member_count")));
                info.setType(GroupType.valueOf(cursor.getInt(cursor.getColumnIndex("type"))));
                info.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                list.add(info);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        cursor.close();
        return list;
    }

    /**
     * 保存收藏的群数据到数据库
     */
    private void saveFavGroupToDb(List<FavGroupInfo> list) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveFavGroupToDb db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        String sql = "INSERT OR REPLACE INTO t_fav_group(group_id, create_dt, update_dt) VALUES(?,?,?)";
        SQLiteStatement statement = db.compileStatement(sql);
        db.beginTransaction();
        for (FavGroupInfo info : list) {
            statement.clearBindings();
            statement.bindString(1, info.getId());
            statement.bindLong(2, info.getCreateDt());
            statement.bindLong(3, info.getUpdateDt());
            statement.executeInsert();
        }
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 保存收藏的群数据到数据库
     */
    private void addFavGroupToDb(List<String> list) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "addFavGroupToDb db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        String sql = "INSERT OR REPLACE INTO t_fav_group(group_id) VALUES(?)";
        SQLiteStatement statement = db.compileStatement(sql);
        for (String id : list) {
            statement.clearBindings();
            statement.bindString(1, id);
            statement.executeInsert();
        }
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 从数据库删除收藏的群
     */
    private void removeFavGroupFromDb(String groupId) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "removeFavGroupFromDb db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        String sql = "DELETE FROM t_fav_group where group_id = ?";
        SQLiteStatement statement = db.compileStatement(sql);
        statement.bindString(1, groupId);
        statement.executeUpdateDelete();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /**
     * 收藏群组
     */
    public void addFavGroup(final List<String> groupIds, final BooleanResultCallback callback) {

        Map<String, Object> map = new HashMap<>();
        map.put("ids", groupIds);
        taskDispatcher.getHttpClientHelper().post("/favgroups", map, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo data) {
                addFavGroupToDb(groupIds);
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
     * 取消收藏群组
     */
    public void deleteFavGroup(final String favGroupId, final BooleanResultCallback callback) {

        String url = "/favgroups/" + favGroupId;
        taskDispatcher.getHttpClientHelper().delete(url, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo data) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                removeFavGroupFromDb(favGroupId);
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
        // If several rows matched, the last one read would win; uid lookups normally give one row.
        while (cursor.moveToNext()) {
            jsonNotice = cursor.getString(cursor.getColumnIndex("notice"));
        }

        cursor.close();

        Gson gson = new Gson();
        return gson.fromJson(jsonNotice, GroupNoticeInfo.class);
    }

    /**
     * 群通知
     *
     * @param gid      群Id
     * @param callback 回调结构
     */
    public void getGroupNotice(String gid, SimpleResultCallback<GroupNoticeInfo> callback) {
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
        params.put("pageSize", 10000);

        taskDispatcher.getHttpClientHelper().post("/rce-app/search/groups", params, new Callback<List<SearchGroupKeywordRepo>>() {
            @Override
            public void onSuccess(List<SearchGroupKeywordRepo> searchGroupKeywordRepos) {
                if (searchGroupKeywordRepos != null && searchGroupKeywordRepos.size() > 0) {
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

    /**
     * Returns the raw search results; a null answer becomes an empty list. The request body is the
     * same as the other overload's.
     */
    public void searchGroupFromServer(String keyword, String groupId,
                                      SimpleResultCallback<List<SearchGroupKeywordRepo>> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("keyword", keyword);
        params.put("pageNum", 1);
        params.put("pageSize", 10000);

        taskDispatcher.getHttpClientHelper().post("/rce-app/search/groups", params, new Callback<List<SearchGroupKeywordRepo>>() {
            @Override
            public void onSuccess(List<SearchGroupKeywordRepo> searchGroupKeywordRepos) {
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

    /**
     * Turns server search results into SearchGroupInfo with highlight ranges for the group name
     * and for each matching member name.
     */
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
                // The end stored is one past the end index that rangeOfKeyword reports.
                searchGroupInfo.setGroupNameMatchEnd(groupNameRange.getEnd() + 1);
            }
            List<SearchGroupKeywordRepo.UserListBean> matchMembers = searchGroupKeywordRepo.getUserList();
            List<SearchStaffInfo> searchStaffInfos = new ArrayList<>();
            // Members are de-duplicated by id through a HashMap; a later entry with the same id
            // replaces an earlier one, and the result follows HashMap iteration order, not the
            // server's order.
            Map<String,SearchGroupKeywordRepo.UserListBean> matchMemberMap = new HashMap<>();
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
                // The keyword is split into Chinese and English parts; the first part found inside
                // the name is used for the highlight, and the whole keyword is tried only when no
                // part matches.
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
                // A start of -1 is rewritten to -2 for both name and alias, so consumers see -2
                // where no range was set.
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
     * Runs the search synchronously on the caller's thread and delivers the list through
     * onSuccess; without a callback nothing is queried.
     */
    public void searchGroupFromDb(String keyword, List<String> groupIds, boolean onlyShowFavGroup,
                                  SimpleResultCallback<List<SearchGroupInfo>> callback) {
        if (callback != null)
            callback.onSuccess(searchGroupFromDb(keyword, groupIds, onlyShowFavGroup));
    }

    /**
     * Group-name matches come first, then member-name matches not already listed; the duplicate
     * check relies on SearchGroupInfo.equals.
     */
    private List<SearchGroupInfo> searchGroupFromDb(String keyword, List<String> groupIds, boolean onlyShowFavGroup) {
        List<SearchGroupInfo> searchGroupInfoList = searchGroupByGroupNameFromDb(keyword, groupIds, onlyShowFavGroup);
        List<SearchGroupInfo> groupInfoList1 = searchGroupByGroupMemberNameFromDb(keyword, groupIds, onlyShowFavGroup);
        for (SearchGroupInfo groupInfo : groupInfoList1) {
            if (!searchGroupInfoList.contains(groupInfo)) {
                searchGroupInfoList.add(groupInfo);
            }
        }
        return searchGroupInfoList;
    }

    /**
     * Finds groups that contain a member whose name, alias or their pinyin forms contain the
     * keyword, one SearchGroupInfo per group with its matching members attached.
     */
    private List<SearchGroupInfo> searchGroupByGroupMemberNameFromDb(String keyword, List<String> groupIds, boolean onlySearchFavGroup) {

        List<SearchGroupInfo> groupInfoList = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchGroupByGroupMemberNameFromDb db is not init");
            return groupInfoList;
        }


        if (TextUtils.isEmpty(keyword)) {
            return groupInfoList;
        }
        // Escapes LIKE wildcards with '/' so that a keyword such as "50%" matches the text
        // literally; the SQL declares '/' as the escape character.
        String escapedKeyword = escapeLikePattern(keyword);
        if(TextUtils.isEmpty(escapedKeyword)){
            return groupInfoList;
        }
        // The pinyin_full patterns require a '$' immediately before the keyword, while the other
        // four columns match the keyword anywhere.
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
        // The favourite restriction is appended as an extra AND clause after the closing bracket
        // of the member condition.
        if (onlySearchFavGroup) { //只搜索已添加的群
            sql = baseSql + " AND t_group.uid IN (SELECT t_fav_group.group_id FROM t_fav_group) ";
        } else {
            sql = baseSql;
        }
        if (groupIds != null && groupIds.size() > 0) { //只搜索指定的群
            String ids = " AND t_group.uid IN ( ";
            for (int i = 0; i < groupIds.size(); i++) {
                // Single quotes in ids are doubled before the ids are placed inside quoted SQL
                // literals.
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
        // Rows are ordered by group pinyin and then uid, so all rows of one group are adjacent;
        // the loop below relies on that to append members to the last group it created.
        String query = sql + " ORDER BY full asc, t_group.uid asc"; //此处的full为去掉分隔符的群名全拼
        // SQL 中的 '?' 为关键字占位符，绑定为转义后的关键字
        String[] args = new String[]{escapedKeyword, escapedKeyword, escapedKeyword,
                escapedKeyword, escapedKeyword, escapedKeyword};

        // The six placeholders all take the same escaped keyword, matching the six LIKE conditions
        // in order.
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db != null) {
            Cursor cursor = db.rawQuery(query, args);
            SearchGroupInfo groupInfo = null;
            Set<String> idGroupIds = new HashSet<>();
            while (cursor.moveToNext()) {
                // Columns are read by position, following the SELECT list: 0 group uid, 1
                // portrait, 2 group name, 3 type, 4 member count, 5 status, 6 staff name, 7 staff
                // alias.
                String groupId = cursor.getString(0);
                SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
                String nameStr = cursor.getString(6);
                searchStaffInfo.setName(nameStr);
                // Highlight ranges are computed from the original keyword, not the escaped one.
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
                // A group already seen gets the member appended to the group object created last,
                // which is correct because its rows arrive together.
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

    /**
     * Escapes '/' first so the escapes added for '%' and '_' are not doubled again; for example
     * "50%/x" becomes "50/%//x".
     */
    private static String escapeLikePattern(String value) {
        return value.replace("/", "//").replace("%", "/%").replace("_", "/_");
    }


    /**
     * Finds stored groups whose name or pinyin forms match the keyword, optionally limited to
     * favourites and to given ids, each with an empty member match list.
     */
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
        // One '?' is added per group id and the ids are bound through selectionArgs, in the same
        // order as the list.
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

        // GROUP BY keeps one row per group, ordered by pinyin and uid like the member search so
        // the merged results read consistently.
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
            List<SearchStaffInfo> matchMemberList = new ArrayList<>();
            searchGroupInfo.setMatchMemberList(matchMemberList);
        }
        cursor.close();
        return groupList;
    }

    /**
     * Tells whether a member row exists for the pair; an empty member id or a missing database
     * gives false.
     */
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

    /**
     * Asynchronous variant: an empty member id reports false at once on the caller's thread,
     * otherwise the lookup runs on the work thread.
     */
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

    /**
     * Counts how many of the given ids have a member row in the group, on the work thread. An
     * empty list reports 0 at once; a repeated id is counted once because rows, not ids, are
     * counted.
     */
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
                // Builds one placeholder per id with the group id first; for example two ids give
                // "(?,?)" with arguments {groupId, id1, id2}.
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
                // Repeat requests within 5 seconds reuse the last finished Uri; for example a
                // start recorded at 10 000 ms and a call at 13 000 ms gets the cached Uri if one
                // exists.
                if ((System.currentTimeMillis() - lastTime) < 5 * 1000) {
                    Uri uri = generateGroupPortraitUriCache.get(groupId);
                    if (uri != null) { // while the portrait is still being made, a caller gets one made for it too
                        if (callback != null) {
                            callback.onSuccess(uri);
                        }
                        return;
                    }
                }
            }
            SLog.d("Teams-Log", TAG, "generateAndRefreshGroupPortrait=====" + groupId);
            // The start time is recorded before generation, so a call that arrives before the
            // image is finished finds no Uri and starts its own generation.
            generateGroupPortraitCache.put(groupId, System.currentTimeMillis());
            List<UserInfo> userInfoList = new ArrayList<>();
            // Sorting is in place, so the caller's member list is reordered by join time.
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

                        // Local portraits whose file is gone are skipped and do not use up a tile;
                        // remote URLs are added without checking.
                        if (FileUtils.isValidateLocalUri(uri)) {
                            if (!FileUtils.isFileExistsWithUri(BaseApplication.getContext(), uri)) {
                                continue;
                            }
                            userInfoList.add(userInfo);
                        } else {
                            userInfoList.add(userInfo);
                        }

                    } else {
                        // Members without any portrait still take a tile, with a null Uri.
                        UserInfo userInfo = new UserInfo(
                                groupMemberInfo.getMemberId(),
                                groupMemberInfo.getName(),
                                null
                        );
                        userInfo.setExtra(groupMemberInfo.getExtra());
                        userInfoList.add(userInfo);
                    }
                    ++count;
                    // Counts only members actually added; for example with 12 members of which two
                    // have missing local files, the loop reads eleven members to fill nine tiles.
                    if (count >= 9) {
                        break;
                    }
                }
            } catch (Exception e) {
                // An exception while collecting members is logged and generation proceeds with the
                // members collected so far.
                e.printStackTrace();
                SLog.e("Teams-Log", TAG, e.getMessage());
            }

            SLog.d("Teams-Log", TAG, "传入用户信息生成头像 assembleAvatar : ", true);
            // assembleAvatar receives the size in pixels and reports either a finished bitmap and
            // file or an error.
            PortraitUtils.getInstance().assembleAvatar(groupId, PortraitUtils.dip2px(context, 75), userInfoList, new PortraitUtils.CreatePortraitCallback() {
                @Override
                public void onCreated(Bitmap bitmap, File file) {
                    Uri uri = Uri.fromFile(file);
                    generateGroupPortraitUriCache.put(groupId, uri);
                    if (callback != null) {
                        callback.onSuccess(uri);
                    }

                }

                @Override
                public void onError() {
                    if (callback != null) {
                        // A generation failure is reported as NETWORK_ERROR whatever its cause.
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

    /**
     * Convenience overload that takes id, name and members from the group object.
     */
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
                        // The Uri is written into the cached group and the cache refreshed, so
                        // later lookups return the composite.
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

    /**
     * Registers a dismissal observer; null observers and calls before onInit are ignored, and the
     * same observer added twice is notified twice.
     */
    public void addGroupActionObserver(GroupActionObserver groupActionObserver) {
        if (groupActionObserver == null) {
            return;
        }
        if (observerList == null) {
            return;
        }
        observerList.add(groupActionObserver);
    }

    /**
     * Removes one registration of the observer; null or calls before onInit do nothing.
     */
    public void removeGroupActionObserver(GroupActionObserver groupActionObserver) {
        if (groupActionObserver == null) {
            return;
        }
        if (observerList == null) {
            return;
        }
        observerList.remove(groupActionObserver);
    }


    /**
     * Returns the member whose id equals the given one, or null for an empty id or no match.
     */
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

    /**
     * Sets the current user's alias in the group on the server, then reports success and stores it
     * in t_group_member.
     */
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

    /**
     * Deletes the current user's alias on the server, then stores an empty alias locally.
     */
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

    /**
     * Sends only the join-approval setting; the other permission keys are left out of the request.
     */
    public void updateGroupPermission(final String groupId, final GroupJoinVerify groupJoinVerify, final BooleanResultCallback callback) {
        GroupPermissionParams params = new GroupPermissionParams.Builder()
                .setJoinGroupValidationPermission(groupJoinVerify)
                .build();
        setGroupPermission(groupId, params, callback);
    }

    /**
     * Sends only the keys set on the builder. The callback must not be null, since it is called
     * directly on both outcomes, and nothing is stored locally here.
     */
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


    /**
     * Returns the server's unread count of join requests without storing it.
     */
    public void getJoinReceiverUnreadCount(final SimpleResultCallback<Integer> callback) {
        taskDispatcher.getHttpClientHelper().get("/groups/receiver_unread", new Callback<InternalGroupUnreadCountInfo>() {
            @Override
            public void onSuccess(InternalGroupUnreadCountInfo internalGroupUnreadCountInfo) {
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

    /**
     * Returns the server's join request list as is.
     */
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

    /**
     * Sends the approve or reject decision as the operation's integer value in text form.
     */
    public void groupJoinApproveOperation(String groupId, String receiverId, GroupApproveOperation operation, final BooleanResultCallback callback) {
        String url = String.format("/groups/%s/approve_receiver/%s", groupId, receiverId);
        Map<String, String> map = new HashMap<>();
        map.put("approve_status", operation.getValue() + "");
        taskDispatcher.getHttpClientHelper().post(url, map, new Callback<GsonBaseInfo>() {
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

    /**
     * Resets the server-side unread count of join requests; the local badge is reset by the
     * ClearApprovalUnreadCount event when the matching notification arrives.
     */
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

    /**
     * Clears the whole join request list on the server; nothing is stored locally.
     */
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

    /**
     * The stored groups of the given ids, without their members, on the work thread. Ids of groups
     * not stored are left out.
     */
    public void getGroupBaseInfosFromDb(final List<String> groupIds, final Callback<List<GroupInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<GroupInfo> groups = new ArrayList<>();
                if (groupIds != null) {
                    for (String groupId : groupIds) {
                        // One query runs per id, in the order of the given list.
                        GroupInfo groupInfo = getGroupInfoFromDbWithMember(groupId, false);
                        if (groupInfo != null) {
                            groups.add(groupInfo);
                        }
                    }
                }
                if (callback != null) {
                    callback.onSuccess(groups);
                }
            }
        });
    }

    /**
     * Loads every stored group with all its members, running one member query per group.
     */
    public List<GroupInfo> getAllGroupInfosFromDb() {
        List<GroupInfo> infoList = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getAllGroupInfosFromDb db is not init");
            return infoList;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return null;
        }

        // Columns are read by name, so SELECT * tolerates extra columns in t_group.
        Cursor cursor = db.rawQuery("SELECT * FROM t_group", null);
        while (cursor.moveToNext()) {
            GroupInfo groupInfo = new GroupInfo();
            groupInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
            groupInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
            groupInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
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
            groupInfo.setMembers(getGroupMembersFromDb(groupInfo.getId()));
            infoList.add(groupInfo);
        }
        cursor.close();
        return infoList;
    }

    /**
     * Returns the stored whole-group mute state, or null when the group is not stored.
     */
    public GroupMuteStatus getGroupMuteStatus(String groupId) {
        GroupInfo groupInfo = getGroupInfoFromDbWithMember(groupId, false);
        if (groupInfo != null) {
            return groupInfo.getGroupMuteStatus();
        }
        return null;
    }


    /**
     * Returns the stored manager id, or null when the group is not stored; the notification
     * handlers turn null into an empty string before comparing.
     */
    public String getGroupManagerId(String groupId) {
        GroupInfo groupInfo = getGroupInfoFromDbWithMember(groupId, false);
        if (groupInfo != null) {
            return groupInfo.getManagerId();
        }
        return null;
    }

    /**
     * Returns the stored join-approval setting, or null when the group is not stored.
     */
    public GroupJoinVerify getGroupJoinVerify(String groupId) {
        GroupInfo groupInfo = getGroupInfoFromDbWithMember(groupId, false);
        if (groupInfo != null) {
            return groupInfo.getJoinVerify();
        }
        return null;
    }

    /**
     * Stamps the connection time that the mute handlers compare message sent times against.
     */
    @Override
    public void onConnectSuccess(String userId) {
        connectedTime = System.currentTimeMillis();
    }

    /**
     * Prefers the member's group nickname from the cache and falls back to the given name.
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
     * Priority is the staff alias, then the group nickname from the database, then the given name;
     * a NullPointerException on the way is swallowed and yields the given name.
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
     * Returns the name from the user cache, then from the staff cache, and an empty string when
     * either id is empty or neither cache knows the user; the group id plays no part in the
     * lookup.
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
        // Same precedence as getGroupUserInfo: a staff alias suppresses the nickname, otherwise
        // the non-empty server nickname is returned.
        if (staffInfo != null && !TextUtils.isEmpty(staffInfo.getAlias())) {
            //备注优先级高，这里为空
            return null;
        } else if (groupMemberFromBack != null && !TextUtils.isEmpty(groupMemberFromBack.getNickName())) {
            return groupMemberFromBack.getNickName();
        }

        return null;
    }


    /**
     * True only when both permission levels are 1, the values setOperationGroupOwnerOnly(true)
     * sends.
     */
    public boolean checkIfManagerOnlyEnabled(GroupInfo groupInfo) {
        if (groupInfo.getPermissionLevelForPublishNotice() == 1 && groupInfo.getPermissionLevelForInviteMember() == 1) {
            return true;
        }
        return false;
    }


    /**
     * Empty group id or keyword fails with ARGUMENT_ERROR; otherwise the search runs on the work
     * thread, and without a callback no query runs.
     */
    public void searchMuteListStaffFromGroup(final String keyWord, final String groupId, final GroupMemberMuteStatus muteStatus, final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(keyWord)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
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

    /**
     * Finds staff in the group with the given mute status whose name, alias or pinyin forms
     * contain the keyword, with highlight ranges.
     */
    private List<SearchStaffInfo> searchMuteListStaffFromDb(String search, String groupId, GroupMemberMuteStatus muteStatus) {
        List<SearchStaffInfo> staffList = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchMuteListStaffFromDb db is not init");
            return staffList;
        }
        if (TextUtils.isEmpty(search)) {
            return staffList;
        }
        String keyWord = DbHelper.sqliteEscape(search);
        if (TextUtils.isEmpty(keyWord)) {
            return staffList;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return staffList;
        }
        String sql = "SELECT t_staff.uid, t_staff.name, t_staff.alias, t_depart.name, t_staff.portrait_url , t_staff.executive_level FROM t_staff LEFT JOIN t_depart ON depart_id = t_depart.uid WHERE ( t_staff.name LIKE ? ESCAPE '/' OR t_staff.name_pinyin_initial LIKE ? ESCAPE '/' OR t_staff.name_pinyin_full LIKE ? ESCAPE '/' OR t_staff.alias LIKE ? ESCAPE '/' OR t_staff.alias_pinyin_initial LIKE ? ESCAPE '/' OR t_staff.alias_pinyin_full LIKE ? ESCAPE '/') ";
        // The plain columns match the keyword anywhere, the pinyin_full columns require a '$'
        // right before it.
        String likeKeyWord = "%" + keyWord + "%";
        String likePinyinKeyWord = "%$" + keyWord + "%";
        List<String> args = new ArrayList<>();
        args.add(likeKeyWord);
        args.add(likeKeyWord);
        args.add(likePinyinKeyWord);
        args.add(likeKeyWord);
        args.add(likeKeyWord);
        args.add(likePinyinKeyWord);
        if (!TextUtils.isEmpty(groupId)) {
            // The mute status value is written into the SQL as a number, while the group id is
            // bound as the seventh argument.
            sql = sql + "AND t_staff.uid IN (SELECT staff_id FROM t_group_member WHERE group_id = ? AND mute_status = " + muteStatus.getValue()+ ")";
            args.add(groupId);
        }
        // 未指定群组时，按当前用户类型限制可搜索的员工范围
        if (TextUtils.isEmpty(groupId)) {
            StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
            if (myStaffInfo != null) {
                if (!UserType.VISITOR.equals(myStaffInfo.getUserType())) {
                    sql += "AND ((t_staff.user_type = 0 OR t_staff.user_type = 2) OR (t_staff.user_type = 1  AND t_staff.uid IN (SELECT uid FROM t_friends))) ORDER BY t_staff.name_pinyin_full";
                } else {
                    sql += "AND t_staff.uid IN (SELECT uid FROM t_friends) ORDER BY t_staff.name_pinyin_full";
                }
            }
        }

        // Columns are read by position in SELECT order: uid, staff name, alias, department name,
        // portrait, executive level.
        Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            SearchStaffInfo staffInfoForSearch = new SearchStaffInfo();
            staffInfoForSearch.setId(cursor.getString(0));
            String name = cursor.getString(1);
            staffInfoForSearch.setName(name);
            if (name != null) {
                SearchUtils.Range nameRange = SearchUtils.rangeOfKeyword(name, search);
                if (nameRange != null) {
                    staffInfoForSearch.setNameMatchStart(nameRange.getStart());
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
            boolean isExecutive = cursor.getInt(5) == 1;
            staffInfoForSearch.setExecutive(isExecutive);
            staffList.add(staffInfoForSearch);
        }
        cursor.close();
        return staffList;
    }

    /**
     * Priority is the staff alias, then the group nickname from the database, then the staff name,
     * then the given name; a NullPointerException is swallowed and yields the given name.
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

    /**
     * Fetches one group from the server and hands it to getGroupInfoCallback, which resolves
     * members and portrait and stores the group. A server portrait turns off local portrait
     * handling.
     */
    public void getGroupInfoByIdFromServer(final String id, final boolean withMember, final boolean needPortrait, final Callback<GroupInfo> callback) {
        String urlPath = String.format("/rce-app/app/groups/info/%s", id);
        taskDispatcher.getHttpClientHelper().get(urlPath, new Callback<GroupInfo>() {
            @Override
            public void onSuccess(final GroupInfo groupInfo) {
                // Example: needPortrait true with a non-empty server portrait becomes false, so no
                // composite is generated and the URL is kept as sent.
                boolean portrait = needPortrait;
                if (groupInfo != null && !TextUtils.isEmpty(groupInfo.getPortraitUrl())) {
                    portrait = false;
                }
                // isFromDb is false, so getGroupInfoCallback always saves the group to t_group and
                // refreshes the cache; a null group makes it return without calling the callback.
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

    /**
     * Fetches the group and all its members, generates a composite when the server has no
     * portrait, then reports and saves the group into the cache; t_group is not written here, but
     * the member fetch rewrites t_group_member.
     */
    public void getGroupInfoByIdAllNew(final String id, final SimpleResultCallback<GroupInfo> callback) {
        String urlPath = String.format("/rce-app/app/groups/info/%s", id);
        taskDispatcher.getHttpClientHelper().get(urlPath, new Callback<GroupInfo>() {
            @Override
            public void onSuccess(final GroupInfo groupInfo) {
                SLog.i("Teams-Log", TAG, "groupInfo: getGroupInfoByIdAllNew onSuccess:" + id + ", data:" + groupInfo.toString());
                getGroupMembersListFromServer(id, 1, 5000, new Callback<List<GroupMemberInfo>>() {
                    @Override
                    public void onSuccess(List<GroupMemberInfo> groupMemberInfos) {
                        groupInfo.setMembers(groupMemberInfos);
                        if (!TextUtils.isEmpty(groupInfo.getPortraitUrl())) {
                            if (callback != null) {
                                callback.onSuccess(groupInfo);
                            }
                            UserDataCacheManager.getInstance().saveGroupInfoCache(groupInfo);
                        } else {
                            // The generated file Uri replaces the empty portrait before the caller
                            // is told and before the cache is saved.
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


    /**
     * One sync unit matches the single handleSyncResult call made by onPrepareSyncData.
     */
    @Override
    public int onSyncDataCount(UserType userType) {
        return 1;
    }

    /**
     * Completes a group fetched from the server: with isGetGroupMember it fetches members from the
     * server, otherwise it fills missing members from the database; then it resolves the portrait
     * when asked, calls back, and stores the group unless isFromDb.
     */
    private void getGroupInfoCallback(GroupInfo groupInfo, boolean isGetGroupMember, boolean needPortait,
                                      boolean isFromDb, Callback<GroupInfo> callback) {
        if (groupInfo == null) {
            return;
        }
        List<GroupMemberInfo> groupMemberInfos = groupInfo.getMembers();
        final String groupId = groupInfo.getId();

        if (isGetGroupMember) {
            if (groupMemberInfos != null && isFromDb) { // 从DB中读取到成员数据
                if (needPortait) {
                    handleGroupPortrait(groupInfo);
                }
                if (callback != null) {
                    callback.onSuccess(groupInfo);
                }
            } else {
                // Members are fetched from page 1 with up to 5000 per page; the fetch rewrites
                // t_group_member before this callback runs.
                getGroupMembersListFromServer(groupId, 1, 5000, new SimpleResultCallback<List<GroupMemberInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<GroupMemberInfo> data) {
                        GroupInfo cachedGroupInfo = UserDataCacheManager.getInstance().getGroupInfo(groupId);
                        groupInfo.setMembers(data);
                        if (needPortait) {
                            // A change in member count against the cached group deletes the old
                            // composite, so handleGroupPortrait cannot reuse a file showing the
                            // old membership.
                            if (!Objects.equals(cachedGroupInfo.getMemberCnt(), groupInfo.getMemberCnt())) {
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
                    // Without a server member fetch, missing members are read from the database on
                    // the current thread.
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
        // In the member-fetch path this save runs before the members arrive, so t_group and the
        // cache get the group first and the callback above fires later.
        if (!isFromDb) {
            saveGroupInfoToDb(groupInfo);
            UserDataCacheManager.getInstance().refreshGroupInfoCache(groupInfo);
        }
    }

    /**
     * Resolves a group's portrait. With no portrait or a missing local file, it reuses the local
     * composite when it exists and matches the member count, else regenerates it. A server URL is
     * stored, posted and cached; an existing local file is left alone.
     */
    private void handleGroupPortrait(GroupInfo groupInfo) {
        if (TextUtils.isEmpty(groupInfo.getPortraitUrl()) || (FileUtils.isValidateLocalUri(
                Uri.parse(groupInfo.getPortraitUrl())) && !FileUtils.isFileExistsWithUri(context,
                Uri.parse(groupInfo.getPortraitUrl())))) {
            String groupURI = PortraitUtils.getGroupLocalPortrait(groupInfo.getId());
            // Read as (members known and count differs) or (composite file missing); for example 8
            // loaded members against a member count of 9 regenerates even when the file exists.
            if (groupInfo.getMembers() != null && groupInfo.getMembers().size() != groupInfo.getMemberCnt().intValue()
                    || !FileUtils.isFileExistsWithUri(context, Uri.parse(groupURI))) {
                SLog.d("Teams-Log", TAG, "handleGroupPortrait " + "generateGroupPortrait 既没有网络头像也没有本地头像时，生成群头像", true);
                replaceGroupPortraitAndPostUpdate(groupInfo);
            } else {
                groupInfo.setPortraitUrl(groupURI);
                UserDataCacheManager.getInstance().refreshGroupInfoCache(groupInfo);
            }
        } else {
            // Server URLs are written to t_group, posted with the current members and refreshed in
            // the cache.
            if (!FileUtils.isValidateLocalUri(Uri.parse(groupInfo.getPortraitUrl()))) {
                SLog.d("Teams-Log", TAG, "handleGroupPortrait " + "generateGroupPortrait 更新本地数据库存储的server头像", true);
                updateLocalGroupPortrait(groupInfo.getId(), groupInfo.getPortraitUrl());
                EventBus.getDefault()
                        .post(new RouterEvent.GroupInfoUpdateEvent(groupInfo, groupInfo.getMembers()));
                UserDataCacheManager.getInstance().refreshGroupInfoCache(groupInfo);
            }
        }
    }

    /**
     * Request body for the permission endpoint, holding only the keys that were set on its
     * builder.
     */
    private static class GroupPermissionParams {
        private Map<String, Object> params;

        public Map<String, Object> getPermissionParams() {
            return params;
        }

        /**
         * Each setter adds one key; build hands the builder's own map to the result, so a builder
         * reused after build would change the earlier result as well.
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

            public GroupPermissionParams build() {
                GroupPermissionParams info = new GroupPermissionParams();
                info.params = this.params;
                return info;
            }
        }
    }

    /**
     * Requests one page of members with pageNum and pageSize sent as text. On success the list
     * replaces the group's stored member rows before the callback runs; a null list reaches no
     * callback at all.
     */
    public void getGroupMembersListFromServer(final String groupId, int pageNum, int pageSize,
                                              final Callback<List<GroupMemberInfo>> callback) {
        String url = String.format("/rce-app/app/groups/members/%s", groupId);
        Map<String, String> body = new HashMap<>();
        body.put("pageNum", pageNum + "");
        body.put("pageSize", pageSize + "");
        taskDispatcher.getHttpClientHelper().get(url, body, new Callback<List<GroupMemberInfo>>() {
            @Override
            public void onSuccess(List<GroupMemberInfo> groupMemberInfos) {
                if (groupMemberInfos != null) {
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
     * Deletes the group's current local composite, generates a new one, writes its Uri into the
     * group and the cache, and posts a GroupInfoUpdateEvent. The 5-second reuse in
     * generateAndRefreshGroupPortrait can still return the Uri made just before.
     */
    synchronized public void replaceGroupPortraitAndPostUpdate(final GroupInfo groupInfo) {
        SLog.d("Teams-Log", TAG, "replaceGroupPortrait groupInfo:" + groupInfo.getName());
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

    /**
     * Same regeneration, but the GroupInfoUpdateEvent is handed to the callback instead of being
     * posted, and failures are passed on.
     */
    synchronized public void replaceGroupPortraitAndPostUpdate(final GroupInfo groupInfo, final SimpleResultCallback callback) {
        SLog.d("Teams-Log", TAG, "replaceGroupPortrait groupInfo:" + groupInfo.getName());
        PortraitUtils.deleteGroupPortrait(groupInfo.getId());
        generateAndRefreshGroupPortrait(groupInfo.getId(), groupInfo.getName(), groupInfo.getMembers(),
                new SimpleResultCallback<Uri>() {
                    @Override
                    public void onSuccessOnUiThread(Uri data) {
                        groupInfo.setPortraitUrl(data.toString());
                        IMTask.IMKitApi.refreshGroupInfoCache(groupInfo);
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
     * Regenerates from the cached group without deleting the previous file first, then updates the
     * cached group's portrait and posts an update; a group missing from the cache posts nothing.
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

    /**
     * Applies a new name only when the group row exists: the object loaded with members gets the
     * name, t_group is updated, the cache refreshed and a rename event posted.
     */
    private void updateAndPostGroupName(String groupId, String groupName) {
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

    /**
     * Refetches the group without members, stores the new manager id, then loads all members,
     * saves the cache and posts an update event carrying true.
     */
    private void getGroupManagerFromServer(final String groupId) {
        getGroupInfoByIdFromServer(groupId, false, true, new Callback<GroupInfo>() {
            @Override
            public void onSuccess(final GroupInfo groupInfo) {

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

    /**
     * Refetches with members and portrait handling, refreshes the cache when a portrait is set,
     * and posts an update event on the UI thread.
     */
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
     * Returns up to limit stored groups, each with all its members; with no ORDER BY the rows come
     * in whatever order SQLite returns them.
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
     * Finds the group by id in the given list; an empty portrait falls back to the local composite
     * path, and an id not in the list gives null.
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
     * Event posted by the mute handlers with the group id, the notification and its sent time; as
     * an inner class each instance keeps a reference to the GroupTask instance.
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
