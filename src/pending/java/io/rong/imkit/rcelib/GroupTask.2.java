package io.rong.imkit.rcelib;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;
import cn.rongcloud.common.util.FileUtil;
import cn.rongcloud.common.util.SystemUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.GsonUtil;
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
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupNoticeInfo;
import io.rong.imkit.model.GroupSingleMemberInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.userinfo.UserDataProvider;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.push.RongPushClient;
import io.rong.push.notification.PushNotificationMessage;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GroupTask extends ITask {

    /**
     * Listeners for group-level actions. Only dismissal is reported, and it is called on the
     * message receive path.
     */
    public interface GroupActionObserver {

        void onDismissed(GroupNotifyMessage message);
    }

    /**
     * Posted on EventBus after a mute-related refresh of the group info. It carries the group id,
     * the notification and the message's sent time. Being an inner class, each instance holds a
     * reference to its GroupTask.
     */
    public class GroupMuteEvent {
        private GroupNotifyMessage groupNotifyMessage;
        private long sentTime;
        private String groupId;

        public GroupMuteEvent(String groupId, GroupNotifyMessage groupNotifyMessage, long time) {
            this.groupNotifyMessage = groupNotifyMessage;
            this.sentTime = time;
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

    /**
     * Sent-time threshold for mute notifications. Messages sent earlier do not refresh the cache
     * or post an event.
     */
    private long connectedTime = 0;
    private List<GroupActionObserver> observerList;
    /**
     * Ids of groups dismissed since this task was created. The list only grows.
     */
    private List<String> removedGroupIdArray = new ArrayList<>();
    /**
     * Version passed on every favourite-group refresh.
     */
    private long favGroupVersion;

    @Override
    public void onInit(final Application application, TaskDispatcher dispatcher) {
        // Base initialisation runs before the message router and the providers are registered.
        super.onInit(application, dispatcher);
        observerList = new ArrayList<>();
        // A single router handles every group-related content type. Each branch below matches one
        // message class.
        IMTask.getInstance().addReceiveMessageWrapperRouter(new IMTask.ReceiveMessageWrapperRouter() {
            // Returns true once a group content type is recognised here. It returns false for any
            // other content and for the malformed messages rejected below.
            @Override
            public boolean onReceived(
                    final Message message, int left, boolean hasPackage, boolean offline) {

                if (message.getContent() instanceof UpdateStatusMessage) {
                    final UpdateStatusMessage status = (UpdateStatusMessage) message.getContent();
                    final UpdateStatusMessage.CommandType commandType = status.getCommandType();
                    // A status message without a command type is left unhandled.
                    if (commandType == null) {
                        return false;
                    }
                    Log.d(
                            TAG,
                            "解散onReceived UpdateStatusMessage: "
                                    + GsonUtil.getInstance().objToJson(status));
                    switch (commandType) {
                        case Fav_Group_Updated:
                            // Favourites are requested starting from the stored favGroupVersion.
                            getFavGroupsFromServer(favGroupVersion, null);
                            break;
                        case UPDATE_GROUP_INFO:
                            String id = status.getId();
                            // The fetched group is not used here, and the overridden failure
                            // handler only defers to the base class.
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
                        // A new group only triggers a favourites refresh.
                        case ACTION_CREATE:
                            getFavGroupsFromServer(favGroupVersion, null);
                            break;
                        case ACTION_DISMISS: {
                            // Observers get the dismissal before the group's messages,
                            // conversation and stored rows are removed.
                            if (observerList != null) {
                                for (GroupActionObserver observer : observerList) {
                                    observer.onDismissed(groupNotifyMessage);
                                }
                            }
                            String manager =
                                    GroupTask.getInstance()
                                            .getGroupManagerId(groupNotifyMessage.getGroupId());
                            String notEmptyManager = manager == null ? "" : manager;
                            boolean isGroupMamager =
                                    TextUtils.equals(
                                            notEmptyManager, RongIM.getInstance().getCurrentUserId());
                            // Local data for the group is cleared in this order: messages, then
                            // the conversation and its status, then the favourite, member and
                            // group rows.
                            RongCoreClient.getInstance()
                                    .clearMessages(message.getConversationType(), groupId, null);
                            IMCenter.getInstance()
                                    .removeConversation(
                                            Conversation.ConversationType.GROUP, groupId, null);
                            resetConversationStatus(
                                    Conversation.ConversationType.GROUP, groupId);
                            removeFavGroupFromDb(groupId);
                            clearGroupMemberFromDb(groupId);
                            removeGroupFromDb(groupId);
                            // Every dismissed group id is appended here. A dismissal received
                            // twice adds the same id twice.
                            removedGroupIdArray.add(groupId);
                            EventBus.getDefault()
                                    .post(
                                            new RouterEvent.GroupChatForbiddenWords(
                                                    groupId, 2));

                            EventBus.getDefault()
                                    .postSticky(
                                            new RouterEvent.DeleteHandleDelayEvent(groupId));

                            break;
                        }
                        case ACTION_RENAME:
                            // The new name is taken from the notification data and applied to the
                            // message's target group.
                            updateAndPostGroupName(
                                    message.getTargetId(), groupNotifyMessage.getData());
                            break;
                        case ACTION_UPDATE_GROUP_MANAGER:
                            // The manager is reloaded for the group id carried in the
                            // notification.
                            getGroupManagerFromServer(groupNotifyMessage.getGroupId());
                            break;
                        // The deletion event is posted before the stored notice and its
                        // "GroupNotice" app notification are removed.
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
                        case ACTION_MUTE_OPEN:
                        case ACTION_MUTE_CLOSE:
                            // A group-wide mute change refetches the group info for every member
                            // who receives it.
                            getGroupInfoByIdFromServer(
                                    message.getTargetId(),
                                    false,
                                    true,
                                    new Callback<GroupInfo>() {
                                        @Override
                                        public void onSuccess(GroupInfo groupInfo) {
                                            // Messages sent before connectedTime still trigger the
                                            // fetch, but lead to no cache refresh and no
                                            // GroupMuteEvent. While connectedTime is at its
                                            // initial 0, nothing is skipped.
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
                                                            + groupNotifyMessage.getActionType()
                                                            + " get group info failed");
                                        }
                                    });
                            break;
                        case ACTION_MUTE_ADD:
                        case ACTION_MUTE_REMOVE:
                            // A per-member mute change is acted on only when the current user is
                            // the operator or one of the targets. Every other receiver ignores it.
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
                    final List<String> targetIds = messageContent.getTargetUserIds();
                    final String groupId = message.getTargetId();
                    final String managerId = messageContent.getOperatorId();
                    // Without target ids or an operator, the message is returned as unhandled and
                    // none of the cleanup below runs.
                    if (targetIds == null || managerId == null) {
                        return false;
                    }
                    String manager =
                            GroupTask.getInstance().getGroupManagerId(messageContent.getGroupId());
                    manager = manager == null ? "" : manager;
                    boolean isGroupMamager =
                            TextUtils.equals(manager, RongIM.getInstance().getCurrentUserId());
                    // isManager is true when the current user performed the action, since it
                    // compares against the operator id. isGroupMamager is true when the current
                    // user is the group manager stored locally. Both compare against the current
                    // user id.
                    boolean isManager =
                            TextUtils.equals(managerId, RongIM.getInstance().getCurrentUserId());
                    String currUserId = RongIM.getInstance().getCurrentUserId();
                    boolean isJoin = false;
                    // isJoin means the current user is one of the affected target ids. The loop
                    // stops at the first match.
                    for (String id : targetIds) {
                        if (TextUtils.equals(id, currUserId)) {
                            isJoin = true;
                            break;
                        }
                    }
                    final Message finalMessage = message;
                    // deleteRemoteMessages takes an array, so this one-element array deletes only
                    // this notification remotely.
                    final Message[] messages = new Message[] {finalMessage};
                    final Conversation.ConversationType conversationType =
                            finalMessage.getConversationType();
                    switch (messageContent.getActionType()) {
                            // 退群
                        case ACTION_KICK:
                        case ACTION_QUIT: {
                            // The branches are checked in order, so the order decides the outcome.
                            // A user who quits on their own is both the operator and a target, and
                            // lands in the operator branch before the target branch. The final
                            // else is reached only when the current user is the locally recorded
                            // group manager and is not a target.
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
                                                        // Up to 3 local messages are requested. A null or
                                                        // empty result means the group has nothing left, so
                                                        // the conversation is removed. Otherwise the member
                                                        // page is told to refresh, using this notification's
                                                        // message id. The callback parameter named messages
                                                        // shadows the array above.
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
                                        // A web-hosted portrait is left as it is, and only the
                                        // group info is refreshed. The portrait is rebuilt from
                                        // fresh data only when containsIn9GroupMemberIds matches a
                                        // removed id among the cached members. A cache miss also
                                        // falls through to the plain info refresh.
                                        if (groupInfo != null
                                                && FileUtil.isWebFile(groupInfo.getPortraitUrl())) {
                                            // 已网络头像 群头像
                                            updateAndPostGroupInfo(groupId);
                                        } else if (groupInfo != null
                                                && groupInfo.getMembers() != null
                                                && containsIn9GroupMemberIds(
                                                        groupInfo.getMembers(), targetIds)) {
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
                                            updateAndPostGroupInfo(groupId);
                                        }
                                    } else if (isManager && !isGroupMamager) {
                                        // 当前用户为操作人，不是群主，不在被移除人员
                                        // 移除此会话列表，删除群聊天记录
                                        FTSManagerHelper.Companion.getInstance()
                                                .exitGroupOrKickedOut(groupId, 0);
                                        RongCoreClient.getInstance()
                                                .clearMessages(
                                                        finalMessage.getConversationType(),
                                                        groupId,
                                                        null);
                                        // GroupChatForbiddenWords carries 1 when the user leaves
                                        // or is removed, and 2 when the group is dismissed, so
                                        // subscribers can tell the two apart.
                                        EventBus.getDefault()
                                                .post(
                                                        new RouterEvent.GroupChatForbiddenWords(
                                                                groupId, 1));

                                        // EventBus keeps the last sticky DeleteHandleDelayEvent,
                                        // so a subscriber that registers later still receives it.
                                        EventBus.getDefault()
                                                .postSticky(
                                                        new RouterEvent.DeleteHandleDelayEvent(
                                                                groupId));

                                        IMCenter.getInstance()
                                                .removeConversation(
                                                        Conversation.ConversationType.GROUP,
                                                        finalMessage.getTargetId(),
                                                        null);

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

                                        EventBus.getDefault()
                                                .post(
                                                        new RouterEvent.GroupChatForbiddenWords(
                                                                groupId, 1));

                                        EventBus.getDefault()
                                                .postSticky(
                                                        new RouterEvent.DeleteHandleDelayEvent(
                                                                groupId));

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
                                        resetConversationStatus(
                                                Conversation.ConversationType.GROUP, groupId);
                                    } else {
                                        // 当前人为管理员或者操作人，不在被移除人员范围
                                        GroupInfo groupInfo =
                                                UserDataCacheManager.getInstance()
                                                        .getGroupInfoOnlyCacheNoPortrait(groupId);

                                        // A cache miss does nothing here. needUpdatePortriat is
                                        // read from the cached members before the fetch replaces
                                        // them. The portrait is rebuilt only if that flag is set
                                        // and the fetched group has no portrait URL.
                                        if (groupInfo != null) {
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

                                                        @Override
                                                        public void onFail(RceErrorCode errorCode) {}
                                                    });
                                        }
                                    }

                                    break;
                                }
                            case ACTION_INVITE:
                            case ACTION_JOIN:
                                {
                                    GroupInfo groupInfo =
                                            UserDataCacheManager.getInstance()
                                                    .getGroupInfoOnlyCacheNoPortrait(groupId);
                                    int memberCount = getGroupMemberCount(groupId);

                                    // For example, 8 members leads to a fetch and a portrait
                                    // rebuild, while 9 or more only refreshes the group info. A
                                    // web-hosted portrait always takes the info-only path.
                                    // Whenever the else-if is reached, its condition holds.
                                    if ((groupInfo != null
                                                    && FileUtil.isWebFile(
                                                            groupInfo.getPortraitUrl()))
                                            || memberCount >= 9) {
                                        updateAndPostGroupInfo(groupId);
                                    } else if (memberCount < 9) {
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
                    return true;
                } else if (message.getContent() instanceof GroupMemResignNotifyMessage) {
                    // From here on, resignations return false on every path except the
                    // web-portrait path.
                    Log.d(TAG, "退群onReceived: GroupMemResignNotifyMessage");

                    GroupMemResignNotifyMessage messageContent =
                            (GroupMemResignNotifyMessage) message.getContent();
                    final List<String> targetIds = messageContent.getTargetUserIds();
                    final String groupId = message.getTargetId();
                    final String managerId = messageContent.getOperatorId();
                    if (targetIds == null || managerId == null) {
                        return false;
                    }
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
                    // Resignations go through the same four branches as kick and quit, in the same
                    // order. The final else is again reached only when the current user is the
                    // recorded group manager and not a target.
                    final Message finalMessage = message;
                    final Message[] messages = new Message[] {finalMessage};
                    final Conversation.ConversationType conversationType =
                            finalMessage.getConversationType();
                    // 当前用户不是群主，不是操作人，不在被移除人员, 刷新群信息，群聊天记录（并根据是否有历史记录决定是否保持会话）
                    // 根据退群消息的id, 删除远端消息， 然后获取本地群组聊天记录
                    // 如果本地群组聊天记录为空，操作群聊表，删除此会话
                    // 如果本地群组聊天记录不为空，发送通知，群组信息页面更新群组聊天记录
                    if (!isGroupMamager && !isManager && !isJoin) {
                        RongIM.getInstance()
                                .deleteRemoteMessages(
                                        conversationType,
                                        groupId,
                                        messages,
                                        new RongIMClient.OperationCallback() {
                                            @Override
                                            public void onSuccess() {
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
                        if (groupInfo != null && FileUtil.isWebFile(groupInfo.getPortraitUrl())) {
                            // 已网络头像 群头像
                            updateAndPostGroupInfo(groupId);
                            return true;
                        } else if (groupInfo != null
                                && groupInfo.getMembers() != null
                                && containsIn9GroupMemberIds(groupInfo.getMembers(), targetIds)) {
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
                            updateAndPostGroupInfo(groupId);

                            return false;
                        }
                    } else if (isManager && !isGroupMamager) {
                        // 当前用户为操作人，不是群主，不在被移除人员
                        // 移除此会话列表，删除群聊天记录
                        FTSManagerHelper.Companion.getInstance().exitGroupOrKickedOut(groupId, 0);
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
                        return false;
                    } else {
                        // 当前人为管理员或者操作人，不在被移除人员范围
                        GroupInfo groupInfo =
                                UserDataCacheManager.getInstance()
                                        .getGroupInfoOnlyCacheNoPortrait(groupId);

                        if (groupInfo != null) {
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
                    GroupCommandMessage groupCommandMessage =
                            (GroupCommandMessage) message.getContent();
                    SLog.d(
                            "Teams-Log",
                            "receive GroupCommandMessage ",
                            "action type:" + groupCommandMessage.getActionType().name());
                    switch (groupCommandMessage.getActionType()) {
                        case ACTION_UPDATE_PORTRAIT:
                            updateAndPostRemoteGroupPortrait(message.getTargetId());
                            break;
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
                    final GroupNoticeMessage groupNoticeMessage =
                            (GroupNoticeMessage) message.getContent();
                    switch (groupNoticeMessage.getActionType()) {
                        // Once the latest notice is fetched, the older "GroupNotice" app
                        // notification entry is removed before the publish event is posted.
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
                                PushNotificationMessage pushMessage = new PushNotificationMessage();
                                // The string resource is looked up by name at runtime rather than
                                // through a generated R constant.
                                int resId =
                                        context.getResources()
                                                .getIdentifier(
                                                        "rce_group_notice",
                                                        "string",
                                                        context.getPackageName());
                                String groupNoticeName = context.getResources().getString(resId);
                                pushMessage.setPushContent(
                                        context.getString(R.string.rc_message_content_mentioned)
                                                + groupNoticeMessage.getOperatorName()
                                                + " : "
                                                + groupNoticeName
                                                + " : "
                                                + groupNoticeMessage.getContent());
                                // The conversation type is carried across to the push enum by its
                                // integer value.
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
                    GroupJoinVerifyNotifyMessage groupJoinVerifyNotifyMessage =
                            (GroupJoinVerifyNotifyMessage) message.getContent();
                    // CLEAR_UNREAD works only as a signal: the message is deleted locally and an
                    // event resets the approval unread count. Other action types are just marked
                    // as handled.
                    if (groupJoinVerifyNotifyMessage.getActionType()
                            == GroupJoinVerifyNotifyMessage.GroupReceiverActionType.CLEAR_UNREAD) {
                        int[] messageIds = new int[] {message.getMessageId()};
                        IMTask.IMLibApi.deleteMessages(messageIds, null);
                        // 通知清空审批未读数
                        EventBus.getDefault()
                                .post(new RouterEvent.ClearApprovalUnreadCount());
                    }
                    return true;
                }
                return false;
            }
        });
        // Registers the source used when group info is needed, backed by a server fetch.
        RongIM.setGroupInfoProvider(
                new UserDataProvider.GroupInfoProvider() {
                    @Override
                    public void getGroupInfo(String groupId, Callback<GroupInfo> callback) {
                        // Group info requested through the provider always comes from the server,
                        // not from the cache.
                        GroupTask.getInstance()
                                .getGroupInfoByIdFromServer(groupId, true, true, callback);
                        SLog.d(
                                "Teams-Log",
                                TAG,
                                "setGroupInfoProvider===getGroupInfo===" + groupId);
                    }
                },
                true);
        // Registers the source for single member info in a group, backed by a server fetch.
        RongIM.setGroupUserInfoProvider(
                new UserDataProvider.GroupUserInfoProvider() {
                    @Override
                    public void getGroupMemberInfo(
                            String groupId, String userId, Callback callback) {
                        // An empty group id or user id fails with UNKNOWN without any request. The
                        // callback may be null.
                        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(userId)) {
                            SLog.e(
                                    "Teams-Log", TAG, "groupId or userId can't be null");
                            if (callback != null) {
                                callback.onFail(RceErrorCode.UNKNOWN);
                            }
                            return;
                        }
                        GroupTask.getInstance()
                                .getGroupMemberFromServer(
                                        groupId,
                                        userId,
                                        new SimpleResultCallback<GroupSingleMemberInfo>() {
                                            @Override
                                            public void onSuccessOnUiThread(
                                                    GroupSingleMemberInfo data) {
                                                // Only a successful result is forwarded to the
                                                // caller here.
                                                if (callback != null) {
                                                    callback.onSuccess(data);
                                                }
                                            }
                                        });
                    }
                },
                true);
    }

}
