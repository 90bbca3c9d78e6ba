/*
 * Wraps a native decoder handle as a WebRTC VideoDecoder. decode() passes each encoded buffer to
 * native code, which later calls OnCameraCapturedData with the decoded frame. That frame is
 * rewrapped with the rotation and capture time saved by the latest decode() and handed to the
 * stored callback. initDecode must succeed before decode produces output. The running flag and
 * renderedTextureMetadataLock keep frame delivery and release() from overlapping.
 */
package org.webrtc;

import android.os.SystemClock;

import java.nio.ByteBuffer;

public class MT130NativeDecoder implements VideoDecoder,MTDecoderConsumer{
    private static  final String TAG = "MT130NativeDecoder";
    private volatile long native_ins;
    private long start_time;
    private long frame_rendered;
    private int rotation;
    private long captureTimeNs;
    private int width;
    private int height;
    private boolean keyFrameRequired;
    private volatile VideoDecoder.Callback _callback;//new frame callback
    private final Object renderedTextureMetadataLock = new Object();
    private boolean force_hard;
    private volatile boolean running;
    private int remote_ssrc;
    public MT130NativeDecoder(boolean force,int ssrc){
        this.force_hard=force;
        this.running=false;
        this.remote_ssrc=ssrc;
    }
    public MT130NativeDecoder(boolean force){
        this(force,0);
    }
    @Override
    public void OnCameraCapturedData(VideoFrame frame){
        long t = SystemClock.elapsedRealtime();
        if (_callback!=null&&native_ins!=0) {
            // Elapsed time since decode() stamped start_time just before nativeDecode. Rotation
            // and capture time likewise come from the most recent decode() call, not from this
            // particular frame.
            Integer current_decodeTimeMs = (int) (t - start_time);
            if (current_decodeTimeMs < 0) {
                current_decodeTimeMs = 0;
            } else {
                if (current_decodeTimeMs > 25) {
                    Logging.e(TAG,"decode() - take too long time to decode:"+current_decodeTimeMs + " width="+width+" remote_ssrc="+remote_ssrc);
                }
            }
            // The post-increment logs the 1st, 101st, 201st… frame, and logs every frame while not
            // running.
            if(frame_rendered++ % 100 ==0 || !running) {
                Logging.d(TAG,"frame in rendering:"+frame_rendered + " running="+running + " remote_ssrc="+remote_ssrc);
            }
            if(native_ins!=0 && running) {
                final VideoFrame frameNew = new VideoFrame(frame.getBuffer(), rotation, captureTimeNs);
                // running is checked again under the lock. Because release() clears running under
                // the same lock, no callback can start after release() has left its synchronized
                // block.
                synchronized (renderedTextureMetadataLock) {
                    if(running) {
                        _callback.onDecodedFrame(frameNew, current_decodeTimeMs, null);
                    }
                }
            }
        }
        // The incoming frame is released on every path, whether it was forwarded or dropped.
        frame.release();
    }
    public void set_ssrc(int ssrc){
        this.remote_ssrc=ssrc;
    }
    @Override
    public VideoCodecStatus initDecode(Settings settings, Callback callback) {
        // The native handle is created only when none exists. release() zeroes it, so the next
        // initDecode creates a fresh one.
        if (native_ins==0) {
            native_ins = nativeCreateDecoder(this);
        }
        this.running=false;
        frame_rendered=0;
        width=settings.width;
        height=settings.height;
        // Example: 240x240 = 57600 ≤ 57600 falls back to software, while 320x240 = 76800
        // continues, unless force_hard is set.
        if(!force_hard && width*height<=240*240) {
            Logging.w(TAG, " Low resolution,will fallback to soft decoder : " + " width=" + width + " height=" + height);
            return VideoCodecStatus.FALLBACK_SOFTWARE;
        }
        int ec = nativeInitDecode(native_ins, width, height);
        if(ec<0)
        {
            Logging.w(TAG, "initDecode native error, will fallback to soft decoder : " + " width=" + width
                    +" callback="+((_callback!=null)?true:false)
            );
            return VideoCodecStatus.FALLBACK_SOFTWARE;
        }
        Logging.w(TAG, "initDecode success "  + "width=" + width + " remote_ssrc="+remote_ssrc);
        // The callback is stored only on success, so after a fallback _callback keeps its earlier
        // value.
        _callback = callback;
        keyFrameRequired = true;
        this.running=true;
        return VideoCodecStatus.OK;

    }
    private VideoCodecStatus reInitDecode(int w, int h) {
        Logging.w(TAG, "reinitDecode: " +  " newWidth=" + w);
        release();
        // release() zeroes native_ins, so initDecode builds a new native decoder at the new size
        // and reuses the current callback.
        return initDecode(new Settings(4, w, h), _callback);
    }
    @Override
    public VideoCodecStatus decode(EncodedImage frame, DecodeInfo info) {
        if(!this.running){
            Logging.w(TAG, "illegal state, decoder is not running?" + " Width=" + width);
            return VideoCodecStatus.NO_OUTPUT;
        }
        // Re-initialises only when the frame carries a known size (product > 0) that differs from
        // the current one. A re-init sets keyFrameRequired again, so a delta frame that triggers
        // it is then dropped.
        if (frame.encodedWidth * frame.encodedHeight > 0
                && (frame.encodedWidth != width || frame.encodedHeight != height ) ) {
            VideoCodecStatus ret = reInitDecode(frame.encodedWidth, frame.encodedHeight);
            if (ret != VideoCodecStatus.OK) {
                return ret;
            }
        }

        if (native_ins == 0 || _callback == null ) {
            Logging.d(TAG, "decode uninitalized, codec: " + (native_ins != 0) + ", callback: " + _callback);
            return VideoCodecStatus.NO_OUTPUT;
        }

        // Until one key frame decodes successfully, every non-key frame returns NO_OUTPUT.
        if (keyFrameRequired) {
            if (frame.frameType != EncodedImage.FrameType.VideoFrameKey) {
                Logging.e(TAG, "decode() - key frame required first");
                return VideoCodecStatus.NO_OUTPUT;
            }
        }

        rotation = frame.rotation;
        captureTimeNs = frame.captureTimeNs;
        start_time = SystemClock.elapsedRealtime();
        // The capture time is converted from nanoseconds to microseconds.
        int result = nativeDecode(native_ins,captureTimeNs / 1000,frame.buffer);

        if (result == 0) {
            if (keyFrameRequired ) {
                keyFrameRequired = false;
            }
            return VideoCodecStatus.OK;
        } else {
            // Only a native result of -10 maps to ERROR. Every other non-zero result maps to
            // NO_OUTPUT.
            if (result == -10) {
                return VideoCodecStatus.ERROR;
            } else {
                return VideoCodecStatus.NO_OUTPUT;
            }
        }
    }

    @Override
    public VideoCodecStatus release() {
        synchronized (renderedTextureMetadataLock) {
            this.running=false;
        }
        Logging.d(TAG,"native decoder is releasing, remote_ssrc="+this.remote_ssrc +" native id="+native_ins);
        if (native_ins!=0) {
            nativeRelease(native_ins);
            native_ins=0;
        }
        Logging.d(TAG,"native decoder is released,remote_ssrc="+this.remote_ssrc);
        return VideoCodecStatus.OK;
    }

    public boolean getPrefersLateDecoding() {
        return true;
    }

    @Override
    public String getImplementationName() {
        return "MT130-nativedecoder";
    }

    /**
     * handle is the value returned by nativeCreateDecoder. The consumer passed in receives decoded
     * frames through OnCameraCapturedData.
     */
    native static long nativeCreateDecoder(MTDecoderConsumer _this);
    native static int nativeInitDecode(long handle,int width,int height);
    native static int nativeDecode( long handle,long decodeTimeUs, ByteBuffer strbuff);
    native static void nativeRelease(long handle);

}
