// Stand-in for the speech SDK's com.alibaba.idst.nui.NativeNui (nui, not served), as a device without the native
// engine and its cloud transcription: a dialog opens audio capture through the callback, reports the start with a
// task id, pulls the app's PCM every 100 ms and reports its loudness; stopping closes capture and reports the end.
// No text is recognised. A recorder that keeps failing is reported as a microphone error.
package com.alibaba.idst.nui;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class NativeNui {

    private static final String TAG = "NativeNui";

    /**
     * The parameters are not a JSON object.
     */
    private static final int ERROR_BAD_PARAMS = 240001;
    /**
     * initialize has not succeeded.
     */
    private static final int ERROR_NOT_INITIALIZED = 240002;
    /**
     * A dialog is already running.
     */
    private static final int ERROR_DIALOG_RUNNING = 240003;
    /**
     * The recorder kept failing.
     */
    private static final int ERROR_MIC = 240004;

    private static final int DEFAULT_SAMPLE_RATE = 16000;
    private static final int CHUNK_MS = 100;
    private static final int MAX_READ_FAILURES = 10;

    private final Object mLock = new Object();
    private INativeNuiCallback mCallback;
    private Constants.LogLevel mLogLevel = Constants.LogLevel.LOG_LEVEL_NONE;
    private int mSampleRate = DEFAULT_SAMPLE_RATE;
    private boolean mInitialized;
    private Thread mDialog;
    private volatile boolean mRunning;

    public int initialize(INativeNuiCallback callback, String parameters, Constants.LogLevel level, boolean saveLog) {
        if (!isJsonObject(parameters)) {
            return ERROR_BAD_PARAMS;
        }
        synchronized (mLock) {
            mCallback = callback;
            mLogLevel = level;
            mInitialized = true;
        }
        log(Constants.LogLevel.LOG_LEVEL_INFO, "initialized");
        return 0;
    }

    /**
     * Reads nls_config.sample_rate, if given.
     */
    public int setParams(String params) {
        try {
            JSONObject nls = new JSONObject(params).optJSONObject("nls_config");
            if (nls != null) {
                mSampleRate = nls.optInt("sample_rate", mSampleRate);
            }
            return 0;
        } catch (JSONException e) {
            return ERROR_BAD_PARAMS;
        }
    }

    /**
     * vadMode and dialogParams are ignored in this stub, unlike the SDK, which uses the mode to
     * choose between push-to-talk and voice-activity detection.
     */
    public int startDialog(Constants.VadMode vadMode, String dialogParams) {
        synchronized (mLock) {
            if (!mInitialized) {
                return ERROR_NOT_INITIALIZED;
            }
            if (mRunning) {
                return ERROR_DIALOG_RUNNING;
            }
            mRunning = true;
            final INativeNuiCallback callback = mCallback;
            mDialog = new Thread(() -> runDialog(callback), "nui-dialog");
            mDialog.start();
        }
        return 0;
    }

    /**
     * Ends the running dialog and waits until its end has been reported.
     */
    public int stopDialog() {
        Thread dialog;
        synchronized (mLock) {
            dialog = mDialog;
            mRunning = false;
            mDialog = null;
        }
        if (dialog != null && dialog != Thread.currentThread()) {
            try {
                dialog.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return 0;
    }

    public int release() {
        stopDialog();
        synchronized (mLock) {
            mInitialized = false;
            mCallback = null;
        }
        return 0;
    }

    private void runDialog(INativeNuiCallback callback) {
        String taskId = UUID.randomUUID().toString().replace("-", "");
        callback.onNuiAudioStateChanged(Constants.AudioState.STATE_OPEN);
        callback.onNuiEventCallback(Constants.NuiEvent.EVENT_TRANSCRIBER_STARTED, 0, 0, null,
                new AsrResult(answer(taskId, "TranscriptionStarted"), "", 0));
        byte[] buffer = new byte[mSampleRate * 2 * CHUNK_MS / 1000];
        int failures = 0;
        boolean micError = false;
        while (mRunning) {
            int read = callback.onNuiNeedAudioData(buffer, buffer.length);
            if (read < 0) {
                if (++failures >= MAX_READ_FAILURES) {
                    micError = true;
                    break;
                }
            } else {
                failures = 0;
                if (read > 0) {
                    callback.onNuiAudioRMSChanged(loudness(buffer, read));
                }
            }
            if (read <= 0) {
                try {
                    Thread.sleep(CHUNK_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        callback.onNuiAudioStateChanged(Constants.AudioState.STATE_CLOSE);
        if (micError) {
            mRunning = false;
            log(Constants.LogLevel.LOG_LEVEL_ERROR, "recorder failed");
            callback.onNuiEventCallback(Constants.NuiEvent.EVENT_MIC_ERROR, ERROR_MIC, 0, null,
                    new AsrResult(answer(taskId, "TaskFailed"), "", ERROR_MIC));
        } else {
            callback.onNuiEventCallback(Constants.NuiEvent.EVENT_TRANSCRIBER_COMPLETE, 0, 0, null,
                    new AsrResult(answer(taskId, "TranscriptionCompleted"), "", 0));
        }
    }

    private static String answer(String taskId, String name) {
        try {
            JSONObject header = new JSONObject();
            header.put("task_id", taskId);
            header.put("message_id", UUID.randomUUID().toString().replace("-", ""));
            header.put("name", name);
            header.put("status", 20000000);
            JSONObject answer = new JSONObject();
            answer.put("header", header);
            answer.put("payload", new JSONObject());
            return answer.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Loudness of 16-bit little-endian PCM in dB above one sample step.
     */
    private static float loudness(byte[] pcm, int len) {
        int samples = len / 2;
        if (samples == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            short s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            sum += (double) s * s;
        }
        double rms = Math.sqrt(sum / samples);
        return rms < 1 ? 0 : (float) (20 * Math.log10(rms));
    }

    private static boolean isJsonObject(String s) {
        try {
            new JSONObject(s);
            return true;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

    private void log(Constants.LogLevel level, String message) {
        if (level.ordinal() >= mLogLevel.ordinal() && mLogLevel != Constants.LogLevel.LOG_LEVEL_NONE) {
            Log.println(level == Constants.LogLevel.LOG_LEVEL_ERROR ? Log.ERROR : Log.INFO, TAG, message);
        }
    }
}
