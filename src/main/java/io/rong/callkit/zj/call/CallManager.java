/*
 * Coordinates one-to-one audio and video calls. It sends custom call messages through RongIM and
 * drives a call SDK wrapper. Outgoing actions (invite, accept, media change, hangup, cancel or
 * terminate) each build a message content, stamp it with the shared uniqueId and the sender
 * account, and funnel it through sendMessage. Incoming call messages reach receiveMessage through
 * the router that init registers; it updates callstate, shows or hides float boxes, stops ringing
 * and posts EventBus events. init and initSdk must run first: until initSdk sets sdkTool, every
 * SDK-forwarding method does nothing.
 */
package io.rong.callkit.zj.call;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.camera.CallServiceInterface;
import cn.rongcloud.camera.ServiceRegistry;
import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.common.cache.TeamsCacheUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.esreport.EsReportUtils;
import cn.rongcloud.radar.RadarCons;
import cn.rongcloud.radar.RadarUtils;

import com.google.gson.Gson;
import com.selbemex.listeners.SELBEMEXListener;

import io.rong.callkit.R;
import io.rong.callkit.ZJCallIntent;
import io.rong.callkit.message.ZJCallAcceptMessage;
import io.rong.callkit.message.ZJCallCancelMessage;
import io.rong.callkit.message.ZJCallHangupMessage;
import io.rong.callkit.message.ZJCallInviteMessage;
import io.rong.callkit.message.ZJCallModifyMediaMessage;
import io.rong.callkit.message.ZJCallSTerminateMessage;
import io.rong.callkit.message.ZJCallStatusSyncMessage;
import io.rong.callkit.message.ZJMeetingCallInviteMessage;
import io.rong.callkit.zj.SdkCallListener;
import io.rong.callkit.zj.ZJCallIncomingFloatBoxView;
import io.rong.callkit.zj.ZJPlayerManager;
import io.rong.imkit.RongIM;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.GetWayTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import org.greenrobot.eventbus.EventBus;

public class CallManager implements CallServiceInterface {
    private static final String TAG = "CallManager";

    /**
     * Null until initSdk runs; each method that forwards to the SDK checks it and silently does
     * nothing while it is null, and isShareScreen then reports false.
     */
    private CallSdkTool sdkTool;
    /**
     * Handed in through setCurrentService and stopped by stopService; the reference is kept after
     * stopping, so a second stopService call acts on the same service again.
     */
    private CallService currentService;
    /**
     * Set to the own user id when an invite is sent, and to the sender of an incoming invite only
     * while it is empty and no call or meeting is active; in this class only
     * setCurrentCallInviteUserId clears or replaces it otherwise.
     */
    private String currentCallInviteUserId;
    /**
     * Starts IDLE. Sending terminate, hangup, accept timeout and received hangup or terminate (of the
     * peer, while in a call) all return it to IDLE.
     */
    private CallState callstate = CallState.IDLE;
    /**
     * Stamped with the current time in milliseconds each time sendCallInviteMessage runs.
     */
    private long toCallId;
    private long acceptCallId;

    /**
     * Counts as busy in receiveMessage just like isInCall, so incoming invites during a meeting
     * are answered with a BUSY hangup.
     */
    private boolean mIsMeeting = false;
    /**
     * Correlates the report events of one call and is copied into outgoing messages. It is created
     * from the clock on an outgoing invite, taken from an incoming invite only while it is still
     * 0, overwritten by a nonzero id in a received accept, and reset to 0 by callHangUp.
     */
    private long uniqueId;
    /**
     * Records the side given to the last callHangUp; getDirection exposes it.
     */
    private DIRECTION direction = DIRECTION.SELF;
    /**
     * JSON template whose %s receives the cached uId of the own invite message; the filled text is
     * sent as push data of the cancel message.
     */
    private String cancelMsgFormat =
            "{\"rc-dlt-identifier\":\"%s\"}"; // 格式化定向删除撤回消息的撤回类型
    /**
     * Passed to meetingOperateRecord on accept and on each hangup reason; nothing in this class
     * assigns it, so it holds whatever callers last stored.
     */
    public int recordId; //记录视频会议接口返回的记录id

    /**
     * isInCall treats OUTGOING, CONNECT and HANGUP as an active call and IDLE and INCOMING as no
     * call.
     */
    public enum CallState {
        OUTGOING,
        INCOMING,
        CONNECT,
        HANGUP,
        IDLE
    }

    /**
     * Each constant carries a short code: SELF is "MO" and REMOTE is "MT".
     */
    public enum DIRECTION {
        SELF("MO"),
        REMOTE("MT");

        private final String value;

        DIRECTION(String value) {
            this.value = value;
        }

        /**
         * Matches the text against each constant's code in turn. Any text that matches none,
         * including null, yields SELF; for example "MT" gives REMOTE and "XX" gives SELF.
         */
        public static DIRECTION getValueOf(String text) {
            for (DIRECTION ty : DIRECTION.values()) {
                if (ty.value.equals(text)) {
                    return ty;
                }
            }
            return SELF;
        }
    }

    /**
     * Answers the registry's question by delegating to isInCall, so a ringing INCOMING call does
     * not count as a call here.
     */
    @Override
    public boolean isCall() {
        return isInCall();
    }

    /**
     * Holder class: the single instance is built when the holder is first initialized, which
     * happens on the first getInstance call, and the JVM's class initialization makes that
     * creation happen once.
     */
    static class INSTANCE {
        private static CallManager callManager = new CallManager();
    }

    /**
     * Registers this singleton with ServiceRegistry and adds one message router; the context
     * argument is not needed for either step.
     */
    public void init(Context context) {
        ServiceRegistry.setCallService(this);
        // 注册消息监听，只处理五分钟内发送的通话消息
        IMTask.getInstance()
                .addReceiveMessageWrapperRouter(
                        new IMTask.ReceiveMessageWrapperRouter() {
                            @Override
                            public boolean onReceived(
                                    Message message,
                                    int leftCount,
                                    boolean isOnline,
                                    boolean isOffline) {
                                // 接收消息处理
                                boolean isReceiveMsg =
                                        System.currentTimeMillis() - message.getSentTime()
                                                < 5 * 60 * 1000;
                                // A message is handled only when fewer than two messages remain in
                                // the batch and it was sent less than 300000 ms ago. For example,
                                // a hangup sent 4 minutes ago and received as the last message is
                                // processed, while one sent 6 minutes ago is dropped.
                                if (leftCount < 2 && isReceiveMsg) {
                                    receiveMessage(message);
                                    // The float boxes are hidden after receiveMessage has run for
                                    // these two object names, so the hang-up handling there
                                    // happens first. Those of another caller than the peer of the
                                    // call in progress leave the call and its box alone.
                                    if ((TextUtils.equals(
                                                    message.getObjectName(),
                                                    "ZJ:VCHangup")
                                            || TextUtils.equals(
                                                    message.getObjectName(),
                                                    "ZJ:VSTMsg"))
                                            && !isFromAnotherCaller(message)) {
                                        if (CallFloatBoxView.getInstance().isCallFloatBoxShown()) {
                                            CallFloatBoxView.getInstance().hideFloatBox();
                                        }
                                        if (ZJCallIncomingFloatBoxView.getInstance()
                                                .isCallFloatBoxShown()) {
                                            ZJCallIncomingFloatBoxView.getInstance()
                                                    .hideFloatBox(true);
                                        }
                                    }
                                }
                                // Returns false for every message, whether or not it was a call
                                // message.
                                return false;
                            }
                        });
    }

    /**
     * Must precede setListener, setSelbemexListener and all SDK-forwarding calls, since those
     * check sdkTool for null first.
     */
    public void initSdk() {
        sdkTool = CallSdkTool.getInstance();
        sdkTool.init(MultiDexApp.getContext());
    }

    /**
     * Sets the listener before initListener runs, so the SDK is wired with this listener; without
     * initSdk both steps are skipped.
     */
    public void setListener(SdkCallListener mCallListener) {
        if (sdkTool != null) {
            sdkTool.setSdkCallListener(mCallListener);
            sdkTool.initListener(BaseApplication.application);
        }
    }

    public void setSelbemexListener(SELBEMEXListener selbemexListener) {
        if (sdkTool != null) {
            sdkTool.setSelbemexListener(selbemexListener);
        }
    }

    /**
     * Unlike hangup, accept and invite, this message is sent without a uniqueId and without push
     * content or push data.
     */
    private void sendPrivateCallModifyMediaMessage(
            final ZJCallModifyMediaMessage modifyMessage,
            String targetId,
            IRongCallback.ISendMessageCallback callback) {
        Message message =
                Message.obtain(targetId, Conversation.ConversationType.PRIVATE, modifyMessage);
        message.setSenderUserId(CacheTask.getInstance().getAccount());
        sendMessage(message, null, null, callback);
    }

    /**
     * Starts a new call identity: uniqueId becomes the current time in milliseconds, is reported
     * as an initiative dialout, and is stamped on the invite. The whole invite serialized by Gson
     * travels as push data.
     */
    private void sendPrivateCallInviteMessage(
            final ZJCallInviteMessage inviteMessage,
            String targetId,
            final String pushContent,
            IRongCallback.ISendMessageCallback callback) {
        // An invite without a media type is reported with an empty string as its type.
        String param = "";
        if (inviteMessage.getMediaType() != null) {
            param = inviteMessage.getMediaType().getValue();
        }
        uniqueId = System.currentTimeMillis();
        EsReportUtils.getInstance().reportRtcCall(uniqueId, "dialout", "initiative", param);
        inviteMessage.setUniqueId(uniqueId);
        inviteMessage.setSenderUserId(CacheTask.getInstance().getAccount());
        inviteMessage.setConversationType(Conversation.ConversationType.PRIVATE.getValue());
        Message message =
                Message.obtain(targetId, Conversation.ConversationType.PRIVATE, inviteMessage);
        message.setSenderUserId(CacheTask.getInstance().getAccount());
        sendMessage(
                message, pushContent, new Gson().toJson(inviteMessage), callback);
    }

    /**
     * Stamps whatever uniqueId is current; for a busy reply sent from receiveMessage that is the
     * id of the call already in progress, or 0 when only a meeting is running.
     */
    private void sendPrivateCallHangupMessage(
            final ZJCallHangupMessage hangupMessage,
            String targetId,
            IRongCallback.ISendMessageCallback callback) {
        hangupMessage.setUniqueId(uniqueId);
        Message message =
                Message.obtain(targetId, Conversation.ConversationType.PRIVATE, hangupMessage);
        message.setSenderUserId(CacheTask.getInstance().getAccount());
        sendMessage(message, null, null, callback);
    }

    /**
     * Reports an initiative accept under the uniqueId taken from the incoming invite, then stamps
     * that same id on the accept.
     */
    private void sendPrivateAcceptMessage(
            final ZJCallAcceptMessage acceptMessage,
            String targetId,
            IRongCallback.ISendMessageCallback callback) {
        String param = "";
        if (acceptMessage.getMediaType() != null) {
            param = acceptMessage.getMediaType().getValue();
        }
        EsReportUtils.getInstance()
                .reportRtcCall(uniqueId, "accept", "initiative", param);
        acceptMessage.setUniqueId(uniqueId);
        Message message =
                Message.obtain(targetId, Conversation.ConversationType.PRIVATE, acceptMessage);
        message.setSenderUserId(CacheTask.getInstance().getAccount());
        sendMessage(message, null, null, callback);
    }

    /**
     * Like the invite, the terminate message carries its Gson JSON as push data next to the
     * visible push text.
     */
    private void sendPrivateCallSTerminateMessage(
            final ZJCallSTerminateMessage sTerminateMessage,
            String targetId,
            final String pushContent,
            IRongCallback.ISendMessageCallback callback) {
        sTerminateMessage.setUniqueId(uniqueId);
        sTerminateMessage.setSenderUserId(CacheTask.getInstance().getAccount());
        sTerminateMessage.setConversationType(Conversation.ConversationType.PRIVATE.getValue());
        Message message =
                Message.obtain(targetId, Conversation.ConversationType.PRIVATE, sTerminateMessage);
        message.setSenderUserId(CacheTask.getInstance().getAccount());
        sendMessage(
                message, pushContent, new Gson().toJson(sTerminateMessage), callback);
    }

    /**
     * Both the relatedId and the push data refer to the invite uId cached by
     * sendCallInviteMessage, so the cancel points back at the invite it withdraws.
     */
    private void sendPrivateCallCancelMessage(
            final ZJCallCancelMessage cancelMessage,
            String targetId,
            final String pushContent,
            IRongCallback.ISendMessageCallback callback) {
        cancelMessage.setUniqueId(uniqueId);
        cancelMessage.setSenderUserId(CacheTask.getInstance().getAccount());
        cancelMessage.setConversationType(Conversation.ConversationType.PRIVATE.getValue());

        String cancelLocalMsg =
                String.format(cancelMsgFormat, TeamsCacheUtil.getInstance().getInviteMessageUid());
        // 这里需要在 relatedId 中保存撤回自己所发呼叫邀请消息的 uId
        cancelMessage.setRelatedId(TeamsCacheUtil.getInstance().getInviteMessageUid());
        Message message =
                Message.obtain(targetId, Conversation.ConversationType.PRIVATE, cancelMessage);
        message.setSenderUserId(CacheTask.getInstance().getAccount());
        sendMessage(message, pushContent, cancelLocalMsg, callback);
    }

    /**
     * Every outgoing call message passes through this single RongIM call.
     */
    private void sendMessage(
            Message message,
            String pushContent,
            String pushData,
            IRongCallback.ISendMessageCallback callback) {
        RongIM.getInstance().sendMessage(message, pushContent, pushData, callback);
    }

    /**
     * Returns the one shared instance; calls to getInstance inside this class reach the same
     * object as this.
     */
    public static CallManager getInstance() {
        return CallManager.INSTANCE.callManager;
    }

    /**
     * 设置当前是否是视频会议加入 true表示加入会议中
     *
     * @param isMeeting
     */
    public void setOnlineMeetingState(boolean isMeeting) {
        mIsMeeting = isMeeting;
    }

    public boolean isMeeting() {
        return mIsMeeting;
    }

    /**
     * 接收方 是指点击开始视频通话
     *
     * @param context
     * @param mediaType
     * @param targetId
     */
    public void startIncomingCallActivity(
            Context context, CallMediaType mediaType, String targetId) {
        // Only opens the incoming-call page with an ACTION_INCOMING_CALL start info; callstate and
        // the SDK are not touched here.
        CallStartInfo info = new CallStartInfo();
        // 接收方
        info.setCallAction(CallAction.ACTION_INCOMING_CALL);
        info.setCallMediaType(mediaType);
        info.setTargetId(targetId);
        ZJCallIntent.startIncomingPage(context, info);
    }

    /**
     * 发起方 是指主动发起视频通话
     *
     * @param context
     * @param mediaType
     * @param targetId
     */
    public void startOutgoingCallActivity(
            Context context, CallMediaType mediaType, String targetId) {
        // Only opens the outgoing page; the invite itself is sent separately by
        // sendCallInviteMessage.
        CallStartInfo info = new CallStartInfo();
        info.setCallAction(CallAction.ACTION_OUTGOING_CALL);
        info.setCallMediaType(mediaType);
        info.setTargetId(targetId);
        ZJCallIntent.startOutGoingPage(context, info);
    }

    /**
     * 接受邀请后进入通话页面
     *
     * @param context
     * @param mediaType
     * @param targetId
     * @param meetingId
     */
    public void startAcceptedCallActivity(
            Context context,
            CallMediaType mediaType,
            String targetId,
            String meetingId,
            String joinPwd,
            int recordId) {
        // Carries the meeting id, join password and record id into the accepted-call page; the
        // recordId parameter is logged but not stored in the recordId field.
        CallStartInfo info = new CallStartInfo();
        info.setCallAction(CallAction.ACTION_ACCEPT_CALL);
        info.setCallMediaType(mediaType);
        info.setTargetId(targetId);
        info.setMeetingId(meetingId);
        info.setJoinPwd(joinPwd);
        info.setRecordId(recordId);
        SLog.d(
                "Teams-VideoMeeting",
                TAG,
                "当前recordId  接收邀请startAcceptedCallActivity：" + recordId);
        ZJCallIntent.startAcceptedPage(context, info);
    }

    /**
     * send new invitation.change audio or video
     *
     * @param type
     */
    public void sendCallTypeModifyMessage(String targetId, CallMediaType type) {
        // Tells the peer about the new media type; the local SDK switch is done by switchCallType.
        ZJCallModifyMediaMessage modifyMessage = new ZJCallModifyMediaMessage();
        modifyMessage.setMediaType(type);

        CallManager.getInstance()
                .sendPrivateCallModifyMediaMessage(modifyMessage, targetId, null);
    }

    /** send disconnected reason */
    public void sendZJCallHangupMessage(String targetId, CallDisconnectedReason reason) {
        // Sends a hangup with the given reason; callstate is left unchanged here, unlike in
        // callHangUp.
        ZJCallHangupMessage hangupMessage = new ZJCallHangupMessage();
        hangupMessage.setHangupReason(reason);
        CallManager.getInstance().sendPrivateCallHangupMessage(hangupMessage, targetId, null);
    }

    /** send callInviteMessage after initiate a call */
    public void sendCallInviteMessage(
            final String pushContent,
            String targetId,
            CallMediaType type,
            String meetingId,
            String joinPwd,
            int recordId) {
        // Marks an outgoing invite in progress: toCallId gets the clock and
        // currentCallInviteUserId the own id. A new uniqueId is created inside
        // sendPrivateCallInviteMessage.
        toCallId = System.currentTimeMillis();
        currentCallInviteUserId = RongIM.getInstance().getCurrentUserId();
        ZJCallInviteMessage callInviteMessage = new ZJCallInviteMessage();
        callInviteMessage.setMediaType(type);
        // 主动发起视频会议的时候要需要传id
        callInviteMessage.setMeetingId(meetingId);
        callInviteMessage.setJoinPwd(joinPwd);
        callInviteMessage.setContent(pushContent);
        callInviteMessage.setRecordId(recordId);
        // 发送邀请，并缓存邀请消息的 uId
        CallManager.getInstance()
                .sendPrivateCallInviteMessage(
                        callInviteMessage,
                        targetId,
                        pushContent,
                        new IRongCallback.ISendMessageCallback() {
                            // The uId is cached once when the message is attached and again on
                            // success, so the later value replaces the earlier; on error the
                            // attach-time value stays cached for a later cancel.
                            @Override
                            public void onAttached(Message message) {
                                if (message != null) {
                                    TeamsCacheUtil.getInstance()
                                            .cacheInviteMessageUid(message.getUId());
                                }
                            }

                            @Override
                            public void onSuccess(Message message) {
                                if (message != null) {
                                    TeamsCacheUtil.getInstance()
                                            .cacheInviteMessageUid(message.getUId());
                                }
                            }

                            @Override
                            public void onError(
                                    Message message, RongIMClient.ErrorCode errorCode) {}
                        });
    }

    public void sendAcceptMessage(String targetId, CallMediaType type) {
        ZJCallAcceptMessage acceptMessage = new ZJCallAcceptMessage();
        acceptMessage.setMediaType(type);
        CallManager.getInstance().sendPrivateAcceptMessage(acceptMessage, targetId, null);
    }

    /** 通话结束，发送结束消息；超时、忙线或取消时发送取消消息 */
    public void sendCallTerminateMessage(
            String targetId,
            String mediaDuration,
            CallDisconnectedReason reason,
            CallMediaType mediaType) {
        // Sets IDLE before anything is sent. TIMEOUT, BUSY and CANCEL produce a cancel message
        // with the no-response text; every other reason produces a terminate message with the
        // terminated text and a duration report. For example, HANGUP on an AUDIO call lasting
        // "00:35" sends a terminate and reports an AUDIO duration of "00:35".
        setCallstate(CallState.IDLE);
        if (reason == CallDisconnectedReason.TIMEOUT
                || reason == CallDisconnectedReason.BUSY
                || reason == CallDisconnectedReason.CANCEL) {
            ZJCallCancelMessage sCancelMessage = new ZJCallCancelMessage();
            sCancelMessage.setHangupReason(reason);
            sCancelMessage.setMediaType(mediaType);
            sCancelMessage.setDuration(mediaDuration);
            String pushContent =
                    String.format(
                            BaseApplication.application.getString(R.string.rce_square_brackets),
                            BaseApplication.application.getString(R.string.rc_voip_no_response));
            sCancelMessage.setContent(pushContent);

            CallManager.getInstance()
                    .sendPrivateCallCancelMessage(sCancelMessage, targetId, pushContent, null);

        } else {
            ZJCallSTerminateMessage sTerminateMessage = new ZJCallSTerminateMessage();
            sTerminateMessage.setHangupReason(reason);
            sTerminateMessage.setMediaType(mediaType);
            sTerminateMessage.setDuration(mediaDuration);
            String pushContent =
                    String.format(
                            BaseApplication.application.getString(R.string.rce_square_brackets),
                            BaseApplication.application.getString(R.string.rc_voip_call_terminalted));
            sTerminateMessage.setContent(pushContent);

            // Only AUDIO and VIDEO are reported to the radar; any other or null media type skips
            // the report but the terminate is still sent.
            if (mediaType == CallMediaType.AUDIO) {
                RadarUtils.getInstance()
                        .onCallDurationEvent(
                                "report_call_duration",
                                RadarCons.CallType.AUDIO.getValue(),
                                CacheTask.getInstance().getAccount(),
                                targetId,
                                mediaDuration);
            } else if (mediaType == CallMediaType.VIDEO) {
                RadarUtils.getInstance()
                        .onCallDurationEvent(
                                "report_call_duration",
                                RadarCons.CallType.VIDEO.getValue(),
                                CacheTask.getInstance().getAccount(),
                                targetId,
                                mediaDuration);
            }
            CallManager.getInstance()
                    .sendPrivateCallSTerminateMessage(sTerminateMessage, targetId, pushContent, null);
        }
    }

    /**
     * 处理接收到的通话相关消息
     *
     * @param message
     */
    public void receiveMessage(Message message) {
        // Dispatches on the content type; hangup and terminate from a caller other than the
        // current peer match no branch and are ignored.
        MessageContent messageContent = message.getContent();
        if (messageContent instanceof ZJCallInviteMessage) {
            // An invite whose sender is the own user id comes from another device of the same
            // account and is dropped before any state changes.
            if (TextUtils.equals(
                    message.getSenderUserId(), CacheTask.getInstance().getUserId())) {
                SLog.e("Teams-VideoMeeting", TAG, "多端登录不允许自己给自己发呼叫消息！");
                return;
            }
            ZJCallInviteMessage zjCallInviteMessage = (ZJCallInviteMessage) messageContent;
            // The first inviter is remembered only while nobody is recorded and no call or meeting
            // is active, so a busy-rejected invite never becomes the current inviter.
            if (TextUtils.isEmpty(currentCallInviteUserId) && !(isMeeting() || isInCall())) {
                currentCallInviteUserId = message.getSenderUserId();
            }
            // 会议中或通话中，回复忙线
            if (isMeeting() || isInCall()) {
                // add busy status
                String targetID = message.getSenderUserId();
                // The busy reply leaves callstate and the float box untouched. Because isInCall is
                // false in INCOMING, a second invite that arrives while one is still ringing is
                // not answered busy and shows its own float box.
                ZJCallHangupMessage hangupMessage = new ZJCallHangupMessage();
                hangupMessage.setHangupReason(CallDisconnectedReason.BUSY);
                sendPrivateCallHangupMessage(hangupMessage, targetID, null);
                return;
            }

            // 接收到呼叫的统计
            String param = "";
            if (zjCallInviteMessage.getMediaType() != null) {
                param = zjCallInviteMessage.getMediaType().getValue();
            }
            // The invite's id is adopted only when nonzero and no id is held: with local 0 and
            // incoming 1234 the id becomes 1234, but a local 999 stays 999.
            if (zjCallInviteMessage.getUniqueId() != 0 && uniqueId == 0) {
                uniqueId = zjCallInviteMessage.getUniqueId();
            }
            EsReportUtils.getInstance()
                    .reportRtcCall(
                            uniqueId,
                            "dialout",
                            "passivity",
                            param);
            // The float box is a view, so it is shown from the main looper; canDrawOverlays tells
            // it whether overlay drawing is permitted.
            new Handler(Looper.getMainLooper())
                    .post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    ZJCallIncomingFloatBoxView.getInstance()
                                            .showFloatBox(
                                                    zjCallInviteMessage,
                                                    message.getTargetId(),
                                                    message.getSenderUserId(),
                                                    zjCallInviteMessage.getContent(),
                                                    Settings.canDrawOverlays(
                                                            MultiDexApp.getContext()));
                                }
                            });
            // INCOMING is set right after posting, before the float box runnable has necessarily
            // run, and keeps isInCall false.
            callstate = CallState.INCOMING;

        } else if (messageContent instanceof ZJMeetingCallInviteMessage) {
            // Meeting invites get the same self-check, inviter recording and busy reply, but no
            // report, no uniqueId and no change of callstate.
            if (TextUtils.equals(
                    message.getSenderUserId(), CacheTask.getInstance().getUserId())) {
                SLog.e("Teams-VideoMeeting", TAG, "多端登录不允许自己给自己发呼叫消息！");
                return;
            }
            ZJMeetingCallInviteMessage zjMeetingCallInviteMessage =
                    (ZJMeetingCallInviteMessage) messageContent;
            if (TextUtils.isEmpty(currentCallInviteUserId) && !(isMeeting() || isInCall())) {
                currentCallInviteUserId = message.getSenderUserId();
            }
            // 会议中或通话中，回复忙线
            if (isMeeting() || isInCall()) {
                // add busy status
                String targetID = message.getSenderUserId();
                ZJCallHangupMessage hangupMessage = new ZJCallHangupMessage();
                hangupMessage.setHangupReason(CallDisconnectedReason.BUSY);
                sendPrivateCallHangupMessage(hangupMessage, targetID, null);
                return;
            }
            new Handler(Looper.getMainLooper())
                    .post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    ZJCallIncomingFloatBoxView.getInstance()
                                            .showFloatBox(
                                                    zjMeetingCallInviteMessage,
                                                    message.getTargetId(),
                                                    message.getSenderUserId(),
                                                    zjMeetingCallInviteMessage.getContent(),
                                                    Settings.canDrawOverlays(
                                                            MultiDexApp.getContext()));
                                }
                            });
        } else if (messageContent instanceof ZJCallAcceptMessage) {
            // The peer accepted: the record is updated with code 1, callstate becomes CONNECT, and
            // a nonzero uniqueId in the accept replaces the local one before the passive accept is
            // reported.
            ZJCallAcceptMessage acceptMessage = (ZJCallAcceptMessage) messageContent;
            SLog.d("Teams-VideoMeeting", TAG, "邀请被接受");
            //接受邀请，更新记录
            GetWayTask.getInstance().meetingOperateRecord(recordId, 1, null);
            setCallstate(CallState.CONNECT);
            String param = "";
            if (acceptMessage.getMediaType() != null) {
                param = acceptMessage.getMediaType().getValue();
            }
            if (acceptMessage.getUniqueId() != 0) {
                uniqueId = acceptMessage.getUniqueId();
            }
            EsReportUtils.getInstance()
                    .reportRtcCall(uniqueId, "accept", "passivity", param);
            notifyAccept(message);
            // 停止播放呼
            ZJPlayerManager.getInstance().stopRingingAndVibrator();
        } else if (messageContent instanceof ZJCallModifyMediaMessage) {
            // The modify event is posted sticky, so a subscriber that registers after it arrives
            // still receives the latest one.
            notifyModify(message);
            // 刷新悬浮框
            if (CallFloatBoxView.getInstance().isCallFloatBoxShown()) {
                CallFloatBoxView.getInstance().updateCallType(message);
            }
            SLog.d("Teams-VideoMeeting", TAG, "转为音频通话");
        } else if (messageContent instanceof ZJCallHangupMessage && !isFromAnotherCaller(message)) {
            // Ringing and music are stopped whatever the state, so a hangup that arrives while
            // idle still silences the device.
            ZJCallHangupMessage hangupMessage = (ZJCallHangupMessage) messageContent;
            // 停止播放呼
            ZJPlayerManager.getInstance().stopRingingAndVibrator();
            // 停止播放音乐
            ZJPlayerManager.getInstance().hangUpStopRinging();
            // The hang-up event is posted only when not already IDLE, so a hangup arriving after
            // the call ended locally produces no second event.
            if (callstate != CallState.IDLE) {
                notifyHangUp(message.getSenderUserId(), hangupMessage.getHangupReason());
                setCallstate(CallState.IDLE);
            }
            SLog.d("Teams-VideoMeeting", TAG, "通话被挂断");
        } else if (messageContent instanceof ZJCallSTerminateMessage && !isFromAnotherCaller(message)) {
            // The Message itself is posted on EventBus, with no hang-up event; subscribers to
            // Message objects see the terminate record.
            ZJCallSTerminateMessage callSTerminateMessage = (ZJCallSTerminateMessage) messageContent;
            message.setContent(callSTerminateMessage);
            notifyChangedConversationMessage(message);
            // 停止播放呼
            ZJPlayerManager.getInstance().stopRingingAndVibrator();
            ZJPlayerManager.getInstance().hangUpStopRinging();
            setCallstate(CallState.IDLE);
            SLog.d("Teams-VideoMeeting", TAG, "通话中断");
        } else if (messageContent instanceof ZJCallStatusSyncMessage) {
            // Only a non-empty platform equal to "pc", ignoring case, closes the incoming box and
            // stops ringing, and only while that box is showing.
            ZJCallStatusSyncMessage statusSyncMessage = (ZJCallStatusSyncMessage) messageContent;
            // 多端状态同步：PC 端已处理来电时，关闭来电悬浮框并停止铃声
            if (statusSyncMessage.getPlatform() != null
                    && !TextUtils.isEmpty(statusSyncMessage.getPlatform())) {
                if (statusSyncMessage.getPlatform().equalsIgnoreCase("pc")) {
                    if (ZJCallIncomingFloatBoxView.getInstance().isCallFloatBoxShown()) {
                        ZJCallIncomingFloatBoxView.getInstance().hideFloatBox(true);
                        ZJPlayerManager.getInstance().hangUpStopRinging();
                    }
                }
            }
        }
    }

    /**
     * True while a call is in progress and the message comes from someone other than its peer, such
     * as a caller answered BUSY: his hangup or terminate does not end this call.
     */
    private boolean isFromAnotherCaller(Message message) {
        // Returns false whenever no call is active, so hangups and terminates from anyone are then
        // processed; during a call with peer B, a hangup from C returns true.
        return isInCall() && !TextUtils.equals(message.getSenderUserId(),
                CallDataManager.getInstance().getCallStartInfo().getTargetId());
    }

    /**
     * Sticky post, unlike the plain posts used for hangup and accept.
     */
    private void notifyModify(Message message) {
        CallEvent.notifyModifyEvent event = new CallEvent.notifyModifyEvent(message);
        EventBus.getDefault().postSticky(event);
    }

    /**
     * Carries the sender id and the peer's reason to subscribers.
     */
    private void notifyHangUp(String id, CallDisconnectedReason reason) {
        CallEvent.notifyHangUpEvent event = new CallEvent.notifyHangUpEvent(id, reason);
        EventBus.getDefault().post(event);
    }

    /**
     * Wraps the whole accept message for subscribers.
     */
    private void notifyAccept(Message message) {
        CallEvent.notifyAcceptEvent event = new CallEvent.notifyAcceptEvent(message);
        EventBus.getDefault().post(event);
    }

    /**
     * Posts the raw Message, not a wrapper event.
     */
    public void notifyChangedConversationMessage(Message message) {
        EventBus.getDefault().post(message);
    }

    /**
     * Forwards to the SDK; no-op before initSdk.
     */
    public void reconnectCall(){
        if (sdkTool != null){
            sdkTool.reconnectCall();
        }
    }

    /**
     * Passes the room data straight to the SDK; no-op before initSdk.
     */
    public void openConference(
            Context context, String roomNumber, String password, String userId, CallMediaType type) {
        if (sdkTool != null) {
            sdkTool.openConference(context, roomNumber, password, userId, type);
        }
    }

    public void setAudioEnable(boolean enable) {
        if (sdkTool != null) {
            sdkTool.setAudioEnable(enable);
        }
    }

    public void setVideoEnable(boolean enable) {
        if (sdkTool != null) {
            sdkTool.setVideoEnable(enable);
        }
    }

    public boolean isShareScreen() {
        if (sdkTool != null) {
            return sdkTool.isShareScreen();
        }
        return false;
    }

    /**
     * 音视通话切换
     *
     * @param type
     */
    public void switchCallType(CallMediaType type) {
        // While ringing, the switch goes to the incoming-call variant with the requested type.
        // Otherwise only AUDIO and VIDEO are acted on, and any other type does nothing.
        if (callstate == CallState.INCOMING) {
            if (sdkTool != null) {
                sdkTool.switchCallTypeIncoming(type);
            }
        } else {
            if (type == CallMediaType.AUDIO) {
                if (sdkTool != null) {
                    sdkTool.switchAudioCallType();
                }
            } else if (type == CallMediaType.VIDEO) {
                if (sdkTool != null) {
                    sdkTool.switchVideoCallType();
                }
            }
        }
    }

    public void switchCamera() {
        if (sdkTool != null) {
            sdkTool.switchCamera();
        }
    }

    // 接听超时
    public void callAcceptTimeout() {
        // IDLE is set and the audio mode reset before the SDK hears of the timeout, so the state
        // is already idle while the SDK handles it.
        setCallstate(CallManager.CallState.IDLE);
        ZJPlayerManager.getInstance().resetAudioMode();
        if (sdkTool != null) {
            sdkTool.callAcceptTimeout();
        }
    }

    public void callHangUp(CallDisconnectedReason reason, DIRECTION direction) {
        // Each listed reason updates the meeting record with its own code: REFUSE 2, HANGUP 3,
        // BUSY 4, CANCEL 5, TIMEOUT 6. Any other reason updates nothing.
        if (reason == CallDisconnectedReason.REFUSE) {
            GetWayTask.getInstance().meetingOperateRecord(recordId, 2, null);
        } else if (reason == CallDisconnectedReason.HANGUP) {
            GetWayTask.getInstance().meetingOperateRecord(recordId, 3, null);
        } else if (reason == CallDisconnectedReason.BUSY) {
            GetWayTask.getInstance().meetingOperateRecord(recordId, 4, null);
        } else if (reason == CallDisconnectedReason.CANCEL) {
            GetWayTask.getInstance().meetingOperateRecord(recordId, 5, null);
        } else if (reason == CallDisconnectedReason.TIMEOUT) {
            GetWayTask.getInstance().meetingOperateRecord(recordId, 6, null);
        }
        // The media type is read here, before CallDataManager.release is called further down.
        CallMediaType type = CallDataManager.getInstance().getCallStartInfo().getCallMediaType();
        String str = reason.getValue();
        String callType = "";
        if (type != null) {
            callType = type.getValue();
        }
        // 挂断统计
        if (direction == DIRECTION.SELF) {
            EsReportUtils.getInstance()
                    .reportRtcCall(uniqueId, str != null ? str.toLowerCase() : "", "initiative", callType);
        } else if (direction == DIRECTION.REMOTE) {
            EsReportUtils.getInstance()
                    .reportRtcCall(uniqueId, str != null ? str.toLowerCase() : "", "passivity", callType);
        }
        // Cleared only after the report, so the next incoming invite can adopt its own id at the
        // uniqueId check in receiveMessage.
        uniqueId = 0;
        this.direction = direction;
        setCallstate(CallManager.CallState.IDLE);
        stopService();
        CallDataManager.getInstance().release();
        // An exception from the SDK disconnect is caught and printed, so the audio mode reset
        // below still runs.
        try {
            if (sdkTool != null) {
                sdkTool.disconnect(reason, direction);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ZJPlayerManager.getInstance().resetAudioMode();
    }

    /**
     * 停止通话服务
     */
    public void stopService() {
        // Does nothing when no service was set.
        if (currentService != null) {
            currentService.release();
            currentService.stopSelf();
            currentService.stopForeground(true);
        }
    }

    /**
     * Forwards activity lifecycle calls to the SDK; no-op before initSdk.
     */
    public void onResume(Activity activity) {
        if (sdkTool != null) {
            sdkTool.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        if (sdkTool != null) {
            sdkTool.onPause(activity);
        }
    }

    public void onDestroy() {
        if (sdkTool != null) {
            sdkTool.onDestroy();
        }
    }

    /**
     * Plain setter; no check is made on the transition, so any state may follow any other.
     */
    public void setCallstate(CallState callstate) {
        this.callstate = callstate;
    }

    public CallState getCallstate() {
        return callstate;
    }

    public String getCurrentCallInviteUserId() {
        return currentCallInviteUserId;
    }

    public void setCurrentCallInviteUserId(String id) {
        currentCallInviteUserId = id;
    }

    public DIRECTION getDirection() {
        return direction;
    }

    /**
     * OUTGOING, CONNECT and HANGUP count as in a call; for example, after sendCallTerminateMessage
     * sets IDLE this returns false.
     */
    public boolean isInCall() {
        // IDEL INCOMING 状态为非通话状态
        if (callstate == CallState.IDLE || callstate == CallState.INCOMING) {
            return false;
        }
        return true;
    }

    /**
     * Stored for stopService, which releases and stops whatever service was last set here.
     */
    public void setCurrentService(CallService currentService) {
        this.currentService = currentService;
    }
}
