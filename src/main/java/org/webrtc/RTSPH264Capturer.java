/*
 * Turns an RTSP H.264 stream into WebRTC video frames. startCapture opens an RTSPConnection with
 * this object as the consumer, and each NAL it delivers goes through tick, which creates and
 * initializes an H264Decoder on first use and then calls decode. This object is passed to
 * initDecode as the callback; onDecodedFrame restamps frames with the elapsed-realtime clock,
 * passes most of them to every CapturerObserver and keeps the latest one for replay. stopCapture
 * and dispose both run myrelease.
 */
package org.webrtc;

import android.content.Context;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Use this class to subscribe to RTSP H264 stream.
 */
public class RTSPH264Capturer
        implements VideoCapturer, MyDecoderCallback, RTSPConsumer {
    private static final String TAG = "RTSPH264Capturer";
    private final EglBase.Context sharedContext;
    private RTSPConnection conn;
    private String url;
    private boolean stopped;
    private boolean scheduled;
    private int width;
    private int height;
    private int framerate;
    /**
     * Copy-on-write, so frames can be delivered while observers are added or removed from other
     * threads.
     */
    private List<CapturerObserver> capturerObservers = new CopyOnWriteArrayList<>();
    private int ticked;
    private int sum_errors;
    private int frame_decoded;
    /**
     * Native handles, where 0 means none. decodercallback is the value returned by initDecode and
     * is passed back to Release together with nativedecoder.
     */
    private long nativedecoder;
    private long decodercallback;
    private H264Decoder decoder;
    /**
     * True while decode runs inside tick; myrelease polls it before freeing the decoder.
     */
    private boolean decoding;
    private boolean decoder_initialized;
    /**
     * True only during a Decode call, so only frames delivered while decoding are saved as
     * last_frame. A replayed frame is not saved over itself.
     */
    private boolean need_backup;
    private VideoFrame last_frame;
    private long last_frame_time;

    public RTSPH264Capturer(EglBase.Context sharedContext, String url) throws Exception {
        this.sharedContext = sharedContext;
        this.url = url;
        this.stopped = false;
        this.scheduled = false;
        this.ticked = 0;
        sum_errors = 0;
        frame_decoded = 0;
        nativedecoder = 0;
        decodercallback = 0;
        decoding = false;
        need_backup = false;
        last_frame_time = System.currentTimeMillis();
        last_frame = null;
        conn = null;
    }

    /**
     * The connection's NAL callbacks arrive in OnH264Nal.
     */
    private void createRTSPConnection() {
        conn = new RTSPConnection(url, this);
        conn.Start();
    }

    /**
     * Stop runs before Release. scheduled is cleared so the next startCapture opens a new
     * connection.
     */
    private void stopRTSPConnection() {
        if (conn!=null) {
            conn.Stop();
            conn.Release();
            conn = null;
        }
        scheduled = false;
    }

    @Override
    public void OnAudioData(byte[] audio) {
        // not for now
    }

    /**
     * The keyFrame flag is not used; decode works out key units from the NAL header itself.
     */
    @Override
    public void OnH264Nal(byte[] nals, boolean keyFrame) {
        tick(nals);
    }

    /**
     * Frees any existing native decoder before creating a new one. decoder_initialized is cleared
     * so the next tick calls initDecode.
     */
    private void reset_decoder()
    {
        if (nativedecoder != 0) {
            decoder.Release(nativedecoder, decodercallback);
            decoder = null;
            nativedecoder = 0;
            decodercallback = 0;
        }
        decoder = new H264Decoder();
        nativedecoder = decoder.createNativeVideoDecoder();
        Logging.d(TAG, "create Raw FFmpeg decoder ="+nativedecoder);
        decoder_initialized = false;
    }

    /**
     * Null frames are counted as errors and logged at counts 0, 10, 20 and so on. A non-null frame
     * is wrapped around the same buffer with a new elapsed-realtime timestamp.
     */
    @Override
    public void onDecodedFrame(VideoFrame frame) {
        if (frame == null) {
            if (sum_errors % 10 == 0) {
                Logging.e(TAG, "Raw FFmpeg (capture) got null video frames. errors="+sum_errors);
            }
            sum_errors++;
        } else {
            VideoFrame videoFrame = new VideoFrame(frame.getBuffer(), frame.getRotation(),
                    TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()));
            if (frame_decoded++ % 100 == 0) {
                Logging.d(TAG, "Raw FFmpeg 100 video frames decoded=" + frame_decoded+" ts="+videoFrame.getTimestampNs());
            }
            // drop frame for low fps when necessary.
            if (frame_decoded % 6 != 0 || (System.currentTimeMillis()-last_frame_time > 200)) {
                last_frame_time = System.currentTimeMillis();
                for (int i = 0; i < capturerObservers.size(); i++) {
                    capturerObservers.get(i).onFrameCaptured(videoFrame);
                }
            }
            // need to backup last frame to do newer fps optimization
            if (need_backup) {
                if (last_frame!=null) {
                    last_frame.release();
                    last_frame = null;
                }
                // The previous saved frame is released before it is replaced.
                last_frame = new VideoFrame(videoFrame.getBuffer(), videoFrame.getRotation(), videoFrame.getTimestampNs());
            }
        }
    }

    /**
     * Returns the decoder's result, 0 after a replay, or -8 when there is no usable data; tick
     * treats -8 as a quiet no-op.
     */
    private int decode(byte[] nal_data) {
        int ret;
        if (nal_data!=null && nal_data.length >= 5) {
            byte type = nal_data[4];
            // IDR, SPS and PPS units all count as key units for the flag passed to Decode.
            boolean iframe = (((int) type & 0x1f) == 0x05/*keyframe*/ || ((int) type & 0x1f) == 0x07/*sps*/ || ((int) type & 0x1f) == 0x08/*pps*/);
            if (iframe) {
                Logging.d(TAG, "Raw FFmpeg got the new keyframe:" + ((int) type & 0x1f));
            }
            if (((int) type & 0x1f) == 0x07) {
                try {
                    ByteBuffer _sps = ByteBuffer.allocateDirect(nal_data.length);
                    ((Buffer) (_sps.put(nal_data, 5, nal_data.length - 5))).rewind();
                    SeqParameterSet sps = SeqParameterSet.read(_sps);
                    int[] pics = sps.getPicSize();
                    boolean w_h_changed = false;
                    // The picture size parsed from the SPS overrides the width and height set by
                    // startCapture. A parse failure is only logged, and the unit is still decoded.
                    if (pics != null) {
                        if (pics[0] != width) {
                            width = pics[0];
                            w_h_changed = true;
                        }
                        if (pics[1] != height) {
                            height = pics[1];
                            w_h_changed = true;
                        }
                    }
                    if (w_h_changed) {
                        Logging.d(TAG, "Raw FFmpeg got the new width/height:" + width + "*" + height);
                    }
                } catch (Exception e) {
                    Logging.e(TAG, "Raw FFmpeg failed to get sps", e);
                }
            }
            need_backup = true;
            ret = decoder.Decode(nativedecoder, iframe, SystemClock.elapsedRealtime(), nal_data);
            return ret;

        } else {
            // avoid busy looping
            try {
                TimeUnit.NANOSECONDS.sleep(50);
            } catch (InterruptedException e) {
            }
            // Example: last delivery at t=1000 ms; an empty call at 1300 replays last_frame, while
            // one at 1299 returns -8. The replay passes through onDecodedFrame, so it gets a fresh
            // timestamp.
            if (last_frame != null && (System.currentTimeMillis()-last_frame_time >= 300)) {
                need_backup = false;
                Logging.d(TAG, "Raw FFmpeg no data avaiable\u001a deliver last frame:ts="+last_frame.getTimestampNs()/1000000);
                // try to deliver last frame here.
                onDecodedFrame(last_frame);
                return 0;
            }
            // timeout
            return -8;
        }
    }

    /**
     * Synchronized on this, the same monitor myrelease takes, so the native decoder is not freed
     * while a tick is running. initDecode returning 0 means failure; the NAL is then dropped and
     * the next tick tries again.
     */
    public synchronized void tick(byte[] nal_data) {
        if (!stopped) {
            if (!decoder_initialized) {
                if (nativedecoder==0)
                    reset_decoder();
                if (nativedecoder != 0) {
                    long retval = decoder.initDecode(nativedecoder, this.width, this.height, this);
                    if (retval == 0) {
                        Logging.e(TAG, "Raw FFmpeg decoder can not be initilized!");
                        return;
                    }
                    Logging.e(TAG, "Raw FFmpeg decoder initilaized with callback="+retval);
                    decodercallback = retval;
                    decoder_initialized = true;
                } else {
                    Logging.e(TAG, "Raw FFmpeg decoder can not be initilized!");
                    return;
                }
            }
            decoding = true;
            int ret = decode(nal_data);
            decoding = false;
            need_backup = false;//reset
            // A timeout (-8) is neither logged nor counted. Other nonzero results increase
            // sum_errors, which is shared with the null-frame count.
            if (ret != 0) {
                if (ret !=-8) {
                    Logging.e(TAG, "Raw FFmpeg decode error! ret=" + ret);
                    if (++sum_errors % 10 == 0) {
                        Logging.d(TAG, "Raw FFmpeg decoder error reached limit,errors=" + sum_errors);
                    }
                }
                return;
            } else {
                // ticked counts only decodes that returned 0.
                if (++ticked % 100 == 0) {
                    Logging.d(TAG, "Raw FFmpeg 100 frame ticked=" + ticked);
                }
            }
        }
    }

    /**
     * Only the observer is kept; the helper and context are not used. A null observer is skipped
     * and duplicates are not checked.
     */
    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context,
                           CapturerObserver capturerObserver) {
        if (capturerObserver!=null)
            capturerObservers.add(capturerObserver);
    }

    /**
     * A framerate of 0 or less becomes 5. The connection is opened only while not already
     * scheduled, and stopped is cleared afterwards so ticks are processed again.
     */
    @Override
    public void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        if (framerate <= 0) framerate = 5;
        this.framerate = framerate;
        if (!scheduled) {
            scheduled = true;
            createRTSPConnection();
        }
        stopped = false;
    }

    @Override
    public void stopCapture() throws InterruptedException {
        myrelease();
    }

    /**
     * Does nothing; the size comes from startCapture and later from the SPS.
     */
    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /**
     * Same effect as initialize, without the surface arguments.
     */
    public void addCaptureObserver(CapturerObserver capturerObserver)
    {
        if (capturerObserver!=null)
            capturerObservers.add(capturerObserver);
    }

    public void deleteCaptureObserver(CapturerObserver capturerObserver)
    {
        if (capturerObserver!=null)
            capturerObservers.remove(capturerObserver);
    }

    /**
     * stopped is set first so new buffers are ignored. Then it waits for any running decode to
     * finish before freeing the native decoder, then closes the connection, then drops the
     * kept frame.
     */
    private void myrelease() {
        stopped = true;
        synchronized (this) {
        if (decoder_initialized) {
            int loops =0;
            // Waits up to 100 times 1 ms for decoding to clear. An interrupt restores the thread's
            // interrupt flag and stops the wait.
            while (decoding && loops++<100) {
                try {
                    TimeUnit.NANOSECONDS.sleep(1000000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            };
            decoder_initialized = false;
            decoder.Release(nativedecoder, decodercallback);
            nativedecoder = 0;
            decodercallback = 0;
        }
        }
        // The connection is closed outside the synchronized block, after the decoder has been
        // freed.
        stopRTSPConnection();
        if (last_frame!=null) {
            last_frame.release();
            last_frame = null;
        }
    }
    /**
     * Same as stopCapture. A second call finds nothing initialized and only resets flags.
     */
    @Override
    public void dispose() {
        myrelease();
    }
}
