/*
 * Bound service that owns one UVC H.264 camera and passes its output to remote callbacks. onBind
 * loads size, fps and bandwidth from preferences, picks the first /dev/videoN node and schedules
 * startCamera. The AIDL binder lets clients restart with new settings, steer PTZ, tune encoding
 * and register callbacks. Camera output comes back through this class's UVCConsumer methods and is
 * broadcast to every registered IUVCAidlCallback. Each NAL re-arms a 10 s watchdog that closes,
 * resets and reopens the camera when the stream stalls. startCamera and closeCamera are
 * synchronized; the binder methods are not, and they read mCamera and camera_opened directly.
 */
package com.selbemex.uvc;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.selbemex.IUVCAidlCallback;
import com.selbemex.IUVCAidlInterface;
import com.selbemex.SELBEMEXPreferences;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.webrtc.UVCConsumer;
import org.webrtc.UVCH264Camera;

/**
 *
 * Introduction: 从摄像头获取数据, 然后供别的模块订阅使用.
 *
**/
public class UVCService extends Service implements UVCConsumer {
    private final String TAG = "UVCService";
    private byte bunit_id = 0;
    private int width = 1920;
    private int height = 1080;
    private int framerate = 30;
    /**
     * onBind replaces width, height, framerate and bitrate from preferences before any open;
     * profile and ish265 change only through the binder's Start.
     */
    private int bitrate = 2048;
    private int profile = 8;
    private String camera_name;
    private boolean ish265;
    private UVCH264Camera mCamera;

    /**
     * RemoteCallbackList drops a callback when its client process dies, so broadcasts skip
     * departed clients without extra bookkeeping.
     */
    private RemoteCallbackList<IUVCAidlCallback> remoteCallbackList = new RemoteCallbackList<>();

    /**
     * Created without a Looper during service construction, so it uses the main thread; the
     * delayed startCamera, with its retry sleeps, and the watchdog both run there.
     */
    private Handler mHandler = new Handler();
    /**
     * Acts only while the camera is open. If the reset fails, the camera stays closed and, with no
     * more NALs to re-arm it, the watchdog does not fire again.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            if (camera_opened) {
                closeCamera();
                if (resetCamera()) {
                    startCamera();
                } else {
                    Log.d(TAG, "reset camera failed");
                }
            }
        }
    };
    private boolean camera_opened;
    /**
     * Failure counter for the current startCamera run; it is shared across loop passes and set
     * back to 0 at each call.
     */
    private int tried;

    @Override
    public IBinder onBind(Intent intent) {
        SELBEMEXPreferences pref = new SELBEMEXPreferences(this);
        width = pref.getVideoWidthCamera();
        height = pref.getVideoHeightCamera();
        framerate = pref.getFpsCamera();
        bitrate = pref.getBandwidthCamera();
        camera_name = getDefaultH264Camera();
        // Opens the camera after 1000 ms. A Start call before then opens it directly.
        // onUnbind removes the pending open.
        mHandler.postDelayed(() -> startCamera(), 1000);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // A null token clears every pending message on this handler, including the delayed first
        // open and the watchdog, so neither fires after unbind.
        mHandler.removeCallbacksAndMessages(null);
        closeCamera();
        return super.onUnbind(intent);
    }

    /**
     * Returns the first of /dev/video0 to /dev/video9 that exists and is not a directory, else
     * /dev/video0 even if it is missing; the open then fails and the retry loop scans again.
     */
    private String getDefaultH264Camera() {
        String path;
        for (int i = 0; i < 10; i++) {
            path = "/dev/video" + i;
            File file = new File(path);
            if (file.exists() && !file.isDirectory()) {
                return path;
            }
        }
        return "/dev/video0";
    }

    private synchronized void startCamera() {
        int max_try = 4;
        // Retry budget with no successful reset: tried goes 0 to 5 over five failures, and the
        // sixth failure returns. Each failure waits about 3.1 s. An exception from Start also
        // advances tried, without a reset.
        tried = 0;
        while (!camera_opened) {
            if (mCamera == null) {
                // Built lazily with the current camera_name; each failed Start releases it, so the
                // next pass opens against a node name that may have changed after the rescan.
                mCamera = new UVCH264Camera(camera_name, bunit_id, this);
            }
            if (mCamera != null && !camera_opened) {
                try {
                    if (!mCamera.Start(width, height, framerate, bitrate, profile, ish265)) {
                        Log.e(TAG, "native start error");
                        mCamera.Release();
                        mCamera = null;
                        if (tried > max_try) {
                            return;
                        }
                        if (tried++ < 2) {
                            if (resetCamera()) {
                                // A successful reset adds 3 to tried and raises the budget to 18:
                                // after a reset on the first failure tried is 4, and the loop
                                // gives up on the 17th failure in a row.
                                tried = tried + 3;
                                max_try = 18;
                            } else if (tried >= 3) {
                                Log.e(TAG, "uvc camera can not be reset, disable it!");
                                return;//disable uvc camera
                            }
                        }
                    } else {
                        camera_opened = true;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "UVC Camera H264 encoder open failed!", e);
                    if (tried++ > max_try) {
                        return;
                    }
                }

                if (camera_opened) {
                    Log.e(TAG, "UVC Camera H264 encoder open succeeded!");
                    break;
                }
            }
            // Every failed pass waits 100 ms plus 3000 ms, then rescans the /dev/video nodes in
            // case the device came back under a new number.
            try {
                TimeUnit.MILLISECONDS.sleep(100);
            } catch (InterruptedException e) {
            }
            //try to find other names under /dev/video[0-9]
            if (!camera_opened) {
                try {
                    TimeUnit.MILLISECONDS.sleep(3000);
                } catch (InterruptedException e) {
                }
                camera_name = getDefaultH264Camera();
            }
        }
    }

    private synchronized void closeCamera() {
        Log.d(TAG, "close camera");
        // Stop runs only on an open camera, but Release runs whenever an object exists, which also
        // frees one left behind by the binder's Stop.
        if (camera_opened) {
            mCamera.Stop();
        }
        camera_opened = false;
        if (mCamera != null) {
            mCamera.Release();
            mCamera = null;
        }
    }

    private boolean resetCamera() {
        boolean ret = false;
        // Reset goes through a separate temporary handle with unit id 0, which is released whether
        // or not the reset succeeded.
        UVCH264Camera camera = new UVCH264Camera(camera_name, (byte) 0, this);
        if ((camera != null) && camera.Reset()) {
            ret = true;
        }
        camera.Release();
        return ret;
    }

    IUVCAidlInterface.Stub binder = new IUVCAidlInterface.Stub() {
        @Override
        public boolean Start(int width, int height, int framerate, int bitrate, int profile, boolean ish265) {
            UVCService.this.width = width;
            UVCService.this.height = height;
            UVCService.this.framerate = framerate;
            UVCService.this.bitrate = bitrate;
            UVCService.this.profile = profile;
            UVCService.this.ish265 = ish265;
            Log.d(TAG, "Start width:" + width + " height:" + height + " framerate:" + framerate + " bitrate:" + bitrate + " profile:" + profile);

            if (camera_opened) {
                change_resolution(width, height);
                change_bitrate(bitrate);
            } else {
                startCamera();
            }
            return true;
        }

        @Override
        public int getPTZPosition(int type) {
            if (mCamera == null) {
                Log.d(TAG, "camera not opened, error to getPTZPosition");
                // -1 marks no camera; the client adapter maps its own failures to 0 instead.
                return -1;
            }
            Log.d(TAG, "getPTZPosition");
            return mCamera.getPTZPosition(type);
        }

        @Override
        public void setPTZPosition(int pan, int tilt, int zoom) {
            if (mCamera == null) {
                Log.d(TAG, "camera not opened, error to setPTZPosition p:" + pan + " t:" + tilt + " z:" + zoom);
                return;
            }
            Log.d(TAG, "setPTZPosition");
            mCamera.setPTZPosition(pan, tilt, zoom);
        }

        @Override
        public boolean PTZControl(int command, int step) {
            Log.d(TAG, "PTZControl command:" + command + " step:" + step);
            if (mCamera == null) {
                return false;
            }
            return mCamera.PTZControl(command, step);
        }

        @Override
        public boolean PTZPreset(int command, int number) {
            Log.d(TAG, "PTZPreset command:" + command + " number:" + number);
            if (mCamera == null) {
                return false;
            }
            return mCamera.PTZPreset(command, number);
        }

        @Override
        public void change_resolution(int width, int height) {
            Log.d(TAG, "change_resolution width:" + width + " height:" + height);
            if (mCamera == null) {
                return;
            }
            mCamera.change_resolution(width, height);
        }

        @Override
        public void change_bitrate(int bitrate) {
            if (mCamera == null) {
                Log.d(TAG, "camera not opened, error to change bitrate:" + bitrate);
                return;
            }
            Log.d(TAG, "change_bitrate:" + bitrate);
            mCamera.change_bitrate(bitrate);
        }

        @Override
        public void request_keyframe(boolean on) {
            if (mCamera == null) {
                Log.d(TAG, "camera not opened, error to request keyframe");
                return;
            }
            Log.d(TAG, "request_keyframe force:" + on);
            mCamera.request_keyframe(on);
        }

        @Override
        public void Stop() {
            Log.d(TAG, "Stop");
            if (mCamera == null) {
                return;
            }
            // Like closeCamera, Stop clears camera_opened and disarms the watchdog; mCamera stays.
            mCamera.Stop();
            // Clearing the flag stops closeCamera from calling Stop a second time and makes a
            // later binder Start reopen through startCamera.
            camera_opened = false;
            mHandler.removeCallbacks(resetRunnable);
        }

        @Override
        public boolean Reset() {
            Log.d(TAG, "Reset");
            if (mCamera == null) {
                // With no camera, the reset goes through a temporary handle and true is returned
                // whatever its outcome.
                resetCamera();
                return true;
            }
            return mCamera.Reset();
        }

        @Override
        public void Release() {
            Log.d(TAG, "Release");
            if (mCamera == null) {
                return;
            }
            // The watchdog may still be pending, but resetRunnable checks camera_opened, which is
            // now false, so it does nothing.
            mCamera.Release();
            mCamera = null;
            camera_opened = false;
        }

        @Override
        public void registerCallback(IUVCAidlCallback callback) {
            Log.d(TAG, "registerCallback");
            remoteCallbackList.register(callback);
        }

        @Override
        public void unregisterCallback(IUVCAidlCallback callback) {
            Log.d(TAG, "unregisterCallback");
            remoteCallbackList.unregister(callback);
        }
    };

    @Override
    public void OnH264Nal(byte data[], boolean keyFrame) {
        // Re-armed on every NAL, so resetRunnable runs only once 10 s pass with no NAL at all.
        mHandler.removeCallbacks(resetRunnable);
        mHandler.postDelayed(resetRunnable, 10000);/*自动恢复*/
        // Only one broadcast may be open at a time, so the finally block, which always calls
        // finishBroadcast, is what lets the next frame's broadcast begin.
        final int N = remoteCallbackList.beginBroadcast();
        try {
            for (int i = 0; i < N; i++) {
                try {
                    remoteCallbackList.getBroadcastItem(i).OnH264Nal(data, keyFrame);
                } catch (RemoteException e) {
                    // A failure for one client is printed and skipped, so the other clients still
                    // receive the frame.
                    e.printStackTrace();
                }
            }
        } finally {
            remoteCallbackList.finishBroadcast();
        }
    }

    @Override
    public void OnCameraCapturedData(byte[] data, int width, int height) {
        // Raw frames do not re-arm the watchdog; only H.264 NAL units count as proof that the
        // stream is alive.
        final int N = remoteCallbackList.beginBroadcast();
        try {
            for (int i = 0; i < N; i++) {
                try {
                    remoteCallbackList.getBroadcastItem(i).OnCameraCapturedData(data, width, height);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            remoteCallbackList.finishBroadcast();
        }
    }
}
