/*
 * Decodes a stream of raw H.264 NAL units into video frames and passes them to capturer observers.
 * A provider pushes units through OnH264Nal into a concurrent queue, while a daemon timer created
 * in startCapture calls tick at the requested frame rate. Each tick lazily builds and initializes
 * a hardware decoder, drains the queue through decode, and recovers from errors either by
 * releasing the decoder or by requesting a key frame and skipping to one. Decoded frames come back
 * through onDecodedFrame. startCapture must run before any unit is kept, because it clears stopped
 * and subscribes to the provider; stopCapture and dispose undo all of this.
 */
package org.webrtc;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class HDZ3H264Capturer implements VideoCapturer,VideoDecoder.Callback ,RawH264Consumer{

    private static final String TAG = "HDZ3H264Capturer";
    /**
     * A copy-on-write list lets observers be added or removed while onDecodedFrame is iterating it
     * on the decoder's thread.
     */
    private List<CapturerObserver> capturerObservers;
    private final EglBase.Context sharedContext;
    private int width;
    private int height;
    private int frame_decoded;
    private byte stream_id;
    private boolean stopped;

    private VideoDecoder decoder;
    private boolean decoder_initialized;
    /**
     * Shared by two paths: null frames in onDecodedFrame and ERROR results in tick both increment
     * it, and it returns to 0 only after a decoder reset.
     */
    private int sum_errors;
    private RawH264Provider provider;
    private Timer timer = new Timer("HDZ3H264Capture", true);
    /**
     * Filled on the provider's thread and drained on the timer thread, hence the lock-free
     * concurrent queue.
     */
    private ConcurrentLinkedQueue<byte[]> nal_queue;
    private boolean decoding;
    private VideoDecoder.DecodeInfo decodeinfo;
    private int ticked;
    private int framerate;
    private boolean scheduled;
    private boolean subscribed;
    private final TimerTask tickTask = new TimerTask() {
        @Override
        public void run() {
            tick();
        }
    };

    public HDZ3H264Capturer(EglBase.Context c,RawH264Provider p,byte streamid) throws Exception {
        capturerObservers = new CopyOnWriteArrayList<>();
        sharedContext=c;
        // Starting as stopped means units offered before startCapture are dropped by OnH264Nal.
        stopped=true;
        scheduled=false;
        ticked=0;
        nal_queue=new ConcurrentLinkedQueue<>();
        provider=p;
        stream_id=streamid;
        sum_errors=0;
        frame_decoded=0;
        decoding=false;
        subscribed = false;
        decodeinfo= new VideoDecoder.DecodeInfo(false,0L);
    }
    @Override
    public void OnH264Nal(byte[] nal) {
        if (nal_queue!=null&&!stopped){
            nal_queue.add(nal);
        }
    }
    /**
     * Builds a surface-decoding AndroidVideoDecoder on sharedContext but leaves initDecode to
     * tick; if no codec qualifies, decoder stays null and tick logs and retries on its next run.
     */
    private void reset_decoder()
    {
        decoder=null;
        VideoCodecMimeType type = VideoCodecMimeType.H264;
        MediaCodecInfo codecInfo= findCodecForType(type);
        if (codecInfo == null) {
            return;
        }
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(type.mimeType());
        decoder = new AndroidVideoDecoder(
                new MediaCodecWrapperFactoryImpl(), codecInfo.getName(), type,
                MediaCodecUtils.selectColorFormat(MediaCodecUtils.DECODER_COLOR_FORMATS, capabilities),
                        sharedContext /* sharedContext */, true /* enableSurfaceDecode */);
        decoder_initialized=false;
    }
    /**
     * Returns the first codec that is not an encoder, whose name does not start with
     * "OMX.google.", and that passes isSupportedCodec; returns null if none does, and a codec
     * whose info cannot be read is logged and skipped.
     */
    private MediaCodecInfo findCodecForType(VideoCodecMimeType type) {
        MediaCodecInfo ret=null;
        // Find the first suitable decoder that is not Google's software decoder
        for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
            MediaCodecInfo info = null;
            try {
                info = MediaCodecList.getCodecInfoAt(i);
            } catch (IllegalArgumentException e) {
                Logging.e(TAG, "Cannot retrieve decoder codec info", e);
            }

            if (info == null||info.isEncoder()||info.getName().startsWith("OMX.google.")) {
                continue;
            }
            if (isSupportedCodec( info,type)){
                ret=info;
                break;
            }
        }
        return ret;
    }

    /**
     * A codec qualifies only if it handles the type and selectColorFormat finds one of
     * DECODER_COLOR_FORMATS in its capabilities; any exception while reading capabilities counts
     * as unsupported.
     */
    private boolean isSupportedCodec(MediaCodecInfo info,VideoCodecMimeType type) {
        final String codecName = info.getName();
        if (!MediaCodecUtils.codecSupportsType(info, type)) {
            return false;
        }    // Check if this H264 decoder supports the colorformat.
        MediaCodecInfo.CodecCapabilities capabilities;
        Integer colorformat;
        try {
            capabilities = info.getCapabilitiesForType(type.mimeType());
            colorformat=MediaCodecUtils.selectColorFormat(MediaCodecUtils.DECODER_COLOR_FORMATS, capabilities);
        } catch (Exception e) {
            Logging.e(TAG, "Can not retrieve decoder capabilities", e);
            return false;
        }
        if (colorformat== null ) {
            return false;
        }
        Logging.d(TAG, "the decoder "+codecName+" will be used!");
        return true;
    }
    @Override
    public void onDecodedFrame(VideoFrame frame, Integer decodeTimeMs, Integer qp) {
        if (frame != null) {
            // The pre-increment makes the log fire at frame 1000, 2000 and so on.
            if (++frame_decoded%1000==0) {
                Logging.d(TAG, "Hardware decoder 1000 video frames decoded="+frame_decoded+" ts="+frame.getTimestampNs());
            }
            for (CapturerObserver observer : capturerObservers) {
                observer.onFrameCaptured(frame);
            }
            // Released once every observer has seen it, so an observer that needs the frame after
            // its callback must retain it.
            frame.release();
        }else{
             if (sum_errors%10==0) {
                 Logging.e(TAG, "Hardware decoder (capture) got null video frames. errors="+sum_errors);
             }
            sum_errors++;
        }
    }
    private VideoCodecStatus decode(){
        VideoCodecStatus status=VideoCodecStatus.TIMEOUT;
        byte[] nal=nal_queue.poll();

        if (nal!=null&&nal.length>=5){
            // Byte 4 follows a 4-byte start code, and its low five bits are the nal_unit_type; for
            // example 0x67 & 0x1f = 7 (SPS), so with 5 (IDR) and 8 (PPS) the unit is marked a key
            // frame.
            int nal_type=(nal[4]&0x1f);
             // elapsedRealtime gives milliseconds, so the capture timestamp only has millisecond
             // resolution even though it is stored in nanoseconds.
             long startTimeNs = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
            boolean is_keyframe=nal_type==5||nal_type==7||nal_type==8;
            final EncodedImage.FrameType frameType =
                    is_keyframe ? EncodedImage.FrameType.VideoFrameKey : EncodedImage.FrameType.VideoFrameDelta;
            // Copied into a direct buffer and rewound so the decoder reads from position 0.
            ByteBuffer frameBuffer=ByteBuffer.allocateDirect(nal.length);
            frameBuffer.put(nal);
            ((Buffer) frameBuffer).rewind();

            EncodedImage.Builder builder = EncodedImage.builder()
                    .setCompleteFrame(true)
                    .setEncodedWidth(width)
                    .setEncodedHeight(height);
            builder.setBuffer(frameBuffer, null);
            builder.setFrameType(frameType);
            builder.setCaptureTimeNs(startTimeNs);

            status= decoder.decode(builder.createEncodedImage(),decodeinfo);
        }else{
            try {
                // With no usable unit the method returns TIMEOUT, which ends the drain loop in
                // tick.
                TimeUnit.NANOSECONDS.sleep(15);
            }catch (InterruptedException e){};
        }

        return status;
    }
    /**
     * Synchronized so a tick cannot overlap myrelease's decoder release.
     */
    public synchronized void tick(){
        if (stopped){
            return;
        }
        if(!decoder_initialized) {
            if (decoder == null) {
                reset_decoder();
            }
            if (decoder == null) {
                Logging.e(TAG, "hardware decoder can not be initilized!");
                return;
            }
            VideoDecoder.Settings settings = new VideoDecoder.Settings(4, width, height);
            // initDecode registers this object as the callback, which is how frames reach
            // onDecodedFrame; on failure the tick returns and the next tick tries again.
            if (decoder.initDecode(settings, this) == VideoCodecStatus.OK) {
                decoder_initialized = true;
            } else {
                Logging.e(TAG, "RawH264 (capture) decoder can not be initilized !");
                return;
            }
        }
        decoding=true;
        VideoCodecStatus decodestatus=decode();
        // A single tick keeps decoding while each call returns OK and units remain, so a backlog
        // is drained at once instead of at one unit per tick.
        while (decodestatus==VideoCodecStatus.OK&&!nal_queue.isEmpty()&&!stopped){
            decodestatus=decode();
        }
        decoding=false;
        boolean is_to_reset=false;
        if (decodestatus==VideoCodecStatus.OK){
            if (++ticked%1000==0){
                Logging.d(TAG, "Hardware decoder 1000 frame ticked="+ticked);
            }
        } else {
            if (decodestatus == VideoCodecStatus.ERROR) {
                // Pre-increment means that with the counter already at 5, the next ERROR makes it
                // 6 and triggers the reset.
                if (++sum_errors > 5) {
                    is_to_reset = true;
                }
            }
            if (is_to_reset){
                Logging.d(TAG, "Hardware decoder decoder error reached limit,reset it! errors="+sum_errors);
                // decoder stays non-null here, so the next tick calls initDecode on the same
                // object instead of building a new one through reset_decoder.
                decoder_initialized=false;
                decoder.release();
                sum_errors = 0;
            }
            // After NO_OUTPUT, a key frame is requested and queued units are discarded until the
            // queue is empty or its head is a unit of type 5, 7 or 8, which is kept.
            if (decodestatus == VideoCodecStatus.NO_OUTPUT) {
                provider.requestKeyFrame(stream_id);
                // Drop queued NAL units up to the next key frame
                for (;;) {
                    byte[] nal = nal_queue.peek();
                    if (nal != null) {
                        // Units shorter than 5 bytes are treated as type 0 and therefore
                        // discarded.
                        int nal_type = nal.length >= 5 ? (nal[4] & 0x1f) : 0;
                        if (nal_type == 5 || nal_type == 7 || nal_type == 8) {
                            break;
                        }
                        nal_queue.poll();
                    } else {
                        break;
                    }
                }
            }
        }
    }
    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        // Only the observer is recorded; the texture helper and context are not used.
        if (capturerObserver!=null){
            capturerObservers.add(capturerObserver);
        }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    @Override
    public void change_resolution(int width, int height) {
        // Only affects the dimensions stamped on later encoded images; decoder settings take width
        // and height only at initDecode.
        this.width= width;
        this.height=height;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        this.width= width;
        this.height=height;
        // The timer period is 1000 / framerate in whole milliseconds, so 30 fps gives 33 ms and
        // the default 5 gives 200 ms.
        if (framerate<=0){
            framerate=5;
        }
        this.framerate=framerate;
        stopped=false;
        // A new timer and task are created for each start, because a cancelled timer cannot
        // schedule again.
        if (!scheduled) {
            timer.cancel();
            timer = new Timer("HDZ3H264Capture", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    tick();
                }
            }, 0, 1000 / framerate);
            scheduled = true;
        }
        // Subscribed at most once per start, so repeated starts do not register twice with the
        // provider.
        if (!subscribed){
            provider.Subscribe(this,stream_id);
            subscribed=true;
        }
    }

    @Override
    public void stopCapture() throws InterruptedException {
        myrelease();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    public void addCaptureObserver(CapturerObserver c){
        if (c!=null){
            capturerObservers.add(c);
        }
    }
    public void deleteCaptureObserver(CapturerObserver c){
        if (c!=null){
            capturerObservers.remove(c);
        }
    }
    private void myrelease(){
      // Setting stopped first makes OnH264Nal drop new units and tick return early before the
      // queue is emptied and the decoder released.
      stopped=true;
      if (subscribed){
          provider.Unsubscribe(this,stream_id);
          subscribed=false;
          // The queue is emptied only when a subscription existed, so units left from a previous
          // run cannot be decoded after a restart.
          for (;;) {
              byte[] nal = nal_queue.poll();
              if (nal != null) {
              } else {
                  break;
              }
          }
      }
      // Taking the same lock as tick ensures the decoder is not released in the middle of a
      // decode.
      synchronized (this) {
          if (decoder_initialized) {
              decoder_initialized=false;
              decoder.release();
          }
      }
      if (scheduled){
          timer.cancel();
          // Clearing scheduled makes the next startCapture build a fresh timer.
          scheduled=false;
      }
    }
    @Override
    public void dispose() {
          myrelease();
    }
}
