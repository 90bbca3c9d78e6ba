/*
 * Wraps one private SharedPreferences file with a typed getter for each setting and setters for a
 * few of them. Every getter reads one key with a fixed default, so an unset key or a key removed
 * by a setter gives that default. Setters commit with apply, which updates the in-memory values at
 * once and writes to disk in the background, so a getter called right after sees the new value.
 * Separate instances share values, because getSharedPreferences returns one object per file name
 * within a process.
 */
package com.selbemex;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, kept in its own SharedPreferences file so every component (SELBEMEX, the
 * calls, RTCManager, the device services) reads the same values. Sizes are pixels, rates frames per
 * second, bandwidths kbit/s. "Up" is what this client sends, "Down" what it asks to receive,
 * "Capture" what the camera delivers, "Small" the second (small) simulcast stream, "Camera" an
 * external encoding camera (UVC/HDMI devices).
 */
public class SELBEMEXPreferences {

    /**
     * Values of getVideoEncoder: how the camera stream is encoded (RTCManager picks the factory).
     */
    public static final int HW_ENCODER_H264_BASELINE = 1;
    /**
     * The constants run from 1 to 10 with no gaps. They are stored as an int under video_encoder,
     * and getVideoEncoder falls back to HW_ENCODER_H264_BASELINE when nothing is stored.
     */
    public static final int HW_ENCODER_H264_HIGH_PROFILE = 2;
    public static final int HW_ENCODER_UVC = 3;
    public static final int HW_ENCODER_RTSP = 4;
    public static final int HW_ENCODER_H264_HDMI = 5;
    public static final int HW_ENCODER_H264_HDMI_UT12 = 6;
    public static final int HW_ENCODER_ZJLT_H264_HDMI = 7;
    public static final int HW_ENCODER_VIVIDHD_ZIP = 8;
    public static final int HW_ENCODER_VIVIDHD_UNZIP = 9;
    public static final int HW_ENCOCER_H264_HDMI_USB_UT12 = 10;

    /**
     * Stored values are tied to this file name; renaming it starts every setting from its default.
     */
    private static final String PREFS_NAME = "selbemex_preferences";

    /**
     * The key strings are what the file stores. Changing one leaves its old value unreachable, and
     * the getter then returns its default.
     */
    private static final String KEY_API_SERVER = "api_server";
    private static final String KEY_NEW_API_SERVER = "new_api_server";
    private static final String KEY_LIVING_RECORDER_SERVER = "living_recorder_server";
    private static final String KEY_USE_SECURE = "use_secure";
    private static final String KEY_USE_AES = "use_aes";
    private static final String KEY_PRINT_LOGS = "print_logs";
    private static final String KEY_SHITONG_PLATFORM = "shitong_platform";
    private static final String KEY_SIMULCAST = "simulcast";
    private static final String KEY_MULTISTREAM = "multistream";
    private static final String KEY_RECEIVE_PRESENTATION_BY_STREAM = "receive_presentation_by_stream";
    private static final String KEY_IMAGE_FILE_PATH = "image_file_path";
    private static final String KEY_VIDEO_ENCODER = "video_encoder";
    private static final String KEY_ENABLE_H264_HW_ENCODER = "enable_h264_hw_encoder";
    private static final String KEY_DISABLE_H264_HW_DECODER = "disable_h264_hw_decoder";
    private static final String KEY_DISABLE_FRAME_DROPPER = "disable_frame_dropper";
    private static final String KEY_FORCE_CAMERA2 = "force_camera2";
    private static final String KEY_VIDEO_WIDTH_CAPTURE = "video_width_capture";
    private static final String KEY_VIDEO_HEIGHT_CAPTURE = "video_height_capture";
    private static final String KEY_FPS_CAPTURE = "fps_capture";
    private static final String KEY_VIDEO_WIDTH_UP = "video_width_up";
    private static final String KEY_VIDEO_HEIGHT_UP = "video_height_up";
    private static final String KEY_FPS_UP = "fps_up";
    private static final String KEY_FPS_MAX = "fps_max";
    private static final String KEY_BANDWIDTH_UP = "bandwidth_up";
    private static final String KEY_VIDEO_WIDTH_DOWN = "video_width_down";
    private static final String KEY_VIDEO_HEIGHT_DOWN = "video_height_down";
    private static final String KEY_FPS_DOWN = "fps_down";
    private static final String KEY_BANDWIDTH_DOWN = "bandwidth_down";
    private static final String KEY_VIDEO_WIDTH_SMALL = "video_width_small";
    private static final String KEY_VIDEO_HEIGHT_SMALL = "video_height_small";
    private static final String KEY_FPS_SMALL = "fps_small";
    private static final String KEY_BANDWIDTH_SMALL = "bandwidth_small";
    private static final String KEY_VIDEO_PRESENTATION_WIDTH_CAPTURE = "video_presentation_width_capture";
    private static final String KEY_VIDEO_PRESENTATION_HEIGHT_CAPTURE = "video_presentation_height_capture";
    private static final String KEY_FPS_PRESENTATION_CAPTURE = "fps_presentation_capture";
    private static final String KEY_VIDEO_PRESENTATION_WIDTH_UP = "video_presentation_width_up";
    private static final String KEY_VIDEO_PRESENTATION_HEIGHT_UP = "video_presentation_height_up";
    private static final String KEY_FPS_PRESENTATION_UP = "fps_presentation_up";
    private static final String KEY_FPS_PRESENTATION_MAX = "fps_presentation_max";
    private static final String KEY_BANDWIDTH_PRESENTATION = "bandwidth_presentation";
    private static final String KEY_VIDEO_WIDTH_CAMERA = "video_width_camera";
    private static final String KEY_VIDEO_HEIGHT_CAMERA = "video_height_camera";
    private static final String KEY_FPS_CAMERA = "fps_camera";
    private static final String KEY_BANDWIDTH_CAMERA = "bandwidth_camera";
    private static final String KEY_RTSP_URL = "rtsp_url";
    private static final String KEY_DISABLE_AEC = "disable_aec";
    private static final String KEY_DISABLE_AGC = "disable_agc";
    private static final String KEY_DISABLE_ANS = "disable_ans";
    private static final String KEY_ENABLE_RNN = "enable_rnn";
    private static final String KEY_USE_OPENSL_ES = "use_opensl_es";
    private static final String KEY_AUDIO_FORCE_DELAY = "audio_force_delay";
    private static final String KEY_AUDIO_FORCE_DELAY_VALUE = "audio_force_delay_value";
    private static final String KEY_AUDIO_JITTER_BUFFER_MAX_PACKETS = "audio_jitter_buffer_max_packets";
    private static final String KEY_AUDIO_JITTER_BUFFER_FAST_ACCELERATE = "audio_jitter_buffer_fast_accelerate";
    private static final String KEY_PRINT_DUMP_AUDIO = "print_dump_audio";
    private static final String KEY_FORCE_DUP_PACKETS = "force_dup_packets";
    private static final String KEY_OPEN_FACE_BEAUTIFICATION = "open_face_beautification";
    private static final String KEY_OPEN_VIRTUAL_BACKGROUND = "open_virtual_background";
    private static final String KEY_VIRTUAL_BACKGROUND_IMAGE = "virtual_background_image";
    private static final String KEY_SIP_ENABLE = "sip_enable";
    private static final String KEY_SIP_REGISTER_ENABLE = "sip_register_enable";
    private static final String KEY_SIP_RTX_ENABLE = "sip_rtx_enable";
    private static final String KEY_SIP_SERVER = "sip_server";
    private static final String KEY_SIP_DOMAIN = "sip_domain";
    private static final String KEY_SIP_USERNAME = "sip_username";
    private static final String KEY_SIP_PASSWORD = "sip_password";
    private static final String KEY_SIP_PROTOCOL = "sip_protocol";
    private static final String KEY_SIP_BANDWIDTH = "sip_bandwidth";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_CERT_MODE = "cert_mode";
    private static final String KEY_PLAT_TYPE = "plat_type";

    /**
     * Final and set once in the constructor; every read and write goes through it.
     */
    private final SharedPreferences sp;

    public SELBEMEXPreferences(Context context) {
        Context app = context.getApplicationContext();
        // getApplicationContext can return null, so the given context is the fallback. Either way,
        // the same named file is opened in private mode.
        sp = (app != null ? app : context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getApiServer() {
        // String settings default to "" rather than null. Storing null through a setter removes
        // the key (a SharedPreferences rule), so the getter returns "" again.
        return sp.getString(KEY_API_SERVER, "");
    }

    public String getNewApiServer() {
        return sp.getString(KEY_NEW_API_SERVER, "");
    }

    public String getLivingRecorderServer() {
        return sp.getString(KEY_LIVING_RECORDER_SERVER, "");
    }

    /**
     * https/wss unless set otherwise; the app's server setting (rce.server), which names the scheme of every
     * server, names the conference server's too.
     */
    public boolean isUseSecure() {
        // The system property is read on every call, not cached.
        String setting = System.getProperty("rce.server");
        return sp.getBoolean(KEY_USE_SECURE, setting == null || !setting.startsWith("http:"));
    }

    public boolean isUseAES() {
        return sp.getBoolean(KEY_USE_AES, false);
    }

    public boolean isPrintLogs() {
        return sp.getBoolean(KEY_PRINT_LOGS, false);
    }

    public boolean isShiTongPlatform() {
        return sp.getBoolean(KEY_SHITONG_PLATFORM, false);
    }

    public boolean isSimulcast() {
        return sp.getBoolean(KEY_SIMULCAST, false);
    }

    public boolean isMultistream() {
        return sp.getBoolean(KEY_MULTISTREAM, false);
    }

    /**
     * Besides isUseSecure, this and isEnableH264HardwareEncoder are the only flags that default to
     * true; every other flag here defaults to false.
     */
    public boolean isReceivePresentationByStream() {
        return sp.getBoolean(KEY_RECEIVE_PRESENTATION_BY_STREAM, true);
    }

    public String getImageFilePath() {
        return sp.getString(KEY_IMAGE_FILE_PATH, "");
    }

    /**
     * The value is returned as stored and is not checked against the HW_ENCODER_ constants. A key
     * stored as another type makes getInt throw ClassCastException, which holds for every typed
     * getter here.
     */
    public int getVideoEncoder() {
        return sp.getInt(KEY_VIDEO_ENCODER, HW_ENCODER_H264_BASELINE);
    }

    /**
     * Defaults to true, while isDisableH264HardwareDecoder is phrased the other way and defaults
     * to false.
     */
    public boolean isEnableH264HardwareEncoder() {
        return sp.getBoolean(KEY_ENABLE_H264_HW_ENCODER, true);
    }

    public boolean isDisableH264HardwareDecoder() {
        return sp.getBoolean(KEY_DISABLE_H264_HW_DECODER, false);
    }

    public boolean isDisableFrameDropper() {
        return sp.getBoolean(KEY_DISABLE_FRAME_DROPPER, false);
    }

    public boolean isForceCamera2() {
        return sp.getBoolean(KEY_FORCE_CAMERA2, false);
    }

    /**
     * Capture defaults to 1280 x 720 at 30 fps, the same as the default sending size and rate.
     */
    public int getVideoWidthCapture() {
        return sp.getInt(KEY_VIDEO_WIDTH_CAPTURE, 1280);
    }

    public int getVideoHeightCapture() {
        return sp.getInt(KEY_VIDEO_HEIGHT_CAPTURE, 720);
    }

    public int getFpsCapture() {
        return sp.getInt(KEY_FPS_CAPTURE, 30);
    }

    public int getVideoWidthUp() {
        return sp.getInt(KEY_VIDEO_WIDTH_UP, 1280);
    }

    public int getVideoHeightUP() {
        return sp.getInt(KEY_VIDEO_HEIGHT_UP, 720);
    }

    public int getFpsUp() {
        return sp.getInt(KEY_FPS_UP, 30);
    }

    /**
     * A separate key from getFpsUp, although both default to 30.
     */
    public int getFpsMax() {
        return sp.getInt(KEY_FPS_MAX, 30);
    }

    /**
     * Up and down bandwidths both default to 1024 kbit/s, and setBandwidth writes them together.
     */
    public int getBandwidthUp() {
        return sp.getInt(KEY_BANDWIDTH_UP, 1024);
    }

    public int getVideoWidthDown() {
        return sp.getInt(KEY_VIDEO_WIDTH_DOWN, 1280);
    }

    public int getVideoHeightDown() {
        return sp.getInt(KEY_VIDEO_HEIGHT_DOWN, 720);
    }

    public int getFpsDown() {
        return sp.getInt(KEY_FPS_DOWN, 30);
    }

    public int getBandwidthDown() {
        return sp.getInt(KEY_BANDWIDTH_DOWN, 1024);
    }

    /**
     * The small simulcast stream defaults to 320 x 180 at 15 fps and 200 kbit/s, a quarter of the
     * default up width and height.
     */
    public int getVideoWidthSmall() {
        return sp.getInt(KEY_VIDEO_WIDTH_SMALL, 320);
    }

    public int getVideoHeightSmall() {
        return sp.getInt(KEY_VIDEO_HEIGHT_SMALL, 180);
    }

    public int getFpsSmall() {
        return sp.getInt(KEY_FPS_SMALL, 15);
    }

    public int getBandwidthSmall() {
        return sp.getInt(KEY_BANDWIDTH_SMALL, 200);
    }

    /**
     * Presentation capture, sending and maximum default to 1920 x 1080 at 15 fps. Of these, only
     * the capture size has a setter here.
     */
    public int getVideoPresentationWidthCapture() {
        return sp.getInt(KEY_VIDEO_PRESENTATION_WIDTH_CAPTURE, 1920);
    }

    public int getVideoPresentationHeightCapture() {
        return sp.getInt(KEY_VIDEO_PRESENTATION_HEIGHT_CAPTURE, 1080);
    }

    public int getFpsPresentationCapture() {
        return sp.getInt(KEY_FPS_PRESENTATION_CAPTURE, 15);
    }

    public int getVideoPresentationWidthUp() {
        return sp.getInt(KEY_VIDEO_PRESENTATION_WIDTH_UP, 1920);
    }

    public int getVideoPresentationHeightUp() {
        return sp.getInt(KEY_VIDEO_PRESENTATION_HEIGHT_UP, 1080);
    }

    public int getFpsPresentationUp() {
        return sp.getInt(KEY_FPS_PRESENTATION_UP, 15);
    }

    public int getFpsPresentationMax() {
        return sp.getInt(KEY_FPS_PRESENTATION_MAX, 15);
    }

    public int getBandwidthPresentation() {
        return sp.getInt(KEY_BANDWIDTH_PRESENTATION, 1024);
    }

    /**
     * External encoding cameras default to 1920 x 1080 at 30 fps and 2048 kbit/s, twice the
     * default up bandwidth.
     */
    public int getVideoWidthCamera() {
        return sp.getInt(KEY_VIDEO_WIDTH_CAMERA, 1920);
    }

    public int getVideoHeightCamera() {
        return sp.getInt(KEY_VIDEO_HEIGHT_CAMERA, 1080);
    }

    public int getFpsCamera() {
        return sp.getInt(KEY_FPS_CAMERA, 30);
    }

    public int getBandwidthCamera() {
        return sp.getInt(KEY_BANDWIDTH_CAMERA, 2048);
    }

    /**
     * Empty when no URL is stored; no setter for it exists in this class.
     */
    public String getRtspURL() {
        return sp.getString(KEY_RTSP_URL, "");
    }

    public boolean isDisableAEC() {
        return sp.getBoolean(KEY_DISABLE_AEC, false);
    }

    public boolean isDisableAGC() {
        return sp.getBoolean(KEY_DISABLE_AGC, false);
    }

    public boolean isDisableANS() {
        return sp.getBoolean(KEY_DISABLE_ANS, false);
    }

    public boolean isEnableRNN() {
        return sp.getBoolean(KEY_ENABLE_RNN, false);
    }

    public boolean isUseOpenslES() {
        return sp.getBoolean(KEY_USE_OPENSL_ES, false);
    }

    public boolean isAudioForceDelay() {
        return sp.getBoolean(KEY_AUDIO_FORCE_DELAY, false);
    }

    /**
     * Defaults to 0 and is stored separately from isAudioForceDelay; this class does not link the
     * two.
     */
    public int getAudioForceDelayValue() {
        return sp.getInt(KEY_AUDIO_FORCE_DELAY_VALUE, 0);
    }

    /**
     * Defaults to 50 packets.
     */
    public int getAudioJitterBufferMaxPackets() {
        return sp.getInt(KEY_AUDIO_JITTER_BUFFER_MAX_PACKETS, 50);
    }

    public boolean isAudioJitterBufferFastAccelerate() {
        return sp.getBoolean(KEY_AUDIO_JITTER_BUFFER_FAST_ACCELERATE, false);
    }

    public boolean isPrintDUMPAudio() {
        return sp.getBoolean(KEY_PRINT_DUMP_AUDIO, false);
    }

    public boolean isForceDupPackets() {
        return sp.getBoolean(KEY_FORCE_DUP_PACKETS, false);
    }

    public boolean isOpenFaceBeautification() {
        return sp.getBoolean(KEY_OPEN_FACE_BEAUTIFICATION, false);
    }

    public boolean isOpenVirtualBackground() {
        return sp.getBoolean(KEY_OPEN_VIRTUAL_BACKGROUND, false);
    }

    public String getVirtualBackgroundImage() {
        return sp.getString(KEY_VIRTUAL_BACKGROUND_IMAGE, "");
    }

    /**
     * Apart from the protocol and the registration flag, the SIP settings have no setters here.
     * They default to off, "" and 1024 kbit/s.
     */
    public boolean isSipEnable() {
        return sp.getBoolean(KEY_SIP_ENABLE, false);
    }

    public boolean isSipRegisterEnable() {
        return sp.getBoolean(KEY_SIP_REGISTER_ENABLE, false);
    }

    public boolean isSipRtxEnable() {
        return sp.getBoolean(KEY_SIP_RTX_ENABLE, false);
    }

    public String getSipServer() {
        return sp.getString(KEY_SIP_SERVER, "");
    }

    public String getSipDomain() {
        return sp.getString(KEY_SIP_DOMAIN, "");
    }

    public String getSipUsername() {
        return sp.getString(KEY_SIP_USERNAME, "");
    }

    public String getSipPassword() {
        return sp.getString(KEY_SIP_PASSWORD, "");
    }

    /**
     * The only string setting with a non-empty default, "udp".
     */
    public String getSipProtocol() {
        return sp.getString(KEY_SIP_PROTOCOL, "udp");
    }

    public int getSipBandwidth() {
        return sp.getInt(KEY_SIP_BANDWIDTH, 1024);
    }

    public String getAccount() {
        return sp.getString(KEY_ACCOUNT, "");
    }

    public String getPassword() {
        return sp.getString(KEY_PASSWORD, "");
    }

    public String getAccessToken() {
        return sp.getString(KEY_ACCESS_TOKEN, "");
    }

    public String getCertMode() {
        return sp.getString(KEY_CERT_MODE, "");
    }

    public String getPlatType() {
        return sp.getString(KEY_PLAT_TYPE, "");
    }

    /**
     * Each setter opens its own editor and applies it. apply reports no failure, and every getter
     * sees the new value at once.
     */
    public void setAccessToken(String accessToken) {
        sp.edit().putString(KEY_ACCESS_TOKEN, accessToken).apply();
    }

    public void setAccount(String account) {
        sp.edit().putString(KEY_ACCOUNT, account).apply();
    }

    public void setCertMode(String certMode) {
        sp.edit().putString(KEY_CERT_MODE, certMode).apply();
    }

    public void setImageFilePath(String imageFilePath) {
        sp.edit().putString(KEY_IMAGE_FILE_PATH, imageFilePath).apply();
    }

    public void setPassword(String password) {
        sp.edit().putString(KEY_PASSWORD, password).apply();
    }

    public void setPlatType(String platType) {
        sp.edit().putString(KEY_PLAT_TYPE, platType).apply();
    }

    public void setPrintLogs(boolean printLogs) {
        sp.edit().putBoolean(KEY_PRINT_LOGS, printLogs).apply();
    }

    public void setSimulcast(boolean simulcast) {
        sp.edit().putBoolean(KEY_SIMULCAST, simulcast).apply();
    }

    public void setSipProtocol(String sipProtocol) {
        sp.edit().putString(KEY_SIP_PROTOCOL, sipProtocol).apply();
    }

    public void setSipRegisterEnable(boolean sipRegisterEnable) {
        sp.edit().putBoolean(KEY_SIP_REGISTER_ENABLE, sipRegisterEnable).apply();
    }

    /**
     * One bandwidth for both directions: what this client sends and what it asks to receive.
     */
    public void setBandwidth(int bandwidth) {
        // Both keys go into one editor, so they are applied together and a reader never sees just
        // one of them changed.
        sp.edit().putInt(KEY_BANDWIDTH_UP, bandwidth).putInt(KEY_BANDWIDTH_DOWN, bandwidth).apply();
    }

    /**
     * The size the camera captures in; width and height follow the device orientation.
     */
    public void setCaptureVideoSize(int width, int height) {
        sp.edit().putInt(KEY_VIDEO_WIDTH_CAPTURE, width).putInt(KEY_VIDEO_HEIGHT_CAPTURE, height).apply();
    }

    /**
     * The size presentations (shared screen, images) are captured in.
     */
    public void setCapturePresentationVideoSize(int width, int height) {
        // Like setCaptureVideoSize, one editor holds both values. The presentation sending size
        // keys (_UP) are not changed here.
        sp.edit().putInt(KEY_VIDEO_PRESENTATION_WIDTH_CAPTURE, width)
                .putInt(KEY_VIDEO_PRESENTATION_HEIGHT_CAPTURE, height).apply();
    }
}
