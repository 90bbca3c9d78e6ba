/*
 * Keeps the group tables of the local SQLite cache (t_group, t_group_member, t_staff, t_fav_group)
 * in step with the server's group REST endpoints and with group notifications received over IM.
 * onInit installs a message router that turns those notifications into cache writes, EventBus
 * events and IMKit cache refreshes. It also installs IMKit providers that return null and answer
 * later through refreshGroupInfoCache. Public methods call an endpoint through taskDispatcher's
 * HTTP helper, save the result and report to the caller's callback. Group portraits are composed
 * from up to 9 member avatars into a local file stored as portrait_url, and rebuilt when
 * isGroupPortraitExist rejects it.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.db.DbHelper;
import cn.rongcloud.rce.lib.db.VersionHelper;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.GroupCommandMessage;
import cn.rongcloud.rce.lib.message.GroupJoinVerifyNotifyMessage;
import cn.rongcloud.rce.lib.message.GroupMemberChangedNotifyMessage;
import cn.rongcloud.rce.lib.message.GroupNoticeMessage;
import cn.rongcloud.rce.lib.message.GroupNotifyMessage;
import cn.rongcloud.rce.lib.message.UpdateStatusMessage;
import cn.rongcloud.rce.lib.model.CreateGroupResultInfo;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.FavGroupInfo;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.GroupInviteInfo;
import cn.rongcloud.rce.lib.model.GroupJoinApprovalInfo;
import cn.rongcloud.rce.lib.model.GroupJoinStatusInfo;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.lib.model.GroupMemberMuteInfo;
import cn.rongcloud.rce.lib.model.GroupNoticeInfo;
import cn.rongcloud.rce.lib.model.GroupSingleMemberInfo;
import cn.rongcloud.rce.lib.model.SearchGroupInfo;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.model.internal.InternalFavGroupListInfo;
import cn.rongcloud.rce.lib.model.internal.InternalGroupInviteInfo;
import cn.rongcloud.rce.lib.model.internal.InternalGroupMemberListInfo;
import cn.rongcloud.rce.lib.model.internal.InternalGroupUnreadCountInfo;
import cn.rongcloud.rce.lib.model.internal.InternalUpdateResultInfo;
import cn.rongcloud.rce.lib.model.response.SearchGroupKeywordRepo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.net.RceErrorCode;
import cn.rongcloud.rce.lib.net.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.utils.PortraitUtils;
import cn.rongcloud.rce.lib.utils.SearchUtils;

import com.google.gson.Gson;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imkit.utils.SystemUtils;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.push.RongPushClient;
import io.rong.push.notification.PushNotificationMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached only through getInstance, so every caller shares the fields below: the observer lists,
 * the removed-group list, the user type, the relogin type and the connect time.
 */
public class GroupTask extends ITask {

    /**
     * The three favourite constants share one path, and the HTTP method tells them apart. get
     * lists favourites, post adds them, and delete appends "/" plus the group id.
     */
    private static final String FAV_GROUP_LIST = "/favgroups";
    private static final String FAV_GROUP_ADD = "/favgroups";
    private static final String FAV_GROUP_DELETE = "/favgroups";
    /**
     * Paths with %s or %d are filled by String.format, which inserts ids exactly as given, without
     * URL encoding. For example "/groups/%s/name" with g1 becomes "/groups/g1/name".
     */
    private static final String GROUP_LIST = "/groups/mine?offset=%d&limit=%d&type=%s";
    private static final String GROUP_CREATE = "/groups";
    private static final String GROUP_DELETE = "/groups/%s";
    /**
     * GROUP_INFO is read by getGroupInfoFromServer, whose response carries members and is saved
     * with them. GROUP_INFO_BY_GID is read by getGroupInfoByIdFromServer, which saves only the
     * t_group row.
     */
    private static final String GROUP_INFO = "/rce-app/app/groups/%s";
    private static final String GROUP_INFO_BY_GID = "/rce-app/app/groups/info/%s";
    private static final String GROUP_UPDATE_NAME = "/groups/%s/name";
    private static final String GROUP_UPDATE_PORTRAIT = "/groups/%s/portrait";
    /**
     * Filled with the group id and then a member id. Both alias methods pass the current user's
     * id, so through them only one's own alias changes.
     */
    private static final String GROUP_UPDATE_ALIAS = "/groups/%s/members/%s/alias";
    private static final String GROUP_INVITE = "/groups/%s/invite";
    private static final String GROUP_JOIN = "/groups/%s/join";
    private static final String GROUP_REMOVE_MEMBER = "/groups/%s/remove";
    private static final String GROUP_QUIT = "/groups/%s/quit";
    private static final String GROUP_SEARCH = "/groups/search";
    private static final String GROUP_UPDATE_PERMISSION = "/groups/%s/permission";
    /**
     * Filled with the group id and then the applicant's id by groupJoinApproveOperation.
     */
    private static final String GROUP_PASS_APPROVAL = "/groups/%s/approve_receiver/%s";
    private static final String GROUP_CLEAR_APPROVE_UNREAD_COUNT = "/groups/clear_receiver_unread";
    private static final String GROUP_JOIN_RECEIVER_UNREAD_COUNT = "/groups/receiver_unread";
    private static final String GROUP_GET_RECEIVERS = "/groups/receivers";
    private static final String GROUP_TRANSFER_OWNER = "/groups/%s/transfer_manager";
    private static final String GROUP_CLEAR_APPROVAL_LIST = "/groups/clear_receiver";
    private static final String GROUP_SET_ALL_MUTE_STATUS = "/groups/%s/gag/set_all_mute";
    private static final String GROUP_SET_MEMBER_MUTE_STATUS = "/groups/%s/gag/set_member_mute";
    private static final String GROUP_JOIN_STATUS = "/groups/%s/receiver";
    /**
     * Filled with the group id and then the user id when a single member is fetched.
     */
    private static final String GROUP_MEMBER = "/groups/%s/members/%s";
    private static final String GROUP_NOTICE_PUBLISH = "/groups/%s/notice/publish";
    private static final String GROUP_GET_NOTICE = "/groups/%s/notice";
    private static final String GROUP_CLEAR_NOTICE = "/groups/%s/notice/delete";
    /**
     * GROUP_MEMBERS_LIST pages with pageNum and pageSize. GROUP_MEMBER_LIST, used by the
     * deprecated fetch, pages with from and size and asks for the extra field.
     */
    private static final String GROUP_MEMBERS_LIST = "/rce-app/app/groups/members/%s";
    private static final String GROUP_MEMBER_LIST = "/groups/%s/members?with_extends=extra";

    /**
     * Edge length in dp of a composed group portrait. dip2px converts it to pixels for the current
     * screen before assembly.
     */
    private static final int GROUP_PORTRAIT_SIZE = 75;
    private static final String BE_KICKED_FROM_GROUP = "be_kicked_from_group";
    /**
     * Upper bound on tiles in one composite portrait. It is also the member count the group
     * provider asks for when it has to build one.
     */
    private static final int GROUP_PORTRAIT_COMPOSITE_MAX_NUMBER = 9;
    /**
     * Starts at 0, so favourite refetches triggered before the first sync send version 0.
     */
    private long favGroupVersion;
    /**
     * GroupActionObserver instances, called in registration order when a group is dismissed.
     */
    private List<GroupActionObserver> observerList;
    private List<String> removedGroupIdArray = new ArrayList<>();
    /**
     * Set at each sync and null before the first one. When it is VISITOR, member fetches also
     * write the members into t_staff.
     */
    private UserType curUserType;
    /**
     * Last type passed to onReLogin. It is null until then and again after clearReloginType.
     */
    private ReLoginType reLoginType;
    /**
     * Milliseconds from System.currentTimeMillis at the last onConnectSuccess. At 0 no message can
     * have an earlier sentTime, so no mute notification is filtered before the first connect.
     */
    private long connectedTime = 0;

    /**
     * Observer with a single relogin callback that takes the ReLoginType.
     */
    public interface LoginStateObserver extends ITaskObserver {
        void onReLogin(ReLoginType type);
    }

    /**
     * Observers told about a relogin by onReLogin. They are called on the UI handler and managed
     * by the add, remove and clear methods near the end of the class.
     */
    private List<GetWayTask.LoginStateObserver> loginStateObservers = new ArrayList<>();

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialisation makes that creation thread-safe.
     */
    private static class SingleTonHolder {
        private static GroupTask sIns = new GroupTask();
    }

    /**
     * Private, so getInstance is the only way to obtain the task.
     */
    private GroupTask() {
    }

    public static GroupTask getInstance() {
        return SingleTonHolder.sIns;
    }

    @Override
    public void onInit(Context context, TaskDispatcher taskDispatcher) {
        super.onInit(context, taskDispatcher);

        // observerList is created here. add and removeGroupActionObserver therefore require onInit
        // to have run, and a second onInit drops every registered observer.
        observerList = new ArrayList<>();

        // The router tests the content type in a fixed order: status updates, group notifications,
        // member changes, group commands, notices, and join-verification notices.
        IMTask.getInstance().addReceiveMessageWrapperRouter(new IMTask.ReceiveMessageWrapperRouter() {
            @Override
            public boolean onReceived(final Message message, int left, boolean offline, boolean hasPackage) {
                if (message.getContent() instanceof UpdateStatusMessage) {
                    UpdateStatusMessage msg = (UpdateStatusMessage) message.getContent();
                    switch (msg.getCommandType()) {
                        case Fav_Group_Updated:
                            // Refetches the favourite list. With a null callback the result only
                            // lands in t_fav_group and the stored favourite version.
                            getFavGroupsFromServer(favGroupVersion, null);
                            break;

                        case Staff_Updated:
                            // The id is compared with RongIM's current user. An empty id skips the
                            // loop entirely.
                            if (!TextUtils.isEmpty(msg.getId()) && msg.getId().equals(RongIM.getInstance().getCurrentUserId())) {
                                // Only the current user's own staff updates reach this loop. A
                                // group's portrait is rebuilt only when that user is among its 9
                                // newest cached members.
                                List<GroupInfo> allGroupInfos = getAllGroupInfosFromDb();
                                for (GroupInfo groupInfo : allGroupInfos) {
                                    String groupId = groupInfo.getId();

                                    // A one-element list, so the same membership test used for
                                    // kicks and quits can check a single user.
                                    List<String> targetUserIds = Collections.singletonList(msg.getId());
                                    if (containsIn9GroupMemberIds(groupId, targetUserIds)) {
                                        // With a null GroupInfo the group is loaded through
                                        // getGroupInfoById. A new composite is built only when
                                        // isGroupPortraitExist rejects the stored portrait;
                                        // otherwise IMKit's cache is refreshed with it.
                                        updateAndPostGroupInfo(groupId, null);
                                    }
                                }
                            }
                            break;

                        default:
                            break;
                    }
                    // Returns true for every message type this router recognises, including
                    // actions it ignores. Unrecognised types return false at the end.
                    return true;
                } else if (message.getContent() instanceof GroupNotifyMessage) {
                    GroupNotifyMessage msg = (GroupNotifyMessage) message.getContent();
                    RceLog.d(TAG, "rcv GroupNotifyMessage : " + message.getTargetId() + ", " + msg.getActionType());
                    switch (msg.getActionType()) {
                        case ACTION_CREATE:
                            // A newly created group only needs the favourite list refreshed here.
                            getFavGroupsFromServer(favGroupVersion, null);
                            break;

                        case ACTION_DISMISS: {
                            hangUpWhenQuitGroup();
                            // Observers run before any conversation or cache row is removed, so
                            // they can still read the group from the DB.
                            for (GroupActionObserver observer : observerList) {
                                observer.onDismissed(msg);
                            }
                            // History and the conversation are removed for every group type except
                            // CUSTOM. A CUSTOM group keeps them unless the current user is the one
                            // who dismissed it.
                            if (msg.getGroupType() != GroupInfo.GroupType.CUSTOM || CacheTask.getInstance().getUserId().equals(msg.getOperatorId())) {
                                // Both IM calls pass a null callback, so their outcome is not
                                // checked before the table deletes below run.
                                IMTask.IMKitApi.removeConversation(message.getConversationType(), message.getTargetId(), null);
                                IMTask.IMKitApi.clearMessages(message.getConversationType(), message.getTargetId(), null);
                            }
                            // Favourite and member rows go for every member of a dismissed group,
                            // not only for the one who dismissed it.
                            removeFavGroupFromDb(message.getTargetId());
                            clearGroupMemberFromDb(message.getTargetId());

                            String userId = RongIMClient.getInstance().getCurrentUserId();
                            String operatorId = msg.getOperatorId();

                            // Only the user who dismissed the group drops its t_group row here.
                            // Fav and member rows are removed for every member.
                            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(operatorId) && operatorId.equals(userId)) {
                                removeGroupFromDb(message.getTargetId());
                                // Recorded so that later getGroupInfoFromServer responses for this
                                // group are not saved again.
                                removedGroupIdArray.add(message.getTargetId());
                            }
                        }
                        break;
                        case ACTION_RENAME:
                            // The new name arrives as the notification's data field.
                            String groupName = msg.getData();
                            updateAndPostGroupName(message.getTargetId(), groupName);
                            break;
                        case ACTION_UPDATE_GROUP_MANAGER: {
                            // Refetches the group, rewrites manager_id and then posts the member
                            // list with the manager-change flag.
                            getGroupManagerFromServer(msg.getGroupId());
                        }
                        break;
                        case ACTION_NOTICE_DELETE: {
                            // Writes the text null into the notice column, which
                            // getGroupNoticeFromDb reads back as no notice.
                            clearGroupNoticeToDB(msg.getGroupId());
                        }
                        break;
                        case ACTION_MUTE_OPEN:
                        case ACTION_MUTE_CLOSE: {
                            // getGroupInfoByIdFromServer saves the fetched row before calling
                            // back, so subscribers of GroupMuteEvent already find the new is_mute
                            // value in t_group.
                            getGroupInfoByIdFromServer(message.getTargetId(), new Callback<GroupInfo>() {
                                @Override
                                public void onSuccess(GroupInfo groupInfo) {
                                    // A mute notification sent before the latest successful
                                    // connect (connectedTime, stamped in onConnectSuccess) posts
                                    // no GroupMuteEvent. The group info fetched above is still
                                    // written to the DB by getGroupInfoByIdFromServer.
                                    if (message.getSentTime() < connectedTime) {
                                        return;
                                    }
                                    EventBus.getDefault().post(new GroupMuteEvent(message.getTargetId(), msg, message.getSentTime()));
                                }

                                @Override
                                public void onFail(RceErrorCode code) {
                                    // Failure is only logged, and no GroupMuteEvent is posted.
                                    RceLog.e(TAG, "action : " + msg.getActionType() + " get group info failed");
                                }
                            });
                        }
                        break;
                        case ACTION_MUTE_ADD:
                        case ACTION_MUTE_REMOVE: {
                            // Mute add and remove are acted on only when the current user is the
                            // operator or one of the targets.
                            if (!msg.getOperatorId().equals(IMTask.IMKitApi.getCurrentUserId()) && !msg.getTargetUserIds().contains(IMTask.IMKitApi.getCurrentUserId())) {
                                break;
                            }
                            // Same refresh-then-post sequence as for the group-wide mute actions
                            // above.
                            getGroupInfoByIdFromServer(message.getTargetId(), new Callback<GroupInfo>() {
                                @Override
                                public void onSuccess(GroupInfo groupInfo) {
                                    // Same connectedTime cut-off as for ACTION_MUTE_OPEN and
                                    // ACTION_MUTE_CLOSE: only notifications sent after the latest
                                    // connect reach EventBus.
                                    if (message.getSentTime() < connectedTime) {
                                        return;
                                    }
                                    EventBus.getDefault().post(new GroupMuteEvent(message.getTargetId(), msg, message.getSentTime()));
                                }

                                @Override
                                public void onFail(RceErrorCode code) {
                                    RceLog.e(TAG, "action : " + msg.getActionType() + " get group info failed");
                                }
                            });
                        }
                        break;
                        default:
                            break;
                    }
                    return true;
                } else if (message.getContent() instanceof GroupMemberChangedNotifyMessage) {
                    final GroupMemberChangedNotifyMessage msg = (GroupMemberChangedNotifyMessage) message.getContent();
                    RceLog.d(TAG, "rcv GroupMemberChangedNotifyMessage : " + message.getTargetId() + ", " + msg.getActionType());

                    // Computed once and shared by every action below. It is true when the current
                    // user is among the notification's target ids.
                    boolean isSelfInvolved = msg.getTargetUserIds().contains(IMTask.IMKitApi.getCurrentUserId());

                    switch (msg.getActionType()) {
                        // When the current user is kicked, a GroupChatForbiddenWords event is
                        // posted and the favourite is dropped. Unlike a self quit, the
                        // conversation, its history and the t_group row are kept.
                        case ACTION_KICK: {
                            if (isSelfInvolved) {
                                EventBus.getDefault().post(new Event.GroupChatForbiddenWords());
                                hangUpWhenQuitGroup();
                                removeFavGroupFromDb(message.getTargetId());
                            }
                            // A rebuild happens only when a removed member is among the 9 newest
                            // cached rows; otherwise the group is refreshed from the server and an
                            // update event is posted.
                            if (containsIn9GroupMemberIds(message.getTargetId(), msg.getTargetUserIds())) {
                                // The removed rows are deleted synchronously before the
                                // asynchronous refresh starts, so later DB reads no longer find
                                // them.
                                removeGroupMemberFromDb(msg.getGroupId(), msg.getTargetUserIds());
                                updateAndPostGroupInfo(message.getTargetId(), null);
                            } else {
                                // The deprecated overload reads GROUP_INFO without the extra
                                // member page. It saves the group and its members only when the
                                // member list is non-empty.
                                getGroupInfoFromServer(message.getTargetId(), null, new SimpleResultCallback<GroupInfo>() {
                                    @Override
                                    public void onSuccessOnUiThread(GroupInfo groupInfo) {
                                        // The members posted come from the GROUP_INFO response
                                        // itself.
                                        EventBus.getDefault().post(new Event.GroupInfoUpdateEvent(groupInfo, groupInfo.getMembers()));
                                    }
                                });
                            }
                        }
                        break;
                        case ACTION_QUIT: {
                            // A self quit clears history, removes the conversation, resets the
                            // conversation mute to off and drops the t_group row. IMKit's
                            // notification status is set to NOTIFY only after the mute reset
                            // reports true.
                            if (isSelfInvolved) {
                                hangUpWhenQuitGroup();
                                // Keyed by the notification's group id, while the mute reset below
                                // uses the message's target id.
                                IMTask.IMKitApi.clearMessages(message.getConversationType(), msg.getGroupId(), null);
                                IMTask.IMKitApi.removeConversation(message.getConversationType(), msg.getGroupId(), null);
                                ConversationTask.getInstance().setConversationMuteStatus(
                                        message.getConversationType(),
                                        message.getTargetId(),
                                        false,
                                        new BooleanResultCallback() {
                                            @Override
                                            public void onTrueOnUiThread() {
                                                IMTask.IMKitApi.setConversationNotificationStatus(
                                                        message.getConversationType(),
                                                        message.getTargetId(),
                                                        Conversation.ConversationNotificationStatus.NOTIFY,
                                                        null
                                                );
                                            }
                                        }
                                );
                                // Only t_group is deleted here. Favourite and member rows of the
                                // group are left as they are.
                                removeGroupFromDb(msg.getGroupId());
                            } else {
                                // For another member's quit, the portrait is rebuilt only when the
                                // leaver was among the 9 newest cached rows. Otherwise the group
                                // info and up to 5000 members are refetched and posted.
                                if (containsIn9GroupMemberIds(message.getTargetId(), msg.getTargetUserIds())) {
                                    // updateAndPostGroupInfo only queues work on the work handler
                                    // and returns, so the member rows are deleted right after the
                                    // rebuild is queued.
                                    updateAndPostGroupInfo(message.getTargetId(), null);
                                    removeGroupMemberFromDb(msg.getGroupId(), msg.getTargetUserIds());
                                } else {
                                    // The group row is refreshed and saved first. Then up to 5000
                                    // members are fetched, and both go out in one update event.
                                    getGroupInfoByIdFromServer(message.getTargetId(), new SimpleResultCallback<GroupInfo>() {
                                        @Override
                                        public void onSuccessOnUiThread(final GroupInfo groupInfo) {
                                            // A first page shorter than 5000 also replaces the
                                            // cached membership, as getGroupMembersListFromServer
                                            // does for any short first page.
                                            getGroupMembersListFromServer(groupInfo.getId(), 1, 5000, new SimpleResultCallback<List<GroupMemberInfo>>() {
                                                @Override
                                                public void onSuccessOnUiThread(List<GroupMemberInfo> members) {
                                                    EventBus.getDefault().post(new Event.GroupInfoUpdateEvent(groupInfo, members));
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }
                        break;
                        case ACTION_INVITE:
                        case ACTION_JOIN: {
                            // Counts cached member rows, not the server's member_count. With fewer
                            // than 9 cached rows the portrait is rebuilt; otherwise only the group
                            // info is refreshed from the server and saved.
                            int memberCount = getGroupMemberCount(message.getTargetId());
                            if (memberCount < 9) {
                                updateAndPostGroupInfo(message.getTargetId(), null);
                            } else {
                                getGroupVersion(message.getTargetId());
                                Map<String, String> params = new HashMap<>();
                                // Saves the refreshed t_group row only. Member rows and the
                                // portrait are not touched in this branch.
                                getGroupInfoByIdFromServer(message.getTargetId(), null);
                            }
                        }
                        break;
                        default:
                            break;
                    }

                    return true;
                } else if (message.getContent() instanceof GroupCommandMessage) {
                    GroupCommandMessage msg = (GroupCommandMessage) message.getContent();

                    RceLog.d("receive GroupCommandMessage ", "action type:" + msg.getActionType().name());

                    switch (msg.getActionType()) {
                        // Rebuilds IMKit's group entry from the server, which has the new
                        // portrait.
                        case ACTION_UPDATE_PORTRAIT: {
                            updateAndPostGroupPortrait(message.getTargetId());
                            break;
                        }
                        case ACTION_OPEN_JOIN_PERMIT:
                        case ACTION_CLOSE_JOIN_PERMIT: {
                            // The refresh is saved to the DB; no event is posted.
                            getGroupInfoByIdFromServer(message.getTargetId(), null);
                            break;
                        }
                    }
                    return true;
                } else if (message.getContent() instanceof GroupNoticeMessage) {
                    GroupNoticeMessage msg = (GroupNoticeMessage) message.getContent();
                    switch (msg.getActionType()) {
                        case ACTION_PUBLISH:
                            // Refetches the notice. With no callback the new notice is only
                            // written to t_group.notice.
                            getGroupNotice(msg.getGroupId(), null);
                            // In the foreground no local notification is raised; the notice fetch
                            // above happens either way.
                            if (SystemUtils.isInBackground(context)) {
                                PushNotificationMessage pushMessage = new PushNotificationMessage();
                                // getIdentifier looks the name up at runtime and returns 0 when
                                // the app has no string resource named rce_group_notice.
                                // getString(0) then throws Resources.NotFoundException. The local
                                // notification is built only while the app is in the background.
                                String notice = context.getResources().getString(context.getResources().getIdentifier("rce_group_notice", "string", context.getPackageName()));
                                // The text reads: the mention prefix, the operator name, " : ",
                                // the notice label, " : ", then the notice content.
                                pushMessage.setPushContent(context.getString(io.rong.imkit.R.string.rc_message_content_mentioned) + msg.getOperatorName() + " : " + notice + " : " + msg.getContent());
                                // The IM conversation type is mapped to the push client's enum by
                                // its int value.
                                pushMessage.setConversationType(RongPushClient.ConversationType.setValue(message.getConversationType().getValue()));
                                pushMessage.setTargetId(message.getTargetId());
                                pushMessage.setSenderId(message.getSenderUserId());
                                pushMessage.setTargetUserName(msg.getGroupName());
                                pushMessage.setObjectName(message.getObjectName());
                                pushMessage.setPushFlag("false");
                                RongPushClient.sendNotification(context, pushMessage);
                            }
                            break;
                    }
                    return true;
                } else if (message.getContent() instanceof GroupJoinVerifyNotifyMessage) {
                    GroupJoinVerifyNotifyMessage msg = (GroupJoinVerifyNotifyMessage) message.getContent();
                    if (msg.getActionType() == GroupJoinVerifyNotifyMessage.GroupReceiverActionType.CLEAR_UNREAD) {
                        // The CLEAR_UNREAD notification itself is deleted from local storage once
                        // it is acted on.
                        int[] msgId = {message.getMessageId()};
                        IMTask.IMLibApi.deleteMessages(msgId, null);
                        // Posted right after the delete call, without waiting for the deletion to
                        // finish.
                        EventBus.getDefault().post(new Event.ClearApprovalUnreadCount());
                    }
                    return true;
                } else {
                    // false marks the message as not handled by this router.
                    return false;
                }
            }
        });

        RongIM.setGroupInfoProvider(new RongIM.GroupInfoProvider() {
            @Override
            public Group getGroupInfo(final String groupId) {
                // getGroupInfoById answers from a complete cached row when there is one. Otherwise
                // it fetches the group from the server and saves it.
                GroupTask.getInstance().getGroupInfoById(groupId, new Callback<GroupInfo>() {
                    @Override
                    public void onSuccess(final GroupInfo groupInfo) {
                        // A file URI whose file is gone, or a blank or non-http string, counts as
                        // missing and leads to a rebuild.
                        boolean groupPortraitExist = isGroupPortraitExist(groupInfo.getPortraitUrl());
                        RceLog.i(TAG, "groupInfoProvider: " + groupId + ",groupName: " + groupInfo.getName() + ", url = " + groupInfo.getPortraitUrl() + ", exist = " + groupPortraitExist);
                        if (!groupPortraitExist) {
                            // Fetches only as many members as one composite portrait uses: 9, from
                            // the DB or, when none are cached, from the server.
                            GroupTask.getInstance().getGroupMembersList(groupId, 1, GROUP_PORTRAIT_COMPOSITE_MAX_NUMBER, new SimpleResultCallback<List<GroupMemberInfo>>() {
                                @Override
                                public void onSuccessOnUiThread(List<GroupMemberInfo> members) {
                                    // With no members the group still gets its name in IMKit, with
                                    // an empty Uri as the portrait.
                                    if (members == null || members.size() == 0) {
                                        Group imGroup = new Group(groupId, groupInfo.getName(), Uri.parse(""));
                                        IMTask.IMKitApi.refreshGroupInfoCache(imGroup);
                                    } else {
                                        // Builds the composite from these members and posts a
                                        // GroupInfoUpdateEvent carrying them.
                                        replaceGroupPortrait(groupInfo, members);
                                    }
                                }
                            });
                        } else {
                            // An existing portrait is handed to IMKit unchanged, together with the
                            // cached name.
                            Group imGroup = new Group(groupId, groupInfo.getName(), Uri.parse(groupInfo.getPortraitUrl()));
                            IMTask.IMKitApi.refreshGroupInfoCache(imGroup);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode code) {
                        // On failure IMKit receives nothing for this group.
                        RceLog.e(TAG, "GroupInfoProvider : " + code);
                    }
                });
                // Returns null at once. IMKit receives the group through refreshGroupInfoCache
                // when the callbacks finish, and a group with no portrait and no members is cached
                // with an empty Uri.
                return null;
            }
        }, true);
        RongIM.setGroupUserInfoProvider(new RongIM.GroupUserInfoProvider() {
            @Override
            public GroupUserInfo getGroupUserInfo(final String groupId, final String userId) {
                // Both ids are required, and IMKit gets no answer for an empty one.
                if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(userId)) {
                    RceLog.e(TAG, "groupId or userId can't be null");
                    return null;
                }
                RceLog.i(TAG, "getGroupUserInfo: " + groupId + ", user = " + userId);
                // Read synchronously on the provider's calling thread before the staff lookup
                // starts, and never null.
                final GroupMemberInfo groupMemberInfo = getGroupMemberFromDb(groupId, userId);
                // Only the success path of the staff lookup refreshes IMKit's cache; the name is
                // decided there.
                UserTask.getInstance().getStaffInfo(userId, new SimpleResultCallback<StaffInfo>() {
                    @Override
                    public void onSuccessOnUiThread(StaffInfo staffInfo) {
                        String name;
                        // Name priority is staff alias, then group nickname, then staff name, then
                        // user id. groupMemberInfo is never null here, because
                        // getGroupMemberFromDb returns an empty object when nothing is cached.
                        if (!TextUtils.isEmpty(staffInfo.getAlias())) {
                            name = staffInfo.getAlias();
                        } else if (!TextUtils.isEmpty(groupMemberInfo.getNickName())) {
                            name = groupMemberInfo.getNickName();
                        } else if (!TextUtils.isEmpty(staffInfo.getName())) {
                            name = staffInfo.getName();
                        } else {
                            name = staffInfo.getUserId();
                        }
                        // For example, an empty alias, nickname "nick" and staff name "name" give
                        // "nick"; with an alias "al" the result is "al" whatever the nickname.
                        GroupUserInfo groupUserInfo = new GroupUserInfo(groupId, userId, name);
                        IMTask.IMKitApi.refreshGroupUserInfoCache(groupUserInfo);
                    }
                });
                // Returns null at once. IMKit is answered later through refreshGroupUserInfoCache.
                return null;
            }
        }, true);
    }

    /**
     * synchronized covers only starting the rebuild; the portrait is assembled and reported
     * asynchronously. The old file is deleted first, so isGroupPortraitExist reports it missing
     * until the new file is written.
     */
    private synchronized void replaceGroupPortrait(final GroupInfo groupInfo) {
        PortraitUtils.deleteGroupPortrait(groupInfo.getId());
        // Builds from groupInfo's own member list. A null or empty list fails with
        // GROUP_MEMBER_NOT_FOUND, and nothing is posted.
        generateAndRefreshGroupPortrait(groupInfo, new SimpleResultCallback<Uri>() {
            @Override
            public void onSuccessOnUiThread(Uri uri) {
                // The in-memory copy gets the new file URI, so the posted event carries it.
                groupInfo.setPortraitUrl(uri.toString());
                // The event's member list is read again through getGroupMembersList, from the
                // cache when it has rows for page 1.
                getGroupMembersList(groupInfo.getId(), 1, 5000, new SimpleResultCallback<List<GroupMemberInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<GroupMemberInfo> members) {
                        EventBus.getDefault().post(new Event.GroupInfoUpdateEvent(groupInfo, members));
                    }
                });
            }

            @Override
            public void onFailOnUiThread(RceErrorCode code) {
                super.onFailOnUiThread(code);
            }
        });
    }

    /**
     * Same as the single-argument form, but it builds from the given members and posts them with
     * the update event rather than fetching the list again.
     */
    private synchronized void replaceGroupPortrait(final GroupInfo groupInfo, final List<GroupMemberInfo> groupMemberInfoList) {
        RceLog.d(TAG, "replaceGroupPortrait :" + groupInfo.getId());
        PortraitUtils.deleteGroupPortrait(groupInfo.getId());
        // generateAndRefreshGroupPortrait reverses the given list in place, so the event below
        // carries the members in reversed order.
        generateAndRefreshGroupPortrait(groupInfo.getId(), groupInfo.getName(), groupMemberInfoList, new SimpleResultCallback<Uri>() {
            @Override
            public void onSuccessOnUiThread(Uri uri) {
                groupInfo.setPortraitUrl(uri.toString());
                EventBus.getDefault().post(new Event.GroupInfoUpdateEvent(groupInfo, groupMemberInfoList));
            }

            @Override
            public void onFailOnUiThread(RceErrorCode code) {
                super.onFailOnUiThread(code);
            }
        });
    }

    /**
     * The DB name is updated first. When a portrait already exists, only IMKit's cached name is
     * refreshed; otherwise the portrait is rebuilt from the renamed in-memory copy.
     * GroupUpdateNameEvent is posted in both cases.
     */
    private void updateAndPostGroupName(String groupId, final String groupName) {
        // Read before the rename so the current portrait can be checked.
        GroupInfo groupInfo = getGroupInfoFromDb(groupId);
        // The stored name is changed even when the group is not cached; the UPDATE then matches no
        // row.
        updateGroupName(groupId, groupName);
        // When a portrait exists, only the name held in IMKit's cache needs changing.
        if (groupInfo != null && isGroupPortraitExist(groupInfo.getPortraitUrl())) {
            Group imGroup = new Group(groupId, groupName, Uri.parse(groupInfo.getPortraitUrl()));
            IMTask.IMKitApi.refreshGroupInfoCache(imGroup);
        } else {
            if (groupInfo != null) {
                groupInfo.setName(groupName);
            }
            // With groupInfo null the group is loaded anew. Otherwise the renamed copy is used,
            // and work happens only if its portrait is missing.
            updateAndPostGroupInfo(groupId, groupInfo);
        }
        RceLog.i(TAG, "GroupTask-updateAndPostGroupName-postNameChangeEvent:" + groupName);
        EventBus.getDefault().post(new Event.GroupUpdateNameEvent(groupName));
    }

    /**
     * Fetches the group from the server, which saves it, then gives IMKit the server's portrait
     * URL and name. A failure is only logged.
     */
    public void updateAndPostGroupPortrait(final String groupId) {
        RceLog.d(" updateAndPostGroupPortrait ", "group value:" + groupId);
        getGroupInfoByIdFromServer(groupId, new Callback<GroupInfo>() {
            @Override
            public void onSuccess(GroupInfo value) {
                Group imGroup = new Group(groupId, value.getName(), Uri.parse(value.getPortraitUrl()));
                IMTask.IMKitApi.refreshGroupInfoCache(imGroup);
                RceLog.d(" updateAndPostGroupPortrait success", "group value:" + value.toString());
            }

            @Override
            public void onFail(RceErrorCode code) {
                RceLog.e(TAG, "updateGroupPortrait " + code);
                RceLog.d(" updateAndPostGroupPortrait failed", "value:" + code);
            }
        });
    }

    /**
     * Runs on ACTION_UPDATE_GROUP_MANAGER, after the server has changed the manager.
     */
    private void getGroupManagerFromServer(final String groupId) {

        getGroupInfoByIdFromServer(groupId, new Callback<GroupInfo>() {
            @Override
            public void onSuccess(final GroupInfo groupInfo) {
                // manager_id is written after the fetch above has already saved the whole row.
                updateGroupManagerToDb(groupInfo.getId(), groupInfo.getManagerId());
                // Up to 5000 members go with the event. A shorter first page also replaces the
                // cached membership.
                getGroupMembersListFromServer(groupInfo.getId(), 1, 5000, new SimpleResultCallback<List<GroupMemberInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<GroupMemberInfo> members) {
                        // The extra true is passed with this update event only, the one that
                        // follows a manager change.
                        EventBus.getDefault().post(new Event.GroupInfoUpdateEvent(groupInfo, members, true));
                    }
                });
            }

            @Override
            public void onFail(RceErrorCode code) {
                RceLog.e(TAG, "getGroupManagerFromServer " + code);
            }
        });
    }

    /**
     * Shorthand for the base method with no message.
     */
    private void updateAndPostGroupInfo(final String groupId, GroupInfo groupInfo) {
        updateAndPostGroupInfoBase(groupId, null, groupInfo);

    }

    /**
     * With groupInfo null, the info is loaded from the cache or the server, and IMKit is refreshed
     * either way. With groupInfo given, work happens only when its portrait is missing.
     */
    private void updateAndPostGroupInfoBase(final String groupId, Message message, final GroupInfo groupInfo) {
        if (groupInfo == null) {
            getGroupInfoById(groupId, new SimpleResultCallback<GroupInfo>() {
                @Override
                public void onSuccessOnUiThread(final GroupInfo groupInfo) {
                    if (!isGroupPortraitExist(groupInfo.getPortraitUrl())) {
                        // Asks for 10 members. After generateAndRefreshGroupPortrait reverses
                        // them, members 10 down to 2 form the 9 tiles.
                        getGroupMembersListFromServer(groupInfo.getId(), 1, 10, new SimpleResultCallback<List<GroupMemberInfo>>() {
                            @Override
                            public void onSuccessOnUiThread(List<GroupMemberInfo> members) {
                                // replaceGroupPortrait posts a GroupInfoUpdateEvent with these
                                // members after the new file has been written.
                                replaceGroupPortrait(groupInfo, members);
                            }
                        });
                    } else {
                        // An existing portrait is given to IMKit with the name just loaded.
                        Group imGroup = new Group(groupId, groupInfo.getName(), Uri.parse(groupInfo.getPortraitUrl()));
                        IMTask.IMKitApi.refreshGroupInfoCache(imGroup);
                    }
                }
            });
        } else {
            // A given GroupInfo whose portrait exists causes no IMKit refresh and no event.
            if (!isGroupPortraitExist(groupInfo.getPortraitUrl())) {
                getGroupMembersListFromServer(groupInfo.getId(), 1, 10, new SimpleResultCallback<List<GroupMemberInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<GroupMemberInfo> members) {
                        replaceGroupPortrait(groupInfo, members);
                    }
                });
            }
        }
    }

    @Override
    public int onSyncDataCount(UserType userType) {
        // This task reports exactly one result per sync. Each path through onPrepareSyncData calls
        // handleSyncResult once: missing DB, favourite fetch success, or favourite fetch failure.
        return 1;
    }

    /**
     * Runs at each sync. It reads the stored favourite version, refreshes favourites and their
     * groups, and refreshes every cached group.
     */
    @Override
    public void onPrepareSyncData(UserType userType, final SyncDataResultCallback callback) {

        // Without a DB the sync still gets its one result, reported as UNKNOWN with version 0.
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "onPrepareSyncData db is not init");
            taskDispatcher.handleSyncResult(callback, GroupTask.this, 0, RceErrorCode.UNKNOWN);
            return;
        }

        // favGroupVersion is assigned only here. The Fav_Group_Updated and ACTION_CREATE refetches
        // send the version read at the last sync, while the newer version from the server goes
        // only to VersionHelper.
        curUserType = userType;

        // get fav groups
        favGroupVersion = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.FAV_GROUP);
        // Sends the stored version as a query parameter. getFavGroupsFromServer stores the
        // server's newer version when data comes back.
        getFavGroupsFromServer(favGroupVersion, new Callback<List<FavGroupInfo>>() {
            @Override
            public void onSuccess(List<FavGroupInfo> value) {
                // A null list still counts as a successful sync.
                if (value != null) {
                    RceLog.d(TAG, "getFavGroups : favGroupSize = " + value.size());

                    for (final FavGroupInfo info : value) {
                        // Each favourite's group info is fetched only to fill t_group; the sync
                        // result does not wait for these requests.
                        GroupTask.this.getGroupInfoByIdFromServer(info.getId(), null);
                    }
                }
                // Reports the version read before the request, not the one the server just
                // returned.
                taskDispatcher.handleSyncResult(callback, GroupTask.this, favGroupVersion, RceErrorCode.SUCCESS);
            }

            @Override
            public void onFail(RceErrorCode code) {
                RceLog.w(TAG, "FavGroups : " + code);
                // A failed favourite fetch fails the whole group sync with the server's code.
                taskDispatcher.handleSyncResult(callback, GroupTask.this, favGroupVersion, code);
            }
        });

        // Starts one request per cached group right away, without waiting for the favourite sync.
        // These requests do not affect the sync result.
        syncLocalGroupInfo();
    }

    /**
     * Creates a CUSTOM group with the given members. The caller gets the new id as soon as the
     * server answers, while the group row is fetched and saved separately.
     */
    public void createGroup(String name, String portraitUrl, List<String> staffIds, final SimpleResultCallback<String> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("portrait_url", portraitUrl);
        params.put("member_ids", staffIds);
        // Sends CUSTOM's ordinal, the same encoding t_group.type uses. Reordering GroupType
        // changes the value sent.
        params.put("type", GroupInfo.GroupType.CUSTOM.ordinal());

        taskDispatcher.getHttpClientHelper().post(GROUP_CREATE, params, new HttpClientHelper.Callback<CreateGroupResultInfo>() {

            @Override
            public void onSuccess(final CreateGroupResultInfo value) {
                String groupId = value.getId();
                // Saves the new group's row with a null callback. It may not be cached yet when
                // the caller's onSuccess runs.
                getGroupInfoByIdFromServer(groupId, null);
                if (callback != null) {
                    callback.onSuccess(groupId);
                }
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    /**
     * Deletes the group on the server. On success the caller is told first, then the favourite and
     * t_group rows go. Member rows for the group stay in t_group_member.
     */
    public void deleteGroup(final String groupId, final BooleanResultCallback callback) {
        String path = String.format(GROUP_DELETE, groupId);
        taskDispatcher.getHttpClientHelper().delete(path, new HttpClientHelper.Callback<GsonBaseInfo>() {

            @Override
            public void onSuccess(GsonBaseInfo value) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                removeFavGroupFromDb(groupId);
                removeGroupFromDb(groupId);
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    /**
     * Quits the group on the server, then drops the local favourite and t_group rows, as
     * deleteGroup does.
     */
    public void quitGroup(final String groupId, final BooleanResultCallback callback) {
        final String path = String.format(GROUP_QUIT, groupId);
        taskDispatcher.getHttpClientHelper().post(path, new HttpClientHelper.Callback<GsonBaseInfo>() {

            @Override
            public void onSuccess(GsonBaseInfo value) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                removeFavGroupFromDb(groupId);
                removeGroupFromDb(groupId);
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    @Deprecated
    public void getGroupInfo(final String groupId, final Callback<GroupInfo> callback) {
        // The DB read happens on the work handler, and the server fallback is started from there
        // too.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                GroupInfo groupInfo = getGroupInfoFromDb(groupId);
                RceLog.i(TAG, "groupInfoProvider: getGroupInfo:" + groupId + ", dbIsNull " + (groupInfo == null));
                // The cached row is used when its name is non-empty and its cached member list is
                // either null or exactly member_count long. Otherwise the info is fetched from the
                // server.
                boolean illegalData = groupInfo != null && (groupInfo == null || groupInfo.getMembers() == null || groupInfo.getMembers().size() == groupInfo.getMemberCnt())
                        && (groupInfo == null || !TextUtils.isEmpty(groupInfo.getName()));
                if (illegalData) {
                    if (callback != null) {
                        callback.onSuccess(groupInfo);
                        RceLog.i(TAG, "groupInfoProvider: getGroupInfo:" + groupId + ", data:" + groupInfo.toString());
                    }
                } else {
                    getGroupInfoByIdFromServer(groupId, callback);
                }
            }
        });
    }

    /**
     * The cache check runs on the work handler, so the caller's thread does not wait on the DB
     * read.
     */
    public void getGroupInfoById(final String groupId, final Callback<GroupInfo> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                GroupInfo groupInfo = getGroupInfoFromDb(groupId);
                RceLog.i(TAG, "groupInfoProvider: getGroupInfoById:" + groupId + ", dbIsNull " + (groupInfo == null));
                // The cached row is answered only when its name and portrait url are non-empty and
                // member_count is non-zero. In every other case the server result, which
                // getGroupInfoByIdFromServer also saves, is answered. The check runs on the work
                // handler, so the callback fires on that thread or the HTTP callback's thread.
                boolean illegalData = groupInfo != null
                        && (groupInfo == null || !TextUtils.isEmpty(groupInfo.getName()))
                        && (groupInfo == null || !TextUtils.isEmpty(groupInfo.getPortraitUrl()))
                        && (groupInfo == null || groupInfo.getMemberCnt() != 0);
                if (illegalData) {
                    if (callback != null) {
                        callback.onSuccess(groupInfo);
                        RceLog.i(TAG, "groupInfoProvider: getGroupInfo:" + groupId + ", data:" + groupInfo.toString());
                    }
                } else {
                    getGroupInfoByIdFromServer(groupId, callback);
                }
            }
        });
    }

    /**
     * A null page from the DB, meaning no cached rows on that page, is fetched from the server
     * with the same paging.
     */
    public void getGroupMembersList(final String groupId, final int pageNum, final int pageSize, final Callback<List<GroupMemberInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // The page is read with the same 1-based numbering the server call uses.
                List<GroupMemberInfo> list = getGroupMembersFromDb(groupId, pageNum, pageSize);
                RceLog.i(TAG, "groupMemberInfoListProvider: getGroupMembersList:" + groupId);
                if (list == null) {
                    // The fallback passes the caller's paging on unchanged, so a short first page
                    // also replaces the cached membership.
                    getGroupMembersListFromServer(groupId, pageNum, pageSize, callback);
                } else {
                    if (callback != null) {
                        callback.onSuccess(list);
                        RceLog.i(TAG, "groupMemberInfoListProvider: getGroupMembersList:" + groupId);
                    }
                }
            }
        });
    }

    /**
     * Counts cached rows only; returns 0 when the DB is missing.
     */
    private int getGroupMemberCount(String groupId) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getGroupMemberCount db is not init");
            return 0;
        }
        // count(*) always returns exactly one row, so moveToFirst succeeds. A group with no rows
        // reads 0.
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery("select count(*) as m_count from t_group_member where group_id = ?", new String[]{groupId});
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("m_count"));
        }
        cursor.close();
        return count;
    }

    /**
     * Decides whether a member change touches the composite portrait. It returns true as soon as
     * one id of targetUserIds is among the group's 9 newest cached rows. A missing DB or a group
     * with no cached members gives false.
     */
    private boolean containsIn9GroupMemberIds(String gid, List<String> targetUserIds) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "containsIn9GroupMemberIds db is not init");
            return false;
        }
        // Checks only the 9 rows with the highest _id, the most recently inserted ones. That is
        // the same count GROUP_PORTRAIT_COMPOSITE_MAX_NUMBER allows in a composite portrait. The
        // pick is by _id, not by the create_dt order the member queries use, so these 9 can differ
        // from the first page getGroupMembersFromDb returns.
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery("select staff_id from t_group_member where group_id = ? order by _id desc limit 9", new String[]{gid});
        List<String> staffIdList = new ArrayList<>();
        while (cursor.moveToNext()) {
            // All 9 ids are collected before any is compared. Ids are matched with List.contains,
            // that is, by string equality.
            staffIdList.add(cursor.getString(cursor.getColumnIndex("staff_id")));
        }
        boolean result = false;
        for (String staffId : staffIdList) {
            if (targetUserIds.contains(staffId)) {
                result = true;
                break;
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Reads the join-request status of one group from the server. Nothing is cached.
     */
    public void getGroupJoinStatus(String groupId, final Callback<List<GroupJoinStatusInfo>> callback) {
        String path = String.format(GROUP_JOIN_STATUS, groupId);
        taskDispatcher.getHttpClientHelper().get(path, new HttpClientHelper.Callback<List<GroupJoinStatusInfo>>() {
            @Override
            public void onSuccess(List<GroupJoinStatusInfo> result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    /**
     * Deprecated chain: this overload and getGroupInfoFromServerWithMembers both end in the
     * four-argument form with withMembers false.
     */
    @Deprecated
    public void getGroupInfoFromServer(String groupId, Map<String, String> params, Callback<GroupInfo> callback) {
        getGroupInfoFromServerWithMembers(groupId, params, callback);
    }

    @Deprecated
    public void getGroupInfoFromServerWithMembers(final String groupId, Map<String, String> params, final Callback<GroupInfo> callback) {
        getGroupInfoFromServer(groupId, params, false, callback);
    }

    /**
     * params may be null. syncLocalGroupInfo passes the cached version there.
     */
    public void getGroupInfoFromServer(final String groupId, Map<String, String> params, boolean withMembers, final Callback<GroupInfo> callback) {
        String path = String.format(GROUP_INFO, groupId);
        taskDispatcher.getHttpClientHelper().get(path, params, new HttpClientHelper.Callback<GroupInfo>() {
            @Override
            public void onSuccess(final GroupInfo value) {
                RceLog.i(TAG, "groupInfoProvider: getGroupInfoFromServer:" + groupId + ", data:" + value.toString());
                List<GroupMemberInfo> members = value.getMembers();
                // removedGroupIdArray holds the groups this user dismissed. A response that
                // arrives after the dismiss is not written back, so the deleted t_group row is not
                // recreated. Entries are only ever added in this class. A response with an empty
                // member list is not saved either.
                if (!removedGroupIdArray.contains(value.getId())) {
                    if (members.size() > 0) {
                        // Order: the t_group row, then t_staff rows for members not yet known,
                        // then the group's membership, which replaces all earlier member rows.
                        saveGroupInfoToDb(value);
                        saveMemberListToDb(value.getMembers());
                        saveGroupMemberListToDb(value.getId(), value.getMembers());
                    }
                }

                if (withMembers) {
                    // With withMembers, the first 10 members from GROUP_MEMBER_LIST replace
                    // value's members before the callback.
                    getGroupMembersFromServer(groupId, 1, 10, new Callback<List<GroupMemberInfo>>() {
                        @Override
                        public void onSuccess(final List<GroupMemberInfo> members) {
                            // Only staff rows are added for this page. Membership is rewritten
                            // from the GROUP_INFO list, because value's members are replaced only
                            // after that.
                            saveMemberListToDb(members);
                            saveGroupMemberListToDb(value.getId(), value.getMembers());
                            value.setMembers(members);
                            if (callback != null) {
                                callback.onSuccess(value);
                            }
                        }

                        @Override
                        public void onFail(RceErrorCode code) {
                            if (callback != null) {
                                callback.onFail(code);
                            }
                        }
                    });
                } else {
                    // Without withMembers the caller gets value with the GROUP_INFO member list.
                    if (callback != null) {
                        callback.onSuccess(value);
                    }
                }
            }

            @Override
            public void onFail(RceErrorCode code) {
                RceLog.i(TAG, "groupInfoProvider: getGroupInfoFromServer onFail:" + groupId + ", error:" + code);
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    /**
     * With a null callback nothing is queued. Otherwise the rows, each with its cached members,
     * are read on the work handler.
     */
    public void getGroupInfosFromDb(final List<String> groupIds, final Callback<List<GroupInfo>> callback) {
        if (callback != null) {
            taskDispatcher.getWorkHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(getGroupInfosFromDb(groupIds, true));
                }
            });
        }
    }

    /**
     * The same read without member lists, which saves one member query per group.
     */
    public void getGroupBaseInfosFromDb(final List<String> groupIds, final Callback<List<GroupInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(getGroupInfosFromDb(groupIds, false));
                }
            }
        });
    }

    private void syncLocalGroupInfo() {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "syncLocalGroupInfo db is not init");
            return;
        }
        // The map is keyed by uid, so one request is made per cached group.
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery("select uid, version from t_group", null);
        Map<String, Integer> groupMap = new HashMap<>();

        while (cursor.moveToNext()) {
            // A uid seen twice keeps the last version read, because the map is keyed by uid.
            groupMap.put(cursor.getString(cursor.getColumnIndex("uid")), cursor.getInt(cursor.getColumnIndex("version")));
        }
        cursor.close();

        List<String> groupIds = new ArrayList<>(groupMap.keySet());
        for (String groupId : groupIds) {
            Map<String, String> params = new HashMap<>();
            // The version is sent as decimal text; 7 becomes "7".
            String val = "" + groupMap.get(groupId);
            params.put("version", val);
            RceLog.d(TAG, "syncLocalGroupInfo : " + groupId + ", " + val);
            // Null callback: a changed group is saved by getGroupInfoFromServer, and nothing else
            // happens.
            getGroupInfoFromServer(groupId, params, null);
        }
    }

    /**
     * Returns 0 when the group is not cached or the DB is missing.
     */
    public int getGroupVersion(String groupId) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getGroupVersion db is not init");
            return 0;
        }
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery("select version from t_group where uid = ?", new String[]{groupId});
        int groupVersion = 0;
        if (cursor.moveToFirst()) {
            groupVersion = cursor.getInt(cursor.getColumnIndex("version"));
        }
        cursor.close();
        return groupVersion;
    }

    /**
     * Returns null when the group is not cached or the DB is missing.
     */
    public GroupInfo getGroupInfoFromDb(String groupId) {
        // Goes through the multi-id query with members, so one lookup costs one group query plus
        // one member query.
        List<String> ids = new ArrayList<>();
        ids.add(groupId);
        List<GroupInfo> list = getGroupInfosFromDb(ids, true);
        if (list != null && !list.isEmpty()) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Rows come back in the DB's order, not the order of groupIds. Ids with no row are skipped,
     * and a repeated id yields one entry.
     */
    private List<GroupInfo> getGroupInfosFromDb(List<String> groupIds, boolean withMembers) {
        List<GroupInfo> groups = new ArrayList<>();

        if (groupIds != null && !groupIds.isEmpty()) {
            if (taskDispatcher.getDbHelper() == null) {
                RceLog.e(TAG, "getGroupInfosFromDb db is not init");
                return groups;
            }
            // The writable handle is used even though only a read follows.
            SQLiteDatabase writableDatabase = taskDispatcher.getDbHelper().getWritableDatabase();
            String groupIdsSelect = "(";
            for (int i = 0; i < groupIds.size(); i++) {
                if (i > 0) {
                    // A comma goes before every id but the first, so ["g1", "g2"] builds
                    // ('g1','g2').
                    groupIdsSelect += ",";
                }
                // Ids are inlined as quoted SQL literals with single quotes doubled, so "o'b"
                // becomes 'o''b'. A null or empty id list returns an empty list without touching
                // the DB.
                groupIdsSelect += "'" + String.valueOf(groupIds.get(i)).replace("'", "''") + "'";
            }
            groupIdsSelect += ")";

            // The notice column is read as raw text. getGroupNoticeFromDb is the reader that
            // parses it as JSON.
            Cursor c = writableDatabase.rawQuery("SELECT `uid`, `name`, `portrait_url`, `type`,`depart_id`, `manager_id`, `creator_id`,`company_id`, `notice`, `member_count`, `max_count`, `is_mute`, `is_verify`, `group_status`, `permission_invite_member`, `permission_publish_notice` " +
                    "FROM t_group " +
                    "WHERE `uid` in " + groupIdsSelect, null);

            while (c.moveToNext()) {
                GroupInfo groupInfo = new GroupInfo();
                groupInfo.setId(c.getString(c.getColumnIndex("uid")));
                groupInfo.setName(c.getString(c.getColumnIndex("name")));
                groupInfo.setPortraitUrl(c.getString(c.getColumnIndex("portrait_url")));
                // type holds the GroupType ordinal written by saveGroupInfoToDb. Reordering
                // GroupType changes the meaning of rows already stored.
                groupInfo.setType(GroupInfo.GroupType.valueOf(c.getInt(c.getColumnIndex("type"))));
                groupInfo.setDepartId(c.getString(c.getColumnIndex("depart_id")));
                groupInfo.setManagerId(c.getString(c.getColumnIndex("manager_id")));
                groupInfo.setCreatorId(c.getString(c.getColumnIndex("creator_id")));
                groupInfo.setOrganizationId(c.getString(c.getColumnIndex("company_id")));
                groupInfo.setNotice(c.getString(c.getColumnIndex("notice")));
                groupInfo.setMemberCnt(c.getInt(c.getColumnIndex("member_count")));
                groupInfo.setMaxCnt(c.getInt(c.getColumnIndex("max_count")));
                // Each status column is decoded by its enum's valueOf(int), which falls back to a
                // default for a value it does not know.
                groupInfo.setGroupMuteStatus(GroupMuteStatus.valueOf(c.getInt(c.getColumnIndex("is_mute"))));
                groupInfo.setJoinVerify(GroupJoinVerify.valueOf(c.getInt(c.getColumnIndex("is_verify"))));
                groupInfo.setGroupStatus(GroupStatus.valueOf(c.getInt(c.getColumnIndex("group_status"))));
                groupInfo.setPermissionLevelForInviteMember(c.getInt(c.getColumnIndex("permission_invite_member")));
                groupInfo.setPermissionLevelForPublishNotice(c.getInt(c.getColumnIndex("permission_publish_notice")));
                if (withMembers) {
                    // One extra member query per group found.
                    groupInfo.setMembers(getGroupMembersFromDb(groupInfo.getId()));
                }
                groups.add(groupInfo);
            }

            c.close();
        }

        return groups;
    }

    /**
     * Writes the full row in its own transaction. Several HTTP success paths call it, and the last
     * response saved is what the row holds.
     */
    private void saveGroupInfoToDb(GroupInfo groupInfo) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "saveGroupInfoToDb db is not init");
            return;
        }
        SQLiteDatabase writableDatabase = taskDispatcher.getDbHelper().getWritableDatabase();
        // Replaces the whole row, and the pinyin columns used by search are derived from the name
        // here. updateGroupName later changes only the name column and leaves the pinyin columns
        // from the last full save.
        writableDatabase.beginTransaction();
        // Twenty placeholders, bound in the order of the column list. Adding a column means
        // shifting every bind index after it.
        SQLiteStatement groupStatementInsert = writableDatabase
                .compileStatement("INSERT OR REPLACE INTO t_group(uid, name, portrait_url, type, depart_id, manager_id, creator_id, notice, notice_update_dt, member_count, max_count, company_id, version, pinyin_initial, pinyin_full, is_mute, is_verify, group_status, permission_invite_member, permission_publish_notice) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,? , ?, ?, ?)");
        groupStatementInsert.bindString(1, groupInfo.getId());
        groupStatementInsert.bindString(2, groupInfo.getName());
        groupStatementInsert.bindString(3, groupInfo.getPortraitUrl());
        // Stores the enum ordinal. createGroup sends the same encoding to the server, and the
        // readers decode it with GroupType.valueOf(int).
        groupStatementInsert.bindLong(4, groupInfo.getType().ordinal());
        groupStatementInsert.bindString(5, groupInfo.getDepartId());
        groupStatementInsert.bindString(6, groupInfo.getManagerId());
        groupStatementInsert.bindString(7, groupInfo.getCreatorId());
        groupStatementInsert.bindString(8, groupInfo.getNotice());
        groupStatementInsert.bindLong(9, groupInfo.getNoticeUpdateDt());
        groupStatementInsert.bindLong(10, groupInfo.getMemberCnt());
        groupStatementInsert.bindLong(11, groupInfo.getMaxCnt());
        groupStatementInsert.bindString(12, groupInfo.getOrganizationId());
        // The server's version is kept here. syncLocalGroupInfo sends it back at the next sync.
        groupStatementInsert.bindLong(13, groupInfo.getVersion());
        // The name's pinyin initials and full pinyin feed the LIKE searches on pinyin_initial and
        // pinyin_full.
        groupStatementInsert.bindString(14, SearchUtils.initialSearchableString(groupInfo.getName()));
        groupStatementInsert.bindString(15, SearchUtils.fullSearchableString(groupInfo.getName()));
        // Status enums are stored by their getValue numbers, not by ordinal: MUTE_ON as 1,
        // VERIFY_ON as 1, DISMISS as 2.
        groupStatementInsert.bindLong(16, groupInfo.getGroupMuteStatus().getValue());
        groupStatementInsert.bindLong(17, groupInfo.getJoinVerify().getValue());
        groupStatementInsert.bindLong(18, groupInfo.getGroupStatus().getValue());
        groupStatementInsert.bindLong(19, groupInfo.getPermissionLevelForInviteMember());
        groupStatementInsert.bindLong(20, groupInfo.getPermissionLevelForPublishNotice());
        groupStatementInsert.executeInsert();
        groupStatementInsert.close();
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    /**
     * DB write used after a successful server update. It stores the server's version with the URL,
     * while updateLocalGroupPortrait leaves the version alone.
     */
    private void updateGroupPortrait(String id, String portrait, int version) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "updateGroupPortrait db is not init");
            return;
        }
        SQLiteDatabase writableDatabase = taskDispatcher.getDbHelper().getWritableDatabase();
        writableDatabase.beginTransaction();
        String query = "UPDATE t_group SET portrait_url = ?, version = ?  where uid = ? ";
        SQLiteStatement statement = writableDatabase.compileStatement(query);
        statement.bindString(1, portrait);
        statement.bindLong(2, version);
        statement.bindString(3, id);
        statement.executeUpdateDelete();
        statement.close();
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    /**
     * DB write used by the public rename after the server accepts it, and by the ACTION_RENAME
     * handler.
     */
    private void updateGroupName(String groupId, String groupName) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "updateGroupName db is not init");
            return;
        }
        SQLiteDatabase writableDatabase = taskDispatcher.getDbHelper().getWritableDatabase();
        writableDatabase.beginTransaction();
        // Only name is written. pinyin_initial and pinyin_full keep the values from the last
        // saveGroupInfoToDb, so name search keeps matching the previous name until the next full
        // save.
        String query = "UPDATE t_group SET name = ?  where uid = ? ";
        SQLiteStatement statement = writableDatabase.compileStatement(query);
        statement.bindString(1, groupName);
        statement.bindString(2, groupId);
        statement.executeUpdateDelete();
        statement.close();
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    /**
     * Local write only; setAllMembersMuteStatus calls it after the server accepts the change.
     */
    public void updateGroupMuteStatus(String groupId, GroupMuteStatus muteStatus) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "updateGroupMuteStatus db is not init");
            return;
        }
        SQLiteDatabase writableDatabase = taskDispatcher.getDbHelper().getWritableDatabase();
        writableDatabase.beginTransaction();
        String query = "UPDATE t_group SET is_mute = ?  where uid = ? ";
        SQLiteStatement statement = writableDatabase.compileStatement(query);
        statement.bindLong(1, muteStatus.getValue());
        statement.bindString(2, groupId);
        statement.executeUpdateDelete();
        statement.close();
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    /**
     * Writes the current user's in-group alias into galias, the column that the member queries
     * read as the nickname.
     */
    private void updateGroupAlias(String groupAlias, String groupId, String userId) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "updateGroupAlias db is not init");
            return;
        }
        SQLiteDatabase writableDatabase = taskDispatcher.getDbHelper().getWritableDatabase();
        writableDatabase.beginTransaction();
        String query = "UPDATE t_group_member SET galias = ?  where group_id = ? and staff_id = ?";
        SQLiteStatement statement = writableDatabase.compileStatement(query);
        statement.bindString(1, groupAlias);
        statement.bindString(2, groupId);
        statement.bindString(3, userId);
        statement.executeUpdateDelete();
        statement.close();
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    /**
     * Stores a join-verification value in is_verify by its getValue number.
     */
    private void updateGroupJoinValidation(String groupId, GroupJoinVerify joinVerify) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "updateGroupJoinValidation db is not init");
            return;
        }
        SQLiteDatabase writableDatabase = taskDispatcher.getDbHelper().getWritableDatabase();
        writableDatabase.beginTransaction();
        String query = "UPDATE t_group SET is_verify = ?  where uid = ? ";
        SQLiteStatement statement = writableDatabase.compileStatement(query);
        statement.bindLong(1, joinVerify.getValue());
        statement.bindString(2, groupId);
        statement.executeUpdateDelete();
        statement.close();
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    /**
     * Stores only the manager id; the rest of the row is unchanged.
     */
    private void updateGroupManagerToDb(String groupId, String managerId) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "updateGroupManagerToDb db is not init");
            return;
        }
        SQLiteDatabase writableDatabase = taskDispatcher.getDbHelper().getWritableDatabase();
        writableDatabase.beginTransaction();
        String query = "UPDATE t_group SET manager_id = ?  where uid = ? ";
        SQLiteStatement statement = writableDatabase.compileStatement(query);
        statement.bindString(1, managerId);
        statement.bindString(2, groupId);
        statement.executeUpdateDelete();
        statement.close();
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    /**
     * Deletes the t_group row only. Favourite and member rows need their own removal calls.
     */
    private void removeGroupFromDb(String groupId) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "removeGroupFromDb db is not init");
            return;
        }
        SQLiteDatabase writableDatabase = taskDispatcher.getDbHelper().getWritableDatabase();
        writableDatabase.beginTransaction();
        String query = "DELETE FROM t_group where uid = ?";
        SQLiteStatement statement = writableDatabase.compileStatement(query);
        statement.bindString(1, groupId);

        statement.executeUpdateDelete();
        statement.close();
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    /**
     * Renames the group on the server. On success the caller is told first, then the name column
     * is updated. IMKit and EventBus are not involved here; the ACTION_RENAME handler does that
     * when such a notification is received.
     */
    public void updateGroupName(final String groupId, final String groupName, final BooleanResultCallback callback) {
        String path = String.format(GROUP_UPDATE_NAME, groupId);
        Map<String, Object> params = new HashMap<>();
        params.put("name", groupName);
        taskDispatcher.getHttpClientHelper().put(path, params, new HttpClientHelper.Callback<GsonBaseInfo>() {

            @Override
            public void onSuccess(GsonBaseInfo value) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                updateGroupName(groupId, groupName);

            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    /**
     * Called with the file URI of a newly assembled portrait. The version column keeps its value.
     */
    public void updateLocalGroupPortrait(final String groupId, String portrait) {

        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "updateLocalGroupPortrait db is not init");
            return;
        }

        // An empty portrait leaves the row unchanged.
        if (TextUtils.isEmpty(portrait)) {
            RceLog.w(TAG, "updateLocalGroupPortrait null");
            return;
        }

        SQLiteDatabase writableDatabase = taskDispatcher.getDbHelper().getWritableDatabase();
        writableDatabase.beginTransaction();
        String query = "UPDATE t_group SET portrait_url = ? where uid = ? ";
        SQLiteStatement statement = writableDatabase.compileStatement(query);
        statement.bindString(1, portrait);
        statement.bindString(2, groupId);
        statement.executeUpdateDelete();
        statement.close();
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    public boolean isGroupPortraitExist(String portrait) {
        if (TextUtils.isEmpty(portrait) || TextUtils.isEmpty(portrait.trim())) {
            return false;
        }

        if (portrait.toLowerCase().startsWith("file://")) {
            File file = new File(portrait.substring(7));
            return file.exists();
        } else if (portrait.toLowerCase().startsWith("http") || portrait.toLowerCase().startsWith("https")) {
            return true;
        }

        return false;
    }

    /**
     * Changes the portrait on the server. On success the caller is told first, then the URL and
     * the server's new version are stored. IMKit's cache is not refreshed here.
     */
    public void updateGroupPortrait(final String id, final String portrait, final BooleanResultCallback callback) {
        String path = String.format(GROUP_UPDATE_PORTRAIT, id);
        Map<String, Object> params = new HashMap<>();
        params.put("portrait_url", portrait);
        taskDispatcher.getHttpClientHelper().put(path, params, new HttpClientHelper.Callback<InternalUpdateResultInfo>() {

            @Override
            public void onSuccess(InternalUpdateResultInfo value) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                // Stores the version the server returned together with the new portrait.
                updateGroupPortrait(id, portrait, value.getVersion());
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    /**
     * Invites staff to a group. The caller hears success only after two follow-up fetches, and a
     * failed group refresh is reported as the invite's failure.
     */
    public void addMemberToGroup(final String groupId, final List<String> memberIds, final SimpleResultCallback<GroupInviteInfo> callback) {
        String path = String.format(GROUP_INVITE, groupId);
        Map<String, Object> params = new HashMap<>();
        // The member ids go as a list under the key ids.
        params.put("ids", memberIds);
        RceLog.d(TAG, "addMemberToGroup groupId = " + groupId);
        taskDispatcher.getHttpClientHelper().post(path, params, new HttpClientHelper.Callback<InternalGroupInviteInfo>() {

            @Override
            public void onSuccess(InternalGroupInviteInfo gsonGroupInviteInfo) {
                RceLog.d(TAG, "addMemberToGroup onSuccess  memberIds =" + memberIds.toString());

                // The caller hears success only after both the group info and the member list (up
                // to 5000) are fetched. The server-side invite has already succeeded by then.
                getGroupInfoByIdFromServer(groupId, new SimpleResultCallback<GroupInfo>() {
                    @Override
                    public void onSuccessOnUiThread(final GroupInfo groupInfo) {
                        // Up to 5000 members. A first page below that replaces the cached
                        // membership before this callback runs, so the invited members are cached
                        // when the portrait check starts.
                        getGroupMembersListFromServer(groupInfo.getId(), 1, 5000, new SimpleResultCallback<List<GroupMemberInfo>>() {
                            @Override
                            public void onSuccessOnUiThread(List<GroupMemberInfo> members) {
                                GroupInviteInfo groupInviteInfo = new GroupInviteInfo();
                                // Any non-zero value from the server means the invite still needs
                                // join approval.
                                groupInviteInfo.setNeedJoinPermit(gsonGroupInviteInfo.getNeedJoniPermit() != 0);
                                groupInviteInfo.setGroupInfo(groupInfo);
                                // memberCnt here is the server's count after the invite, because
                                // groupInfo comes from getGroupInfoByIdFromServer.
                                GroupTask.this.updateGroupPortraitNow(groupInfo, memberIds);
                                if (callback != null) {
                                    callback.onSuccess(groupInviteInfo);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode code) {
                        super.onFailOnUiThread(code);
                        RceLog.d(TAG, "addMemberToGroup onFail. errorCode:" + code);
                        if (callback != null) {
                            callback.onFail(code);
                        }
                    }
                });
            }

            @Override
            public void onFail(RceErrorCode code) {
                RceLog.d(TAG, "addMemberToGroup fail  memberIds =" + memberIds.toString() + " errorCode = " + code);
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });

    }

    /**
     * Rebuilds the portrait only when the invite can change its tiles. With 8 members after
     * inviting 2, it rebuilds. With 11 after inviting 3, there were 8 before, so it still
     * rebuilds. With 14 after inviting 2, there were 12 before, so it rebuilds only if an invited
     * id is among the 9 newest cached rows.
     */
    public void updateGroupPortraitNow(GroupInfo groupInfo, List<String> memberIds) {
        // memberCnt is the server's total after the invite.
        int memberCnt = groupInfo.getMemberCnt();
        String gid = groupInfo.getId();
        if (memberCnt <= 9) {
            updateAndPostGroupInfo(gid, groupInfo);
        } else {
            int beforeMemberCnt = memberCnt - memberIds.size();
            if (beforeMemberCnt <= 9) {
                updateAndPostGroupInfo(gid, groupInfo);
            } else {
                // When called from addMemberToGroup for a group under 5000 members, the invited
                // ids are already in t_group_member, because the member fetch saved them first.
                if (containsIn9GroupMemberIds(groupInfo.getId(), memberIds)) {
                    updateAndPostGroupInfo(gid, groupInfo);
                }
            }
        }
    }

    /**
     * Joins a group. On success the caller is told first, then the group and its members are
     * fetched and saved with no callback.
     */
    public void joinGroup(final String groupId, final String joinInfo, final BooleanResultCallback callback) {
        String path = String.format(GROUP_JOIN, groupId);
        Map<String, Object> params = new HashMap<>();
        params.put("join_info", joinInfo);
        taskDispatcher.getHttpClientHelper().post(path, params, new HttpClientHelper.Callback<GsonBaseInfo>() {

            @Override
            public void onSuccess(GsonBaseInfo value) {
                RceLog.d(TAG, "join success");
                if (callback != null) {
                    callback.onSuccess(true);
                }
                getGroupInfoFromServer(groupId, null, null);
            }

            @Override
            public void onFail(RceErrorCode code) {
                RceLog.d(TAG, "join fail errorCode :" + code + "---" + code.getMessage());
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    private void removeGroupMemberFromDb(String groupId, List<String> memberIds) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "removeGroupMemberFromDb db is not init");
            return;
        }
        SQLiteDatabase writableDatabase = taskDispatcher.getDbHelper().getWritableDatabase();

        writableDatabase.beginTransaction();

        String idsList = "(";
        // Expects at least one id, because index 0 is read before any size check. ["a", "o'b"]
        // becomes ('a','o''b').
        for (int i = 0; ; ) {
            idsList += "'" + String.valueOf(memberIds.get(i)).replace("'", "''") + "'";
            i++;
            if (i < memberIds.size()) {
                idsList += ",";
            } else {
                break;
            }
        }
        idsList += ")";

        // The group id is bound as a parameter, while the staff ids are inlined as the quoted
        // literals built above.
        String query = "DELETE FROM t_group_member where group_id = ? and staff_id in " + idsList;
        SQLiteStatement statement = writableDatabase.compileStatement(query);
        statement.bindString(1, groupId);

        statement.executeUpdateDelete();
        statement.close();
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    /**
     * Deletes every member row of the group. saveGroupMemberListToDb uses it to start from an
     * empty membership.
     */
    private void clearGroupMemberFromDb(String groupId) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "clearGroupMemberFromDb db is not init");
            return;
        }
        SQLiteDatabase writableDatabase = taskDispatcher.getDbHelper().getWritableDatabase();

        writableDatabase.beginTransaction();
        String query = "DELETE FROM t_group_member where group_id = ?";
        SQLiteStatement statement = writableDatabase.compileStatement(query);
        statement.bindString(1, groupId);

        statement.executeUpdateDelete();
        statement.close();
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    /**
     * Removes members on the server. After success the group is refetched, and the portrait is
     * rebuilt only when the removal can change its tiles.
     */
    public void removeMemberFromGroup(final String groupId, final List<String> members, final BooleanResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("ids", members);
        String path = String.format(GROUP_REMOVE_MEMBER, groupId);
        taskDispatcher.getHttpClientHelper().post(path, params, new HttpClientHelper.Callback<GsonBaseInfo>() {

            @Override
            public void onSuccess(GsonBaseInfo value) {
                if (callback != null) {
                    removeGroupMemberFromDb(groupId, members);
                    callback.onSuccess(true);
                }
                // Evaluated before getGroupInfoFromServer, whose response rewrites t_group_member.
                // If the server then returns 7 members, 7 minus 2 removed is 5, below 9, and the
                // portrait is rebuilt.
                final boolean b = containsIn9GroupMemberIds(groupId, members);
                // This refresh rewrites the cached membership from the server's list when that
                // list is non-empty.
                getGroupInfoFromServer(groupId, null, new Callback<GroupInfo>() {
                    @Override
                    public void onSuccess(GroupInfo groupInfo) {
                        if (b) {
                            // A rebuild needs all three: a removed member was among the 9 newest
                            // rows, the refreshed group has fewer than 9 members, and that count
                            // minus the removed ones is below 9.
                            if (groupInfo.getMembers() != null) {
                                int groupMemberSize = groupInfo.getMembers().size();
                                if (groupMemberSize < 9) {
                                    int bMemberCount = groupMemberSize - members.size();
                                    if (bMemberCount < 9) {
                                        updateAndPostGroupInfo(groupId, groupInfo);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode code) {

                    }
                });
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    /**
     * Deprecated member fetch on the older endpoint. It reverses the list it receives, saves staff
     * and membership, and returns the reversed list.
     */
    @Deprecated
    public void getGroupMembersFromServer(final String groupId, int pageNum, int pageSize, final Callback<List<GroupMemberInfo>> callback) {
        String path = String.format(GROUP_MEMBER_LIST, groupId);
        Map<String, String> params = new HashMap<>();
        // from and size carry pageNum and pageSize as text, for example from=1 and size=10.
        params.put("from", "" + pageNum);
        params.put("size", "" + pageSize);
        taskDispatcher.getHttpClientHelper().get(path, params, new HttpClientHelper.Callback<InternalGroupMemberListInfo>() {
            @Override
            public void onSuccess(InternalGroupMemberListInfo value) {
                if (value.getData() != null) {
                    // Reverses the server list in place before saving it, so the callback receives
                    // the reversed order.
                    Collections.reverse(value.getData());
                    saveMemberListToDb(value.getData());
                    saveGroupMemberListToDb(groupId, value.getData());
                }
                if (UserType.VISITOR.equals(curUserType)) {
                    saveMemberListToDb(value.getData());
                }
                if (callback != null) {
                    callback.onSuccess(value.getData());
                }
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    /**
     * Fetches one member, writes its t_group_member row with INSERT OR REPLACE, and passes the
     * fetched member to the callback.
     */
    public void getGroupMemberFromServer(final String groupId, final String userId, final SimpleResultCallback<GroupSingleMemberInfo> callback) {
        internalGetGroupMemberFromServer(groupId, userId, new Callback<GroupSingleMemberInfo>() {

            @Override
            public void onSuccess(GroupSingleMemberInfo value) {
                if (value != null) {
                    // Only the member row is written here. Its staff row is added only in visitor
                    // mode below.
                    saveGroupMemberToDb(groupId, value);
                }
                // In visitor mode the member is also written to t_staff with its id taken from
                // mid. That write is INSERT OR IGNORE, so an existing staff row is kept.
                if (UserType.VISITOR.equals(curUserType)) {
                    value.setId(value.getMid());
                    saveMemberToDb(value);
                }

                if (callback != null) {
                    callback.onSuccess(value);
                }
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    /**
     * Plain GET of one member. Caching is left to the public wrappers.
     */
    private void internalGetGroupMemberFromServer(final String groupId, final String userId, final Callback<GroupSingleMemberInfo> callback) {
        String path = String.format(GROUP_MEMBER, groupId, userId);
        taskDispatcher.getHttpClientHelper().get(path, new HttpClientHelper.Callback<GroupSingleMemberInfo>() {
            @Override
            public void onSuccess(final GroupSingleMemberInfo value) {
                if (callback != null) {
                    callback.onSuccess(value);
                }
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    /**
     * Fetches one member to learn its in-group nickname.
     */
    public void getGroupMemberNickNameFromServer(final String groupId, final String userId, final SimpleResultCallback<GroupSingleMemberInfo> callback) {

        internalGetGroupMemberFromServer(groupId, userId, new Callback<GroupSingleMemberInfo>() {
            @Override
            public void onSuccess(GroupSingleMemberInfo info) {
                // Without a nickname, the callback receives null and nothing is saved.
                if (info != null && !TextUtils.isEmpty(info.getNickName())) {
                    // An UPDATE, so nothing is stored when the member has no cached row yet.
                    saveGroupMemberNickName2DB(groupId, userId, info.getNickName());
                    if (callback != null) {
                        callback.onSuccess(info);
                    }
                    // The visitor-mode staff row is written after the callback has run.
                    if (UserType.VISITOR.equals(curUserType)) {
                        info.setId(info.getMid());
                        saveMemberToDb(info);
                    }
                } else {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    /**
     * Same statement as updateGroupAlias, with arguments in group, user, nickname order.
     */
    public void saveGroupMemberNickName2DB(String groupId, String userId, String nickName) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "saveGroupMemberNickName2DB db is not init");
            return;
        }
        SQLiteDatabase writableDatabase = taskDispatcher.getDbHelper().getWritableDatabase();
        writableDatabase.beginTransaction();
        String query = "UPDATE t_group_member SET galias = ?  where group_id = ? AND staff_id = ? ";
        SQLiteStatement statement = writableDatabase.compileStatement(query);
        statement.bindString(1, nickName);
        statement.bindString(2, groupId);
        statement.bindString(3, userId);
        statement.executeUpdateDelete();
        statement.close();
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    /**
     * Adds t_staff rows for members, deriving the pinyin columns from each name for search. Rows
     * that already exist keep their data.
     */
    private void saveMemberListToDb(List<GroupMemberInfo> membersList) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "saveMemberListToDb db is not init");
            return;
        }
        SQLiteDatabase writableDatabase = taskDispatcher.getDbHelper().getWritableDatabase();

        writableDatabase.beginTransaction();
        // INSERT OR IGNORE keeps any existing t_staff row untouched. Only staff not cached yet are
        // added from member data, and a null mobile is stored as "".
        SQLiteStatement memberListStatement = writableDatabase
                .compileStatement("INSERT OR IGNORE INTO t_staff(uid, name, mobile, portrait_url, name_pinyin_initial, name_pinyin_full, user_type) VALUES (?, ?, ?, ?, ?, ?, ?)");

        // One compiled statement is bound again for each member inside one transaction. An empty
        // list commits nothing.
        for (GroupMemberInfo info : membersList) {
            memberListStatement.bindString(1, info.getMemberId());
            memberListStatement.bindString(2, info.getName());
            memberListStatement.bindString(3, info.getMobile() == null ? "" : info.getMobile());
            memberListStatement.bindString(4, info.getPortraitUrl());
            memberListStatement.bindString(5, SearchUtils.initialSearchableString(info.getName()));
            memberListStatement.bindString(6, SearchUtils.fullSearchableString(info.getName()));
            memberListStatement.bindLong(7, info.getUserType().getValue());

            memberListStatement.executeInsert();
        }
        memberListStatement.close();
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    /**
     * Single-member version of saveMemberListToDb with the same statement.
     */
    private void saveMemberToDb(GroupMemberInfo info) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "saveMemberToDb db is not init");
            return;
        }
        SQLiteDatabase writableDatabase = taskDispatcher.getDbHelper().getWritableDatabase();

        writableDatabase.beginTransaction();
        SQLiteStatement memberListStatement = writableDatabase
                .compileStatement("INSERT OR IGNORE INTO t_staff(uid, name, mobile, portrait_url, name_pinyin_initial, name_pinyin_full, user_type) VALUES (?, ?, ?, ?, ?, ?, ?)");

        memberListStatement.bindString(1, info.getMemberId());
        memberListStatement.bindString(2, info.getName());
        memberListStatement.bindString(3, info.getMobile() == null ? "" : info.getMobile());
        memberListStatement.bindString(4, info.getPortraitUrl());
        memberListStatement.bindString(5, SearchUtils.initialSearchableString(info.getName()));
        memberListStatement.bindString(6, SearchUtils.fullSearchableString(info.getName()));
        memberListStatement.bindLong(7, info.getUserType().getValue());

        memberListStatement.executeInsert();
        memberListStatement.close();
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    /**
     * A null DB result fetches up to 5000 members from the server, and only when a callback is
     * given.
     */
    public void getGroupMemberList(final String groupId, final SimpleResultCallback<List<GroupMemberInfo>> callback) {
        // The DB read and, when needed, the server request are both started from the work handler.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<GroupMemberInfo> list = getGroupMembersFromDb(groupId);
                if (list == null) {
                    if (callback != null) {
                        getGroupMembersListFromServer(groupId, 1, 5000, callback);
                    }
                } else {
                    if (callback != null) {
                        callback.onSuccess(list);
                    }
                }
            }
        });
    }

    private void saveGroupMemberListToDb(String groupId, List<GroupMemberInfo> list) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "saveGroupMemberListToDb db is not init");
            return;
        }
        if (list == null) {
            return;
        }

        SQLiteDatabase writableDatabase = taskDispatcher.getDbHelper().getWritableDatabase();

        // Clearing first makes the list the group's whole cached membership. Members missing from
        // the list lose their rows, an empty list leaves the group with none, and a null list
        // returns above with the rows unchanged. The clear commits in its own transaction before
        // the insert transaction begins.
        clearGroupMemberFromDb(groupId);
        // Compiled before the insert transaction starts, after the clear above has committed.
        SQLiteStatement statement = writableDatabase.compileStatement("INSERT OR REPLACE INTO t_group_member(group_id, staff_id, gorder, galias, extra, create_dt, update_dt, mute_status) VALUES(?, ?, ?, ?, ?, ?, ?, ?)");
        writableDatabase.beginTransaction();

        for (GroupMemberInfo info : list) {
            // Cleared on each round so no value from the previous member carries over.
            statement.clearBindings();
            statement.bindString(1, groupId);
            statement.bindString(2, info.getMemberId());
            // gorder holds the member's order value as received.
            statement.bindLong(3, info.getOrder());
            statement.bindString(4, info.getNickName());
            statement.bindString(5, info.getExtra());
            statement.bindLong(6, info.getCreateDt());
            statement.bindLong(7, info.getUpdateDt());
            // Member mute status is stored as its getValue number: 0, 1 or 2.
            statement.bindLong(8, info.getMemberMuteStatus().getValue());

            statement.executeInsert();
        }

        statement.close();
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    /**
     * Writes one member row with INSERT OR REPLACE and leaves the rest of the group untouched,
     * unlike saveGroupMemberListToDb.
     */
    private void saveGroupMemberToDb(String groupId, GroupSingleMemberInfo singleInfo) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "saveGroupMemberToDb db is not init");
            return;
        }
        SQLiteDatabase writableDatabase = taskDispatcher.getDbHelper().getWritableDatabase();

        SQLiteStatement statement = writableDatabase.compileStatement("INSERT OR REPLACE INTO t_group_member(group_id, staff_id, gorder, galias, extra,create_dt, update_dt, mute_status) VALUES(?, ?, ?, ?, ?, ?, ?, ?)");
        writableDatabase.beginTransaction();
        statement.clearBindings();
        statement.bindString(1, groupId);
        // The member's staff id is taken from mid.
        statement.bindString(2, singleInfo.getMid());
        statement.bindLong(3, singleInfo.getOrder());
        statement.bindString(4, singleInfo.getNickName());
        statement.bindString(5, singleInfo.getExtra());
        statement.bindLong(6, singleInfo.getCreateDt());
        statement.bindLong(7, singleInfo.getUpdateDt());
        statement.bindLong(8, singleInfo.getMemberMuteStatus().getValue());

        statement.executeInsert();

        statement.close();
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    /**
     * Pages are 1-based. pageNum 3 with pageSize 20 gives LIMIT (40), 20, rows 41 to 60. The
     * result is null, not an empty list, when the page has no rows, and callers use that null to
     * fall back to the server. Members come newest create_dt first, with ties in insertion order.
     * Reading also pushes names to IMKit's group-user cache: the staff alias when set, otherwise
     * the group nickname.
     */
    public List<GroupMemberInfo> getGroupMembersFromDb(String groupId, final int pageNum, final int pageSize) {
        // Without a DB it returns null, which getGroupMembersList treats like an empty page and
        // sends to the server.
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getGroupMembersFromDb db is not init");
            return null;
        }
        // pageNum starts at 1
        Cursor c = taskDispatcher.getDbHelper().getWritableDatabase().rawQuery("SELECT staff_id,\n" +
                "       gorder,\n" +
                "       galias,\n" +
                "       t_group_member.extra,\n" +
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
                "ORDER BY t_group_member.create_dt DESC, t_group_member._id ASC\n" +
                "LIMIT (" + (pageNum - 1) * pageSize + "), " + pageSize, new String[]{groupId});

        // Stays null when the page has no rows.
        List<GroupMemberInfo> membersList = null;

        if (c.moveToFirst()) {
            membersList = new ArrayList<>();
            do {
                GroupMemberInfo memberInfo = new GroupMemberInfo();
                memberInfo.setExtra(c.getString(c.getColumnIndex("extra")));
                memberInfo.setId(c.getString(c.getColumnIndex("staff_id")));
                memberInfo.setPortraitUrl(c.getString(c.getColumnIndex("portrait_url")));
                memberInfo.setName(c.getString(c.getColumnIndex("name")));
                //刷新名字
                if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("salias"))) &&
                        !c.getString(c.getColumnIndex("salias")).equals(memberInfo.getAlias())) {
                    GroupUserInfo groupUserInfo = new GroupUserInfo(groupId,
                            c.getString(c.getColumnIndex("staff_id")),
                            c.getString(c.getColumnIndex("salias")));
                    IMTask.IMKitApi.refreshGroupUserInfoCache(groupUserInfo);
                }

                memberInfo.setAlias(c.getString(c.getColumnIndex("salias")));
                memberInfo.setNickName(c.getString(c.getColumnIndex("galias")));
                if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("galias"))) &&
                        TextUtils.isEmpty(c.getString(c.getColumnIndex("salias")))) {
                    // The group nickname goes to IMKit only when the staff has no alias, matching
                    // the provider's priority, where the alias wins.
                    GroupUserInfo groupUserInfo = new GroupUserInfo(groupId,
                            c.getString(c.getColumnIndex("staff_id")),
                            c.getString(c.getColumnIndex("galias")));
                    IMTask.IMKitApi.refreshGroupUserInfoCache(groupUserInfo);
                }
                memberInfo.setGroupMemberStatus(GroupMemberMuteStatus.valueOf(c.getInt(c.getColumnIndex("mute_status"))));
                memberInfo.setOrder(c.getInt(c.getColumnIndex("gorder")));
                // The LEFT JOINs keep members that have no t_staff or t_depart row. Their name,
                // portrait, alias and department values come back null.
                memberInfo.setDepartPath(c.getString(c.getColumnIndex("depart_path")));
                memberInfo.setDepartName(c.getString(c.getColumnIndex("dname")));
                // Only executive_level 1 marks an executive.
                memberInfo.setExecutive(c.getInt(c.getColumnIndex("executive_level")) == 1);

                membersList.add(memberInfo);
            } while (c.moveToNext());
        }
        c.close();

        return membersList;
    }

    /**
     * Same query as the paged variant but over the whole group. It returns null when the group has
     * no cached member rows.
     */
    public List<GroupMemberInfo> getGroupMembersFromDb(String groupId) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getGroupMembersFromDb db is not init");
            return null;
        }
        Cursor c = taskDispatcher.getDbHelper().getWritableDatabase().rawQuery("SELECT staff_id,\n" +
                "       gorder,\n" +
                "       galias,\n" +
                "       t_group_member.extra,\n" +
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
                "ORDER BY t_group_member.create_dt DESC, t_group_member._id ASC", new String[]{groupId});

        // Null rather than an empty list when the group has no rows. getGroupMemberList uses that
        // to go to the server.
        List<GroupMemberInfo> membersList = null;

        if (c.moveToFirst()) {
            membersList = new ArrayList<>();
            do {
                GroupMemberInfo memberInfo = new GroupMemberInfo();
                memberInfo.setExtra(c.getString(c.getColumnIndex("extra")));
                memberInfo.setId(c.getString(c.getColumnIndex("staff_id")));
                memberInfo.setPortraitUrl(c.getString(c.getColumnIndex("portrait_url")));
                memberInfo.setName(c.getString(c.getColumnIndex("name")));
                //刷新名字
                if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("salias"))) &&
                        !c.getString(c.getColumnIndex("salias")).equals(memberInfo.getAlias())) {
                    GroupUserInfo groupUserInfo = new GroupUserInfo(groupId,
                            c.getString(c.getColumnIndex("staff_id")),
                            c.getString(c.getColumnIndex("salias")));
                    IMTask.IMKitApi.refreshGroupUserInfoCache(groupUserInfo);
                }

                memberInfo.setAlias(c.getString(c.getColumnIndex("salias")));
                memberInfo.setNickName(c.getString(c.getColumnIndex("galias")));
                if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("galias"))) &&
                        TextUtils.isEmpty(c.getString(c.getColumnIndex("salias")))) {
                    GroupUserInfo groupUserInfo = new GroupUserInfo(groupId,
                            c.getString(c.getColumnIndex("staff_id")),
                            c.getString(c.getColumnIndex("galias")));
                    IMTask.IMKitApi.refreshGroupUserInfoCache(groupUserInfo);
                }
                memberInfo.setGroupMemberStatus(GroupMemberMuteStatus.valueOf(c.getInt(c.getColumnIndex("mute_status"))));
                memberInfo.setOrder(c.getInt(c.getColumnIndex("gorder")));
                memberInfo.setDepartPath(c.getString(c.getColumnIndex("depart_path")));
                memberInfo.setDepartName(c.getString(c.getColumnIndex("dname")));
                memberInfo.setExecutive(c.getInt(c.getColumnIndex("executive_level")) == 1);

                membersList.add(memberInfo);
            } while (c.moveToNext());
        }
        c.close();

        return membersList;
    }

    public void getGroupMember(final String groupId, final String userId, final SimpleResultCallback<GroupMemberInfo> callback) {
        // Read on the caller's thread.
        GroupMemberInfo memberInfo = getGroupMemberFromDb(groupId, userId);
        // When the DB holds a named member, the callback runs on the caller's thread. That path
        // has no null check, so callback is required. Otherwise the member is fetched and saved
        // through getGroupMemberFromServer.
        if (memberInfo == null || TextUtils.isEmpty(memberInfo.getName())) {
            // A cached row without a staff name, for example when t_staff lacks the member, also
            // goes to the server.
            getGroupMemberFromServer(groupId, userId, new SimpleResultCallback<GroupSingleMemberInfo>() {
                @Override
                public void onSuccessOnUiThread(GroupSingleMemberInfo value) {
                    if (callback != null) {
                        callback.onSuccessOnUiThread(value);
                    }
                }

                @Override
                public void onFailOnUiThread(RceErrorCode code) {
                    super.onFailOnUiThread(code);
                    if (callback != null) {
                        callback.onFailOnUiThread(code);
                    }
                }
            });
        } else {
            callback.onSuccessOnUiThread(memberInfo);
        }
    }

    /**
     * Never returns null. With no DB or no matching row it returns an empty GroupMemberInfo, so
     * callers test getName() or getNickName() rather than the reference.
     */
    public GroupMemberInfo getGroupMemberFromDb(String groupId, String userId) {
        GroupMemberInfo memberInfo = new GroupMemberInfo();

        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getGroupMemberFromDb db is not init");
            return memberInfo;
        }
        // This query selects no executive_level, so the returned member's executive flag is left
        // unset.
        Cursor c = taskDispatcher.getDbHelper().getWritableDatabase().rawQuery("SELECT staff_id,\n" +
                "       gorder,\n" +
                "       galias,\n" +
                "       t_group_member.extra,\n" +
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
                "ORDER BY t_group_member.create_dt DESC, t_group_member._id ASC", new String[]{groupId, userId});

        // Only the first matching row is read.
        if (c.moveToFirst()) {
            memberInfo.setExtra(c.getString(c.getColumnIndex("extra")));
            memberInfo.setId(c.getString(c.getColumnIndex("staff_id")));
            memberInfo.setPortraitUrl(c.getString(c.getColumnIndex("portrait_url")));
            memberInfo.setName(c.getString(c.getColumnIndex("name")));
            memberInfo.setAlias(c.getString(c.getColumnIndex("salias")));
            memberInfo.setNickName(c.getString(c.getColumnIndex("galias")));
            memberInfo.setGroupMemberStatus(GroupMemberMuteStatus.valueOf(c.getInt(c.getColumnIndex("mute_status"))));
            memberInfo.setOrder(c.getInt(c.getColumnIndex("gorder")));
            memberInfo.setDepartPath(c.getString(c.getColumnIndex("depart_path")));
            memberInfo.setDepartName(c.getString(c.getColumnIndex("dname")));
        }
        c.close();

        return memberInfo;
    }

    /**
     * Answers from the local favourite table only; no request is made.
     */
    public void isFavGroup(final String groupId, final SimpleResultCallback<Boolean> callback) {
        getFavGroupList(new SimpleResultCallback<List<FavGroupInfo>>() {
            @Override
            public void onFailOnUiThread(RceErrorCode code) {
                if (callback != null) {
                    callback.onFailOnUiThread(code);
                }
            }

            @Override
            public void onSuccessOnUiThread(List<FavGroupInfo> value) {
                boolean isFav = false;
                if (value != null) {
                    for (FavGroupInfo info : value) {
                        if (info.getId().equals(groupId)) {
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
     * Reads t_fav_group on the work handler. The list passed on is never null.
     */
    public void getFavGroupList(final SimpleResultCallback<List<FavGroupInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<FavGroupInfo> result = getFavGroupListFromDb();
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    private void getFavGroupsFromServer(long version, final Callback<List<FavGroupInfo>> callback) {

        // Returns without calling back when the DB is missing. onPrepareSyncData checks the DB
        // first, so its sync callback is still answered.
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getFavGroupsFromServer db is not init");
            return;
        }

        // The version goes as decimal text, for example "0" before the first sync.
        Map<String, String> params = new HashMap<>();
        params.put("version", "" + version);

        taskDispatcher.getHttpClientHelper().get(FAV_GROUP_LIST, params, new HttpClientHelper.Callback<InternalFavGroupListInfo>() {
            @Override
            public void onSuccess(InternalFavGroupListInfo value) {
                if (value != null) {
                    if (value.getData() != null) {
                        saveFavGroupToDb(value.getData());
                        // The stored version advances only when the response carries data; a null
                        // body keeps the old version.
                        VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.FAV_GROUP, value.getVersion());
                    }
                    if (callback != null) {
                        // The callback gets the server's list, which is null when the body carries
                        // no data.
                        callback.onSuccess(value.getData());
                    }
                } else {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    private List<FavGroupInfo> getFavGroupListFromDb() {
        List<FavGroupInfo> groups = new ArrayList<>();

        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getFavGroupListFromDb db is not init");
            return groups;
        }
        // The LEFT JOIN keeps favourites whose group is not cached in t_group, with null name,
        // portrait and counts. GROUP BY t_group.uid puts all such rows into one group, because
        // SQLite groups NULLs together. Several uncached favourites therefore show as a single
        // entry until their group info is saved.
        Cursor c = taskDispatcher.getDbHelper().getWritableDatabase().rawQuery("SELECT t_fav_group.group_id,\n" +
                "       t_group.portrait_url,\n" +
                "       t_group.name,\n" +
                "       t_group.member_count,\n" +
                "       t_group.type,\n" +
                "       t_group.version\n" +
                "FROM t_fav_group\n" +
                "LEFT JOIN t_group ON t_group.uid = t_fav_group.group_id\n" +
                "GROUP BY t_group.uid\n" +
                "ORDER BY type DESC,create_dt DESC", new String[]{});

        while (c.moveToNext()) {
            FavGroupInfo info = new FavGroupInfo();
            // group_id comes from t_fav_group, so it is set even when t_group has no row.
            info.setId(c.getString(c.getColumnIndex("group_id")));
            info.setPortraitUrl(c.getString(c.getColumnIndex("portrait_url")));
            info.setName(c.getString(c.getColumnIndex("name")));
            info.setCount(c.getInt(c.getColumnIndex("member_count")));
            info.setType(GroupInfo.GroupType.valueOf(c.getInt(c.getColumnIndex("type"))));
            info.setVersion(c.getInt(c.getColumnIndex("version")));

            groups.add(info);
        }

        c.close();
        return groups;
    }

    /**
     * Adds or refreshes entries only. Favourites missing from the server list are not deleted
     * here; only removeFavGroupFromDb deletes them.
     */
    private void saveFavGroupToDb(List<FavGroupInfo> data) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "saveFavGroupToDb db is not init");
            return;
        }
        SQLiteDatabase writableDatabase = taskDispatcher.getDbHelper().getWritableDatabase();
        // Compiled before the transaction begins and closed after all inserts.
        SQLiteStatement favGroupStatementInsert = writableDatabase
                .compileStatement("INSERT OR REPLACE INTO t_fav_group(group_id, create_dt, update_dt) VALUES(?,?,?)");
        writableDatabase.beginTransaction();

        for (FavGroupInfo info : data) {
            favGroupStatementInsert.clearBindings();
            favGroupStatementInsert.bindString(1, info.getId());
            favGroupStatementInsert.bindLong(2, info.getCreateDt());
            favGroupStatementInsert.bindLong(3, info.getUpdateDt());
            favGroupStatementInsert.executeInsert();
        }

        favGroupStatementInsert.close();
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    /**
     * Writes only group_id. create_dt and update_dt get whatever the table defines for omitted
     * columns.
     */
    private void addFavGroupToDb(List<String> ids) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "addFavGroupToDb db is not init");
            return;
        }
        SQLiteDatabase writableDatabase = taskDispatcher.getDbHelper().getWritableDatabase();
        SQLiteStatement favGroupStatementInsert = writableDatabase
                .compileStatement("INSERT OR REPLACE INTO t_fav_group(group_id) VALUES(?)");
        writableDatabase.beginTransaction();

        for (String id : ids) {
            favGroupStatementInsert.clearBindings();
            favGroupStatementInsert.bindString(1, id);
            favGroupStatementInsert.executeInsert();
        }

        favGroupStatementInsert.close();
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    /**
     * Deletes one favourite by group id.
     */
    private void removeFavGroupFromDb(String groupId) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "removeFavGroupFromDb db is not init");
            return;
        }
        SQLiteDatabase writableDatabase = taskDispatcher.getDbHelper().getWritableDatabase();
        writableDatabase.beginTransaction();
        String query = "DELETE FROM t_fav_group where group_id = ?";
        SQLiteStatement statement = writableDatabase.compileStatement(query);
        statement.bindString(1, groupId);

        statement.executeUpdateDelete();
        statement.close();
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    public void addFavGroup(final List<String> groupIds, final BooleanResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("ids", groupIds);
        taskDispatcher.getHttpClientHelper().post(FAV_GROUP_ADD, params, new HttpClientHelper.Callback<GsonBaseInfo>() {

            @Override
            public void onSuccess(GsonBaseInfo value) {
                // The local favourite is written before the callback, so a read in the callback
                // already sees it.
                addFavGroupToDb(groupIds);
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    /**
     * Removes a favourite on the server. Unlike addFavGroup, the caller is told before the local
     * row is deleted.
     */
    public void deleteFavGroup(final String favGroupId, final BooleanResultCallback callback) {
        // The path becomes "/favgroups/" followed by the id.
        String path = FAV_GROUP_DELETE + "/" + favGroupId;
        taskDispatcher.getHttpClientHelper().delete(path, new HttpClientHelper.Callback<GsonBaseInfo>() {

            @Override
            public void onSuccess(GsonBaseInfo value) {
                if (callback != null) {
                    callback.onSuccess(true);
                }

                removeFavGroupFromDb(favGroupId);
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    private void updateGroupNoticeToDb(String groupId, GroupNoticeInfo noticeInfo) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "updateGroupNoticeToDb db is not init");
            return;
        }
        // Gson writes a null notice as the text "null". getGroupNoticeFromDb parses that back to
        // null, which is how clearGroupNoticeToDB clears the notice.
        String json = new Gson().toJson(noticeInfo);
        SQLiteDatabase writableDatabase = taskDispatcher.getDbHelper().getWritableDatabase();
        writableDatabase.beginTransaction();
        String query = "UPDATE t_group SET notice = ?  where uid = ? ";
        SQLiteStatement statement = writableDatabase.compileStatement(query);
        statement.bindString(1, json);
        statement.bindString(2, groupId);
        statement.executeUpdateDelete();
        statement.close();
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    /**
     * Reads the stored notice JSON and parses it into a GroupNoticeInfo.
     */
    public GroupNoticeInfo getGroupNoticeFromDb(String groupId) {

        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getGroupNoticeFromDb db is not init");
            return null;
        }
        String gsonString = null;
        Cursor c = taskDispatcher.getDbHelper().getWritableDatabase().rawQuery("SELECT notice FROM t_group where uid = ? ", new String[]{groupId});
        // Reads every matching row, and if more than one matched, the last one wins.
        while (c.moveToNext()) {
            gsonString = c.getString(c.getColumnIndex("notice"));
        }
        c.close();
        // fromJson returns null both for a null string (no row, or a NULL column) and for the
        // stored text "null".
        return new Gson().fromJson(gsonString, GroupNoticeInfo.class);
    }

    public void getGroupNotice(final String gid, final SimpleResultCallback<GroupNoticeInfo> callback) {
        String path = String.format(GROUP_GET_NOTICE, gid);
        taskDispatcher.getHttpClientHelper().get(path, new HttpClientHelper.Callback<GroupNoticeInfo>() {

            @Override
            public void onSuccess(GroupNoticeInfo value) {
                if (callback != null) {
                    callback.onSuccess(value);
                }

                // The callback runs before the notice is written to the DB.
                updateGroupNoticeToDb(gid, value);
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    /**
     * Publishes on the server only. The local notice is updated when the router handles the
     * resulting ACTION_PUBLISH notice and calls getGroupNotice.
     */
    public void publishGroupNotice(String gid, String title, String content, final BooleanResultCallback callback) {
        String path = String.format(GROUP_NOTICE_PUBLISH, gid);
        Map<String, String> params = new HashMap<>();
        params.put("title", title);
        params.put("content", content);
        taskDispatcher.getHttpClientHelper().post(path, params, new HttpClientHelper.Callback<GsonBaseInfo>() {

            @Override
            public void onSuccess(GsonBaseInfo value) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    /**
     * Clears the notice on the server. The local copy is cleared before the caller is told.
     */
    public void clearGroupNotice(final String gid, final BooleanResultCallback callback) {
        String path = String.format(GROUP_CLEAR_NOTICE, gid);
        taskDispatcher.getHttpClientHelper().post(path, new HttpClientHelper.Callback<GsonBaseInfo>() {

            @Override
            public void onSuccess(GsonBaseInfo value) {
                clearGroupNoticeToDB(gid);
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    private void clearGroupNoticeToDB(String gid) {
        updateGroupNoticeToDb(gid, null);
    }

    /**
     * Transfers the manager role on the server and changes no local row. manager_id is updated
     * when an ACTION_UPDATE_GROUP_MANAGER notification is handled.
     */
    public void transferGroupManager(final String gid, String userId, final BooleanResultCallback callback) {
        String path = String.format(GROUP_TRANSFER_OWNER, gid);
        Map<String, String> params = new HashMap<>();
        params.put("id", userId);

        taskDispatcher.getHttpClientHelper().put(path, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo value) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    /**
     * Sends the keyword as a one-element keywords list. Each hit is then completed with type,
     * member count and portrait through getGroupInfoById.
     */
    public void searchGroupFromServer(String keyword, final SimpleResultCallback<List<SearchGroupInfo>> callback) {
        Map<String, Object> params = new HashMap<>();
        List<String> keywords = new ArrayList<>();
        keywords.add(keyword);
        params.put("keywords", keywords);
        taskDispatcher.getHttpClientHelper().post(GROUP_SEARCH, params, new HttpClientHelper.Callback<List<SearchGroupKeywordRepo>>() {

            @Override
            public void onSuccess(final List<SearchGroupKeywordRepo> value) {
                // An empty server result is answered with an empty list.
                if (value != null && value.size() > 0) {
                    if (callback != null) {
                        convertSearchGroupInfoFromSearchKeywordRepo(value, callback);
                    }
                } else {
                    callback.onSuccess(new ArrayList<SearchGroupInfo>());
                }
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    private void convertSearchGroupInfoFromSearchKeywordRepo(final List<SearchGroupKeywordRepo> value, final SimpleResultCallback<List<SearchGroupInfo>> callback) {
        final List<SearchGroupInfo> infoList = new ArrayList<>();
        // The latch serves only as a counter under its own lock; nothing awaits it. Whichever
        // lookup finishes last, success or failure, calls onSuccess exactly once. The result order
        // is completion order, not server order. An empty server result never reaches here,
        // because searchGroupFromServer answers it directly.
        final CountDownLatch searchGroupCountDownLatch = new CountDownLatch(value.size());
        // One lookup is started per hit, and the loop does not wait for any of them.
        for (SearchGroupKeywordRepo repo : value) {
            final SearchGroupInfo groupInfo = new SearchGroupInfo();
            groupInfo.setId(repo.getId());
            groupInfo.setGroupName(repo.getName());
            // Match range within the group name. No range is set when the keyword is not found in
            // the name.
            SearchUtils.Range range = SearchUtils.rangeOfKeyword(repo.getName(), repo.getKeyword());
            if (range != null) {
                groupInfo.setGroupNameMatchStart(range.getStart());
                // The stored end is the range end plus one.
                groupInfo.setGroupNameMatchEnd(range.getEnd() + 1);
            }
            // Each lookup may come from the cache or the server, and they finish in any order.
            getGroupInfoById(repo.getId(), new Callback<GroupInfo>() {
                @Override
                public void onSuccess(GroupInfo info) {
                    synchronized (searchGroupCountDownLatch) {
                        // Type is stored as the GroupType ordinal, the same encoding t_group.type
                        // uses.
                        groupInfo.setType(info.getType().ordinal());
                        groupInfo.setMemberCnt(info.getMemberCnt());
                        groupInfo.setGroupPortraitUrl(info.getPortraitUrl());
                        infoList.add(groupInfo);
                        searchGroupCountDownLatch.countDown();
                        if (searchGroupCountDownLatch.getCount() == 0) {
                            callback.onSuccess(infoList);
                        }
                    }
                }

                @Override
                public void onFail(RceErrorCode code) {
                    // a group whose info can't be fetched is left out of the result
                    synchronized (searchGroupCountDownLatch) {
                        searchGroupCountDownLatch.countDown();
                        if (searchGroupCountDownLatch.getCount() == 0) {
                            callback.onSuccess(infoList);
                        }
                    }
                }
            });
        }
    }

    /**
     * Searches all cached groups, not only favourites.
     */
    public void searchGroupFromDb(final String keyword, final SimpleResultCallback<List<SearchGroupInfo>> callback) {
        searchGroupFromDb(keyword, false, callback);
    }

    public void searchGroupFromDb(final String keyword, boolean onlyLikedGroup, final SimpleResultCallback<List<SearchGroupInfo>> callback) {
        searchGroupFromDb(keyword, null, onlyLikedGroup, callback);
    }

    /**
     * Runs the search on the caller's thread and answers before returning.
     */
    public void searchGroupFromDb(String keyword, List<String> range, boolean onlyLikedGroup, final SimpleResultCallback<List<SearchGroupInfo>> callback) {
        if (callback != null) {
            callback.onSuccess(searchGroupFromDb(keyword, range, onlyLikedGroup));
        }
    }

    /**
     * Group-name matches come first. A member-name match is appended only when the list does not
     * already hold an equal entry per SearchGroupInfo.equals. A group matched both ways therefore
     * keeps its name-match entry, whose member list is empty.
     */
    private List<SearchGroupInfo> searchGroupFromDb(final String keyword, List<String> range, boolean onlyLikedGroup) {
        // 一個群的多個匹配人只返回群，所以優先考慮群名匹配，然後返回根據匹配人得到的結果，合併一下就可以了。
        List<SearchGroupInfo> byGroupName = GroupTask.this.searchGroupByGroupNameFromDb(keyword, range, onlyLikedGroup);
        // Both searches apply the same favourite and range filters.
        List<SearchGroupInfo> byGroupMember = GroupTask.this.searchGroupByGroupMemberNameFromDb(keyword, range, onlyLikedGroup);
        for (SearchGroupInfo info : byGroupMember) {
            if (!byGroupName.contains(info)) {
                byGroupName.add(info);
            }
        }

        return byGroupName;
    }

    /**
     * One entry per group whose members match, each listing its matching members in row order.
     */
    private List<SearchGroupInfo> searchGroupByGroupMemberNameFromDb(final String keyword, List<String> range, boolean onlyLikedGroup) {

        List<SearchGroupInfo> groupInfoList = new ArrayList<>();

        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "searchGroupByGroupMemberNameFromDb db is not init");
            return groupInfoList;
        }
        // An empty keyword, or one that escapes to empty text, returns an empty list without
        // querying.
        if (TextUtils.isEmpty(keyword)) {
            return groupInfoList;
        }
        // sqliteEscape prepares the keyword for the LIKE patterns. The raw keyword is still used
        // for the match ranges below.
        String escapeKeyword = DbHelper.sqliteEscape(keyword);
        if (TextUtils.isEmpty(escapeKeyword)) {
            return groupInfoList;
        }

        // Every "?" in this text is a placeholder that String.replace below fills with the escaped
        // keyword. rawQuery gets no bound arguments. '/' is declared the LIKE escape character, so
        // a '/' in the substituted keyword makes the next character literal. The pinyin_full
        // patterns put '$' directly before the keyword, so they match only where the stored value
        // has '$' right in front of it.
        String query = "SELECT t_group.uid,\n" +
                "       t_group.portrait_url, \n" +
                "       t_group.name,\n" +
                "       t_group.type,\n" +
                "       t_group.member_count,\n" +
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
                "     WHERE t_staff.name LIKE '%?%' ESCAPE '/'\n" +
                "       OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/'\n" +
                "       OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/'\n" +
                "       OR t_staff.alias LIKE '%?%' ESCAPE '/'\n" +
                "       OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/'\n" +
                "       OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/'       )\n" +
                "   )\n";

        if (onlyLikedGroup) {
            // Limits the hits to groups listed in t_fav_group.
            query += " AND t_group.uid IN (SELECT t_fav_group.group_id FROM t_fav_group) ";
        }

        if (range != null && range.size() > 0) {
            // Each range id is inlined as a quoted literal with single quotes doubled: g1 and o'b
            // become IN ( 'g1','o''b' ).
            String rangeStr = " AND t_group.uid IN ( ";
            for (int index = 0; index < range.size(); index++) {
                String rangeItem = String.valueOf(range.get(index)).replace("'", "''");
                if (index == range.size() - 1) {
                    rangeStr += "'" + rangeItem + "'";
                } else {
                    rangeStr += "'" + rangeItem + "',";
                }
            }
            rangeStr += " ) ";

            query += rangeStr;
        }

        query += " ORDER BY full asc, t_group.uid asc";
        // The substitution runs over the finished query, so it includes the clauses appended
        // above. Each "?" becomes the escaped keyword.
        query = query.replace("?", escapeKeyword);
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(query, null);

        SearchGroupInfo tempInfo = null;

        Set<String> containsGroup = new HashSet<>();

        // One row arrives per matching member, and ORDER BY full, uid keeps all rows of one group
        // adjacent. tempInfo is the entry of the group currently being read, and each further row
        // for that group adds a member to it. The grouping depends on that adjacency: with rows of
        // a group split apart, later members would be added to whichever group came last.
        while (cursor.moveToNext()) {
            // Columns are read by index because the SELECT returns two columns named name and two
            // named uid, which getColumnIndex could not tell apart.
            String gid = cursor.getString(0);

            SearchStaffInfo staffInfo = new SearchStaffInfo();
            String userName = cursor.getString(5);
            staffInfo.setName(userName);
            // Ranges are computed from the raw keyword, not the escaped one.
            SearchUtils.Range nameRange = SearchUtils.rangeOfKeyword(userName, keyword);
            if (nameRange != null) {
                staffInfo.setNameMatchStart(nameRange.getStart());
                staffInfo.setNameMatchEnd(nameRange.getEnd() + 1);
            }

            String userAlias = cursor.getString(6);
            staffInfo.setAlias(userAlias);
            SearchUtils.Range aliasRange = SearchUtils.rangeOfKeyword(userAlias, keyword);
            if (aliasRange != null) {
                staffInfo.setAliasMatchStart(aliasRange.getStart());
                staffInfo.setAliasMatchEnd(aliasRange.getEnd() + 1);
            }

            if (staffInfo.getNameMatchStart() == -1) {
                staffInfo.setNameMatchStart(-2);
            }
            if (staffInfo.getAliasMatchStart() == -1) {
                staffInfo.setAliasMatchStart(-2);
            }

            if (containsGroup.contains(gid)) {
                tempInfo.getMatchMemberList().add(staffInfo);
            } else {
                // First row of a new group: its entry is created with this row's member as the
                // first match.
                tempInfo = new SearchGroupInfo();
                SearchGroupInfo groupInfo = tempInfo;
                groupInfo.setId(cursor.getString(0));
                groupInfo.setGroupPortraitUrl(cursor.getString(1));
                groupInfo.setGroupName(cursor.getString(2));
                SearchUtils.Range range1 = SearchUtils.rangeOfKeyword(cursor.getString(2), keyword);
                if (range1 != null) {
                    groupInfo.setGroupNameMatchStart(range1.getStart());
                    groupInfo.setGroupNameMatchEnd(range1.getEnd() + 1);
                }
                // The raw t_group.type number, that is, the GroupType ordinal.
                groupInfo.setType(cursor.getInt(3));
                groupInfo.setMemberCnt(cursor.getInt(4));

                containsGroup.add(gid);
                groupInfoList.add(groupInfo);

                List<SearchStaffInfo> matchMemberList = new ArrayList<>();
                matchMemberList.add(staffInfo);
                groupInfo.setMatchMemberList(matchMemberList);
            }
        }
        cursor.close();

        return groupInfoList;
    }

    /**
     * One entry per group whose name matches, each with an empty member list.
     */
    private List<SearchGroupInfo> searchGroupByGroupNameFromDb(final String keyword, List<String> range, boolean onlyLikedGroup) {
        List<SearchGroupInfo> groupInfoList = new ArrayList<>();

        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "searchGroupByGroupNameFromDb db is not init");
            return groupInfoList;
        }
        if (TextUtils.isEmpty(keyword)) {
            return groupInfoList;
        }
        String escapeKeyword = DbHelper.sqliteEscape(keyword);
        if (TextUtils.isEmpty(escapeKeyword)) {
            return groupInfoList;
        }

        // Matches the group name directly, or its pinyin initials or full pinyin. The full-pinyin
        // pattern expects '$' before the keyword, as in the member search.
        String query = "SELECT t_group.uid,\n" +
                "       t_group.portrait_url, \n" +
                "       t_group.name,\n" +
                "       t_group.type,\n" +
                "       t_group.member_count, \n" +
                "       REPLACE(t_group.pinyin_full,'|','') as full \n" +
                "FROM t_group\n" +
                "WHERE ( t_group.name LIKE '%?%' ESCAPE '/'\n" +
                "  OR t_group.pinyin_initial LIKE '%?%' ESCAPE '/'\n" +
                "  OR t_group.pinyin_full LIKE '%$?%' ESCAPE '/'\n" +
                "   )\n";
        if (onlyLikedGroup) {
            query += " AND t_group.uid IN (SELECT t_fav_group.group_id FROM t_fav_group) ";
        }

        if (range != null && range.size() > 0) {
            String rangeStr = " AND t_group.uid IN ( ";
            for (int index = 0; index < range.size(); index++) {
                String rangeItem = String.valueOf(range.get(index)).replace("'", "''");
                if (index == range.size() - 1) {
                    rangeStr += "'" + rangeItem + "'";
                } else {
                    rangeStr += "'" + rangeItem + "',";
                }
            }
            rangeStr += " ) ";

            query += rangeStr;
        }

        // GROUP BY uid yields one row per group. Results are ordered by full pinyin with '|'
        // removed, then by uid.
        query += " GROUP BY t_group.uid ORDER BY full asc, t_group.uid asc";
        // Same placeholder substitution as in searchGroupByGroupMemberNameFromDb: each "?" in the
        // final text becomes the escaped keyword, and nothing is bound at rawQuery.
        query = query.replace("?", escapeKeyword);
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(query, null);

        while (cursor.moveToNext()) {
            SearchGroupInfo groupInfo = new SearchGroupInfo();
            groupInfo.setId(cursor.getString(0));
            groupInfo.setGroupPortraitUrl(cursor.getString(1));
            groupInfo.setGroupName(cursor.getString(2));
            SearchUtils.Range range1 = SearchUtils.rangeOfKeyword(cursor.getString(2), keyword);
            if (range1 != null) {
                groupInfo.setGroupNameMatchStart(range1.getStart());
                groupInfo.setGroupNameMatchEnd(range1.getEnd() + 1);
            }
            groupInfo.setType(cursor.getInt(3));
            groupInfo.setMemberCnt(cursor.getInt(4));

            List<SearchStaffInfo> matchMemberList = new ArrayList<>();
            groupInfo.setMatchMemberList(matchMemberList);

            groupInfoList.add(groupInfo);
        }
        cursor.close();

        return groupInfoList;
    }

    public void isMemberInGroup(final String groupId, final String userId, final BooleanResultCallback callback) {

        // With no DB the callback is never called. An empty userId answers false on the caller's
        // thread.
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "isMemberInGroup db is not init");
            return;
        }

        if (TextUtils.isEmpty(userId)) {
            if (callback != null) {
                callback.onSuccess(false);
            }
            return;
        }

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // Only existence matters: the first row, if any, answers true.
                Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery("select * from t_group_member where group_id = ? and staff_id = ?", new String[]{groupId, userId});
                boolean isMemberInGroup = cursor.moveToFirst();
                cursor.close();

                if (callback != null) {
                    callback.onSuccess(isMemberInGroup);
                }
            }
        });
    }

    public void membersCountInGroup(final String groupId, final List<String> members, final SimpleResultCallback<Integer> callback) {

        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "membersCountInGroup db is not init");
            return;
        }

        // An empty list answers 0 on the caller's thread. Otherwise the count runs on the work
        // handler. With no DB the callback is never called.
        if (members.size() == 0) {
            if (callback != null) {
                callback.onSuccess(members.size());
            }
            return;
        }

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                String idsList = "(";
                // The id list is built as in removeGroupMemberFromDb. The size check above
                // guarantees at least one id.
                for (int i = 0; ; ) {
                    idsList += "'" + String.valueOf(members.get(i)).replace("'", "''") + "'";
                    i++;
                    if (i < members.size()) {
                        idsList += ",";
                    } else {
                        break;
                    }
                }
                idsList += ")";
                String query = "select * from t_group_member where group_id = ? and staff_id in " + idsList;

                int memberCount = 0;
                // Counts matching rows, so an id repeated in members counts once: ["a", "a", "b"]
                // with both in the group gives 2.
                Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(query, new String[]{groupId});
                if (cursor != null) {
                    memberCount = cursor.getCount();
                }
                cursor.close();

                if (callback != null) {
                    callback.onSuccess(memberCount);
                }
            }
        });
    }

    /**
     * Builds a composite from an explicit member list: up to 9 tiles, the file URI saved, the
     * caller answered, IMKit refreshed.
     */
    public void generateAndRefreshGroupPortrait(final String groupId, final String groupName, final List<GroupMemberInfo> value, final SimpleResultCallback<Uri> callback) {
        RceLog.i(TAG, "generateAndRefreshGroupPortrait :" + groupId);
        // An empty or null member list fails with GROUP_MEMBER_NOT_FOUND before any portrait work
        // starts.
        if (value == null || value.size() == 0) {
            if (callback != null) {
                callback.onFail(RceErrorCode.GROUP_MEMBER_NOT_FOUND);
            }
            RceLog.e(TAG, "group member empty : " + groupId);
            return;
        }

        List<UserInfo> userInfos = new ArrayList<>();
        int i = 0;
        // Reverses the caller's list in place, so the caller sees the new order afterwards. The
        // tiles are then the first 9 of the reversed list. With members m1..m12, the portrait uses
        // m12 down to m4.
        Collections.reverse(value);
        try {
            for (GroupMemberInfo info : value) {
                // A member without a portrait URL gets a null Uri rather than an empty one.
                UserInfo userInfo = new UserInfo(info.getMemberId(), info.getName(), TextUtils.isEmpty(info.getPortraitUrl()) ? null : Uri.parse(info.getPortraitUrl()));
                userInfo.setExtra(info.getExtra());
                userInfos.add(userInfo);
                i++;
                // Stops after the ninth member; a group of 4 gives 4 tiles.
                if (i >= GROUP_PORTRAIT_COMPOSITE_MAX_NUMBER) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            RceLog.e(TAG, e.getMessage());
        }

        // Assembly reports asynchronously. On success the file URI is written to t_group, the
        // caller is answered and IMKit is refreshed, in that order.
        PortraitUtils.getInstance().assembleAvatar(groupId, PortraitUtils.dip2px(context, GROUP_PORTRAIT_SIZE), new PortraitUtils.CreatePortraitCallback() {
            @Override
            public void onCreated(Bitmap bitmap, File file) {
                final Uri uri = Uri.fromFile(file);
                // The file URI becomes portrait_url, so later isGroupPortraitExist calls test that
                // file on disk. If the file is removed, the next lookup rebuilds the portrait.
                updateLocalGroupPortrait(groupId, uri.toString());
                if (callback != null) {
                    callback.onSuccess(uri);
                }
                Group group = new Group(groupId, groupName, uri);
                IMTask.IMKitApi.refreshGroupInfoCache(group);
                RceLog.d(TAG, "assembleAvatar : " + file);
            }

            @Override
            public void onError() {
                RceLog.e(TAG, "assembleAvatar error");
                if (callback != null) {
                    // Any assembly error is reported as NETWORK_ERROR.
                    callback.onFail(RceErrorCode.NETWORK_ERROR);
                }
            }
        }, userInfos);

    }

    /**
     * Same as the list overload, but the members come from groupInfo.
     */
    public void generateAndRefreshGroupPortrait(final GroupInfo groupInfo, final SimpleResultCallback<Uri> callback) {
        RceLog.i(TAG, "generateAndRefreshGroupPortrait :" + groupInfo.getId());
        if (groupInfo.getMembers() == null || groupInfo.getMembers().size() == 0) {
            if (callback != null) {
                callback.onFail(RceErrorCode.GROUP_MEMBER_NOT_FOUND);
            }
            RceLog.e(TAG, "group member empty : " + groupInfo.getId());
            return;
        }

        List<UserInfo> userInfos = new ArrayList<>();
        int i = 0;
        // Reverses groupInfo's own member list in place, then uses at most 9 of them. A second
        // call on the same GroupInfo reverses the list back before picking.
        Collections.reverse(groupInfo.getMembers());
        try {
            for (GroupMemberInfo info : groupInfo.getMembers()) {
                UserInfo userInfo = new UserInfo(info.getMemberId(), info.getName(), TextUtils.isEmpty(info.getPortraitUrl()) ? null : Uri.parse(info.getPortraitUrl()));
                userInfo.setExtra(info.getExtra());
                userInfos.add(userInfo);
                i++;
                if (i >= GROUP_PORTRAIT_COMPOSITE_MAX_NUMBER) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            RceLog.e(TAG, e.getMessage());
        }

        PortraitUtils.getInstance().assembleAvatar(groupInfo.getId(), PortraitUtils.dip2px(context, GROUP_PORTRAIT_SIZE), new PortraitUtils.CreatePortraitCallback() {
            @Override
            public void onCreated(Bitmap bitmap, File file) {
                final Uri uri = Uri.fromFile(file);
                updateLocalGroupPortrait(groupInfo.getId(), uri.toString());
                if (callback != null) {
                    callback.onSuccess(uri);
                }
                Group group = new Group(groupInfo.getId(), groupInfo.getName(), uri);
                IMTask.IMKitApi.refreshGroupInfoCache(group);
                RceLog.d(TAG, "assembleAvatar : " + file);
            }

            @Override
            public void onError() {
                RceLog.e(TAG, "assembleAvatar error");
                if (callback != null) {
                    callback.onFail(RceErrorCode.NETWORK_ERROR);
                }
            }
        }, userInfos);
    }

    /**
     * Looks up the group, reads up to 20 members, then either builds a new composite or reuses the
     * existing portrait.
     */
    public void generateAndRefreshGroupPortrait(final String groupId, final SimpleResultCallback<Uri> callback) {
        getGroupInfoById(groupId, new SimpleResultCallback<GroupInfo>() {
            @Override
            public void onSuccessOnUiThread(final GroupInfo groupInfo) {
                // Up to 20 members are read from the cache or the server; only the first 9 after
                // reversal form the portrait.
                getGroupMembersList(groupId, 1, 20, new SimpleResultCallback<List<GroupMemberInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<GroupMemberInfo> value) {
                        if (!isGroupPortraitExist(groupInfo.getPortraitUrl())) {
                            generateAndRefreshGroupPortrait(groupId, groupInfo.getName(), value, callback);
                        } else {
                            // An existing portrait is returned as it is and handed to IMKit again.
                            callback.onSuccessOnUiThread(Uri.parse(groupInfo.getPortraitUrl()));
                            Group group = new Group(groupInfo.getId(), groupInfo.getName(), Uri.parse(groupInfo.getPortraitUrl()));
                            IMTask.IMKitApi.refreshGroupInfoCache(group);
                        }
                    }
                });
            }

            @Override
            public void onFailOnUiThread(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    /**
     * Observers are kept until removed. Adding the same one twice makes it run twice.
     */
    public void addGroupActionObserver(GroupActionObserver observer) {
        observerList.add(observer);
    }

    /**
     * Removes the first equal entry.
     */
    public void removeGroupActionObserver(GroupActionObserver observer) {
        observerList.remove(observer);
    }

    /**
     * Callback for a dismissed group, run from the message router before the local cleanup.
     */
    public interface GroupActionObserver {
        void onDismissed(GroupNotifyMessage message);
    }

    private void hangUpWhenQuitGroup() {
    }

    /**
     * Returns the member whose id equals groupManagerId, or null for an empty id or no match.
     */
    private GroupMemberInfo getGroupAdministrator(String groupManagerId, List<GroupMemberInfo> groupMemberInfoList) {
        if (TextUtils.isEmpty(groupManagerId)) {
            return null;
        }

        for (GroupMemberInfo info : groupMemberInfoList) {
            if (groupManagerId.equals(info.getMemberId())) {
                return info;
            }
        }

        return null;
    }

    /**
     * Sets the current user's in-group alias on the server, then stores it in galias after the
     * caller has been told.
     */
    public void updateGroupAliasToServer(final String groupAlias, final String groupId, final BooleanResultCallback callback) {
        String path = String.format(GROUP_UPDATE_ALIAS, groupId, IMTask.IMKitApi.getCurrentUserId());
        Map<String, Object> params = new HashMap<>();
        params.put("alias", groupAlias);
        taskDispatcher.getHttpClientHelper().put(path, params, new HttpClientHelper.Callback<GsonBaseInfo>() {

            @Override
            public void onSuccess(GsonBaseInfo value) {
                if (callback != null) {
                    callback.onSuccess(true);
                }

                GroupTask.this.updateGroupAlias(groupAlias, groupId, IMTask.IMKitApi.getCurrentUserId());

            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    /**
     * Returns the fixed key, not a group id.
     */
    public String getBeKickedGroupId() {
        return BE_KICKED_FROM_GROUP;
    }

    /**
     * Deletes the alias on the server and stores an empty galias locally.
     */
    public void clearGroupAlias(final String groupId, final BooleanResultCallback callback) {
        String path = String.format(GROUP_UPDATE_ALIAS, groupId, IMTask.IMKitApi.getCurrentUserId());
        taskDispatcher.getHttpClientHelper().delete(path, new HttpClientHelper.Callback<GsonBaseInfo>() {

            @Override
            public void onSuccess(GsonBaseInfo value) {
                if (callback != null) {
                    callback.onSuccess(true);
                }

                GroupTask.this.updateGroupAlias("", groupId, IMTask.IMKitApi.getCurrentUserId());

            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    /**
     * Group-wide mute, stored in t_group.is_mute and sent as mute_status by its value.
     */
    public enum GroupMuteStatus {
        MUTE_OFF(0), MUTE_ON(1);

        private int value;

        GroupMuteStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values fall back to MUTE_OFF.
         */
        public static GroupMuteStatus valueOf(int i) {
            for (GroupMuteStatus status : values()) {
                if (i == status.getValue()) {
                    return status;
                }
            }
            return MUTE_OFF;
        }
    }

    public void setAllMembersMuteStatus(final String groupId, final GroupMuteStatus muteStatus, final BooleanResultCallback callback) {
        // The path has a single %s, so only the group id is used; String.format ignores the extra
        // argument.
        String path = String.format(GROUP_SET_ALL_MUTE_STATUS, groupId, RongIM.getInstance().getCurrentUserId());
        Map<String, Object> params = new HashMap<>();
        // Sent as the enum's value, 0 or 1.
        params.put("mute_status", muteStatus.getValue());
        taskDispatcher.getHttpClientHelper().post(path, params, new HttpClientHelper.Callback<GsonBaseInfo>() {

            @Override
            public void onSuccess(GsonBaseInfo value) {
                // The local status is written before the caller hears of success.
                updateGroupMuteStatus(groupId, muteStatus);

                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    public void setMembersMuteStatus(final String groupId, ArrayList<GroupMemberMuteInfo> memberMuteInfos, final BooleanResultCallback callback) {
        String path = String.format(GROUP_SET_MEMBER_MUTE_STATUS, groupId);

        // The body is {"data":[{"member_id":..,"mute_status":..}]}. A null or empty list sends
        // "{}". Success is reported only after the follow-up group info refresh succeeds.
        JSONArray dataArray = new JSONArray();
        JSONObject object = new JSONObject();

        if (memberMuteInfos != null && memberMuteInfos.size() > 0) {
            try {
                for (int i = 0; i < memberMuteInfos.size(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("member_id", memberMuteInfos.get(i).getMemberId());
                    jsonObject.put("mute_status", memberMuteInfos.get(i).getMemberMuteStatus().getValue());
                    dataArray.put(jsonObject);
                }
                object.put("data", dataArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The JSON text is posted as the request body.
        taskDispatcher.getHttpClientHelper().post(path, object.toString(), new HttpClientHelper.Callback<GsonBaseInfo>() {

            @Override
            public void onSuccess(GsonBaseInfo value) {
                // Refreshes the group with its members, so the member mute statuses in
                // t_group_member match the server.
                getGroupInfoFromServer(groupId, null, new SimpleResultCallback<GroupInfo>() {
                    @Override
                    public void onSuccessOnUiThread(GroupInfo value) {
                        if (callback != null) {
                            callback.onSuccess(true);
                        }
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode code) {
                        super.onFailOnUiThread(code);
                        if (callback != null) {
                            callback.onFail(code);
                        }
                    }
                });
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    public void setOperationGroupOwnerOnly(final String groupId, boolean ownerOnly, final BooleanResultCallback callback) {
        // Owner-only sets both levels to 1; otherwise both are set to 7. checkIfManagerOnlyEnabled
        // treats 1 on both as owner-only.
        int inviteMemberPermission = ownerOnly ? 1 : 7;
        int publishNoticePermission = ownerOnly ? 1 : 7;
        GroupPermissionParams params = new GroupPermissionParams.Builder().setInviteMemberPermission(inviteMemberPermission)
                .setPublishNoticePermission(publishNoticePermission)
                .build();
        setGroupPermission(groupId, params, callback);
    }

    /**
     * Sends only need_join_permit. t_group.is_verify is not changed by this call.
     */
    public void updateGroupPermission(String groupId, GroupJoinVerify joinVerify, final BooleanResultCallback callback) {
        GroupPermissionParams params = new GroupPermissionParams.Builder().setJoinGroupValidationPermission(joinVerify)
                .build();
        setGroupPermission(groupId, params, callback);
    }

    private void setGroupPermission(String groupId, GroupPermissionParams params, final BooleanResultCallback callback) {
        String path = String.format(GROUP_UPDATE_PERMISSION, groupId);
        taskDispatcher.getHttpClientHelper().put(path, params.getPermissionParams(),
                new HttpClientHelper.Callback<GsonBaseInfo>() {
                    @Override
                    public void onSuccess(GsonBaseInfo value) {
                        // callback must be non-null on both paths.
                        callback.onTrueOnUiThread();
                    }

                    @Override
                    public void onFail(RceErrorCode code) {
                        callback.onFalseOnUiThread(code);
                    }
                });
    }

    /**
     * Reads the approval unread count from the server.
     */
    public void getJoinReceiverUnreadCount(final SimpleResultCallback<Integer> callback) {
        taskDispatcher.getHttpClientHelper().get(GROUP_JOIN_RECEIVER_UNREAD_COUNT,
                new HttpClientHelper.Callback<InternalGroupUnreadCountInfo>() {
                    @Override
                    public void onSuccess(InternalGroupUnreadCountInfo info) {
                        if (callback != null) {
                            callback.onSuccess(info.getUnreadCount());
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode code) {
                        if (callback != null) {
                            callback.onFail(code);
                        }
                    }
                });
    }

    /**
     * Reads the pending join requests from the server without caching them.
     */
    public void getGroupJoinApprovalList(final SimpleResultCallback<List<GroupJoinApprovalInfo>> callback) {
        taskDispatcher.getHttpClientHelper().get(GROUP_GET_RECEIVERS,
                new HttpClientHelper.Callback<List<GroupJoinApprovalInfo>>() {
                    @Override
                    public void onSuccess(List<GroupJoinApprovalInfo> list) {
                        if (callback != null) {
                            callback.onSuccess(list);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode code) {
                        if (callback != null) {
                            callback.onFail(code);
                        }
                    }
                });
    }

    /**
     * Approval choices, sent as approve_status by value: PASS 1, REMOVE 5.
     */
    public enum GroupApproveOperation {
        PASS(1), REMOVE(5);

        private int value;

        GroupApproveOperation(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values fall back to PASS.
         */
        public static GroupApproveOperation valueOf(int i) {
            for (GroupApproveOperation o : values()) {
                if (i == o.getValue()) {
                    return o;
                }
            }
            return PASS;
        }
    }

    public void groupJoinApproveOperation(String groupId, String userId, GroupApproveOperation operation, final BooleanResultCallback callback) {
        String path = String.format(GROUP_PASS_APPROVAL, groupId, userId);
        Map<String, Object> params = new HashMap<>();
        // The value is sent as text, for example "5" for REMOVE.
        params.put("approve_status", "" + operation.getValue());
        taskDispatcher.getHttpClientHelper().post(path, params, new HttpClientHelper.Callback<GsonBaseInfo>() {

            @Override
            public void onSuccess(GsonBaseInfo value) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    /**
     * Clears the approval unread count on the server. A CLEAR_UNREAD notification is handled
     * separately by the router.
     */
    public void clearApprovalUnreadCount(final BooleanResultCallback callback) {
        taskDispatcher.getHttpClientHelper().post(GROUP_CLEAR_APPROVE_UNREAD_COUNT,
                new HttpClientHelper.Callback<GsonBaseInfo>() {
                    @Override
                    public void onSuccess(GsonBaseInfo value) {
                        if (callback != null) {
                            callback.onSuccess(true);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode code) {
                        if (callback != null) {
                            callback.onFail(code);
                        }
                    }
                });
    }

    /**
     * Clears all approval entries on the server.
     */
    public void clearAllApprovalList(final BooleanResultCallback callback) {
        taskDispatcher.getHttpClientHelper().post(GROUP_CLEAR_APPROVAL_LIST,
                new HttpClientHelper.Callback<GsonBaseInfo>() {
                    @Override
                    public void onSuccess(GsonBaseInfo value) {
                        if (callback != null) {
                            callback.onSuccess(true);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode code) {
                        if (callback != null) {
                            callback.onFail(code);
                        }
                    }
                });
    }

    /**
     * Loads every cached group with its members. The Staff_Updated handler walks this list.
     */
    public List<GroupInfo> getAllGroupInfosFromDb() {
        List<GroupInfo> groups = new ArrayList<>();

        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getAllGroupInfosFromDb db is not init");
            return groups;
        }
        SQLiteDatabase writableDatabase = taskDispatcher.getDbHelper().getWritableDatabase();

        // SELECT * must still yield every column read below. Members are loaded with one extra
        // query per group.
        Cursor c = writableDatabase.rawQuery("SELECT * FROM t_group", null);

        while (c.moveToNext()) {
            GroupInfo groupInfo = new GroupInfo();
            groupInfo.setId(c.getString(c.getColumnIndex("uid")));
            groupInfo.setName(c.getString(c.getColumnIndex("name")));
            groupInfo.setPortraitUrl(c.getString(c.getColumnIndex("portrait_url")));
            groupInfo.setType(GroupInfo.GroupType.valueOf(c.getInt(c.getColumnIndex("type"))));
            groupInfo.setDepartId(c.getString(c.getColumnIndex("depart_id")));
            groupInfo.setManagerId(c.getString(c.getColumnIndex("manager_id")));
            groupInfo.setCreatorId(c.getString(c.getColumnIndex("creator_id")));
            groupInfo.setOrganizationId(c.getString(c.getColumnIndex("company_id")));
            groupInfo.setNotice(c.getString(c.getColumnIndex("notice")));
            groupInfo.setMemberCnt(c.getInt(c.getColumnIndex("member_count")));
            groupInfo.setMaxCnt(c.getInt(c.getColumnIndex("max_count")));
            groupInfo.setGroupMuteStatus(GroupMuteStatus.valueOf(c.getInt(c.getColumnIndex("is_mute"))));
            groupInfo.setJoinVerify(GroupJoinVerify.valueOf(c.getInt(c.getColumnIndex("is_verify"))));
            groupInfo.setGroupStatus(GroupStatus.valueOf(c.getInt(c.getColumnIndex("group_status"))));
            groupInfo.setPermissionLevelForInviteMember(c.getInt(c.getColumnIndex("permission_invite_member")));
            groupInfo.setPermissionLevelForPublishNotice(c.getInt(c.getColumnIndex("permission_publish_notice")));
            groupInfo.setMembers(getGroupMembersFromDb(groupInfo.getId()));
            groups.add(groupInfo);
        }
        c.close();

        return groups;
    }

    @Override
    public void onConnectSuccess(String userId) {
        // Read by the mute handlers to drop notifications sent before this connect.
        connectedTime = System.currentTimeMillis();
    }

    /**
     * Each of these three getters reads the full row with members through getGroupInfoFromDb and
     * returns null when the group is not cached.
     */
    public GroupMuteStatus getGroupMuteStatus(String groupId) {
        GroupInfo groupInfo = getGroupInfoFromDb(groupId);
        if (groupInfo != null) {
            return groupInfo.getGroupMuteStatus();
        }
        return null;
    }

    public String getGroupManagerId(String groupId) {
        GroupInfo groupInfo = getGroupInfoFromDb(groupId);
        if (groupInfo != null) {
            return groupInfo.getManagerId();
        }
        return null;
    }

    public GroupJoinVerify getGroupJoinVerify(String groupId) {
        GroupInfo groupInfo = getGroupInfoFromDb(groupId);
        if (groupInfo != null) {
            return groupInfo.getJoinVerify();
        }
        return null;
    }

    /**
     * Consults only IMKit's in-memory group-user cache. defaultValue comes back when it holds no
     * nickname.
     */
    public String getStaffDisplayNameInGroupFromCache(String groupId, String staffId, String defaultValue) {
        GroupUserInfo groupNickName = null;
        groupNickName = RongContext.getInstance().getGroupUserInfoFromCache(groupId, staffId);
        if (groupNickName != null && !TextUtils.isEmpty(groupNickName.getNickname())) {
            return groupNickName.getNickname();
        }
        return defaultValue;
    }

    /**
     * Alias first, then group nickname. The member lookup never returns null, so a missing row
     * only yields an empty nickname.
     */
    private String getStaffDisplayNameInGroupFromDb(String groupId, String staffId, String defaultValue) {
        // A NullPointerException from the lookups is caught, and defaultValue is returned.
        try {
            StaffInfo staffInfo = UserTask.getInstance().getStaffInfoFromDB(staffId);
            if (staffInfo != null && !TextUtils.isEmpty(staffInfo.getAlias())) {
                return staffInfo.getAlias();
            } else {
                GroupMemberInfo groupMember = getGroupMemberFromDb(groupId, staffId);
                if (groupMember != null && !TextUtils.isEmpty(groupMember.getNickName())) {
                    return groupMember.getNickName();
                }
            }
        } catch (NullPointerException exception) {

        }
        return defaultValue;
    }

    /**
     * IMKit's cached nickname comes first, then the DB. The result is "" for empty ids or when
     * nothing is found.
     */
    public String getStaffDisplayNameInGroupFromDb(String groupId, String staffId) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(staffId)) {
            return "";
        }
        GroupUserInfo groupNickName = RongContext.getInstance().getGroupUserInfoFromCache(groupId, staffId);
        if (groupNickName != null && !TextUtils.isEmpty(groupNickName.getNickname())) {
            return groupNickName.getNickname();
        } else {
            return getStaffDisplayNameInGroupFromDb(groupId, staffId, "");
        }
    }

    /**
     * Returns the in-group nickname info only when the staff has no alias.
     */
    public GroupUserInfo getGroupUserInfo(StaffInfo staffInfo, GroupSingleMemberInfo memberInfo) {
        // A nickname is returned only when the staff has no alias.
        if (staffInfo == null || TextUtils.isEmpty(staffInfo.getAlias())) {
            if (memberInfo != null && !TextUtils.isEmpty(memberInfo.getNickName())) {
                return new GroupUserInfo(memberInfo.getGroupId(), memberInfo.getMemberId(), memberInfo.getNickName());
            }
        }
        return null;
    }

    /**
     * Same rule as getGroupUserInfo, returning just the nickname text or null.
     */
    public String getGroupMemberNickName(StaffInfo staffInfo, GroupSingleMemberInfo memberInfo) {
        if (staffInfo == null || TextUtils.isEmpty(staffInfo.getAlias())) {
            if (memberInfo != null && !TextUtils.isEmpty(memberInfo.getNickName())) {
                return memberInfo.getNickName();
            }
        }
        return null;
    }

    public boolean checkIfManagerOnlyEnabled(GroupInfo groupInfo) {
        // True only when both levels are 1; a mixed setting gives false.
        return (groupInfo.getPermissionLevelForPublishNotice() == 1 && groupInfo.getPermissionLevelForInviteMember() == 1);
    }

    /**
     * An empty group id or keyword fails with ARGUMENT_ERROR on the caller's thread. Otherwise the
     * search runs on the work handler.
     */
    public void searchMuteListStaffFromGroup(
            final String keyword,
            final String groupId,
            final GroupMemberMuteStatus muteStatus,
            final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(keyword)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    // The search runs only when a callback is given.
                    List<SearchStaffInfo> staffInfoList = GroupTask.this.searchMuteListStaffFromDb(keyword, groupId, muteStatus);
                    callback.onSuccess(staffInfoList);
                }
            }
        });
    }

    /**
     * With a groupId, results are limited to that group's members with the given mute status, so
     * muteStatus must be non-null. The id is inlined with single quotes doubled. Without a
     * groupId, results are limited by the current user's type and the friends list.
     */
    private List<SearchStaffInfo> searchMuteListStaffFromDb(final String keyword, final String groupId, GroupMemberMuteStatus muteStatus) {
        List<SearchStaffInfo> staffInfoList = new ArrayList<>();

        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "searchMuteListStaffFromDb db is not init");
            return staffInfoList;
        }
        if (TextUtils.isEmpty(keyword)) {
            return staffInfoList;
        }
        // The escaped keyword fills the query, while the raw one is used for the match ranges
        // below.
        String escapeKeyword = DbHelper.sqliteEscape(keyword);
        if (TextUtils.isEmpty(escapeKeyword)) {
            return staffInfoList;
        }

        SQLiteDatabase readableDatabase = taskDispatcher.getDbHelper().getReadableDatabase();
        // Base query for a search without a group; the filters below are appended to it.
        String sql =
                "SELECT t_staff.uid, " +
                        "t_staff.name, " +
                        "t_staff.alias, " +
                        "t_depart.name, " +
                        "t_staff.portrait_url , " +
                        "t_staff.executive_level " +
                        "FROM t_staff " +
                        "LEFT JOIN t_depart ON depart_id = t_depart.uid " +
                        "WHERE ( " +
                        "t_staff.name LIKE '%?%' ESCAPE '/' " +
                        "OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/' " +
                        "OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/' " +
                        "OR t_staff.alias LIKE '%?%' ESCAPE '/' " +
                        "OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/' " +
                        "OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/') ";
        if (!TextUtils.isEmpty(groupId)) {
            // With a group the base query is replaced by one limited to that group's members whose
            // mute_status equals the given value, for example 1 for MUTE_BLACKLIST.
            sql =
                    "SELECT t_staff.uid, " +
                            "t_staff.name, " +
                            "t_staff.alias, " +
                            "t_depart.name, " +
                            "t_staff.portrait_url , " +
                            "t_staff.executive_level " +
                            "FROM t_staff " +
                            "LEFT JOIN t_depart ON depart_id = t_depart.uid " +
                            "WHERE ( " +
                            "t_staff.name LIKE '%?%' ESCAPE '/' " +
                            "OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/' " +
                            "OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/' " +
                            "OR t_staff.alias LIKE '%?%' ESCAPE '/' " +
                            "OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/' " +
                            "OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/') " +
                            "AND t_staff.uid IN (SELECT staff_id FROM t_group_member " +
                            "WHERE group_id = '" + groupId.replace("'", "''") + "' AND mute_status = " + muteStatus.getValue() + ")";
        }
        // Without a group, visitors see only staff in t_friends. Others see user types 0 and 2
        // always, and type 1 only when in t_friends. With no cached own staff info, neither filter
        // nor ordering is added.
        if (TextUtils.isEmpty(groupId)) {
            StaffInfo staff = CacheTask.getInstance().getMyStaffInfo();
            if (staff != null) {
                if (UserType.VISITOR.equals(staff.getUserType())) {
                    sql += "AND t_staff.uid IN (SELECT uid FROM t_friends) ORDER BY t_staff.name_pinyin_full";
                } else {
                    sql += "AND ((t_staff.user_type = 0 OR t_staff.user_type = 2) OR (t_staff.user_type = 1  AND t_staff.uid IN (SELECT uid FROM t_friends))) ORDER BY t_staff.name_pinyin_full";
                }
            }
        }

        // Every "?" in whichever query was built becomes the escaped keyword; rawQuery receives no
        // arguments.
        Cursor cursor = readableDatabase.rawQuery(sql.replace("?", escapeKeyword), null);
        while (cursor.moveToNext()) {
            SearchStaffInfo staffInfo = new SearchStaffInfo();
            staffInfo.setId(cursor.getString(0));
            String name = cursor.getString(1);
            staffInfo.setName(name);
            // A null name or alias gets no match range.
            if (name != null) {
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(name, keyword);
                if (range != null) {
                    staffInfo.setNameMatchStart(range.getStart());
                    staffInfo.setNameMatchEnd(range.getEnd() + 1);
                }
            }

            String alias = cursor.getString(2);
            if (alias != null) {
                staffInfo.setAlias(alias);
                SearchUtils.Range aliasRange = SearchUtils.rangeOfKeyword(alias, keyword);
                if (aliasRange != null) {
                    staffInfo.setAliasMatchStart(aliasRange.getStart());
                    staffInfo.setAliasMatchEnd(aliasRange.getEnd() + 1);
                }
            }

            staffInfo.setDepartName(cursor.getString(3));
            staffInfo.setPortraitUrl(cursor.getString(4));
            // Only executive_level 1 counts as an executive.
            staffInfo.setExecutive(cursor.getInt(5) == 1);

            staffInfoList.add(staffInfo);
        }
        cursor.close();

        return staffInfoList;
    }

    /**
     * Priority is staff alias, then group nickname, then staff name, then the given name. A
     * NullPointerException during the lookups leaves the given name.
     */
    public String getDisplayName(String groupId, String staffId, String name) {
        // Both lookups run before the priority is applied.
        String displayName = name;
        try {
            StaffInfo staffInfo = UserTask.getInstance().getStaffInfoFromDB(staffId);
            GroupMemberInfo groupMember = getInstance().getGroupMemberFromDb(groupId, staffId);
            if (staffInfo != null && !TextUtils.isEmpty(staffInfo.getAlias())) {
                displayName = staffInfo.getAlias();
            } else if (groupMember != null && !TextUtils.isEmpty(groupMember.getNickName())) {
                displayName = groupMember.getNickName();
            } else if (staffInfo != null && !TextUtils.isEmpty(staffInfo.getName())) {
                displayName = staffInfo.getName();
            }
        } catch (NullPointerException exception) {

        }
        return displayName;
    }

    @Override
    public void onReLogin(final ReLoginType type) {
        // Observers are called later on the UI handler, while reLoginType is assigned right away,
        // so they can already read it through getReLoginType.
        taskDispatcher.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                for (GetWayTask.LoginStateObserver observer : loginStateObservers) {
                    observer.onReLogin(type);
                }
            }
        });
        reLoginType = type;

    }

    /**
     * Null until onReLogin runs, and again after clearReloginType.
     */
    public ReLoginType getReLoginType() {
        return reLoginType;
    }

    public void clearReloginType() {
        reLoginType = null;
    }

    /**
     * Drops every login-state observer at once.
     */
    public void clearLoginStateObserver() {
        loginStateObservers.clear();
    }

    public void addLoginStateObserver(GetWayTask.LoginStateObserver observer) {
        loginStateObservers.add(observer);
    }

    public void removeLoginStateObserver(GetWayTask.LoginStateObserver observer) {
        loginStateObservers.remove(observer);
    }

    public void getGroupInfoByIdFromServer(final String groupId, final Callback<GroupInfo> callback) {
        // Any successful response is saved to t_group, so callers passing a null callback use this
        // only to refresh the cache.
        String path = String.format(GROUP_INFO_BY_GID, groupId);
        taskDispatcher.getHttpClientHelper().get(path, new HttpClientHelper.Callback<GroupInfo>() {
            @Override
            public void onSuccess(final GroupInfo value) {
                RceLog.i(TAG, "groupInfo: getGroupInfoByIdFromServer onSuccess:" + groupId + ", data:" + value.toString());
                // Saved even for a group this user dismissed. getGroupInfoFromServer checks
                // removedGroupIdArray before saving, but this method does not.
                saveGroupInfoToDb(value);
                if (callback != null) {
                    callback.onSuccess(value);
                }
            }

            @Override
            public void onFail(RceErrorCode code) {
                RceLog.i(TAG, "groupInfoProvider: getGroupInfoByIdFromServer onFail:" + groupId + ", error:" + code);
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    public void getGroupMembersListFromServer(final String groupId, int pageNum, int pageSize, final Callback<List<GroupMemberInfo>> callback) {
        String path = String.format(GROUP_MEMBERS_LIST, groupId);
        Map<String, String> params = new HashMap<>();
        // Callers pass 1 for the first page, the same numbering getGroupMembersFromDb uses.
        params.put("pageNum", "" + pageNum);
        params.put("pageSize", "" + pageSize);
        taskDispatcher.getHttpClientHelper().get(path, params, new HttpClientHelper.Callback<List<GroupMemberInfo>>() {
            @Override
            public void onSuccess(List<GroupMemberInfo> list) {
                RceLog.d(TAG, "groupMemberInfo: getGroupMembersListFromServer:" + groupId);
                // Only a first page shorter than pageSize is the whole membership, and only it
                // replaces the group's cached rows through saveGroupMemberListToDb. A request for
                // 9 members of a group of hundreds leaves t_group_member as it was.
                saveMemberListToDb(list);
                // Save order matters: staff rows first, then membership.
                if (pageNum == 1 && list.size() < pageSize) {
                    saveGroupMemberListToDb(groupId, list);
                }
                if (callback != null) {
                    callback.onSuccess(list);
                }
            }

            @Override
            public void onFail(RceErrorCode code) {
                RceLog.d(TAG, "groupMemberInfo: getGroupMembersListFromServer onFail:" + groupId + ", error:" + code);
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    /**
     * Member mute states as stored in t_group_member.mute_status and sent as mute_status: NORMAL
     * 0, MUTE_BLACKLIST 1, MUTE_WHITELIST 2.
     */
    public enum GroupMemberMuteStatus {

        NORMAL(0), MUTE_BLACKLIST(1), MUTE_WHITELIST(2);
        private int value;

        GroupMemberMuteStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values fall back to NORMAL.
         */
        public static GroupMemberMuteStatus valueOf(int i) {
            for (GroupMemberMuteStatus status : values()) {
                if (i == (status.getValue())) {
                    return status;
                }
            }
            return NORMAL;
        }
    }

    /**
     * Group state stored in t_group.group_status: NORMAL 0, DISMISS 2.
     */
    public enum GroupStatus {

        NORMAL(0), DISMISS(2);

        private int value;

        GroupStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values fall back to NORMAL; valueOf(1) gives NORMAL, since 1 is not defined.
         */
        public static GroupStatus valueOf(int i) {
            for (GroupStatus status : values()) {
                if (i == (status.getValue())) {
                    return status;
                }
            }
            return NORMAL;
        }
    }

    /**
     * Join verification stored in t_group.is_verify and sent as need_join_permit: VERIFY_OFF 0,
     * VERIFY_ON 1.
     */
    public enum GroupJoinVerify {
        VERIFY_OFF(0), VERIFY_ON(1);

        private int value;

        GroupJoinVerify(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values fall back to VERIFY_OFF.
         */
        public static GroupJoinVerify valueOf(int i) {
            for (GroupJoinVerify status : values()) {
                if (i == (status.getValue())) {
                    return status;
                }
            }
            return VERIFY_OFF;
        }
    }

    /**
     * A plain value pair with no int lookup: WHITE 0, BLACK 1.
     */
    public enum MemberMuteStatusType {

        WHITE(0), BLACK(1);
        int value;

        MemberMuteStatusType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Carries the group id, the mute notification and its sentTime; only notifications sent after
     * the latest connect are posted.
     */
    public class GroupMuteEvent {
        /**
         * The mute notification itself, so subscribers can read its action type and targets.
         */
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

    /**
     * Carries the permission map built by Builder, and only Builder gives an instance a map.
     */
    private static class GroupPermissionParams {
        private Map<String, Object> params;

        public Map<String, Object> getPermissionParams() {
            return params;
        }

        public static class Builder {
            /**
             * Server field names for the three permissions.
             */
            private static final String PARAM_INVITE_MEMBER = "invite_member";
            private static final String PARAM_PUBLISH_NOTICE = "publish_group_notice";
            private static final String PARAM_NEED_JOIN_PERMIT = "need_join_permit";

            /**
             * A fresh map per Builder. Each setter overwrites only its own key.
             */
            private Map<String, Object> params = new HashMap<>();

            public GroupPermissionParams.Builder setInviteMemberPermission(int value) {
                params.put(PARAM_INVITE_MEMBER, value);
                return this;
            }

            public GroupPermissionParams.Builder setPublishNoticePermission(int value) {
                params.put(PARAM_PUBLISH_NOTICE, value);
                return this;
            }

            public GroupPermissionParams.Builder setJoinGroupValidationPermission(GroupJoinVerify joinVerify) {
                params.put(PARAM_NEED_JOIN_PERMIT, joinVerify.getValue());
                return this;
            }

            public GroupPermissionParams build() {
                GroupPermissionParams p = new GroupPermissionParams();
                // build hands over the builder's own map, not a copy. Only the keys that were set
                // are sent.
                p.params = params;
                return p;
            }
        }
    }
}
