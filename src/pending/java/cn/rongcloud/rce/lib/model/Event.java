/*
 * Groups the app's event payloads as static nested classes of an outer class that itself holds
 * nothing. Each nested class is a plain carrier: a constructor stores its arguments and accessors
 * or public fields hand them back, with no logic beyond two toString methods. Many request-result
 * classes share one shape: final isSuccess and RceErrorCode fields plus a result field that often
 * stays writable. Empty classes carry no data, so their type alone is the signal.
 */
package cn.rongcloud.rce.lib.model;

import cn.rongcloud.rce.lib.net.RceErrorCode;

import io.rong.imkit.model.AppNotificationInfo;
import io.rong.imkit.model.UIMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.List;

import okhttp3.Response;

public class Event {

    /**
     * Records whether single forwarding is supported for one conversation, identified by target id
     * and conversation type together; all three values are fixed at construction.
     */
    public static class  SupportSingleForwardEvent{
        private boolean supportSingleForward;
        private String conversationTargetId;
        private Conversation.ConversationType conversationType;

        public SupportSingleForwardEvent(boolean supportSingleForward, String conversationTargetId, Conversation.ConversationType conversationType) {
            this.supportSingleForward = supportSingleForward;
            this.conversationTargetId = conversationTargetId;
            this.conversationType = conversationType;
        }

        public boolean isSupportSingleForward() {
            return supportSingleForward;
        }

        public String getConversationTargetId() {
            return conversationTargetId;
        }

        public Conversation.ConversationType getConversationType() {
            return conversationType;
        }
    }

    /**
     * Names one message by its integer id; there is no setter, so the id is fixed once built.
     */
    public static class UpdateMsgItemEvent {
        private  int msgId;

        public UpdateMsgItemEvent(int msgId) {
            this.msgId = msgId;
        }

        public int getMsgId() {
            return msgId;
        }
    }

    /**
     * Carries a message's text as given, null included, with no setter.
     */
    public static class ReeditEvent {
        private String msgText;

        public ReeditEvent(String msgText) {
            this.msgText = msgText;
        }

        public String getMsgText() {
            return msgText;
        }
    }

    public static class SyncStartEvent {
    }

    /**
     * Reports the end of a sync for one kind of data, staff, department or organization, and
     * whether it succeeded; unlike most events here, both values can be changed after
     * construction.
     */
    public static class SyncCompleteEvent {
        public enum DataType{
            DATA_STAFF,
            DATA_DEPARTMENT,
            DATA_ORGANIZATION,
        }
        private boolean isSuccess;
        private DataType dataType;

        /**
         * Takes the data type first and the success flag second, the reverse of the field order,
         * so callers must pass arguments in this order.
         */
        public SyncCompleteEvent(DataType dataType, boolean isSuccess) {
            this.isSuccess = isSuccess;
            this.dataType = dataType;
        }

        /**
         * Returns the success flag; the getter is named getSuccessStatus rather than isSuccess.
         */
        public boolean getSuccessStatus() {
            return isSuccess;
        }

        public void setSuccessStatus(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }

        public DataType getDataType() {
            return dataType;
        }

        public void setDataType(DataType dataType) {
            this.dataType = dataType;
        }
    }

    /**
     * Names a group by target id along with an integer message id; both are fixed at construction.
     */
    public static class GroupMemberChangeEvent {
        private String targetId;
        private int messageId;

        public GroupMemberChangeEvent(String targetId, int messageId) {
            this.targetId = targetId;
            this.messageId = messageId;
        }

        public String getTargetId() {
            return targetId;
        }

        public int getMessageId() {
            return messageId;
        }
    }

    /**
     * Pairs a target id with a boolean that is stored as given and read back through getEnable.
     */
    public static class PublicServiceDisabledEvent {
        private String targetId;
        private boolean enable;

        public PublicServiceDisabledEvent(String targetId, boolean enable) {
            this.targetId = targetId;
            this.enable = enable;
        }

        public String getTargetId() {
            return targetId;
        }

        public boolean getEnable() {
            return enable;
        }

    }

    /**
     * Wraps one UIMessage, replaceable through its setter; OnCustomLongClickEvent below has the
     * same shape, and only the type tells the two apart.
     */
    public static class OnReferenceLongClickEvent {
        private UIMessage uiMessage;

        public OnReferenceLongClickEvent(UIMessage uiMessage) {
            this.uiMessage = uiMessage;
        }

        public UIMessage getUiMessage() {
            return uiMessage;
        }

        public void setUiMessage(UIMessage uiMessage) {
            this.uiMessage = uiMessage;
        }
    }

    public static class OnCustomLongClickEvent {
        private UIMessage uiMessage;

        public OnCustomLongClickEvent(UIMessage uiMessage) {
            this.uiMessage = uiMessage;
        }

        public UIMessage getUiMessage() {
            return uiMessage;
        }

        public void setUiMessage(UIMessage uiMessage) {
            this.uiMessage = uiMessage;
        }
    }

    /**
     * Empty marker; its type is the whole message.
     */
    public static class StaffCompanyUpdateEvent{}

    /**
     * Has no constructor taking arguments, so errorCode is 0 until setErrorCode is called; a long
     * holds codes beyond int range.
     */
    public static class ResolveHWPushEvent{
        private long errorCode;

        public long getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(long errorCode) {
            this.errorCode = errorCode;
        }
    }

    public static class ClearMomentUpdateEvent {
    }

    /**
     * Pairs a user id with a count; the constructor sets both, and setters allow either to change
     * later.
     */
    public static class UnReadMsgCountChangedEvent {

        /**
         * 对方userId
         */
        private String creatorId;
        private int count;

        public String getCreatorId() {
            return creatorId;
        }

        public void setCreatorId(String creatorId) {
            this.creatorId = creatorId;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public UnReadMsgCountChangedEvent(String creatorId, int count) {
            this.creatorId = creatorId;
            this.count = count;
        }
    }

    /**
     * Carries only the creator user id, which can be replaced after construction.
     */
    public static class MomentUpdateEvent {

        /**
         * 对方userId
         */
        private String creatorId;

        public String getCreatorId() {
            return creatorId;
        }

        public void setCreatorId(String creatorId) {
            this.creatorId = creatorId;
        }

        public MomentUpdateEvent(String creatorId) {
            this.creatorId = creatorId;
        }
    }

    public static class ReloadWebPageEvent {
    }

    /**
     * Identifies one member of one group by group id and user id and carries that member's
     * nickname; all three are fixed once built.
     */
    public static class GroupMemberInfoUpdateEvent {
        private String groupId;
        private String userId;
        private String nickname;

        public GroupMemberInfoUpdateEvent(String groupId, String userId, String nickname) {
            this.groupId = groupId;
            this.userId = userId;
            this.nickname = nickname;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getUserId() {
            return userId;
        }

        public String getNickname() {
            return nickname;
        }
    }

    public static class ClearApprovalUnreadCount{
    }

    /**
     * Bundles a StaffInfo with an integer position; the position is stored as given, with no range
     * check.
     */
    public static class StaffInfoUpdateEvent {
        private StaffInfo staffInfo;
        private int position;

        public StaffInfoUpdateEvent(StaffInfo staffInfo, int position) {
            this.staffInfo = staffInfo;
            this.position = position;
        }

        public StaffInfo getStaffInfo() {
            return staffInfo;
        }

        public int getPosition() {
            return position;
        }
    }

    public static class OnContactNeedUpdateEvent {
    }

    public static class CallLogUpdateEvent {
    }

    /**
     * First of the result-style events: isSuccess and rceErrorCode are final public fields that a
     * receiver reads directly; here the payload, finalUrl, is final as well.
     */
    public static class GetWayTicketEvent{
        public final boolean isSuccess;
        public final RceErrorCode rceErrorCode;
        public final String finalUrl;

        public GetWayTicketEvent(boolean isSuccess, RceErrorCode rceErrorCode, String finalUrl) {
            this.isSuccess = isSuccess;
            this.rceErrorCode = rceErrorCode;
            this.finalUrl = finalUrl;
        }
    }

    /**
     * Same shape, with a GetWayLoginInfo payload; all three fields are final.
     */
    public static class GetWayLoginEvent{
        public final boolean isSuccess;
        public final RceErrorCode rceErrorCode;
        public final GetWayLoginInfo getWayLoginInfo;

        public GetWayLoginEvent(boolean isSuccess, RceErrorCode rceErrorCode, GetWayLoginInfo getWayLoginInfo) {
            this.isSuccess = isSuccess;
            this.rceErrorCode = rceErrorCode;
            this.getWayLoginInfo = getWayLoginInfo;
        }
    }

    public static class GetWayGetImageCodeEvent{
        public final boolean isSuccess;
        public final RceErrorCode rceErrorCode;
        public final GetWayImageCodeInfo imageCodeInfo;

        public GetWayGetImageCodeEvent(boolean isSuccess, RceErrorCode rceErrorCode, GetWayImageCodeInfo imageCodeInfo) {
            this.isSuccess = isSuccess;
            this.rceErrorCode = rceErrorCode;
            this.imageCodeInfo = imageCodeInfo;
        }
    }

    /**
     * Carries only the success flag and error code, with no payload.
     */
    public static class GetWaySendMsgCodeEvent{
        public final boolean isSuccess;
        public final RceErrorCode rceErrorCode;

        public GetWaySendMsgCodeEvent(boolean isSuccess, RceErrorCode rceErrorCode) {
            this.isSuccess = isSuccess;
            this.rceErrorCode = rceErrorCode;
        }
    }

    /**
     * Here the payload field is not final, so a receiver can replace loginInfo after construction
     * while isSuccess and rceErrorCode stay fixed.
     */
    public static class LoginGetWaySessionIdEvent{
        public final boolean isSuccess;
        public final RceErrorCode rceErrorCode;
        public GetWayLoginInfo loginInfo;

        public LoginGetWaySessionIdEvent(boolean isSuccess, RceErrorCode rceErrorCode, GetWayLoginInfo loginInfo) {
            this.isSuccess = isSuccess;
            this.rceErrorCode = rceErrorCode;
            this.loginInfo = loginInfo;
        }
    }

    /**
     * The list is stored by reference, not copied, so later changes to the caller's list show
     * through approvalUrlInfos.
     */
    public static class GetApprovalUrlEvent{
        public final boolean isSuccess;
        public final RceErrorCode rceErrorCode;
        public List<ApprovalUrlInfo> approvalUrlInfos;

        public GetApprovalUrlEvent(boolean isSuccess, RceErrorCode rceErrorCode, List<ApprovalUrlInfo> approvalUrlInfos) {
            this.isSuccess = isSuccess;
            this.rceErrorCode = rceErrorCode;
            this.approvalUrlInfos = approvalUrlInfos;
        }
    }

    public static class GetMoxueyuanUrlEvent{
        public final boolean isSuccess;
        public final RceErrorCode rceErrorCode;
        public String url;

        public GetMoxueyuanUrlEvent(boolean isSuccess, RceErrorCode rceErrorCode, String url) {
            this.isSuccess = isSuccess;
            this.rceErrorCode = rceErrorCode;
            this.url = url;
        }
    }

    public static class GetCloudDocUrlEvent{
        public final boolean isSuccess;
        public final RceErrorCode rceErrorCode;
        public CloudDocUrlInfo cloudDocUrlInfo;

        public GetCloudDocUrlEvent(boolean isSuccess, RceErrorCode rceErrorCode, CloudDocUrlInfo cloudDocUrlInfo) {
            this.isSuccess = isSuccess;
            this.rceErrorCode = rceErrorCode;
            this.cloudDocUrlInfo = cloudDocUrlInfo;
        }
    }

    /**
     * Carries only the success flag and error code.
     */
    public static class UserComplainEvent{
        public final boolean isSuccess;
        public final RceErrorCode rceErrorCode;

        public UserComplainEvent(boolean isSuccess, RceErrorCode rceErrorCode) {
            this.isSuccess = isSuccess;
            this.rceErrorCode = rceErrorCode;
        }
    }

    public static class HomePageEvent{
        public final boolean isSuccess;
        public final RceErrorCode rceErrorCode;
        public HomePageInfo homePageInfo;

        public HomePageEvent(boolean isSuccess, RceErrorCode rceErrorCode, HomePageInfo homePageInfo) {
            this.isSuccess = isSuccess;
            this.rceErrorCode = rceErrorCode;
            this.homePageInfo = homePageInfo;
        }
    }

    public static class GetVpnTokenEvent{
        public final boolean isSuccess;
        public final RceErrorCode rceErrorCode;
        public VpnInfo vpnInfo;

        public GetVpnTokenEvent(boolean isSuccess, RceErrorCode rceErrorCode, VpnInfo vpnInfo) {
            this.isSuccess = isSuccess;
            this.rceErrorCode = rceErrorCode;
            this.vpnInfo = vpnInfo;
        }
    }

    /**
     * Carries a toast string next to the result flag and code, stored as given.
     */
    public static class ShowMsgCodeEvent{
        public final boolean isSuccess;
        public final RceErrorCode rceErrorCode;
        public String toast;

        public ShowMsgCodeEvent(boolean isSuccess, RceErrorCode rceErrorCode, String toast) {
            this.isSuccess = isSuccess;
            this.rceErrorCode = rceErrorCode;
            this.toast = toast;
        }
    }

    /**
     * Holds a list of login status entries, stored by reference, with no setter.
     */
    public static class LoginStatusEvent {
        private List<LoginInfo.LoginStatusEntity> entityList;

        public LoginStatusEvent(List<LoginInfo.LoginStatusEntity> entityList) {
            this.entityList = entityList;
        }

        public List<LoginInfo.LoginStatusEntity> getEntityList() {
            return entityList;
        }

        /**
         * Builds text from the list's own toString; a null list gives
         * LoginStatusEvent{entityList=null}.
         */
        @Override
        public String toString() {
            return "LoginStatusEvent{" + "entityList=" + entityList + "}";
        }
    }

    /**
     * The fields have package access, so classes in this package can change them even though only
     * getters are public.
     */
    public static class AliasChangedEvent {
        String userId;
        String alias;
        int position;

        public AliasChangedEvent(String userId, String alias, int position) {
            this.userId = userId;
            this.alias = alias;
            this.position = position;
        }

        public String getUserId() {
            return userId;
        }

        public String getAlias() {
            return alias;
        }

        public int getPosition() {
            return position;
        }

    }

    /**
     * Carries a group name in a package-visible field, read through getName.
     */
    public static class GroupUpdateNameEvent {
        String name;

        public GroupUpdateNameEvent(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Wraps the name in single quotes: a name Team gives GroupUpdateNameEvent{name='Team'},
         * and a null name gives name='null'.
         */
        @Override
        public String toString() {
            return new StringBuffer().append("GroupUpdateNameEvent{").append("name='").append(name).append('\'').append('}').toString();
        }
    }

    public static class BackToConversationListEvent {
    }

    /**
     * Wraps one FriendInfo, fixed at construction.
     */
    public static class FriendInfoEvent {
        private FriendInfo friendInfo;

        public FriendInfoEvent(FriendInfo friendInfo) {
            this.friendInfo = friendInfo;
        }

        public FriendInfo getFriendInfo() {
            return friendInfo;
        }
    }

    public static class FriendAcceptRequestEvent {
        private String userId;

        public FriendAcceptRequestEvent(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }

    /**
     * Public boolean field, writable by any holder.
     */
    public static class WebViewCanGoBackEvent{
        public boolean isCanGoBack;

        public WebViewCanGoBackEvent(boolean isCanGoBack) {
            this.isCanGoBack = isCanGoBack;
        }
    }

    public static class FriendRequestUpdateEvent{

    }

    /**
     * Stores a request count; its getter is named getRequestUnreadCount but returns that same
     * value unchanged.
     */
    public static class FriendRequestEvent {
        private int requestCount;

        public FriendRequestEvent(int requestCount) {
            this.requestCount = requestCount;
        }

        public int getRequestUnreadCount() {
            return requestCount;
        }
    }

    public static class GroupChatForbiddenWords {
    }

    /**
     * Carries a group, its member list, and whether the group's managers changed.
     */
    public static class GroupInfoUpdateEvent {
        private GroupInfo groupInfo;
        private List<GroupMemberInfo> groupMemberInfoList;
        private boolean isGroupManagerChanged;

        /**
         * The two-argument form leaves isGroupManagerChanged at false; use the three-argument form
         * or the setter to mark a manager change.
         */
        public GroupInfoUpdateEvent(GroupInfo groupInfo, List<GroupMemberInfo> groupMemberInfoList) {
            this.groupInfo = groupInfo;
            this.groupMemberInfoList = groupMemberInfoList;
        }

        public GroupInfoUpdateEvent(GroupInfo groupInfo, List<GroupMemberInfo> groupMemberInfoList, boolean isGroupManagerChanged) {
            this.groupInfo = groupInfo;
            this.groupMemberInfoList = groupMemberInfoList;
            this.isGroupManagerChanged = isGroupManagerChanged;
        }

        public GroupInfo getGroupInfo() {
            return groupInfo;
        }

        public List<GroupMemberInfo> getGroupMemberInfoList() {
            return groupMemberInfoList;
        }

        public boolean isGroupManagerChanged() {
            return isGroupManagerChanged;
        }

        public void setGroupManagerChanged(boolean groupManagerChanged) {
            isGroupManagerChanged = groupManagerChanged;
        }
    }

    public static class UpdateSelfDestructTimeEvent {

    }

    /**
     * Holds an okhttp3 Response and a page type string; an OkHttp response body is a one-shot
     * stream, so only one reader can consume it, and it should be closed once read.
     */
    public static class TelnetEvent {
        public Response response;
        public String webPageType;

        public TelnetEvent(Response response, String webPageType) {
            this.response = response;
            this.webPageType = webPageType;
        }
    }

    /**
     * Takes the card second and the error code third, unlike the other result events, which put
     * the error code second; because the types differ, passing them the other way round does not
     * compile.
     */
    public static class ContactCardEvent {
        public final boolean isSuccess;
        public final RceErrorCode rceErrorCode;
        public ContactCard contactCard;

        public ContactCardEvent(boolean isSuccess, ContactCard contactCard, RceErrorCode rceErrorCode) {
            this.isSuccess = isSuccess;
            this.rceErrorCode = rceErrorCode;
            this.contactCard = contactCard;
        }
    }

    /**
     * Public count field, set at construction and writable afterwards.
     */
    public static class UpdateTodoMessageEvent{
        public int count;

        public UpdateTodoMessageEvent(int count) {
            this.count = count;
        }
    }

    /**
     * Wraps one imlib Message in a public field.
     */
    public static class UpdateMessageEvent {
        public Message message;

        public UpdateMessageEvent(Message message) {
            this.message = message;
        }
    }

    /**
     * This and StartAudioChatClickEvent both carry only a target id; they differ in type only.
     */
    public static class StartVideoChatClickEvent{
        public String targetId;

        public StartVideoChatClickEvent(String targetId) {
            this.targetId = targetId;
        }
    }

    public static class StartAudioChatClickEvent{
        public String targetId;

        public StartAudioChatClickEvent(String targetId) {
            this.targetId = targetId;
        }
    }

    /**
     * Empty marker with no fields.
     */
    public static class CheckVpnCodeEvent{
    }

    /**
     * Result event whose payload is an OgUrlParserInfo.
     */
    public static class OgUrlParserEvent {
        public final boolean isSuccess;
        public final RceErrorCode rceErrorCode;
        public OgUrlParserInfo ogUrlParserInfo;

        public OgUrlParserEvent(boolean isSuccess, RceErrorCode rceErrorCode, OgUrlParserInfo ogUrlParserInfo) {
            this.isSuccess = isSuccess;
            this.rceErrorCode = rceErrorCode;
            this.ogUrlParserInfo = ogUrlParserInfo;
        }
    }

    /**
     * This and AppUpdateNoticeConversationListEvent have identical fields; only the type tells a
     * receiver which one it got.
     */
    public static class AppUpdateNoticeEvent{
        public AppNotificationInfo appNotificationInfo;

        public AppUpdateNoticeEvent(AppNotificationInfo appNotificationInfo) {
            this.appNotificationInfo = appNotificationInfo;
        }
    }

    public static class AppUpdateNoticeConversationListEvent{
        public AppNotificationInfo appNotificationInfo;

        public AppUpdateNoticeConversationListEvent(AppNotificationInfo appNotificationInfo) {
            this.appNotificationInfo = appNotificationInfo;
        }
    }
}
