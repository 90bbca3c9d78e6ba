/*
 * Builds WebRTC video encoders, and for codec infos whose has_ssrc parameter is "1000" or "10000"
 * it returns encoders fed by a UVC camera's own H.264/H.265 encoder instead of encoding frames
 * locally. All other codecs go to a hardware factory wrapped with a software fallback. As a
 * RawH264Provider it keeps a list of consumers: the first Subscribe queues open_camera_encoder on
 * a static single-thread executor, and the camera pushes NAL units back through OnH264Nal, which
 * forwards them to every consumer. OnH264Nal can replace camera data with a still image, or hold
 * it back until a parameter-set NAL arrives. For a camera this factory creates itself, a checker
 * thread closes and reopens it when no matching data has arrived for 5 seconds, or when
 * createEncoder changes the codec.
 */
package org.webrtc;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class UVCVideoEncoderFactory
        implements VideoEncoderFactory, RawH264Provider, UVCConsumer {
    private static final String TAG = "UVCVideoEncoderFactory(default)";
    /**
     * Settings handed to Start at each open; change_encoder_bitrate and change_encoder_resolution
     * update them, so a later reopen uses the new values.
     */
    private int width, height, framerate, bitrate, profile;
    private String camera_name;
    /**
     * Passed to UVCH264Camera whenever this factory creates the camera itself.
     */
    private byte bunit_id;
    private IUVCInterface mCamera;
    /**
     * Set true only after Start succeeds. It gates Stop in close_camera_encoder, keyframe requests
     * and the open retry loop.
     */
    private boolean camera_opened;

    private final VideoEncoderFactory softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();
    private final VideoEncoderFactory hardwareVideoEncoderFactory;

    private boolean use_image_h264;
    /**
     * Set when leaving image mode, so consumers receive camera data again only from the next
     * parameter-set NAL.
     */
    private boolean need_pause;
    private byte[] image_h264_content;
    /**
     * Counts OnH264Nal calls so that a log line is written once every 200 calls.
     */
    private int sums;
    /**
     * Counts failed Start attempts within one open_camera_encoder call; reset to 0 at the start of
     * each call.
     */
    private int tried;
    /**
     * Limits camera keyframe requests to one per 60 ms.
     */
    private long last_keyframe_time;
    /**
     * Keeps the checker loop alive and allows CheckUVCCameraAlive to reopen. It is set on a
     * successful open and cleared by dispose.
     */
    private boolean checker_running;
    /**
     * Stops the open retry loop. Set by dispose and cleared by Subscribe.
     */
    private volatile boolean disposed;
    private Thread checkThread;
    /**
     * True when the camera was passed in. Such a camera is never set to null or recreated, gets no
     * checker thread, and is reset directly.
     */
    private boolean use_outside;

    private boolean force_soft;
    private boolean is_h265;
    /**
     * Set by createEncoder when the codec changes while the camera is open; consumed by
     * CheckUVCCameraAlive.
     */
    private boolean force_reopen;

    private boolean enable_h265_support;

    public void setH265Status(boolean enable) {
        enable_h265_support = enable;
    }

    public void set_forcesoft() {
        force_soft = true;
    }

    public boolean isH265() {
        return is_h265;
    }

    /**
     * Static, so opens and reopens from every factory instance run one at a time, in the order
     * they were posted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write, so OnH264Nal can iterate on the camera's callback thread while Subscribe or
     * Unsubscribe change the list.
     */
    private List<RawH264Consumer> m_consumers = new CopyOnWriteArrayList<RawH264Consumer>();
    private final Object handlerLock = new Object();
    private final Object openLock = new Object();

    private final int rateControlMode = 2;

    private final int iFramePeroid = 15;
    private final String mimeType = "video/avc";
    private long lastPreviewTime;
    private boolean enableCameraEncoder = true;
    private static final int h264_gop = 20;
    private int idxs;

    @Override
    public int getWidth(byte uid) {
        return width;
    }

    @Override
    public int getHeight(byte uid) {
        return height;
    }

    /**
     * handlerLock is held only while the task is submitted, not while it runs on the executor;
     * close_camera_encoder takes the same lock.
     */
    private void postToRenderThread(Runnable runnable) {
        synchronized (handlerLock) {
            runOnExecutor(runnable);
        }
    }

    public UVCVideoEncoderFactory(EglBase.Context sharedContext, IUVCInterface camera, int width, int height, int framerate, int bitrate) {
        this(sharedContext, camera, width, height, framerate, bitrate, false);
    }

    /**
     * Constructor for a camera supplied by the caller. It registers this factory as the camera's
     * consumer but does not start the camera. A bitrate of 0 or less becomes 1800.
     */
    public UVCVideoEncoderFactory(
            EglBase.Context sharedContext,
            IUVCInterface camera,
            int width, int height, int framerate, int bitrate, boolean enable_265) {
        use_outside = true;
        enableCameraEncoder = true;
        mCamera = camera;
        mCamera.setUVCConsumer(this);
        enableCameraEncoder = true;
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        this.bitrate = bitrate;
        this.profile = 8;

        if (bitrate <= 0) {
            this.bitrate = 1800;
        }
        camera_name = getDefaultH264Camera();
        bunit_id = 0;
        camera_opened = false;
        hardwareVideoEncoderFactory = new HardwareVideoEncoderFactory(sharedContext, true, true, true);
        use_image_h264 = false;
        need_pause = false;
        sums = 0;
        tried = 0;
        last_keyframe_time = 0;
        checker_running = false;
        checkThread = null;
        enable_h265_support = enable_265;
    }

    /**
     * with_audio is ignored, and a null camera path falls back to the first /dev/video node found.
     */
    public UVCVideoEncoderFactory(
            EglBase.Context sharedContext,
            String camera, boolean with_audio,
            int width, int height, int framerate, int bitrate) {
        this(sharedContext, camera, width, height, framerate, bitrate, (byte) 0);
    }

    public UVCVideoEncoderFactory(EglBase.Context sharedContext, boolean with_audio,
                                  int width, int height, int framerate, int bitrate) {
        this(sharedContext, null, with_audio, width, height, framerate, bitrate);
    }

    /**
     * Creates the camera object here but does not start it. Start happens on the executor after
     * the first Subscribe, and profile 8 may be lowered to 0 by createEncoder before that.
     */
    public UVCVideoEncoderFactory(EglBase.Context sharedContext,
                                  String camera_name,
                                  int width, int height, int framerate, int bitrate, byte bunit_id) {
        use_outside = false;
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        this.bitrate = bitrate;
        this.profile = 8;

        if (bitrate <= 0) {
            this.bitrate = 1800;
        }

        if (camera_name != null) {
            this.camera_name = camera_name;
        } else {
            this.camera_name = getDefaultH264Camera();
        }
        this.bunit_id = bunit_id;
        mCamera = new UVCH264Camera(this.camera_name, bunit_id, this);
        camera_opened = false;
        hardwareVideoEncoderFactory = new HardwareVideoEncoderFactory(sharedContext, true, true, true);
        use_image_h264 = false;
        need_pause = false;
        sums = 0;
        tried = 0;
        last_keyframe_time = 0;
        checker_running = false;
        checkThread = null;
    }

    /**
     * Runs on the checker thread, or on the executor for an injected camera. Data that is dropped
     * for a codec mismatch does not refresh lastPreviewTime, so such a camera is reopened after 5
     * s with the current is_h265.
     */
    private void CheckUVCCameraAlive() {
        if (System.currentTimeMillis() - lastPreviewTime > 5000 || force_reopen) {
            Logging.e(TAG, "uvc camera is dead or force reopen? reopen it:" + force_reopen);
            force_reopen = false;
            close_camera_encoder();
            try {
                TimeUnit.MILLISECONDS.sleep(100);
            } catch (InterruptedException e) {
            }
            // dispose clears checker_running, so a check racing with dispose closes the camera
            // without reopening it.
            if (checker_running) {
                open_camera_encoder();
            }
            // Restarts the 5 s window even if the reopen failed, so the retries come at least 5 s
            // apart.
            lastPreviewTime = System.currentTimeMillis();
        }
    }

    /**
     * Polls every 100 ms until checker_running is cleared. dispose joins this thread before
     * closing the camera.
     */
    private Thread createCheckerThread() {
        Thread t = new Thread("uvcalive-checker") {
            @Override
            public void run() {
                while (checker_running) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    if (checker_running) {
                        CheckUVCCameraAlive();
                    }
                }
            }
        };
        return t;
    }

    public static void runOnExecutor(final Runnable runnable) {
        executor.execute(runnable);
    }

    @Override
    protected void finalize() {
    }

    /**
     * Returns the first existing non-directory node among /dev/video0 to /dev/video9, or
     * /dev/video0 if none exists.
     */
    private String getDefaultH264Camera() {
        File dev;
        for (int i = 0; i < 10; i++) {
            String path = "/dev/video" + i;
            dev = new File(path);
            if (dev.exists() && !dev.isDirectory()) {
                return path;
            }
        }
        return "/dev/video0";
    }

    /**
     * Returns true whenever a camera object exists, whatever PTZControl does; the single-argument
     * form below uses speed 15.
     */
    public boolean PTZCommand(int code, int speed) {
        if (mCamera == null)
            return false;
        mCamera.PTZControl(code, speed);
        return true;
    }

    public boolean PTZCommand(int code) {
        return PTZCommand(code, 15);
    }

    public int getPTZPosition(int code) {
        if (mCamera == null)
            return -1;
        return mCamera.getPTZPosition(code);
    }

    public void setPTZPosition(int pan, int tilt, int zoom) {
        if (mCamera == null)
            return;
        mCamera.setPTZPosition(pan, tilt, zoom);
    }

    public boolean PTZPreset(int code, int preset_id) {
        if (mCamera == null)
            return false;
        mCamera.PTZPreset(code, preset_id);
        return true;
    }

    /**
     * For a self-created camera, a separate UVCH264Camera with unit id 0 is opened on the same
     * device path, reset, and released. open_camera_encoder calls this after releasing its own
     * instance.
     */
    public boolean resetCamera() {
        if (use_outside)
            return mCamera.Reset();

        UVCH264Camera camera = new UVCH264Camera(camera_name, (byte) 0, this);
        boolean rc = camera.Reset();
        camera.Release();
        return rc;
    }

    @Override
    public void OnCameraCapturedData(byte[] buffer, int offset, int length) {
    }

    /**
     * Maps the requested bitrate to a resolution tier. 2000 gives 1920x1080, 1200 gives 1280x720,
     * 900 stays 900 at 960x540, 600 is raised to 768 at 960x540, and 400 becomes 512 at 640x360.
     * The resolution is changed only when the tier width differs from the current width, and it is
     * applied before the new bitrate.
     */
    @Override
    public void change_encoder_bitrate(int newOne, byte uid) {
        if (mCamera == null) {
            Logging.w(TAG, "camera not opened, error to change bitrate:" + bitrate);
            return;
        }
        int new_bitrate = newOne;
        int new_width = 0;
        int new_height = 0;
        if (new_bitrate >= 1800) {
            new_width = 1920;
            new_height = 1080;
        } else if (new_bitrate >= 1024) {
            new_width = 1280;
            new_height = 720;
        } else if (new_bitrate > 512) {
            if (new_bitrate < 768)
                new_bitrate = 768;
            new_width = 960;
            new_height = 540;
        } else {
            new_bitrate = 512;
            new_width = 640;
            new_height = 360;
        }
        if (new_width != width) {
            change_encoder_resolution(new_width, new_height, uid);
        }
        bitrate = new_bitrate;
        Logging.w(TAG, "change bitrate:" + bitrate);
        mCamera.change_bitrate(bitrate);
    }

    /**
     * Updates the stored size, the camera and every consumer. Nothing changes if there is no
     * camera.
     */
    @Override
    public void change_encoder_resolution(int new_width, int new_height, byte uid) {
        if (mCamera != null) {
            width = new_width;
            height = new_height;
            Logging.w(TAG, "change resolution:" + width);
            mCamera.change_resolution(new_width, new_height);
            for (RawH264Consumer consumer : m_consumers) {
                consumer.change_resolution(width, height);
            }
        }
    }

    @Override
    public void requestKeyFrame(boolean isScreencast) {
        Logging.w(TAG, "ask keyframe from sip!");
        requestKeyFrame((byte) 0);
    }

    /**
     * uid is only logged. The request is skipped while the camera is closed, or within 60 ms of
     * the previous one.
     */
    @Override
    public void requestKeyFrame(byte uid) {
        if (camera_opened && (System.currentTimeMillis() - last_keyframe_time > 60)) {
            Logging.w(TAG, "ask keyframe for h264 camera stream:" + uid);
            mCamera.request_keyframe(true);
            last_keyframe_time = System.currentTimeMillis();
        }
    }

    @Override
    public byte[] poll() {
        return null;
    }

    @Override
    public void switchToUseImage(byte[] content) {
        Logging.w(TAG, "switch to use image !");
        use_image_h264 = true;
        image_h264_content = content;
    }

    @Override
    public void switchBackToCamera() {
        if (use_image_h264)
            need_pause = true;
        use_image_h264 = false;
        Logging.w(TAG, "switch back to camera:" + need_pause);
    }

    @Override
    public void OnH264Nal(byte[] buf, boolean is_h265_stream) {
        // Data from the other codec than is_h265 is dropped, which happens while a reopen after a
        // codec switch is pending.
        if (is_h265_stream != is_h265) {
            if ((sums++ % 200) == 0) {
                if (buf != null) {
                    Logging.e(TAG, "total previews=" + sums + " but the data ignored, codec mismatched, expect h265=" + is_h265);
                }
            }
            return;
        }
        lastPreviewTime = System.currentTimeMillis();
        if (use_image_h264 && image_h264_content != null && image_h264_content.length > 10) {
            for (RawH264Consumer consumer : m_consumers) {
                consumer.OnH264Nal(image_h264_content);
            }
            return;
        }

        // The NAL header is read at index 4, after a 4-byte start code. For H.264, 0x67 & 31 = 7
        // (SPS) resumes output. For H.265, (0x40 & 0x7E) >> 1 = 32 (VPS) and (0x42 & 0x7E) >> 1 =
        // 33 (SPS) resume it. Any other NAL is dropped and a keyframe is requested, limited to one
        // request per 60 ms.
        if (need_pause) {
            if (buf.length < 5) {
                return;
            }
            int nalType = (int) (buf[4] & (is_h265 ? 255 : 31));
            if ((!is_h265 && nalType == 7) || (is_h265 && ((buf[4] & 0x7E) >> 1) == 33) || (is_h265 && ((buf[4] & 0x7E) >> 1) == 32)) {
                need_pause = false;
            } else {
                requestKeyFrame((byte) -1);
                return;
            }
        }

        if (m_consumers.size() > 0) {
            for (RawH264Consumer consumer : m_consumers) {
                consumer.OnH264Nal(buf);
            }
        }
        if ((sums++ % 200) == 0) {
            if (buf != null)
                Logging.w(TAG, "total previews=" + sums + " settings framerate=" + framerate + " size=" + buf.length);
        }
    }

    @Override
    public void Subscribe(RawH264Consumer consumer, byte uid) {
        // A consumer already in the list is not added again. Each Subscribe while the camera is
        // closed posts another open task, and a queued task returns at once once camera_opened is
        // true.
        if (!m_consumers.contains(consumer)) m_consumers.add(consumer);
        if (!camera_opened) {
            // Clears a previous dispose so the camera can be opened again.
            disposed = false;
            postToRenderThread(this::open_camera_encoder);
        }
    }

    @Override
    public void Unsubscribe(RawH264Consumer consumer, byte uid) {
        if (consumer != null) {
            m_consumers.remove(consumer);
        }
        if (m_consumers.size() == 0) {
        }
    }

    /**
     * disposed is set first so a running open loop exits. The checker is stopped and joined, for
     * at most 1 s, before the close, so that it cannot reopen the camera afterwards.
     */
    public void dispose() {
        disposed = true;
        checker_running = false;
        if (checkThread != null) {
            if (!ThreadUtils.joinUninterruptibly(checkThread, 1000)) {
                Logging.e(TAG, "checkThread release timeout!");
            }
        }
        checkThread = null;
        close_camera_encoder();
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        // For SIP, a profile-level-id that does not start with "64" (H.264 High profile) makes the
        // next Start use profile 0.
        if (info.issip) {
            String profileId = info.params.get("profile-level-id");
            if (profileId != null) {
                if (!profileId.startsWith("64")) {
                    Logging.w(TAG, "change profile to base for sip!");
                    profile = 0;
                }
            }
        }
        // Main stream: a camera-backed encoder at framerate + 8. The presentation stream below
        // ("10000") uses framerate + 5; both share the one camera and unit id 0.
        if (enableCameraEncoder && info.params != null && info.params.get("has_ssrc") != null && info.params.get("has_ssrc").equals("1000")) {
            Logging.w(TAG, "create main encoder name=" + info.name + " support h265=" + enable_h265_support);
            boolean target_h265 = info.name.equalsIgnoreCase("H265");
            // A codec switch on an open camera is applied only by a reopen, because Start reads
            // is_h265 only when the camera opens. The checker thread reopens a self-created camera;
            // an injected one, which has no checker, is reopened on the executor.
            if ((target_h265 != is_h265) && camera_opened) {
                force_reopen = true;
            }
            is_h265 = target_h265;
            if (use_outside && force_reopen)
                postToRenderThread(this::CheckUVCCameraAlive);
            return new UT12CameraVideoEncoder(info.params, this, (byte) 0, width, height, framerate + 8);
        }
        if (enableCameraEncoder && info.params != null && info.params.get("has_ssrc") != null && info.params.get("has_ssrc").equals("10000")) {
            Logging.w(TAG, "create presentation encoder name=" + info.name);
            boolean target_h265 = info.name.equalsIgnoreCase("H265");
            if ((target_h265 != is_h265) && camera_opened) {
                force_reopen = true;
            }
            is_h265 = target_h265;
            if (use_outside && force_reopen)
                postToRenderThread(this::CheckUVCCameraAlive);
            return new UT12CameraVideoEncoder(info.params, this, (byte) 0, width, height, framerate + 5);
        }
        // If force_soft is set, hardware is skipped. With both encoders, hardware is primary and
        // software is the fallback; if neither exists, null is returned.
        VideoEncoder softwareEncoder = softwareVideoEncoderFactory.createEncoder(info);
        final VideoEncoder hardwareEncoder = force_soft ? null : hardwareVideoEncoderFactory.createEncoder(info);
        if (hardwareEncoder != null && softwareEncoder != null) {
            // Both hardware and software supported, wrap it in a software fallback
            return new VideoEncoderFallback(
                    /* fallback= */ softwareEncoder, /* primary= */ hardwareEncoder);
        }
        return hardwareEncoder != null ? hardwareEncoder : softwareEncoder;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        // Insertion order is kept, so hardware codecs come first, then software, then camera H264,
        // then H265 when enabled; equal entries appear once.
        final LinkedHashSet<VideoCodecInfo> supportedCodecInfos = new LinkedHashSet<>();

        supportedCodecInfos.addAll(Arrays.asList(hardwareVideoEncoderFactory.getSupportedCodecs()));
        supportedCodecInfos.addAll(Arrays.asList(softwareVideoEncoderFactory.getSupportedCodecs()));
        supportedCodecInfos.add(new VideoCodecInfo("H264", H264Utils.getDefaultH264Params_0(false)));
        if (enable_h265_support)
            supportedCodecInfos.add(new VideoCodecInfo("H265", H264Utils.getDefaultH265Params()));

        return supportedCodecInfos.toArray(new VideoCodecInfo[supportedCodecInfos.size()]);
    }

    /**
     * enableCameraEncoder is reset to true, so a camera disabled after failed opens is tried again
     * on the next open. Release runs whenever a camera object exists, but an injected camera is
     * kept for reuse.
     */
    public void close_camera_encoder() {
        synchronized (handlerLock) {
            try {
                enableCameraEncoder = true;
                if (camera_opened) {
                    Logging.w(TAG, "UVC camera is closing...");
                    mCamera.Stop();
                }
                camera_opened = false;
                if (mCamera != null) {
                    mCamera.Release();
                }
                if (!use_outside) {
                    mCamera = null;
                }
            } catch (Exception e) {
                camera_opened = false;
            }
        }
    }

    /**
     * Retries Start until it succeeds, or until disposed or enableCameraEncoder ends the loop. If
     * each reset fails, resets are tried after the first two failures only, and the sixth failure
     * returns. A successful reset raises the limit to 18.
     */
    private void open_camera_encoder() {
        tried = 0;
        synchronized (openLock) {
            Logging.w(TAG, "begin to open camera...");
            int max_tried = 4;
            while (enableCameraEncoder && !camera_opened && !disposed) {
                // A self-created camera is released and set to null after each failure, so it is
                // rebuilt here with the current camera_name.
                if (mCamera == null)
                    mCamera = new UVCH264Camera(camera_name, bunit_id, this);
                if (mCamera != null && !camera_opened) {
                    try {
                        if (!mCamera.Start(width, height, framerate, bitrate, profile, is_h265)) {
                            Logging.e(TAG, "native start error");
                            mCamera.Release();
                            if (!use_outside)
                                mCamera = null;
                            if (tried > max_tried) {
                                return;
                            }
                            boolean may_reset = tried < 2;
                            tried++;
                            // on the first failures try resetting the uvc camera
                            if (may_reset) {
                                if (resetCamera()) {
                                    tried += 3;
                                    max_tried = 15 + 3;
                                } else if (tried >= 3) {
                                    // plug out/in again?
                                    Logging.e(TAG, "uvc camera can not be reset, disable it!");
                                    enableCameraEncoder = false;
                                    return;
                                }
                            }
                        } else {
                            // Gives the camera a fresh 5 s before the checker would treat it as
                            // dead.
                            lastPreviewTime = System.currentTimeMillis();
                            checker_running = true;
                            if (!use_outside && checkThread == null) {
                                checkThread = createCheckerThread();
                                checkThread.start();
                            }
                            camera_opened = true;
                        }
                    } catch (Exception e) {
                        // An exception ends the loop, after the sleeps below, by disabling the
                        // camera encoder until close_camera_encoder re-enables it.
                        enableCameraEncoder = false;
                        Logging.e(TAG, "UVC Camera H264 encoder open failed!", e);
                    }
                    if (camera_opened) {
                        Logging.w(TAG, "UVC Camera H264 encoder open succeeded!");
                        break;
                    }
                }
                // After a failure the loop waits about 3.1 s in all before the next attempt; a
                // success breaks out before these sleeps.
                try {
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException e) {
                }
                if (!camera_opened) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                }
                // Rescans so the next attempt uses the first /dev/video node that exists at that
                // time.
                if (!camera_opened && !use_outside) {
                    camera_name = getDefaultH264Camera();
                }
            }
        }
    }
}
