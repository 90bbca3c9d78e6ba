/*
 * Supplies WebRTC video encoders and also acts as a raw H.264 source fed by an HDMI capture
 * client. createEncoder returns a UT12CameraVideoEncoder, with this object as its provider, for
 * codec infos whose has_ssrc parameter is "1000" or "10000"; otherwise it returns a hardware
 * encoder, a software encoder, or a fallback pair. Subscribe starts HDMI control and capture when
 * they are not already running, and Unsubscribe stops them once no consumer is left. The HDMI
 * client calls videoCallBack with each NAL buffer, which is then cached, merged or sent on to
 * every consumer. Fixed image content can replace the camera stream instead.
 */
package org.webrtc;

import com.sysavio.decodercapatest.hdmi.HDMIClient;
import com.sysavio.decodercapatest.hdmi.HDMIVideoListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NSTHDMIVideoEncoderFactory implements VideoEncoderFactory, RawH264Provider,HDMIVideoListener {
    private static final String TAG = "NSTHDMIVideoEncoderFactory";

    // NST encoder control command keys
    public static final String CMDTYPE = "cmdtype";
    public static final String REQUESTIDR = "requestidr";
    public static final String CMDID = "cmdid";
    public static final String CMDID_DEFAULT_CONFIG_ID = "0";
    public static final String RESOLUTION = "resolution";
    public static final String TMPCFG = "tmpcfg";
    public static final String FRAMERATE = "framerate";
    public static final String BITRATE = "bitrate";
    public static final String RCMODE = "rcmode";
    public static final String GOP = "gop";
    public static final String PROFILE = "profile";

    private static final int camera_id = 1;
    private static final int h264_gop = 20;
    private int idxs;
    private final VideoEncoderFactory softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();

    private final VideoEncoderFactory hardwareVideoEncoderFactory;
    private final String mimeType = "video/avc";
    private HDMIClient mCamera;
    /**
     * Copy-on-write list, so videoCallBack can iterate it while Subscribe and Unsubscribe change
     * it from other threads without a ConcurrentModificationException. Subscribe checks contains
     * first, so a consumer is listed at most once.
     */
    private List<RawH264Consumer> m_consumers = new CopyOnWriteArrayList<>();
    private final String mDeviceName;
    private final NSTHDMIControl hdmi_controller;
    // needs to be equal to camera stream's width an height,they are used for webrtc rendering
    private int width;
    private int height;
    private int framerate;
    private int bitrate;
    private boolean scheduled;
    private boolean stopped;

    /**
     * While true, and the image holds at least 10 bytes, videoCallBack ignores HDMI buffers and
     * sends image_h264_content to consumers instead.
     */
    private boolean use_image_h264;
    /**
     * Set when leaving image mode. While true, videoCallBack drops each buffer that is not an IDR,
     * SPS or PPS and asks for a keyframe, so consumers restart from a decodable point.
     */
    private boolean need_pause;
    private byte[] image_h264_content;
    /**
     * Counts buffers delivered to consumers; it is used only to log one line per 100.
     */
    private int sums;
    private byte[] last_sps_big; // sps frame with big size
    private byte[] last_pps_big; // pps frame with big size
    /**
     * Wall-clock milliseconds of the last keyframe request sent to the controller, used to
     * throttle requestKeyFrame.
     */
    private long last_keyframe_time;


    /**
     * Registers this object as HDMIClient's video listener and clears HDMIClient.started, so
     * camera_opened reports false until open_camera_encoder succeeds. The size, rate and bitrate
     * are stored here and only reach the controller when capture is opened.
     */
    public NSTHDMIVideoEncoderFactory(EglBase.Context sharedContext, String deviceName, IHdmiInterface ihi,
                                            int width, int height, int framerate, int bitrate) {
        this.width=width;
        this.height=height;
        this.framerate=framerate;
        this.bitrate=bitrate;
        // fall back to a default bitrate when none is given for the h264 stream.
        if (this.bitrate <= 0)
            this.bitrate = 1800;
        mDeviceName = deviceName;
        mCamera = new HDMIClient();
        HDMIClient.setHDMIVideoListener(this);
        HDMIClient.started = false;
        hardwareVideoEncoderFactory = new HardwareVideoEncoderFactory(sharedContext, true,
                true,false);
        use_image_h264 = false;
        need_pause = false;
        sums = 0;
        hdmi_controller = new NSTHDMIControl(ihi, mDeviceName);
        last_sps_big = null;
        last_pps_big = null;
        last_keyframe_time = 0;
    }


    /**
     * streamNumber is ignored by both getters; they report the last size set in the constructor or
     * by change_encoder_resolution.
     */
    @Override
    public int getWidth(byte streamNumber) {
        return this.width;
    }

    @Override
    public int getHeight(byte streamNumber) {
        return this.height;
    }

    /**
     * Keeps a reference to the caller's array rather than a copy, and resends it on every later
     * callback. Content that is null or shorter than 10 bytes leaves videoCallBack on the camera
     * path.
     */
    @Override
    public void switchToUseImage(byte[] h264_content)
    {
        use_image_h264 = true;
        image_h264_content = h264_content;
    }

    /**
     * need_pause is raised before the image flag is cleared, so the first camera buffer handled
     * after the switch is already gated on a keyframe.
     */
    @Override
    public void switchBackToCamera() {
        // it is not easy to switch back. Need to discard the existing frames which are already on the way.
        need_pause = true;
        use_image_h264 = false;
    }

    /**
     * Only the controller is told. The stored bitrate, width and height and the consumers stay
     * unchanged, and streamNumber is ignored.
     */
    @Override
    public void change_encoder_bitrate(int kbps, byte streamNumber) {
        // adjust_bitrate with kbps
        hdmi_controller.change_encoder_bitrate(kbps);
    }

    /**
     * The controller is told first. The new size is then stored, so getWidth, getHeight and later
     * createEncoder calls use it, and finally each consumer is told.
     */
    @Override
    public void change_encoder_resolution(int width, int height, byte streamNumber) {
        hdmi_controller.change_encoder_resolution(width, height);
        this.width = width;
        this.height = height;
        for(int i=0;i< m_consumers.size();i++)
            m_consumers.get(i).change_resolution(width,height);
    }

    /**
     * HDMIClient.started is static. It becomes true only after startHdmiThread returns without
     * throwing in open_camera_encoder.
     */
    private boolean camera_opened()
    {
        return mCamera != null && HDMIClient.started;    
    }

    /**
     * Ignored while capture is not open. Example: a request at t=1000 ms goes through and is
     * recorded; one at 1250 is dropped because 250 is not above 300; one at 1301 goes through.
     */
    @Override
    public void requestKeyFrame(byte streamNumber) {
        // limit keyframe requests to one per 300 ms.
        if (camera_opened() && (System.currentTimeMillis()-last_keyframe_time > 300)) {
            Logging.w(TAG, "ask keyframe for h264 camera stream:" + streamNumber);
            hdmi_controller.requestKeyFrame();
            last_keyframe_time = System.currentTimeMillis();
        }
    }

    /**
     * The consumer is added once. Capture is opened whenever it is not running, so a subscriber
     * arriving after a failed open triggers another attempt.
     */
    @Override
    public void Subscribe(RawH264Consumer consumer, byte streamNumber) {
        if (!m_consumers.contains(consumer))
            m_consumers.add(consumer);
        if (!camera_opened()) {
            open_camera_encoder();
        }
    }

    /**
     * Capture is closed whenever the list is empty after this call, even if the given consumer was
     * null or was never registered.
     */
    @Override
    public void Unsubscribe(RawH264Consumer consumer, byte streamNumber) {
        if (consumer!= null)
            m_consumers.remove(consumer);
        if (m_consumers.size()==0) {
            close_camera_encoder();
        }
    }

    @Override
    protected void finalize() {
        dispose();
    }

    /**
     * Stops capture only; registered consumers stay in the list, and a later Subscribe reopens
     * capture.
     */
    public void dispose() {
        close_camera_encoder();
    }

    // implements HDMIVideoListener
    @Override
    public void videoCallBack(byte[] get_buf, int length) {
        // Image mode is checked before anything else, even before whether the camera is open:
        // every consumer gets the stored image bytes and the HDMI buffer is discarded. The whole
        // get_buf array, sized by its own length, is treated as one unit.
        if (use_image_h264 && image_h264_content!=null && image_h264_content.length >= 10) {
            // deliver this content to webrtc pipeline.
            if (m_consumers.size() > 0) {
                for (RawH264Consumer consumer : m_consumers)
                    consumer.OnH264Nal(image_h264_content);
            }
            return;
        }
        if (!camera_opened())
            return;
        try {
            // A buffer shorter than 5 bytes has no header at index 4 and is dropped.
            if (get_buf.length < 5)
                return;
            // The NAL header is read at index 4, which places it after a four-byte start code. The
            // low five bits give the H.264 unit type: for example, header 0x65 gives 5 (IDR), 0x67
            // gives 7 (SPS) and 0x68 gives 8 (PPS).
            byte type = get_buf[4];
            // check keyframe type here.
            if (need_pause) {
                // waiting for the keyframe
                if (((int) type & 0x1f) == 0x05/*keyframe*/ || ((int) type & 0x1f) == 0x07/*sps*/ || ((int) type & 0x1f) == 0x08/*pps*/) {
                    need_pause = false;
                } else {
                    // Because requestKeyFrame is throttled, a run of non-key buffers sends at most
                    // one request per 300 ms.
                    requestKeyFrame((byte) 0);
                    return;
                }
            }
            // Type 6 (SEI) units are never forwarded.
            if (((int)type & 0x1f)==0x06)
                return;
            else if (((int) type & 0x1f) == 0x07) {
                // SPS and PPS are held back rather than forwarded, and each new one replaces the
                // previous one.
                last_sps_big = get_buf;
                Logging.w(TAG,"got the sps, size="+last_sps_big.length);
                return;
            } else if (((int) type & 0x1f) == 0x08) {
                last_pps_big= get_buf;
                Logging.w(TAG,"got the pps, size="+last_pps_big.length);
                return;
            } else if (((int) type & 0x1f) == 0x05) {
                // prepend the last sps and pps to the keyframe
                if (last_sps_big != null && last_pps_big != null) {
                    byte[] copybuf = new byte[get_buf.length + last_sps_big.length + last_pps_big.length];
                    System.arraycopy(last_sps_big, 0, copybuf, 0, last_sps_big.length);
                    System.arraycopy(last_pps_big, 0, copybuf, last_sps_big.length, last_pps_big.length);
                    System.arraycopy(get_buf, 0, copybuf, last_sps_big.length+last_pps_big.length, get_buf.length);
                    get_buf = copybuf;
                }
            }
            if (get_buf!=null && get_buf.length >= 5) {
                if (m_consumers.size() > 0) {
                    // The post-increment logs the 1st, 101st, 201st and so on; buffers arriving
                    // with no consumers are not counted.
                    if (sums++ % 100 == 0) {
                        Logging.w(TAG, "got h264 nals type=" + (int) type + " length=" + get_buf.length+" sums="+sums);
                    }
                    for (RawH264Consumer consumer : m_consumers)
                        consumer.OnH264Nal(get_buf);
                }
            }
            return;
        } catch (Exception e) {
            // An exception thrown by a consumer ends delivery of this buffer to the consumers
            // after it in the list; the next callback starts over at the first consumer.
            Logging.e(TAG, "NST HDMI failed to get H264 data!", e);
        }
    }
    /**
     * Streams tagged with has_ssrc 1000 or 10000 use the HDMI H264 encoder.
     * Otherwise creates one hardware and one software {@link VideoEncoder} and wraps them in a
     * {@link VideoEncoderFallback} so that if the hardware encoder fails, we automatically fall back
     * to using the software one.
     */
    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        // check video codec params here.
        if (info.params!=null && info.params.get("has_ssrc")!=null && info.params.get("has_ssrc").equals("1000")) {
            // Both special cases pass stream number 1, the width and height stored at call time,
            // and the framerate raised by 6 here and by 4 for "10000".
            UT12CameraVideoEncoder camera_encoder = new UT12CameraVideoEncoder(info.params, this, (byte) 1, width, height, framerate + 6);
            Logging.w(TAG,"create main encoder name="+info.name);
            return camera_encoder;
        } else if (info.params!=null && info.params.get("has_ssrc")!=null && info.params.get("has_ssrc").equals("10000")) {
            UT12CameraVideoEncoder camera_encoder = new UT12CameraVideoEncoder(info.params, this, (byte) 1, width, height, framerate+4);
            Logging.w(TAG,"create presentation encoder name="+info.name);
            return camera_encoder;
        }
        // Both factories are asked on every call. If only one returns an encoder it is returned
        // alone, and if both return null the result is null.
        VideoEncoder softwareEncoder = softwareVideoEncoderFactory.createEncoder(info);
        VideoEncoder hardwareEncoder = hardwareVideoEncoderFactory.createEncoder(info);
        if (hardwareEncoder != null && softwareEncoder != null) {
            // Both hardware and software supported, wrap it in a software fallback
            return new VideoEncoderFallback(
                    /* fallback */ softwareEncoder, /* primary */ hardwareEncoder);
        }
        return hardwareEncoder != null ? hardwareEncoder : softwareEncoder;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        // The LinkedHashSet drops entries that VideoCodecInfo.equals reports as duplicates and
        // keeps software entries before hardware ones. The HDMI path is not advertised here; it is
        // chosen only through has_ssrc in createEncoder.
        LinkedHashSet<VideoCodecInfo> supportedCodecInfos = new LinkedHashSet<>();
        supportedCodecInfos.addAll(Arrays.asList(softwareVideoEncoderFactory.getSupportedCodecs()));
        supportedCodecInfos.addAll(Arrays.asList(hardwareVideoEncoderFactory.getSupportedCodecs()));
        return supportedCodecInfos.toArray(new VideoCodecInfo[supportedCodecInfos.size()]);
    }

    /**
     * Does nothing unless capture is open. The HDMI capture is stopped before the control, and any
     * exception is logged rather than thrown.
     */
    public void close_camera_encoder() {
        try {
            if (camera_opened()) {
                HDMIClient.stopHdmi();
                hdmi_controller.stopControl();
                Logging.d(TAG,"NST HDMI H264 encoder released finally!");
            }
        } catch (Exception e) {
            Logging.e(TAG, "NST camera release failed!", e);
        }
    }

    /**
     * started is set only after both calls return. Any exception clears it, so the next Subscribe
     * tries to open again.
     */
    private void open_camera_encoder() {
        if (mCamera != null && !camera_opened()) {
            try {
                // start hdmi control first, need parameters
                hdmi_controller.startControl(width, height, bitrate, framerate);
                HDMIClient.startHdmiThread(this.mDeviceName);
                HDMIClient.started = true;
            } catch (Exception e) {
                HDMIClient.started = false;
                Logging.e(TAG, "NST HDMI H264 encoder open failed!", e);
            }
            if (camera_opened()) {
                Logging.w(TAG,"NST HDMI H264 encoder open succeeded!");
            }
        }
    }

    /**
     * The HDMI stream is always reported as H.264.
     */
    @Override
    public boolean isH265()
    {
        return false;
    }

    /**
     * Data is pushed through OnH264Nal, so polling always returns null.
     */
    @Override
    public byte[] poll() {
        return null;
    }
}
