/*
 * Keeps one process-wide call state for one-to-one calls and links it to messaging. Outgoing
 * invite, accept, media-change, hangup and terminate messages are built here and sent as private
 * conversation messages. Incoming ones arrive through a router that init registers, and
 * receiveMessage dispatches them. Received messages change callstate, show or hide the incoming
 * and in-call float boxes on the main thread, or are re-posted as sticky EventBus events for call
 * screens. Media and lifecycle calls are forwarded to the ZJSdkTool set up in init, so init must
 * run before them. callstate, currentCallInviteUserId and currentCallTargetId are shared by the
 * send and receive paths and decide when a new invite is answered BUSY.
 */
package io.rong.callkit.zj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import cn.rongcloud.radar.RadarCons;
import cn.rongcloud.radar.RadarUtils;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.IMTask;
import com.google.gson.Gson;
import com.selbemex.listeners.SELBEMEXListener;

import io.rong.callkit.RongCallAction;
import io.rong.callkit.message.ZJCallAcceptMessage;
import io.rong.callkit.message.ZJCallHangupMessage;
import io.rong.callkit.message.ZJCallInviteMessage;
import io.rong.callkit.message.ZJCallModifyMediaMessage;
import io.rong.callkit.message.ZJCallSTerminateMessage;
import io.rong.callkit.message.ZJMeetingCallInviteMessage;
import io.rong.callkit.zj.call.CallDisconnectedReason;
import io.rong.callkit.zj.call.CallMediaType;
import io.rong.calllib.RongCallCommon;
import io.rong.calllib.RongCallSession;
import io.rong.common.RLog;
import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imkit.utils.SystemUtils;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

/**
 * Reached through getInstance. The public send methods also route through getInstance(), so the
 * shared manager sends even when they are called on another instance.
 */
public class ZJCallManager {
    private static final String TAG = "ZJCallManager";
    private Context context;
    private ZJSdkTool sdkTool;
    /**
     * Starts as IDLE. A received invite sets INCOMING and a received accept sets CONNECT. A
     * received hangup or terminate, sendCallTerminateMessage, callAcceptTimeout and callHangUp
     * reset it to IDLE. This class never assigns OUTGOING itself; only callers using setCallstate
     * can.
     */
    private CALLSTATE callstate = CALLSTATE.IDLE;
    /**
     * Records the side passed to the last callHangUp; it stays SELF until one is made.
     */
    private DIRECTION direction = DIRECTION.SELF;
    /**
     * Holds the account that started the current call. sendCallInviteMessage sets it to this
     * account, and the first invite received while free sets it to that sender.
     * sendCallTerminateMessage empties it, which lets the next invite claim it again.
     */
    private String currentCallInviteUserId;
    /**
     * The other party of the current call: the target of the invite or accept this side sent.
     */
    private String currentCallTargetId;
    /**
     * 是否是加入的频道中
     */
    private boolean mIsMeeting = false;

    /**
     * Stores the context used later for the background and overlay checks, sets up the shared SDK
     * tool and registers the receive router; setListener and every forwarding method depend on
     * this having run.
     */
    public void init(Context context) {
        this.context = context;
        sdkTool = ZJSdkTool.getInstance();
        sdkTool.init(context);
        addReceiveMessage();
    }

    /**
     * 设置listener
     */
    public void setListener(SdkCallListener sdkCallListener) {
        // The listener is handed over before initListener; sdkTool and context are null until init
        // has run.
        sdkTool.setSdkCallListener(sdkCallListener);
        sdkTool.initListener(context);
    }

    private void addReceiveMessage() {
        // Every path of this router returns false, whether or not the message was dispatched.
        IMTask.getInstance().addReceiveMessageWrapperRouter(new IMTask.ReceiveMessageWrapperRouter() {
            @Override
            public boolean onReceived(Message message, int left, boolean hasPackage, boolean offline) {
                // only messages sent within the last five minutes are handled
                boolean isNew = System.currentTimeMillis() - message.getSentTime() < 300000L;
                // Dispatch happens only when left is 0 and the message is recent; any other
                // message is neither dispatched nor used to hide a box.
                if (left == 0 && isNew) {
                    // Hangup and terminate close both float boxes before the background check, so
                    // a box is hidden even when the message itself is not dispatched below; those
                    // of another caller than the peer of the call in progress leave the call alone.
                    if ((TextUtils.equals(message.getObjectName(), "ZJ:VCHangup")
                            || TextUtils.equals(message.getObjectName(), "ZJ:VSTMsg"))
                            && !isFromAnotherCaller(message)) {
                        if (ZJCallFloatBoxView.getInstance().isCallFloatBoxShown()) {
                            ZJCallFloatBoxView.getInstance().hideFloatBox();
                        }
                        if (ZJCallIncomingFloatBoxView.getInstance().isCallFloatBoxShown()) {
                            ZJCallIncomingFloatBoxView.getInstance().hideFloatBox(true);
                        }
                    }
                    // On Android 10 (Q) and later the message is dropped while the app is in the
                    // background, so callstate is not updated; a box hidden above stays hidden.
                    boolean inBackground = SystemUtils.isInBackground(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && inBackground) {
                        return false;
                    }
                    ZJCallManager.this.receiveMessage(message);
                }
                return false;
            }
        });
    }

    /**
     * Each send helper wraps its content in a private-conversation Message from the current
     * account and sends it through sendMessage. Modify, hangup and accept go without push text or
     * push data.
     */
    private void sendPrivateCallModifyMediaMessage(ZJCallModifyMediaMessage zjCallModifyMediaMessage, String targetId, IRongCallback.ISendMessageCallback pushContentMessageCallback) {
        Message message = Message.obtain(targetId, Conversation.ConversationType.PRIVATE, zjCallModifyMediaMessage);
        message.setSenderUserId(CacheTask.getInstance().getAccount());
        sendMessage(message, null, null, pushContentMessageCallback);
    }

    /**
     * Sender and conversation type are set on the content itself before it is serialised, so the
     * Gson JSON sent as push data carries them for ZJCallPushReceiverManager to parse back.
     */
    private void sendPrivateCallInviteMessage(ZJCallInviteMessage zjCallInviteMessage, String targetId, String pushContent, IRongCallback.ISendMessageCallback pushContentMessageCallback) {
        zjCallInviteMessage.setSenderUserId(CacheTask.getInstance().getAccount());
        zjCallInviteMessage.setConversationType(Conversation.ConversationType.PRIVATE.getValue());
        Message message = Message.obtain(targetId, Conversation.ConversationType.PRIVATE, zjCallInviteMessage);
        message.setSenderUserId(CacheTask.getInstance().getAccount());
        sendMessage(message, pushContent, new Gson().toJson(zjCallInviteMessage), pushContentMessageCallback);
    }

    private void sendPrivateCallHangupMessage(ZJCallHangupMessage zjCallHangupMessage, String targetId, IRongCallback.ISendMessageCallback pushContentMessageCallback) {
        Message message = Message.obtain(targetId, Conversation.ConversationType.PRIVATE, zjCallHangupMessage);
        message.setSenderUserId(CacheTask.getInstance().getAccount());
        sendMessage(message, null, null, pushContentMessageCallback);
    }

    private void sendPrivateAcceptMessage(ZJCallAcceptMessage zjCallAcceptMessage, String targetId, IRongCallback.ISendMessageCallback pushContentMessageCallback) {
        Message message = Message.obtain(targetId, Conversation.ConversationType.PRIVATE, zjCallAcceptMessage);
        message.setSenderUserId(CacheTask.getInstance().getAccount());
        sendMessage(message, null, null, pushContentMessageCallback);
    }

    /**
     * 发送通话终止消息
     */
    private void sendPrivateCallSTerminateMessage(ZJCallSTerminateMessage zjCallSTerminateMessage, String targetId, String pushContent, IRongCallback.ISendMessageCallback pushContentMessageCallback) {
        // Stamped on the content for the same reason as for invites: the JSON push data is built
        // from this object.
        zjCallSTerminateMessage.setSenderUserId(CacheTask.getInstance().getAccount());
        zjCallSTerminateMessage.setConversationType(Conversation.ConversationType.PRIVATE.getValue());
        Message message = Message.obtain(targetId, Conversation.ConversationType.PRIVATE, zjCallSTerminateMessage);
        message.setSenderUserId(CacheTask.getInstance().getAccount());
        sendMessage(message, pushContent, new Gson().toJson(zjCallSTerminateMessage), pushContentMessageCallback);
    }

    private void sendMessage(Message message, String pushContent, String pushData, IRongCallback
            .ISendMessageCallback sendMessageCallback) {
        // pushContent and pushData may both be null; they are passed to RongIM unchanged.
        RongIM.getInstance().sendMessage(message, pushContent, pushData, sendMessageCallback);
    }

    /**
     * Builds a private RongCallSession from the invite and opens the single-call screen through an
     * implicit intent limited to this package. The meeting id, join password and accept=true go as
     * extras. An AUDIO invite switches output to the earpiece and a VIDEO invite to the speaker.
     * Any other media type leaves both the session media type and the audio route unset.
     */
    public void startIncomingCallActivity(Context context, ZJCallInviteMessage message, String senderUserId) {
        RongCallSession profile = new RongCallSession();
        CallMediaType mediaType = message.getMediaType();
        if (mediaType == CallMediaType.AUDIO) {
            profile.setMediaType(RongCallCommon.CallMediaType.AUDIO);
            ZJPlayerManager.getInstance().changeToEarpieceMode();
        } else if (mediaType == CallMediaType.VIDEO) {
            profile.setMediaType(RongCallCommon.CallMediaType.VIDEO);
            ZJPlayerManager.getInstance().changeToSpeakerMode();
        }
        profile.setConversationType(Conversation.ConversationType.PRIVATE);
        profile.setEngineType(RongCallCommon.CallEngineType.ENGINE_TYPE_RONG);
        profile.setUserType(RongCallCommon.CallUserType.NORMAL);
        // An empty or null sender leaves the inviter unset instead of storing an empty id.
        if(!TextUtils.isEmpty(senderUserId)){
            profile.setInviterUserId(senderUserId);
        }

        Intent intent = new Intent("io.rong.intent.action.voip.SINGLEAUDIO");
        intent.putExtra("callSession", profile);
        intent.putExtra("callAction", RongCallAction.ACTION_INCOMING_CALL.getName());
        intent.putExtra("roomId", message.getMeetingId());
        intent.putExtra("joinPwd", message.getJoinPwd());
        intent.putExtra("accept", true);
        // NEW_TASK lets a non-Activity context start the screen; SINGLE_TOP reuses the screen if
        // it is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(context.getPackageName());
        context.startActivity(intent);
    }

    public void sendCallTypeModifyMessage(String targetId, CallMediaType mediaType) {
        ZJCallModifyMediaMessage message = new ZJCallModifyMediaMessage();
        message.setMediaType(mediaType);
        getInstance().sendPrivateCallModifyMediaMessage(message, targetId, null);
    }

    public void sendZJCallHangupMessage(String targetId, CallDisconnectedReason disconnectedReason) {
        ZJCallHangupMessage message = new ZJCallHangupMessage();
        message.setHangupReason(disconnectedReason);
        getInstance().sendPrivateCallHangupMessage(message, targetId, null);
    }

    public void sendCallInviteMessage(String pushContent, String targetId, CallMediaType mediaType, String meetingId, String joinPwd) {
        // This account becomes the inviter and targetId the peer. Once a call is in progress,
        // hangups from anyone else are filtered by isFromAnotherCaller. callstate is not changed
        // here.
        currentCallInviteUserId = CacheTask.getInstance().getAccount();
        currentCallTargetId = targetId;
        ZJCallInviteMessage zjCallInviteMessage = new ZJCallInviteMessage();
        zjCallInviteMessage.setMediaType(mediaType);
        zjCallInviteMessage.setMeetingId(meetingId);
        zjCallInviteMessage.setJoinPwd(joinPwd);
        zjCallInviteMessage.setContent(pushContent);
        getInstance().sendPrivateCallInviteMessage(zjCallInviteMessage, targetId, pushContent, null);
    }

    public void sendAcceptMessage(String targetId, CallMediaType mediaType) {
        // The accepted caller becomes the peer; callstate is not changed here.
        currentCallTargetId = targetId;
        ZJCallAcceptMessage message = new ZJCallAcceptMessage();
        message.setMediaType(mediaType);
        getInstance().sendPrivateAcceptMessage(message, targetId, null);
    }

    public void sendCallTerminateMessage(String targetId, String pushContent, String callTime, CallDisconnectedReason hangupReason, CallMediaType mediaType) {
        // State is reset before sending. The inviter becomes an empty string, not null, so the
        // next received invite can claim it. currentCallTargetId is kept, but isFromAnotherCaller
        // ignores it while IDLE.
        callstate = CALLSTATE.IDLE;
        currentCallInviteUserId = "";
        ZJCallSTerminateMessage message = new ZJCallSTerminateMessage();
        message.setHangupReason(hangupReason);
        message.setMediaType(mediaType);
        message.setDuration(callTime);
        // CANCEL and TIMEOUT send the missed-call text and report no duration. Every other reason
        // sends the call-ended text and reports callTime, this account and targetId to RadarUtils,
        // but only for AUDIO or VIDEO media.
        if(hangupReason == CallDisconnectedReason.CANCEL || hangupReason == CallDisconnectedReason.TIMEOUT){
            message.setContent("[未接通话]");
        }else{
            message.setContent("通话结束");

            if (mediaType == CallMediaType.AUDIO) {
                //语音
                RadarUtils.getInstance().onCallDurationEvent("report_call_duration",
                        RadarCons.CallType.AUDIO.getValue(),
                        CacheTask.getInstance().getAccount(),
                        targetId,
                        callTime);
            } else if (mediaType == CallMediaType.VIDEO) {
                //视频
                RadarUtils.getInstance().onCallDurationEvent("report_call_duration",
                        RadarCons.CallType.VIDEO.getValue(),
                        CacheTask.getInstance().getAccount(),
                        targetId,
                        callTime);
            }
        }
        getInstance().sendPrivateCallSTerminateMessage(message, targetId, pushContent, null);
    }

    /**
     * 收到消息后的处理
     */
    public void receiveMessage(Message message) {
        // Runs for every message, including those rebuilt from push by ZJCallPushReceiverManager,
        // which skip the router's age and background checks. The audio manager state is saved
        // first and callstate is changed after, so type dispatch comes after both.
        ZJPlayerManager.getInstance().saveAudioManager();
        RLog.d(TAG, message.toString());
        MessageContent messageContent = message.getContent();
        if (messageContent instanceof ZJCallInviteMessage) {
            ZJCallInviteMessage callInviteMessage = (ZJCallInviteMessage) messageContent;
            // Only an invite that arrives while free claims the inviter slot. Busy means in a
            // meeting, OUTGOING or CONNECT; INCOMING is not busy. Example: ringing for A, a second
            // invite from B is not rejected and shows B's box, but the inviter stays A.
            if (TextUtils.isEmpty(currentCallInviteUserId) && !(isMeeting() || isInCall())) {
                currentCallInviteUserId = message.getSenderUserId();
            }
            // When busy, the caller gets a BUSY hangup and the return skips the INCOMING
            // assignment, so the running call's state is untouched.
            if (isMeeting() || isInCall()) {
                //拒接会议通知弹窗
                String senderUserId = message.getSenderUserId();
                ZJCallHangupMessage callHangupMessage = new ZJCallHangupMessage();
                callHangupMessage.setHangupReason(CallDisconnectedReason.BUSY);
                sendPrivateCallHangupMessage(callHangupMessage, senderUserId, null);
                return;
            } else {
                // The float box is shown through a main-looper Handler, so receiveMessage may be
                // called from any thread. The overlay permission exists from Android 6 (M); below
                // that, false is passed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        boolean canDrawOverlays = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            canDrawOverlays = Settings.canDrawOverlays(context);
                        }
                        ZJCallIncomingFloatBoxView.getInstance().showFloatBox(callInviteMessage,
                                message.getTargetId(),
                                message.getSenderUserId(),
                                callInviteMessage.getContent(),
                                canDrawOverlays);
                    }
                });
            }
            callstate = CALLSTATE.INCOMING;
        } else if (messageContent instanceof ZJMeetingCallInviteMessage) {
            ZJMeetingCallInviteMessage callInviteMessage = (ZJMeetingCallInviteMessage) messageContent;
            if (TextUtils.isEmpty(currentCallInviteUserId) && !(isMeeting() || isInCall())) {
                currentCallInviteUserId = message.getSenderUserId();
            }
            if (isMeeting() || isInCall()) {
                //拒接会议通知弹窗
                String senderUserId = message.getSenderUserId();
                ZJCallHangupMessage callHangupMessage = new ZJCallHangupMessage();
                callHangupMessage.setHangupReason(CallDisconnectedReason.BUSY);
                sendPrivateCallHangupMessage(callHangupMessage, senderUserId, null);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        boolean canDrawOverlays = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            canDrawOverlays = Settings.canDrawOverlays(context);
                        }
                        ZJCallIncomingFloatBoxView.getInstance().showFloatBox(callInviteMessage,
                                message.getTargetId(),
                                message.getSenderUserId(),
                                callInviteMessage.getContent(),
                                canDrawOverlays);
                    }
                });
            }
        } else if (messageContent instanceof ZJCallAcceptMessage) {
            // Accepted with no check on the sender. Call screens learn of it through the sticky
            // event.
            callstate = CALLSTATE.CONNECT;
            notifyAccept(message);
        } else if (messageContent instanceof ZJCallModifyMediaMessage) {
            notifyModify(message);
            // Besides the event, a visible in-call float box updates its own media type at once.
            if (ZJCallFloatBoxView.getInstance().isCallFloatBoxShown()) {
                ZJCallFloatBoxView.getInstance().updateCallType(message, true);
            }
        } else if (messageContent instanceof ZJCallHangupMessage && !isFromAnotherCaller(message)) {
            ZJCallHangupMessage callHangupMessage = (ZJCallHangupMessage) messageContent;
            notifyHangUp(message.getSenderUserId(), callHangupMessage.getHangupReason());
            callstate = CALLSTATE.IDLE;
        } else if (messageContent instanceof ZJCallSTerminateMessage && !isFromAnotherCaller(message)) {
            ZJCallSTerminateMessage callStartMessage = (ZJCallSTerminateMessage) messageContent;
            // A terminate is re-posted as the whole Message rather than as a dedicated event, for
            // conversation views.
            message.setContent(callStartMessage);
            notifyChangedConversationMessage(message);
            callstate = CALLSTATE.IDLE;
        }
    }

    /**
     * True while a call is in progress and the message comes from someone other than its peer, such
     * as a caller answered BUSY: his hangup or terminate does not end this call.
     */
    private boolean isFromAnotherCaller(Message message) {
        return isInCall() && !TextUtils.equals(message.getSenderUserId(), currentCallTargetId);
    }

    /**
     * 通知接收到电话改变的消息
     */
    private void notifyModify(Message message) {
        // All notify methods post sticky events: EventBus keeps the latest event of each type, so
        // a subscriber that registers later still receives it.
        EventBus.getDefault().postSticky(new CallEvent.notifyModifyEvent(message));
    }

    private void notifyHangUp(String userId, CallDisconnectedReason hangupReason) {
        EventBus.getDefault().postSticky(new CallEvent.notifyHangUpEvent(userId, hangupReason));
    }

    private void notifyAccept(Message message) {
        EventBus.getDefault().postSticky(new CallEvent.notifyAcceptEvent(message));
    }

    /**
     * 收到消息重新变化
     */
    public void notifyChangedConversationMessage(Message message) {
        EventBus.getDefault().postSticky(message);
    }

    public void reconnectCall() {
        // This and the following plain forwards need init to have run, since sdkTool is null
        // before.
        sdkTool.reconnectCall();
    }

    public void openConference(Activity context, String meetingNumber, String password, String displayName, CallMediaType callMediaType, SELBEMEXListener
            selbemexListener) {
        sdkTool.openConference(context, meetingNumber, password, displayName, callMediaType, selbemexListener);
    }

    public void setAudioEnable(boolean enable) {
        sdkTool.setAudioEnable(enable);
    }

    public void setVideoEnable(boolean enable) {
        sdkTool.setVideoEnable(enable);
    }

    public boolean isShareScreen() {
        return sdkTool.isShareScreen();
    }

    /**
     * 切换通话模式
     */
    public void switchCallType(RongCallCommon.CallMediaType audio) {
        // While ringing, the tool's incoming variant takes any type. Otherwise AUDIO and VIDEO map
        // to separate tool calls, and any other type does nothing.
        if (callstate == CALLSTATE.INCOMING) {
            sdkTool.switchCallTypeIncoming(audio);
        } else {
            if (audio == RongCallCommon.CallMediaType.AUDIO) {
                sdkTool.switchAudioCallType();
            } else if (audio == RongCallCommon.CallMediaType.VIDEO) {
                sdkTool.switchVideoCallType();
            }
        }
    }

    public void switchCamera() {
        sdkTool.switchCamera();
    }

    public void callAcceptTimeout() {
        // State and audio route are reset before the tool is told, so isInCall is already false
        // while the tool handles the timeout.
        setCallstate(CALLSTATE.IDLE);
        ZJPlayerManager.getInstance().resetAudioMode();
        sdkTool.callAcceptTimeout();
        System.out.println("11111111111111111111111");
    }

    /**
     * 挂断电话
     */
    public void callHangUp(CallDisconnectedReason callDisconnectedReason, DIRECTION cancel) {
        // The side is stored before anything else, and callstate becomes IDLE before the
        // disconnect; the audio route is reset last.
        direction = cancel;
        setCallstate(CALLSTATE.IDLE);
        sdkTool.disconnect(callDisconnectedReason, cancel);
        ZJPlayerManager.getInstance().resetAudioMode();
    }


    public void onResume(Activity activity) {
        sdkTool.onResume(activity);
    }

    public void onPause(Activity activity) {
        sdkTool.onPause(activity);
    }

    public void onDestroy() {
        sdkTool.onDestroy();
    }

    public void setCallstate(CALLSTATE callstate) {
        this.callstate = callstate;
    }

    public ZJCallManager.CALLSTATE getCallstate() {
        return callstate;
    }

    /**
     * isInCall treats OUTGOING and CONNECT as busy; INCOMING and IDLE count as free.
     */
    public enum CALLSTATE {
        /**
         * 外呼状态
         */
        OUTGOING,
        /**
         * 被呼状态
         */
        INCOMING,
        /**
         * 通话中状态
         */
        CONNECT,
        /**
         * 空闲
         */
        IDLE;
    }

    public String getCurrentCallInviteUserId() {
        return currentCallInviteUserId;
    }

    /**
     * Each side carries a short string value that getValueOf maps back to the constant.
     */
    public enum DIRECTION {
        /**
         * 自身
         */
        SELF("MO"),
        /**
         * 远端
         */
        REMOTE("MT");

        private final String value;

        DIRECTION(String value) {
            this.value = value;
        }

        /**
         * A value that matches neither constant, including null, returns SELF. Null does not
         * throw, because the constant's own value is the receiver of equals.
         */
        public static DIRECTION getValueOf(String value) {
            DIRECTION[] callDisconnectedReasons = values();
            for (DIRECTION callDisconnectedReason : callDisconnectedReasons) {
                if (callDisconnectedReason.value.equals(value)) {
                    return callDisconnectedReason;
                }
            }
            return SELF;
        }
    }

    public DIRECTION getDirection() {
        return direction;
    }

    /**
     * Holder class: the manager is created when this class is first initialised, on the first
     * getInstance call.
     */
    static class INSTANCE {
        private static ZJCallManager zjCallManager = new ZJCallManager();
    }

    public static ZJCallManager getInstance() {
        return INSTANCE.zjCallManager;
    }

    /**
     * While true, every incoming invite is answered BUSY, whatever callstate is.
     */
    public void setOnlineMeetingState(boolean onlineMeetingState) {
        this.mIsMeeting = onlineMeetingState;
    }

    public boolean isMeeting() {
        return mIsMeeting;
    }

    public boolean isInCall(){
        return callstate != CALLSTATE.IDLE && callstate != CALLSTATE.INCOMING;
    }
}
