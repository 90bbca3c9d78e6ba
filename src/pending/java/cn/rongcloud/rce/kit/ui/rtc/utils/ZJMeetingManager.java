/*
 * A single shared meeting facade, reached through getInstance. It forwards meeting control to
 * ZJMeetingSdkTool, sends meeting invitations through RongIM, formats shareable meeting text and
 * links, and keeps local camera, microphone and speaker flags. init must run first, because it
 * stores the context and obtains the SDK tool. Until then most SDK calls silently do nothing or
 * return defaults (false, an empty map, IDLE, video), while text building and disconnect need it.
 * Ending a meeting goes through meetingHangUp, which resets state and tears down connection and
 * audio in a fixed order before announcing the disconnect.
 */
package cn.rongcloud.rce.kit.ui.rtc.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import io.rong.imkit.rcelib.CacheTask;
import com.google.gson.Gson;
import com.selbemex.SELBEMEX;
import com.selbemex.callbacks.CallBack;
import com.selbemex.entities.Participant;
import com.selbemex.listeners.SELBEMEXListener;

import io.rong.callkit.message.ZJMeetingCallInviteMessage;
import io.rong.callkit.zj.call.CallMediaType;
import io.rong.callkit.zj.ZJCallManager;
import io.rong.callkit.zj.ZJPlayerManager;
import io.rong.imkit.RongIM;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ZJMeetingManager {

    private static final String TAG = "ZJMeetingManager";

    /**
     * Starts as SELF and is never changed in this class; getDirection only reports it.
     */
    private ZJCallManager.DIRECTION direction = ZJCallManager.DIRECTION.SELF;

    private Context context;

    private ZJMeetingSdkTool sdkTool;

    /**
     * These three flags are only stored and read here. Changing them does not reach the SDK;
     * setMicEnable and setCameraEnable do that separately.
     */
    private boolean isCameraAble = true;

    private boolean isMicAble = true;

    private boolean isLoudSpeakerAble = true;//是否听筒模式

    /**
     * Must come before every other call. Calling it again replaces the stored context and runs the
     * tool's init again with the new context.
     */
    public void init(Context context) {
        this.context = context;
        sdkTool = ZJMeetingSdkTool.getInstance();
        sdkTool.init(context);
    }

    /**
     * Uses the context saved by init. Before init there is no tool, so no listener is set.
     */
    public void setListener() {
        if (sdkTool != null) {
            sdkTool.initListener(context);
        }
    }

    /**
     * Sends with no push content, no push data and no status callback.
     */
    private void sendShareMeetingInfoMessage(TextMessage textMessage, String targetId, Conversation.ConversationType type) {
        Message message = Message.obtain(targetId, type, textMessage);
        message.setSenderUserId(CacheTask.getInstance().getAccount());
        sendMessage(message, null, null, null);
    }
    /**
     * 呼叫建立请求的时候发送CallInvite消息，通知被叫有人要呼叫
     *
     * @param targetId 对方Id
     */
    public void sendGroupCallInviteMessage(String pushContent, String targetId, String meetingId, String pwd, String members) {
        // Both invite builders fill the same fields: video media type, meeting id, join password,
        // the push text as content, PRIVATE as the conversation type value, the members string as
        // group list, and the current account as sender. This one delivers the invite as a private
        // message to targetId, with its JSON as push data.
        ZJMeetingCallInviteMessage inviteMessage = new ZJMeetingCallInviteMessage();
        inviteMessage.setMediaType(CallMediaType.VIDEO);
        inviteMessage.setMeetingId(meetingId);
        inviteMessage.setJoinPwd(pwd);
        inviteMessage.setContent(pushContent);
        inviteMessage.setConversationType(Conversation.ConversationType.PRIVATE.getValue());
        inviteMessage.setGroupList(members);
        inviteMessage.setSenderUserId(CacheTask.getInstance().getAccount());
        sendGroupCallInviteMessage(inviteMessage, targetId, pushContent, null);
    }

    public void sendGroupCallInviteMessageMulti(String pushContent, String targetId, String[] userIds, String meetingId, String pwd, String members) {
        // Builds the same invite as the single-target version. It is delivered as a directional
        // message inside the GROUP conversation targetId, reaching only the listed userIds.
        ZJMeetingCallInviteMessage inviteMessage = new ZJMeetingCallInviteMessage();
        inviteMessage.setMediaType(CallMediaType.VIDEO);
        inviteMessage.setMeetingId(meetingId);
        inviteMessage.setJoinPwd(pwd);
        inviteMessage.setContent(pushContent);
        inviteMessage.setConversationType(Conversation.ConversationType.PRIVATE.getValue());
        inviteMessage.setGroupList(members);
        inviteMessage.setSenderUserId(CacheTask.getInstance().getAccount());
        sendGroupCallInviteMessageMulti(inviteMessage, targetId, userIds, pushContent, null);
    }

    /**
     * 发送自定义消息
     */
    private void sendGroupCallInviteMessage(ZJMeetingCallInviteMessage inviteMessage,
                                            String targetId, String pushContent,
                                            IRongCallback.ISendMessageCallback statusListener) {
        // The push data is the whole invite serialized by Gson, so every field Gson picks up from
        // the message object travels with the push.
        Message message = Message.obtain(targetId, Conversation.ConversationType.PRIVATE, inviteMessage);
        message.setSenderUserId(CacheTask.getInstance().getAccount());
        sendMessage(message, pushContent, new Gson().toJson(inviteMessage), statusListener);
    }

    private void sendGroupCallInviteMessageMulti(ZJMeetingCallInviteMessage inviteMessage,
                                                 String targetId, String[] userIds, String pushContent,
                                                 IRongCallback.ISendMessageCallback statusListener) {
        // No Message object is built here; the content goes straight to sendMessageMulti.
        sendMessageMulti(targetId, inviteMessage, userIds, pushContent, new Gson().toJson(inviteMessage), statusListener);
    }

    /**
     * Each part comes from a format resource filled with one argument. The parts are joined by
     * newlines in the order share tip, subject, id, link, so four arguments yield four lines with
     * the link last. Needs init, because context is null before it.
     */
    public String createMeetingInfoMessage(String sender,String meetingName, String meetingId, String link) {
        String target = context.getString(R.string.rce_online_meeting_share_tips, sender);
        String name = context.getString(R.string.rce_online_meeting_subject, meetingName);
        String id = context.getString(R.string.rce_online_meeting_id, meetingId);
        String shareLink = context.getString(R.string.rce_online_meeting_link, link);
        StringBuilder stringBuilder = new StringBuilder(target);

        stringBuilder.append("\n")
                .append(name)
                .append("\n")
                .append(id)
                .append("\n")
                .append(shareLink);
        return stringBuilder.toString();
    }

    /**
     * The success toast follows the copy unconditionally; no result is checked.
     */
    public void copyMeetingInfoMessage(String sender,String meetingName, String meetingId, String link) {
        String copyString = createMeetingInfoMessage(sender,meetingName, meetingId, link);
        copy(copyString);
        ToastUtil.showToast(R.string.rce_online_meeting_info_copy_success);
    }

    /**
     * Puts the text on the system clipboard as plain text under the label "Label", replacing the
     * previous primary clip.
     */
    private void copy(String copyString) {
        //获取剪贴板管理器：
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // 创建普通字符型ClipData
        ClipData mClipData = ClipData.newPlainText("Label", copyString);
        // 将ClipData内容放到系统剪贴板里。
        cm.setPrimaryClip(mClipData);
    }


    /**
     * 发送指定人群的消息
     */
    private void sendMessageMulti(String targetId, MessageContent messageContent, String[] toMember, String pushContent, String pushData,
                                  final IRongCallback.ISendMessageCallback statusListener) {
        // Directional sending limits delivery to toMember inside the group conversation. Push
        // content and push data go along with the message.
        RongIM.getInstance().sendDirectionalMessage(Conversation.ConversationType.GROUP, targetId, messageContent, toMember, pushContent, pushData, statusListener);
    }

    private void sendMessage(Message message, String pushContent, String pushData, final IRongCallback.ISendMessageCallback statusListener) {
        RongIM.getInstance().sendMessage(message, pushContent, pushData, statusListener);
    }

    /**
     * 挂断电话
     *
     * @param isTerminateAll true为呼叫者操作
     */
    public void meetingHangUp(boolean isTerminateAll, boolean onlineMeetingIsRelease) {
        // The meeting state becomes IDLE before anything else, so isInConference already returns
        // false while the rest of the teardown runs. The call manager's online-meeting flag is
        // cleared next, then the float box event goes out with show 0 and no meeting data.
        if (sdkTool != null) {
            sdkTool.setMeetingState(MeetingState.IDLE);
        }
        ZJCallManager.getInstance().setOnlineMeetingState(false);
        EventBus.getDefault().post(new MeetingEvent.FloatBoxEvent(0, null, false, null));
        // disconnectAll is issued only when isTerminateAll is true, and it comes before this
        // side's own disconnect.
        if (isTerminateAll) {
            if (sdkTool != null) {
                sdkTool.disconnectAll();
            }
        }
        // Headset receiver removal, disconnect and audio-mode reset run whatever isTerminateAll
        // is.
        ZJPlayerManager.getInstance().unRegisterHeadsetplugReceiver();
        if (sdkTool != null) {
            sdkTool.disconnect();
        }
        ZJPlayerManager.getInstance().resetAudioMode();
        // Posted on RongCloud's bus, not the greenrobot bus used above, so only that bus's
        // subscribers receive it. onlineMeetingIsRelease becomes the event's isLogout value.
        io.rong.eventbus.EventBus.getDefault().post(new MeetingEvent.DisconnectEvent(onlineMeetingIsRelease));

    }

    /**
     * Calls the tool without the null check the other methods use, so init must have run.
     */
    public void disconnect(){
        sdkTool.disconnect();
    }


    public void reconnectCall(){
        if (sdkTool != null) {
            sdkTool.reconnectCall();
        }
    }

    /**
     * 建立Sdk，连接的到Conference
     *
     * @param callback Sdk连接建立层回调,成功和失败的处理在callback中
     */
    public void openMeetingConference(Activity activity, String meetingId, String nickname, String token, SELBEMEX.CallType type, CallBack callback) {
        // Success and failure arrive only through callback. Before init nothing happens and
        // callback is never called.
        if (sdkTool != null) {
            sdkTool.openMeetingConference(activity, meetingId, nickname, token, type, callback);
        }
    }

    public void setSelbemexListener(SELBEMEXListener listener) {
        if (sdkTool != null) {
            sdkTool.setSelbemexListener(listener);
        }
    }

    /**
     * The flag goes to setAudioEnable unchanged; what true means is decided by the SDK tool.
     */
    public void setMicEnable(boolean mute) {
        if (sdkTool != null) {
            sdkTool.setAudioEnable(mute);
        }
    }

    /**
     * The flag goes to setVideoEnable unchanged, as with the microphone.
     */
    public void setCameraEnable(boolean mute) {
        if (sdkTool != null) {
            sdkTool.setVideoEnable(mute);
        }
    }

    /**
     * Screen-share flags live in the tool. Before init both reads return false and both writes are
     * dropped.
     */
    public boolean isMeShareScreen() {
        if (sdkTool != null) {
            return sdkTool.isMeShareScreen();
        }
        return false;
    }

    public void setMeShareScreen(boolean meShareScreen) {
        if (sdkTool != null) {
            sdkTool.setMeShareScreen(meShareScreen);
        }
    }

    public boolean isOtherShareScreen() {
        if (sdkTool != null) {
            return sdkTool.isOtherShareScreen();
        }
        return false;
    }

    public void setOtherShareScreen(boolean otherShareScreen) {
        if (sdkTool != null) {
            sdkTool.setOtherShareScreen(otherShareScreen);
        }
    }

    public void sendPresentationScreen() {
        if (sdkTool != null) {
            sdkTool.sendPresentationScreen();
        }
    }

    public void stopPresentation() {
        if (sdkTool != null) {
            sdkTool.stopPresentation();
        }
    }

    public void updateClayout(String clayout) {
        if (sdkTool != null) {
            sdkTool.updateClayout(clayout);
        }
    }

    public void overrideClayout(String overrideType, List<String> rtcIdList) {
        if (sdkTool != null) {
            sdkTool.overrideClayout(overrideType, rtcIdList);
        }
    }

    public boolean switchCamera() {
        if (sdkTool != null) {
            return sdkTool.switchCamera();
        }
        return false;
    }

    /**
     * Before init this returns a new empty HashMap, so callers can iterate without a null check.
     * Adding entries to that map changes nothing in the SDK.
     */
    public Map<String, Participant> getParticipantsMap() {
        if (sdkTool != null) {
            return sdkTool.getParticipants();
        }
        return new HashMap<>();
    }

    /**
     * 设置全员禁言
     */
    public void setMuteAllGuests(boolean mute) {
        if (sdkTool != null) {
            sdkTool.setMuteAllGuests(mute);
        }
    }

    /**
     * 设置指定一个人员禁音
     *
     * @param rtcId 人员rtcId
     * @param mute  true为禁音
     */
    public void setParticipantMute(String rtcId, boolean mute) {
        if (sdkTool != null) {
            sdkTool.setParticipantMute(rtcId, mute);
        }
    }

    public void setParticipantVideoMute(String rtcId, boolean mute) {
        if (sdkTool != null) {
            sdkTool.setParticipantVideoMute(rtcId, mute);
        }
    }

    /**
     * 通话生命周期
     */
    public void onResume(Activity activity) {
        // Forward the host activity's matching lifecycle callbacks to the SDK tool; all three do
        // nothing before init.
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


    //判断会议是否在进行中只需调用此方法即可
    public boolean isInConference() {
        // Only CONNECT counts as in conference. IDLE, which is also the default before init, gives
        // false.
        MeetingState callState = getMeetingState();
        return callState == MeetingState.CONNECT ;
    }

    /**
     * The call manager's flag is updated even without a tool. Before init, getMeetingState can
     * therefore report IDLE while that flag says a meeting is online.
     */
    public void setMeetingState(MeetingState meetingState) {
        if (sdkTool != null) {
            sdkTool.setMeetingState(meetingState);
        }
        ZJCallManager.getInstance().setOnlineMeetingState(meetingState == MeetingState.CONNECT);
    }

    public MeetingState getMeetingState() {
        if (sdkTool != null) {
            return sdkTool.getMeetingState();
        }
        return MeetingState.IDLE;
    }


    /**
     * 根据会议 id 生成链接
     */
    public String getMeetingLink(String meetingId, String pwd) {
        // Every "api" substring is removed from the base address, then the join path and three
        // query parameters are appended. For example, meetingId "123" and pwd "abc" give the base
        // followed by joinMeeting?meetingId=123&joinPwd=abc&type=join. Values are appended without
        // encoding, and a null pwd appears as the text null.
        String domain = "https://im.meeting.example/api".replace("api", "");
        StringBuilder linkBuilder = new StringBuilder(domain);

        linkBuilder.append("joinMeeting").append("?");

        linkBuilder.append("meetingId").append("=").append(meetingId).append("&");

        linkBuilder.append("joinPwd").append("=").append(pwd).append("&");

        linkBuilder.append("type").append("=").append("join");

        return linkBuilder.toString();

    }

    public ZJCallManager.DIRECTION getDirection() {
        return direction;
    }


    /**
     * Holder class: the JVM creates the instance when getInstance first touches this class. Class
     * initialization runs only once, even across threads.
     */
    static class INSTANCE {
        private static ZJMeetingManager zjCallManager = new ZJMeetingManager();
    }

    public static ZJMeetingManager getInstance() {
        return ZJMeetingManager.INSTANCE.zjCallManager;
    }

    public boolean isCameraAble() {
        return isCameraAble;
    }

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


    /**
     * Reports video before init, when no tool has been set up.
     */
    public SELBEMEX.CallType getCurrentCallType(){
        if (sdkTool != null) {
            return sdkTool.getCurrentCallType();
        }
        return SELBEMEX.CallType.video;
    }



}
