/*
 * The call's state lives mostly in the CallStartInfo held by CallDataManager: handleIntent
 * replaces it from the intent, and every handler reads and changes it (action, media type, length,
 * unanswered-tick count). The local fields only mirror button toggles and the attached video
 * views. handleIntent picks one of three paths by the call action, and the accept button or the
 * accept event move a call onto the accepted path. Every way the call ends here, by button, by the
 * other side, by the SDK or by a failed connection, finishes through endCall, and onDestroy uses
 * callEnded and toFloatBox to decide what it reports and tears down.
 */
package io.rong.callkit;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.widget.PromptDialog;

import com.selbemex.SELBEMEXView;
import com.selbemex.entities.Participant;
import com.selbemex.utils.VCUtil;

import io.rong.callkit.message.ZJCallModifyMediaMessage;
import io.rong.callkit.util.CallDialogUtils;
import io.rong.callkit.zj.SELBEMEXCallBack;
import io.rong.callkit.zj.SdkCallListener;
import io.rong.callkit.zj.ZJCallIncomingFloatBoxView;
import io.rong.callkit.zj.ZJPlayerManager;
import io.rong.callkit.zj.call.CallAction;
import io.rong.callkit.zj.call.CallDataManager;
import io.rong.callkit.zj.call.CallDisconnectedReason;
import io.rong.callkit.zj.call.CallEvent;
import io.rong.callkit.zj.call.CallManager;
import io.rong.callkit.zj.call.CallMediaType;
import io.rong.callkit.zj.call.CallService;
import io.rong.callkit.zj.call.CallStartInfo;
import io.rong.callkit.zj.meeting.MeetingEvent;
import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RongIM;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.model.UserInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The one-to-one call screen, for a call being answered (incoming), placed (outgoing) or accepted.
 *
 * Placing and accepting a call start CallService, which joins the call's conference room; once the
 * SDK starts connecting, the caller becomes OUTGOING and sends the invite, the callee becomes
 * CONNECT and sends the accept. Events of the SDK, the call messages of the other side and the
 * quality statistics arrive over EventBus. Minimising hands the call to the floating window
 * (CallFloatBoxView) and closes the screen; tapping the window opens it again.
 */
public class SingleCallActivity extends BaseNoActionbarActivity {

    private static final String TAG = "SingleCallActivity";
    /**
     * Second tag passed to SLog alongside TAG for this screen's log lines.
     */
    private static final String VIDEO_MEETING_TAG = "Teams-VideoMeeting";
    /**
     * Request code of the overlay-permission settings screen, matched in onActivityResult to
     * minimise once the permission is granted.
     */
    private static final int OVERLAY_REQUEST_CODE = 1001;
    /**
     * An unanswered call ends after five ticks: audio ticks every 10 s from the start, video ticks
     * every second after 100 s, as in the floating window.
     */
    private static final int OUTGOING_TIMEOUT_COUNT = 5;

    /**
     * Main-looper handler that runs outgoingTimeoutTick; onDestroy clears everything posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private FrameLayout remoteContainer;
    private FrameLayout localContainer;
    private ImageView ivPortrait;
    private TextView tvUserName;
    private TextView tvCallStatus;
    private View incomingControls;
    private View callControls;
    private View btnMute;
    private View btnHandsFree;
    private View btnCameraSwitch;
    private View btnCameraClose;
    private View btnSwitchToAudio;

    /**
     * The SDK views now attached to the containers; null when none is shown, which
     * restoreVideoViews, updateMediaControls and onParticipant check.
     */
    private SELBEMEXView remoteView;
    private SELBEMEXView localView;
    private CallDurationTimer callDurationTimer;
    /**
     * Toggle states of the mute, camera-off and speaker buttons; muted is applied to the SDK again
     * after a reconnect.
     */
    private boolean muted;
    private boolean cameraClosed;
    private boolean handsFree;
    /**
     * Set when the call goes on in the floating window, so closing the screen does not end it.
     */
    private boolean toFloatBox;
    /**
     * Set as soon as this screen ends the call, before the teardown reports the disconnect back.
     */
    private boolean callEnded;

    /**
     * The unanswered-tick count is kept in the CallStartInfo rather than in a field, so it
     * survives the screen closing into the floating window and reopening for the same call.
     */
    private final Runnable outgoingTimeoutTick = new Runnable() {
        @Override
        public void run() {
            CallStartInfo info = CallDataManager.getInstance().getCallStartInfo();
            // Once the call is accepted (action no longer OUTGOING) or ended here, the tick
            // returns without reposting, which ends the chain.
            if (info.getCallAction() != CallAction.ACTION_OUTGOING_CALL || callEnded) {
                return;
            }
            // Example for an audio call: ticks at 0, 10, 20, 30 and 40 s give counts 1 to 5, and
            // the fifth ends the call; a video call ticks at 100 to 104 s.
            int count = info.getOutgoingCallTimeOutCount() + 1;
            info.setOutgoingCallTimeOutCount(count);
            if (count >= OUTGOING_TIMEOUT_COUNT) {
                // The count goes back to 0 before the call is ended, as the accept event also
                // does.
                info.setOutgoingCallTimeOutCount(0);
                ToastUtil.showToast(getString(R.string.rc_voip_call_mt_no_response));
                // The SDK then reports the TIMEOUT disconnect, handled in onCallDisconnected.
                CallManager.getInstance().callAcceptTimeout();
                return;
            }
            // Video reposts every second and audio every 10 s, matching the first delay chosen in
            // startOutgoing.
            handler.postDelayed(this, info.getCallMediaType() == CallMediaType.VIDEO ? 1000 : 10 * 1000);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The screen stays on and shows over the lock screen while a call rings or runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // setShowWhenLocked and setTurnScreenOn exist from API 27; older versions use the
        // equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void createApp(@Nullable Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rc_voip_activity_single_call);
        // The SDK is initialised before the views and event handlers that call into CallManager
        // are set up.
        CallManager.getInstance().initSdk();
        initView();
        // Registration comes before handleIntent, so SDK events posted once the call service
        // starts can be delivered here.
        EventBus.getDefault().register(this);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current when the running screen is brought back with a new
        // start info instead of being recreated.
        setIntent(intent);
        handleIntent(intent);
    }

    private void initView() {
        remoteContainer = findViewById(R.id.rc_voip_call_remote_container);
        localContainer = findViewById(R.id.rc_voip_call_local_container);
        ivPortrait = findViewById(R.id.rc_voip_user_portrait);
        tvUserName = findViewById(R.id.rc_voip_user_name);
        tvCallStatus = findViewById(R.id.rc_voip_call_status);
        incomingControls = findViewById(R.id.rc_voip_call_incoming_controls);
        callControls = findViewById(R.id.rc_voip_call_controls);
        btnMute = findViewById(R.id.rc_voip_call_mute);
        btnHandsFree = findViewById(R.id.rc_voip_handfree);
        btnCameraSwitch = findViewById(R.id.rc_voip_camera_switch);
        btnCameraClose = findViewById(R.id.rc_voip_camera_close);
        btnSwitchToAudio = findViewById(R.id.rc_voip_switch_to_audio);

        // The button asks for the overlay permission when it is missing; the Home key and the
        // permission result call this with false.
        findViewById(R.id.rc_voip_call_minimize).setOnClickListener(v -> onMinimizeClick(true));
        findViewById(R.id.rc_voip_call_hangup).setOnClickListener(v -> onHangupBtnClick());
        findViewById(R.id.rc_voip_call_accept).setOnClickListener(v -> onAcceptClick());
        findViewById(R.id.rc_voip_call_refuse).setOnClickListener(v -> onRefuseClick());
        btnMute.setOnClickListener(v -> onMuteClick());
        btnHandsFree.setOnClickListener(v -> onHandsFreeClick());
        btnCameraSwitch.setOnClickListener(v -> CallManager.getInstance().switchCamera());
        btnCameraClose.setOnClickListener(v -> onCameraCloseClick());
        btnSwitchToAudio.setOnClickListener(v -> onSwitchToAudioClick());
    }

    private void handleIntent(Intent intent) {
        // Without the extra, the call data already held is kept, so the screen shows the current
        // call.
        CallStartInfo info = intent.getParcelableExtra(ZJCallIntent.EXTRA_CALL_START_INFO);
        if (info != null) {
            // Values the parcel does not carry (such as the unanswered-tick count) come from the
            // current call data when the screen is reopened for the same call.
            CallStartInfo current = CallDataManager.getInstance().getCallStartInfo();
            // The count is carried over only for a reopen with the same target; a call to someone
            // else keeps whatever the new info holds.
            if (TextUtils.equals(current.getTargetId(), info.getTargetId())) {
                info.setOutgoingCallTimeOutCount(current.getOutgoingCallTimeOutCount());
            }
            CallDataManager.getInstance().setCallStartInfo(info);
        }
        CallStartInfo startInfo = CallDataManager.getInstance().getCallStartInfo();
        // Reopened from the floating window: the window goes and the call continues here.
        EventBus.getDefault().post(new MeetingEvent.CallFloatBoxEvent(0));
        showUser(startInfo.getTargetId());
        // Any action other than outgoing or accepted, such as incoming, shows the answer and
        // refuse buttons.
        switch (startInfo.getCallAction()) {
            case ACTION_OUTGOING_CALL:
                startOutgoing(startInfo);
                break;
            case ACTION_ACCEPT_CALL:
                startAccepted(startInfo);
                break;
            default:
                showIncoming();
                break;
        }
    }

    // region call states

    private void showIncoming() {
        incomingControls.setVisibility(View.VISIBLE);
        callControls.setVisibility(View.GONE);
        // Until the call is answered the status line shows only the media type.
        tvCallStatus.setText(CallDataManager.getInstance().getCallStartInfo().getCallMediaType() == CallMediaType.VIDEO
                ? R.string.rc_voip_video : R.string.rc_voip_audio);
    }

    private void startOutgoing(CallStartInfo info) {
        incomingControls.setVisibility(View.GONE);
        callControls.setVisibility(View.VISIBLE);
        tvCallStatus.setText(R.string.qf_txt_waiting_for_answer);
        updateMediaControls(info.getCallMediaType());
        if (!CallManager.getInstance().isInCall()) {
            // A new call: join the room; the invite goes out once the SDK is connecting.
            ZJPlayerManager.getInstance().initAudioManager();
            startCallService();
        }
        // On a reopen the call is already running, so only the views are rebuilt and the tick
        // chain restarted.
        restoreVideoViews(info);
        // Removing first keeps a reopen from running two tick chains at once.
        handler.removeCallbacks(outgoingTimeoutTick);
        handler.postDelayed(outgoingTimeoutTick, info.getCallMediaType() == CallMediaType.VIDEO ? 100 * 1000 : 0);
    }

    private void startAccepted(CallStartInfo info) {
        incomingControls.setVisibility(View.GONE);
        callControls.setVisibility(View.VISIBLE);
        updateMediaControls(info.getCallMediaType());
        // Ringing stops both when the user answers here and when an accepted call is reopened.
        ZJPlayerManager.getInstance().stopRingingAndVibrator();
        if (!CallManager.getInstance().isInCall()) {
            // Just answered: join the room; the accept goes out once the SDK is connecting.
            CallManager.getInstance().recordId = info.getRecordId();
            startCallService();
        }
        // The timer continues from the length stored in the start info, so a call reopened from
        // the floating window does not restart at 00:00.
        startDuration(info.getCallDuriation());
        // Video calls go to the speaker and voice calls to the earpiece, and the hands-free button
        // follows.
        routeAudio(info.getCallMediaType());
        restoreVideoViews(info);
    }

    /**
     * Reopened from the floating window: the pictures are shown again from the streams the call
     * already has.
     */
    private void restoreVideoViews(CallStartInfo info) {
        if (info.getCallMediaType() != CallMediaType.VIDEO) {
            return;
        }
        // Only views not yet attached and with a known stream URL are rebuilt; an empty URL leaves
        // the portrait in place.
        if (remoteView == null && !TextUtils.isEmpty(info.getRemoteStreamUrl())) {
            SELBEMEXView view = new SELBEMEXView(this);
            view.setStreamURL(info.getRemoteStreamUrl());
            showRemoteVideo(view);
        }
        if (localView == null && !TextUtils.isEmpty(info.getLocalStreamUrl())) {
            SELBEMEXView view = new SELBEMEXView(this);
            view.setStreamURL(info.getLocalStreamUrl());
            showLocalVideo(view);
        }
    }

    private void startCallService() {
        Intent intent = new Intent(this, CallService.class);
        // From API 26 a service started while the app may be in the background must be started as
        // a foreground service, and it must then call startForeground soon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private void onSdkStartConnect() {
        // The invite or accept goes out only here, once the SDK has begun connecting, not when the
        // screen opens.
        CallStartInfo info = CallDataManager.getInstance().getCallStartInfo();
        if (info.getCallAction() == CallAction.ACTION_OUTGOING_CALL) {
            CallManager.getInstance().setCallstate(CallManager.CallState.OUTGOING);
            // The push content is the audio or video label formatted with the rce_square_brackets
            // string.
            String pushContent = String.format(getString(R.string.rce_square_brackets),
                    getString(info.getCallMediaType() == CallMediaType.VIDEO ? R.string.rc_voip_video : R.string.rc_voip_audio));
            CallManager.getInstance().sendCallInviteMessage(pushContent, info.getTargetId(),
                    info.getCallMediaType(), info.getMeetingId(), info.getJoinPwd(), info.getRecordId());
            // The caller hears the outgoing ring until the accept event or an end of the call
            // stops it.
            ZJPlayerManager.getInstance().startInComingOrHangUpRinging(true);
        } else if (info.getCallAction() == CallAction.ACTION_ACCEPT_CALL) {
            CallManager.getInstance().setCallstate(CallManager.CallState.CONNECT);
            CallManager.getInstance().sendAcceptMessage(info.getTargetId(), info.getCallMediaType());
        }
    }

    private void startDuration(long from) {
        // A running timer is stopped before it is replaced, so two timers never write into the
        // same text and start info.
        if (callDurationTimer != null) {
            callDurationTimer.onlyStop();
        }
        // Ticks every 1000 ms on tvCallStatus, which from then on shows the length instead of the
        // waiting text.
        callDurationTimer = new CallDurationTimer(1000, from, tvCallStatus);
        callDurationTimer.start();
    }

    private void routeAudio(CallMediaType type) {
        if (type == CallMediaType.VIDEO) {
            ZJPlayerManager.getInstance().changeToSpeakerMode();
            handsFree = true;
        } else {
            ZJPlayerManager.getInstance().changeToEarpieceMode();
            handsFree = false;
        }
        btnHandsFree.setSelected(handsFree);
    }

    private void updateMediaControls(CallMediaType type) {
        boolean video = type == CallMediaType.VIDEO;
        btnCameraSwitch.setVisibility(video ? View.VISIBLE : View.GONE);
        btnCameraClose.setVisibility(video ? View.VISIBLE : View.GONE);
        btnSwitchToAudio.setVisibility(video ? View.VISIBLE : View.GONE);
        remoteContainer.setVisibility(video ? View.VISIBLE : View.GONE);
        localContainer.setVisibility(video ? View.VISIBLE : View.GONE);
        // The portrait stays visible for voice calls, and for a video call until the remote
        // picture is attached.
        ivPortrait.setVisibility(video && remoteView != null ? View.GONE : View.VISIBLE);
    }

    private void showUser(String targetId) {
        UserInfo userInfo = UserDataCacheManager.getInstance().getUserInfo(targetId);
        if (userInfo != null) {
            tvUserName.setText(userInfo.getName());
            Uri uri = userInfo.getPortraitUri();
            GlideKitImageEngine.getInstance().loadCirclePortraitImage(this, uri, ivPortrait);
        } else {
            // Without cached user info the raw target id is shown as the name and the portrait is
            // left unchanged.
            tvUserName.setText(targetId);
        }
    }

    // endregion

    // region buttons

    private void onAcceptClick() {
        CallStartInfo info = CallDataManager.getInstance().getCallStartInfo();
        // The incoming floating window is closed, as the call now runs on this screen.
        ZJCallIncomingFloatBoxView.getInstance().hideFloatBox(true);
        ZJPlayerManager.getInstance().stopRingingAndVibrator();
        // The action is stored before startAccepted, so onSdkStartConnect, fired once the service
        // joins, sends the accept message.
        info.setCallAction(CallAction.ACTION_ACCEPT_CALL);
        startAccepted(info);
    }

    private void onRefuseClick() {
        // Set before callHangUp below, so the disconnect that teardown reports is skipped in
        // onCallDisconnected.
        callEnded = true;
        CallStartInfo info = CallDataManager.getInstance().getCallStartInfo();
        ZJCallIncomingFloatBoxView.getInstance().hideFloatBox(true);
        // The REFUSE message is sent to the caller directly, before the local hang-up, instead of
        // through sendCallHangUpMessage.
        CallManager.getInstance().sendZJCallHangupMessage(info.getTargetId(), CallDisconnectedReason.REFUSE);
        ZJPlayerManager.getInstance().hangUpStopRinging();
        ZJPlayerManager.getInstance().resetAudioMode();
        CallManager.getInstance().callHangUp(CallDisconnectedReason.REFUSE, CallManager.DIRECTION.SELF);
        endCall();
    }

    private void onMuteClick() {
        muted = !muted;
        btnMute.setSelected(muted);
        // The SDK takes the enabled state, the inverse of muted.
        CallManager.getInstance().setAudioEnable(!muted);
    }

    private void onHandsFreeClick() {
        handsFree = !handsFree;
        btnHandsFree.setSelected(handsFree);
        if (handsFree) {
            ZJPlayerManager.getInstance().changeToSpeakerMode();
        } else {
            ZJPlayerManager.getInstance().changeToEarpieceMode();
        }
    }

    private void onCameraCloseClick() {
        cameraClosed = !cameraClosed;
        btnCameraClose.setSelected(cameraClosed);
        CallManager.getInstance().setVideoEnable(!cameraClosed);
        // INVISIBLE rather than GONE hides the self view but keeps its space in the layout.
        localContainer.setVisibility(cameraClosed ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * A video call goes on as a voice call on both sides.
     */
    private void onSwitchToAudioClick() {
        CallStartInfo info = CallDataManager.getInstance().getCallStartInfo();
        // The local call type changes and the other side is told by message, which its
        // notifyModifyEvent handler applies.
        CallManager.getInstance().switchCallType(CallMediaType.AUDIO);
        CallManager.getInstance().sendCallTypeModifyMessage(info.getTargetId(), CallMediaType.AUDIO);
        changeToAudio();
    }

    private void changeToAudio() {
        // The media type is stored first, so showLocalVideo and showRemoteVideo ignore any view
        // the SDK still delivers.
        CallDataManager.getInstance().getCallStartInfo().setCallMediaType(CallMediaType.AUDIO);
        removeVideoViews();
        updateMediaControls(CallMediaType.AUDIO);
        ivPortrait.setVisibility(View.VISIBLE);
        routeAudio(CallMediaType.AUDIO);
    }

    /**
     * Hands the call to the floating window and closes the screen. Without the overlay permission
     * the user is asked for it (only when asked by the button).
     */
    private void onMinimizeClick(boolean askPermission) {
        // Below API 23 checkFloatPermission is always true, so the dialog can only appear on newer
        // versions.
        if (!VCUtil.checkFloatPermission(this)) {
            if (askPermission) {
                CallDialogUtils.showOverlayPermissionDialog(this, new PromptDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // The result comes back in onActivityResult, which minimises without
                        // asking again once the permission is granted.
                        startActivityForResult(intent, OVERLAY_REQUEST_CODE);
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                    }
                }).show();
            }
            // Without the permission the screen stays open and the call continues here.
            return;
        }
        // State 1 opens the call's floating window with the current start info and participants;
        // handleIntent posts state 0 to close it on a reopen.
        MeetingEvent.CallFloatBoxEvent event = new MeetingEvent.CallFloatBoxEvent(1);
        event.setCallStartInfo(CallDataManager.getInstance().getCallStartInfo());
        event.setParticipantMe(CallDataManager.getInstance().getCallPeopleMe());
        event.setParticipantRemote(CallDataManager.getInstance().getCallPeopleRemote());
        event.setBigViewParticipant(CallDataManager.getInstance().getBigViewCallPeople());
        toFloatBox = true;
        // Stopping without reset keeps the length in the start info, from which startAccepted
        // continues on a reopen.
        if (callDurationTimer != null) {
            callDurationTimer.onlyStop();
        }
        handler.removeCallbacks(outgoingTimeoutTick);
        removeVideoViews();
        EventBus.getDefault().post(event);
        finish();
    }

    /**
     * Ends the call from this side, as the floating window's hang-up does.
     */
    private void onHangupBtnClick() {
        CallStartInfo info = CallDataManager.getInstance().getCallStartInfo();
        // A call still ringing in is refused rather than hung up.
        if (info.getCallAction() == CallAction.ACTION_INCOMING_CALL) {
            onRefuseClick();
            return;
        }
        callEnded = true;
        ZJPlayerManager.getInstance().stopRingingAndVibrator();
        CallDisconnectedReason reason = CallDisconnectedReason.HANGUP;
        // The hang-up message is sent with HANGUP, which sendCallHangUpMessage itself turns into
        // CANCEL for a call of length 0.
        sendCallHangUpMessage(reason, CallManager.DIRECTION.SELF);
        // A call that never connected (length 0) ends as cancelled.
        if (info.getCallDuriation() == 0) {
            reason = CallDisconnectedReason.CANCEL;
        }
        // Example: hanging up after 42 s records HANGUP with length "42"; hanging up while still
        // ringing out records CANCEL with "0".
        sendCallTerminalMessage(info.getTargetId(), reason);
        CallManager.getInstance().callHangUp(reason, CallManager.DIRECTION.SELF);
        // The service and call state are cleared here because the disconnect the SDK then reports
        // is skipped in onCallDisconnected.
        CallManager.getInstance().stopService();
        CallManager.getInstance().setCallstate(CallManager.CallState.IDLE);
        endCall();
    }

    /**
     * An incoming call ignores Back, so the user must answer or refuse; super is never called, so
     * Back never closes the screen directly.
     */
    @Override
    public void onBackPressed() {
        // Back keeps the call: it moves to the floating window when possible.
        if (CallDataManager.getInstance().getCallStartInfo().getCallAction() != CallAction.ACTION_INCOMING_CALL) {
            onMinimizeClick(true);
        }
    }

    // endregion

    // region messages of the other side

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallEvent.notifyAcceptEvent event) {
        SLog.d(VIDEO_MEETING_TAG, TAG, "对方接受邀请");
        // The unanswered tick chain stops, so the call can no longer time out.
        handler.removeCallbacks(outgoingTimeoutTick);
        ZJPlayerManager.getInstance().stopRingingAndVibrator();
        CallStartInfo info = CallDataManager.getInstance().getCallStartInfo();
        // With the action set to accepted, a pending tick returns early and a reopen takes the
        // accepted path.
        info.setCallAction(CallAction.ACTION_ACCEPT_CALL);
        info.setOutgoingCallTimeOutCount(0);
        // On the caller's side the timer starts here when the callee accepts; the callee starts it
        // in startAccepted.
        startDuration(info.getCallDuriation());
        routeAudio(info.getCallMediaType());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallEvent.notifyHangUpEvent event) {
        SLog.d(VIDEO_MEETING_TAG, TAG, "对方挂断");
        callEnded = true;
        // The stored target is overwritten by the event's target before the record and the hang-up
        // use it.
        CallDataManager.getInstance().getCallStartInfo().setTargetId(event.targetId);
        ZJPlayerManager.getInstance().stopRingingAndVibrator();
        if (callDurationTimer != null) {
            // The timer is only stopped, so the length it stored is still there for the record
            // sent next.
            callDurationTimer.onlyStop();
        }
        // The record goes out before callHangUp releases the call data it is built from.
        sendCallTerminalMessage(event.targetId, event.reason);
        CallManager.getInstance().callHangUp(event.reason, CallManager.DIRECTION.REMOTE);
        CallManager.getInstance().stopService();
        endCall();
    }

    /**
     * The other side switched the call between voice and video.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(CallEvent.notifyModifyEvent event) {
        // Being sticky, an event posted before this screen registered is still delivered; removing
        // it at once means it is applied only once.
        EventBus.getDefault().removeStickyEvent(event);
        if (!(event.message.getContent() instanceof ZJCallModifyMediaMessage)) {
            return;
        }
        CallMediaType type = ((ZJCallModifyMediaMessage) event.message.getContent()).getMediaType();
        // A change to the media type already in use is ignored.
        if (type == CallDataManager.getInstance().getCallStartInfo().getCallMediaType()) {
            return;
        }
        CallManager.getInstance().switchCallType(type);
        if (type == CallMediaType.AUDIO) {
            changeToAudio();
        } else {
            CallDataManager.getInstance().getCallStartInfo().setCallMediaType(CallMediaType.VIDEO);
            updateMediaControls(CallMediaType.VIDEO);
            routeAudio(CallMediaType.VIDEO);
        }
    }

    // endregion

    // region SDK events

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallEvent.sdkListenerEvent event) {
        SELBEMEXCallBack callBack = event.callBack;
        if (callBack == SELBEMEXCallBack.onSdkStartConnect) {
            onSdkStartConnect();
        } else if (callBack == SELBEMEXCallBack.onSdkConnectFail) {
            onSdkConnectFail(event.uuid);
        } else if (callBack == SELBEMEXCallBack.onLocalVideo) {
            showLocalVideo(event.view);
        } else if (callBack == SELBEMEXCallBack.onRemoteVideo) {
            showRemoteVideo(event.view);
        } else if (callBack == SELBEMEXCallBack.onRemoteStream) {
            // A new stream URL is applied only to a remote view already attached; before that it
            // is dropped.
            if (remoteView != null) {
                remoteView.setStreamURL(event.streamURL);
            }
        } else if (callBack == SELBEMEXCallBack.onAddParticipant || callBack == SELBEMEXCallBack.onUpdateParticipant) {
            onParticipant(event.participant);
        } else if (callBack == SELBEMEXCallBack.onCallReconnected) {
            // The mute state of this side is applied again to the new media connection.
            CallManager.getInstance().setAudioEnable(!muted);
        } else if (callBack == SELBEMEXCallBack.onCallDisconnected) {
            onCallDisconnected(event.reason, event.direction);
        } else if (callBack == SELBEMEXCallBack.onSdkSwitchCallTypeIncoming) {
            if (event.callMediaType != null) {
                CallDataManager.getInstance().getCallStartInfo().setCallMediaType(event.callMediaType);
            }
        } else if (callBack == SELBEMEXCallBack.onPhoneStateChange) {
            // Answering a phone call ends this call.
            if (event.phoneStateChange == SdkCallListener.PhoneStateChange.OFFHOOK) {
                onHangupBtnClick();
            }
        } else if (callBack == SELBEMEXCallBack.onNetworkChange) {
            // Losing the network ends the call from this side; any other change with networkType 0
            // only shows a toast.
            if (event.networkChange == SdkCallListener.NetworkChange.DISCONNECT) {
                onHangupBtnClick();
            } else if (event.networkType == 0) {
                ToastUtil.showToast(R.string.rc_voip_call_use_mobile);
            }
        } else if (callBack == SELBEMEXCallBack.onHomeKeyChange) {
            // Leaving the app keeps the call in the floating window when it may be shown.
            if (event.homeKeyChange == SdkCallListener.HomeKeyChange.HOME
                    && CallDataManager.getInstance().getCallStartInfo().getCallAction() != CallAction.ACTION_INCOMING_CALL) {
                onMinimizeClick(false);
            }
        } else if (callBack == SELBEMEXCallBack.onError) {
            SLog.e(VIDEO_MEETING_TAG, TAG, "error=====" + event.error + ";description========" + event.description);
        }
    }

    private void showLocalVideo(SELBEMEXView view) {
        // Views the SDK delivers while the call is voice-only are ignored.
        if (view == null || CallDataManager.getInstance().getCallStartInfo().getCallMediaType() != CallMediaType.VIDEO) {
            return;
        }
        localView = view;
        attach(localContainer, view);
        // The self view is drawn above with setZOrder(1) and mirrored only for the front camera.
        view.setZOrder(1);
        view.setMirror(CallDataManager.getInstance().getCallStartInfo().isFrontCamera());
    }

    private void showRemoteVideo(SELBEMEXView view) {
        if (view == null || CallDataManager.getInstance().getCallStartInfo().getCallMediaType() != CallMediaType.VIDEO) {
            return;
        }
        remoteView = view;
        view.setObjectFit("cover");
        attach(remoteContainer, view);
        // The remote picture replaces the portrait as soon as it is attached.
        ivPortrait.setVisibility(View.GONE);
    }

    private static void attach(ViewGroup container, View view) {
        // A view can have only one parent, and addView throws for a view that still has one, so it
        // is taken out of any previous container first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // The container holds at most one view, the latest delivered.
        container.removeAllViews();
        container.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void removeVideoViews() {
        remoteContainer.removeAllViews();
        localContainer.removeAllViews();
        remoteView = null;
        localView = null;
    }

    /**
     * Shows the other side's picture only while their camera is on (local_camera 0).
     */
    private void onParticipant(Participant participant) {
        // Participant updates are ignored until a remote view is attached.
        if (participant == null || remoteView == null) {
            return;
        }
        // Updates about this side's own participant are skipped so they do not toggle the remote
        // picture.
        if (TextUtils.equals(participant.getUuid(), CallDataManager.getInstance().getCallPeopleMe().getUuid())) {
            return;
        }
        // Example: local_camera 0 shows the picture and hides the portrait; any other value hides
        // the picture but keeps its space (INVISIBLE).
        boolean cameraOn = participant.getLocal_camera() == 0;
        remoteContainer.setVisibility(cameraOn ? View.VISIBLE : View.INVISIBLE);
        ivPortrait.setVisibility(cameraOn ? View.GONE : View.VISIBLE);
    }

    private void onSdkConnectFail(String error) {
        callEnded = true;
        // The text passed in (the event's uuid field) is shown when non-empty, otherwise the
        // generic failure text.
        ToastUtil.showToast(TextUtils.isEmpty(error) ? getString(R.string.call_failed) : error);
        ZJPlayerManager.getInstance().stopRingingAndVibrator();
        if (callDurationTimer != null) {
            callDurationTimer.onlyStop();
        }
        CallManager.getInstance().setCallstate(CallManager.CallState.IDLE);
        CallManager.getInstance().stopService();
        // Unlike the hang-up paths, no message goes to the other side; the call data is released
        // directly.
        CallDataManager.getInstance().release();
        endCall();
    }

    /**
     * The SDK ended the call (a timeout, the network). A plain hang-up, and any end already handled
     * here (whose teardown reports its own disconnect), are not handled again.
     */
    private void onCallDisconnected(CallDisconnectedReason reason, CallManager.DIRECTION direction) {
        if (callEnded || reason == null || reason == CallDisconnectedReason.HANGUP) {
            return;
        }
        callEnded = true;
        ZJPlayerManager.getInstance().stopRingingAndVibrator();
        // The other side is told first and the record sent next, both before release clears the
        // start info they read.
        sendCallHangUpMessage(reason, direction);
        sendCallTerminalMessage(CallDataManager.getInstance().getCallStartInfo().getTargetId(), reason);
        if (callDurationTimer != null) {
            // stopReset sets the stored length to 0 only after both messages have read it.
            callDurationTimer.stopReset();
        }
        CallManager.getInstance().stopService();
        CallManager.getInstance().setCallstate(CallManager.CallState.IDLE);
        CallDataManager.getInstance().release();
        endCall();
    }

    // endregion

    // region call messages

    /**
     * The hang-up message for the other side: HANGUP for a connected call, REFUSE or CANCEL for
     * one that never connected (by who ended it), TIMEOUT as it is; nothing for other reasons.
     */
    private void sendCallHangUpMessage(CallDisconnectedReason reason, CallManager.DIRECTION direction) {
        CallStartInfo info = CallDataManager.getInstance().getCallStartInfo();
        String targetId = info.getTargetId();
        if (reason == CallDisconnectedReason.HANGUP || reason == CallDisconnectedReason.CANCEL
                || reason == CallDisconnectedReason.REFUSE) {
            // Example: the remote side ending a call of length 0 sends REFUSE, this side ending it
            // sends CANCEL, and any nonzero length sends HANGUP whoever ended it.
            if (info.getCallDuriation() != 0) {
                CallManager.getInstance().sendZJCallHangupMessage(targetId, CallDisconnectedReason.HANGUP);
            } else if (direction == CallManager.DIRECTION.SELF) {
                CallManager.getInstance().sendZJCallHangupMessage(targetId, CallDisconnectedReason.CANCEL);
            } else {
                CallManager.getInstance().sendZJCallHangupMessage(targetId, CallDisconnectedReason.REFUSE);
            }
        } else if (reason == CallDisconnectedReason.TIMEOUT) {
            CallManager.getInstance().sendZJCallHangupMessage(targetId, reason);
        }
    }

    /**
     * Only the side that placed the call records its end in the chat, so each call leaves one
     * record.
     */
    private void sendCallTerminalMessage(String targetId, CallDisconnectedReason reason) {
        String inviter = CallManager.getInstance().getCurrentCallInviteUserId();
        // The stored inviter is compared with the current user id; endCall sets the inviter to
        // null.
        if (!TextUtils.equals(inviter, RongIM.getInstance().getCurrentUserId())) {
            return;
        }
        CallStartInfo info = CallDataManager.getInstance().getCallStartInfo();
        // The length goes as a decimal string of whole seconds, for example "65" for a call shown
        // as 01:05.
        CallManager.getInstance().sendCallTerminateMessage(targetId, String.valueOf(info.getCallDuriation()),
                reason, info.getCallMediaType());
    }

    // endregion

    private void endCall() {
        // Shared end of every closing path: callEnded makes later SDK disconnects be skipped and
        // lets onDestroy run CallManager's teardown.
        callEnded = true;
        handler.removeCallbacks(outgoingTimeoutTick);
        if (callDurationTimer != null) {
            callDurationTimer.onlyStop();
        }
        // With the inviter cleared, sendCallTerminalMessage sends no further record for this call.
        CallManager.getInstance().setCurrentCallInviteUserId(null);
        removeVideoViews();
        finish();
    }

    @Override
    protected void resumeApp() {
        super.resumeApp();
        CallManager.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CallManager.getInstance().onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // false keeps the permission dialog from showing again if the permission is still missing.
        if (requestCode == OVERLAY_REQUEST_CODE && VCUtil.checkFloatPermission(this)) {
            onMinimizeClick(false);
        }
    }

    @Override
    protected void onDestroy() {
        // null removes every callback and message posted to this handler, so no tick runs on a
        // destroyed screen.
        handler.removeCallbacksAndMessages(null);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (callDurationTimer != null) {
            callDurationTimer.onlyStop();
        }
        // While the call goes on in the floating window, ending it there returns to the chat list.
        EventBus.getDefault().post(new MeetingEvent.DestroyEvent(toFloatBox && !callEnded));
        // CallManager.onDestroy runs only for a call ended here; a call handed to the floating
        // window is left running.
        if (callEnded) {
            CallManager.getInstance().onDestroy();
        }
        super.onDestroy();
    }
}
