/*
 * Bridges Java to the native library "hdmi_jni", which does the streaming work, through static
 * native methods for starting and stopping a stream, pausing and resuming it, UDP socket use and
 * system-info queries. Instance methods named onNative… hand incoming video buffers and info
 * messages to the listeners held in static fields, so all instances share one video and one info
 * listener. Starting runs on a fresh thread that stops any current session first. Pause and resume
 * requests go through one shared single-thread executor, so their native calls run one at a time
 * in submission order.
 */
package com.sysavio.decodercapatest.hdmi;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HDMIClient {

    private static final String ADTS_HEADER = "0xFF" + "0xF1" + "0x4C" + "0x40" + "0x10" + "0xBF" + "0xFC";

    public static boolean started = false;
    private final static String THIS_FILE = "HDMIClient";

    private static HDMIVideoListener mVideoListener;

    private static HDMIInfoListener mInfoListener;

    /**
     * Starts true, so resumeStreamHdmi does nothing until pauseStreamHdmi has cleared it.
     */
    private static boolean isResumeStream = true;

    /**
     * One worker thread, so a pause and a following resume reach the native side in the order they
     * were submitted.
     */
    private static final ExecutorService sStreamExecutor = Executors.newSingleThreadExecutor();


    static {

        try {
            // Loaded in the static initializer so the native methods are bound before any of them
            // is first called.
            System.loadLibrary("hdmi_jni");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Passes the buffer and length through unchanged; when no listener is set, the frame is
     * dropped.
     */
    public void onNativeVideoCallBack(final byte[] buffer, int len) {
        if(mVideoListener != null){

            mVideoListener.videoCallBack(buffer, len);
        }


    }


    public void onNativeAudioCallBack(final byte[] bytes , int len) {

    }

    /**
     * A null message returns at once, so it is neither passed to the listener nor logged.
     */
    public void onNativeInfo(final String errorMsg){
        if(errorMsg == null){
            return;
        }

        if(mInfoListener != null){
            mInfoListener.infoCallBack(errorMsg);
        }

        Log.e("NSTHDMI", "errorMsg is:" + errorMsg);
    }

    public static void setHDMIVideoListener(HDMIVideoListener videoListener){

        mVideoListener = videoListener;

    }

    /**
     * Returns at once; the new thread stops any running session, sets started, and then calls
     * native start with type 0, whose result is discarded.
     */
    public static void startHdmiThread(final String hdmi_url){
        Log.d(THIS_FILE, "startHDMIThread start");
        Thread hdmiThread = new Thread(new Runnable() {
            @Override
            public void run() {
                stopHdmi();
                started = true;
                HDMIClient.start(hdmi_url, 0);
            }
        });
        hdmiThread.setName("hdmi_thread_start");
        hdmiThread.start();
        Log.e(THIS_FILE, "startHDMIThread end");
    }

    public static void stopHdmi() {
        Log.e(THIS_FILE, "stopHdmi");
        // The flag is cleared before the native stop call runs.
        started = false;
        stop();
    }

    public static void setHDMIInfoListener(HDMIInfoListener infoListener){
        mInfoListener = infoListener;
    }


    /**
     * Example: after a pause the flag is false, so the first resume submits the native call and
     * sets it true, and a second resume returns early.
     */
    public static void resumeStreamHdmi(){
        if(isResumeStream){
            return ;
        }

        Log.e(THIS_FILE, "resumeStreamHdmi  start");
        Thread hdmiThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e(THIS_FILE, "HDMIClient--->resumeStreamHdmiNative");
                resumeStreamHdmiJNI();
            }
        });
        hdmiThread.setName("resumStreamThread");
        sStreamExecutor.execute(hdmiThread);

        // Set on the calling thread right after submission, before the native resume has
        // necessarily run.
        isResumeStream = true;
    }


    /**
     * Has no guard, so each call submits another native pause.
     */
    public static void pauseStreamHdmi(){

        Log.e(THIS_FILE, "pauseStreamHdmi  start");
        Thread hdmiThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e(THIS_FILE, "HDMIClient--->pauseStreamHdmiNative");
                pauseStreamHdmiJNI();
            }
        });
        hdmiThread.setName("pauseStreamHdmi");
        sStreamExecutor.execute(hdmiThread);

        isResumeStream = false;

    }

    public static int getHdmiStreamState(){
        return getHdmiStreamStateJNI();
    }

    public static void debug_level_setting(int level){
        debugLevelJNI(level);
    }

    public static native int start(String uri, int type);

    public static  native void stop();

    public static native void detoryHdmiUDPSock();

    public static native String recvHdmiUDPData();

    public static native void hdmiClientNstDetory();


    public static native int getHdmiStreamStateJNI();

    public static native int sendHdmiUDPBroadcast(String broadCastData);

    public static native void initHdmiUDPSocket(String addr, int port, int family);

    public static native int changeCodecParamsJNI(String param);

    public static native void resumeStreamHdmiJNI();

    public static native void debugLevelJNI(int debugLevel);

    public static native void pauseStreamHdmiJNI();

    public static native int initHdmiClient(String token_uri);

    public static native int initSystemInfoQuery(int flag, int port);

    public static native String getSystemInfo();

    public static native void nstStreamInfo(String uri);

    public static native int requestSystemInfo(String data);

    public static native int disconnectRequestSystemInfo();


}
