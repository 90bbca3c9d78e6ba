/*
 * Turns a subscribed stream of raw H.264 or H.265 NAL units into VideoFrames for WebRTC capturer
 * observers. OnH264Nal queues each NAL from the RawH264Provider, and a daemon Timer started by
 * startCapture calls tick. Each tick builds and initializes a decoder if none is ready (a
 * MediaCodec AndroidVideoDecoder, an MT130NativeDecoder or an H264Decoder native handle), then
 * decodes one queued NAL. Decoded frames return through onDecodedFrame and go to every registered
 * observer. Decoder results steer recovery: two ERRORs in a row rebuild the decoder, and NO_OUTPUT
 * requests a key frame and trims the queue; stopCapture and dispose share one release path, after
 * which startCapture can start again.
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

public class UT12H264Capturer implements MyDecoderCallback,VideoCapturer, VideoDecoder.Callback , RawH264Consumer{
    /**
     * Selects the H264Decoder path; tick, decode, reset_decoder and myrelease each branch on
     * use_softdecoder.
     */
    public void force_usesoft()
    {
        use_softdecoder=true;
    }
  private static final String TAG = "UT12H264Capturer";
  private final EglBase.Context sharedContext;
  private RawH264Provider provider;
  private byte stream_id;
  private boolean is_h265;
  private int width;
  private int height;
  private boolean use_mt130_decoder;
  private boolean use_softdecoder;
  /**
   * Concurrent queue, so OnH264Nal can add while the Timer thread polls in tick and decode.
   */
  private ConcurrentLinkedQueue <byte[] >nal_queue;
  private boolean scheduled;
  private TimerTask tickTask;
  private boolean stopped;
  private boolean subscribed;
  private boolean decoder_initialized;
  /**
   * Volatile because myrelease reads it on another thread to wait for a decode in progress.
   */
  private volatile boolean decoding;
  /**
   * False only while onDecodedFrame is looping over observers; a frame arriving then is dropped.
   */
  private boolean frameDeliveried;
  /**
   * Copy-on-write list, so observers can be added or removed while a frame is being delivered.
   */
  private List<CapturerObserver> capturerObservers = new CopyOnWriteArrayList<>();
  private long decoded_time;
  private long current_time;
  private long decodercallback;
  /**
   * Count of consecutive ERROR results, cleared by any OK result.
   */
  private int sum_errors;
  private int ticked;
  private Timer timer;
  private int framerate;
  private VideoDecoder.DecodeInfo decodeinfo;
  private int frame_decoded;
  private VideoDecoder decoder;
  private H264Decoder sdecoder;
  /**
   * Native decoder handle from H264Decoder; 0 means none exists, and decodercallback holds the
   * handle returned by initDecode, also 0 when unset.
   */
  private long nativedecoder;
  
    private boolean need_reinit;
    /**
     * java.util.Timer throws when a task is scheduled twice or after cancel, so each schedule
     * needs a fresh TimerTask; the previous one is cancelled and the new one is stored in tickTask
     * as well as returned.
     */
    private TimerTask createTickTask() {
        final TimerTask prevTickTask = tickTask;
        if (prevTickTask != null) { // 取消上一个tick任务
            prevTickTask.cancel();
        }
        tickTask=null;
        return tickTask = new TimerTask() { //触发解码
            @Override
            public void run() {
                tick();
            }
        };
    }
  /**
   * Uses the MediaCodec path rather than the MT130 decoder.
   */
  public UT12H264Capturer(EglBase.Context sharedContext, RawH264Provider provider, byte stream_id) throws Exception {
    this(sharedContext, provider, stream_id, false);
  }
  /**
   * Releases any existing native decoder with its callback handle, then creates a new one and
   * clears decoder_initialized so the next tick runs initDecode on it.
   */
  private void reset_softdecoder()
  {
    if(nativedecoder!=0)
    {
    	sdecoder.Release( nativedecoder, decodercallback);
        sdecoder=null;
        nativedecoder=0;
        decodercallback=0;
    }
    sdecoder=new H264Decoder();
    nativedecoder=sdecoder.createNativeVideoDecoder();
    Logging.d(TAG,"create Raw FFmpeg decoder ="+nativedecoder);
    decoder_initialized=false;
  }
  /**
   * Leaves the capturer stopped, unscheduled and unsubscribed; no data flows until startCapture.
   */
  public UT12H264Capturer(EglBase.Context sharedContext, RawH264Provider provider, byte stream_id, boolean use_mt130_decoder) throws Exception {
    super();

    this.sharedContext = sharedContext;

    scheduled = false;
    // OnH264Nal drops every NAL while stopped, so nothing is queued before startCapture.
    stopped = true;
    tickTask = null;
    sum_errors = 0;
    frame_decoded = 0;
    decoding = false;
    subscribed = false;
    ticked = 0;
    nal_queue = new ConcurrentLinkedQueue <>();

    this.provider = provider;
    this.stream_id = stream_id;
    // startCapture replaces this timer with a new one before scheduling.
    timer = new Timer("ut12capture_" + stream_id, true);
    decodeinfo = new VideoDecoder.DecodeInfo(false, 0);
    need_reinit=false;
    width = 0;
    height = 0;
    this.use_mt130_decoder = use_mt130_decoder;
    frameDeliveried = true;
    use_softdecoder=false;
    nativedecoder=0;
    sdecoder=null;
    decodercallback=0;
  }
  @Override
  public void OnH264Nal(byte[] data) {
    // NALs arriving after myrelease or before startCapture are discarded here.
    if (nal_queue != null && !stopped) {
      nal_queue.add(data);
    }
  }
  /**
   * Picks the decoder for the next tick; decoder_initialized is cleared on every path that reaches
   * the end, so tick will call initDecode.
   */
  private void reset_decoder() {
    decoder = null;
    frameDeliveried = true;
    if(use_softdecoder)
    {
      reset_softdecoder();
      return;
    }
    sdecoder=null;
    if (!use_mt130_decoder) {
      VideoCodecMimeType mime;
      // is_h265 records the type chosen here; tick compares it with the provider on NO_OUTPUT to
      // detect a codec switch.
      if (provider.isH265()) {
        mime = VideoCodecMimeType.H265;
        is_h265 = true;
      } else {
        mime = VideoCodecMimeType.H264;
        is_h265 = false;
      }
      MediaCodecInfo codec = findCodecForType(mime);
      // With no usable codec, decoder stays null and tick logs and retries on its next run.
      if (codec == null)
        return;

      MediaCodecInfo.CodecCapabilities capabilities = codec.getCapabilitiesForType(mime.mimeType());

      decoder = new AndroidVideoDecoder(new MediaCodecWrapperFactoryImpl(), codec.getName(), mime,
          MediaCodecUtils.selectColorFormat(MediaCodecUtils.DECODER_COLOR_FORMATS, capabilities), sharedContext,true);
    } else {
      decoder = new MT130NativeDecoder(true);
    }
    decoder_initialized = false;
  }

  /**
   * Returns the first decoder in MediaCodecList order that supports the type, skipping encoders,
   * codecs named with the OMX.google. prefix, and entries whose info cannot be read.
   */
  private MediaCodecInfo findCodecForType(VideoCodecMimeType type) {
    for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
      MediaCodecInfo info = null;
      try {
        info = MediaCodecList.getCodecInfoAt(i);
      } catch (IllegalArgumentException e) {
        Logging.e(TAG, "Cannot retrieve decoder codec info", e);
      }
      if (info != null && !info.isEncoder()) {
        if (!info.getName().startsWith("OMX.google.")) {
          if (isSupportedCodec(info, type)) {
            return info;
          }
        }
      }
    }
    return null; // No support for this type.
  }

  // Returns true if the given MediaCodecInfo indicates a supported decoder for the given type.
  private boolean isSupportedCodec(MediaCodecInfo info, VideoCodecMimeType type)
  {
    String name = info.getName();
    if (!MediaCodecUtils.codecSupportsType(info, type))
      return false;
    // Check for a supported color format.
    Integer tmp;
    try {
      // selectColorFormat returns null when the codec offers none of DECODER_COLOR_FORMATS, which
      // rejects it below.
      tmp = MediaCodecUtils.selectColorFormat(MediaCodecUtils.DECODER_COLOR_FORMATS, info.getCapabilitiesForType(type.mimeType()));
    } catch (Exception e)
    {
      Logging.e(TAG, "Can not retrieve decoder capabilities", e);
      return false;
    }
    if(tmp == null)
    {
      return false;
    }
    Logging.d(TAG,"the decoder " +name + " will be used!");
    return true;
  }
  @Override
  public void onDecodedFrame(VideoFrame frame){
      // Callback path without timing or qp values.
      onDecodedFrame(frame,null,0);
  }
  @Override
  public void onDecodedFrame(VideoFrame frame, Integer decodeTimeMs, Integer qp) {
    if (frame == null || !frameDeliveried) {
      Logging.w(TAG, "last frame is not deliveried, drop this...");
      return;
    }
    // Logs on the first frame and every 100th; 100 frames over 4000 ms gives 100000 / 4000 = 25
    // fps.
    if(frame_decoded++ %100 ==0) {
      Logging.d(TAG, "Hardware decoder 100 video frames decoded=" + frame_decoded+" fps="+(100000/(System.currentTimeMillis() - decoded_time))+" width="+width);
      decoded_time=System.currentTimeMillis();
      // Resyncs the stored size with the provider so the next decoder initialization uses the
      // current size.
      if(provider.getWidth(stream_id) !=width||provider.getHeight(stream_id) != height)
      {
        Logging.w(TAG,"something is wrong with width and height, re-configure it!");
        width = provider.getWidth(stream_id);
        height = provider.getHeight(stream_id);
      }
    }
    frameDeliveried = false;
    for(int i=0;i<capturerObservers.size();i++) {
      capturerObservers.get(i).onFrameCaptured(frame);
    }
    frameDeliveried = true;
  }
  /**
   * Takes one NAL from the queue, classifies it as key or delta, and decodes it; the result is a
   * VideoCodecStatus ordinal that tick compares against OK, ERROR and NO_OUTPUT.
   */
  private int decode() {
    byte[] frame_data = nal_queue.poll();

    boolean this_is_key = false;
    if (frame_data != null && frame_data.length >= 5) {
      // Reads the NAL header byte that follows a four-byte start code.
      byte nal_type = frame_data[4];
      if (!is_h265) {//h264
        // H.264 treats only an SPS as key: 0x67 & 31 = 7.
        int h264_nal_type = nal_type & 31;
        this_is_key = h264_nal_type == 7;
      } else {//h265
        // H.265 treats IRAP types 16 to 21 and VPS, SPS, PPS (32 to 34) as key: 0x40 gives (0x40 &
        // 0x7e) >> 1 = 32.
        int h265_nal_type = (nal_type & 0x7e) >> 1;
        this_is_key = (h265_nal_type >= 16 && h265_nal_type <= 21)
            || h265_nal_type == 34 || h265_nal_type == 33 || h265_nal_type == 32;
      }
    } else {
      // An empty queue or a NAL under 5 bytes gives TIMEOUT, which tick ignores; a short NAL is
      // already polled and so discarded.
      return VideoCodecStatus.TIMEOUT.ordinal();
    }
    int ret=VideoCodecStatus.OK.ordinal();
    int nr = nal_queue.size();
    // With more than 20 NALs still waiting, the backlog and the NAL just polled are dropped and a
    // key frame is requested, so decoding restarts from a key NAL.
    if(nr>20)
    {
      Logging.w(TAG,"too many nals queued stream="+ stream_id+" size="+nr+" framerate="+framerate);
      while (nal_queue.poll()!=null ) {
      }
      provider.requestKeyFrame(stream_id);
      return VideoCodecStatus.TIMEOUT.ordinal();
    }
    
    if (!this.use_softdecoder) {
      // Capture time is elapsedRealtime in milliseconds, converted to nanoseconds.
      final long nanos = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
      EncodedImage.FrameType frame_type;
      if (this_is_key) {
        frame_type = EncodedImage.FrameType.VideoFrameKey;
      } else {
        frame_type = EncodedImage.FrameType.VideoFrameDelta;
      }
      // Copies into a direct buffer; rewind puts the position back to 0 so the decoder reads the
      // whole NAL.
      ByteBuffer bytebuffer_data = ByteBuffer.allocateDirect(frame_data.length);
      bytebuffer_data.put(frame_data);
      ((Buffer) bytebuffer_data).rewind();
      EncodedImage.Builder frameBuilder = EncodedImage.builder().setCompleteFrame(true)
              .setEncodedWidth(provider.getWidth(stream_id)).setEncodedHeight(provider.getHeight(stream_id));
      frameBuilder.setBuffer(bytebuffer_data, null).setFrameType(frame_type);
      
      ret = decoder.decode(frameBuilder.setCaptureTimeNs(nanos).createEncodedImage(), decodeinfo).ordinal();
      return ret;
    } else {
    	// The native decoder gets the key flag, a millisecond timestamp and the raw bytes.
    	ret=sdecoder.Decode(nativedecoder, this_is_key, SystemClock.elapsedRealtime(), frame_data);
    }
    return ret;
  }

  @Override
  public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
      if(capturerObserver != null)  this.capturerObservers.add(capturerObserver);
  }

  @Override
  public void change_resolution(int width, int height) {
    // Only stores the size; it takes effect the next time tick initializes a decoder.
    if (this.width == width && this.height == height)return;
    this.width = width;
    this.height = height;
    need_reinit=false;
    Logging.d(TAG,"hardware decoder resolution changed to width=" + this.width);
  }
  public void tick()
  {
	  // After myrelease sets stopped, a tick already queued on the timer does nothing.
	  if(stopped)return;
	  if(!use_softdecoder) {
          if (!decoder_initialized) {
            if (decoder == null)
              reset_decoder();
            if (decoder == null) {
              Logging.e(TAG, "hardware decoder can not be initilized!");
              return;
            }
            // number of decoding cores
            VideoDecoder.Settings dec_settings = new VideoDecoder.Settings(4, width, height);
            if (decoder.initDecode(dec_settings, this) != VideoCodecStatus.OK) {
              Logging.e(TAG, "RawH264 (capture) decoder can not be initilized !");
              return;
            }
            decoder_initialized = true;
          }
          if(decoder==null)return;
        }else
        {
          if(!decoder_initialized)
          {
            if(nativedecoder==0)
            {
              reset_decoder();
            }
            if(nativedecoder==0)
            {
              Logging.e(TAG, "Raw FFmpeg decoder can not be initilized!");
              return;
            }
            // initDecode returns a callback handle; 0 means failure and the next tick retries.
            long decoder_tmp=sdecoder.initDecode(nativedecoder,width,height,this);
            if(decoder_tmp==0)
            {
              Logging.e(TAG, "Raw FFmpeg decoder can not be initilized!");
              return;
            }
            Logging.e(TAG, "Raw FFmpeg decoder initilaized with callback="+decoder_tmp);
            decodercallback=decoder_tmp;
            decoder_initialized=true;
          }
        }
          int response;
          // The flag spans the whole decode so myrelease does not free the decoder mid-call.
          decoding = true;
          long decode_ts=System.currentTimeMillis();
          response=decode();// get a frame callback
          if(System.currentTimeMillis()-decode_ts>30)
          {
            Logging.w(TAG,"decode take too long time:" + (System.currentTimeMillis()-decode_ts));
          }
          decoding = false;
          if (response == VideoCodecStatus.OK.ordinal()) {
            sum_errors = 0;
            if (ticked++ % 100 == 0) {
              Logging.d(TAG, "Hardware decode f frames ticked=" + ticked + " diff time="+(System.currentTimeMillis()-current_time));
              current_time = System.currentTimeMillis();
            }
          } else {
            if (response == VideoCodecStatus.ERROR.ordinal()) {
              // Two ERROR results in a row, with no OK between them, release the decoder. The next
              // tick rebuilds a hardware decoder through reset_decoder; a software one is rebuilt
              // here at once.
              if (++sum_errors >= 2) {
                Logging.d(TAG, "Hardware decoder error reached limit,reset it! errors=" + sum_errors);
                 decoder_initialized = false;
                if (use_softdecoder) {
                  reset_decoder();
                } else {
                  decoder.release();
                }
                decoder = null;
                sum_errors = 0;
              }
            } else if (response == VideoCodecStatus.NO_OUTPUT.ordinal()) {
              // A NO_OUTPUT after the provider switched between H.264 and H.265 rebuilds the
              // decoder for the new type.
              if(provider.isH265()!=is_h265){
                //force to reset the decoder
                if (decoder != null) {
                  decoder.release();
                }
                reset_decoder();
              }
              else {
                Logging.d(TAG, "Hardware decoder ask for keyframe!");
                // Otherwise the decoder needs a key frame: request one and discard NALs that
                // cannot start decoding.
                provider.requestKeyFrame(stream_id);
                // drop queued nals up to the next key or parameter set nal, which stays queued
                byte[] frame_data = nal_queue.peek();
                while (frame_data != null) {
                  if (frame_data.length < 5) {
                    nal_queue.poll();
                    frame_data = nal_queue.peek();
                    continue;
                  }
                  byte nal_type = frame_data[4];
                  boolean found_key;
                  if (is_h265) {
                    int h265_nal_type = (nal_type & 0x7e) >> 1;
                    // This set is narrower than decode's: types 16 to 18 and PPS (34) are dropped
                    // here.
                    found_key = h265_nal_type == 19 || h265_nal_type == 20 || h265_nal_type == 21
                        || h265_nal_type == 33 || h265_nal_type == 32;
                  } else {
                    int h264_nal_type = nal_type & 31;
                    found_key = h264_nal_type == 7;
                  }
                  if (found_key) {
                    break;
                  } else {
                    nal_queue.poll();
                    frame_data = nal_queue.peek();
                  }
                }
              }
            }
          }
        }

  @Override
  public void startCapture(int width, int height, int framerate){
    current_time = System.currentTimeMillis();
    decoded_time = System.currentTimeMillis();

    this.width = provider.getWidth(stream_id);
    this.height = provider.getHeight(stream_id);
    if(framerate <= 0)
    {
      // Example: framerate 30 is stored as 34 and the tick period is 1000 / 38 = 26 ms; framerate
      // 0 becomes 5, then 9, giving 1000 / 13 = 76 ms.
      framerate = 5;
    }
        framerate = framerate +4;
    this.framerate = framerate;
    if(!scheduled) {
      timer = new Timer("ut12capture_" +stream_id, true);
      createTickTask();
      // First tick runs at once, then at a fixed rate faster than the requested frame rate.
      timer.schedule(tickTask, 0, 1000/(this.framerate+4));
      scheduled = true;
      stopped=false;
    }
    // Subscribes once and asks for a key frame, since decoding cannot start from delta NALs.
    if (!this.subscribed) {//重新订阅
      subscribed = true;
      provider.Subscribe(this, stream_id);
        Logging.d(TAG, "begin to get data from camera stream=" + stream_id+" width="+width+ " orig_width="+this.width+ " ask keyframe later!");
      provider.requestKeyFrame(stream_id);
    }
  }

  @Override
  public void stopCapture() throws InterruptedException
  {
    myrelease();
  }

  @Override
  public void changeCaptureFormat(int width, int height, int framerate) {
    // Format changes are ignored; size follows the provider and change_resolution.
    return;
  }

  @Override
  public boolean isScreencast() {
    return false;
  }
  public void addCaptureObserver(CapturerObserver capturerObserver){
    if(capturerObserver != null)  {
      capturerObservers.add(capturerObserver);
    }
  }
  public void deleteCaptureObserver(CapturerObserver capturerObserver){
    if(capturerObserver != null)  {
      capturerObservers.remove(capturerObserver);
    }
  }
  /**
   * Stops intake first, then unsubscribes and drains the queue, cancels the timer, then frees the
   * decoder. Each step is guarded by a flag it clears, so a second call does nothing and
   * startCapture can restart from scratch.
   */
  private void myrelease(){
    // Setting stopped first makes OnH264Nal drop and any further tick return early.
    stopped = true;
    if (subscribed) {
      provider.Unsubscribe(this, stream_id);
      subscribed = false;
      while (nal_queue.poll() != null) ;
    }
    if (scheduled) {
      // Cancelling both the timer and the task; startCapture creates new ones.
      timer.cancel();
      final TimerTask t = tickTask;
      if( t!=null)
      {
    	  t.cancel();
      }
      timer= null;
      tickTask=null;
      scheduled = false;
    }
    // A decoder that was never initialized is not released here.
    if (decoder_initialized) {
      decoder_initialized=false;
      // Waits for an in-flight Decode for up to 100 x 1 ms before freeing the decoder that it
      // uses.
      int loop=0;
      boolean interrupted=false;
      while(decoding&&loop++<100)
      {
        try{
            TimeUnit.NANOSECONDS.sleep(1000000);
        } catch (final InterruptedException e) {
            // interrupted, keep waiting
            interrupted=true;
        }
      }
      // Restores the interrupt status swallowed during the wait.
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
      if(!use_softdecoder)
      {
        decoder.release();
        decoder=null;
        return;
      }
      sdecoder.Release(nativedecoder,decodercallback);
      nativedecoder=0;
      decodercallback=0;
      sdecoder=null;
    }
  }
  @Override
  public void dispose() {
    // Same release path as stopCapture.
    myrelease();
  }
}
