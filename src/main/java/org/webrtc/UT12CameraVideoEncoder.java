/*
 * Feeds WebRTC with video that a provider has already compressed, instead of encoding frames
 * itself. The provider pushes H.264 or H.265 units into OnH264Nal, which queues them. Each encode
 * call takes one unit, skipping ahead to a decodable start when needed, wraps it with the frame's
 * timestamp and rotation and the stored size, and queues the builder. A daemon timer calls tick
 * about framerate+3 times per second and hands one builder per tick to the callback. initEncode
 * must run before encode; the first encode starts the timer and subscribes, the first tick sets
 * running so that incoming units are accepted, and release unsubscribes, stops the timer and
 * empties both queues.
 */
package org.webrtc;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Acts both as the WebRTC encoder and as the provider's consumer: units arrive on the provider's
 * thread, encode runs on the encoder thread and delivery runs on the timer thread, with nal_queue
 * and outputBuilders as the hand-offs between them.
 */
class UT12CameraVideoEncoder implements VideoEncoder, RawH264Consumer {
    private static final String TAG = "UT12CameraVideoEncoder";

    /**
     * Upper bound applied to the frame rate passed to setRateAllocation.
     */
    private static final int MAX_VIDEO_FRAMERATE = 32;

    /**
     * encode drops a frame when more than this many builders are still waiting, so at most seven
     * are held.
     */
    private static final int MAX_ENCODER_Q_SIZE = 6;
    private static final int MEDIA_CODEC_RELEASE_TIMEOUT_MS = 5000;

    /**
     * Fixed at 0 in the constructor, so shouldForceKeyFrame returns false and key frames are
     * requested only on demand or after queue trouble.
     */
    private final long forcedKeyFrameNs;
    private long lastKeyFrameNs;
    /**
     * Wall-clock ms of the last delivered frame, queue flush or init; OnH264Nal treats a gap over
     * 3000 ms as stalled delivery.
     */
    private long current_time;
    private long start_time;
    private int init_bitrate;

    private int init_framerate;
    /**
     * Frame rate used for the timer period and bitrate targets, never below 5.
     */
    private int framerate;
    private byte stream_id;

    private RawH264Provider provider;
    /**
     * Units received from the provider, consumed one per encode call.
     */
    private ConcurrentLinkedQueue<byte[]> nal_queue;

    private ByteBuffer configBuffer;
    private int adjustedBitrate;

    /**
     * Counts encode calls that pass the queue-size check and drives the progress log every 100
     * calls.
     */
    private int sum_errors;

    private int width;
    private int height;

    private String ssrc;

    private int capture_frames;

    /**
     * True between the first encode and release; OnH264Nal and deliverEncodedImage act only while
     * it holds.
     */
    private boolean subscribed;
    /**
     * Set by initEncodeInternal and release, cleared when encode starts the timer; tick does
     * nothing while set.
     */
    private boolean stopped;
    private boolean starting;

    // Whether the encoder accepts NAL units from the provider. Volatile because the provider
    // and the timer thread read it.
    private volatile boolean running;
    private volatile Exception shutdownException;

    /**
     * False until a unit where decoding can start has been taken from the queue; while false,
     * GetDataFromQueue skips ahead.
     */
    private boolean start_encoding;

    private final Map<String, String> params;
    private final int keyFrameIntervalSec;

    // Encoded frames waiting to be delivered by the timer task.
    private final BlockingDeque<EncodedImage.Builder> outputBuilders;
    private boolean scheduled;
    private Timer timer;

    /**
     * Whether the unit last returned by GetDataFromQueue is a key frame or parameter set; decides
     * the frame type in encode.
     */
    private boolean must_keyframe;

    private TimerTask tickTask;

    /**
     * Detached in the constructor and in release, so it binds to whichever thread next calls a
     * checked method.
     */
    private final ThreadUtils.ThreadChecker encodeThreadChecker = new ThreadUtils.ThreadChecker();

    private final BitrateAdjuster bitrateAdjuster;
    private boolean automaticResizeOn;
    private VideoEncoder.Callback callback;

    /**
     * Blocks change_resolution while set; change_encoder_settings clears it after asking the
     * provider for a new bitrate.
     */
    private boolean need_change_resolution;

    private boolean is_h265;

    public UT12CameraVideoEncoder(
        Map<String, String> params, RawH264Provider provider,
        byte streamid, int width, int height, int framerate) {
        this(params, provider, streamid, width, height, framerate, false);
    }

    /**
     * Cancels the previous task before replacing it, so a replaced task stops firing.
     */
    private TimerTask createTickTask() {
        if (this.tickTask != null) {
            this.tickTask.cancel();
        }
        this.tickTask = null;
        this.tickTask = new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        };

        return this.tickTask;
    }

    public UT12CameraVideoEncoder(
        Map<String, String> params, RawH264Provider provider,
        byte streamid, int width, int height, int framerate, boolean h265) {
        this.outputBuilders = new LinkedBlockingDeque<>();
        this.params = params;
        this.provider = provider;
        this.stream_id = streamid;
        keyFrameIntervalSec = 20;
        forcedKeyFrameNs = 0L;
        bitrateAdjuster = new BaseBitrateAdjuster();
        encodeThreadChecker.detachThread();
        this.width = width;
        this.height = height;
        this.starting = false;
        this.stopped = false;
        this.scheduled = false;
        this.sum_errors = 0;
        this.ssrc = "0";
        this.subscribed = false;
        this.timer = null;
        this.capture_frames = 0;
        this.must_keyframe = false;
        this.tickTask = null;

        this.framerate = framerate;
        // Clamped so the timer period 1000 / (framerate + 3) stays at or below 125 ms; a framerate
        // of 2 becomes 5.
        if (this.framerate < 5) {
            this.framerate = 5;
        }

        // When present, has_ssrc replaces the default "0"; it names the timer thread and selects
        // the special case in initEncode.
        if (params.get("has_ssrc") != null) {
            this.ssrc = params.get("has_ssrc");
        }
        this.need_change_resolution = false;
        this.is_h265 = h265;
    }

    public void tick() {
        // Guards against a tick that runs after initEncodeInternal or release has stopped the
        // encoder.
        if (this.stopped) {
            return;
        }

        deliverEncodedImage();
    }

    @Override
    public VideoCodecStatus initEncode(VideoEncoder.Settings settings, VideoEncoder.Callback encodeCallback) {
        encodeThreadChecker.checkIsOnValidThread();

        this.callback = encodeCallback;
        automaticResizeOn = false;

        // startBitrate is in kbps, so 1000 becomes a target of 1,024,000 bps; the target frame
        // rate is this encoder's framerate, not settings.maxFramerate.
        if (settings.startBitrate != 0 && settings.maxFramerate != 0) {
            int startBitrate = settings.startBitrate;
            this.bitrateAdjuster.setTargets(startBitrate * 1024, framerate);
        }
        this.adjustedBitrate = bitrateAdjuster.getAdjustedBitrateBps();

        // For stream 0 with ssrc 1000, picks a candidate width and bitrate from the start bitrate
        // and only logs it: 2500 gives 1920, 1500 gives 1280, 600 gives 960 at 768, 800 gives 960
        // at 800, 400 gives 640 at 512.
        if (settings.maxFramerate != 60 && this.stream_id == 0 && this.ssrc.equals("1000")) {
            int tryw = 1280;
            int trybps = settings.startBitrate;
            if (settings.startBitrate >= 2000) {
                tryw = 1920;
            } else if (settings.startBitrate < 1024) {
                if (settings.startBitrate > 512) {
                    if (settings.startBitrate < 768) {
                        trybps = 768;
                    } else {
                        trybps = settings.startBitrate;
                    }
                    tryw = 960;
                } else {
                    tryw = 640;
                    trybps = 512;
                }
            }
            if (tryw != this.width) {
		Logging.d(TAG, "initEncode may try to  change bitrate=" + trybps);
            }

        }

        Logging.d(TAG, "initEncode: " + width + " x " + height + ". @ " + settings.startBitrate
            + "kbps. Fps: " + settings.maxFramerate + " ssrc=" + this.ssrc + " h265=" + this.is_h265);

        this.start_encoding = false;
        return initEncodeInternal(settings);
    }

    private VideoCodecStatus initEncodeInternal(VideoEncoder.Settings settings) {
        this.stopped = true;
        try {
            // An IllegalStateException here makes the caller fall back to a software encoder.
            encodeThreadChecker.checkIsOnValidThread();
            lastKeyFrameNs = -1;
        } catch (IllegalStateException e) {
        	Logging.e(TAG, "initEncodeInternal failed", e);
            return VideoCodecStatus.FALLBACK_SOFTWARE;
        }

        // Stops any timer left from an earlier session; the next encode schedules a new one.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
            if (this.tickTask != null) {
                this.tickTask.cancel();
                this.tickTask = null;
            }
            this.scheduled = false;
        }

        this.scheduled = false;
        // Closes the gate in OnH264Nal until the first tick after the next encode.
        this.running = false;
        // Reuses an existing queue and drops its stale units.
        if (nal_queue != null) {
            while ((this.nal_queue.poll()) != null) {
                //discard these nals
            }
        } else {
            this.nal_queue = new ConcurrentLinkedQueue<byte[]>();
        }
        this.outputBuilders.clear();
        this.start_time = System.currentTimeMillis();
        this.current_time = System.currentTimeMillis();
        return VideoCodecStatus.OK;
    }

    @Override
    public void OnH264Nal(byte[] nal) {
        // Runs on the provider's thread; units are kept only after subscription and after the
        // timer's first tick has set running, otherwise they are discarded.
        if (this.nal_queue != null) {
            if (this.subscribed && this.running) {
                this.nal_queue.add(nal);
            }
        }
        // If more than 30 units have piled up and nothing was delivered for over 3000 ms, the
        // whole queue is dropped and the window restarts; 31 queued units 3500 ms after the last
        // delivery are all discarded.
        if (this.nal_queue.size() > 30 && System.currentTimeMillis() - current_time > 3000) {
            Logging.w(TAG, "UT12CameraEncoder may pause,force to empty queue, size=" + this.nal_queue.size() + " time past=" + (System.currentTimeMillis() - current_time));
            while ((this.nal_queue.poll()) != null) {
            }
            this.current_time = System.currentTimeMillis();
        }
    }

    @Override
    public void change_resolution(int new_width, int new_height)
    {
        // Ignored while a provider-side change is pending; otherwise the new size applies to
        // images built after this call.
        if (this.need_change_resolution) {
	    return;
        }
        this.width = new_width;
        this.height = new_height;
    }

    private void change_encoder_settings() {
	// Only for stream 0 while subscribed; sends init_bitrate to the provider and clears the flag
	// so it is sent once.
	if (this.need_change_resolution && this.subscribed && this.provider != null
	    && this.stream_id == 0) {
	    this.provider.change_encoder_bitrate(this.init_bitrate, this.stream_id);
	    this.need_change_resolution = false;
	}
    }

    @Override
    public VideoCodecStatus release() {
        Logging.w(TAG, "release encoder:" + this);
        this.stopped = true;
        if (this.subscribed) {
            Logging.w(TAG, "release unsubscribe:" + this);
            // Stops the provider from calling OnH264Nal for this stream; subscribed false also
            // makes OnH264Nal ignore late units.
            this.provider.Unsubscribe(this, this.stream_id);
            this.subscribed = false;
            this.starting = false;
        }
        if (this.nal_queue != null) {
            while ((this.nal_queue.poll()) != null) {
             //discard these nals
            }
        }
        this.outputBuilders.clear();
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
            if (this.tickTask != null) {
                this.tickTask.cancel();
                this.tickTask = null;
            }
            this.scheduled = false;
        }
        this.running = false;

        final VideoCodecStatus returnValue = VideoCodecStatus.OK;

        // Lets the next initEncode bind the checker to a different thread.
        encodeThreadChecker.detachThread();
        return returnValue;
    }

    @Override
    public VideoCodecStatus encode(
        VideoFrame videoFrame, VideoEncoder.EncodeInfo encodeInfo) {
        encodeThreadChecker.checkIsOnValidThread();
        if (this.outputBuilders.size() > MAX_ENCODER_Q_SIZE) {
            // Too many frames in the encoder.  Drop it.
            Logging.e(TAG, "Dropped frame, encoder queue full, stream="+this.stream_id + " size=" + this.outputBuilders.size());
            return VideoCodecStatus.NO_OUTPUT;
        }
        // The first encode after init starts a daemon timer; framerate 30 gives a 1000 / 33 = 30
        // ms period, slightly faster than frames arrive, so the output queue drains.
        if (scheduled == false) {

            this.timer = new Timer("ut12encoder_" + this.ssrc, true);
            this.createTickTask();
            this.timer.schedule(this.tickTask, 0, (int)(1000 / (this.framerate+3)));
            scheduled = true;
            this.stopped = false;
        }

        if (this.subscribed == false) {
            // A key frame is requested right after subscribing so that decoding can begin.
            this.subscribed = true;

            Logging.w(TAG, "subscribe:" + this + " stream_id=" + this.stream_id);
            this.provider.Subscribe(this, this.stream_id);

            this.requestKeyFrame(0);
            Logging.d(TAG, "begin to get data from camera stream=" + this.stream_id);
        }
        // Post-increment: calls 1, 101, 201 and so on log the count and the ms since the previous
        // log.
        if (sum_errors++ % 100 == 0) {
            long current = System.currentTimeMillis();
            long diff = current - start_time;
            Logging.d(TAG, "frames got from camera:" + sum_errors + " streamid=" + this.stream_id + " diff=" + diff);
            start_time = System.currentTimeMillis();
        }

        boolean requestKeyFrame = false;
        // The same flag asks the provider for a key frame and makes GetDataFromQueue skip to a
        // decodable unit.
        for (EncodedImage.FrameType frameType : encodeInfo.frameTypes) {
            if (frameType == EncodedImage.FrameType.VideoFrameKey) {
                requestKeyFrame = true;
            }
        }

        if (requestKeyFrame || shouldForceKeyFrame(videoFrame.getTimestampNs())) {
            requestKeyFrame(videoFrame.getTimestampNs());
        }
        // The sent unit is not made from this videoFrame's pixels; only its timestamp and rotation
        // are used.
        byte[] nal = GetDataFromQueue(requestKeyFrame);
        // No usable unit yet: the frame gives no output, but OK is returned.
        if (nal == null) {
            return VideoCodecStatus.OK;
        }
        EncodedImage.Builder builder = EncodedImage.builder()
                .setCaptureTimeNs(videoFrame.getTimestampNs())
                .setCompleteFrame(true)
                .setEncodedWidth(this.width)
                .setEncodedHeight(this.height)
                .setRotation(videoFrame.getRotation());

        final EncodedImage.FrameType frametype;
        // The key flag comes from the unit's header, not from whether a key frame was requested.
        if (this.must_keyframe) {
            frametype = EncodedImage.FrameType.VideoFrameKey;
        } else {
            frametype = EncodedImage.FrameType.VideoFrameDelta;
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(nal.length);
        buffer.put(nal);
        ((Buffer) buffer).rewind();
        builder.setBuffer(buffer, null).setFrameType(frametype);
        // Handed to the timer thread, which delivers one builder per tick.
        this.outputBuilders.offer(builder);
        return VideoCodecStatus.OK;
    }

    public VideoCodecStatus setChannelParameters(short packetLoss, long roundTripTimeMs) {
        encodeThreadChecker.checkIsOnValidThread();
        return VideoCodecStatus.OK;
    }

    @Override
    public VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate) {
        encodeThreadChecker.checkIsOnValidThread();
        // A requested 60 fps is capped to 32 before it reaches the adjuster.
        if (framerate > MAX_VIDEO_FRAMERATE) {
            framerate = MAX_VIDEO_FRAMERATE;
        }
        bitrateAdjuster.setTargets(allocation.getSum(), framerate);
        return VideoCodecStatus.OK;
    }

    @Override
    public VideoEncoder.ScalingSettings getScalingSettings() {
        encodeThreadChecker.checkIsOnValidThread();
        // Off unless automaticResizeOn is set, and initEncode clears it.
        if (this.automaticResizeOn) {
            return new VideoEncoder.ScalingSettings(20, 35);
        } else {
            return VideoEncoder.ScalingSettings.OFF;
        }
    }

    @Override
    public String getImplementationName() {
        return "UT12HWEncoder";
    }

    private boolean shouldForceKeyFrame(long presentationTimestampNs) {
        encodeThreadChecker.checkIsOnValidThread();
        return forcedKeyFrameNs > 0 && presentationTimestampNs > lastKeyFrameNs + forcedKeyFrameNs;
    }

    private void requestKeyFrame(long presentationTimestampUs) {
        try {
            if (this.provider != null) {
                this.provider.requestKeyFrame(this.stream_id);
            }
        } catch (IllegalStateException e) {
            Logging.e(TAG, "requestKeyFrame failed", e);
            return;
        }
        // Internal calls pass 0, so only requests tied to a real frame timestamp update
        // lastKeyFrameNs.
        if (presentationTimestampUs > 10) {
            lastKeyFrameNs = presentationTimestampUs;
        }
    }

    /**
     * Returns the next unit to send, or null, and records in must_keyframe and start_encoding
     * whether it is a key unit and whether decoding has started. Units are read as Annex B with a
     * four-byte start code, so byte 4 is the header and each unit needs at least five bytes.
     */
    private byte[] GetDataFromQueue(boolean force_keyframe)
    {
        byte[] nal = null;
        boolean is_keyframe = false;
        // Backlog limit of 15 units for H.264 and 25 for H.265; 16 queued H.264 units are all
        // dropped.
        int max_size = 15;
        if (this.is_h265) {
            max_size = 25;
        }
        if (this.nal_queue.size() > max_size) {
            Logging.w(TAG, "uvc too many nals queued,stream=" + this.stream_id + " size=" + this.nal_queue.size() + " framerate=" + this.framerate);
            while (null != (nal = this.nal_queue.poll())) {
        		//don't get these old data
            }
            // After the flush the stream restarts from a new key frame.
            this.requestKeyFrame(0);
            this.start_encoding = false;
            return null;
        }
        // Skip mode applies before the first usable unit, or when a key frame was requested.
        if (this.start_encoding == false || force_keyframe == true) {
            // Skip NAL units until one that can start decoding is found.
            do {
                nal = this.nal_queue.poll();
                if (nal == null) {
                    break;
                } else {
                    if (!this.is_h265) {
            		    // The H.264 type is the low five bits: 5 is IDR, 7 is SPS, 8 is PPS.
            		    int nalType = nal[4] & 0x1F;
            		    if (nalType == 5 || nalType == 7 || nalType == 8) {
                            Logging.w(TAG, "got the sps/pps/idr=" + nalType);
            		    }
                    }

                    // Only an SPS ends the H.264 search, so an IDR or PPS is skipped here too.
                    if (this.is_h265 == false && (nal[4] & 0x1F) == 7) { // SPS (Sequence Parameter Set)
            		    is_keyframe = true;
            	            break;
                    }
                    if (!this.is_h265) {
                        continue;
                    }
                    // H.265
                    int bytesrc = (nal[4] & 0x7E) >> 1;

                    if ((bytesrc >= 16 && bytesrc <= 21) || bytesrc == 34 || bytesrc == 33 || bytesrc == 32) {
        		        is_keyframe = true;
        		        break;
        	        }
                }
            } while (true);
        	// The queue ran out first: every polled unit is gone, a new key frame is requested and
        	// skip mode stays on.
        	if (!is_keyframe) { ///if the got data is not keyframe,try later
            	requestKeyFrame(0);
            	this.start_encoding = false;
                return null;
        	}
        } else {
            // Normal mode takes exactly one unit per encode call.
            if (this.nal_queue != null) {
                nal = this.nal_queue.poll();
            }
            if (nal == null) {
                return null;
            }
            int nalType = nal[4] & 0x1F;
            if (!this.is_h265) {
                // Here IDR and PPS also count as key, unlike in the search above.
                if (nalType == 5 || nalType == 7 || nalType == 8) {
                    is_keyframe = true;
                }
            } else {
                int bytesrc = (nal[4] & 0x7E) >> 1;
                if (bytesrc == 32 || bytesrc == 33 || bytesrc == 34 || (bytesrc >= 16 && bytesrc <= 21)) {
		            is_keyframe = true;
                }
	        }
        }
        this.start_encoding = true;
        this.must_keyframe = is_keyframe;
        return nal;
    }

    /**
     * Runs on the timer thread; exceptions are caught and logged because one escaping a TimerTask
     * would end the Timer's thread and stop delivery.
     */
    protected void deliverEncodedImage() {
        try {
            // Null before the first initEncode.
            if (this.nal_queue == null) {
                return;
            }
            if (this.subscribed) {
                // The first tick after subscribing opens OnH264Nal, so units arrive only once
                // delivery is running.
                this.running = true;
                final EncodedImage.Builder builder = this.outputBuilders.poll();
                if (builder != null) {
                    // Feeds the stall check in OnH264Nal.
                    this.current_time = System.currentTimeMillis();
                    callback.onEncodedFrame(builder.createEncodedImage(), new CodecSpecificInfo());
                }
                return;
            }


            try {
                // Not subscribed yet: waits briefly and logs, and no frame is sent.
                TimeUnit.NANOSECONDS.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            Logging.w(TAG, "Encoder is not ready for reading,stream=" + this.stream_id);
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
