package com.selbemex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Routes call audio to one device: a wired headset or a Bluetooth headset when one is connected,
 * otherwise the chosen device (earpiece or loudspeaker). Runs between start and stop; the audio
 * mode and loudspeaker state from before start are restored by stop.
 */
public class VCAudioManager {

    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE
    }

    /**
     * Told about the selected device and the available ones after every change.
     */
    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    public static VCAudioManager create(Context context) {
        return new VCAudioManager(context);
    }

    private final Context context;
    private final AudioManager audioManager;
    private AudioManagerEvents events;
    private boolean running;
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedSpeakerphoneOn;
    private AudioDevice defaultAudioDevice;
    private AudioDevice userSelectedAudioDevice = AudioDevice.NONE;
    private AudioDevice selectedAudioDevice = AudioDevice.NONE;
    private Set<AudioDevice> audioDevices = new HashSet<>();

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAudioDeviceState();
        }
    };

    private VCAudioManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        defaultAudioDevice = hasEarpiece() ? AudioDevice.EARPIECE : AudioDevice.SPEAKER_PHONE;
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        if (running) {
            return;
        }
        running = true;
        events = audioManagerEvents;
        savedAudioMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        context.registerReceiver(headsetReceiver, filter);
        userSelectedAudioDevice = AudioDevice.NONE;
        selectedAudioDevice = AudioDevice.NONE;
        audioDevices.clear();
        updateAudioDeviceState();
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        try {
            context.unregisterReceiver(headsetReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        if (selectedAudioDevice == AudioDevice.BLUETOOTH) {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMode(savedAudioMode);
        events = null;
    }

    /**
     * The device used when no headset is connected and the user chose none; the earpiece needs a
     * device that has one.
     */
    public void setDefaultAudioDevice(AudioDevice device) {
        if (device == AudioDevice.EARPIECE && !hasEarpiece()) {
            device = AudioDevice.SPEAKER_PHONE;
        }
        if (device == AudioDevice.EARPIECE || device == AudioDevice.SPEAKER_PHONE) {
            defaultAudioDevice = device;
            if (running) {
                updateAudioDeviceState();
            }
        }
    }

    /**
     * Routes to the given device if it is available.
     */
    public void selectAudioDevice(AudioDevice device) {
        if (!running || !audioDevices.contains(device)) {
            return;
        }
        userSelectedAudioDevice = device;
        updateAudioDeviceState();
    }

    private Set<AudioDevice> getAudioDevices() {
        return Collections.unmodifiableSet(new HashSet<>(audioDevices));
    }

    private boolean hasEarpiece() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    private boolean hasWiredHeadset() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (AudioDeviceInfo info : audioManager.getDevices(AudioManager.GET_DEVICES_ALL)) {
                int type = info.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    return true;
                }
            }
            return false;
        }
        return audioManager.isWiredHeadsetOn();
    }

    private boolean hasBluetoothHeadset() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (AudioDeviceInfo info : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return true;
                }
            }
        }
        return false;
    }

    private void updateAudioDeviceState() {
        Set<AudioDevice> available = new HashSet<>();
        boolean wired = hasWiredHeadset();
        boolean bluetooth = hasBluetoothHeadset();
        if (bluetooth) {
            available.add(AudioDevice.BLUETOOTH);
        }
        if (wired) {
            available.add(AudioDevice.WIRED_HEADSET);
        } else if (hasEarpiece()) {
            available.add(AudioDevice.EARPIECE);
        }
        available.add(AudioDevice.SPEAKER_PHONE);

        AudioDevice next;
        if (userSelectedAudioDevice != AudioDevice.NONE && available.contains(userSelectedAudioDevice)) {
            next = userSelectedAudioDevice;
        } else if (bluetooth) {
            next = AudioDevice.BLUETOOTH;
        } else if (wired) {
            next = AudioDevice.WIRED_HEADSET;
        } else {
            next = available.contains(defaultAudioDevice) ? defaultAudioDevice : AudioDevice.SPEAKER_PHONE;
        }
        boolean changed = !available.equals(audioDevices) || next != selectedAudioDevice;
        audioDevices = available;
        if (next != selectedAudioDevice) {
            route(next);
        }
        if (changed && events != null) {
            events.onAudioDeviceChanged(selectedAudioDevice, getAudioDevices());
        }
    }

    private void route(AudioDevice device) {
        if (selectedAudioDevice == AudioDevice.BLUETOOTH && device != AudioDevice.BLUETOOTH) {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
        switch (device) {
            case SPEAKER_PHONE:
                audioManager.setSpeakerphoneOn(true);
                break;
            case BLUETOOTH:
                audioManager.setSpeakerphoneOn(false);
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                break;
            default:
                audioManager.setSpeakerphoneOn(false);
                break;
        }
        selectedAudioDevice = device;
    }
}
