/*
 * Wraps a SELBEMEX conference session behind a lazily created singleton and reports its progress
 * to an optional SdkCallListener. init must run first with a context: it sets capture size, copies
 * a placeholder image for when the camera is off, and starts RTCManager. openConference or
 * openMeetingConference then builds a session and an audio manager and connects. initListener
 * wires screen, phone and network listeners, where a lost network starts a 30 s timer that ends in
 * a DISCONNECT report. The disconnect methods post teardown to the main thread, and the activity
 * lifecycle methods start and stop the listeners.
 */
package io.rong.callkit.zj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.selbemex.SELBEMEX;
import com.selbemex.SELBEMEXPreferences;
import com.selbemex.callbacks.CallBack;
import com.selbemex.listeners.SELBEMEXListener;
import com.selbemex.utils.SystemUtil;
import com.selbemex.utils.VCAudioManager;
import com.selbemex.utils.VCHomeListener;
import com.selbemex.utils.VCNetworkListener;
import com.selbemex.utils.VCPhoneListener;
import com.selbemex.utils.VCScreenListener;
import com.selbemex.utils.VCUtil;
import com.selbemex.webrtc.RTCManager;

import io.rong.callkit.R;
import io.rong.callkit.zj.call.CallDisconnectedReason;
import io.rong.callkit.zj.call.CallManager;
import io.rong.callkit.zj.call.CallMediaType;
import io.rong.calllib.RongCallCommon;
import io.rong.common.RLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide holder for one SELBEMEX conference, its audio manager and the device listeners. Events
 * go to sdkCallListener, which may be unset, so nearly every call checks it for null first.
 */
public class ZJSdkTool {

    private static final String TAG = "ZJSdkTool";
    /**
     * 30 * 1000L = 30000 ms, so 30 s pass between a network loss and the DISCONNECT report; the L
     * suffix makes the product a long.
     */
    private static final long NO_NETWORK_DISCONNECT_DELAY_TIME = 30 * 1000L;
    private SELBEMEX selbemex;
    private SELBEMEXPreferences vcPrefs;
    private VCAudioManager audioManager;
    /**
     * Holds the last device the audio manager reported as selected; it stays EARPIECE until a
     * manager started by an open method calls back.
     */
    private VCAudioManager.AudioDevice audioDevice = VCAudioManager.AudioDevice.EARPIECE;
    /**
     * Tracks which camera is assumed active only by flipping in switchCamera, starting from true;
     * the camera itself is never queried.
     */
    private boolean isFrontCamera = true;
    private Context context;
    /**
     * Bound to the main looper, so posted teardown and the timeout report run on the UI thread
     * whichever thread triggered them.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private VCHomeListener homeListener;
    private VCScreenListener screenListener;
    private VCPhoneListener phoneListener;
    private VCNetworkListener networkListener;
    private SdkCallListener sdkCallListener;
    private boolean isForeground;
    /**
     * Both this task and the timer below are recreated by each startNoNetworkTimer and cleared by
     * stopNoNetworkTimer, because a cancelled Timer cannot schedule again and a TimerTask can be
     * scheduled only once.
     */
    private TimerTask noNetworkToFinishTask;
    private Timer noNetworkTimer;
    /**
     * Set from outside through setShareScreen; onResume passes it on to the listener.
     */
    private boolean shareScreen;

    public static ZJSdkTool getInstance() {
        return INSTANCE.zjSdkTool;
    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so builds the ZJSdkTool, on first
     * access from getInstance, and class initialization is thread-safe.
     */
    static class INSTANCE {
        private static ZJSdkTool zjSdkTool = new ZJSdkTool();
    }

    /**
     * Must precede both open methods, since they create the audio manager from the context stored
     * here. The preferences built here get a 720 x 1280 capture size and the placeholder image
     * path.
     */
    public void init(final Context context) {
        this.context = context;
        vcPrefs = new SELBEMEXPreferences(context);
        vcPrefs.setCaptureVideoSize(720, 1280);//设置采集摄像头宽高


        //设置摄像头关闭时的图片路径
        copyCloseVideoImageFromRaw(context, vcPrefs);

        RTCManager.init(context);
        RTCManager.DEVICE_TYPE = "Android";
        RTCManager.OEM = "";
    }

    /**
     * Each call builds a new SELBEMEX and a new audio manager and stores them in the fields in place
     * of the previous ones.
     */
    public void openConference(final Activity activity, String capiKey, String croomId, String cuserId, final CallMediaType callMediaType, final SELBEMEXListener selbemexListener) {
        // The listener hears the start before the session exists, so it is notified ahead of any
        // connect callback.
        if (sdkCallListener != null) {
            sdkCallListener.onSdkStartConnect();
        }
        selbemex = new SELBEMEX(activity);
        selbemex.setApiServer("cmeeting.360teams.com");//设置服务器地址
        // The checkdup value is the MD5 of the device MAC string with the user id appended, so the
        // same device and user give the same value on every call.
        selbemex.setCheckdup(VCUtil.MD5(SystemUtil.getMac(activity)+cuserId));//设置签名
        selbemex.setHideMe(false);//设置是否隐藏自己(强制隐藏自己)
        selbemex.setClayout("1:4");//设置会议页面窗口布局

        audioManager = VCAudioManager.create(context);//获取音频状态管理器
        // The lambda keeps audioDevice in step with the manager's current choice, which
        // getAudioDevice returns.
        audioManager.start((selectedAudioDevice, availableAudioDevices) -> audioDevice = selectedAudioDevice);
        // AUDIO maps to recvAndSendAudioBitmap and VIDEO to video; any other value leaves the
        // session's default call type.
        if (callMediaType == CallMediaType.AUDIO) {
            selbemex.setCallType(SELBEMEX.CallType.recvAndSendAudioBitmap);
        } else if (callMediaType == CallMediaType.VIDEO) {
            selbemex.setCallType(SELBEMEX.CallType.video);
        }
        selbemex.setSELBEMEXListener(selbemexListener);//设置接口，回调函数在此方法中传入
        // The outcome arrives through the CallBack: success calls onSdkConnected, and failure
        // passes the library's message to onSdkConnectFail and then logs localized strings, which
        // is why activity is captured as final.
        selbemex.connect(capiKey, croomId, cuserId , new CallBack() {
            @Override
            public void success(String arg0) {
                RLog.d(TAG, "sdk连接成功");
                if (sdkCallListener != null) {
                    sdkCallListener.onSdkConnected();
                }
            }

            @Override
            public void failure(String arg0) {
                if (sdkCallListener != null) {
                    sdkCallListener.onSdkConnectFail(arg0);
                }

                RLog.e(TAG, activity.getString(R.string.call_failed) + "," + activity.getString(R.string.can_not_connect_server));
            }
        });
    }

    /**
     * Same flow as openConference, but always uses the video call type, a different window layout
     * and speakerphone as the default device; it also replaces any previous session and audio
     * manager.
     */
    public void openMeetingConference(final Activity activity, String capiKey, String croomId, String cuserId,  final SELBEMEXListener selbemexListener) {
        if (sdkCallListener != null) {
            sdkCallListener.onSdkStartConnect();
        }
        selbemex = new SELBEMEX(activity);
        selbemex.setApiServer("cmeeting.360teams.com");//设置服务器地址
        selbemex.setCheckdup(VCUtil.MD5(SystemUtil.getMac(activity)+cuserId));//设置签名
        selbemex.setHideMe(false);//设置是否隐藏自己(强制隐藏自己)
        selbemex.setClayout("1:7");//设置会议页面窗口布局

        audioManager = VCAudioManager.create(context);//获取音频状态管理器
        //设置默认音频设备
        audioManager.setDefaultAudioDevice(VCAudioManager.AudioDevice.SPEAKER_PHONE);
        audioManager.start((selectedAudioDevice, availableAudioDevices) -> audioDevice = selectedAudioDevice);
        selbemex.setCallType(SELBEMEX.CallType.video);
        selbemex.setSELBEMEXListener(selbemexListener);//设置接口，回调函数在此方法中传入
        selbemex.connect(capiKey, croomId, cuserId , new CallBack() {
            @Override
            public void success(String arg0) {
                RLog.d(TAG, "sdk连接成功");
                if (sdkCallListener != null) {
                    sdkCallListener.onSdkConnected();
                }
            }

            @Override
            public void failure(String arg0) {
                if (sdkCallListener != null) {
                    sdkCallListener.onSdkConnectFail(arg0);
                }

                RLog.e(TAG, activity.getString(R.string.call_failed) + "," + activity.getString(R.string.can_not_connect_server));
            }
        });
    }

    /**
     * Call before onResume: only the screen listener starts here, while the home, phone and
     * network listeners are started in onResume. The home listener's callbacks are empty, so key
     * presses have no effect.
     */
    public void initListener(Context context) {
        //Home键监听
        homeListener = new VCHomeListener(context);
        homeListener.setKeyListener(new VCHomeListener.KeyListener() {
            @Override
            public void home() {
            }

            @Override
            public void recent() {
            }

            @Override
            public void longHome() {
            }
        });

        //息屏监听
        screenListener = new VCScreenListener(context);
        screenListener.setScreenStateListener(new VCScreenListener.ScreenStateListener() {
            @Override
            public void onScreenOn() {
                // Screen on and off toggle the outgoing video through setVideoEnable, which does
                // nothing while no session exists.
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

        //电话监听
        phoneListener = new VCPhoneListener(context);
        phoneListener.setPhoneListener(new VCPhoneListener.MyPhoneStateListener() {
            @Override
            public void onIdle() {
                if (sdkCallListener != null) {
                    sdkCallListener.onPhoneStateChange(SdkCallListener.PhoneStateChange.IDLE);
                }
            }

            @Override
            public void onOffhook() {
                if (sdkCallListener != null) {
                    sdkCallListener.onPhoneStateChange(SdkCallListener.PhoneStateChange.OFFHOOK);
                }
            }
        });

        //网络监听
        networkListener = new VCNetworkListener(context);
        // Losing the network reports poor quality at once and starts the 30 s countdown;
        // onNetworkChange cancels it.
        networkListener.setmNetworkListener(new VCNetworkListener.NetworkListener() {
            @Override
            public void onNetworkDisconnect() {
                if (sdkCallListener != null) {
                    sdkCallListener.callQualityPoor();
                }
                startNoNetworkTimer();
            }

            @Override
            public void onNetworkChange(int networkType) {
                // The pending timeout is cancelled first, so a network that comes back within 30 s
                // never reports DISCONNECT. This relies on an open method having already set
                // selbemex.
                stopNoNetworkTimer();
                selbemex.reconnectCall();
                if (sdkCallListener != null) {
                    sdkCallListener.onNetworkChange(networkType, SdkCallListener.NetworkChange.CHANGE);
                }
            }
        });
    }

    public VCAudioManager.AudioDevice getAudioDevice() {
        return audioDevice;
    }

    /**
     * Clears any pending countdown first, so each call restarts the full delay: a loss at t = 0 s
     * and another at t = 10 s report DISCONNECT at t = 40 s. The null checks always pass after
     * that clearing.
     */
    private void startNoNetworkTimer() {
        stopNoNetworkTimer();
        if (noNetworkTimer == null) {
            noNetworkTimer = new Timer();
        }
        if (noNetworkToFinishTask == null) {
            noNetworkToFinishTask = new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the Timer's background thread; posting moves the
                    // listener call to the main thread. It passes -1 as the network type.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (sdkCallListener != null) {
                                sdkCallListener.onNetworkChange(-1, SdkCallListener.NetworkChange.DISCONNECT);
                            }
                        }
                    });
                }
            };
        }
        noNetworkTimer.schedule(noNetworkToFinishTask, NO_NETWORK_DISCONNECT_DELAY_TIME);
    }

    /**
     * Does nothing when no countdown is pending, since both fields are checked for null.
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
     * Teardown is posted to the main thread. Afterwards audioManager is null, so switchAudioDevice
     * does nothing. The selbemex field keeps its last instance.
     */
    public void disconnect() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopNoNetworkTimer();
                if (selbemex != null) {
                    selbemex.disconnect();
                }
                if (audioManager != null) {
                    audioManager.stop();
                    audioManager = null;
                }
            }
        });
    }

    /**
     * Same teardown as disconnect, except the session's disconnectAll is called instead of
     * disconnect.
     */
    public void disconnectAll() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopNoNetworkTimer();
                if (selbemex != null) {
                    selbemex.disconnectAll();
                }
                if (audioManager != null) {
                    audioManager.stop();
                    audioManager = null;
                }
            }
        });
    }

    /**
     * The listener is told on the caller's thread before teardown is posted. The direction is
     * converted by constant name, so ZJCallManager.DIRECTION and CallManager.DIRECTION must share
     * names, or valueOf throws IllegalArgumentException.
     */
    public void disconnect(CallDisconnectedReason reason, ZJCallManager.DIRECTION direction) {
        if (sdkCallListener != null) {
            sdkCallListener.onCallDisconnected(reason, CallManager.DIRECTION.valueOf(direction.name()));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopNoNetworkTimer();
                if (selbemex != null) {
                    selbemex.disconnect();
                }
                if (audioManager != null) {
                    audioManager.stop();
                    audioManager = null;
                }
            }
        });
    }


    /**
     * Ends the call as TIMEOUT with the REMOTE direction, with the same posted teardown.
     */
    public void callAcceptTimeout() {
        disconnect(CallDisconnectedReason.TIMEOUT, ZJCallManager.DIRECTION.REMOTE);
    }

    /**
     * Re-sends the share-screen flag and starts the home, phone and network listeners; the null
     * checks make it a no-op for listeners that initListener has not created.
     */
    public void onResume(Activity activity) {
        isForeground = true;
        if (sdkCallListener != null) {
            sdkCallListener.shareScreen(isShareScreen());
        }
        if (homeListener != null) {
            homeListener.startListen();
        }
        if (phoneListener != null) {
            phoneListener.startListen();
        }
        if (networkListener != null) {
            networkListener.startListen();
        }
    }

    /**
     * Only the home listener stops here; the screen, phone and network listeners keep running
     * while the activity is in the background.
     */
    public void onPause(Activity activity) {
        isForeground = false;
        if (homeListener != null) {
            homeListener.stopListen();
        }
    }

    /**
     * Cancels any pending countdown, then stops and drops the listeners; onPause already stops the
     * home listener, so here it is only dropped.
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

    /**
     * Reads the isStopShare extra, defaulting to false when absent; a null intent is ignored.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            boolean isStopShare = intent.getBooleanExtra("isStopShare", false);
        }
    }


    /**
     * Has no effect before an open method has created the audio manager.
     */
    public void switchAudioDevice(VCAudioManager.AudioDevice device) {
        if (audioManager != null) {
            audioManager.selectAudioDevice(device);
        }
    }

    public void reconnectCall() {
        if (selbemex != null) {
            selbemex.reconnectCall();
        }
    }

    /**
     * The flag flips even without a session: from the initial true, the first call reports false
     * to the listener and the second reports true.
     */
    public void switchCamera() {
        if (selbemex != null) {
            selbemex.switchCamera();//前后摄像头切换
        }
        isFrontCamera = !isFrontCamera;
        if (sdkCallListener != null) {
            sdkCallListener.onSwitchCamera(isFrontCamera);
        }
    }

    public void setVideoEnable(boolean enable) {
        if (selbemex != null) {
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

    /**
     * VIDEO maps to VIDEO and any other Rong media type to AUDIO. Unlike most methods here, it
     * calls the listener without a null check, so one must be set.
     */
    public void switchCallTypeIncoming(RongCallCommon.CallMediaType callMediaType) {
        sdkCallListener.onSdkSwitchCallTypeIncoming(callMediaType == RongCallCommon.CallMediaType.VIDEO ? CallMediaType.VIDEO : CallMediaType.AUDIO);
    }



    /**
     * reconnectCall follows setCallType, so the new type is applied through a reconnect.
     */
    public void switchAudioCallType() {
        if (selbemex != null) {
            selbemex.setCallType(SELBEMEX.CallType.recvAndSendAudioBitmap);
        }
        selbemex.reconnectCall();
    }

    /**
     * Mirror of switchAudioCallType with the video call type, again applied through reconnectCall.
     */
    public void switchVideoCallType() {
        if (selbemex != null) {
            selbemex.setCallType(SELBEMEX.CallType.video);
        }
        selbemex.reconnectCall();
    }

    /**
     * 从Asset中复制摄像头关闭时的图片到本地
     *
     * @param context 上下文
     */
    private void copyCloseVideoImageFromRaw(Context context, SELBEMEXPreferences vcPrefs) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        InputStream is = null;
        AssetManager assets = context.getAssets();
        try {
            is = assets.open("novideo.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        String filePath = context.getFilesDir().getAbsolutePath() + File.separator + "close_video.png";
        File myFile = new File(filePath);
        FileOutputStream fos = null;
        try {
            if (!myFile.exists()) {
                fos = new FileOutputStream(myFile);
                int len;
                // The buffer is sized from available(), and the loop keeps writing until read
                // returns -1.
                byte[] b = new byte[is.available()];
                while ((len = is.read(b)) != -1) {
                    fos.write(b, 0, len);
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
            // Also closes the streams when the copy throws partway; closeQuietly skips nulls, so
            // fos stays null when the file already exists.
            closeQuietly(fos);
            closeQuietly(is);
        }
        vcPrefs.setImageFilePath(filePath);
    }

    /**
     * Prints and swallows a close failure, so cleanup never throws to the caller.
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

    /**
     * May replace or clear the listener at any time; most callers read the field only when an
     * event fires.
     */
    public void setSdkCallListener(SdkCallListener sdkCallListener) {
        this.sdkCallListener = sdkCallListener;
    }

    public boolean isShareScreen() {
        return shareScreen;
    }

    public void setShareScreen(boolean shareScreen) {
        this.shareScreen = shareScreen;
    }
}
