/*
 * Sets up the chat kit for this app. init registers the custom message content types and the item
 * providers that draw messages and conversation-list rows. It then registers the activities that
 * kit and app routes resolve to, the click listeners for conversations and messages, the rule for
 * high-priority notifications, the message long-press menu and the input panel extensions. The
 * listeners registered in init call the static helpers further down, and they share a few static
 * fields: the forward listener list, the time of the last accepted link tap, and the conversation
 * being opened from the list. Other code can add forward listeners and the contact-card module,
 * and can release the opening guard, through public static methods. getReminderMessage maps server
 * error codes to text for the user.
 */
package cn.rongcloud.rce.kit.provider;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.common.bean.SpeechToTextDbInfo;
import cn.rongcloud.common.cache.CommonCacheUtil;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.router.RouterFactory;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.UnifiedPermissionManager;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contact.UserDetailActivity;
import cn.rongcloud.group.GroupJoinApprovalListActivity;
import cn.rongcloud.group.search.activities.GroupMemberListEditActivity;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.pendants.MyPortraitPendantsActivity;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.chat.ChangeGroupPhotoActivity;
import cn.rongcloud.rce.kit.ui.chat.ChatActivity;
import cn.rongcloud.rce.kit.ui.chat.FileListActivity;
import cn.rongcloud.rce.kit.ui.chat.HistoryOgUrlListActivity;
import cn.rongcloud.rce.kit.ui.chat.ReadReceiptDetailActivity;
import cn.rongcloud.rce.kit.ui.chat.ReeditRecallMsgPref;
import cn.rongcloud.rce.kit.ui.chat.RobotChatDetailActivity;
import cn.rongcloud.rce.kit.ui.chat.morewindow.MoreWindowChatActivity;
import cn.rongcloud.rce.kit.ui.chat.provider.RceGatherChatItemProvider;
import cn.rongcloud.rce.kit.ui.chat.provider.RceGroupChatItemProvider;
import cn.rongcloud.rce.kit.ui.chat.provider.RcePrivateChatItemProvider;
import cn.rongcloud.rce.kit.ui.chat.publicService.PublicServiceMergeActivity;
import cn.rongcloud.rce.kit.ui.chat.publicService.PublicServiceSingleImagePreviewActivity;
import cn.rongcloud.rce.kit.ui.chat.publicService.oldPs.PublicServiceChatDetailActivity;
import cn.rongcloud.rce.kit.ui.forward.ForwardActivity;
import cn.rongcloud.rce.kit.ui.forward.ForwardSelectContactAndGroupActivity;
import cn.rongcloud.rce.kit.ui.group.JoinGroupStatusActivity;
import cn.rongcloud.rce.kit.ui.group.SetGroupInfoActivity;
import cn.rongcloud.rce.kit.ui.jobtag.JobTagApplyActivity;
import cn.rongcloud.rce.kit.ui.login.LoginActivityMsgCode;
import cn.rongcloud.rce.kit.ui.login.LoginToComputerActivity;
import cn.rongcloud.rce.kit.ui.me.SettingActivity;
import cn.rongcloud.rce.kit.ui.me.UserAvatarCameraActivity;
import cn.rongcloud.rce.kit.ui.me.UserAvatarClipActivity;
import cn.rongcloud.rce.kit.ui.me.UserPersonalPortraitActivity;
import cn.rongcloud.rce.kit.ui.oa.OAInnerActivity;
import cn.rongcloud.rce.kit.ui.preview.BitmapPreviewActivity;
import cn.rongcloud.rce.kit.ui.rtc.JoinMeetingActivity;
import cn.rongcloud.rce.kit.ui.rtc.StartMeetingActivityGrid;
import cn.rongcloud.rce.kit.ui.task.TaskActivity;
import cn.rongcloud.rce.kit.ui.task.TaskModuleManager;
import cn.rongcloud.rce.kit.ui.vpn.VpnInstallTipsActivity;
import cn.rongcloud.rce.kit.ui.vpn.VpnVerifyTokenToComputerActivity;
import cn.rongcloud.rce.kit.ui.web.AiRecordWebBridgeActivity;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import cn.rongcloud.rce.kit.ui.widget.dialog.PhoneNumberActionDialog;
import cn.rongcloud.searchx.cloud.CloudSearchCenterActivity;
import cn.rongcloud.select.SelectStaffActivity;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.web.CommonDealUrlUtil;
import cn.rongcloud.widget.PromptDialog;

import com.brivario.teams.favorites.FavoritesUtils;
import com.brivario.teams.qrcode.QRCodeResultActivity;
import com.brivario.teams.qrcode.barcodescanner.CaptureActivity;
import com.brivario.teams.qrcode.qrcodemanager.QRCodeManager;
import com.brivario.teamslib.config.UniformAuth;
import com.brivario.teamsui.kit.ChatListFloatWindow;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.callkit.SingleCallActivity;
import io.rong.callkit.message.RMInviteMessage;
import io.rong.callkit.message.ZJCallAcceptMessage;
import io.rong.callkit.message.ZJCallCancelMessage;
import io.rong.callkit.message.ZJCallHangupMessage;
import io.rong.callkit.message.ZJCallInviteMessage;
import io.rong.callkit.message.ZJCallModifyMediaMessage;
import io.rong.callkit.message.ZJCallRingingMessage;
import io.rong.callkit.message.ZJCallSTerminateMessage;
import io.rong.callkit.message.ZJCallStatusSyncMessage;
import io.rong.callkit.message.ZJMeetingCallInviteMessage;
import io.rong.common.FileUtils;
import io.rong.contactcard.message.ContactMessageItemProvider;
import io.rong.file.preview.BaseFilePreviewActivity;
import io.rong.file.preview.WebFilePreviewActivity;
import io.rong.imkit.IMCenter;
import io.rong.imkit.MessageItemLongClickAction;
import io.rong.imkit.MessageItemLongClickActionManager;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.activity.CombineWebViewActivity;
import io.rong.imkit.config.ConversationClickListener;
import io.rong.imkit.config.ConversationListBehaviorListener;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.conversation.MessageZoomActivity;
import io.rong.imkit.conversation.extension.DefaultExtensionConfig;
import io.rong.imkit.conversation.extension.IExtensionModule;
import io.rong.imkit.conversation.extension.RongExtensionManager;
import io.rong.imkit.conversation.extension.component.plugin.IPluginModule;
import io.rong.imkit.conversation.messgelist.provider.LocationMessageItemProvider;
import io.rong.imkit.conversation.messgelist.provider.LocationRealTimeMessageProvider;
import io.rong.imkit.conversation.messgelist.provider.RichContentMessageItemProvider;
import io.rong.imkit.conversation.messgelist.provider.SightMessageItemProvider;
import io.rong.imkit.conversationlist.model.BaseUiConversation;
import io.rong.imkit.conversationlist.model.GatheredConversation;
import io.rong.imkit.delta.Delta;
import io.rong.imkit.delta.DeltaParser;
import io.rong.imkit.feature.emoticon.AndroidCollectionImgEmotionController;
import io.rong.imkit.feature.emoticon.IEmoticonTab;
import io.rong.imkit.feature.forward.CombineMessage;
import io.rong.imkit.feature.forward.ForwardManager;
import io.rong.imkit.feature.reference.ReferenceManager;
import io.rong.imkit.manager.AudioPlayManager;
import io.rong.imkit.message.AppReadNoticeMessage;
import io.rong.imkit.message.AppReceiptMessage;
import io.rong.imkit.message.AppUpdateNoticeMessage;
import io.rong.imkit.message.ApprovalMessage;
import io.rong.imkit.message.AutoReplyMessage;
import io.rong.imkit.message.ContactMessage;
import io.rong.imkit.message.DeltaContentMessage;
import io.rong.imkit.message.EmotionMessage;
import io.rong.imkit.message.GroupCommandMessage;
import io.rong.imkit.message.GroupJoinVerifyNotifyMessage;
import io.rong.imkit.message.GroupMemResignNotifyMessage;
import io.rong.imkit.message.GroupMemberChangedNotifyMessage;
import io.rong.imkit.message.GroupNoticeMessage;
import io.rong.imkit.message.GroupNotifyMessage;
import io.rong.imkit.message.KickOffMessage;
import io.rong.imkit.message.MarkDownContentMessage;
import io.rong.imkit.message.OGUrlParserContentMessage;
import io.rong.imkit.message.OGUrlParserPlaceHolderContentMessage;
import io.rong.imkit.message.PublicArticleMessage;
import io.rong.imkit.message.QWorkSessionMessage;
import io.rong.imkit.message.RCEDeviceMonitorMessage;
import io.rong.imkit.message.RCEMultiClientMessage;
import io.rong.imkit.message.RedPacketMessage;
import io.rong.imkit.message.ReferenceMessage;
import io.rong.imkit.message.SKTipsMessage;
import io.rong.imkit.message.T5tReferenceTextMessage;
import io.rong.imkit.message.UpdateStatusMessage;
import io.rong.imkit.message.UserTypeChangedMessage;
import io.rong.imkit.message.WorkNoticeContentMessage;
import io.rong.imkit.model.AppRobotInfo;
import io.rong.imkit.model.FavoritesEmotionInfo;
import io.rong.imkit.model.FavoritesInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.GroupSingleMemberInfo;
import io.rong.imkit.model.LaterDealWithContentInfo;
import io.rong.imkit.model.LaterDealWithMessageInfo;
import io.rong.imkit.model.PublicArticleItem;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.imenum.GroupMemberMuteStatus;
import io.rong.imkit.model.imenum.GroupMuteStatus;
import io.rong.imkit.model.internal.InternalFavoritesListInfo;
import io.rong.imkit.notification.DefaultInterceptor;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.ConversationTask;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.rcelib.event.SpeechToTextEvent;
import io.rong.imkit.rcelib.utils.NetIsolationUtil;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.utils.RongUtils;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.location.message.LocationMessage;
import io.rong.imlib.location.message.RealTimeLocationStartMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.ConversationIdentifier;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UnknownMessage;
import io.rong.imlib.model.UserInfo;
import io.rong.imlib.publicservice.message.PublicServiceMultiRichContentMessage;
import io.rong.imlib.publicservice.message.PublicServiceRichContentMessage;
import io.rong.message.FileMessage;
import io.rong.message.GIFMessage;
import io.rong.message.HandshakeMessage;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.NotificationMessage;
import io.rong.message.RecallNotificationMessage;
import io.rong.message.RichContentItem;
import io.rong.message.RichContentMessage;
import io.rong.message.SightMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;
import io.rong.picture.preview.MultiPicturePreviewActivity;
import io.rong.picture.preview.MultiPicturesPreviewByDateActivity;
import io.rong.picture.preview.SinglePicturePreviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members. Its state lives in static fields and in the kit singletons that init
 * fills.
 */
public class ProviderConfig {
    private static final String TAG = "ProviderConfig";
    /**
     * Length in milliseconds of the window in which another tap on the same conversation-list
     * entry is ignored after one has started opening it. isConversationAlreadyOpening measures it
     * with elapsedRealtime, so time spent in deep sleep also counts toward the window.
     */
    private static final long OPENING_GUARD_MS = 5000L;
    /**
     * 转发逻辑监听
     */
    private static List<ForwardActionListener> forwardActionListeners = new ArrayList<>();

    /**
     * Target of the conversation last launched from the list. markConversationOpening sets it and
     * clearOpeningConversation sets it back to null. Together with the two fields below it guards
     * against launching the same chat twice within a short time.
     */
    private static String openingTargetId;
    /**
     * Integer value of the conversation type, stored along with openingTargetId. A tap on the same
     * target under another conversation type does not match the guard.
     */
    private static int openingConversationType;
    /**
     * elapsedRealtime reading taken when the last opening was recorded. The OPENING_GUARD_MS
     * window starts here.
     */
    private static long openingAt;

    /**
     * Lets other modules supply the message that is handed to the forward screen. The forward
     * action asks each registered listener in turn and keeps the first non-null result. Some
     * content types are rebuilt after that step and replace whatever a listener returned.
     */
    public interface ForwardActionListener {
        /**
         * 创建新的消息体
         * @param uiMessage 当前消息ui实体类信息
         */
        Message onFilterMessage(UiMessage uiMessage);
    }

    /**
     * 配置rce相关ui 或者 数据监听
     *
     * @param context
     */
    public static void init(Context context) {
        // Content classes are collected into one list and registered with the core client in a
        // single call before any item provider is registered. The templates that follow draw these
        // content types in the message list.
        Log.e(TAG, "ProviderConfig-init: ");
        // 注册rce业务消息类型
        List<Class<? extends MessageContent>> rceMessageList = new ArrayList<>();
        // 通知消息
        rceMessageList.add(InformationNotificationMessage.class);
        rceMessageList.add(GroupCommandMessage.class);
        rceMessageList.add(GroupNotifyMessage.class);
        // 群通知消息
        rceMessageList.add(GroupMemberChangedNotifyMessage.class);
        rceMessageList.add(GroupMemResignNotifyMessage.class);
        // 入群审核应答消息
        rceMessageList.add(ApprovalMessage.class);
        rceMessageList.add(GroupNoticeMessage.class);
        // 群申请入群提醒消息
        rceMessageList.add(GroupJoinVerifyNotifyMessage.class);
        // rce 业务消息类型
        rceMessageList.add(RCEMultiClientMessage.class);
        rceMessageList.add(RCEDeviceMonitorMessage.class);
        rceMessageList.add(KickOffMessage.class);
        rceMessageList.add(UserTypeChangedMessage.class);
        rceMessageList.add(ReferenceMessage.class);
        rceMessageList.add(SightMessage.class);
        rceMessageList.add(ZJCallAcceptMessage.class);
        rceMessageList.add(ZJCallHangupMessage.class);
        rceMessageList.add(ZJCallInviteMessage.class);
        rceMessageList.add(ZJCallCancelMessage.class);
        rceMessageList.add(ZJCallRingingMessage.class);
        rceMessageList.add(ZJCallSTerminateMessage.class);
        rceMessageList.add(ZJCallModifyMediaMessage.class);
        rceMessageList.add(RMInviteMessage.class);
        rceMessageList.add(OGUrlParserPlaceHolderContentMessage.class);
        rceMessageList.add(OGUrlParserContentMessage.class);
        rceMessageList.add(MarkDownContentMessage.class);
        rceMessageList.add(DeltaContentMessage.class);
        rceMessageList.add(RedPacketMessage.class);
        rceMessageList.add(SKTipsMessage.class);
        rceMessageList.add(WorkNoticeContentMessage.class);
        rceMessageList.add(ZJMeetingCallInviteMessage.class);
        rceMessageList.add(AppReadNoticeMessage.class);
        rceMessageList.add(AppUpdateNoticeMessage.class);
        rceMessageList.add(EmotionMessage.class);
        rceMessageList.add(ZJCallStatusSyncMessage.class);
        rceMessageList.add(AppReceiptMessage.class);
        rceMessageList.add(SightMessage.class);
        rceMessageList.add(ContactMessage.class);
        rceMessageList.add(AutoReplyMessage.class);
        rceMessageList.add(PublicArticleMessage.class);
        rceMessageList.add(T5tReferenceTextMessage.class);
        rceMessageList.add(QWorkSessionMessage.class);
        // A single call registers every class collected above. It runs before the templates are
        // registered, and only after that does init move on to message views.
        RongCoreClient.registerMessageType(rceMessageList);

        // 会话 item 类型
        RongIM.registerMessageTemplate(new GroupNotifyMessageProvider());
        RongIM.registerMessageTemplate(new GroupMemberChangedNotifyMessageProvider());
        RongIM.registerMessageTemplate(new SKTipsMessageItemProvider());
        RongIM.registerMessageTemplate(new RceTextMessageItemProvider());
        RongIM.registerMessageTemplate(new ApprovalMessageItemProvider());
        RongIM.registerMessageTemplate(new GroupNoticeMessageItemProvider());
        RongIM.registerMessageTemplate(new GroupJoinVerifyNotifyMessageProvider());
        RongIM.registerMessageTemplate(new RceRecallMessageItemProvider());
        RongIM.registerMessageTemplate(new CustomerPublicServiceRichContentMessageProvider());
        RongIM.registerMessageTemplate(new CustomerPublicServiceMultiRichContentMessageProvider());
        RongIM.registerMessageTemplate(new RceRichContentMessageItemProvider());
        RongIM.registerMessageTemplate(new RceVoiceMessageItemProvider());
        RongIM.registerMessageTemplate(new LocationMessageItemProvider());
        RongIM.registerMessageTemplate(new RceFileMessageItemProvider());
        RongIM.registerMessageTemplate(new RceImageMessageItemProvider());
        RongIM.registerMessageTemplate(new RceGIFMessageItemProvider());
        RongIM.registerMessageTemplate(new RichContentMessageItemProvider());
        RongIM.registerMessageTemplate(new LocationRealTimeMessageProvider());
        RongIM.registerMessageTemplate(new RceCallEndMessageItemProvider());
        RongIM.registerMessageTemplate(new RceCallCancelMessageItemProvider());
        RongIM.registerMessageTemplate(new RMInviteItemProvider());
        RongIM.registerMessageTemplate(new RceOGUrlParserPlaceHolderItemProvider());
        RongIM.registerMessageTemplate(new RceOGUrlDocParserItemProvider());
        RongIM.registerMessageTemplate(new RceOGUrlParserItemProvider());
        RongIM.registerMessageTemplate(new RceMarkDownItemProvider());
        RongIM.registerMessageTemplate(new SKDeltaItemProvider());
        RongIM.registerMessageTemplate(new RedPacketItemProvider());
        RongIM.registerMessageTemplate(new QWorkSessionItemProvider());
        RongIM.registerMessageTemplate(new RceCallInviteMessageItemProvider());
        RongIM.registerMessageTemplate(new RceMeetingCallInviteMessageItemProvider());
        RongIM.registerMessageTemplate(new RceReferenceMessageItemProvider());
        RongIM.registerMessageTemplate(new RceCombineMessageItemProvider());
        RongIM.registerMessageTemplate(new SKWorkNoticeItemProvider());
        RongIM.registerMessageTemplate(new RceOldWorkNoticeApprovalItemProvider());
        RongIM.registerMessageTemplate(new RceOldWorkNoticeWeeklyItemProvider());
        RongIM.registerMessageTemplate(new RceOldWorkNoticeCloudDocItemProvider());
        RongIM.registerMessageTemplate(new RceOldWorkNoticeCycleItemProvider());
        RongIM.registerMessageTemplate(new RceOldWorkNoticeOKRItemProvider());
        RongIM.registerMessageTemplate(new RceOldWorkNoticeScheduleItemProvider());
        RongIM.registerMessageTemplate(new RceOldWorkNoticeMeetingItemProvider());
        RongIM.registerMessageTemplate(new RceInnerEmotionMessageItemProvider());
        RongIM.registerMessageTemplate(new SightMessageItemProvider());
        RongIM.registerMessageTemplate(new ContactMessageItemProvider());
        RongIM.registerMessageTemplate(new RceAutoReplyMessageItemProvider());
        RongIM.registerMessageTemplate(new SKPublicServiceItemProvider());

        // 注册会话列表 item 类型定制
        RongIM.getInstance().registerConversationTemplate(new RcePrivateChatItemProvider());
        RongIM.getInstance().registerConversationTemplate(new RceGroupChatItemProvider());
        RongIM.getInstance().registerConversationTemplate(new RceGatherChatItemProvider());

        // 收集类型（APP_SERVICE(应用号), PUBLIC_SERVICE(公众号)）
        RongConfigCenter.gatheredConversationConfig().setConversationTitle(Conversation.ConversationType.APP_PUBLIC_SERVICE,
                R.string.rc_gathered_conversation_app_service_title);
        // 设置收集类型的头像图片
        RongConfigCenter.gatheredConversationConfig().setGatherConversationPortrait(Conversation.ConversationType.APP_PUBLIC_SERVICE,
                RongUtils.getUriFromDrawableRes(context, R.drawable.rce_ic_app_public_service));

        // 注册路由跳转 主页面
        RouteUtils.registerActivity(RouteUtils.RongActivityType.ConversationListActivity, MainActivity.class);
        // 会话会话页面
        RouteUtils.registerActivity(RouteUtils.RongActivityType.ConversationActivity, ChatActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.MoreWindowChatActivity,
                MoreWindowChatActivity.class);
        //  转发 / 选人页面
        RouteUtils.registerActivity(RouteUtils.RongActivityType.ForwardActivity, ForwardActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.ForwardSelectConversationActivity,
                ForwardSelectContactAndGroupActivity.class);

        // Web views, public-service chat, user details, read receipts, message zoom and file and
        // link lists are pointed at app or kit classes here. Kit code that routes to these screens
        // starts whatever classes are entered here.
        RouteUtils.registerActivity(RouteUtils.RongActivityType.CombineWebViewActivity, CombineWebViewActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.WebBridgeViewActivity, RceWebBridgeActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.AiRecordWebBridgeViewActivity, AiRecordWebBridgeActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.PublicServiceChatActivity, PublicServiceMergeActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.UserDetailActivity, UserDetailActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.ReadReceiptDetailActivity, ReadReceiptDetailActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.MessageZoomActivity, MessageZoomActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.FileListActivity, FileListActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.HistoryOrgUrlListActivity, HistoryOgUrlListActivity.class);
        // file preview
        RouteUtils.registerActivity(RouteUtils.RongActivityType.FilePreviewActivity, BaseFilePreviewActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.WebFilePreviewActivity, WebFilePreviewActivity.class);

        // Picture previews, both single and multi, including the by-date preview and the
        // public-service single-image preview, are routed to their preview activities.
        RouteUtils.registerActivity(RouteUtils.RongActivityType.PSSinglePicturePreviewActivity, PublicServiceSingleImagePreviewActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.MultiPicturePreviewActivity, MultiPicturePreviewActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.SinglePicturePreviewActivity, SinglePicturePreviewActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.MultiPicturesPreviewByDateActivity, MultiPicturesPreviewByDateActivity.class);

        // Group, login, computer-login and VPN screens. LoginActivity is mapped to the
        // message-code login screen.
        RouteUtils.registerActivity(RouteUtils.RongActivityType.JoinGroupStatusActivity, JoinGroupStatusActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.SetGroupInfoActivity, SetGroupInfoActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.LoginActivity, LoginActivityMsgCode.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.LoginToComputerActivity, LoginToComputerActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.VpnVerifyTokenToComputerActivity, VpnVerifyTokenToComputerActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.VpnInstallTipsActivity, VpnInstallTipsActivity.class);

        RouteUtils.registerActivity(RouteUtils.RongActivityType.OAInnerActivity, OAInnerActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.RobotChatDetailActivity, RobotChatDetailActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.JobTagApplyActivity, JobTagApplyActivity.class);
        // Calls go to SingleCallActivity and meetings go to the grid meeting screen.
        // JoinMeetingActivity is also the screen that meeting links open in onMessageLinkClick.
        RouteUtils.registerActivity(RouteUtils.RongActivityType.CallActivity, SingleCallActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.MeetingActivity, StartMeetingActivityGrid.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.SettingActivity, SettingActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.QRCodeResultActivity, QRCodeResultActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.ConversationMessageCloudSearchActivity, CloudSearchCenterActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.SelectStaffActivity, SelectStaffActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.GroupMemberListEditActivity, GroupMemberListEditActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.BitmapPreviewActivity, BitmapPreviewActivity.class);
        RouteUtils.registerActivity(RouteUtils.RongActivityType.JoinMeetingActivity, JoinMeetingActivity.class);

        // RouterFactory keeps a registry apart from RouteUtils. Several screens, among them
        // VpnInstallTipsActivity, StartMeetingActivityGrid, JoinMeetingActivity,
        // RceWebBridgeActivity and SettingActivity, appear in both registries, so lookups through
        // either one find them.
        RouterFactory.getInstance().registerActivity(RouterFactory.RouterActivityType.VpnInstallTipsActivity,
                VpnInstallTipsActivity.class);
        RouterFactory.getInstance().registerActivity(RouterFactory.RouterActivityType.StartMeetingActivityGrid,
                StartMeetingActivityGrid.class);
        RouterFactory.getInstance().registerActivity(RouterFactory.RouterActivityType.MyPortraitPendantsActivity,
                MyPortraitPendantsActivity.class);
        RouterFactory.getInstance().registerActivity(RouterFactory.RouterActivityType.CaptureActivity,
                CaptureActivity.class);
        RouterFactory.getInstance().registerActivity(RouterFactory.RouterActivityType.JoinMeetingActivity,
                JoinMeetingActivity.class);
        RouterFactory.getInstance().registerActivity(RouterFactory.RouterActivityType.UserAvatarClipActivity,
                UserAvatarClipActivity.class);
        RouterFactory.getInstance().registerActivity(RouterFactory.RouterActivityType.ChangeGroupPhotoActivity,
                ChangeGroupPhotoActivity.class);
        RouterFactory.getInstance().registerActivity(RouterFactory.RouterActivityType.UserAvatarCameraActivity,
                UserAvatarCameraActivity.class);
        RouterFactory.getInstance().registerActivity(RouterFactory.RouterActivityType.UserPersonalPortraitActivity,
                UserPersonalPortraitActivity.class);
        RouterFactory.getInstance().registerActivity(RouterFactory.RouterActivityType.WebBridgeViewActivity,
                RceWebBridgeActivity.class);
        RouterFactory.getInstance().registerActivity(RouterFactory.RouterActivityType.SettingActivity,
                SettingActivity.class);

        // List listener. The boolean each callback returns tells the kit whether the event was
        // handled. Both the portrait handler and the row-tap handler run KeyBoardUtil's
        // fast-double-click check before any routing.
        RongIM.setConversationListBehaviorListener(new ConversationListBehaviorListener() {
            @Override
            public boolean onConversationPortraitClick(Context context, Conversation.ConversationType conversationType,
                                                        String targetId) {
                // A repeat tap inside KeyBoardUtil's double-click window is consumed by returning
                // true, so the same screen is not started twice.
                if (KeyBoardUtil.isFastDoubleClick()) {
                    return true;
                }
                // Gathered conversations, checked here by full identifier, open the public-service
                // list under a fixed title string. The handler then returns false, so the tap is
                // reported as not consumed even though routing has already happened.
                if (RongConfigCenter.conversationListConfig().getDataProcessor().isGathered(
                        new ConversationIdentifier(conversationType, targetId))) {
                    RouteUtils.routeToPSConversationActivity(context, conversationType, context.getString(
                            R.string.rce_public_service_conversation_title));
                    return false;
                } else {
                    //校验
                    if (conversationType == Conversation.ConversationType.PRIVATE
                    && targetId.equals(FeatureConfigManager.getInstance().getApprovalRobotId())) {
                        // The approval robot's private chat is redirected to the group join
                        // approval list instead of a chat. FLAG_ACTIVITY_NEW_TASK is set because
                        // the context may not be an Activity.
                        Log.d(TAG, "入群申请点击头像onConversationPortraitClick targetId: " + targetId);
                        Log.d(TAG, "入群申请点击头像onConversationPortraitClick机器人id : " + FeatureConfigManager.getInstance().getApprovalRobotId());
                        Intent intent = new Intent(context, GroupJoinApprovalListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        return true;
                    } else if (conversationType == Conversation.ConversationType.PRIVATE) {
                        // The title comes from cached user info. With no cache entry the title is
                        // an empty string, and the chat screen opens anyway with that empty title.
                        UserInfo userInfo = UserDataCacheManager.getInstance().getUserInfo(targetId);
                        Bundle bundle = new Bundle();
                        bundle.putString(CommonConstant.ConversationConst.TITLE, userInfo != null ? userInfo.getName() : "");
                        RouteUtils.routeToConversationActivity(context, conversationType, targetId, bundle);
                        return true;
                    } else if (conversationType == Conversation.ConversationType.GROUP) {
                        // Groups follow the same pattern, taking the title from the cached group
                        // name or falling back to an empty string.
                        Group group = UserDataCacheManager.getInstance().getGroup(targetId);
                        Bundle bundle = new Bundle();
                        bundle.putString(CommonConstant.ConversationConst.TITLE, group != null ? group.getName() : "");
                        RouteUtils.routeToConversationActivity(context, conversationType, targetId, bundle);
                        return true;
                    }
                    // Conversation types other than PRIVATE and GROUP fall through and return
                    // false, leaving the tap unconsumed.
                    return false;
                }
            }

            @Override
            public boolean onConversationLongClick(Context context, View view, BaseUiConversation baseUiConversation) {
                // Builds the long-press menu for one conversation row. The click handler matches
                // items by their display text, so the eight strings read below must all be
                // different. isTop, isDoNotDisturb and isSpecialAttention are read once when the
                // menu opens, and whichever action is chosen applies the inverse of that snapshot.
                Conversation conversation = baseUiConversation.mCore;
                final List<ChatListFloatWindow.Item> items = new ArrayList<>();
                Conversation.ConversationType conversationType = conversation.getConversationType();
                String targetId = conversation.getTargetId();
                Log.d(TAG, "onConversationLongClick: targetId:" + targetId);
                String txtCancelTop = context.getResources().getString(R.string.qf_txt_chatlist_longclick_untop);
                String txtSetTop = context.getResources().getString(R.string.qf_txt_chatlist_longclick_top);
                String txtDelete = context.getResources().getString(R.string.qf_txt_chatlist_longclick_delete);
                String txtSetNoDisturb = context.getResources().getString(R.string.qf_txt_chatlist_longclick_notify);
                String txtCancelNoDisturb = context.getResources().getString(R.string.qf_txt_chatlist_longclick_unnotify);
                String txtSign = context.getResources().getString(R.string.qf_txt_chatlist_longclick_sign);
                String txtSpecialAttention = context.getResources().getString(R.string.qf_txt_chatlist_set_special_attention);
                String txtCancelSpecialAttention = context.getResources().getString(R.string.qf_txt_chatlist_cancel_special_attention);
                boolean isTop = conversation.isTop();
                boolean isDoNotDisturb = conversation.getNotificationStatus() == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB;
                int unReadCount = conversation.getUnreadMessageCount();
                // Here the gathered check uses the conversation type alone. The portrait handler
                // above checks the full identifier instead.
                boolean isGathered = RongConfigCenter.conversationListConfig().getDataProcessor().isGathered(conversation.getConversationType());
                boolean isSpecialAttention = CommonCacheUtil.getInstance().isSpecialAttentionUser(targetId);
                // The special-attention items also need the chat:follow permission. Without it
                // they never appear, even for staff and groups.
                boolean hasFollowPermission = CommonCacheUtil.getInstance().hasPermission("chat:follow");
                boolean showSign = true;
                // type tells the special-attention server calls what kind of target is involved: 1
                // for a staff private chat and 3 for a group. Otherwise it stays 0, and in that
                // case no special-attention item is added.
                int type = 0;
                // 聚合会话或加密会话仅显示删除
                if (isGathered || conversation.getConversationType().equals(Conversation.ConversationType.ENCRYPTED)) {
                    // Gathered and encrypted rows get a menu whose only item is delete. No top,
                    // mute, mark or attention item is offered for them.
                    items.add(new ChatListFloatWindow.Item(R.drawable.qf_ic_chatlist_longclick_delete, txtDelete));
                } else {
                    if (!isTop) {
                        items.add(new ChatListFloatWindow.Item(R.drawable.qf_ic_chatlist_longclick_top, txtSetTop));
                    } else {
                        items.add(new ChatListFloatWindow.Item(R.drawable.qf_ic_chatlist_longclick_untop, txtCancelTop));
                    }
                    // 单聊机器人需根据机器人配置判断是否可设置免打扰
                    boolean isStaff = true;
                    // Robots can turn off the mute item. For a private chat whose cached user is a
                    // ROBOT, the robot's isSetNoDisturb flag decides, and a missing robot info
                    // leaves the item enabled. cacheStaff is read again further down for the
                    // special-attention check.
                    StaffInfo cacheStaff = null;
                    if (conversationType == Conversation.ConversationType.PRIVATE) {
                        cacheStaff = UserDataCacheManager.getInstance().getStaffInfo(targetId);
                        if (cacheStaff != null && cacheStaff.getUserType() == UserType.ROBOT) {
                            AppRobotInfo appRobotInfo = UserTask.getInstance().getAppRobotInfo(cacheStaff);
                            isStaff = (appRobotInfo != null)?(appRobotInfo.isSetNoDisturb()):true;
                        }
                    }
                    // 审批机器人和文件传输助手不显示免打扰选项
                    if (isStaff
                            && !TextUtils.equals(targetId, FeatureConfigManager.getInstance().getApprovalRobotId())
                            && !TextUtils.equals(targetId, FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                        // A muted conversation gets the item with the notify string, an unmuted
                        // one the item with the unnotify string. Either way, the click handler
                        // flips the state that was captured when the menu opened.
                        if (isDoNotDisturb) {
                            items.add(new ChatListFloatWindow.Item(R.drawable.qf_ic_chatlist_longclick_notify, txtSetNoDisturb));
                        } else {
                            items.add(new ChatListFloatWindow.Item(R.drawable.qf_ic_chatlist_longclick_unnotify, txtCancelNoDisturb));
                        }
                    }

                    // The mark item appears only when the unread count is zero, and never for the
                    // approval robot. For example, a chat with 3 unread messages has no mark item,
                    // while an ordinary chat with 0 unread messages shows it.
                    if (unReadCount != 0 || TextUtils.equals(targetId, FeatureConfigManager.getInstance().getApprovalRobotId())) {
                        showSign = false;
                    }
                    if (showSign) {
                        items.add(new ChatListFloatWindow.Item(R.drawable.qf_ic_chatlist_longclick_sign, txtSign));
                    }

                    // For private chats, special attention is offered only when the cached user
                    // type is STAFF, so robots and uncached users are left out. Every group
                    // qualifies, subject to the permission check inside controlSpecialAttention.
                    if (conversationType == Conversation.ConversationType.PRIVATE) {
                        if (cacheStaff != null && cacheStaff.getUserType() == UserType.STAFF) {
                            controlSpecialAttention(hasFollowPermission, isSpecialAttention, items, txtCancelSpecialAttention, txtSpecialAttention);
                            type = 1;
                        }
                    } else if (conversationType == Conversation.ConversationType.GROUP) {
                        controlSpecialAttention(hasFollowPermission, isSpecialAttention, items, txtCancelSpecialAttention, txtSpecialAttention);
                        type = 3;
                    }
                    // Delete is added last in every non-gathered menu, after the optional top,
                    // mute, mark and attention items.
                    items.add(new ChatListFloatWindow.Item(R.drawable.qf_ic_chatlist_longclick_delete, txtDelete));
                }
                // Copied into an effectively final local because the anonymous item listener below
                // captures it.
                int finalType = type;
                // The cast requires that the list is hosted in an Activity. The float window is
                // anchored to the long-pressed row view, and the listener receives the item that
                // was tapped.
                ChatListFloatWindow.onLongClick((Activity)context, view, items, new RecyclerViewHolder.OnItemClickListener<ChatListFloatWindow.Item>() {
                    @Override
                    public void onItemClick(View itemView, ChatListFloatWindow.Item item, int position) {
                        if (TextUtils.equals(item.getText(), txtDelete)) {
                            // Removal happens only after the user confirms in a prompt dialog. The
                            // negative button does nothing.
                            PromptDialog dialog = PromptDialog.newInstance(context, context.getString(io.rong.imkit.R.string.rc_conversation_list_dialog_remove_confirm));
                            dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                                @Override
                                public void onPositiveButtonClicked() {
                                    // For a gathered row, every conversation of that type is
                                    // fetched and each one is removed. The error callback is
                                    // empty, so if the fetch fails nothing is removed and no
                                    // message appears.
                                    if (isGathered) {
                                        RongIM.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
                                            @Override
                                            public void onSuccess(List<Conversation> conversations) {
                                                if (conversations != null && conversations.size() > 0) {
                                                    for (Conversation conversation : conversations) {
                                                        IMCenter.getInstance().removeConversation(conversation.getConversationType(), conversation.getTargetId(), null);
                                                    }
                                                }
                                            }
                                            @Override
                                            public void onError(RongIMClient.ErrorCode errorCode) {
                                            }
                                        }, conversation.getConversationType());
                                    } else {
                                        // A single conversation is removed through IMCenter, and
                                        // its top flag is then cleared through
                                        // resetConversationStatus. The removal is given no
                                        // callback.
                                        IMCenter.getInstance().removeConversation(conversationType, targetId, null);
                                        resetConversationStatus(conversationType, targetId);
                                    }
                                }
                                @Override
                                public void onNegativeButtonClicked() {
                                }
                            });
                            dialog.show();
                        } else if (TextUtils.equals(item.getText(), txtSetTop) || TextUtils.equals(item.getText(), txtCancelTop)) {
                            // The top flag is changed through ConversationTask first. Only when
                            // that reports true is the kit's local state updated, using the
                            // inverse of the isTop value read when the menu opened.
                            ConversationTask.getInstance().setConversationTop(conversationType, targetId, !isTop, new BooleanResultCallback() {
                                @Override
                                public void onTrueOnUiThread() {
                                    RongIM.getInstance().setConversationToTop(conversationType, targetId, !isTop, true, null);
                                }
                            });
                        } else if (TextUtils.equals(item.getText(), txtSetNoDisturb) || TextUtils.equals(item.getText(), txtCancelNoDisturb)) {
                            // Muting uses the same two steps: the ConversationTask call first,
                            // then the local notification status. That status becomes
                            // DO_NOT_DISTURB if the conversation was not muted before, and NOTIFY
                            // otherwise.
                            ConversationTask.getInstance().setConversationMuteStatus(conversationType, targetId, !isDoNotDisturb, new BooleanResultCallback() {
                                @Override
                                public void onTrueOnUiThread() {
                                    RongIM.getInstance().setConversationNotificationStatus(conversationType, targetId, !isDoNotDisturb ? Conversation.ConversationNotificationStatus.DO_NOT_DISTURB : Conversation.ConversationNotificationStatus.NOTIFY, null);
                                }
                            });
                        } else if (TextUtils.equals(item.getText(), txtSpecialAttention) || TextUtils.equals(item.getText(), txtCancelSpecialAttention)) {
                            // Adds or removes special attention according to the snapshot, passing
                            // finalType as the target kind. When the call succeeds,
                            // updateSpecialAttentionStatus sends a status message with the
                            // matching operation type.
                            if (isSpecialAttention) {
                                UserTask.getInstance().cancelSpecialAttentionAboutPerson(targetId, finalType, new BooleanResultCallback() {
                                    @Override
                                    public void onTrueOnUiThread() {
                                        updateSpecialAttentionStatus(UpdateStatusMessage.OperationType.FAVORITES_DELETE, targetId, conversationType);
                                    }
                                });
                            } else {
                                UserTask.getInstance().addSpecialAttentionAboutPerson(targetId, finalType, new BooleanResultCallback() {
                                    @Override
                                    public void onTrueOnUiThread() {
                                        updateSpecialAttentionStatus(UpdateStatusMessage.OperationType.FAVORITES_ADD, targetId, conversationType);
                                    }
                                });
                            }
                        } else if (TextUtils.equals(item.getText(), txtSign)) {
                            // Marking as unread first calls setConversationUnreadCount with the
                            // target and the type value. It then sends an UpdateStatusMessage to
                            // the current user's own private conversation, and finally flags the
                            // row locally through IMCenter.signUnreadConversation.
                            String targetId = conversation.getTargetId();
                            int type = conversation.getConversationType().getValue();
                            ConversationTask.getInstance().setConversationUnreadCount(targetId, type);
                            // The command is Conversation_Unread_Updated with operation
                            // FAVORITES_ADD. The id is the target, the extra is the conversation
                            // type's integer value as text, and the version is 1.
                            UpdateStatusMessage statusMessage = new UpdateStatusMessage(UpdateStatusMessage.CommandType.Conversation_Unread_Updated, UpdateStatusMessage.OperationType.FAVORITES_ADD);
                            statusMessage.setId(targetId);
                            statusMessage.setExtra(String.valueOf(type));
                            statusMessage.setVersion(1);
                            Message message = Message.obtain(CacheManager.getInstance().getUserId(), Conversation.ConversationType.PRIVATE, statusMessage);
                            // The object name is taken from UpdateStatusMessage's MessageTag
                            // annotation and set on the message by hand. The sender id is also set
                            // to the current user before sending.
                            MessageTag tag = UpdateStatusMessage.class.getAnnotation(MessageTag.class);
                            message.setSenderUserId(CacheManager.getInstance().getUserId());
                            message.setObjectName(tag.value());
                            RongIM.getInstance().sendMessage(message, "", "", null);
                            IMCenter.getInstance().signUnreadConversation(conversation.getConversationType(), targetId, UpdateStatusMessage.OperationType.FAVORITES_ADD);
                        }
                    }
                });
                // Returns true in every case, so the long press is always reported as handled.
                return true;
            }

            // 清除会话的置顶
            private void resetConversationStatus(Conversation.ConversationType conversationType, String targetId) {
                // When a conversation is deleted from the menu, this helper only clears its top
                // flag, through clearConversationTop.
                clearConversationTop(conversationType, targetId);
            }

            @Override
            public boolean onConversationClick(Context context, View view, BaseUiConversation conversation) {
                // Fast repeat taps are swallowed before any of the routing checks.
                if (KeyBoardUtil.isFastDoubleClick()) {
                    return true;
                }
                if (conversation != null && conversation.mCore != null) {
                    // 检验机器人
                    Log.d(TAG, "入群申请点击onConversationClick targetId: " + conversation.mCore.getTargetId());
                    Log.d(TAG, "入群申请点击onConversationClick  robotId: " + FeatureConfigManager.getInstance().getApprovalRobotId());
                    // Same approval-robot redirect as in the portrait handler. It opens the join
                    // approval list with NEW_TASK and returns true.
                    if (conversation.mCore.getConversationType() == Conversation.ConversationType.PRIVATE
                        && conversation.mCore.getTargetId().equals(FeatureConfigManager.getInstance().getApprovalRobotId())) {
                        Intent intent = new Intent(context, GroupJoinApprovalListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        return true;
                    } else {
                        // Gathered rows open the public-service list for their gathered type,
                        // using the row's title.
                        if (conversation instanceof GatheredConversation) {
                            RouteUtils.routeToPSConversationActivity(view.getContext(), ((GatheredConversation) conversation).mGatheredType,
                                    conversation.mCore.getConversationTitle());
                        } else {
                            // The title, plus the draft when there is one, is passed to the chat
                            // screen. An empty or null draft is left out of the bundle.
                            Bundle bundle = new Bundle();
                            bundle.putString(CommonConstant.ConversationConst.TITLE, conversation.mCore.getConversationTitle());
                            if (!TextUtils.isEmpty(conversation.mCore.getDraft())) {
                                bundle.putString(CommonConstant.ConversationConst.DRAFT, conversation.mCore.getDraft());
                            }
                            // Guard against opening the same chat twice. If the chat is already on
                            // top, or was started less than OPENING_GUARD_MS ago, the tap is
                            // consumed. Otherwise the opening is recorded before routing, so a tap
                            // that arrives while the first activity is still starting is caught.
                            String openTargetId = conversation.mCore.getTargetId();
                            Conversation.ConversationType conversationType = conversation.mCore.getConversationType();
                            if (isConversationAlreadyOpening(conversationType, openTargetId)) {
                                return true;
                            }
                            markConversationOpening(conversationType, openTargetId);
                            // Before the chat opens, a broadcast limited to this app's package is
                            // sent for the target with operation code 2.
                            sendBroad(context, openTargetId, 2);
                            RouteUtils.routeToConversationActivity(context,
                                    conversation.mCore.getConversationType(),
                                    conversation.mCore.getTargetId(),
                                    bundle);
                        }
                    }
                } else {
                    // A null row or a row without a core conversation is only logged. The method
                    // still returns false.
                    SLog.e("Teams-Log", TAG, "invalid conversation.");
                }

                // Returns false on the routing paths as well, so the tap is reported as not
                // consumed.
                return false;
            }

            @Override
            public boolean onConversationPortraitLongClick(Context context, Conversation.ConversationType conversationType, String targetId) {
                // Long clicks on a portrait are always consumed and trigger nothing.
                return true;
            }
        });

        // 通知栏 ，默认的 策略
        RongConfigCenter.notificationConfig().setInterceptor(new DefaultInterceptor() {
            @Override
            public boolean isHighPriorityMessage(Message message) {

                // A message is high priority when it mentions everyone, or when it mentions
                // particular users and the current user is among them. For example, a PART mention
                // of users a and b is high priority only for a and for b.
                if (message.getContent().getMentionedInfo() != null) {
                    MentionedInfo mentionedInfo = message.getContent().getMentionedInfo();
                    if (mentionedInfo.getType().equals(MentionedInfo.MentionedType.ALL)) {
                        return true;
                    } else if (mentionedInfo.getType().equals(MentionedInfo.MentionedType.PART) &&
                            mentionedInfo.getMentionedUserIdList() != null &&
                            mentionedInfo.getMentionedUserIdList().contains(RongIMClient.getInstance().getCurrentUserId())) {
                        return true;
                    }
                }
                // 判断如果是会议消息，通知栏也进行展示
                boolean isVcAlert = TextUtils.equals(message.getObjectName(), "ZJ:VCInvite");
                // Apart from mentions, three invite object names also make a message high
                // priority. They are matched exactly, case included, against the message's object
                // name.
                boolean isMeetingAlert = TextUtils.equals(message.getObjectName(), "ZJ:MeetingCallInvite");
                boolean isRMInviteMessage = TextUtils.equals(message.getObjectName(), "SK:RMInvite");
                return isVcAlert || isMeetingAlert || isRMInviteMessage;
            }
        });

        // One array shared by every onMessageClick call. It holds the uptime of the last two
        // message taps, whichever messages were tapped, for double-tap detection.
        final long[] mHits = new long[2];
        RongIM.setConversationClickListener(new ConversationClickListener() {
            @Override
            public boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo user, String targetId) {
                // Operator precedence makes this read as (not a public-service type) OR (the
                // tapped user is the current user). Ordinary chats, and taps on one's own
                // portrait, go to user details. Other portraits in public-service chats go to the
                // service detail screen.
                if (!conversationType.equals(Conversation.ConversationType.PUBLIC_SERVICE) && !conversationType.equals(Conversation.ConversationType.APP_PUBLIC_SERVICE)
                        || user.getUserId().equals(CacheTask.getInstance().getMyStaffInfo().getUserId())) {
                    // Encrypted chats consume the tap and open nothing.
                    if (conversationType == Conversation.ConversationType.ENCRYPTED) {
                        // 密聊会话，头像不可点击
                        return true;
                    }
                    // Staff info is fetched first, and the detail screen opens only from the
                    // success callback, so a failed fetch opens nothing. The fetched StaffInfo
                    // itself is not read.
                    UserTask.getInstance().getStaffInfo(user.getUserId(), new SimpleResultCallback<StaffInfo>() {
                        @Override
                        public void onSuccessOnUiThread(StaffInfo result) {
                            // In groups, the member's group nickname is also fetched from the
                            // server and posted on EventBus as a GroupMemberInfoUpdateEvent. The
                            // detail screen opens without waiting for that fetch.
                            if (conversationType.equals(Conversation.ConversationType.GROUP)) {
                                GroupTask.getInstance().getGroupMemberFromServer(targetId, user.getUserId(), new SimpleResultCallback<GroupSingleMemberInfo>() {
                                    @Override
                                    public void onSuccessOnUiThread(GroupSingleMemberInfo result) {
                                        if (result != null) {
                                            String groupNickName = result.getName();
                                            EventBus.getDefault().post(new RouterEvent.GroupMemberInfoUpdateEvent(targetId, user.getUserId(), groupNickName));
                                        }
                                    }
                                });
                            }
                            Intent userDetailIntent = new Intent(context, UserDetailActivity.class);
                            userDetailIntent.putExtra(CommonConstant.ContactConst.USER_ID, user.getUserId());
                            // 用户头像点击 过来的单聊，显示 详情 按钮
                            if (conversationType == Conversation.ConversationType.PRIVATE) {
                                // The PORTRAIT extra is set to true only for private chats. Other
                                // conversation types leave it out.
                                userDetailIntent.putExtra(CommonConstant.ContactConst.PORTRAIT, true);
                            }
                            // Activities get the bottom-in and bottom-out animation. Any other
                            // context starts the detail screen plainly.
                            if (context instanceof Activity) {
                                Activity activity = (Activity) context;
                                activity.startActivity(userDetailIntent,
                                        ActivityOptions.makeCustomAnimation(activity, R.anim.dialog_bottom_in, R.anim.dialog_bottom_out).toBundle());
                            } else {
                                context.startActivity(userDetailIntent);
                            }
                        }
                    });
                } else {
                    Intent publicServiceIntent = new Intent(context, PublicServiceChatDetailActivity.class);
                    publicServiceIntent.putExtra(CommonConstant.ConversationConst.CONVERSATION_TYPE, conversationType.getValue());
                    publicServiceIntent.putExtra(CommonConstant.ConversationConst.TARGET_ID, targetId);
                    context.startActivity(publicServiceIntent);
                }
                // Returns false on every path, including after a screen was started.
                return false;
            }

            @Override
            public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo user, String targetId) {
                // In a group, the long press is consumed when the member may not speak: the group
                // is muted and the member is not whitelisted, or the member is blacklisted
                // whatever the group state. Outside groups the long press is never consumed.
                if (conversationType == Conversation.ConversationType.GROUP) {
                    GroupMuteStatus groupMuteStatus = GroupTask.getInstance().getGroupMuteStatus(targetId);
                    GroupMemberInfo groupMember = GroupTask.getInstance().getGroupMemberFromDb(targetId, user.getUserId());
                    if (groupMuteStatus == GroupMuteStatus.MUTE_ON &&
                            groupMember.getMemberMuteStatus() != GroupMemberMuteStatus.MUTE_WHITELIST ||
                            groupMember.getMemberMuteStatus() == GroupMemberMuteStatus.MUTE_BLACKLIST) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean onMessageClick(Context context, View view, Message message) {
                // The array drops the older time and appends the new one. After taps at 1000 and
                // 1300 ms it holds [1000, 1300], and since 1000 ≥ 1300 − 500 the second tap is a
                // double tap. The array is not reset after a zoom, so a third tap within 500 ms of
                // the second also counts.
                System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                mHits[mHits.length - 1] = SystemClock.uptimeMillis();

                //双击(间隔500ms以内)放大消息
                if (mHits[0] >= (mHits[mHits.length - 1] - 500)) {
                    //非阅后即焚消息才能被放大
                    if (message.getContent() instanceof TextMessage && !message.getContent().isDestruct()) {
                        // Only text messages that are not destruct messages are zoomed. The whole
                        // Message is passed as an extra, and the fade animation is applied when
                        // the context is an Activity.
                        Intent msgZoomIntent = new Intent(context, MessageZoomActivity.class);
                        msgZoomIntent.putExtra(CommonConstant.ConversationConst.MESSAGE, message);
                        context.startActivity(msgZoomIntent);
                        if (context instanceof Activity) {
                            ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }
                        return true;
                    }
                }
                // A single tap, or a double tap on any other content, returns false and is left to
                // the kit.
                return false;
            }

            @Override
            public boolean onMessageLongClick(Context context, View view, Message message) {
                // Long presses on group notification and member-change messages are consumed here.
                // Long presses on other content return false.
                if (message.getContent() instanceof GroupNotifyMessage
                        || message.getContent() instanceof GroupMemberChangedNotifyMessage) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean onMessageLinkClick(Context context, String link, Message message) {
                // While RceApp.isShownChecked is set, every link tap is swallowed.
                if (RceApp.isShownChecked) {
                    return true;
                }

                if (link == null || link.isEmpty()) {
                    return true;
                }
                // Link taps use this class's own 1000 ms guard, which is separate from
                // KeyBoardUtil's check.
                if (isFastDoubleClick()) {
                    return true;
                }
                // 会议地址，直接调起会议页面
                if (link.contains("joinMeeting")) {
                    // Any link containing joinMeeting goes straight to the meeting screen, with
                    // meetingId and joinPwd read from its query. A missing parameter is passed on
                    // as null.
                    Uri uri = Uri.parse(link);
                    String meetingId = uri.getQueryParameter("meetingId");
                    String meetingPassword = uri.getQueryParameter("joinPwd");
                    JoinMeetingActivity.startActivityToJoinMeeting(context, meetingId, meetingPassword);
                    return true;
                }
                // fixedUrl is used for the tel: check and for the domain check. The digits-only
                // pattern is still tested against the raw link.
                String fixedUrl = CommonDealUrlUtil.fixUrl(link);

                // The digits are taken from the fixed URL after dropping a leading tel: in any
                // letter case. Without that prefix, only a raw link made of digits, spaces, plus
                // signs, brackets and dashes is considered. Such a link whose digits form a mobile
                // number goes to the phone dialog. Example: tel:+86 139-0000-0000 gives
                // 8613900000000, thirteen digits, and is accepted.
                String digits = digitsOnly(fixedUrl.toLowerCase().startsWith("tel:") ? fixedUrl.substring(4)
                        : (link.matches("[+\\d\\s()-]+") ? link : ""));
                // A rejected case: the link 12345 gives five digits, fails isPhoneDigits, and
                // carries on to URL handling.
                if (isPhoneDigits(digits)) {
                    PhoneNumberActionDialog.show(context, digits);
                    return true;
                }

                // Only links that are neither meeting links nor phone numbers reach this point.
                Log.d(TAG, "url onClick: onMessageLinkClick:" + fixedUrl);
                // 判断链接是否在白名单内，不在白名单内跳转到外部浏览器
                if (CommonDealUrlUtil.isValidDomainFromUrl(fixedUrl)) {
                    // Allowed domains open inside the app through routeToActionView, along with
                    // the message UId, or an empty string when there is no message.
                    RouteUtils.routeToActionView(context, fixedUrl, message != null ? message.getUId() : "");
                } else {
                    // 外链跳出到外部浏览器
                    CommonDealUrlUtil.startActivity(context, fixedUrl);
                }
                // Every path returns true, so the tap is always reported as handled.
                return true;
            }

            @Override
            public boolean onReadReceiptStateClick(Context context, Message message) {
                // 点击回执跳转至消息详情
                RouteUtils.routeToReadReceiptDetailActivity(context, message);
                return true;
            }
        });

        // The long-press menu actions are installed after the click listeners.
        // configExtensionModule runs last in init.
        setMessageItemLongClickAction(context);

        // 配置二维码扫描相关参数
        new QRCodeManager.Config().setVibrateMode(true).setVoiceMode(true);

        // 配置 Input Module 相关功能
        configExtensionModule(context);
    }

    // 有权限时添加特别关注或取消特别关注选项
    private static void controlSpecialAttention(boolean isShow, boolean isSpecialAttention, List<ChatListFloatWindow.Item> items, String txtCancelSpecialAttention, String txtSpecialAttention) {
        // Adds at most one item. Without permission it adds nothing. Otherwise it adds the cancel
        // item when the target is already followed, or the follow item when it is not.
        if (isShow) {
            if (isSpecialAttention) {
                items.add(new ChatListFloatWindow.Item(R.drawable.icon_cancel_special_attention, txtCancelSpecialAttention));
            } else {
                items.add(new ChatListFloatWindow.Item(R.drawable.icon_special_attention, txtSpecialAttention));
            }
        }
    }

    /**
     * Sends an UpdateStatusMessage with command APP_SYNC_MESSAGE_SPECIAL_ATTENTION_STATUS to the
     * current user's own private conversation. The id is the target, the extra is the conversation
     * type's integer value, and the version is 1. Unlike the mark-unread path, no sender id is
     * set.
     */
    private static void updateSpecialAttentionStatus(UpdateStatusMessage.OperationType operationType, String targetId, Conversation.ConversationType conversationType) {
        UpdateStatusMessage statusMessage = new UpdateStatusMessage(UpdateStatusMessage.CommandType.APP_SYNC_MESSAGE_SPECIAL_ATTENTION_STATUS, operationType);
        statusMessage.setId(targetId);
        statusMessage.setExtra(String.valueOf(conversationType.getValue()));
        statusMessage.setVersion(1);
        Message message = Message.obtain(CacheManager.getInstance().getUserId(), Conversation.ConversationType.PRIVATE, statusMessage);
        MessageTag tag = UpdateStatusMessage.class.getAnnotation(MessageTag.class);
        message.setObjectName(tag.value());
        RongIM.getInstance().sendMessage(message, "", "", null);
    }

    /**
     * Returns fixed display options for a web container page. Every value, the 0/1 flags included,
     * is stored as a string. If any put throws, an empty object is returned instead of a partly
     * filled one.
     */
    public static JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        try {

            /**
             * 定制各种属性
             * showNav 0/1 是否显示顶部栏
             * navBgColor 顶部栏颜色 #ff0000
             * tintColor 顶部栏文字及图标颜色 #ff0000
             * titleColor 标题栏字体颜色 #ff0000
             * isFullView 0/1 是否是全屏模式 （ios）
             * navTitle 顶部栏标题
             * loading loading图片
             */
            jsonObject.put("showNav", "0"); //是否显示顶部栏
            jsonObject.put("navBgColor", "#ffffff"); //顶部栏颜色
            jsonObject.put("tintColor", "#000000"); //顶部栏文字及图标颜色
            jsonObject.put("titleColor", "#000000"); //标题栏字体颜色
            jsonObject.put("isFullView", "1"); //是否是全屏模式 （ios）
            jsonObject.put("navTitle", "测试"); //设置标题
            jsonObject.put("loading", "center");

            return jsonObject;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * 清除会话的置顶状态
     * @param type 会话类型
     * @param id 会话id
     */
    private static void clearConversationTop(Conversation.ConversationType type, String id) {
        // Passes false with no callback, so the outcome of the call is not observed.
        ConversationTask.getInstance().setConversationTop(type, id, false, null);
    }


    /**
     * Rebuilds the input panel setup. It unregisters every module, installs a config that trims
     * plugins per conversation, may then install a second config over it, and finally registers
     * the reference module.
     */
    private static void configExtensionModule(Context context) {
        List<IExtensionModule> defaultModules = RongExtensionManager.getInstance().getExtensionModules();
        // After each unregister the index steps back so the same slot is read again, which matches
        // a list that shrinks as modules are removed. Null entries are stepped over without a
        // removal.
        for (int i = 0; i < defaultModules.size(); i++) {
            IExtensionModule module = defaultModules.get(i);
            if (module != null) {
                RongExtensionManager.getInstance().unregisterExtensionModule(module);
                i--;
            }
        }

        RongExtensionManager.getInstance().setExtensionConfig(new DefaultExtensionConfig() {
            @Override
            public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType, String targetId) {
                // Starts from the default plugin list and removes entries through the iterator, so
                // the list can change while it is being walked.
                List<IPluginModule> pluginModules = super.getPluginModules(conversationType, targetId);
                if (conversationType.equals(Conversation.ConversationType.PUBLIC_SERVICE)
                        || conversationType.equals(Conversation.ConversationType.APP_PUBLIC_SERVICE)) {
                    // 公众号会话仅保留图片、小视频、位置和名片插件
                    Iterator<IPluginModule> it = pluginModules.iterator();
                    while (it.hasNext()) {
                        IPluginModule module = it.next();
                        // Matching uses a substring of the canonical class name, so any plugin
                        // whose name contains one of these fragments is kept. Public-service chats
                        // keep four kinds: image, sight, default location and contact card.
                        if (!module.getClass().getCanonicalName().contains("ImagePlugin")
                                && !module.getClass().getCanonicalName().contains("SightPlugin")
                                && !module.getClass().getCanonicalName().contains("DefaultLocationPlugin")
                                && !module.getClass().getCanonicalName().contains("ContactCardPlugin")) {
                            it.remove();
                        }
                    }
                } else if (targetId.equals(FeatureConfigManager.getInstance().getFileTransferRobotId())){
                    // 文件传输助手仅保留图片、小视频、文件、识别和名片插件
                    Iterator<IPluginModule> it = pluginModules.iterator();
                    // This branch is reached only for chats that are not public service. The file
                    // transfer robot keeps five kinds, with FilePlugin and RecognizePlugin in
                    // place of location.
                    while (it.hasNext()) {
                        IPluginModule module = it.next();
                        if (!module.getClass().getCanonicalName().contains("ImagePlugin")
                                && !module.getClass().getCanonicalName().contains("SightPlugin")
                                && !module.getClass().getCanonicalName().contains("FilePlugin")
                                && !module.getClass().getCanonicalName().contains("RecognizePlugin")
                                && !module.getClass().getCanonicalName().contains("ContactCardPlugin")) {
                            it.remove();
                        }
                    }
                }
                // Every other conversation keeps the default list unchanged.
                return pluginModules;
            }
            @Override
            public Map<String, List<IEmoticonTab>> getEmoticonTabs(Conversation.ConversationType conversationType, String targetId) {
                // 使用默认表情 tab
                return super.getEmoticonTabs(conversationType, targetId);
            }
        });

        // 注册自定义的拓展栏
        RceExtensionConfig rceExtensionConfig = new RceExtensionConfig();
        // RceExtensionConfig is set over the anonymous config above unless a registered module has
        // the same simple class name. checkWhetherToRegister looks for that name.
        boolean isRegister = checkWhetherToRegister(rceExtensionConfig.getClass().getSimpleName());
        if (!isRegister) {
            RongExtensionManager.getInstance().setExtensionConfig(rceExtensionConfig);
        }
        // 注册引用
        RongExtensionManager.getInstance().registerExtensionModule(ReferenceManager.getInstance());
    }

    /**
     * Builds the message long-press actions and hands them to the manager in a fixed order. The
     * order of the add calls below is the order in which they are added.
     */
    private static void setMessageItemLongClickAction(Context context) {
        List<MessageItemLongClickAction> messageItemLongClickActions = new CopyOnWriteArrayList<>();
        // 语音消息转文字
        MessageItemLongClickAction speechToTextMessageAction = getSpeechToTextMessageAction();
        // 收藏
        MessageItemLongClickAction favoriteMessageAction = getFavoriteMessageAction();
        // 复制
        MessageItemLongClickAction copyMessageAction = getCopyMessageAction();
        // 图片添加到自定义表情
        MessageItemLongClickAction imageEmotionMessageAction = getImageEmotionMessageAction();
        // 转发
        MessageItemLongClickAction forwardMessageAction = getForwardMessageAction();
        // 稍后处理
        MessageItemLongClickAction handleDelayMessageAction = getHandleDelayMessageAction();
        //添加到我的任务
        MessageItemLongClickAction addTaskAction = getTaskMessageAction();
        // 撤回
        MessageItemLongClickAction recallMessageMessageAction = getRecallMessageAction();
        // 删除
        MessageItemLongClickAction deleteMessageAction = getDeleteMessageAction();

        // The insertion order is speech-to-text, add emotion, copy, forward, favorite, recall,
        // delete, later-deal and then task. The getter calls above run in a different order, which
        // has no effect on this list.
        messageItemLongClickActions.add(speechToTextMessageAction);
        messageItemLongClickActions.add(imageEmotionMessageAction);
        messageItemLongClickActions.add(copyMessageAction);
        messageItemLongClickActions.add(forwardMessageAction);
        messageItemLongClickActions.add(favoriteMessageAction);
        messageItemLongClickActions.add(recallMessageMessageAction);
        messageItemLongClickActions.add(deleteMessageAction);
        messageItemLongClickActions.add(handleDelayMessageAction);
        // The add-to-task action is included only when UniformAuth reports the task tab.
        if (UniformAuth.getInstance().hasTabTask()) {
            messageItemLongClickActions.add(addTaskAction);
        }
        // The manager's list is cleared first, so running this again replaces the earlier actions
        // instead of adding duplicates. Any actions already registered elsewhere are dropped as
        // well.
        MessageItemLongClickActionManager.getInstance().getMessageItemLongClickActions().clear();
        for (MessageItemLongClickAction ac : messageItemLongClickActions) {
            MessageItemLongClickActionManager.getInstance().addMessageItemLongClickAction(ac);
            // Logs the resolved title of each installed action.
            Log.e("MessageItemLongClickAction", ac.getTitle(context));
        }
    }

    /**
     * Toggles the voice-to-text display. The item is shown for voice messages that are not
     * destruct messages when the user holds the chat:asr permission.
     */
    private static MessageItemLongClickAction getSpeechToTextMessageAction() {
        return new MessageItemLongClickAction.Builder()
                .titleResId(R.string.comm_dialog_item_message_speech_to_text)
                .showFilter(new MessageItemLongClickAction.Filter() {
                    @Override
                    public boolean filter(UiMessage uiMessage) {
                        MessageContent messageContent = uiMessage.getContent();
                        boolean isVoiceMessages = messageContent instanceof VoiceMessage;
                        boolean isNotDes = !messageContent.isDestruct();
                        boolean isHasP = UniformAuth.getInstance().hasPermission("chat:asr");
                        return isVoiceMessages && isNotDes && isHasP;
                    }
                }).actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                    @Override
                    public boolean onMessageItemLongClick(Context context, UiMessage uiMessage) {
                            // 判断是否展开
                            if (uiMessage.isExpand()) {
                                // If the text is already expanded, it collapses: the flag is
                                // cleared and an event carrying an empty SpeechToTextDbInfo is
                                // posted along with the message.
                                RadarUtils.getInstance().onVoiceMessageToTextEvent("click_chat_message_speech_to_text", "长按转文字");
                                uiMessage.setExpand(false);
                                // 收起语音转文字
                                SpeechToTextDbInfo dbInfo = new SpeechToTextDbInfo();
                                EventBus.getDefault().post(new SpeechToTextEvent(dbInfo, uiMessage, true));
                            } else {
                                RadarUtils.getInstance().onVoiceMessageToTextEvent("click_chat_message_speech_to_text", "长按转文字");
                                // 判断当前uiMessage的实例中是否存在 转文字的状态
                                if (!TextUtils.isEmpty(uiMessage.getSpeechToTextSuccessContent())) {
                                    // A transcript already cached on uiMessage is shown without
                                    // any lookup, and its evaluation status is copied into the
                                    // event.
                                    SLog.d("Teams-Log", TAG, "语音转文字ProviderConfig uiMessage对应的消息不为空：" +uiMessage.getSpeechToTextSuccessContent());
                                    // 展开，显示转文字的结果
                                    uiMessage.setExpand(true);
                                    SpeechToTextDbInfo dbInfo = new SpeechToTextDbInfo();
                                    dbInfo.setSpeechText(uiMessage.getSpeechToTextSuccessContent());
                                    dbInfo.setStatus(uiMessage.getEvaluateStatus());
                                    EventBus.getDefault().post(new SpeechToTextEvent(dbInfo, uiMessage, true));
                                } else {
                                    // Otherwise the database copy keyed by message UId is tried
                                    // before any network request. The expanded and hidden flags
                                    // are set before either path, so the row is marked expanded
                                    // even when the request is skipped.
                                    VoiceMessage voiceMessage = (VoiceMessage)uiMessage.getContent();
                                    String uid = uiMessage.getUId();
                                    SpeechToTextDbInfo dbInfo = FavoritesTask.getInstance().getSpeechText(uid);

                                    // 设置展开，并设置隐藏标志位
                                    uiMessage.setExpand(true);
                                    uiMessage.setSpeechToTextHide(true);

                                    // A stored transcript that is not empty is posted straight
                                    // away. An empty one is treated as missing.
                                    if (dbInfo != null && !TextUtils.isEmpty(dbInfo.getSpeechText())) {
                                        SLog.d("Teams-Log", TAG, "语音转文字ProviderConfig查询数据库：对应uid：" + uid + "  对应的文本："+dbInfo.getSpeechText());
                                        EventBus.getDefault().post(new SpeechToTextEvent(dbInfo, uiMessage, true));
                                    } else {
                                        // 先获取本地文件的转byte,再转base64,请求
                                        byte[] data = FileUtils.getByteFromUri(voiceMessage.getUri());
                                        // The voice file's bytes are Base64-encoded without line
                                        // breaks. If the file cannot be read the result is an
                                        // empty string, and the next check then stops with a toast
                                        // before any request is made.
                                        String base64Encoded = data != null ? Base64.encodeToString(data, Base64.NO_WRAP) : "";
                                        SLog.d("Teams-Log", TAG, "语音转文字ProviderConfig请求网络---参数：messageUid:" + uid + "  base64：" + base64Encoded);
                                        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(base64Encoded)) {
                                            ToastUtil.showToast("转文字请求参数为空");
                                            return true;
                                        }
                                        // The result arrives later through FavoritesTask, and no
                                        // callback is passed here. The method returns true on
                                        // every path.
                                        FavoritesTask.getInstance().voiceMessageToText(uid, base64Encoded, uiMessage, null);
                                    }
                                }
                            }
                        return true;
                    }
                })
                .build();
    }

    /**
     * Forward action. The filter decides when the item is shown; the listener may rewrite the
     * message before starting ForwardActivity.
     */
    private static MessageItemLongClickAction getForwardMessageAction() {
        return new MessageItemLongClickAction.Builder()
                .titleResId(R.string.rce_forward_message)
                .showFilter(new MessageItemLongClickAction.Filter() {
                    @Override
                    public boolean filter(UiMessage uiMessage) {
                        MessageContent messageContent = uiMessage.getContent();
                        // The content's MessageTag value decides, through
                        // ForwardManager.allowForwardForStep, whether this type may be forwarded
                        // at all.
                        MessageTag messageTag = messageContent.getClass().getAnnotation(MessageTag.class);
                        long sentTime = uiMessage.getSentTime();
                        boolean isNotExecutingFile = messageContent instanceof FileMessage;
                        boolean isExecutingFile = uiMessage.getContent() instanceof FileMessage;
                        boolean isHasUrl = false;
                        if (isNotExecutingFile) {
                            isHasUrl = ((FileMessage)messageContent).getFileUrl() != null;
                        }
                        // File messages also need a file URL and a sent time for which
                        // TimeUtil.isBeforeTimeDuration returns false. Other contents skip both
                        // checks.
                        boolean isNotBeforeTimeDuration = false;
                        if (isExecutingFile) {
                            isNotBeforeTimeDuration = (isExecutingFile && !TimeUtil.isBeforeTimeDuration(sentTime));
                        }
                        boolean isAllowForwardForStep = ForwardManager.allowForwardForStep(messageTag.value());
                        // Failed or canceled sends, and anything in an encrypted conversation,
                        // never show the forward item.
                        boolean result = isAllowForwardForStep
                                && uiMessage.getSentStatus() != Message.SentStatus.FAILED
                                && uiMessage.getSentStatus() != Message.SentStatus.CANCELED
                                && !uiMessage.getConversationType().equals(Conversation.ConversationType.ENCRYPTED)
                                && (!isExecutingFile ||
                                (isHasUrl && isNotBeforeTimeDuration));
                        return result;
                    }
                }).actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                    @Override
                    public boolean onMessageItemLongClick(Context context, UiMessage uiMessage) {
                        Message message = null;
                        // Listeners are asked in registration order, and the first non-null
                        // message stops the loop.
                        for (ForwardActionListener forwardActionListener : forwardActionListeners) {
                            message = forwardActionListener.onFilterMessage(uiMessage);
                            if (message != null) {
                                break;
                            }
                        }
                        // Some contents are converted afterwards and overwrite any listener
                        // result. Group notices become plain text, and public articles and
                        // public-service rich content become RichContentMessage. Text is taken as
                        // it is, except work-notice text, which is wrapped again.
                        if (uiMessage.getContent() instanceof GroupNoticeMessage) {
                            TextMessage textMessage = TextMessage.obtain(((GroupNoticeMessage) uiMessage.getContent()).getContent());
                            message = Message.obtain(uiMessage.getTargetId(), uiMessage.getConversationType(), textMessage);
                        }else if(uiMessage.getContent() instanceof PublicArticleMessage){
                            // Only the first article item is forwarded. If that item is null, a
                            // toast is shown and the action stops.
                            PublicArticleItem publicArticleItem  = ((PublicArticleMessage)uiMessage.getContent()).getContentItems().get(0);
                            Log.d(TAG, "转发onMessageItemLongClick11: "+ GsonUtil.getInstance().objToJson(publicArticleItem));
                            if(null == publicArticleItem){
                                ToastUtil.showToast(R.string.rce_forward_public_service_article);
                                return true;
                            }
                            //public article message 转化为 rich content message
                            RichContentMessage richContentMessage = RichContentMessage.obtain(publicArticleItem.getTitle(),publicArticleItem.getDigest(),publicArticleItem.getImageURL(),publicArticleItem.getUrl());
                            message = Message.obtain(uiMessage.getTargetId(), uiMessage.getConversationType(), richContentMessage);
                        }else if(uiMessage.getContent() instanceof PublicServiceRichContentMessage){
                            // Public-service rich content is handled the same way: its single item
                            // becomes a RichContentMessage with the same title, digest, image and
                            // URL.
                            RichContentItem richContentItem  = ((PublicServiceRichContentMessage)uiMessage.getContent()).getMessage();
                            Log.d(TAG, "转发onMessageItemLongClick122: "+ GsonUtil.getInstance().objToJson(richContentItem));
                            if(null == richContentItem){
                                ToastUtil.showToast(R.string.rce_forward_public_service_article);
                                return true;
                            }
                            RichContentMessage richContentMessage = RichContentMessage.obtain(richContentItem.getTitle(),richContentItem.getDigest(),richContentItem.getImageUrl(),richContentItem.getUrl());
                            message = Message.obtain(uiMessage.getTargetId(), uiMessage.getConversationType(), richContentMessage);
                        } else if(uiMessage.getContent() instanceof TextMessage){
                            TextMessage textMessage = (TextMessage)uiMessage.getContent();
                            UserInfo userInfo = textMessage.getUserInfo();
                            message = uiMessage.getMessage();
                            // 如果是工作通知内容
                            if (userInfo != null && TextUtils.equals(userInfo.getUserId(), "worknotice")) {
                                // Text whose attached user id is worknotice is rebuilt as a bare
                                // TextMessage from its content, which leaves that user info
                                // behind.
                                TextMessage workNoticeMsg = TextMessage.obtain(textMessage.getContent());
                                message = Message.obtain(uiMessage.getTargetId(), uiMessage.getConversationType(), workNoticeMsg);
                            }
                        }
                        // When no listener or conversion produced a message, the original message
                        // is forwarded.
                        if (message == null) {
                            message = uiMessage.getMessage();
                        }
                        Intent forwardIntent = new Intent(context, ForwardActivity.class);
                        // The extras need the right class loader to rebuild custom contents: delta
                        // content, a reference that wraps delta content, and work notices. Work
                        // notices are also flagged as forwarded before they are passed on.
                        if(message != null){
                            if(message.getContent() instanceof DeltaContentMessage){
                                forwardIntent.setExtrasClassLoader(DeltaContentMessage.class.getClassLoader());
                            }else if(message.getContent() instanceof ReferenceMessage){
                                if(((ReferenceMessage)message.getContent()).getReferenceContent() instanceof DeltaContentMessage){
                                    forwardIntent.setExtrasClassLoader(DeltaContentMessage.class.getClassLoader());
                                }
                            }
                            else{
                                MessageContent messageContent = message.getContent();
                                if(messageContent instanceof WorkNoticeContentMessage){
                                    WorkNoticeContentMessage content = ((WorkNoticeContentMessage)messageContent);
                                    // 标记为转发的工作通知
                                    forwardIntent.setExtrasClassLoader(WorkNoticeContentMessage.class.getClassLoader());
                                    content.setForwarded(true);
                                }
                            }
                        }
                        // Starts ForwardActivity in single-forward mode with the chosen message as
                        // an extra.
                        forwardIntent.putExtra(CommonConstant.ForwardConst.SINGLE_FORWARD, true);
                        forwardIntent.putExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE, message);
                        context.startActivity(forwardIntent);
                        return true;
                    }
                }).build();
    }

    /**
     * Favorite action. The filter limits it to the listed content types and to messages that were
     * sent successfully.
     */
    private static MessageItemLongClickAction getFavoriteMessageAction() {
        return new MessageItemLongClickAction.Builder()
                .titleResId(R.string.rce_favorite_message)
                .showFilter(new MessageItemLongClickAction.Filter() {
                    @Override
                    public boolean filter(UiMessage uiMessage) {
                        MessageContent messageContent = uiMessage.getContent();
                        boolean isTextMessage = messageContent instanceof TextMessage;
                        boolean isImageMessage = messageContent instanceof ImageMessage;
                        boolean isGifMessage = messageContent instanceof GIFMessage;
                        boolean isVoiceMessage = messageContent instanceof VoiceMessage;
                        boolean isSightMessage = messageContent instanceof SightMessage;
                        boolean isLocationMessage = messageContent instanceof LocationMessage;
                        boolean isFileMessage = messageContent instanceof FileMessage;
                        boolean isRichcontentMessage = messageContent instanceof RichContentMessage;
                        boolean isOgurlParseMessage = messageContent instanceof OGUrlParserContentMessage;
                        boolean isContactMessage = messageContent instanceof ContactMessage;
                        boolean isReferenceMessage = messageContent instanceof ReferenceMessage;
                        boolean isDeltaMessage = messageContent instanceof DeltaContentMessage;
                        boolean isQWGroupMessage = messageContent instanceof QWorkSessionMessage;  // 跨战队群组
                        // A public article qualifies only when it has exactly one item. A public
                        // article with more items gets no favorite entry.
                        boolean isPublicArticle = messageContent instanceof PublicArticleMessage && ((PublicArticleMessage)messageContent).getContentItems().size() == 1;    // 公众号单图文
                        boolean isPublicAccountMessage =messageContent instanceof PublicServiceRichContentMessage || messageContent instanceof PublicServiceMultiRichContentMessage;     //公众号列表
                        // 文件消息需在有效期内才能收藏
                        boolean isNotBeforeTimeDuration = (isFileMessage && !TimeUtil.isBeforeTimeDuration(uiMessage.getSentTime()));
                        // Beyond a supported type, the item needs a file to pass the duration
                        // check, a status that is neither failed nor canceled, a chat that is not
                        // encrypted, and content that is not a destruct message.
                        boolean isSupportTye = isTextMessage ||  isGifMessage || isImageMessage || isVoiceMessage
                                || isSightMessage || isLocationMessage || isFileMessage
                                || isRichcontentMessage || isOgurlParseMessage ||
                                isContactMessage || isDeltaMessage || isReferenceMessage || isQWGroupMessage || isPublicArticle || isPublicAccountMessage;
                        return isSupportTye && (!isFileMessage || isNotBeforeTimeDuration) && (uiMessage.getSentStatus() != Message.SentStatus.FAILED) && (uiMessage.getSentStatus() != Message.SentStatus.CANCELED)
                                && !uiMessage.getConversationType().equals(Conversation.ConversationType.ENCRYPTED)
                                && !uiMessage.getContent().isDestruct();
                    }
                })
                .actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                    @Override
                    public boolean onMessageItemLongClick(Context context, UiMessage uiMessage) {
                        // FavoritesUtils builds the favorite payload from the full Message, and it
                        // is sent in a single call. Success and failure both end in a toast shown
                        // on the UI thread.
                        FavoritesInfo messageFavoriteInfo = FavoritesUtils.renderFavoritesInfoFromMessage(context, uiMessage.getMessage());
                        FavoritesTask.getInstance().addSingleFavorite(messageFavoriteInfo, new SimpleResultCallback<InternalFavoritesListInfo>() {
                            @Override
                            public void onSuccessOnUiThread(InternalFavoritesListInfo result) {
                                ToastUtil.showToast(context.getString(R.string.rce_favorites_message_success));
                            }
                            @Override
                            public void onFailOnUiThread(RceErrorCode rceErrorCode) {
                                // A null error code shows nothing. An empty server message falls
                                // back to the local failure text.
                                if (rceErrorCode == null) {
                                    return;
                                }
                                String message = rceErrorCode.getMessage();
                                if (TextUtils.isEmpty(message)) {
                                    message = context.getString(R.string.favorites_message_failure);
                                }
                                ToastUtil.showToast(message);
                            }
                        });
                        return true;
                    }
                })
                .build();
    }

    /**
     * Copy action; public so that other classes can build the same action. The listener pulls out
     * text per content type and puts it on the clipboard.
     */
    public static MessageItemLongClickAction getCopyMessageAction() {
        return new MessageItemLongClickAction.Builder()
                .titleResId(R.string.rce_copy_message)
                .actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                    @Override
                    public boolean onMessageItemLongClick(Context context, UiMessage uiMessage) {
                        // Recall notices are never copied.
                        if (uiMessage.getContent() instanceof RecallNotificationMessage) {
                            return false;
                        }
                        String text = "";
                        // Text is chosen per content type: plain text, parsed-URL text, markdown
                        // text, the reference's edited text, or the group notice with its
                        // all-members label in front. Work notices give their search text, and
                        // voice messages their expanded transcript.
                        if (uiMessage.getContent() instanceof TextMessage) {
                            text = ((TextMessage) uiMessage.getContent()).getContent();
                        }else if (uiMessage.getContent() instanceof OGUrlParserContentMessage) {
                            text = ((OGUrlParserContentMessage) uiMessage.getContent()).getContent();
                        } else if (uiMessage.getContent() instanceof MarkDownContentMessage) {
                            text = ((MarkDownContentMessage)uiMessage.getContent()).getText();
                        } else if (uiMessage.getContent() instanceof ReferenceMessage) {
                            ReferenceMessage content = (ReferenceMessage) uiMessage.getContent();
                            if (content == null) {
                                return false;
                            }
                            text = content.getEditSendText();
                        } else if (uiMessage.getContent() instanceof GroupNoticeMessage) {
                            text = context.getString(R.string.rce_group_notice_all) + ((GroupNoticeMessage) uiMessage.getContent()).getContent();
                        } else if (uiMessage.getContent() instanceof WorkNoticeContentMessage) {
                            text = ((WorkNoticeContentMessage)uiMessage.getContent()).getSearchContent();
                        } else if (uiMessage.getContent() instanceof VoiceMessage) {
                            // Voice messages copy only a transcript that is not empty and is
                            // currently expanded. Anything else returns false.
                            if (TextUtils.isEmpty(uiMessage.getSpeechToTextSuccessContent())) {
                                return false;
                            }
                            if (uiMessage.isExpand()) {
                                text = uiMessage.getSpeechToTextSuccessContent();
                            } else {
                                return false;
                            }
                        } else {
                            // Delta content without ops falls back to its digest, with the image
                            // placeholder removed; with no digest it returns false. Otherwise the
                            // delta is turned into a string, and an empty result goes on to the
                            // empty check below.
                            if(uiMessage.getContent() instanceof DeltaContentMessage){
                                DeltaContentMessage deltaContentMessage = (DeltaContentMessage)uiMessage.getContent();
                                Delta delta = deltaContentMessage.getDelta();
                                String img = deltaContentMessage.getDigest();
                                if (delta == null || delta.getOps().isEmpty()) {
                                    if (TextUtils.isEmpty(img)) {
                                        return false;
                                    }
                                    img = img.replace("[图片]", "");
                                    text = img;
                                }else{
                                    text = DeltaParser.deltaToString(delta);
                                    if (TextUtils.isEmpty(text)) {
                                        text = "";
                                    }
                                }
                            }
                        }
                        // Empty text copies nothing. This also covers content types not handled
                        // above.
                        if (TextUtils.isEmpty(text)) {
                            return false;
                        }
                        String copyText;
                        try {
                            // Numeric HTML entities for several space characters, such as &#160;
                            // for the no-break space, are replaced with plain spaces before the
                            // text is copied.
                            copyText = text
                                    .replace("&#12288;", " ")
                                    .replace("&#8194;", " ")
                                    .replace("&#8197;", " ")
                                    .replace("&#160;", " ");
                        } catch (Exception e) {
                            Log.e("ProviderConfig", "copyText replace error", e);
                            return false;
                        }
                            try {
                                // A missing clipboard service still shows the copied toast. An
                                // exception shows the failure toast and returns false.
                                ClipboardManager clipboard = (ClipboardManager) context
                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                if (clipboard != null) {
                                    ClipData clip = ClipData.newPlainText(null, copyText);
                                    clipboard.setPrimaryClip(clip);
                                }
                                ToastUtil.showToast(R.string.rce_copied_to_the_clipboard);
                                return true;
                            } catch (Exception e) {

                                ToastUtil.showToast(R.string.rce_copied_to_the_clipboard_failed);
                                return false;
                            }
                    }
                })
                .showFilter(new MessageItemLongClickAction.Filter() {
                    @Override
                    public boolean filter(UiMessage uiMessage) {
                        // Shown for text, reference, parsed-URL, markdown, work-notice and delta
                        // contents, and for voice messages whose transcript is expanded.
                        return   ((uiMessage.getContent() instanceof TextMessage) || (uiMessage.getContent() instanceof ReferenceMessage)
                                || (uiMessage.getContent() instanceof OGUrlParserContentMessage)
                                || (uiMessage.getContent() instanceof MarkDownContentMessage)
                                || uiMessage.getContent() instanceof WorkNoticeContentMessage
                                || uiMessage.getContent() instanceof DeltaContentMessage
                                || (uiMessage.getContent() instanceof VoiceMessage)
                                && (!TextUtils.isEmpty(uiMessage.getSpeechToTextSuccessContent()))
                                && uiMessage.isExpand()
                                && !uiMessage.getConversationType().equals(Conversation.ConversationType.ENCRYPTED)
                                && !uiMessage.getContent().isDestruct());
                    }
                }).build();
    }

    /**
     * Delete action. After the user confirms, it removes the message locally through
     * deleteLocalMessage.
     */
    private static MessageItemLongClickAction getDeleteMessageAction() {
        return new MessageItemLongClickAction.Builder()
                .titleResId(R.string.rc_dialog_item_message_delete)
                .showFilter(new MessageItemLongClickAction.Filter() {
                    @Override
                    public boolean filter(UiMessage uiMessage) {
                        // The item is hidden for failed sends, work notices and public-service
                        // conversations. The log line prints its result before the public-service
                        // check is made.
                        boolean isNotSendingFailed = uiMessage.getMessage().getSentStatus() != Message.SentStatus.FAILED;
                        boolean isWorkNoticeContentMessage = uiMessage.getContent() instanceof WorkNoticeContentMessage;
                        Log.d(TAG, "filter: 结果：" + (isNotSendingFailed && !isWorkNoticeContentMessage));
                        // 加入公众号控制
                        boolean isPublicService = ((uiMessage.getConversationType() == Conversation.ConversationType.PUBLIC_SERVICE)
                                || (uiMessage.getConversationType() == Conversation.ConversationType.APP_PUBLIC_SERVICE));
                        return isNotSendingFailed && !isWorkNoticeContentMessage && !isPublicService;
                    }
                })
                .actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                    @Override
                    public boolean onMessageItemLongClick(Context context, final UiMessage uiMessage) {
                        //当删除的是语音消息时，要停止播放
                        if (uiMessage.getMessage().getContent() instanceof VoiceMessage) {
                            // If the voice message being deleted is the one currently playing,
                            // playback stops at once, before the confirmation dialog appears.
                            Uri uri = ((VoiceMessage) uiMessage.getMessage().getContent()).getUri();
                            Uri playingUri = AudioPlayManager.getInstance().getPlayingUri();
                            if (playingUri != null && playingUri.equals(uri)) {
                                AudioPlayManager.getInstance().stopPlay();
                            }
                        }
                        PromptDialog dialog = PromptDialog.newInstance(context, "", context.getString(R.string.rce_delete_message_hint));
                        dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                            @Override
                            public void onPositiveButtonClicked() {
                                Log.d(TAG, "删除deleteMessages onPositiveButtonClicked: " + GsonUtil.getInstance().objToJson(uiMessage));
                                // Deletion happens only after the positive button. Cancelling
                                // leaves the message in place.
                                deleteLocalMessage(uiMessage);
                            }

                            @Override
                            public void onNegativeButtonClicked() {

                            }
                        });
                        dialog.show();
                        return true;
                    }
                })
                .build();
    }

    /**
     * Deletes the local copy of a message. A positive local id deletes it directly; otherwise the
     * message is looked up by UId, deleted by the id found, and that id is written back into
     * uiMessage. Either way, the later-deal entry with the same UId is removed too.
     */
    private static void deleteLocalMessage(final UiMessage uiMessage) {
        if (uiMessage == null || uiMessage.getMessage() == null) {
            return;
        }
        final Conversation.ConversationType conversationType = uiMessage.getConversationType();
        final String targetId = uiMessage.getTargetId();
        final int messageId = uiMessage.getMessageId();
        // For example, messageId 57 is deleted at once, while messageId 0 with a UId set goes
        // through getMessageByUid. A message with id 0 and an empty UId is skipped with a warning.
        if (messageId > 0) {
            RongIM.getInstance().deleteMessages(conversationType, targetId, new int[]{messageId}, null);
            removeLaterDealWithIfNeeded(uiMessage.getUId());
            return;
        }
        final String uid = uiMessage.getUId();
        if (TextUtils.isEmpty(uid)) {
            SLog.w("Teams-Message", TAG, "deleteLocalMessage skip, messageId=0 and uid empty");
            return;
        }
        RongIMClient.getInstance().getMessageByUid(uid, new RongIMClient.ResultCallback<Message>() {
            @Override
            public void onSuccess(Message localMessage) {
                // If there is no local copy, or its id is not positive, only a warning is logged
                // and nothing is deleted.
                if (localMessage == null || localMessage.getMessageId() <= 0) {
                    SLog.w("Teams-Message", TAG, "deleteLocalMessage no local id for uid=" + uid);
                    return;
                }
                uiMessage.setMessageId(localMessage.getMessageId());
                RongIM.getInstance().deleteMessages(conversationType, targetId, new int[]{localMessage.getMessageId()}, null);
                removeLaterDealWithIfNeeded(uid);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                SLog.e("Teams-Message", TAG, "deleteLocalMessage getMessageByUid error: "
                        + (errorCode != null ? errorCode.getMessage() : ""));
            }
        });
    }

    /**
     * Removes the later-deal entry whose content id matches the given id. The stored list is
     * scanned, only the first match is deleted, and a UI update is requested. An empty id returns
     * at once.
     */
    private static void removeLaterDealWithIfNeeded(String contentId) {
        if (TextUtils.isEmpty(contentId)) {
            return;
        }
        List<LaterDealWithMessageInfo> laterDealWithMessageInfos = FavoritesTask.getInstance().getMessageLaterDealWithFromDB();
        for (LaterDealWithMessageInfo item : laterDealWithMessageInfos) {
            LaterDealWithContentInfo contentInfo = item.getLaterDealWithContentInfo();
            if (contentInfo != null && TextUtils.equals(contentInfo.getContentId(), contentId)) {
                List<String> contentIds = new ArrayList<>();
                contentIds.add(contentId);
                FavoritesTask.getInstance().deleteMessageLaterDealWithFromDBByContentIdsAndUpdateUI(contentIds, true);
                break;
            }
        }
    }

    /**
     * Later-deal action. It adds the message to the later-deal list through FavoritesTask.
     */
    private static MessageItemLongClickAction getHandleDelayMessageAction() {
        return new MessageItemLongClickAction.Builder()
                .titleResId(R.string.comm_dialog_item_message_handle_delay)
                .showFilter(new MessageItemLongClickAction.Filter() {
                    @Override
                    public boolean filter(UiMessage uiMessage) {
                        MessageContent messageContent = uiMessage.getContent();
                        // Files qualify only while TimeUtil.isBeforeTimeDuration is false for
                        // their sent time. Other supported types ignore this value.
                        boolean isBeforeTimeDuration = TimeUtil.isBeforeTimeDuration(uiMessage.getSentTime());
                        boolean isSupportType = (messageContent instanceof TextMessage)
                                || (messageContent instanceof DeltaContentMessage) || (messageContent instanceof ImageMessage)
                                || (messageContent instanceof VoiceMessage) || (messageContent instanceof SightMessage)
                                || (messageContent instanceof LocationMessage)
                                || (uiMessage.getContent() instanceof FileMessage && !isBeforeTimeDuration)
                                || (messageContent instanceof RichContentMessage) || (messageContent instanceof OGUrlParserContentMessage)
                                || (messageContent instanceof ContactMessage) || (messageContent instanceof ReferenceMessage)
                                || (messageContent instanceof QWorkSessionMessage) || (messageContent instanceof CombineMessage);
                        // Failed or canceled sends, encrypted chats and destruct messages are
                        // always excluded, whatever the content type.
                        boolean isFailedOrCanceled = uiMessage.getSentStatus() == Message.SentStatus.FAILED || uiMessage.getSentStatus() == Message.SentStatus.CANCELED;
                        return (isSupportType && !isFailedOrCanceled)
                                && !uiMessage.getConversationType().equals(Conversation.ConversationType.ENCRYPTED)
                                && !uiMessage.getContent().isDestruct();
                    }
                })
                .actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                    @Override
                    public boolean onMessageItemLongClick(Context context, final UiMessage uiMessage) {
                        // The later-deal record is built from the full Message and added, with a
                        // toast for each outcome.
                        LaterDealWithMessageInfo message = FavoritesUtils.renderLaterDealWithMessageInfoFromMessage(context, uiMessage.getMessage());
                        FavoritesTask.getInstance().addMessageLaterDealWith(message, new SimpleResultCallback() {
                            @Override
                            public void onSuccessOnUiThread(Object result) {
                                ToastUtil.showToast(R.string.rce_add_deal_with_message_success);
                            }

                            @Override
                            public void onFailOnUiThread(RceErrorCode errorCode) {
                                super.onFailOnUiThread(errorCode);
                                ToastUtil.showToast(errorCode.getMessage());
                            }
                        });
                        return true;
                    }
                })
                .build();
    }

    //目前未使用
    private static MessageItemLongClickAction getReferenceMessageAction() {
        // Quote action that would hand the message to ReferenceManager. Its filter below lists the
        // cases that hide it.
        return new MessageItemLongClickAction.Builder()
                .titleResId(R.string.comm_dialog_item_message_reference)
                .actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                    @Override
                    public boolean onMessageItemLongClick(Context context, UiMessage uiMessage) {
                        ToastUtil.showToast("引用消息");
                        ReferenceManager.getInstance().onReferenceMessageItemLongClick(context, uiMessage);
                        return true;
                    }
                })
                .showFilter(new MessageItemLongClickAction.Filter() {
                    @Override
                    public boolean filter(UiMessage uiMessage) {
                        boolean isNotSendingFailed = uiMessage.getMessage().getSentStatus() != Message.SentStatus.FAILED;
                        boolean isPublicService = uiMessage.getConversationType().equals(Conversation.ConversationType.APP_PUBLIC_SERVICE) ||
                                uiMessage.getConversationType().equals(Conversation.ConversationType.PUBLIC_SERVICE);
                        boolean isEncryptedConversationType = uiMessage.getConversationType().equals(Conversation.ConversationType.ENCRYPTED);
                        // The reference item is hidden in the file transfer robot's chat, as well
                        // as in public-service and encrypted chats.
                        boolean isFileTransferRobot = uiMessage.getTargetId().equals(FeatureConfigManager.getInstance().getFileTransferRobotId());
                        boolean isSupported = (uiMessage.getContent() instanceof TextMessage) ||
                                (uiMessage.getContent() instanceof ImageMessage) ||
                                (uiMessage.getContent() instanceof DeltaContentMessage) ||
                                (uiMessage.getContent() instanceof GIFMessage) || (uiMessage.getContent() instanceof FileMessage)||
                                (uiMessage.getContent() instanceof RichContentMessage) || (uiMessage.getContent() instanceof ReferenceMessage) ||
                                (uiMessage.getContent() instanceof OGUrlParserContentMessage)
                                || (uiMessage.getContent() instanceof QWorkSessionMessage);
                        boolean isDestruct = uiMessage.getContent().isDestruct();
                        boolean isDeleted = uiMessage.getMessage().getSentStatus() == Message.SentStatus.CANCELED;
                        boolean isSending = uiMessage.getMessage().getSentStatus() == Message.SentStatus.SENDING;
                        boolean isEncryptedFile = false;
                        // Media URLs are turned into strings by concatenation, so a null URL
                        // becomes the text null. If NetIsolationUtil.isIMIsolation flags any of
                        // the four URLs, the item is hidden.
                        String imageUrl = uiMessage.getContent() instanceof ImageMessage ? ((ImageMessage)uiMessage.getContent()).getMediaUrl() + "" : "";
                        String gifUrl = uiMessage.getContent() instanceof GIFMessage ? ((GIFMessage)uiMessage.getContent()).getMediaUrl() + "" : "";
                        String fileUrl = uiMessage.getContent() instanceof FileMessage ? ((FileMessage)uiMessage.getContent()).getFileUrl() + "" : "";
                        String emojiUrl = uiMessage.getContent() instanceof EmotionMessage ? ((EmotionMessage)uiMessage.getContent()).getUrl() + "" : "";
                        if (NetIsolationUtil.isIMIsolation(imageUrl)
                                || NetIsolationUtil.isIMIsolation(gifUrl)
                                || NetIsolationUtil.isIMIsolation(fileUrl)
                                || NetIsolationUtil.isIMIsolation(emojiUrl)) {
                            isEncryptedFile = true;
                        }
                        // The item shows only for a supported type when none of the blocking
                        // conditions holds.
                        return !isSupported || !isNotSendingFailed || isPublicService || isFileTransferRobot || isEncryptedConversationType || isDestruct || isEncryptedFile || isDeleted || isSending ? false : true;
                    }
                })
                .build();
    }

    /**
     * Adds an image or GIF to the user's own emotion collection through uploadSingleEmotion.
     */
    private static MessageItemLongClickAction getImageEmotionMessageAction() {
        return new MessageItemLongClickAction.Builder()
                .titleResId(R.string.comm_dialog_item_message_add_emotion)
                .actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                    @Override
                    public boolean onMessageItemLongClick(Context context, UiMessage uiMessage) {
                        // An Activity is needed for the permission dialog. Other contexts just
                        // consume the tap.
                        if (!(context instanceof Activity)) {
                            return true;
                        }
                        // The upload starts only after storage read permission is granted. If
                        // permission is denied, nothing happens.
                        UnifiedPermissionManager.requestWithDialog((Activity) context,
                                UnifiedPermissionManager.PermissionType.STORAGE_READ_ONLY,
                                new UnifiedPermissionManager.PermissionCallback() {
                                    @Override public void onAllGranted() {
                                        uploadSingleEmotion(uiMessage.getMessage());
                                    }
                                    @Override public void onDenied(List<String> denied) {
                                    }
                                });
                        return true;
                    }
                })
                .showFilter(new MessageItemLongClickAction.Filter() {
                    @Override
                    public boolean filter(UiMessage uiMessage) {
                        boolean isNotSendingFailed = uiMessage.getMessage().getSentStatus() != Message.SentStatus.FAILED;
                        boolean isImage = (uiMessage.getContent() instanceof ImageMessage) || (uiMessage.getContent() instanceof GIFMessage);
                        // Shown only for images and GIFs received from others, never for one's own
                        // sent messages. The non-short-circuit & still evaluates all three flags.
                        boolean toSend = uiMessage.getMessageDirection() != Message.MessageDirection.SEND;
                        return isNotSendingFailed & isImage & toSend;
                    }
                })
                .build();
    }

    /**
     * Add-to-task action. It opens TaskActivity with the message UId.
     */
    private static MessageItemLongClickAction getTaskMessageAction() {
        return new MessageItemLongClickAction.Builder()
                .titleResId(R.string.comm_dialog_item_message_task)
                .actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                    @Override
                    public boolean onMessageItemLongClick(Context context, UiMessage uiMessage) {
                        // Opens TaskActivity with the message UId and records a radar event for
                        // the long-press conversion.
                        TaskActivity.createTask(context, TaskActivity.class, uiMessage.getUId());
                        RadarUtils.getInstance().onEventVersion2("click_message", "longclick", "transToTask");
                        return true;
                    }
                })
                .showFilter(new MessageItemLongClickAction.Filter() {
                    @Override
                    public boolean filter(UiMessage uiMessage) {
                        boolean isNotSendingFailed = uiMessage.getMessage().getSentStatus() != Message.SentStatus.FAILED;
                        boolean isPublicService = uiMessage.getConversationType().equals(Conversation.ConversationType.APP_PUBLIC_SERVICE) ||
                                uiMessage.getConversationType().equals(Conversation.ConversationType.PUBLIC_SERVICE);
                        boolean isEncryptedConversationType = uiMessage.getConversationType().equals(Conversation.ConversationType.ENCRYPTED);
                        MessageTag messageTag = uiMessage.getContent().getClass().getAnnotation(MessageTag.class);
                        // TaskModuleManager decides support from the content's MessageTag value.
                        boolean isSupported = TaskModuleManager.getInstance().allowTaskForCombine(messageTag.value());
                        boolean isDestruct = uiMessage.getContent().isDestruct();
                        boolean isDeleted = uiMessage.getMessage().getSentStatus() == Message.SentStatus.CANCELED;
                        boolean isSending = uiMessage.getMessage().getSentStatus() == Message.SentStatus.SENDING;
                        boolean isBeforeTimeDuration = TimeUtil.isBeforeTimeDuration(uiMessage.getSentTime());
                        boolean isFileMessage = uiMessage.getContent() instanceof FileMessage;
                        // Files need isBeforeTimeDuration to be false. Failed, sending, canceled,
                        // destruct, public-service and encrypted cases are excluded.
                        return isNotSendingFailed && isSupported && !isPublicService && !isEncryptedConversationType
                                && !isDestruct && !isDeleted && !isSending && (!isFileMessage || !isBeforeTimeDuration);
                    }
                }).build();
    }

    /**
     * Recall action. The filter decides whether recall is offered, and the listener checks the
     * time window again before recalling.
     */
    private static MessageItemLongClickAction getRecallMessageAction() {
        return new MessageItemLongClickAction.Builder()
                .titleResId(R.string.rc_dialog_item_message_recall)
                .actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                    @Override
                    public boolean onMessageItemLongClick(final Context context, final UiMessage uiMessage) {

                        // Without a network connection, recall is refused with a toast.
                        if (RongIM.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
                            Toast.makeText(context, context.getResources().getString(R.string.rc_recall_failed_for_network_unavailable), Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        // Local time is shifted by the kit's delta time to approximate server time
                        // before it is compared with the sent time.
                        long deltaTime = RongIM.getInstance().getDeltaTime();
                        long time = System.currentTimeMillis() - deltaTime;
                        int recallInterval;
                        try {
                             // The interval resource is in seconds. With 120, a message sent 100
                             // 000 ms ago passes, because 100 000 ≤ 120 000, and one sent 130 000
                             // ms ago fails. A missing resource gives -1, so the limit becomes
                             // -1000 ms and recall is refused for any past sent time.
                             recallInterval = MultiDexApp.getContext().getResources().getInteger(R.integer.rc_message_recall_interval);
                        } catch (Resources.NotFoundException e) {
                            SLog.e("Teams-Log", getClass().getSimpleName(), "rc_message_recall_interval not configure in rc_config.xml");
                            e.printStackTrace();
                            recallInterval = -1;
                        }
                        if (time - uiMessage.getSentTime() <= recallInterval * 1000) {
                            // The push content names the sender and comes from getPushContent.
                            RongIM.getInstance().recallMessage(uiMessage.getMessage(), getPushContent(context, uiMessage), new RongIMClient.ResultCallback<RecallNotificationMessage>() {
                                @Override
                                public void onSuccess(RecallNotificationMessage recallNotificationMessage) {
                                    // Recalled text is stored through ReeditRecallMsgPref, keyed
                                    // by UId, together with the message id.
                                    if (uiMessage.getMessage().getContent() instanceof TextMessage) {
                                        TextMessage textMessage = (TextMessage) uiMessage.getMessage().getContent();
                                        ReeditRecallMsgPref.saveMsg(uiMessage.getUId(), textMessage.getContent(), uiMessage.getMessage().getMessageId(), "");
                                    }
                                    // The original content's mention info is copied onto the
                                    // recall notification.
                                    recallNotificationMessage.setMentionedInfo(uiMessage.getContent().getMentionedInfo());

                                    // A later-deal entry for the recalled message is deleted on
                                    // the server. The scan stops at the first match.
                                    List<LaterDealWithMessageInfo> messageLaterDealWithInfos = FavoritesTask.getInstance().getMessageLaterDealWithFromDB();
                                    for (LaterDealWithMessageInfo messageLaterDealWithInfo : messageLaterDealWithInfos) {
                                        LaterDealWithContentInfo laterDealWithContentInfo = messageLaterDealWithInfo.getLaterDealWithContentInfo();
                                        if (TextUtils.equals(laterDealWithContentInfo.getContentId(), uiMessage.getUId())) {
                                            FavoritesTask.getInstance().deleteMessageLaterDealWithFromServerByContentId(uiMessage.getUId(), null);
                                            break;
                                        }
                                    }
                                }
                                @Override
                                public void onError(RongIMClient.ErrorCode errorCode) {
                                    // A failed recall is only logged with its error value.
                                    SLog.d("Teams-Log", "RongIM", "recallMessage errorCode = " + errorCode.getValue());
                                }
                            });
                        } else {
                            // Past the time limit, a non-cancelable alert says the recall window
                            // is over.
                            new AlertDialog.Builder(context)
                                    .setMessage(R.string.rc_recall_overtime)
                                    .setPositiveButton(R.string.rc_confirm, null)
                                    .setCancelable(false)
                                    .create()
                                    .show();
                            SLog.e("Teams-Log", getClass().getSimpleName(), "撤回消息失败");
                        }
                        return true;
                    }
                })
                .showFilter(new MessageItemLongClickAction.Filter() {
                    @Override
                    public boolean filter(UiMessage uiMessage) {
                        boolean result = false;
                        MessageContent messageContent = uiMessage.getContent();
                        Conversation.ConversationType conversationType = uiMessage.getConversationType();
                        Message.SentStatus sentStatus = uiMessage.getSentStatus();

                        // Notifications, handshakes, public-service rich content, real-time
                        // location starts, unknown content, work notices, canceled messages and
                        // encrypted chats never offer recall.
                        if (messageContent instanceof NotificationMessage ||
                                messageContent instanceof HandshakeMessage ||
                                messageContent instanceof PublicServiceRichContentMessage ||
                                messageContent instanceof RealTimeLocationStartMessage ||
                                messageContent instanceof UnknownMessage ||
                                (messageContent instanceof PublicServiceMultiRichContentMessage) ||
                                // 工作通知消息自己不主动撤回和删除
                                (messageContent instanceof WorkNoticeContentMessage) ||
                                sentStatus == Message.SentStatus.CANCELED ||
                                conversationType == Conversation.ConversationType.ENCRYPTED) {
                            return false;
                        } else {
                            // 仅可撤回自己在撤回时限内发送成功的消息
                            long deltaTime = RongIM.getInstance().getDeltaTime();
                            long time = System.currentTimeMillis() - deltaTime;
                            // True when the status is neither SENDING nor FAILED.
                            boolean isSendingFailed = !sentStatus.equals(Message.SentStatus.SENDING) && !sentStatus.equals(Message.SentStatus.FAILED);
                            int recallInterval;
                            try {
                                recallInterval = MultiDexApp.getContext().getResources().getInteger(R.integer.rc_message_recall_interval);
                            } catch (Resources.NotFoundException e) {
                                SLog.e("Teams-Log", getClass().getSimpleName(), "rc_message_recall_interval not configure in rc_config.xml");
                                e.printStackTrace();
                                recallInterval = -1;
                            }
                            // Same window check as in the action, computed when the menu is built.
                            // The action checks it again because time can pass before the tap.
                            boolean isInTimeInterval = time - uiMessage.getSentTime() <= recallInterval * 1000;
                            boolean isValidConversationType = uiMessage.getConversationType().equals(Conversation.ConversationType.CUSTOMER_SERVICE)
                                    || uiMessage.getConversationType().equals(Conversation.ConversationType.APP_PUBLIC_SERVICE)
                                    || uiMessage.getConversationType().equals(Conversation.ConversationType.PUBLIC_SERVICE)
                                    || uiMessage.getConversationType().equals(Conversation.ConversationType.SYSTEM);
                            boolean isChatroom = uiMessage.getConversationType().equals(Conversation.ConversationType.CHATROOM);
                            // Customer-service, public-service, system and chatroom conversations
                            // are excluded, on top of the sender check.
                            result = isSendingFailed && isInTimeInterval
                                    && uiMessage.getSenderUserId().equals(RongIM.getInstance().getCurrentUserId())
                                    && !isValidConversationType
                                    && !isChatroom;
                            return result;
                        }
                    }
                })
                .build();
    }

    /**
     * 获取撤回消息 在远端推送通知的标题 - 例如某某撤回了一条消息
     *
     * @param context 上下文
     */
    private static String getPushContent(Context context, UiMessage uiMessage) {
        // An unknown sender leaves the name empty in the formatted string.
        String senderName = "";
        UserInfo userInfo = UserDataCacheManager.getInstance().getUserInfo(uiMessage.getSenderUserId());
        if (userInfo != null) {
            senderName = userInfo.getName();
        }
        return context.getString(R.string.rc_user_recalled_message, senderName);
    }

    /*
    * 获取需要提醒的文案
    * */
    public static String getReminderMessage(Context context, ErrorCodeResult errorCodeResult) {
        // Starts from the server's message and replaces it when the code matches a known
        // RceErrorCode. Codes that match none of them keep the server's own text.
        int errorCode = errorCodeResult.errorCode;
        String message = errorCodeResult.errorMsg;

        if (errorCode == RceErrorCode.NOT_PERMITTED.getValue()) {
            message = context.getString(R.string.rce_not_permitted);
        } else if (errorCode == RceErrorCode.NOT_SUPPORT.getValue()) {
            message = context.getString(R.string.rce_not_support);
        } else if (errorCode == RceErrorCode.MISC_FAILURE.getValue()) {
            message = context.getString(R.string.rce_misc_failure);
        } else if (errorCode == RceErrorCode.NOT_IMPLEMENT.getValue()) {
            message = context.getString(R.string.rce_not_implementation);
        } else if (errorCode == RceErrorCode.RONG_SERVER_FAILURE.getValue()) {
            message = context.getString(R.string.rce_service_unavailable);
        } else if (errorCode == RceErrorCode.INVALID_PARAMETER.getValue()) {
            message = context.getString(R.string.rce_invalid_parameter);
        } else if (errorCode == RceErrorCode.USER_NOT_FOUND.getValue() || errorCode == RceErrorCode.STAFF_NOT_FOUND.getValue()) {
            // Several codes share one string: user or staff not found here, disabled and blocked
            // below, and the verify-code and gateway send-code errors.
            message = context.getString(R.string.rce_account_not_exist);
        } else if (errorCode == RceErrorCode.USER_USERNAME_PASSWORD_NOT_MATCH.getValue()) {
            message = context.getString(R.string.rce_login_password_error);
        } else if (errorCode == RceErrorCode.USER_UNAUTHORIZED.getValue()) {
            message = context.getString(R.string.rce_user_unauthorized);
        } else if (errorCode == RceErrorCode.USER_NO_LOGIN.getValue()) {
            message = context.getString(R.string.rce_user_not_login);
        } else if (errorCode == RceErrorCode.USER_DISABLED.getValue()) {
            message = context.getString(R.string.rce_user_disabled);
        } else if (errorCode == RceErrorCode.USER_BLOCKED.getValue()) {
            message = context.getString(R.string.rce_user_disabled);
        } else if (errorCode == RceErrorCode.USER_SEND_CODE_OVER_FREQUENCY.getValue()) {
            message = context.getString(R.string.rce_request_frequency);
        } else if (errorCode == RceErrorCode.USER_INVALID_PHONE_NUMBER.getValue()) {
            message = context.getString(R.string.rce_phone_number_format_error);
        } else if (errorCode == RceErrorCode.USER_VERIFY_CODE_ERROR.getValue() || errorCode == RceErrorCode.USER_VERIFY_CODE_OVER_TIME.getValue()) {
            message = context.getString(R.string.rce_verify_code_invalid);
        } else if (errorCode == RceErrorCode.USER_NAME_INVALID_FORMAT.getValue()) {
            message = context.getString(R.string.rce_register_invalid_name);
        } else if (errorCode == RceErrorCode.NETWORK_ERROR.getValue()) {
            message = context.getString(R.string.rce_network_error);
        } else if (errorCode == RceErrorCode.USER_ACCOUNT_LOCKED.getValue()) {
            message = context.getString(R.string.rce_account_locked);
        } else if (errorCode == RceErrorCode.DEVICES_LOCKED.getValue()) {
            message = context.getString(R.string.rce_account_is_locked);
        } else if (errorCode == RceErrorCode.UNKNOWN.getValue()) {
            message = context.getString(R.string.rce_unknown_error);
        } else if (errorCode == RceErrorCode.GETWAY_SEND_MSG_CODE_ERROR.getValue()) {
            message = context.getString(R.string.rce_verify_code_invalid);
        } else if (errorCode == RceErrorCode.GETWAY_LOGIN_FAILURE_TOO_MUCH.getValue()) {
            message = context.getString(R.string.rce_account_login_failure_too_much);
        } else if (errorCode == RceErrorCode.GETWAY_USER_EXCEPTION_ABOUT_MOBILE.getValue()) {
            message = context.getString(R.string.rce_account_exception);
        } else if (errorCode == RceErrorCode.GETWAY_USER_EXCEPTION_ABOUT_EMAIL_MATCH_MULTIPLE_PEOPLE.getValue()) {
            message = context.getString(R.string.rce_account_exception);
        }
        return message;
    }

    /**
     * Installs the contact-card module of the input panel (registered once, set up on register).
     */
    public static void setContactCardExtensionModule(IExtensionModule contactCardExtensionModule) {
        // Registers the given module with the extension manager. No duplicate check is made here,
        // unlike configExtensionModule's use of checkWhetherToRegister.
        RongExtensionManager.getInstance().registerExtensionModule(contactCardExtensionModule);
    }

    /**
     * 添加转发的监听
     * @param forwardActionListener
     */
    public static void setForwardActionListeners(ForwardActionListener forwardActionListener) {
        // Appends to a plain ArrayList. This class has no removal method, and listeners are asked
        // in the order they were added.
        forwardActionListeners.add(forwardActionListener);
    }

    /**
     * Reports whether any registered extension module has exactly this simple class name. An empty
     * name returns false without looking.
     */
    private static boolean checkWhetherToRegister(String extensionModule) {
        if (!TextUtils.isEmpty(extensionModule)) {
            List<IExtensionModule> iExtensionModules = RongExtensionManager.getInstance().getExtensionModules();
            for (IExtensionModule iExtensionModule : iExtensionModules) {
                if (iExtensionModule.getClass().getSimpleName().equals(extensionModule)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Time of the last accepted link tap, shared by every link click.
     */
    static long lastClickTime;
    static final long durTime=1000;
    /**
     * A tap within 1000 ms of the last accepted one is rejected without moving the timestamp, so
     * taps at 0, 900 and 1800 ms give accepted, rejected, accepted. Math.abs also rejects a tap
     * when the clock has moved back by less than a second.
     */
    private static boolean isFastDoubleClick(){
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if ( Math.abs(timeD) < durTime ) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    private static boolean isConversationAlreadyOpening(Conversation.ConversationType type, String targetId) {
        Activity topActivity = BaseApplication.getTopActivity();
        // First test: the top activity is a ChatActivity that is not finishing, and its intent
        // carries the same target id and a type name equal to this one, ignoring case.
        if (topActivity instanceof ChatActivity && !topActivity.isFinishing()) {
            Intent currentIntent = topActivity.getIntent();
            if (currentIntent != null
                    && TextUtils.equals(targetId, currentIntent.getStringExtra(CommonConstant.ConversationConst.TARGET_ID))
                    && type.getName().equalsIgnoreCase(currentIntent.getStringExtra(CommonConstant.ConversationConst.CONVERSATION_TYPE))) {
                return true;
            }
        }

        // Second test: the same target and type were marked less than OPENING_GUARD_MS ago. For
        // example, with a mark at 10 000 ms, a tap at 13 000 is blocked and one at 15 500 goes
        // through.
        return TextUtils.equals(openingTargetId, targetId)
                && openingConversationType == type.getValue()
                && SystemClock.elapsedRealtime() - openingAt < OPENING_GUARD_MS;
    }

    private static void markConversationOpening(Conversation.ConversationType type, String targetId) {
        // Overwrites any earlier mark, so only the latest opening is guarded.
        openingTargetId = targetId;
        openingConversationType = type.getValue();
        openingAt = SystemClock.elapsedRealtime();
    }

    public static void clearOpeningConversation(String targetId) {
        // Clears only the target when it matches, which stops the time check from matching a real
        // target id. Type and time are left as they were.
        if (TextUtils.equals(openingTargetId, targetId)) {
            openingTargetId = null;
        }
    }

    /**
     * Keeps the characters for which Character.isDigit is true, in their order. Null or empty
     * input gives an empty string.
     */
    private static String digitsOnly(String input) {
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        StringBuilder builder = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            if (Character.isDigit(ch)) {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    private static boolean isPhoneDigits(String digits) {
        if (TextUtils.isEmpty(digits)) {
            return false;
        }
        // Eleven digits starting with 1, with a second digit from 3 to 9, pass: 13900000000 is
        // accepted and 12900000000 is not.
        if (digits.length() == 11 && digits.charAt(0) == '1'
                && digits.charAt(1) >= '3' && digits.charAt(1) <= '9') {
            for (int i = 0; i < digits.length(); i++) {
                if (!Character.isDigit(digits.charAt(i))) {
                    return false;
                }
            }
            return true;
        }
        // Thirteen digits with an 86 prefix and the same rule on what follows pass, for example
        // 8613900000000. Every other length is refused.
        if (digits.length() == 13 && digits.startsWith("86")
                && digits.charAt(2) == '1'
                && digits.charAt(3) >= '3' && digits.charAt(3) <= '9') {
            for (int i = 0; i < digits.length(); i++) {
                if (!Character.isDigit(digits.charAt(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static void uploadSingleEmotion(Message message) {
        // First copies the message's image to a local file. If that fails, the renderer's message
        // is shown.
        FavoritesUtils.renderEmotionMessageContentToLocalFile(BaseApplication.getContext(), message, new FavoritesUtils.RenderCallback() {
            @Override
            public void success(File file) {
                // Uploads the file. On success it stores the result in the database, adds the
                // emotion at position 0 of the collection and posts RefreshEmotionTabEvent.
                FavoritesTask.getInstance().uploadSingleEmotion(file, file.getPath(), new SimpleResultCallback<FavoritesEmotionInfo>() {
                    @Override
                    public void onSuccessOnUiThread(FavoritesEmotionInfo result) {
                        long emotionId = result.getEmotionId();
                        AndroidCollectionImgEmotionController.ImgEmotionInfo imgEmotionInfo = result.getContent().getContent();
                        String remoteUrl = imgEmotionInfo.getRemoteUrl();
                        String imageUri = imgEmotionInfo.getImageUri();
                        String localPath = imgEmotionInfo.getLocalPath();
                        // The remote URL depends on the type of the local file: a GIF keeps its
                        // remote URL, and any other image takes imageUri. Without a local path the
                        // info is left as it is.
                        if(!TextUtils.isEmpty(localPath)){
                            if(io.rong.imkit.picture.tools.FileUtils.isGifPic(localPath)){
                                imgEmotionInfo.setRemoteUrl(remoteUrl);
                            }else if(io.rong.imkit.picture.tools.FileUtils.isImage(localPath)){
                                imgEmotionInfo.setRemoteUrl(imageUri);
                            }
                        }
                        // The server's emotion id is written into the info before it is saved and
                        // added.
                        imgEmotionInfo.setEmotionId(emotionId);
                        FavoritesTask.getInstance().saveFavoriteSingleEmotionToDb(result);
                        AndroidCollectionImgEmotionController.addEmotion(imgEmotionInfo, 0);
                        EventBus.getDefault().post(new RouterEvent.RefreshEmotionTabEvent());
                        ToastUtil.showToast("添加成功");
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode errorCode) {
                        ToastUtil.showToast(errorCode.getMessage());
                    }
                });
            }

            @Override
            public void failed(String msg) {
                ToastUtil.showToast(msg);
            }
        });
    }

    /**
     * Sends a broadcast limited to this app's package by setPackage. It carries the target id,
     * isHideSpecialView set to true and the operation code; onConversationClick passes 2.
     */
    private static void sendBroad(Context context, String targetId, int operationType) {
        String broadcastAction = "com.message.receiver.special.attention";
        Intent intent = new Intent(broadcastAction);
        intent.setPackage(context.getPackageName());
        intent.putExtra("targetId", targetId);
        intent.putExtra("isHideSpecialView", true);
        intent.putExtra("operationType", operationType);
        context.sendBroadcast(intent);
    }
}
