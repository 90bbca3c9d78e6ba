/*
 * Shows the ongoing one-to-one call as a small draggable overlay window while the full call page
 * is closed, and reopens that page when the overlay is tapped. The overlay uses an audio layout,
 * or a video layout with the remote stream and the peer's portrait. One shared instance holds the
 * overlay view, the WindowManager, the duration timer and an outgoing no-answer Timer. showFB
 * registers it on EventBus and hideFloatBox unregisters it and removes all of these, while
 * hideOnlyInFloatBox removes just the view so updateCallType can redraw it. While shown, EventBus
 * handlers react to the peer accepting or hanging up and to SDK callbacks, updating the
 * CallStartInfo in CallDataManager and driving CallManager through hangup, messages and the idle
 * state.
 */
package io.rong.callkit.zj.call;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;

import com.selbemex.SELBEMEXView;
import com.selbemex.entities.ErrorCode;
import com.selbemex.entities.Participant;
import com.selbemex.utils.VCUtil;

import io.rong.callkit.CallDurationTimer;
import io.rong.callkit.R;
import io.rong.callkit.ZJCallIntent;
import io.rong.callkit.message.ZJCallModifyMediaMessage;
import io.rong.callkit.util.CallKitUtils;
import io.rong.callkit.zj.SdkCallListener;
import io.rong.callkit.zj.SELBEMEXCallBack;
import io.rong.callkit.zj.ZJPlayerManager;
import io.rong.callkit.zj.meeting.MeetingEvent;
import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RongIM;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallFloatBoxView {

    /**
     * Created once by initMp and reused across shows; its prepared listener loops and starts
     * playback, and stopRing stops and resets it.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Taken from CallDataManager in showFB and used again by updateCallType and onClickToResume,
     * so those must run after showFB.
     */
    private CallStartInfo callStartInfo;
    /**
     * True from the moment a layout is added to the window until one of the hide methods removes
     * it; it guards both show methods and every EventBus handler.
     */
    private Boolean isShown = false;
    private Context mContext;
    /**
     * Kept from the last show so the touch listener and both hide methods act on the same
     * WindowManager that added mView.
     */
    private WindowManager wm;
    private LinearLayout layoutBoxView;
    private SELBEMEXView videoView;
    private ImageView ivUserPortrait;
    private final String TAG = CallFloatBoxView.class.getSimpleName();
    private CallDurationTimer callDurationTimer;
    /**
     * Set by the first tap so a second tap cannot launch the call page again; only showFB clears
     * it.
     */
    private boolean activityResuming = false;
    private TextView mTextView;
    private long mTime;
    private boolean isDestroy;
    private View mView;
    /**
     * Shared by all OutgoingTimerTask instances: each new task clears it, and the task that
     * reaches the timeout sets it so later ticks do nothing.
     */
    private boolean isStop = false;
    private OutgoingTimerTask timerTask;
    /**
     * At most one no-answer timer is live; each show cancels the previous one before scheduling a
     * new one.
     */
    private Timer timerOutGoing;

    public TextView getCurrentTimeTextView() {
        return mTextView;
    }


    /**
     * Entry point for minimising a call. It returns at once if an overlay is already up, so
     * EventBus is never registered twice. The overlay is then built for the media type stored in
     * CallDataManager; any other type adds no view.
     */
    public void showFB(Context context) {
        if (isCallFloatBoxShown()) {
            return;
        }
        // Registered before the view exists so accept, hangup and SDK events are caught from the
        // start; hideFloatBox is the matching unregister.
        EventBus.getDefault().register(this);
        initMp();
        callStartInfo = CallDataManager.getInstance().getCallStartInfo();
        // Hides the app's tasks from the recents list while only the overlay represents the call;
        // hideFloatBox and hideOnlyInFloatBox undo this.
        setExcludeFromRecents(context, true);
        // Re-arms the tap-to-resume path that onClickToResume locked on the previous resume.
        activityResuming = false;
        if (callStartInfo.getCallMediaType() == CallMediaType.AUDIO) {
            showFloatBoxAudio(context, callStartInfo);
        } else if (callStartInfo.getCallMediaType() == CallMediaType.VIDEO) {
            showFloatBoxVideo(context, callStartInfo);
        }
    }

    /**
     * Redraws the overlay for the media type carried by a modify-media message. It runs on the UI
     * thread because the overlay view may only be changed there. The EventBus registration, timers
     * and recents setting are left in place.
     */
    public void updateCallType(Message message) {
        ThreadManager.getInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The view must be removed and isShown cleared first, because both show methods do
                // nothing while isShown is true.
                hideOnlyInFloatBox();
                ZJCallModifyMediaMessage modifyMediaMessage = (ZJCallModifyMediaMessage) message.getContent();
                CallMediaType callMediaType = modifyMediaMessage.getMediaType();
                if (callMediaType == CallMediaType.AUDIO) {
                    showFloatBoxAudio(mContext, callStartInfo);
                } else if (callMediaType == CallMediaType.VIDEO) {
                    showFloatBoxVideo(mContext, callStartInfo);
                }
            }
        });
    }


    /**
     * Adds the video overlay once: it binds the SELBEMEXView to the remote stream URL, then sets
     * the waiting text or the running timer, then loads the peer's circular portrait. mContext is
     * set before createLayoutParams runs, so the permission check in it sees this context.
     */
    public void showFloatBoxVideo(Context context, CallStartInfo callStartInfo) {
        if (!isShown) {
            mContext = context;
            isShown = true;
            wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams params = createLayoutParams(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            mView = inflater.inflate(R.layout.rc_voip_float_box_video, null);
            mView.setOnTouchListener(createTouchListener());
            videoView = mView.findViewById(R.id.video_view);
            // Z order and "cover" fit are set before the view is added, so the stream fills the
            // small box from the first frame.
            videoView.setZOrder(1);
            videoView.setObjectFit("cover");
            videoView.setStreamURL(callStartInfo.getRemoteStreamUrl());
            wm.addView(mView, params);
            updateTime((TextView) mView.findViewById(R.id.rc_time));
            ivUserPortrait = mView.findViewById(R.id.iv_user_portrait);
            String targetId = callStartInfo.getTargetId();
            // Looks up the peer by target id in the user cache; the portrait URI comes from that
            // entry.
            UserInfo userInfo = UserDataCacheManager.getInstance().getUserInfo(targetId);
            Uri uri = userInfo.getPortraitUri();
            GlideKitImageEngine.getInstance().loadCirclePortraitImage(ivUserPortrait.getContext(), uri, ivUserPortrait);
            // 呼出时开启无应答计时
            if (CallManager.getInstance().getCallstate() == CallManager.CallState.OUTGOING) {
                if (null != timerOutGoing) {
                    timerOutGoing.cancel();
                }
                timerTask = new OutgoingTimerTask(callStartInfo.getOutgoingCallTimeOutCount());
                timerOutGoing = new Timer();
                // The first tick comes after 100 000 ms, then every 1000 ms.
                timerOutGoing.schedule(timerTask, 100 * 1000, 1 * 1000);
            }
        }
    }

    /**
     * Adds the audio overlay once and shows either the waiting text or the running call timer in
     * its time field. For outgoing calls it also starts the no-answer timer from the stored count.
     */
    public void showFloatBoxAudio(Context context, CallStartInfo callStartInfo) {
        if (!isShown) {
            mContext = context;
            isShown = true;
            wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams params = createLayoutParams(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            mView = inflater.inflate(R.layout.rc_voip_float_box_audio, null);
            mView.setOnTouchListener(createTouchListener());
            layoutBoxView = mView.findViewById(R.id.lly_container);
            wm.addView(mView, params);
            updateTime((TextView) layoutBoxView.findViewById(R.id.rc_time));
            // 开启10秒计时
            if (CallManager.getInstance().getCallstate() == CallManager.CallState.OUTGOING) {
                if (null != timerOutGoing) {
                    timerOutGoing.cancel();
                }
                timerTask = new OutgoingTimerTask(callStartInfo.getOutgoingCallTimeOutCount());
                timerOutGoing = new Timer();
                // Zero delay and a 10 000 ms period: the first tick runs at once. Starting from a
                // stored count of 0, the fifth tick at 40 s reaches the timeout.
                timerOutGoing.schedule(timerTask, 0, 10 * 1000);
            }
        }
    }

    /**
     * Creating the player only once keeps a single instance for stopRing to stop and reset.
     */
    private void initMp() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp != null) {
                        try {
                            mp.setLooping(true);
                            mp.start();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            Log.i(TAG, "setOnPreparedListener Error!");
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds overlay parameters: not focusable and not touch-modal, so taps outside the box and
     * the keyboard still reach the app beneath; translucent; wrap-content; centred.
     */
    private WindowManager.LayoutParams createLayoutParams(Context context) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        int windowType = 0;
        // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for windows over other apps;
        // older releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// 8.0新特性
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // The overlay type is applied only when floating-window permission is granted; otherwise
        // params.type keeps the LayoutParams default.
        if (VCUtil.checkFloatPermission(mContext)) {
            params.type = windowType;
        }
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

        params.format = PixelFormat.TRANSLUCENT;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        // With centre gravity, x is an offset from the centre, so a full screen-width offset
        // pushes the box toward the right edge.
        params.x = context.getResources().getDisplayMetrics().widthPixels;

        params.y = 0;
        return params;
    }

    /**
     * Each overlay gets its own listener, so the drag state below belongs to one view. A touch
     * that ends close to where the gesture began counts as a tap and resumes the call page; a
     * longer drag only moves the window.
     */
    private View.OnTouchListener createTouchListener() {
        return new View.OnTouchListener() {
            // 0 while no drag is in progress. While 0, each event records the window position the
            // gesture started from.
            int tag = 0;
            int oldOffsetX;
            int oldOffsetY;
            float lastX;
            float lastY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                float x = event.getX();
                float y = event.getY();
                WindowManager.LayoutParams wl = (WindowManager.LayoutParams) view.getLayoutParams();
                if (wl == null) {
                    return true;
                }
                if (tag == 0) {// not move
                    oldOffsetX = wl.x;// x offset
                    oldOffsetY = wl.y;// y offset
                }

                if (action == MotionEvent.ACTION_DOWN) {// begin touch
                    lastX = x;
                    lastY = y;
                } else if (action == MotionEvent.ACTION_MOVE) {// update float box view position
                    // The window moves by a third of the finger's offset from the down point,
                    // truncated to int. A 10.7 px offset becomes 10, then 3 px.
                    wl.x += (int) (x - lastX) / 3;// x offset
                    wl.y += (int) (y - lastY) / 3;// y offset
                    tag = 1;
                    // Moves the window through the same WindowManager that added it; the view's
                    // own LayoutParams are the window parameters.
                    wm.updateViewLayout(view, wl);
                } else if (action == MotionEvent.ACTION_UP) {// when touch up
                    int offsetX = Math.abs(oldOffsetX - wl.x);
                    int offsetY = Math.abs(oldOffsetY - wl.y);

                    // A gesture that moved the window at most 20 px on both axes is a tap.
                    // isFastDoubleClick drops a second tap that comes too quickly.
                    if (offsetX <= 20 && offsetY <= 20) {
                        if (!CallKitUtils.isFastDoubleClick()) {
                            onClickToResume();
                        }
                    } else {
                        // Only a real drag resets the flag, so the next gesture records a fresh
                        // start position.
                        tag = 0;
                    }
                }
                return true;
            }
        };
    }

    /**
     * Full teardown: unregisters from EventBus, restores recents, removes the view, stops the
     * duration timer and cancels the no-answer timer. The timer is set to null so a later show
     * starts a new one.
     */
    public void hideFloatBox() {
        EventBus.getDefault().unregister(this);
        setExcludeFromRecents(mContext, false);
        if (isShown) {
            if (mView != null) {
                // removeView is asynchronous, unlike removeViewImmediate in hideOnlyInFloatBox.
                wm.removeView(mView);
            }
            mView = null;
            if (callDurationTimer != null) {
                callDurationTimer.onlyStop();
            }

            if (null != timerOutGoing) {
                timerOutGoing.cancel();
                timerOutGoing = null;
            }
            isShown = false;

            layoutBoxView = null;
            videoView = null;
        }
    }

    /**
     * Partial teardown for a media-type switch. It synchronously removes the view so a new one can
     * be added in the same UI-thread run, and leaves EventBus, the duration timer and the
     * no-answer timer running.
     */
    public void hideOnlyInFloatBox() {
        setExcludeFromRecents(mContext, false);
        if (isShown) {
            if (mView != null) {
                wm.removeViewImmediate(mView);
            }
            mView = null;
            isShown = false;

            layoutBoxView = null;
            videoView = null;
        }
    }

    public void setCallMediaType(CallMediaType callMediaType) {
        callStartInfo.setCallMediaType(callMediaType);
    }

    public void setDestroy(boolean destroy) {
        isDestroy = destroy;
    }

    /**
     * Runs on a tap. The activityResuming guard makes it act once per showFB. The overlay is torn
     * down fully, then the call page that matches the current call action is opened; any other
     * action opens no page.
     */
    public void onClickToResume() {
        if (!activityResuming) {
            if (callDurationTimer != null) {
                callDurationTimer.onlyStop();
            }

            hideFloatBox();
            activityResuming = true;
            if (isDestroy) {
                String route = "conversationlist";
                Uri uri = Uri.parse("rong://" + mContext.getPackageName()).buildUpon()
                    .appendPath(route).build();
                Intent intent = new Intent();
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
            CallAction callAction = CallDataManager.getInstance().getCallStartInfo().getCallAction();
            // The duration timer has kept the current duration in CallStartInfo, which the call page
            // takes, so its timer continues from the same value; mTime is brought up to it.
            mTime = CallDataManager.getInstance().getCallStartInfo().getCallDuriation();
            if (callAction == CallAction.ACTION_INCOMING_CALL) {
                ZJCallIntent.startIncomingPage(mContext, callStartInfo);
            } else if (callAction == CallAction.ACTION_OUTGOING_CALL) {
                ZJCallIntent.startOutGoingPage(mContext, callStartInfo);
            } else if (callAction == CallAction.ACTION_ACCEPT_CALL) {
                ZJCallIntent.startAcceptedPage(mContext, callStartInfo);
            }
        }
    }

    /**
     * Keeps the given field as the time view. An accepted call gets a running duration timer; any
     * other state shows the waiting-for-answer text.
     */
    public void updateTime(TextView mTextView) {
        this.mTextView = mTextView;
        if (CallDataManager.getInstance().getCallStartInfo().getCallAction() ==
            CallAction.ACTION_ACCEPT_CALL) {
            setupTime();
        } else {
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(R.string.qf_txt_waiting_for_answer);
        }
    }

    /**
     * Restarts the duration timer from the duration stored in CallStartInfo, so the shown time
     * continues from where the call page left it. Any earlier timer is stopped first, so only one
     * writes to the text view.
     */
    private void setupTime() {
        if (mTextView == null) {
            Log.e(TAG, "mTextView 为空" + Log.getStackTraceString(new Throwable()));
            return;
        }
        mTime = callStartInfo.getCallDuriation();
        if (callDurationTimer != null) {
            callDurationTimer.onlyStop();
            callDurationTimer = null;
        }
        callDurationTimer = new CallDurationTimer(1000, mTime, mTextView);
        callDurationTimer.start();
    }

    /**
     * Applies the flag to every task of this app. The null check covers hiding before any show has
     * set mContext.
     */
    private void setExcludeFromRecents(Context context,
                                       boolean exclude) {
        if (context == null) {
            return;
        }
        final ActivityManager am = (ActivityManager) context.getSystemService(
            Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = am.getAppTasks();
        for (ActivityManager.AppTask task : tasks) {
            task.setExcludeFromRecents(exclude);
        }
    }


    public boolean isCallFloatBoxShown() {
        return isShown;
    }

    // *********************************start ring event *****************************************************//
    protected void stopRing() {
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.reset();
            }
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.cancel();
            }
            ZJPlayerManager.getInstance().stopRingingAndVibrator();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "mMediaPlayer stopRing error=" + e.getMessage());
        }

    }

    /**
     * The peer accepted while the call was minimised. It stops the ring, records the accepted
     * action and target, posts the box event, then swaps the waiting text for a running timer.
     * Ignored when no overlay is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallEvent.notifyAcceptEvent event) {
        if (!isCallFloatBoxShown()) {
            return;
        }
        Log.d(TAG, "对方接受邀请");
        Message message = event.message;
        stopRing();
        CallAction callAction = CallAction.ACTION_ACCEPT_CALL;
        CallDataManager.getInstance().getCallStartInfo().setCallAction(callAction);
        String targetId = message.getTargetId();
        CallDataManager.getInstance().getCallStartInfo().setTargetId(targetId);
        startTimeCountDown();
        // Must come after setCallAction, since updateTime picks the timer only for
        // ACTION_ACCEPT_CALL.
        updateTime(mTextView);
    }

    /**
     * Posts a CallFloatBoxEvent with code 2, carrying the current CallStartInfo and the local,
     * big-view and remote participants from CallDataManager.
     */
    private void startTimeCountDown() {
        MeetingEvent.CallFloatBoxEvent callFloatBoxEvent = new MeetingEvent.CallFloatBoxEvent(2);
        CallStartInfo callStartInfo = CallDataManager.getInstance().getCallStartInfo();
        callFloatBoxEvent.setCallStartInfo(callStartInfo);
        callFloatBoxEvent.setParticipantMe(CallDataManager.getInstance().getCallPeopleMe());
        callFloatBoxEvent.setBigViewParticipant(CallDataManager.getInstance().getBigViewCallPeople());
        callFloatBoxEvent.setParticipantRemote(CallDataManager.getInstance().getCallPeopleRemote());
        EventBus.getDefault().post(callFloatBoxEvent);
    }


    /**
     * True when the current user sent the invite. TextUtils.equals also returns true when both ids
     * are null.
     */
    protected boolean isMine() {
        String inviteId = CallManager.getInstance().getCurrentCallInviteUserId();
        String userId = RongIM.getInstance().getCurrentUserId();
        return TextUtils.equals(inviteId, userId);
    }

    /**
     * Only the inviting side sends the terminate message, with the stored call duration as a
     * string and the call's media type.
     */
    private void sendCallTerminalMessage(String targetId, CallDisconnectedReason reason, CallManager.DIRECTION direction) {
        long duration = CallDataManager.getInstance().getCallStartInfo().getCallDuriation();
        if (isMine()) {
            CallManager.getInstance().sendCallTerminateMessage(targetId,
                String.valueOf(duration), reason, CallDataManager.getInstance().getCallStartInfo().getCallMediaType());
        }
    }

    // *********************************end ring event *****************************************************//


    // *********************************start video change event *****************************************************//
    public void disableCamera(boolean disableCamera) {
        // Does nothing unless the video overlay is up. Hiding the view does not change its stream
        // URL.
        if (videoView == null) {
            return;
        }
        if (disableCamera) {
            videoView.setVisibility(View.INVISIBLE);
        } else {
            videoView.setVisibility(View.VISIBLE);
        }
    }


    // *********************************end video change event *****************************************************//


    public void updateStream(String streamUrl) {
        if (videoView != null) {
            videoView.setStreamURL(streamUrl);
        }
    }

    /**
     * Re-applies the remote stream URL currently stored in CallStartInfo to the video view; for
     * audio calls nothing changes.
     */
    public void updatePaticipant(Participant participant) {
        CallStartInfo callStartInfo = CallDataManager.getInstance().getCallStartInfo();
        CallMediaType callMediaType = callStartInfo.getCallMediaType();
        if (callMediaType == CallMediaType.AUDIO) {

        } else if (callMediaType == CallMediaType.VIDEO) {
            String remoteStreamUrl = callStartInfo.getRemoteStreamUrl();
            updateStream(remoteStreamUrl);
        }
    }

    // *********************************CallBack event *****************************************************//
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallEvent.sdkListenerEvent sdkListenerEvent) {
        // SDK callbacks act here only while the overlay is shown. Callback types not matched below
        // are ignored.
        if (!isCallFloatBoxShown()) {
            return;
        }
        SELBEMEXCallBack callBack = sdkListenerEvent.callBack;
        if (callBack == SELBEMEXCallBack.onConnected) {
            onConnected(sdkListenerEvent.uuid);
        } else if (callBack == SELBEMEXCallBack.onCallReconnected) {
            onCallReconnected();
        } else if (callBack == SELBEMEXCallBack.onSdkConnectFail) {
            onSdkConnectFail(sdkListenerEvent.uuid);
        } else if (callBack == SELBEMEXCallBack.onCallDisconnected) {
            onCallDisconnected(sdkListenerEvent.reason, sdkListenerEvent.direction);
        } else if (callBack == SELBEMEXCallBack.onSdkSwitchCallTypeIncoming) {
            onSdkSwitchCallTypeIncoming(sdkListenerEvent.callMediaType);
        } else if (callBack == SELBEMEXCallBack.onPhoneStateChange) {
            onPhoneStateChange(sdkListenerEvent.phoneStateChange);
        } else if (callBack == SELBEMEXCallBack.onNetworkChange) {
            onNetworkChange(sdkListenerEvent.networkType, sdkListenerEvent.networkChange);
        } else if (callBack == SELBEMEXCallBack.onError) {
            onError(sdkListenerEvent.error, sdkListenerEvent.description);
        }
    }

    /**
     * No-answer counter for outgoing calls. Each run adds one to the count, stores it back in
     * CallStartInfo and shows a no-response toast. On reaching 5 it resets the stored count,
     * reports the timeout to CallManager and stops itself.
     */
    class OutgoingTimerTask extends TimerTask {

        int timeoutCount;

        public OutgoingTimerTask(int callTimeOutCount) {
            timeoutCount = callTimeOutCount;
            // Clears the shared stop flag so a task built after an earlier timeout can run.
            isStop = false;
        }

        @Override
        public void run() {
            if (isStop) {
                return;
            }
            timeoutCount++;
            CallDataManager.getInstance().getCallStartInfo().setOutgoingCallTimeOutCount(timeoutCount);
            ToastUtil.showToast(mContext.getResources().getString(R.string.rc_voip_call_mt_no_response));
            // Starting from a stored count of 2, the runs give 3, 4 and 5, so the timeout fires on
            // the third run.
            if (timeoutCount == 5) {
                CallDataManager.getInstance().getCallStartInfo().setOutgoingCallTimeOutCount(0);
                CallManager.getInstance().callAcceptTimeout();
                cancel();

                if (null != callDurationTimer) {
                    callDurationTimer.onlyStop();
                }
                isStop = true;

                // TimerTask runs on the Timer's own thread, so removing the overlay window is
                // posted to the UI thread.
                ThreadManager.getInstance().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        hideFloatBox();
                    }
                });
                Log.d(TAG, "CallDisconnectedReason.TIMEOUT");
            }
        }
    }

    private void onConnected(String msg) {
        SLog.d("Teams-VideoMeeting", TAG, "入会连接成功");
    }

    private void onCallReconnected() {
        CallAction callAction = CallDataManager.getInstance().getCallStartInfo().getCallAction();
        if (callAction == CallAction.ACTION_ACCEPT_CALL) {
            // After a reconnect of an accepted call, audio is enabled when the local participant's
            // local_audio value is 0.
            boolean audioEnable = CallDataManager.getInstance().getCallPeopleMe().getLocal_audio() == 0 ? true : false;
            CallManager.getInstance().setAudioEnable(audioEnable);
        }
    }

    /**
     * Shows the SDK's error text, then ends the call locally: ring and timer stopped, state set to
     * IDLE, service stopped, call data released.
     */
    private void onSdkConnectFail(String error) {
        ToastUtil.showToast(error);
        stopRing();
        if (callDurationTimer != null) {
            callDurationTimer.onlyStop();
        }
        CallManager.getInstance().setCallstate(CallManager.CallState.IDLE);
        CallManager.getInstance().stopService();
        CallDataManager.getInstance().release();

    }

    private void refreshConnectionState(String state) {
    }

    private void onError(ErrorCode errorCode, String desc) {
        SLog.e("Teams-VideoMeeting", TAG, "error=====" + errorCode.getCode() + ";description========" + desc);
    }

    private void onNetworkChange(int mainlyNetwork, SdkCallListener.NetworkChange networkChange) {
        // Losing the network ends the call as if this user hung up. On any other change, a network
        // value of 0 shows the rc_voip_call_use_mobile toast.
        if (networkChange == SdkCallListener.NetworkChange.DISCONNECT) {
            Log.e(TAG, " SdkCallListener.NetworkChange.DISCONNECT");
            onHangupBtnClick();
        } else {
            if (mainlyNetwork == 0) {
                ToastUtil.showToast(R.string.rc_voip_call_use_mobile);
            }
        }
    }

    private void onPhoneStateChange(SdkCallListener.PhoneStateChange phoneStateChange) {
        // OFFHOOK ends this call as if this user hung up.
        if (phoneStateChange == SdkCallListener.PhoneStateChange.OFFHOOK) {
            Log.e(TAG, "SdkCallListener.PhoneStateChange.OFFHOOK");
            onHangupBtnClick();
        }
    }

    private void onSdkSwitchCallTypeIncoming(CallMediaType callMediaType) {
        CallDataManager.getInstance().getCallStartInfo().setCallMediaType(callMediaType);
    }

    /**
     * Local hangup. The hangup message goes out first with HANGUP, which sendCallHangUpMessage
     * maps by duration. The reason then becomes CANCEL when the duration is 0. So with duration 0
     * the peer gets REFUSE, while the terminate message and callHangUp carry CANCEL.
     */
    public void onHangupBtnClick() {
        CallDisconnectedReason disconnectedReason = CallDisconnectedReason.HANGUP;
        stopRing();
        sendCallHangUpMessage(disconnectedReason, CallManager.DIRECTION.SELF);
        long duration = CallDataManager.getInstance().getCallStartInfo().getCallDuriation();
        if (duration == 0) {
            disconnectedReason = CallDisconnectedReason.CANCEL;
        }
        sendCallTerminalMessage(CallDataManager.getInstance().getCallStartInfo().getTargetId(),
            disconnectedReason, CallManager.DIRECTION.SELF);
        CallManager.getInstance().callHangUp(disconnectedReason, CallManager.DIRECTION.SELF);
        if (callDurationTimer != null) {
            callDurationTimer.onlyStop();
        }
        CallManager.getInstance().stopService();
        CallManager.getInstance().setCallstate(CallManager.CallState.IDLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallEvent.notifyHangUpEvent event) {
        if (!isCallFloatBoxShown()) {
            return;
        }
        Log.d(TAG, "对方挂断");
        CallDisconnectedReason reason = event.reason;
        String targetId = event.targetId;
        CallDataManager.getInstance().getCallStartInfo().setTargetId(targetId);
        stopRing();
        if (callDurationTimer != null) {
            callDurationTimer.onlyStop();
        }
        CallManager.getInstance().callHangUp(reason, CallManager.DIRECTION.REMOTE);
        sendCallTerminalMessage(targetId, reason, CallManager.DIRECTION.REMOTE);
        CallManager.getInstance().stopService();
    }

    private void onCallDisconnected(CallDisconnectedReason reason, CallManager.DIRECTION direction) {
        // HANGUP disconnects are skipped here because the hangup paths already send messages and
        // stop the call. Any other reason gets the full local teardown, including release of the
        // call data.
        if (reason != CallDisconnectedReason.HANGUP) {
            stopRing();
            sendCallHangUpMessage(reason, direction);
            sendCallTerminalMessage(CallDataManager.getInstance().getCallStartInfo().getTargetId(),
                reason, direction);
            if (callDurationTimer != null) {
                callDurationTimer.stopReset();
            }
            CallManager.getInstance().stopService();
            CallManager.getInstance().setCallstate(CallManager.CallState.IDLE);
            CallDataManager.getInstance().release();
        }
    }

    /**
     * Chooses which hangup message reaches the peer. HANGUP, CANCEL and REFUSE become HANGUP when
     * the call has a nonzero duration. With zero duration, SELF sends REFUSE and REMOTE sends
     * CANCEL. TIMEOUT is sent as is; BUSY and other reasons send nothing.
     */
    private void sendCallHangUpMessage(CallDisconnectedReason disconnectedReason, CallManager.DIRECTION direction) {
        SLog.e("Teams-VideoMeeting", TAG, "error=====" + disconnectedReason);
        long duration = CallDataManager.getInstance().getCallStartInfo().getCallDuriation();
        String targetId = CallDataManager.getInstance().getCallStartInfo().getTargetId();
        if (disconnectedReason == CallDisconnectedReason.HANGUP
            || disconnectedReason == CallDisconnectedReason.CANCEL
            || disconnectedReason == CallDisconnectedReason.REFUSE) {
            if (duration != 0) {// 通话时长不为0
                CallManager.getInstance().sendZJCallHangupMessage(targetId, CallDisconnectedReason.HANGUP);
                return;
            }
            // 通话时长为0
            if (direction == CallManager.DIRECTION.SELF) {
                CallManager.getInstance().sendZJCallHangupMessage(targetId, CallDisconnectedReason.REFUSE);
                return;
            }
            if (direction == CallManager.DIRECTION.REMOTE) {
                CallManager.getInstance().sendZJCallHangupMessage(targetId, CallDisconnectedReason.CANCEL);
                return;
            }

        } else if (disconnectedReason == CallDisconnectedReason.BUSY) {// 用户正忙

        } else if (disconnectedReason == CallDisconnectedReason.TIMEOUT) {// 用户超时未接
            CallManager.getInstance().sendZJCallHangupMessage(targetId, disconnectedReason);
            return;
        }

        //网络等其它原因挂断，无需发送消息
    }

    // ********************************end CallBack event  *****************************************************//
    public boolean isAppProcessExist(Context mContext) {
        // Returns true only when a running process has this process's pid and the package name as
        // its process name, that is, when the code runs in the app's main process.
        ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = mActivityManager.getRunningAppProcesses();
        String mainProcessName = mContext.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holder class: the JVM creates the single instance when getInstance first loads this class,
     * and class initialisation is thread-safe.
     */
    static class INSTANCE {
        private static CallFloatBoxView callFloatBoxView = new CallFloatBoxView();
    }

    /**
     * Every caller shares this one instance, and with it the overlay view, timers and flags above.
     */
    public static CallFloatBoxView getInstance() {
        return CallFloatBoxView.INSTANCE.callFloatBoxView;
    }

}
