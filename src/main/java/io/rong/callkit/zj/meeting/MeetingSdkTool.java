/*
 * init configures the SDK preferences, the no-video placeholder image and the RTC layer. Each
 * openMeetingConference then builds a SELBEMEX, chooses its server, sets identity, layout and call
 * type, and connects, binding statistics on success. Control methods forward to whichever instance
 * was built last, so their effect depends on openMeetingConference having run. Teardown runs on
 * the main looper and resets the audio mode afterwards. A lost network is handled by
 * startNoNetworkTimer, which schedules disconnect, and stopNoNetworkTimer, which cancels it.
 * Meeting state, the share flags and the camera flag are plain fields that callers read and set.
 */
package io.rong.callkit.zj.meeting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.listener.VCHomeListener;
import cn.rongcloud.listener.VCNetworkListener;
import cn.rongcloud.listener.VCPhoneListener;
import cn.rongcloud.listener.VCScreenListener;

import com.selbemex.SELBEMEX;
import com.selbemex.SELBEMEXPreferences;
import com.selbemex.callbacks.CallBack;
import com.selbemex.entities.Participant;
import com.selbemex.listeners.SELBEMEXListener;
import com.selbemex.utils.SystemUtil;
import com.selbemex.utils.VCUtil;
import com.selbemex.webrtc.RTCManager;

import io.rong.callkit.R;
import io.rong.callkit.zj.ZJPlayerManager;
import io.rong.callkit.zj.call.CallDisconnectedReason;
import io.rong.callkit.zj.call.CallManager;
import io.rong.callkit.zj.statistics.RtcStatistics;
import io.rong.imkit.model.MeetingCloudConfigInfo;
import io.rong.imkit.utils.CacheConfigData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.Camera2Enumerator;

/**
 * Process-wide singleton that wraps one SELBEMEX conference at a time, plus the phone, network and
 * screen listeners and a timer that hangs up after a network loss.
 */
class MeetingSdkTool {

    private static final String TAG = "ZJMeetingSdkTool";
    /**
     * Milliseconds: 30 * 1000 = 30000, so startNoNetworkTimer ends the call 30 seconds after it is
     * scheduled unless stopNoNetworkTimer runs first.
     */
    private static final long NO_NETWORK_DISCONNECT_DELAY_TIME = 30 * 1000;
    private Context context;
    /**
     * The conference in use; each openMeetingConference replaces it, and it stays null until the
     * first one.
     */
    private SELBEMEX selbemex;
    private SELBEMEXPreferences vcPrefs;
    private SELBEMEXListener selbemexListener;
    private VCPhoneListener phoneListener;
    private VCHomeListener homeListener;
    private VCNetworkListener networkListener;
    private boolean isForeground;
    /**
     * Starts true and is toggled by each accepted switchCamera; it is not read back from the
     * camera.
     */
    private boolean isFrontCamera = true;
    /**
     * Time in milliseconds of the last accepted switchCamera; it is zero at start, so the first
     * switch is never throttled.
     */
    private long lastTime;
    /**
     * Mirrors the call type last given to the SDK by openMeetingConference or setVideoEnable, so
     * setVideoEnable can tell audio-bitmap mode from video.
     */
    private SELBEMEX.CallType currentCallType;
    /**
     * Starts IDLE and changes only through setMeetingState.
     */
    private MeetingState meetingState = MeetingState.IDLE;
    /**
     * Bound to the main looper, so work posted from the Timer's background thread runs on the UI
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 接管屏幕关闭事件，监听屏幕状态的变化，锁屏状态、解锁状态、用户解锁 */
    private VCScreenListener screenListener;

    /**
     * Built in init and rebuilt lazily by startNoNetworkTimer, because a cancelled Timer cannot
     * schedule new tasks.
     */
    private Timer noNetworkTimer;
    /**
     * These two flags change only through their setters; nothing else in this class reads or
     * writes them.
     */
    private boolean isMeShareScreen;
    private boolean isOtherShareScreen;

    /**
     * Holder class: the instance is created when the holder is first initialised, which happens on
     * the first getInstance call, and the JVM makes class initialisation thread-safe.
     */
    static class INSTANCE {
        private static MeetingSdkTool meetingSdkTool = new MeetingSdkTool();
    }

    public static MeetingSdkTool getInstance() {
        return INSTANCE.meetingSdkTool;
    }

    public void init(Context context) {
        this.context = context;

        // Each init call replaces vcPrefs and reinitialises RTCManager. The image copy below
        // writes its path into this object, so it has to be built first.
        vcPrefs = new SELBEMEXPreferences(context);
        //打开debug模式
        vcPrefs.setPrintLogs(true);
        //默认采集视图分辨率 720p
        vcPrefs.setCaptureVideoSize(720, 1280);//横竖屏取决于rotation配置
        //默认屏幕分享分辨率 720p
        vcPrefs.setCapturePresentationVideoSize(720, 1280);//横竖屏取决于rotation配置
        //整体网络带宽 1M
        vcPrefs.setBandwidth(1024);
        //设置关闭视频后显示的图片
        copyCloseVideoImageFromRaw(context, vcPrefs);

        //init rtc
        RTCManager.init(context);
        //init the DEVICE_TYPE, OEM
        RTCManager.DEVICE_TYPE = "Android";
        //OEM厂商
        RTCManager.OEM = "";

        // Ready for startNoNetworkTimer; a later stopNoNetworkTimer discards it and the next start
        // builds another.
        noNetworkTimer = new Timer();

    }

    /**
     * Builds a new SELBEMEX on every call and replaces any earlier one. The other wrappers act on the
     * newest instance.
     */
    public void openMeetingConference(Context context, String userId, String confId, String userRid, SELBEMEX.CallType callType, CallBack callBack) {
        //连接地址获取 IP:PORT
        selbemex = new SELBEMEX(context);

        // The cloud config is used only when it exists and has a non-empty IP, joined with its
        // port as "ip:port". A null config or an empty IP both fall back to the meeting server
        // from ServerAddressManager.
        if (CacheConfigData.getInstance().getMeetingCloudConfig() != null) {
            MeetingCloudConfigInfo meetingCloudConfigInfo = CacheConfigData.getInstance().getMeetingCloudConfig();
            if (!TextUtils.isEmpty(meetingCloudConfigInfo.getIp())) {
                //拼接视频云连接地址
                selbemex.setApiServer(meetingCloudConfigInfo.getIp() + ":" + meetingCloudConfigInfo.getPort());
            } else {
                selbemex.setApiServer(ServerAddressManager.getInstance().getServerAddress().getMeetingServer());
            }
        }else {
            selbemex.setApiServer(ServerAddressManager.getInstance().getServerAddress().getMeetingServer());
        }

        //设置会议凭证，使用设备MAC与userRid的MD5用作标识
        selbemex.setCheckdup(VCUtil.MD5(SystemUtil.getMac(context) + userRid));
        //是否隐藏自己的画面，true：隐藏，false：显示
        selbemex.setHideMe(false);
        //设置视频初始布局，1：全屏,N：1+N布局
        selbemex.setClayout("1:15");
        //设置屏幕旋转
        selbemex.setRotation(1);
        // Recorded before connecting, so setVideoEnable sees the requested type even while the
        // connection is still pending.
        currentCallType = callType;
        selbemex.setCallType(callType);
        // This may still be null if setSelbemexListener has not run yet. setSelbemexListener also
        // applies a later listener to this instance.
        selbemex.setSELBEMEXListener(selbemexListener);

        // The connection result arrives asynchronously. The caller's CallBack may be null and is
        // then skipped on both outcomes.
        selbemex.connect(userId, confId, userRid, new CallBack() {
            @Override
            public void success(String s) {
                // This reads the selbemex field when the callback fires. If openMeetingConference
                // ran again in between, the newer instance is the one bound to statistics.
                bindStatistics(selbemex);
                if (callBack != null) callBack.success(s);
            }

            @Override
            public void failure(String s) {
                if (callBack != null) callBack.failure(s);
            }
        });
    }

    /**
     * Each call adds one more task to the same timer, so two calls without a stop in between lead
     * to two disconnect posts.
     */
    public void startNoNetworkTimer() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's thread; disconnect hands the actual teardown to the main
                // looper.
                disconnect();
            }
        };
        if (noNetworkTimer==null){
            noNetworkTimer = new Timer();
        }
        noNetworkTimer.schedule(timerTask, NO_NETWORK_DISCONNECT_DELAY_TIME);
    }

    /**
     * Cancelling drops every pending task. Nulling the field makes the next startNoNetworkTimer
     * create a fresh Timer.
     */
    public void stopNoNetworkTimer() {
        if (noNetworkTimer!=null){
            noNetworkTimer.cancel();
            noNetworkTimer.purge();
            noNetworkTimer = null;
        }
    }

    /**
     * Posted to the main looper so it can be called from the timer thread. selbemex is checked when
     * the runnable runs, not when it is posted.
     */
    public void disconnect() {
         mainHandler.post(new Runnable() {
             @Override
             public void run() {
                 if (selbemex != null) {
                     selbemex.disconnect();
                 }
                 // The audio mode is reset even when no conference was ever created.
                 ZJPlayerManager.getInstance().resetAudioMode();
             }
         });
    }

    /**
     * Same posting pattern as disconnect, but it calls the SDK's disconnectAll.
     */
    public void disconnectAll() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (selbemex != null) {
                    selbemex.disconnectAll();
                }
                ZJPlayerManager.getInstance().resetAudioMode();
            }
        });
    }

    /**
     * 挂断通话并进行状态提示，例如对方已拒绝，无应答等提示
     *
     * @param reason    挂断通话
     * @param direction 对方挂断的
     */
    public void disconnect(CallDisconnectedReason reason, CallManager.DIRECTION direction) {
        // Posts the same teardown as the no-argument disconnect; what runs does not depend on
        // reason or direction.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (selbemex != null) {
                    selbemex.disconnect();
                }
                ZJPlayerManager.getInstance().resetAudioMode();
            }
        });
    }

    /**
     * Restarts phone and network listening on every resume. After onDestroy both listeners are
     * null, so nothing restarts.
     */
    public void onResume(Activity mContexActivity) {
        isForeground = true;
        //电话监听
        if (phoneListener != null) phoneListener.startListen();
        //网络监听
        if (networkListener != null) networkListener.startListen();

    }

    public void onPause(Activity mContextActivity) {
        isForeground = false;
    }

    /**
     * Stops each listener that has a stopListen method and drops all four references; homeListener
     * is only cleared.
     */
    public void onDestroy() {

        if (homeListener != null) {
            homeListener = null;
        }

        if (screenListener != null) {
            screenListener.stopListen();
            screenListener = null;
        }

        if (phoneListener != null) {
            phoneListener.stopListen();
            phoneListener = null;
        }

        if (networkListener != null) {
            networkListener.stopListen();
            networkListener = null;
        }

    }

    public void onNewIntent(Intent intent) {
        if (intent != null) {
            intent.getBooleanExtra("isStopShare", false);
        }
    }

    /**
     * Reconnects with the SDK's current settings; setVideoEnable relies on this after changing the
     * call type.
     */
    public void reconnectCall() {
        if (selbemex != null) selbemex.reconnectCall();
    }

    public void switchCamera() {
        long curTime = System.currentTimeMillis();
        // Throttle: a switch within 3000 ms of the last accepted one is refused with a toast and
        // leaves lastTime unchanged. Example: accepted at 10000, a try at 12000 (gap 2000) is
        // refused, and a try at 13000 (gap 3000) goes through.
        if (curTime - lastTime < 3000) {
            ToastUtil.showToast(R.string
                    .rce_operation_too_frequent_try_again_later);
            return;
        }
        if (selbemex != null) selbemex.switchCamera();
        // The flag flips even when selbemex is null.
        isFrontCamera = !isFrontCamera;
        lastTime = curTime;
    }

    public boolean isFrontCamera() {
        return isFrontCamera;
    }

    /**
     * 0:front camera
     * 1:back camera
     * -1:error
     */
    public int getCameraDirection(String deviceName) {
        // Uses the application context from BaseApplication, not the one given to init. The result
        // stays -1 when Camera2 is unsupported, when no device name matches, or when the match is
        // neither front- nor back-facing.
        int result = -1;

        if (Camera2Enumerator.isSupported(BaseApplication.getContext())) {
            Camera2Enumerator camera2Enumerator = new Camera2Enumerator(BaseApplication.getContext());
            for (String deviceNme : camera2Enumerator.getDeviceNames()) {
                boolean isFrontFacing = camera2Enumerator.isFrontFacing(deviceNme);
                boolean isBackFacing = camera2Enumerator.isBackFacing(deviceNme);
                // Front-facing is tested first, so a device reported as both front and back yields
                // 0.
                if (isFrontFacing) {
                    if (TextUtils.equals(deviceNme, deviceName))
                        return 0; //front camera
                } else if (isBackFacing) {
                    if (TextUtils.equals(deviceNme, deviceName))
                        return 1;  //back camera
                }


            }
        }

        return result;
    }

    public void setVideoEnable(boolean enable) {
        if (selbemex == null) return;

        // Only audio-bitmap mode needs a call-type change. Turning video on there switches to
        // video, reconnects and posts the camera event; turning it off leaves the type as it is.
        if (currentCallType == SELBEMEX.CallType.recvAndSendAudioBitmap) {
            //当前为关闭视频时，需要修改currentCallType
            if (enable) {
                // The type is set on the SDK before reconnectCall, so the reconnect uses video.
                selbemex.setCallType(SELBEMEX.CallType.video);
                reconnectCall();
                // After this update, later calls take the else branch.
                currentCallType = SELBEMEX.CallType.video;

                EventBus.getDefault().post(new MeetingEvent.CameraEnableEvent(enable));
            }
        }else {
            selbemex.setVideoEnable(enable, true);
        }
        selbemex.setVideoEnable(enable, true);
    }


    public void setAudioEnable(boolean enable) {
        if (selbemex != null)
            selbemex.setAudioEnable(enable);
    }

    public void setAudioModelEnable(boolean enable) {
        if (selbemex != null)
            selbemex.setAudioModelEnable(enable);
    }


    /**
     * 获取与会人员信息
     */
    public Map<String, Participant> getParticipants() {
        // null until openMeetingConference has created selbemex.
        if (selbemex != null) return selbemex.getParticipants();
        return null;
    }

    public void sendChatMessage(String chatMessage) {
        if (selbemex != null) selbemex.sendChatMessage(chatMessage);
    }

    public void sendPresentationScreen() {
        selbemex.sendPresentationScreen();
    }

    public void stopPresentation() {
        selbemex.stopPresentation();
    }

    public void updateClayout(String clayout) {
        selbemex.updateClayout(clayout);
    }

    public void overrideClayout(String clayout, List<String> participants) {
        selbemex.overrideClayout(true, clayout, participants, true, true);
    }

    public void setMuteAllGuests(boolean mute) {
        if (selbemex != null) selbemex.setMuteAllGuests(mute);
    }

    public void setParticipantMute(String fromUri, boolean mute) {
        if (selbemex != null) selbemex.setParticipantMute(fromUri, mute);
    }

    public void setParticipantVideoMute(String fromUri, boolean mute) {
        if (selbemex != null) selbemex.setParticipantVideoMute(fromUri, mute);
    }

    /**
     * Ignores a null instance; it is called from the connect success callback.
     */
    private void bindStatistics(SELBEMEX selbemex) {
        if (selbemex != null) {
            RtcStatistics.getInstance().bindSELBEMEX(selbemex);
        }
    }

    /**
     * Copies the asset novideo.png to close_video.png in the app's files directory, then points
     * vcPrefs at that path.
     */
    private void copyCloseVideoImageFromRaw(Context context, SELBEMEXPreferences vcPrefs) {
        InputStream is = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        AssetManager am = context.getAssets();

        try {
            //get input stream
            is = am.open("novideo.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The path is handed to vcPrefs at the end whether or not the copy succeeded.
        String filePath = context.getFilesDir().getAbsolutePath() + File.separator + "close_video.png";

        File file = new File(filePath);
        FileOutputStream os = null;

        try {
            // An existing file is kept, so a copy made by an earlier run is reused and not
            // refreshed from the asset.
            if (!file.exists()) {
                os = new FileOutputStream(file);
                int byteCount = 0;
                byte[] buffer = new byte[is.available()];
                // Writes each chunk until read returns -1 at end of stream.
                while ((byteCount = is.read(buffer)) != -1) {
                    os.write(buffer, 0, byteCount);
                }
                os.flush();
                os.close();
                is.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed here on every path, including after an exception part way
            // through the copy.
            try {
                if (os != null) os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        vcPrefs.setImageFilePath(filePath);
    }

    public boolean isMeShareScreen() {
        return isMeShareScreen;
    }

    public void setMeShareScreen(boolean meShareScreen) {
        isMeShareScreen = meShareScreen;
    }

    public boolean isOtherShareScreen() {
        return isOtherShareScreen;
    }

    public void setOtherShareScreen(boolean otherShareScreen) {
        isOtherShareScreen = otherShareScreen;
    }

    public MeetingState getMeetingState() {
        return meetingState;
    }

    public void setMeetingState(MeetingState meetingState) {
            this.meetingState = meetingState;
    }

    /**
     * Passing null stores null and also clears the listener on the current instance.
     */
    public void setSelbemexListener(SELBEMEXListener selbemexListener) {
        this.selbemexListener = selbemexListener;
        if (selbemex!=null){
            selbemex.setSELBEMEXListener(selbemexListener);
        }
    }

    /**
     * Null until openMeetingConference has run.
     */
    public SELBEMEX.CallType getCurrentCallType() {
        return currentCallType;
    }
}
