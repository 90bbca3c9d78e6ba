/*
 * Holds one process-wide meeting helper. init fills the SELBEMEX preferences and sets up
 * RTCManager. openMeetingConference then builds a SELBEMEX instance and an audio manager for each
 * conference, and the camera, audio, layout, presentation and mute methods forward to that
 * instance. initListener creates the device listeners: the screen listener starts at once, the
 * phone and network listeners start in onResume, and onDestroy stops them all. A network loss arms
 * a 30-second countdown, and a network change cancels it and reconnects the call. Teardown is
 * posted to the main looper.
 */
package cn.rongcloud.rce.kit.ui.rtc.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.selbemex.SELBEMEX;
import com.selbemex.SELBEMEXPreferences;
import com.selbemex.callbacks.CallBack;
import com.selbemex.entities.Participant;
import com.selbemex.listeners.SELBEMEXListener;
import com.selbemex.utils.SystemUtil;
import com.selbemex.utils.VCAudioManager;
import com.selbemex.utils.VCHomeListener;
import com.selbemex.utils.VCNetworkListener;
import com.selbemex.utils.VCPhoneListener;
import com.selbemex.utils.VCScreenListener;
import com.selbemex.utils.VCUtil;
import com.selbemex.webrtc.RTCManager;

import io.rong.callkit.zj.CallDisconnectedReason;
import io.rong.callkit.zj.ZJCallManager;
import io.rong.eventbus.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Single shared holder for one meeting session: the SELBEMEX instance, audio routing, device
 * listeners and per-meeting state such as call type, share flags and meeting state.
 */
class ZJMeetingSdkTool {

    private static final String TAG = ZJMeetingSdkTool.class.getSimpleName();
    private Context context;

    private SELBEMEX selbemex;
    private VCAudioManager audioManager;
    /**
     * Starts as EARPIECE and changes only when the audio manager's callback reports a selection,
     * so getAudioDevice returns this default until a conference has been opened.
     */
    private VCAudioManager.AudioDevice audioDevice = VCAudioManager.AudioDevice.EARPIECE;
    private VCHomeListener homeListener;
    private VCScreenListener screenListener;
    private VCPhoneListener phoneListener;
    private VCNetworkListener networkListener;
    private boolean isForeground;
    private SELBEMEXListener selbemexListener;
    private SELBEMEXPreferences vcPrefs;

    /**
     * Bound to the main looper, so every Runnable posted by the disconnect methods runs on the UI
     * thread whatever thread calls them.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The timer and task are non-null only while a no-network countdown is pending;
     * stopNoNetworkTimer clears both so the next start builds fresh ones.
     */
    private Timer noNetworkTimer;
    private TimerTask noNetworkToFinishTask;

    /**
     * Only switchCamera toggles this local flag; it is never read back from the SDK.
     */
    private boolean isFrontCamera = true;//是否是前置摄像头
    /**
     * Milliseconds, so 30 * 1000 gives a 30-second wait after the network drops.
     */
    private static final long NO_NETWORK_DISCONNECT_DELAY_TIME = 30 * 1000;

    /**
     * Null until openMeetingConference runs. setVideoEnable may later change it from
     * recvAndSendAudioBitmap to video.
     */
    private SELBEMEX.CallType currentCallType;

    private boolean isMeShareScreen;//是否自己在分享屏幕 true----屏幕科目辅流
    private boolean isOtherShareScreen;//是否其他人在分享屏幕 true----屏幕科目辅流
    /**
     * Changed only through setMeetingState; this class never moves it on its own.
     */
    private MeetingState meetingState = MeetingState.IDLE; // 通话的状态


    /**
     * The nested holder's static field is created when getInstance first touches the class, and
     * Java class initialisation runs once, so every caller gets the same object.
     */
    static class INSTANCE {
        private static ZJMeetingSdkTool zjMeetingSdkTool = new ZJMeetingSdkTool();
    }

    public static ZJMeetingSdkTool getInstance() {
        return INSTANCE.zjMeetingSdkTool;
    }

    /**
     * Must run before openMeetingConference, which uses the stored context to create the audio
     * manager and relies on these preferences and RTCManager being ready.
     */
    public void init(Context context) {
        this.context = context;
        // 设置参数
        vcPrefs = new SELBEMEXPreferences(context);
        // 视频分辨率
        vcPrefs.setCaptureVideoSize(720, 1280);
        //屏幕分辨率
        vcPrefs.setCapturePresentationVideoSize(720, 1280);
        //设置码率
        vcPrefs.setBandwidth(1024);
        // Runs before RTCManager.init, so the preferences already hold the placeholder image path
        // when the RTC layer starts.
        copyCloseVideoImageFromRaw(context, vcPrefs);
        //初始化 RTCManager
        RTCManager.init(context);
        // 设置拓展参数
        RTCManager.DEVICE_TYPE = "Android";
        RTCManager.OEM = "";
    }

    /**
     * Also creates and starts a new VCAudioManager on each call. The stored SELBEMEXListener is
     * attached before connect, so callbacks raised while connecting reach it.
     */
    public void openMeetingConference(Activity activity, String number, String confpassword, String displayname, SELBEMEX.CallType calltype, CallBack callBack) {
        // Every call builds a new SELBEMEX bound to this activity and replaces the reference used by
        // every other method.
        selbemex = new SELBEMEX(activity);
        selbemex.setApiServer("cmeeting.360teams.com"); // 如果用自己的服务器或apikey请更改cmeeting.360teams.com
        // The value is the MD5 of the device MAC joined with the display name, so the same device
        // and name always give the same value.
        selbemex.setCheckdup(VCUtil.MD5(SystemUtil.getMac(activity) + displayname)); // 为替换uid，必须，可根据实际情况进行设置。保证同一设备重新进入会议室时Participants不重复。
        selbemex.setHideMe(false); // 观察者模式下设置成true，主讲人设置成false。Only available when joining conference. int
        selbemex.setClayout("1:15");
        selbemex.setRotation(Configuration.ORIENTATION_PORTRAIT); // 设置该参数可使横屏与竖屏选择人数不同。Orientation of conference. int Configuration.ORIENTATION_PORTRAIT or Configuration.ORIENTATION_LANDSCAPE

        // 开启扬声器。Audio for calls can be routed to either the loudspeaker or the headset by default, which automatically selects between headphones and earpiece.If headset isn't connected audio is routed to loudspeaker.
        audioManager = VCAudioManager.create(context);
        audioManager.start(new VCAudioManager.AudioManagerEvents() {
            //工具将会根据设备状态自动决策使用哪个声音设备(依赖于是否有有线手柄/蓝牙耳机连接状态)
            @Override
            public void onAudioDeviceChanged(VCAudioManager.AudioDevice selectedAudioDevice, Set<VCAudioManager.AudioDevice> availableAudioDevices) {
                // Keeps the last device the manager chose; getAudioDevice returns it.
                audioDevice = selectedAudioDevice;
            }
        });

        // Recorded before the SDK is told, so setVideoEnable can later tell whether the session
        // was opened as recvAndSendAudioBitmap.
        currentCallType = calltype;
        // 设置通话类型Video 视频+音频，recvAndSendVoice 音频，recvOnlyVideo 观察者
        selbemex.setCallType(calltype);
        // 设置 SELBEMEXListener 用于SDK回调
        selbemex.setSELBEMEXListener(selbemexListener);
        // 连接会议室
        selbemex.connect(number, confpassword, displayname, callBack);
    }

    /**
     * Must run before onResume, because onResume starts the phone and network listeners only when
     * they already exist here.
     */
    public void initListener(Context context) {
        // Home键监听
        homeListener = new VCHomeListener(context);
        homeListener.setKeyListener(new VCHomeListener.KeyListener() {
            @Override
            public void home() {
            }

            @Override
            public void longHome() {

            }

            @Override
            public void recent() {

            }
        });

        // 屏幕监听
        screenListener = new VCScreenListener(context);
        screenListener.setScreenStateListener(new VCScreenListener.ScreenStateListener() {
            @Override
            public void onScreenOn() {
            }

            @Override
            public void onScreenOff() {
            }

            @Override
            public void onUserPresent() {
            }
        });
        screenListener.startListen();

        // 手机状态监听
        phoneListener = new VCPhoneListener(context);
        phoneListener.setPhoneListener(new VCPhoneListener.MyPhoneStateListener() {
            @Override
            public void onIdle() {
            }

            @Override
            public void onOffhook() {
            }
        });

        networkListener = new VCNetworkListener(context);
        networkListener.setmNetworkListener(new VCNetworkListener.NetworkListener() {
            @Override
            public void onNetworkDisconnect() {
                // Repeated disconnect events do not stack countdowns, because startNoNetworkTimer
                // returns early while a task is pending.
                startNoNetworkTimer();
            }

            //网络状态改变则进行接口调用重连(可能在ip不变时导致媒体连接彻底断开)Ip change, the media connection may be completely disconnected when the ip is not changed
            @Override
            public void onNetworkChange(int type) {
                // The pending countdown is cancelled before reconnecting. selbemex is used without a
                // null check, so it must already exist from openMeetingConference.
                stopNoNetworkTimer();
                selbemex.reconnectCall();
            }
        });
    }

    public VCAudioManager.AudioDevice getAudioDevice() {
        return audioDevice;
    }

    /**
     * At most one countdown runs at a time. The timer is created lazily, and the task is scheduled
     * once, 30 seconds out.
     */
    private void startNoNetworkTimer() {
        if (noNetworkToFinishTask != null) {
            return;
        }
        if (noNetworkTimer == null) {
            noNetworkTimer = new Timer();
        }

        if (noNetworkToFinishTask == null) {
            noNetworkToFinishTask = new TimerTask() {
                @Override
                public void run() {
                }
            };
        }

        // A TimerTask cannot be scheduled twice, which is why stopNoNetworkTimer discards the task
        // instead of keeping it.
        noNetworkTimer.schedule(noNetworkToFinishTask, NO_NETWORK_DISCONNECT_DELAY_TIME);
    }

    /**
     * Does nothing when no countdown is pending, since both fields are null-checked. A cancelled
     * Timer cannot take new tasks, so it is dropped and rebuilt on the next start.
     */
    private void stopNoNetworkTimer() {
        if (noNetworkToFinishTask != null) {
            noNetworkToFinishTask.cancel();
            noNetworkToFinishTask = null;
        }
        if (noNetworkTimer != null) {
            noNetworkTimer.cancel();
            noNetworkTimer = null;
        }
    }

    /**
     * Posted to the main looper, so teardown runs on the main thread whatever thread calls. selbemex
     * keeps its reference, and the audio manager is stopped and cleared.
     */
    public void disconnect() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (selbemex != null) {
                    selbemex.disconnect();
                }

                if(audioManager != null) {
                    audioManager.stop();
                    audioManager = null;
                }
            }
        });

    }

    /**
     * Same posted teardown as disconnect(), except it calls the SDK's disconnectAll. Afterwards
     * switchAudioDevice does nothing until a new conference is opened.
     */
    public void disconnectAll() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (selbemex != null) {
                    selbemex.disconnectAll();
                }

                if(audioManager != null) {
                    audioManager.stop();
                    audioManager = null;
                }
            }
        });

    }

    /**
     * Posts the same teardown as disconnect() on the main looper.
     */
    public void disconnect(CallDisconnectedReason reason, ZJCallManager.DIRECTION direction) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (selbemex != null) {
                    selbemex.disconnect();
                }

                if(audioManager != null) {
                    audioManager.stop();
                    audioManager = null;
                }
            }
        });

    }

    /**
     * Starts the phone and network listeners again on each resume, provided initListener created
     * them.
     */
    public void onResume(Activity activity) {
        isForeground = true;
        if (phoneListener != null) {
            phoneListener.startListen();
        }
        if (networkListener != null) {
            networkListener.startListen();
        }
    }

    public void onPause(Activity activity) {
        isForeground = false;
    }

    /**
     * The countdown is cancelled first, so no pending task outlives the listeners. The home
     * listener is only dropped, because it was never started here.
     */
    public void onDestroy() {
        stopNoNetworkTimer();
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
     * Ignored when no audio manager exists, either before opening or after a disconnect.
     * getAudioDevice is not updated here; it changes only when the manager's callback reports.
     */
    public void switchAudioDevice(VCAudioManager.AudioDevice audioDevice) {
        if (audioManager != null) {
            audioManager.selectAudioDevice(audioDevice);
        }
    }

    public void reconnectCall() {
        if (selbemex != null) {
            selbemex.reconnectCall();
        }
    }

    /**
     * 摄像头切换
     *
     * @return false:后置摄像头，true:前置摄像头
     */
    public boolean switchCamera() {
        if (selbemex != null) {
            selbemex.switchCamera();
        }
        isFrontCamera = !isFrontCamera;
        return isFrontCamera;
    }

    public void setVideoEnable(boolean enable) {
        if (selbemex != null) {

            // Only enabling video changes the call type here. Disabling in recvAndSendAudioBitmap
            // mode leaves the type as it is.
            if (currentCallType == SELBEMEX.CallType.recvAndSendAudioBitmap) {//如果是recvAndSendAudioBitmap 要更换通话类型full Duplex 双向可以视频
                if (enable) {
                    selbemex.setCallType(SELBEMEX.CallType.video);
                    //这里要reconnectCall 因为session已经是recvAndSendAudioBitmap, 所以如果开启camera会无视频,
                    // 重连后就是上面开启的full Duplex call type
                    reconnectCall();
                    // With the type now video, later calls take the else branch.
                    currentCallType = SELBEMEX.CallType.video;
                    // Carries true here, since this branch runs only when enabling.
                    EventBus.getDefault().post(new MeetingEvent.CameraEnableEvent(enable));
                }
            } else {
                selbemex.setVideoEnable(enable, true);
            }

            selbemex.setVideoEnable(enable, true);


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

    /**
     * Returns null when no conference has been opened, so callers must handle null.
     */
    public Map<String, Participant> getParticipants() {
        if (selbemex != null) {
            return selbemex.getParticipants();
        } else {
            return null;
        }
    }

    /**
     * These calls use selbemex without a null check, so openMeetingConference must have run first.
     */
    public void sendPresentationScreen() {
        selbemex.sendPresentationScreen();
    }

    public void stopPresentation() {
        selbemex.stopPresentation();
    }

    public void updateClayout(String layout) {
        selbemex.updateClayout(layout);
    }

    /**
     * Forwards the layout and user list, with the SDK's three boolean arguments fixed to true.
     */
    public void overrideClayout(String layout, List<String> users) {
        selbemex.overrideClayout(true, layout, users, true, true);
    }

    /**
     * This and the two per-participant setters below are ignored when no session exists.
     */
    public void setMuteAllGuests(boolean enable) {
        if (selbemex != null) {
            selbemex.setMuteAllGuests(enable);
        }
    }

    public void setParticipantMute(String pid, boolean enable) {
        if (selbemex != null) {
            selbemex.setParticipantMute(pid, enable);
        }
    }

    public void setParticipantVideoMute(String pid, boolean enable) {
        if (selbemex != null) {
            selbemex.setParticipantVideoMute(pid, enable);
        }
    }

    /**
     * Copies the bundled novideo.png asset into the app files directory as close_video.png, but
     * only when that file is absent, so later inits reuse the earlier copy.
     */
    private void copyCloseVideoImageFromRaw(Context context, SELBEMEXPreferences vcPrefs) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        InputStream is = null;
        AssetManager am = context.getAssets();
        try {
            is = am.open("novideo.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        String filepath = context.getFilesDir().getAbsolutePath() + File.separator + "close_video.png";
        File file = new File(filepath);
        try {
            if (!file.exists()) {
                FileOutputStream fos = new FileOutputStream(file);
                // The buffer is sized from available(), and the loop writes each chunk until read
                // returns -1, so the whole asset is copied even if it arrives in pieces.
                byte[] buffer = new byte[is.available()];
                int lenght = 0;
                while ((lenght = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, lenght);
                }
                fos.flush();
                fos.close();
                is.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The preferences get this path whether or not a copy ran in this call, since an existing
        // file is reused.
        vcPrefs.setImageFilePath(filepath);

    }

    /**
     * Both share flags are set only by callers through the setters below; the SDK callbacks here
     * do not touch them.
     */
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

    public void setMeetingState(MeetingState state) {
        this.meetingState = state;
    }

    /**
     * Stored for the next openMeetingConference and applied at once to a live session, so it can
     * be set before or after opening.
     */
    public void setSelbemexListener(SELBEMEXListener selbemexListener) {
        this.selbemexListener = selbemexListener;
        if (selbemex != null) {
            selbemex.setSELBEMEXListener(selbemexListener);
        }
    }

    /**
     * Null before the first openMeetingConference.
     */
    public SELBEMEX.CallType getCurrentCallType() {
        return currentCallType;
    }
}
