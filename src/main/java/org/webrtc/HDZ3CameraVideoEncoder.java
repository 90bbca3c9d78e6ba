/*
 * Passes H.264 from a RawH264Provider through WebRTC's VideoEncoder interface instead of encoding
 * frames itself. encode only queues an EncodedImage.Builder with the frame's timestamp, size and
 * rotation; its first call also starts a timer and subscribes to the provider. Each timer tick
 * runs deliverEncodedImage, which pairs the oldest queued builder with one NAL unit polled from
 * the provider and hands the result to the callback. Nothing is delivered until a key frame, SPS
 * or PPS unit arrives. initEncode and release reset the timer, queue and subscription so the cycle
 * can start again.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/** Encoder that delivers H.264 NAL units polled from a RawH264Provider. */
class HDZ3CameraVideoEncoder implements VideoEncoder,RawH264Consumer {

  /**
   * encode drops a frame only once more than this many builders are waiting, so up to three can be
   * pending.
   */
  private static final int MAX_ENCODER_Q_SIZE = 2;
  private static final int MEDIA_CODEC_RELEASE_TIMEOUT_MS = 5000;
  private static final int MAX_VIDEO_FRAMERATE = 30;
  private static final String TAG = "HDZ3CameraVideoEncoder";

  // This thread checker will be bound to the first thread.
  private final ThreadUtils.ThreadChecker encodeThreadChecker = new ThreadUtils.ThreadChecker();

  private final Map<String,String> params;

  private final BitrateAdjuster bitrateAdjuster;

  // The callback to notify when an encoded frame is ready.
  private VideoEncoder.Callback callback;
  private volatile boolean running;
  private volatile Exception shutdownException;

    // Presentation timestamp of the last requested (or forced) key frame.
  private long lastKeyFrameNs;

  private int adjustedBitrate;

  private ByteBuffer configBuffer;

  // A queue of EncodedImage.Builders, one per frame passed to encode(), filled with the
  // frame information and completed once a NAL unit is polled from the provider.
  private final BlockingDeque<EncodedImage.Builder> outputBuilders = new LinkedBlockingDeque<>();

  private boolean automaticResizeOn = false;

  private final int keyFrameIntervalSec; // Base interval for generating key frames.
  /**
   * Zero from the constructor; shouldForceKeyFrame treats any value of 0 or less as no forced key
   * frames.
   */
  private final long forcedKeyFrameNs; // Interval for forcing key frames.

  private int width;
  private int height;
  private boolean stopped;
  private boolean scheduled;
  private boolean subscribed;
  private Timer timer;
  private TimerTask tickTask;
  private boolean starting;
  private boolean start_encoding;
  private int capture_frames;
  /**
   * Stream passed to every provider call; the constructor sets it to 0.
   */
  private byte stream_id;
  private boolean must_keyframe;
  private boolean need_change_resolution;
  private RawH264Provider provider;
  private int init_bitrate;
  private int init_framerate;
  private int framerate;

  private int sum_errors;

  public HDZ3CameraVideoEncoder( Map<String,String> params,
                                RawH264Provider provider,int width ,int height,int framerate ) {
    this.params = params;

    this.provider = provider;

    this.keyFrameIntervalSec = 20;
    this.forcedKeyFrameNs = 0;
    this.bitrateAdjuster = new BaseBitrateAdjuster();
    encodeThreadChecker.detachThread();

    this.width = width;
    this.height = height;
    this.stopped = false;
    this.scheduled = false;
    this.sum_errors = 0;
    this.subscribed = false;
    this.timer = null;
    this.capture_frames = 0;
    this.must_keyframe = false;
    this.need_change_resolution = false;

    this.stream_id = 0;

    this.framerate = framerate;
    // Clamped to at least 5 because the timer period is 1000 / framerate ms, which caps the gap
    // between ticks at 200 ms.
    if(this.framerate < 5)
      this.framerate = 5;

    this.start_encoding = false;

    Logging.d(TAG, "Create HDZ3 camera encoder ssrc="
                    + params.get("has_ssrc") +
                    " framerate=" + this.framerate);
  }

  private TimerTask createTickTask() {
    return new TimerTask() {
      @Override
      public void run() {
        tick();
      }
    };
  }

  public void tick() {
    if(stopped) return;

    deliverEncodedImage();
  }



  private void change_encoder_settings(){
    if(need_change_resolution && subscribed && provider!=null){
      provider.change_encoder_bitrate(init_bitrate,stream_id);
      need_change_resolution = false;
    }
  }

  @Override
  public VideoCodecStatus initEncode(Settings settings, Callback callback) {
    encodeThreadChecker.checkIsOnValidThread();

    this.callback = callback;
    automaticResizeOn = false;

    // Targets are left unchanged when either value is 0; startBitrate is in kbps, hence the
    // multiplication by 1000.
    if (settings.startBitrate != 0 && settings.maxFramerate != 0) {
      bitrateAdjuster.setTargets(settings.startBitrate * 1000, settings.maxFramerate);

    }
    adjustedBitrate = bitrateAdjuster.getAdjustedBitrateBps();

    Logging.d(TAG, "initEncode(HDZ3): " + width + " x " + height + ". @ " + settings.startBitrate
                    + "kbps. Fps: " + settings.maxFramerate + " ssrc=" + this.params.get("has_ssrc") );

    this.start_encoding = false;

    this.tickTask = null;

    // Maps the start bitrate in kbps to a width: for example, 600 becomes 768 with width 960, and
    // 1500 gives 1280. The result is only logged, and only when it differs from the current width.
    if(settings.maxFramerate!=60){
      int bitrate = settings.startBitrate;
      int new_width;
      if(bitrate <= 512) {
        bitrate = 512;
        new_width = 640;
      }
      else if(bitrate < 768) {
        bitrate = 768;
        new_width = 960;
      }
      else if(bitrate < 1024) new_width = 960;
      else if(bitrate < 2000) new_width = 1280;
      else new_width = 1920;
      if(new_width != width ) {
        Logging.d(TAG, "initEncode may try to  change bitrate=" + bitrate );
      }
    }

    return initEncodeInternal(settings);
  }

  private VideoCodecStatus initEncodeInternal(
          Settings settings) {
    // Set first so a tick from an earlier timer returns without delivering while the state is
    // reset.
    this.stopped = true;
    try {
      // Throws IllegalStateException when called on a thread other than the one bound to the
      // checker, and that case is reported as FALLBACK_SOFTWARE.
      encodeThreadChecker.checkIsOnValidThread();
      lastKeyFrameNs = -1;

    } catch (IllegalStateException e) {
      Logging.e(TAG, "initEncodeInternal failed", e);
      return VideoCodecStatus.FALLBACK_SOFTWARE;
    }

    // A cancelled Timer cannot schedule again, so it is dropped and scheduled is cleared; the next
    // encode then creates a new timer.
    if(this.timer != null){
      this.timer.cancel();
      this.timer = null;
    }
    if(this.tickTask != null){
      this.tickTask.cancel();
      this.tickTask = null;
    }


    this.scheduled = false;
    this.running = true;
    this.start_encoding = false;
    outputBuilders.clear();
    return VideoCodecStatus.OK;
  }

  @Override
  public void change_resolution(int width,int height) {
    this.width = width;
    this.height = height;
  }
  @Override
  public VideoCodecStatus release() {
    encodeThreadChecker.checkIsOnValidThread();

    this.stopped = true;
    // Clearing subscribed makes the next encode subscribe again and request a new key frame.
    if(this.subscribed) {
      this.subscribed = false;
      this.provider.Unsubscribe(this,this.stream_id);
      this.starting = false;
    }
    if (this.timer != null) {
      Logging.d(TAG, "end of  schedule timer!");
      this.timer.cancel();
      this.timer = null;
      if(this.tickTask!=null){
        this.tickTask.cancel();
        this.tickTask = null;
      }
      this.scheduled = false;
    }
    this.running = false;
    outputBuilders.clear();
    VideoCodecStatus returnValue = VideoCodecStatus.OK;
    // Detaching lets the next initEncode bind the checker to whichever thread calls it.
    encodeThreadChecker.detachThread();

    return returnValue;
  }

  @Override
  public VideoCodecStatus encode(VideoFrame frame, EncodeInfo info) {
    encodeThreadChecker.checkIsOnValidThread();
    // The timer period is 1000 / framerate ms, for example 33 ms at 30 fps, and the first tick
    // fires at once.
    if(!scheduled){
      Logging.d(TAG, "begin to schedule timer,framterate=" +
              this.framerate );
      scheduled = true;
      timer = new Timer("HDZ3Encoder", true);
      tickTask = createTickTask();
      timer.schedule(tickTask, 0,1000 / this.framerate);

      stopped = false;
    }
    if(!subscribed) {
      this.starting = true;
      this.subscribed = true;
      this.provider.Subscribe(this,this.stream_id);
      // change_encoder_settings acts only when subscribed is true, so it has to follow the flag
      // being set.
      change_encoder_settings();
      this.provider.requestKeyFrame((byte)0);
      Logging.d(TAG, "HDZ3 begin to get data from camera h264 stream!");
    }

    // The size is checked before offering, so with MAX_ENCODER_Q_SIZE 2 a fourth pending builder
    // is never added and the frame returns NO_OUTPUT.
    if (outputBuilders.size() > MAX_ENCODER_Q_SIZE) {
      // Too many frames in the encoder.  Drop this frame.

      Logging.e(TAG, "Dropped frame, encoder queue full:" + outputBuilders.size());
      return VideoCodecStatus.NO_OUTPUT;
    }

    boolean requestedKeyFrame = false;
    for (EncodedImage.FrameType frameType : info.frameTypes) {
      if (frameType == EncodedImage.FrameType.VideoFrameKey) {
        requestedKeyFrame = true;
      }
    }

    // A key frame is requested from the provider for stream_id when WebRTC asks for one or
    // shouldForceKeyFrame returns true.
    if (requestedKeyFrame || shouldForceKeyFrame(frame.getTimestampNs())) {
      requestKeyFrame(frame.getTimestampNs());
    }

    // The builder holds only metadata for now; deliverEncodedImage adds the payload and frame type
    // once a NAL unit is polled.
    EncodedImage.Builder builder = EncodedImage.builder()
                                           .setCaptureTimeNs(frame.getTimestampNs())
                                           .setCompleteFrame(true)
                                           .setEncodedWidth(width)
                                           .setEncodedHeight(height)
                                           .setRotation(frame.getRotation());
    outputBuilders.offer(builder);


    return VideoCodecStatus.OK;
  }

  public VideoCodecStatus setChannelParameters(short packetLoss, long rtt) {
    encodeThreadChecker.checkIsOnValidThread();
    return VideoCodecStatus.OK;
  }

  @Override
  public VideoCodecStatus setRateAllocation(BitrateAllocation bitrateAllocation, int framerate) {
    encodeThreadChecker.checkIsOnValidThread();

    // The frame rate is capped at 30 for the bitrate adjuster; the timer period set in encode does
    // not change.
    if(framerate > MAX_VIDEO_FRAMERATE) {
      framerate = MAX_VIDEO_FRAMERATE;
    }

    bitrateAdjuster.setTargets(bitrateAllocation.getSum(), framerate);
    return VideoCodecStatus.OK;
  }

  @Override
  public ScalingSettings getScalingSettings() {
    encodeThreadChecker.checkIsOnValidThread();
    if (automaticResizeOn) {
      // Low and high QP thresholds for quality scaling; initEncode sets automaticResizeOn to
      // false.
      return new ScalingSettings(20,
              29);
    } else {
      return ScalingSettings.OFF;
    }
  }

  @Override
  public String getImplementationName() {
    return "UT12HWEncoder";
  }

  private boolean shouldForceKeyFrame(long presentationTimestampNs) {
    encodeThreadChecker.checkIsOnValidThread();
    // True only when forcedKeyFrameNs is positive and more than that much time has passed since
    // lastKeyFrameNs.
    return forcedKeyFrameNs > 0 && presentationTimestampNs > lastKeyFrameNs + forcedKeyFrameNs;
  }

  private void requestKeyFrame(long presentationTimestampNs) {
    // On failure the error is logged and lastKeyFrameNs stays unchanged, so the forced interval
    // still counts from the previous key frame.
    try {
        if(this.provider != null)
          this.provider.requestKeyFrame(stream_id);
    } catch (IllegalStateException e) {
      Logging.e(TAG, "requestKeyFrame failed", e);
      return;
    }
    lastKeyFrameNs = presentationTimestampNs;
  }
  @Override
  public void OnH264Nal(byte[] bytes) {

  }
  protected void deliverEncodedImage() {
    // Runs on the timer thread. Exceptions are caught because an uncaught one in a TimerTask ends
    // the Timer thread and stops all later ticks.
    try{
      if(!subscribed) {
        try {
          TimeUnit.NANOSECONDS.sleep(50);
          Logging.w(TAG, "Encoder is not ready for reading,stream=" + this.stream_id);
          return;
        } catch (InterruptedException e) {
          return;
        }
      }

      // One builder is taken per tick; if the provider then has no NAL unit, that builder is
      // discarded and its frame produces no output.
      EncodedImage.Builder builder = outputBuilders.poll();
      if(builder == null) {
        try {
          TimeUnit.NANOSECONDS.sleep(50);
          Logging.w(TAG, "Encoder is far behind reading,stream=" + this.stream_id);
          return;
        } catch (InterruptedException e) {
          return;
        }
      }
      byte[] nals = null;

      if(this.provider!=null)
        nals = this.provider.poll();

      if( null != nals ) {
        // Byte 4 is the NAL header after a 4-byte start code, and its low five bits give the type:
        // 5 for an IDR slice, 7 for SPS and 8 for PPS. A header of 0x65, for example, has type 5.
        final boolean isKeyFrame = (nals[4]&0x1F)==5 || (nals[4]&0x1F)==7|| (nals[4]&0x1F)==8; //sps ,pps ,i frame
        if(isKeyFrame) {start_encoding = true;}
        else{
          //i frame must be always the first frame
          if(!start_encoding){
            // Delta units before the first key-type unit cannot be decoded, so each is dropped
            // along with its builder and another key frame is requested.
            requestKeyFrame(stream_id);

            return;
          }

        }
        if(start_encoding) {
          // Logs on the first delivered unit, on every 100th after it and on every key-type unit.
          if (capture_frames++ % 100 == 0 || isKeyFrame) {
            Logging.d(TAG, "HDZ3 got nals frames=" + capture_frames + " length=" + nals.length + " iskeyframe=" + isKeyFrame);
          }
          must_keyframe = false;
          final int keyFrameSize = nals.length;
          // The encoded size is reported so the adjuster can track the bitrate actually produced.
          this.bitrateAdjuster.reportEncodedFrame(keyFrameSize);

          // A direct buffer is filled with a copy of the NAL bytes and rewound so the consumer
          // reads from the start.
          final ByteBuffer payload = ByteBuffer.allocateDirect(nals.length);

          payload.put(nals);
          payload.rewind();

          final EncodedImage.FrameType frameType = isKeyFrame ? EncodedImage.FrameType.VideoFrameKey : EncodedImage.FrameType.VideoFrameDelta;
          // Build the final encoded image
          builder.setBuffer(payload, null).setFrameType(frameType);

          // The callback runs on the timer thread, not on the thread that called encode.
          callback.onEncodedFrame(builder.createEncodedImage(),
                  new CodecSpecificInfo());
        }
      }
    } catch (IllegalStateException e) {
      Logging.e(TAG, "deliverEncodedImage failed", e);
    } catch (Exception e) {
      Logging.w(TAG, "deliverEncodedImage failed: " + e.getMessage());

    }
  }

  private void releaseCodecOnOutputThread() {


    Logging.d(TAG, "Releasing UT12 camera on output thread");
    configBuffer = null;
    Logging.d(TAG, "Release on output thread done");
  }

  private VideoCodecStatus updateBitrate() {
    return VideoCodecStatus.OK;
  }
}
