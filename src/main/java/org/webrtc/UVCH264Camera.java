/*
 * Wraps a native camera instance held as a long handle that every native call receives. The
 * constructor creates the instance with a forwarding consumer, and Start opens the device. PTZ,
 * stop, reset and immediate key-frame calls run on the calling thread. Resolution and bitrate
 * changes, and delayed key-frame requests, go to one static single-thread executor shared by all
 * instances, so they run in call order. Release is queued behind them and waited for.
 */
package org.webrtc;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UVCH264Camera implements IUVCInterface{
    private String device_name;
    /**
     * Volatile so a consumer swapped in by setUVCConsumer is seen by the threads that run the
     * forwarder.
     */
    private volatile UVCConsumer callback;
    private boolean connected;
    /**
     * Zero means native creation failed; only Start checks for it.
     */
    private long native_id;
    /**
     * Shared by every instance, so queued native calls from different cameras never overlap.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void runOnExecutor(Runnable runnable) {
        executor.execute(runnable);
    }
    public UVCH264Camera(String device,byte id,UVCConsumer cb){
        device_name = device;
        callback = cb;
        // Native code keeps the consumer given here, so it gets one that hands each frame to the
        // current callback, which setUVCConsumer may replace.
        native_id = nativeCreateInstance(device,id,new UVCConsumer() {
            @Override
            public void OnCameraCapturedData(byte[] data, int len, int type) {
                UVCConsumer c = callback;
                if (c != null)
                    c.OnCameraCapturedData(data, len, type);
            }

            @Override
            public void OnH264Nal(byte[] h264_array, boolean p_slice) {
                UVCConsumer c = callback;
                if (c != null)
                    c.OnH264Nal(h264_array, p_slice);
            }
        });
        connected = false;
    }
    @Override
    public boolean Start(int video_width, int video_height, int fps, int bitrate, int remote_ip, boolean use_substream) {
        if(native_id == 0)
            return false;
        // Start returns false without any native call when no instance was created.
        boolean b = nativeOpenDevice(native_id, video_width, video_height, fps, bitrate, remote_ip,use_substream);
        if(b)
            connected = true;
        return b;
    }

    @Override
    public int getPTZPosition(int kind){
        return nativeGetPTZPosition(native_id,kind);
    }
    @Override
    public void setPTZPosition(int kind, int ptz_pan, int ptz_tilt){
        nativeSetPTZPosition(native_id,kind,ptz_pan,ptz_tilt);
    }
    @Override
    public boolean PTZControl(int command, int value) {
        return nativePTZControl(native_id,command,value);
    }
    @Override
    public boolean PTZPreset(int kind, int value) {
        return nativePTZPreset(native_id,kind,value);
    }
    @Override
    public void change_resolution(int new_width,int new_height){
        // Returns before the change is applied; it runs later on the executor.
        runOnExecutor(()->{
            nativeChangeResolution(native_id,new_width,new_height);
        });

    }
    @Override
    public void change_bitrate(int new_bitrate){
        runOnExecutor(()->{
            nativeChangeBitrate(native_id,new_bitrate);
        });
    }
    @Override
    public void request_keyframe(boolean immedieate){
        // An immediate request runs on the calling thread and can run ahead of resolution or
        // bitrate changes still queued.
        if(immedieate){
            nativeRequestKeyframe(native_id);
        }else {
            runOnExecutor(() -> {
                nativeRequestKeyframe(native_id);
            });
        }
    }
    @Override
    public void Stop(){
        nativeStop(native_id);
    }
    @Override
    public boolean Reset(){
        return nativeReset(native_id);
    }
    @Override
    public void Release() {
        // Queued behind pending tasks so none runs on a released id, and waited for so the
        // device is free when Release returns.
        final long id = native_id;
        try {
            executor.submit(() -> nativeRelease(id)).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    @Override
    public void setUVCConsumer(UVCConsumer cb) {
        callback = cb;
    }

    /**
     * Returns the handle stored in native_id, or zero on failure; every other native method takes
     * that handle as its first argument.
     */
    static native  long  nativeCreateInstance(String device,byte device_index,UVCConsumer cb);
    static native  boolean nativeOpenDevice(long id,int video_width,int video_height, int fps,int bitrate,int remote_ip,boolean use_substream);
    static native  boolean nativePTZControl(long id,int kind,int value);
    static native  boolean nativePTZPreset(long id,int kind,int value);
    static native  void    nativeRequestKeyframe(long id);
    static native  void    nativeChangeResolution(long id,int new_width,int new_height);
    static native  void    nativeChangeBitrate(long id,int new_bitrate);
    static native  void    nativeSetPTZPosition(long id,int kind,int ptz_pan,int ptz_tilt);
    static native  int     nativeGetPTZPosition(long id,int kind);
    static native  void    nativeStop(long id);
    static native  boolean nativeReset(long id);
    static native  void    nativeRelease(long id);
}
