/*
 * Keeps one call session and its device hooks in a singleton that is built on first use. init
 * prepares the preferences and the RTC layer. initListener wires home, screen, phone and network
 * watchers, whose events go to the current SdkCallListener. openConference builds and connects the
 * SELBEMEX object that the toggle, camera and reconnect methods then act on. A 30-second timer
 * turns a lost network into a disconnect report unless a network change cancels it first, and
 * disconnect notifies the listener at once but tears the session down later on the main thread.
 */
package io.rong.callkit.zj.call;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.listener.VCHomeListener;
import cn.rongcloud.listener.VCNetworkListener;
import cn.rongcloud.listener.VCPhoneListener;
import cn.rongcloud.listener.VCScreenListener;
import cn.rongcloud.sentry.SentryReportUtil;

import com.selbemex.SELBEMEX;
import com.selbemex.SELBEMEXPreferences;
import com.selbemex.callbacks.CallBack;
import com.selbemex.listeners.SELBEMEXListener;
import com.selbemex.utils.SystemUtil;
import com.selbemex.utils.VCUtil;
import com.selbemex.webrtc.RTCManager;

import io.rong.callkit.R;
import io.rong.callkit.zj.SdkCallListener;
import io.rong.callkit.zj.ZJPlayerManager;
import io.rong.callkit.zj.statistics.RtcStatistics;
import io.rong.imkit.model.MeetingCloudConfigInfo;
import io.rong.imkit.utils.CacheConfigData;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the single SELBEMEX session for the current call, routes SDK and device events to one
 * SdkCallListener, and owns the home, screen, phone and network listeners.
 */
public class CallSdkTool {

    private static final String TAG = "ZJSdkTool";
    /**
     * 30 * 1000 = 30000 ms is how long onNetworkDisconnect waits before reporting DISCONNECT,
     * unless stopNoNetworkTimer cancels the wait first.
     */
    private static final long NO_NETWORK_DISCONNECT_DELAY_TIME = 30 * 1000;

    /**
     * Holder class: the JVM initializes it, and so creates the instance, on the first getInstance
     * call.
     */
    static class INSTANCE {
        private static CallSdkTool callSdkTool = new CallSdkTool();
    }

    public static CallSdkTool getInstance() {
        return INSTANCE.callSdkTool;
    }

    private boolean isFrontCamera = true;
    /**
     * Bound to the main looper, so timer callbacks and disconnect teardown reach the listener and
     * the SDK on the main thread.
     */
    private Handler mainHandler;
    private Context context;
    /**
     * Set only by openConference and never cleared, so after disconnect the old instance stays
     * referenced and the methods guarded by a null check still reach it.
     */
    private SELBEMEX selbemex;
    private SELBEMEXPreferences vcPrefs;
    private SdkCallListener sdkCallListener;
    /**
     * Kept so that openConference can attach it to each new SELBEMEX it builds later.
     */
    private SELBEMEXListener selbemexListener;
    private VCHomeListener homeListener;
    private VCPhoneListener phoneListener;
    private VCNetworkListener networkListener;
    private VCScreenListener screenListener;
    private boolean isForeground;
    /**
     * Created on demand by startNoNetworkTimer and dropped by stopNoNetworkTimer; a cancelled
     * Timer cannot be reused, hence the null reset.
     */
    private Timer noNetworkTimer;
    /**
     * Time of the last accepted camera switch; because it starts at 0, the first switch is never
     * throttled.
     */
    private long lastTime;

    private boolean shareScreen;

    public CallSdkTool() {
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Builds the shared preferences with logging on and a 720x1280 capture size, and installs the
     * image shown when video is off. It then initializes RTCManager and fills in its device type
     * and OEM fields.
     */
    public void init(Context context) {
        this.context = context;
        vcPrefs = new SELBEMEXPreferences(context);//初始化设置类。
        vcPrefs.setPrintLogs(true);
        vcPrefs.setCaptureVideoSize(720, 1280);
        copyCloseVideoImageFromRaw(context, vcPrefs);//设置关闭视频时用户的头像。
        RTCManager.init(context);
        RTCManager.DEVICE_TYPE = "Android";
        RTCManager.OEM = "";
    }

    /**
     * Each call builds a new SELBEMEX, replacing the previous reference, and attaches whatever
     * selbemexListener was set beforehand.
     */
    public void openConference(Context context, String roomid, String pwd, String title, CallMediaType type) {
        if (sdkCallListener != null) {
            sdkCallListener.onSdkStartConnect();//sdk开始连接
        }
        selbemex = new SELBEMEX(context);
        // The server comes from the cached meeting cloud config when it has a non-empty ip, joined
        // with its port (ip "meet" and port 9000 give "meet:9000"). Otherwise, including when no
        // config is cached, the meeting server from the server address manager is used.
        if(CacheConfigData.getInstance().getMeetingCloudConfig() != null) {
            MeetingCloudConfigInfo meetingCloudConfig = CacheConfigData.getInstance().getMeetingCloudConfig();
            if(!TextUtils.isEmpty(meetingCloudConfig.getIp())) {
                selbemex.setApiServer(meetingCloudConfig.getIp()+":"+meetingCloudConfig.getPort());
            } else {
                selbemex.setApiServer(ServerAddressManager.getInstance().getServerAddress().getMeetingServer());
            }
        } else {
            selbemex.setApiServer(ServerAddressManager.getInstance().getServerAddress().getMeetingServer());
        }
        // The dedup key is the MD5 of the device MAC plus the title, so the same device joining
        // with the same title yields the same key.
        selbemex.setCheckdup(VCUtil.MD5(SystemUtil.getMac(context) + title));
        selbemex.setHideMe(false);
        selbemex.setClayout("1:4");
        // Only AUDIO and VIDEO set a call type; any other value leaves the SDK's own default in
        // place.
        if(type == CallMediaType.AUDIO) {
            selbemex.setCallType(SELBEMEX.CallType.recvAndSendAudioBitmap);
        } else if (type == CallMediaType.VIDEO){
            selbemex.setCallType(SELBEMEX.CallType.video);
        }
        selbemex.setSELBEMEXListener(selbemexListener);
        // The result arrives through the callback. On success it binds statistics to this session
        // and reports connected; on failure it passes the SDK message to the listener and logs an
        // error built from two string resources.
        selbemex.connect(roomid, pwd, title, new CallBack() {
            @Override
            public void success(String s) {
                SLog.d("Teams-VideoMeeting", TAG, "sdk连接成功");
                bindStatistics(selbemex);
                if(sdkCallListener != null) {
                    sdkCallListener.onSdkConnected();
                }
            }

            @Override
            public void failure(String s) {
                if(sdkCallListener != null) {
                    sdkCallListener.onSdkConnectFail(s);
                }
                SLog.e("Teams-VideoMeeting", TAG, context.getString(R.string.call_failed)+","+context.getString(R.string.can_not_connect_server), true);
            }
        });
    }

    /**
     * Creates the four watchers. Only the screen watcher starts listening here; the home, phone
     * and network watchers start in onResume and stop in onPause.
     */
    public void initListener(Context context) {
        homeListener = new VCHomeListener(context);
        homeListener.setKeyListener(new VCHomeListener.KeyListener() {
            @Override
            public void home() {
                if (sdkCallListener != null) {
                    sdkCallListener.onHomeKeyChange(SdkCallListener.HomeKeyChange.HOME);
                }
            }

            @Override
            public void recent() {
                if (sdkCallListener != null) {
                    sdkCallListener.onHomeKeyChange(SdkCallListener.HomeKeyChange.RECENT);
                }
            }

            @Override
            public void longHome() {
                if (sdkCallListener != null) {
                    sdkCallListener.onHomeKeyChange(SdkCallListener.HomeKeyChange.LONG_HOME);
                }
            }
        });
        screenListener = new VCScreenListener(context);
        screenListener.setScreenStateListener(new VCScreenListener.ScreenStateListener() {
            @Override
            public void onScreenOn() {
                // Screen on and off toggle local video, so the camera pauses while the screen is
                // dark. This also happens in the background, because the screen watcher is stopped
                // only in onDestroy.
                setVideoEnable(true);
            }

            @Override
            public void onScreenOff() {
                setVideoEnable(false);
            }

            @Override
            public void onUserPresent() {

            }
        });
        screenListener.startListen();
        phoneListener = new VCPhoneListener(context);
        phoneListener.setPhoneListener(new VCPhoneListener.MyPhoneStateListener() {
            @Override
            public void onIdle() {
                if(sdkCallListener != null) {
                    sdkCallListener.onPhoneStateChange(SdkCallListener.PhoneStateChange.IDLE);
                }
            }

            @Override
            public void onOffhook() {
                if(sdkCallListener != null) {
                    sdkCallListener.onPhoneStateChange(SdkCallListener.PhoneStateChange.OFFHOOK);
                }
            }
        });
        networkListener = new VCNetworkListener(context);
        networkListener.setmNetworkListener(new VCNetworkListener.NetworkListener() {
            @Override
            public void onNetworkChange(int type) {
                // Any network change cancels a pending disconnect report, then reconnects. selbemex
                // is used unchecked here, so openConference must have run first.
                stopNoNetworkTimer();
                selbemex.reconnectCall();
                if(sdkCallListener != null) {
                    sdkCallListener.onNetworkChange(type, SdkCallListener.NetworkChange.CHANGE);
                }
            }

            @Override
            public void onNetworkDisconnect() {
                // A drop is first reported as poor quality; the DISCONNECT report follows only if
                // no network change arrives within 30 s.
                if(sdkCallListener != null) {
                    sdkCallListener.callQualityPoor();
                }
                startNoNetworkTimer();
            }
        });
    }

    /**
     * Schedules a one-shot task that, after the delay, posts a DISCONNECT report with type -1 to
     * the main thread. The Timer is reused while it exists, so two disconnect events with no
     * change between them schedule two reports.
     */
    private void startNoNetworkTimer() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(sdkCallListener != null) {
                            sdkCallListener.onNetworkChange(-1, SdkCallListener.NetworkChange.DISCONNECT);
                        }
                    }
                });
            }
        };

        if(noNetworkTimer == null) {
            noNetworkTimer = new Timer();
        }
        noNetworkTimer.schedule(task, NO_NETWORK_DISCONNECT_DELAY_TIME);
    }

    /**
     * 绑定统计
     */
    private void bindStatistics(SELBEMEX target) {
        if (target != null) {
            RtcStatistics.getInstance().bindSELBEMEX(target);
        }
    }

    /**
     * Cancels every pending report and discards the Timer, so the next start creates a fresh one.
     */
    private void stopNoNetworkTimer() {
        if(noNetworkTimer != null) {
            noNetworkTimer.cancel();
            noNetworkTimer.purge();
            noNetworkTimer = null;
        }
    }

    /**
     * The listener hears about the disconnect synchronously, while the SDK teardown and the
     * audio-mode reset are posted to the main thread. Only a SELF disconnect calls disconnectAll
     * before disconnect. Exceptions in the teardown are swallowed, so the audio-mode reset is
     * skipped if disconnect throws.
     */
    public void disconnect(CallDisconnectedReason reason, CallManager.DIRECTION direction) {
        if (sdkCallListener != null) {
            sdkCallListener.onCallDisconnected(reason, direction);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (selbemex != null) {
                        if (direction == CallManager.DIRECTION.SELF) {
                            selbemex.disconnectAll();
                        }
                        selbemex.disconnect();
                    }
                    ZJPlayerManager.getInstance().resetAudioMode();
                } catch (Exception e) {
                }
            }
        });
    }


    public void callAcceptTimeout() {
        // A timeout counts as REMOTE, so disconnectAll is not called.
        disconnect(CallDisconnectedReason.TIMEOUT, CallManager.DIRECTION.REMOTE);
    }

    /**
     * Starts the home, phone and network watchers that initListener created. Watchers still null
     * are skipped, and any exception goes to the Sentry reporter instead of escaping.
     */
    public void onResume(Activity activity) {
        isForeground = true;
        try {
            if (homeListener != null) {
                homeListener.startListen();
            }
            if(phoneListener != null) {
                phoneListener.startListen();
            }
            if(networkListener != null) {
                networkListener.startListen();
            }
        } catch (Exception e) {
            SentryReportUtil.getInstance().reportException(e);
        }
    }

    /**
     * Mirrors onResume by stopping the same three watchers; the screen watcher keeps running.
     */
    public void onPause(Activity activity) {
        isForeground = false;
        try {
            if (homeListener != null) {
                homeListener.stopListen();
            }
            if(phoneListener != null) {
                phoneListener.stopListen();
            }
            if(networkListener != null) {
                networkListener.stopListen();
            }
        } catch (Exception e) {
            SentryReportUtil.getInstance().reportException(e);
        }
    }

    /**
     * Cancels the pending network report and detaches all four watchers. Only the screen watcher
     * is stopped here; the other three rely on onPause to stop them.
     */
    public void onDestroy() {
        try {
            stopNoNetworkTimer();
            if (homeListener != null) {
                homeListener.setKeyListener(null);
                homeListener = null;
            }
            if(screenListener != null) {
                screenListener.stopListen();
                screenListener.setScreenStateListener(null);
                screenListener = null;
            }
            if(phoneListener != null) {
                phoneListener.setPhoneListener(null);
                phoneListener = null;
            }
            if(networkListener != null) {
                networkListener.setmNetworkListener(null);
                networkListener = null;
            }
        } catch (Exception e) {
            SentryReportUtil.getInstance().reportException(e);
        }
    }

    /**
     * 重新连接
     */
    public void reconnectCall() {
        if (selbemex != null) {
            selbemex.reconnectCall();
        }
    }

    /**
     * 切换摄像头
     */
    public void switchCamera() {
        // Throttle example: with lastTime 10000 and now 12500, the gap of 2500 is under 3000, so a
        // toast is shown and nothing changes. At 13000 or later the switch goes through and
        // lastTime becomes the new time.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastTime < 3000) {
            ToastUtil.showToast(R.string.rce_operation_too_frequent_try_again_later);
            return;
        }
        if (selbemex != null) {
            selbemex.switchCamera();
        }
        // The front/back flag and the timestamp change even when there is no active selbemex.
        isFrontCamera = !isFrontCamera;
        if (sdkCallListener != null) {
            sdkCallListener.onSwitchCamera(isFrontCamera);
        }
        lastTime = currentTime;
    }

    public void setVideoEnable(boolean enable) {
        if (selbemex != null) {
            // The second argument is always false for every caller of this method.
            selbemex.setVideoEnable(enable, false);
        }
    }

    public void setAudioEnable(boolean enable) {
        if (selbemex != null) {
            selbemex.setAudioEnable(enable);
        }
    }

    public void setAudioModelEnable(boolean enable) {
        if (selbemex != null) {
            selbemex.setAudioModelEnable(enable);
        }
    }
    public void switchCallTypeIncoming(CallMediaType type){
        // Only forwards to the listener; sdkCallListener must already be set, because it is used
        // without a null check.
        sdkCallListener.onSdkSwitchCallTypeIncoming(type);
    }
    public void switchAudioCallType(){
        // The new call type takes effect by reconnecting the current session; nothing happens
        // before openConference has run.
        if(selbemex != null) {
            selbemex.setCallType(SELBEMEX.CallType.recvAndSendAudioBitmap);
            selbemex.reconnectCall();
        }
    }
    public void switchVideoCallType(){
        if(selbemex != null) {
            selbemex.setCallType(SELBEMEX.CallType.video);
            selbemex.reconnectCall();
        }
    }
    /**
     * Copies the asset novideo.png to close_video.png in the app files directory, skipping the
     * copy if that file already exists. It then points the preferences at that path whether or not
     * the copy happened.
     */
    private void copyCloseVideoImageFromRaw(Context context, SELBEMEXPreferences vcprefs) {
        //取得默认图片资源
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        AssetManager am = context.getAssets();
        InputStream inputstream = null;
        try {
            inputstream = am.open("novideo.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        String newFile = context.getFilesDir().getAbsolutePath() + File.separator + "close_video.png";
        File file = new File(newFile);
        FileOutputStream fos = null;
        try {
            if (!file.exists()) {
                fos = new FileOutputStream(file);
                int len;
                // The buffer is sized from available(), but the loop still reads until -1, so a
                // short first read does not truncate the copy.
                byte[] bt = new byte[inputstream.available()];
                while ((len = inputstream.read(bt)) != -1) {
                    fos.write(bt, 0, len);
                }
                fos.flush();
                fos.close();
                inputstream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing again here covers the paths where an exception skipped the explicit closes,
            // and the existing-file path where the input stream was never closed.
            closeQuietly(fos);
            closeQuietly(inputstream);
        }
        vcprefs.setImageFilePath(newFile);
    }

    /**
     * Null is allowed, and an IOException on close is printed, not rethrown.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public SdkCallListener getSdkCallListener() {
        return sdkCallListener;
    }

    public void setSdkCallListener(SdkCallListener sdkCallListener) {
        this.sdkCallListener = sdkCallListener;
    }

    /**
     * Stored for later sessions and applied at once to the current one if it exists.
     */
    public void setSelbemexListener(SELBEMEXListener selbemexListener) {
        this.selbemexListener = selbemexListener;
        if(selbemex != null) {
            selbemex.setSELBEMEXListener(selbemexListener);
        }
    }

    public boolean isShareScreen() {
        return shareScreen;
    }

    /**
     * The flag is only stored and read back here; nothing in this class acts on it.
     */
    public void setShareScreen(boolean shareScreen) {
        this.shareScreen = shareScreen;
    }

}
