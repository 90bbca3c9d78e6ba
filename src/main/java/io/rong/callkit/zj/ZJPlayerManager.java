/*
 * Routes call audio between speaker, earpiece, wired headset and Bluetooth SCO, plays the looping
 * incoming ring or the one-shot hang-up tone, and drives the ring vibration, all through one
 * lazily created singleton. init stores the context and registers the headset receiver, and
 * initAudioManager then takes the system AudioManager, snapshots its mode and speakerphone flag,
 * requests focus and applies the first routing through handleHeadset. Headset changes reach
 * headsetStateChanged, which picks a mode from the CallManager state and the call media type and
 * posts a HeadSetChangedEvent on EventBus. The volume and routing methods need initAudioManager to
 * have run, since they read audioManager.
 */
package io.rong.callkit.zj;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.util.log.SLog;

import io.rong.callkit.R;
import io.rong.callkit.util.BluetoothUtil;
import io.rong.callkit.util.HeadSetStateListener;
import io.rong.callkit.util.HeadsetInfo;
import io.rong.callkit.util.HeadsetPlugReceiver;
import io.rong.callkit.zj.call.CallDataManager;
import io.rong.callkit.zj.call.CallManager;
import io.rong.callkit.zj.call.CallMediaType;
import io.rong.callkit.zj.meeting.MeetingManager;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class ZJPlayerManager {
    private static final String TAG = "Teams-VideoMeeting";

    /**
     * These values are what currentMode holds; each changeTo method writes its own value before
     * touching the AudioManager.
     */
    public static final int MODE_SPEAKER = 0;  //扬声器
    public static final int MODE_HEADSET = 1;   //有线耳机
    public static final int MODE_EARPIECE = 2;  //听筒
    public static final int MODE_NONE = 3;    //无声音
    public static final int MODE_BLUETOOTH = 4;   //蓝牙

    private boolean mIsInComing;   //0拨打，1接听  是否是接听
    /**
     * Read back in headsetStateChanged during a conference to re-apply the last speaker or
     * earpiece choice when a headset goes away.
     */
    private int currentMode = MODE_SPEAKER;
    private HeadSetStateListener headSetStateListener;
    private HeadsetPlugReceiver headsetPlugReceiver;
    /**
     * All three names point at the same system AudioManager once set; the two save fields only
     * mark that a snapshot was taken, while the values themselves live in the fields below.
     */
    private AudioManager saveAudioManager,saveAudioManagerInCall,audioManager;
    /**
     * savedMode and savedSpeakerOn are taken once in saveAudioManager and restored by
     * resetAudioMode; the InCall pair is refreshed after every speaker, earpiece or none switch
     * and restored when a headset is removed.
     */
    private int savedMode, savedModeInCall;
    private boolean savedSpeakerOn, savedSpeakerOnInCall;
    private MediaPlayer mMediaPlayer;

    private Vibrator mVibrator;


    private AudioFocusRequest audioFocusRequest;

    private Context context;

    /**
     * Holder class: the JVM builds the instance the first time getInstance touches it, so creation
     * is lazy and happens once under class-initialisation locking.
     */
    static class INSTANCE {
        private static ZJPlayerManager playerManager = new ZJPlayerManager();
    }

    /**
     * The boolean is not read here; the method does the same as init(Context).
     */
    public void init(Context context, boolean isReceivedInitiative) {
        this.context = context;
        // Calling init again does not register a second receiver, because registration checks
        // whether one already exists.
        registHeadsetPlugReceiver();
    }

    public static ZJPlayerManager getInstance() {
        return INSTANCE.playerManager;
    }

    public void init(Context context) {
        this.context = context;
        registHeadsetPlugReceiver();
    }

    public void initAudioManager() {
        // context must already be set by one of the init methods, otherwise this throws.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The snapshot has to come before any routing change so that resetAudioMode restores the
        // device state from before the call.
        saveAudioManager();
        registerAudioFocusChanged();

        //修复部分手机通知铃声过大的问题
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);

        // Applies the initial route; nothing changes unless a call or meeting is active.
        handleHeadset();
    }

    /**
     * 注册音频焦点监听
     */
    private void registerAudioFocusChanged() {
        // AudioFocusRequest exists only from API 26, so older devices request no focus and
        // unregisterAudioFocusChanged is a no-op there too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
            builder.setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Focus changes are only logged; losing focus does not alter routing or
                    // playback.
                    SLog.d(TAG, "ZJPlayerManager", "focusChange===" + focusChange);
                }
            });
            // The request object is kept because abandoning focus needs the same instance.
            audioFocusRequest = builder.build();
            if (audioManager != null) {
                audioManager.requestAudioFocus(audioFocusRequest);
            }
        }
    }

    /**
     * 取消音频焦点监听
     */
    private void unregisterAudioFocusChanged() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioManager != null && audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            }
        }
    }

    public int getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(int currentMode) {
        this.currentMode = currentMode;
    }

    /**
     * Only acts during a call or meeting. The in-call state is not saved here, so a later unplug
     * restores the last speaker, earpiece or none state instead.
     */
    public void changeToBlueToothMode() {
        if (null == audioManager) {
            return;
        }
        if (!isInCall()) {
            return;
        }
        currentMode = MODE_BLUETOOTH;
        // Communication mode is set before SCO is started so the Bluetooth link carries voice
        // audio.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        audioManager.setSpeakerphoneOn(false);
    }

    /**
     * Restores the pre-call snapshot, undoes the music mute from initAudioManager and gives up
     * audio focus; the in-call snapshot is left as it is.
     */
    public void resetAudioMode() {
        if (audioManager != null) {
            if (saveAudioManager != null) {
                audioManager.setMode(savedMode);
                audioManager.setSpeakerphoneOn(savedSpeakerOn);
            }

            //修复部分手机通知铃声过大的问题
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);

            unregisterAudioFocusChanged();
        }
    }

    /**
     * Used when a headset is unplugged: restores the mode and speakerphone flag recorded by the
     * last speaker, earpiece or none switch.
     */
    public void resetAudioModeInCall() {
        if (audioManager != null) {
            //静音会话结束后，音频输出依然是听筒
            if (saveAudioManagerInCall != null) {
                audioManager.setMode(savedModeInCall);
                audioManager.setSpeakerphoneOn(savedSpeakerOnInCall);
            }

        }
    }

    /**
     * Only mutes the music stream and keeps the current audio mode; currentMode is set even when
     * no AudioManager exists yet.
     */
    public void changeToNoneMode() {
        currentMode = MODE_NONE;
        if (audioManager != null) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            saveAudioManagerInCall = audioManager;
            saveInCallState();
        }
    }

    /**
     * Unlike the other switches this does not check for an active call, so it also works before a
     * call starts; it uses normal mode and shuts down any SCO link.
     */
    public void changeToSpeakerMode() {
        if (null == audioManager) {
            return;
        }
        currentMode = MODE_SPEAKER;
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(true);
        saveAudioManagerInCall = audioManager;
        // The state is read after the switch, so a later unplug returns to speaker output.
        saveInCallState();
    }

    /**
     * No in-call snapshot is taken, so unplugging the wired headset returns to whatever the last
     * speaker or earpiece switch recorded.
     */
    public void changeToHeadsetMode() {
        if (null == audioManager) {
            return;
        }
        if (!isInCall()) {
            return;
        }
        currentMode = MODE_HEADSET;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
    }

    public void changeToEarpieceMode() {
        if (null == audioManager) {
            return;
        }
        if (!isInCall()) {
            return;
        }

        currentMode = MODE_EARPIECE;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
        saveAudioManagerInCall = audioManager;
        saveInCallState();
    }

    /**
     * Reads the live AudioManager values, so it must be called after the new mode has been
     * applied.
     */
    private void saveInCallState() {
        savedModeInCall = audioManager.getMode();
        savedSpeakerOnInCall = audioManager.isSpeakerphoneOn();
    }

    /**
     * ADJUST_SAME with FLAG_SHOW_UI just shows the volume panel without changing the level, and
     * only while the voice-call stream is unmuted and below its maximum.
     */
    public void setSuggestedVolume() {
        if (!audioManager.isStreamMute(AudioManager.STREAM_VOICE_CALL) && audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) < audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)) {
            audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_SAME, AudioManager.STREAM_SYSTEM, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * A muted stream reports 0 even if its stored index is higher.
     */
    public int getCurrentVolume() {
        if (audioManager.isStreamMute(AudioManager.STREAM_VOICE_CALL)) {
            return 0;
        } else {
            return audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        }
    }

    /**
     * The bound check keeps a raise at the maximum from doing anything; each step is one platform
     * volume step.
     */
    public void raiseVolume() {
        if (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) < audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        }
    }

    public void lowerVolume() {
        if (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) > 0) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }
    }

    public void raiseVolume(Context context) {
        setVolume(context, true);
    }

    public void lowerVolume(Context context) {
        setVolume(context, false);
    }

    /**
     * Example: at volume 5 with a maximum of 7, raising sets 6; at 7, raising gives 8, which is
     * out of range, so nothing happens; at 0, lowering gives -1 and is skipped. Silent ringer mode
     * suppresses every change.
     */
    private void setVolume(Context context, boolean upVolume) {
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        if (upVolume) {
            currentVolume++;
        } else {
            currentVolume--;
        }
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        if (currentVolume >= 0 && currentVolume <= maxVolume) {
            //判断当前是否是静音模式
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVolume, AudioManager.FLAG_SHOW_UI);
                SLog.d(TAG, "ZJPlayerManager", String.format("%s->volume:%d,maxVolume:%d", upVolume ? "upVolume" : "downVolume", currentVolume, maxVolume));
            }
        }
    }

    /**
     * True for an incoming, outgoing or connected call, or a meeting; most routing switches and
     * headsetStateChanged do nothing when this is false.
     */
    private boolean isInCall() {
        return CallManager.getInstance().getCallstate() == CallManager.CallState.INCOMING ||
                CallManager.getInstance().getCallstate() == CallManager.CallState.OUTGOING ||
                CallManager.getInstance().getCallstate() == CallManager.CallState.CONNECT ||
                CallManager.getInstance().isMeeting();
    }

    /**
     * Bluetooth A2DP is checked first, so it wins when both a Bluetooth and a wired headset are
     * connected; a null info means no headset.
     */
    public void handleHeadset() {
        if (BluetoothUtil.hasBluetoothA2dpConnected(context)) {
            HeadsetInfo headsetInfo = new HeadsetInfo(true, HeadsetInfo.HeadsetType.BluetoothA2dp);
            headsetStateChanged(headsetInfo);
        } else if (BluetoothUtil.isWiredHeadsetOn(context)) {
            HeadsetInfo headsetInfo = new HeadsetInfo(true, HeadsetInfo.HeadsetType.WiredHeadset);
            headsetStateChanged(headsetInfo);
        } else {
            headsetStateChanged(null);
        }
    }

    public void handleHeadset(HeadsetInfo info) {
        headsetStateChanged(info);
    }

    /**
     * 耳机状态监听
     */
    private void headsetStateChanged(HeadsetInfo headsetInfo) {
        // Outside a call or meeting the change is dropped and no event is posted.
        if (!isInCall()) {
            return;
        }
        // A null info means no headset: an incoming call rings on the speaker, an audio call uses
        // the earpiece and a video call uses the speaker.
        if (headsetInfo == null) {
            if (CallManager.getInstance().getCallstate() != CallManager.CallState.IDLE) {
                if (CallManager.getInstance().getCallstate() == CallManager.CallState.INCOMING) {
                    changeToSpeakerMode(); //来电状态下，音频外放播放来电铃声
                } else {
                    // Media types other than audio and video leave the route unchanged.
                    if (CallDataManager.getInstance().getCallStartInfo().getCallMediaType() == CallMediaType.AUDIO) {
                        changeToEarpieceMode();  //语音通话听筒模式
                    } else if (CallDataManager.getInstance().getCallStartInfo().getCallMediaType() == CallMediaType.VIDEO) {
                        changeToSpeakerMode();     //视频通话扬声器模式
                    }
                }
            } else if (MeetingManager.getInstance().isInConference()) {
                // In a conference with an idle call state, the last speaker or earpiece choice is
                // re-applied; a current mode of headset or Bluetooth leaves routing untouched.
                if (CallManager.getInstance().getCallstate() == CallManager.CallState.INCOMING) {
                    changeToSpeakerMode();
                } else if (getInstance().getCurrentMode() == MODE_SPEAKER) {
                    changeToSpeakerMode();
                } else if (getInstance().getCurrentMode() == MODE_EARPIECE) {
                    changeToEarpieceMode();
                }
            }
            // Posting null lets listeners clear any shown headset device.
            EventBus.getDefault().post(new AudioDeviceEvent.HeadSetChangedEvent(null));
            return;
        }
        boolean isInsert = headsetInfo.isInsert();
        HeadsetInfo.HeadsetType type = headsetInfo.getType();
        SLog.d(TAG, "ZJPlayer", type.name());
        // On insertion, Bluetooth A2DP moves audio to SCO and a wired headset turns the speaker
        // off; any other type changes nothing, but the event is still posted.
        if (isInsert) {
            if (type == HeadsetInfo.HeadsetType.BluetoothA2dp) {
                changeToBlueToothMode();
            } else if (type == HeadsetInfo.HeadsetType.WiredHeadset) {
                changeToHeadsetMode();
            }
        } else {
            // Removing a wired headset while Bluetooth is still connected returns early, so no
            // event is posted and the route stays as it is.
            if (headsetInfo.getType() == HeadsetInfo.HeadsetType.WiredHeadset && BluetoothUtil.hasBluetoothA2dpConnected(context)) {
                //如果拔出的有线耳机，但是有蓝牙耳机链接状态就不做处理
                return;
            } else {
                //拔出耳机，回到原来的情况
                resetAudioModeInCall();
            }
        }
        EventBus.getDefault().post(new AudioDeviceEvent.HeadSetChangedEvent(headsetInfo));
    }

    //注册蓝牙耳机状态监听
    public void registHeadsetPlugReceiver() {
        // When BluetoothUtil reports no Bluetooth support, no receiver is registered at all, so
        // wired plug events are not received either.
        if (BluetoothUtil.isSupportBluetooth() && null == headsetPlugReceiver) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            headsetPlugReceiver = new HeadsetPlugReceiver();
            // On API 33 and above the export flag is passed explicitly as not exported;
            // registration uses the application context so it outlives the caller's context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.getApplicationContext().registerReceiver(headsetPlugReceiver,filter,Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.getApplicationContext().registerReceiver(headsetPlugReceiver, filter);
            }
        }
    }

    //取消蓝牙耳机状态监听
    public synchronized void unRegisterHeadsetplugReceiver() {
        if (headsetPlugReceiver != null) {
            // Unregisters from the application object, matching the registration on the
            // application context; clearing the field allows a later re-registration.
            BaseApplication.application.unregisterReceiver(headsetPlugReceiver);
            headsetPlugReceiver = null;
        }
    }

    /**
     * is_incoming  true 播放来电铃声（循环），false 播放挂断提示音
     */
    public void startInComingOrHangUpRinging(boolean is_incoming) {
        // initMp first creates or resets the player. The data source and attributes are then set,
        // and prepareAsync returns at once, with playback starting in the onPrepared listener. On
        // an I/O or state error the player is released and cleared, so the next call builds a new
        // one.
        int resourceId = -1;
        try {
            resourceId = R.raw.voip_call;
            mIsInComing = is_incoming;  //0拨打，1接听
            initMp(is_incoming);
            if (!is_incoming) {
                resourceId = R.raw.voip_hang_up;
            }
            AssetFileDescriptor assetFD = this.context.getResources().openRawResourceFd(resourceId);
            try {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setDataSource(assetFD.getFileDescriptor(),
                            assetFD.getStartOffset(), assetFD.getLength());
                }
            } finally {
                // The descriptor can be closed once setDataSource returns; the finally closes it
                // even if that call throws.
                assetFD.close();
            }
            // Attributes have to be set before preparing the player, or they do not apply to this
            // playback.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            if (mMediaPlayer != null) {
                mMediaPlayer.setAudioAttributes(audioAttributes);
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.prepareAsync();
            }
        } catch (IOException | IllegalStateException e) {
            SLog.e(TAG, "ZJPlayerManager", e.getMessage());
            if (null != mMediaPlayer) {
                try {
                    mMediaPlayer.release();
                } catch (Exception exception) {
                }
                mMediaPlayer = null;
            }
        }
    }

    /**
     * reset brings a used player back to Idle, where setDataSource is legal again; if reset
     * throws, the player is replaced. The listener is installed on each call because it captures
     * is_incoming.
     */
    private void initMp(boolean is_incoming) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        } else {
            //从终态重置到Idle态
            try {
                mMediaPlayer.reset();
            } catch (IllegalStateException e) {
                try {
                    mMediaPlayer.release();
                } catch (Exception exception) {
                }
                mMediaPlayer = new MediaPlayer();
            }
        }
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (mediaPlayer != null) {
                    try {
                        // The incoming ring loops until stopRinging; the hang-up tone plays once.
                        if (is_incoming) {
                            mediaPlayer.setLooping(true);
                        } else {
                            mediaPlayer.setLooping(false);
                        }
                        mediaPlayer.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 启动震动
     */
    public void startVibrator() {
        // A new pattern first cancels any running one, and the service is fetched only when no
        // vibrator is held.
        if (null == mVibrator) {
            mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        } else if (null != mVibrator) {
            mVibrator.cancel();
        }
        if (CallManager.getInstance().getCallstate() != CallManager.CallState.IDLE) {
            // Wait 500 ms, vibrate 1000 ms; repeat index 0 loops the whole pattern until cancel is
            // called.
            long[] pattern = {500, 1000};
            if (null != mVibrator && mVibrator.hasVibrator()) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                mVibrator.vibrate(pattern, 0, audioAttributes);
            }
        }
    }

    /**
     * Clearing the field makes the next startVibrator fetch the service again.
     */
    public void stopVibrator() {
        if (null != mVibrator) {
            mVibrator.cancel();
            mVibrator = null;
        }

    }

    public void stopRingingAndVibrator() {
        stopVibrator();
        stopRinging();
    }

    /**
     * The player is stopped and reset to Idle rather than released, so the next ring reuses it;
     * any exception is ignored.
     */
    public void stopRinging() {
        try {
            if (null != mMediaPlayer && mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            if (null != mMediaPlayer) {
                mMediaPlayer.reset();
            }
            if (null != mMediaPlayer && mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resets the player, then plays the one-shot hang-up tone; if reset throws, the player is
     * cleared and initMp creates a fresh one.
     */
    public void hangUpStopRinging() {
        try {
            if (null != mMediaPlayer) {
                //从终态重置到Idle态
                try {
                    mMediaPlayer.reset();
                } catch (IllegalStateException e) {
                    try {
                        mMediaPlayer.release();
                    } catch (Exception exception) {
                    }
                    mMediaPlayer = null;
                }
            }
            startInComingOrHangUpRinging(false);
        } catch (Exception e) {
        }
    }

    /**
     * 保存AudioManager的状态，供重置时用
     */
    public void saveAudioManager() {
        // Reads audioManager, so it must run after initAudioManager assigns it; otherwise nothing
        // is saved. Both snapshots start with the same values.
        saveAudioManager = getAudioManager();
        saveAudioManagerInCall = saveAudioManager;
        if (saveAudioManager != null) {
            savedMode = savedModeInCall = saveAudioManager.getMode();
            savedSpeakerOn = savedSpeakerOnInCall = saveAudioManager.isSpeakerphoneOn();
        }
    }

    public HeadSetStateListener getHeadSetStateListener() {
        return headSetStateListener;
    }

    public void setHeadSetStateListener(HeadSetStateListener headSetStateListener) {
        this.headSetStateListener = headSetStateListener;
    }

    public AudioManager getAudioManager() {
        return audioManager;
    }
}
