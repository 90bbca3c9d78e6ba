/*
 * Wraps one meeting SDK helper and the messaging client behind a single shared instance that other
 * modules reach through a service registry. Almost every meeting call checks the helper created by
 * initSdk. Until that has run, each call does nothing or returns a default such as false, IDLE,
 * video or an empty map. The network, phone and screen listeners built by setListener and started
 * by startListener feed back into reconnects, the no-network timer and the camera. Invites and
 * share text go out as chat messages, and meetingHangUp takes down SDK state, audio, the meeting
 * screen and the foreground service in a fixed order.
 */
package io.rong.callkit.zj.meeting;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.camera.MeetingServiceInterface;
import cn.rongcloud.camera.ServiceRegistry;
import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.listener.VCNetworkListener;
import cn.rongcloud.listener.VCPhoneListener;
import cn.rongcloud.listener.VCScreenListener;

import com.google.gson.Gson;
import com.selbemex.SELBEMEX;
import com.selbemex.callbacks.CallBack;
import com.selbemex.entities.Participant;
import com.selbemex.listeners.SELBEMEXListener;

import io.rong.callkit.R;
import io.rong.callkit.message.ZJMeetingCallInviteMessage;
import io.rong.callkit.zj.ZJPlayerManager;
import io.rong.callkit.zj.call.CallManager;
import io.rong.callkit.zj.call.CallMediaType;
import io.rong.imkit.RongIM;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements the registry's meeting interface so code that only knows the registry can ask whether
 * a meeting is running; init must register this instance before such lookups find it.
 */
public class MeetingManager implements MeetingServiceInterface {
    /**
     * 当前会议的类型 对方发起的， 自己发起的，或者线上会议
     */
    private CallManager.DIRECTION direction = CallManager.DIRECTION.SELF;
    private static final String TAG = "MeetingManager";
    /**
     * Null until initSdk runs; every delegating method tests it, so calls made before
     * initialisation are dropped rather than failing.
     */
    private MeetingSdkTool sdkTool;
    /**
     * Fetches the helper singleton and initialises it with the application context; until this
     * runs, listener callbacks and meeting calls reach no SDK.
     */
    public void initSdk() {
        sdkTool = MeetingSdkTool.getInstance();
        sdkTool.init(MultiDexApp.getContext());
    }

    /**
     * Only registers this instance with the registry; the context argument is not used, and the
     * SDK is not started here, so initSdk is still needed.
     */
    public void init(Context context) {
        ServiceRegistry.setMeetingService(this);
    }

    @Override
    public boolean isConference() {
        // Without the helper the state reads as IDLE, so this returns false.
        return isInConference();
    }

    /**
     * The camera choice to restore after the screen turns back on; setCameraEnable does not write
     * it, so callers keep it current through setCameraAble.
     */
    private boolean isCameraAble = true;
    private boolean isMicAble = true;
    private boolean isLoudSpeakerAble = true;
    private MeetingService currentService;
    private VCPhoneListener phoneListener;//通话监听
    private VCNetworkListener networkListener;//网络监听
    private VCScreenListener screenListener;//屏幕状态监听
    /**
     * Builds the three listeners and their callbacks but starts none of them; startListener has to
     * be called afterwards.
     */
    public void setListener() {
        networkListener = new VCNetworkListener(BaseApplication.application);
        networkListener.setmNetworkListener(new VCNetworkListener.NetworkListener() {
            @Override
            public void onNetworkChange(int state) {
                // The countdown started on disconnect is stopped before the reconnect attempt, on
                // every kind of network change.
                stopNoNetworkTimer();
                //网络变化
                reconnectCall();
            }

            @Override
            public void onNetworkDisconnect() {
                startNoNetworkTimer();//断网后开始计时
            }
        });
        //监听来电
        phoneListener = new VCPhoneListener(BaseApplication.application);
        phoneListener.setPhoneListener(new VCPhoneListener.MyPhoneStateListener() {
            @Override
            public void onOffhook() {
                if (getMeetingState() == MeetingState.CONNECT) {
                }
            }

            @Override
            public void onIdle() {
            }
        });

        screenListener = new VCScreenListener(BaseApplication.application);
        screenListener
                .setScreenStateListener(new VCScreenListener.ScreenStateListener() {
                    @Override
                    public void onScreenOn() {
                        //亮屏后恢复摄像头之前的状态
                        setCameraEnable(isCameraAble);
                    }
                    @Override
                    public void onScreenOff() {
                        // Turns only the SDK video off; the stored choice is kept for onScreenOn.
                        setCameraEnable(false);
                    }
                    @Override
                    public void onUserPresent() {
                    }
                });
    }

    /**
     * Each listener starts only if setListener created it, so calling this first starts nothing.
     */
    public void startListener() {
        if (networkListener != null){
            networkListener.startListen();
        }

        if (phoneListener != null){
            phoneListener.startListen();
        }

        if (screenListener != null){
            screenListener.startListen();
        }
    }

    /**
     * Sends a plain text message from the cached account with no push content, push data or
     * callback.
     */
    private void sendShareMeetingInfoMessage(TextMessage textMessage, String targetId, Conversation.ConversationType conversationType) {
        Message message = Message.obtain(targetId, conversationType, textMessage);
        message.setSenderUserId(CacheTask.getInstance().getAccount());
        sendMessage(message, null, null, null);
    }

    /**
     * Builds a video invite carrying meeting number, id, join password, title, content and group
     * list, and sends it to one user; the content string is also used as the push text.
     */
    public void sendGroupCallInviteMessage(String inviteTitle, String content, String targetId, String meetingNo, String meetingId, String password,
                                            String groupId) {
        ZJMeetingCallInviteMessage callInviteMessage = new ZJMeetingCallInviteMessage();
        callInviteMessage.setMediaType(CallMediaType.VIDEO);
        callInviteMessage.setMeetingNo(meetingNo);
        callInviteMessage.setMeetingId(meetingId);
        callInviteMessage.setJoinPwd(password);
        callInviteMessage.setTitle(inviteTitle);
        callInviteMessage.setContent(content);
        callInviteMessage.setConversationType(Conversation.ConversationType.PRIVATE.getValue());
        callInviteMessage.setGroupList(groupId);
        callInviteMessage.setSenderUserId(CacheTask.getInstance().getAccount());
        sendGroupCallInviteMessage(callInviteMessage, targetId, content, null);
    }

    /**
     * Same invite as sendGroupCallInviteMessage, but delivered inside conversation targetId only
     * to the users listed in targetIds.
     */
    public void sendGroupCallInviteMessageMulti(String inviteTitle, String content, String targetId, String[] targetIds, String meetingNo, String meetingId, String password,
                                                   String groupId) {
        ZJMeetingCallInviteMessage callInviteMessage = new ZJMeetingCallInviteMessage();
        callInviteMessage.setMediaType(CallMediaType.VIDEO);
        callInviteMessage.setMeetingNo(meetingNo);
        callInviteMessage.setMeetingId(meetingId);
        callInviteMessage.setJoinPwd(password);
        callInviteMessage.setTitle(inviteTitle);
        callInviteMessage.setContent(content);
        callInviteMessage.setConversationType(Conversation.ConversationType.PRIVATE.getValue());
        callInviteMessage.setGroupList(groupId);
        callInviteMessage.setSenderUserId(CacheTask.getInstance().getAccount());
        sendGroupCallInviteMessageMulti(callInviteMessage, targetId,targetIds, content, null);
    }

    /**
     * 以单聊方式发送会议邀请消息
     */
    private void sendGroupCallInviteMessage(ZJMeetingCallInviteMessage message, String targetId, String content, IRongCallback.ISendMessageCallback callback) {
        // Although named for groups, the message goes to targetId in a private conversation,
        // matching the conversation type stored in the invite.
        Message imMessage = Message.obtain(targetId, Conversation.ConversationType.PRIVATE, message);
        imMessage.setSenderUserId(CacheTask.getInstance().getAccount());
        String pushData = new Gson().toJson(message);
        sendMessage(imMessage, content, pushData, callback);
    }

    private void sendGroupCallInviteMessageMulti(ZJMeetingCallInviteMessage message, String targetId,String[] targetIds, String content, IRongCallback.ISendMessageCallback callback) {
        // Push data is the whole invite as JSON, as in sendGroupCallInviteMessage.
        String pushData = new Gson().toJson(message);
        // targetId is the group conversation and targetIds the recipients within it; the invite
        // itself still records the private conversation type.
        sendMessageMulti(targetId, message,targetIds, content, pushData, callback);
    }


    /**
     * 创建会议分享内容
     *
     * @param creatorName 主持人
     * @param theme       会议主题
     * @param number      会议号
     * @param url   会议链接
     */
    public String createMeetingInfoMessage(String creatorName, String theme, String number, String url) {
        // Each resource string formats one value, and the four results are joined with newlines
        // and no trailing newline; e.g. creator, theme, number and url give four lines in that
        // order.
        String creator = MultiDexApp.getContext().getString(R.string.rce_online_meeting_share_tips, creatorName);
        String themeStr = MultiDexApp.getContext().getString(R.string.rce_online_meeting_subject, theme);
        String meetingNumberStr = MultiDexApp.getContext().getString(R.string.rce_online_meeting_id, number);
        String urlStr = MultiDexApp.getContext().getString(R.string.rce_online_meeting_link, url);
        return new StringBuilder(creator).append("\n").append(themeStr).append("\n").append(meetingNumberStr).append("\n").append(urlStr).toString();
    }

    /**
     * 将分享内容复制到剪贴板，并提示复制成功
     *
     * @param creator 主持人
     * @param theme   主题
     * @param number  会议号
     * @param url     会议链接
     */
    public void copyMeetingInfoMessage(String creator, String theme, String number, String url) {
        // The success toast follows as soon as copy returns; no result of the clipboard write is
        // checked.
        copy(createMeetingInfoMessage(creator, theme, number, url));
        ToastUtil.showToast(R.string.rce_online_meeting_info_copy_success);
    }

    /**
     * 将文本复制到剪切板
     */
    private void copy(String charSequence) {
        ClipboardManager clipboard = (ClipboardManager) MultiDexApp.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", charSequence);
        clipboard.setPrimaryClip(clip);
    }

    private void sendMessageMulti(String targetId, MessageContent content, String[] targetIds, String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
        // Sends one directional message: the content appears in group targetId but only the users
        // in targetIds receive it, with the given push text and data.
        RongIM.getInstance().sendDirectionalMessage(Conversation.ConversationType.GROUP, targetId, content, targetIds,pushContent,pushData, callback);
    }

    private void sendMessage(Message message, String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
        // Every single-conversation send in this class goes through here; null push content, push
        // data or callback are passed on unchanged.
        RongIM.getInstance().sendMessage(message, pushContent, pushData, callback);
    }

    /**
     * 主动挂断电话
     *
     * @param needLocalDestroy 是否断开所有连接
     * @param needDestroy      是否需要销毁会议界面
     */
    public void meetingHangUp(boolean needLocalDestroy, boolean needDestroy) {

        // Sharing on both screens is switched off and audio mode reset before the meeting is
        // marked IDLE.
        setOtherShareScreen(false);
        setMeShareScreen(false);
        ZJPlayerManager.getInstance().resetAudioMode();

        if (sdkTool != null) {
            // The helper and CallManager are set to idle here in two steps, the same effect as
            // setMeetingState(IDLE).
            sdkTool.setMeetingState(MeetingState.IDLE);
        }
        CallManager.getInstance().setOnlineMeetingState(false);

        // disconnectAll runs only when needLocalDestroy is true, while the disconnect below runs
        // whenever the helper exists.
        if (needLocalDestroy) {
            if (sdkTool != null) {
                sdkTool.disconnectAll();
            }
        }

        //取消监听耳机插拔广播
        ZJPlayerManager.getInstance().unRegisterHeadsetplugReceiver();

        if (null != sdkTool) {
            sdkTool.disconnect();
        }
        // needDestroy travels with the event so subscribers decide whether to close the meeting
        // screen; a FloatBoxEvent carrying 0 follows.
        EventBus.getDefault().post(new MeetingEvent.DisconnectEvent(needDestroy));
        EventBus.getDefault().post(new MeetingEvent.FloatBoxEvent(0));
        // The foreground service and cached meeting data are released last, after both events have
        // been posted.
        stopService();
        MeetinglDataManager.getInstance().release();
    }


    public void disconnect() {
        if (null != sdkTool) {
            sdkTool.disconnect();
        }
    }

    /**
     * Called by the network listener on every change; does nothing before initSdk.
     */
    public void reconnectCall() {
        if (null != sdkTool) {
            sdkTool.reconnectCall();
        }
    }


    /**
     * Called when the network listener reports a disconnect; stopNoNetworkTimer ends it on the
     * next change.
     */
    public void startNoNetworkTimer() {
        if (null != sdkTool) {
            sdkTool.startNoNetworkTimer();
        }
    }

    public void stopNoNetworkTimer() {
        if (null != sdkTool) {
            sdkTool.stopNoNetworkTimer();
        }
    }


    /**
     * 建立一个普通会议
     *
     * @param context     上下文
     * @param url         当前会议所连接的服务器地址
     * @param roomId      房间号
     * @param token       token
     * @param currentCall 呼叫类型
     * @param callback    建立会议结果回调
     */
    public void openMeetingConference(Context context, final String url, String roomId, final String token,
                                      final SELBEMEX.CallType currentCall, final CallBack callback) {
        // Hands everything to the helper; before initSdk nothing happens and the callback is never
        // invoked.
        if (sdkTool != null) {
            sdkTool.openMeetingConference(context, url, roomId, token, currentCall, callback);
        }
    }

    /**
     * A listener set before initSdk is dropped, so register it after initialisation.
     */
    public void setSelbemexListener(SELBEMEXListener selbemexListener) {
        if (sdkTool != null) {
            sdkTool.setSelbemexListener(selbemexListener);
        }
    }


    /**
     * 设置话筒静音或取消静音
     *
     * @param enable 是否开启话筒
     */
    public void setMicEnable(boolean enable) {
        if (sdkTool != null) {
            sdkTool.setAudioEnable(enable);
        }
    }


    /**
     * 设置摄像头是否开启
     *
     * @param enable 是否开启本地视频
     */
    public void setCameraEnable(boolean enable) {
        // Switches only the live video stream; the remembered choice used after screen-on is
        // isCameraAble.
        if (sdkTool != null) {
            sdkTool.setVideoEnable(enable);
        }
    }

    /**
     * 查询是否正在第一屏幕分享中
     *
     * @return true 正在分享。false 没有分享
     */
    public boolean isMeShareScreen() {
        // Before initSdk this reports false, the same as not sharing.
        if (sdkTool != null) {
            return sdkTool.isMeShareScreen();
        }
        return false;
    }


    /**
     * 开启或者关闭第一屏幕共享的视频流
     *
     * @param meShareScreen true 共享，false 关闭
     */
    public void setMeShareScreen(boolean meShareScreen) {
        if (sdkTool != null) {
            sdkTool.setMeShareScreen(meShareScreen);
        }
    }


    /**
     * 查询是否正在第二屏幕分享中
     *
     * @return true 正在分享。false 没有分享
     */
    public boolean isOtherShareScreen() {
        if (sdkTool != null) {
            return sdkTool.isOtherShareScreen();
        }
        return false;
    }


    /**
     * 开启或者关闭第二屏幕共享的视频流
     *
     * @param otherShareScreen true 共享，false 关闭
     */
    public void setOtherShareScreen(boolean otherShareScreen) {
        // meetingHangUp sets this to false on every hang-up.
        if (sdkTool != null) {
            sdkTool.setOtherShareScreen(otherShareScreen);
        }
    }


    /**
     * 建立一个第二屏幕共享链接
     */
    public void sendPresentationScreen() {
        // Also reached from MeetingPresentationService when it receives the start action.
        if (sdkTool != null) {
            sdkTool.sendPresentationScreen();
        }
    }


    /**
     * 取消第二屏幕共享
     */
    public void stopPresentation() {
        // MeetingPresentationService calls this on its stop action before stopping itself.
        if (sdkTool != null) {
            sdkTool.stopPresentation();
        }
    }


    /**
     * MCU 中心设置布局更新
     *
     * @param layout 布局类型
     */
    public void updateClayout(String layout) {
        if (sdkTool != null) {
            sdkTool.updateClayout(layout);
        }
    }


    /**
     * MCU 中心设置指定人布局
     *
     * @param layout       自定义布局播放方式
     * @param participants 与会方ID
     */
    public void overrideClayout(String layout, final List<String> participants) {
        if (sdkTool != null) {
            sdkTool.overrideClayout(layout, participants);
        }
    }


    /**
     * 切换摄像头
     */
    public void switchCamera() {
        if (sdkTool != null) {
            sdkTool.switchCamera();
        }
    }


    /**
     * 查询摄像头状态
     *
     * @return false 后置，true 前置
     */
    public boolean isFrontCamera() {
        // Without the helper this returns false, which callers read as the rear camera.
        if (sdkTool != null) {
            return sdkTool.isFrontCamera();
        }
        return false;
    }


    /**
     * 获得所有与会方的集合
     *
     * @return 与会方集合
     */
    public Map<String, Participant> getParticipantsMap() {
        // The fallback is a new empty map each time, so writes to it reach no shared state.
        if (sdkTool != null) {
            return sdkTool.getParticipants();
        }
        return new HashMap<>();
    }


    /**
     * 发送聊天消息
     *
     * @param chatMsg 要发送的消息内容
     */
    public void sendChatMessage(String chatMsg) {
        // Null or empty text is never sent.
        if (!TextUtils.isEmpty(chatMsg) && sdkTool != null) {
            sdkTool.sendChatMessage(chatMsg);
        }
    }


    /**
     * 设置所有来宾禁言
     *
     * @param muteEnable 是否禁言
     */
    public void setMuteAllGuests(boolean muteEnable) {
        if (sdkTool != null) {
            sdkTool.setMuteAllGuests(muteEnable);
        }
    }


    /**
     * 设置指定与会方静音
     *
     * @param participantUuid 受操作的与会方id
     * @param muteEnable      是否静音
     */
    public void setParticipantMute(String participantUuid, boolean muteEnable) {
        if (null != sdkTool ){
            sdkTool.setParticipantMute(participantUuid, muteEnable);
        }

    }

    /**
     * 关闭指定与会方视频
     *
     * @param participantUuid 受操作的与会方id
     * @param muteEnable           是否关闭与会方视频
     */
    public void setParticipantVideoMute(String participantUuid, boolean muteEnable) {
        if (null != sdkTool ){
            sdkTool.setParticipantVideoMute(participantUuid, muteEnable);
        }


    }

    /**
     * The lifecycle hooks only forward to the helper and do nothing before initSdk.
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
     * 返回是否处于会议中
     */
    public boolean isInConference() {
        // Only CONNECT counts; any other state, or a missing helper, gives false.
        return getMeetingState() == MeetingState.CONNECT;
    }

    /**
     * 设置当前会议状态
     */
    public void setMeetingState(MeetingState state) {
        // The helper is updated first, then CallManager is told a meeting is online only for
        // CONNECT; the CallManager flag changes even when the helper is missing.
        if (sdkTool != null) {
            sdkTool.setMeetingState(state);
        }
        CallManager.getInstance().setOnlineMeetingState(state == MeetingState.CONNECT);

    }

    /**
     * 获取当前会议状态
     */
    public MeetingState getMeetingState() {
        // IDLE is returned while initSdk has not run.
        if (sdkTool != null) {
            return sdkTool.getMeetingState();
        }
        return MeetingState.IDLE;
    }

    /**
     * 获取创建会议链接
     */
    public String getMeetingLink(String meetingId, String joinPwd){
        // Only the last "api" in the base address is removed. The ids go in
        // unencoded. For example, meetingId "123" and joinPwd "456" add
        // "joinMeeting?meetingId=123&joinPwd=456&type=join".
        return new StringBuilder(ServerAddressManager.getInstance().getWebBase()).
                append("joinMeeting?meetingId=").append(meetingId).append("&joinPwd=").append(joinPwd).append("&type=join").toString();
    }

    /**
     * 获取通话方向
     */
    public CallManager.DIRECTION getDirection() {
        return direction;
    }

    /**
     * Holder class: the instance is built the first time getInstance touches it, and class
     * initialisation guarantees it is built once.
     */
    static class INSTANCE {
        private static MeetingManager zjCallManager = new MeetingManager();
    }

    public static MeetingManager getInstance() {
        return INSTANCE.zjCallManager;
    }

    public boolean isCameraAble() {
        return isCameraAble;
    }

    /**
     * Only records the choice; the camera itself is switched with setCameraEnable.
     */
    public void setCameraAble(boolean cameraAble) {
        isCameraAble = cameraAble;
    }

    public boolean isMicAble() {
        return isMicAble;
    }

    public void setMicAble(boolean micAble) {
        isMicAble = micAble;
    }

    public boolean isLoudSpeakerAble() {
        return isLoudSpeakerAble;
    }

    public void setLoudSpeakerAble(boolean loudSpeakerAble) {
        isLoudSpeakerAble = loudSpeakerAble;
    }

    public SELBEMEX.CallType getCurrentCallType() {
        if (sdkTool != null){
            return sdkTool.getCurrentCallType();
        }
        // Video is the default when no helper exists.
        return SELBEMEX.CallType.video;
    }

    /**
     * stopService acts on whichever service was last stored here.
     */
    public void setCurrentService(MeetingService service) {
        this.currentService = service;
    }

    /**
     * Releases the service's resources, then asks it to stop and removes its foreground
     * notification; nothing happens if no service was set.
     */
    public void stopService() {
        if (null != currentService){
            currentService.release();
            currentService.stopSelf();
            currentService.stopForeground(true);
        }
    }


}
