/*
 * Java handle over a native RTSP session. The constructor creates the native object with the
 * RTSPConsumer that receives its data, Start opens the connection, Stop ends it and Release frees
 * it.
 */
package org.webrtc;

public class RTSPConnection {

    private RTSPConsumer callback;
    private boolean connected;
    private long native_rtspid;
    private String url;

    public RTSPConnection(String url, RTSPConsumer callback)
    {
        this.url = url;
        this.callback = callback;
        this.native_rtspid = nativeInitRTSP(url, callback);
        connected = false;
    }

    public boolean Start()
    {
        // A native id of 0 means setup failed; Start then returns false without a native call.
        if (native_rtspid == 0) return false;
        boolean retval = nativeCreateRTSPConnection(native_rtspid);
        if (retval)
            connected = true;
        return retval;
    }

    public void Stop()
    {
        nativeStop(native_rtspid);
    }

    public void Release()
    {
        nativeRelease(native_rtspid);
    }

    static native long nativeInitRTSP(String url, RTSPConsumer callback);
    static native boolean nativeCreateRTSPConnection(long native_id);
    static native void nativeStop(long native_id);
    static native void nativeRelease(long native_id);
}
