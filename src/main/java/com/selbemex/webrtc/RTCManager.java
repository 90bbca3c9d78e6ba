/*
 * Holds one process-wide manager that builds WebRTC peer connection factories from stored
 * preferences and the device model, then creates, drives and tears down peer connections and local
 * media streams by caller-chosen ids. init constructs the singleton. Its constructor passes
 * cast-factory creation (only when initCastFactory was called first) and then initAsync to
 * ThreadUtils.runOnExecutor. initAsync picks the camera encoder, an optional HDMI presentation
 * factory, the audio module and a software-only factory. Most public methods hand their work to a
 * private *Async twin through the same executor, so results come back through VCCallback arguments
 * rather than return values. Connections live in a SparseArray of PeerConnectionObserver keyed by
 * id, local streams live in a concurrent map keyed by stream id, and track and capture work is
 * delegated to GetUserMediaImpl.
 */
package com.selbemex.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.selbemex.SELBEMEXPreferences;
import com.selbemex.VCVideoCapturer;
import com.selbemex.callbacks.AudioSamplesCallback;
import com.selbemex.callbacks.VCCallback;
import com.selbemex.listeners.PCListener;
import com.selbemex.nsthdmi.HdmiInterface;
import com.selbemex.utils.LogcatUtil;
import com.selbemex.utils.VCUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.webrtc.AudioTrack;
import org.webrtc.CameraCapturer;
import org.webrtc.CastVideoDecoderFactory;
import org.webrtc.CastVideoEncoderFactory;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.DtmfSender;
import org.webrtc.EglBase;
import org.webrtc.HDZ3VideoEncoderFactory;
import org.webrtc.MT130HDMIVideoFactory;
import org.webrtc.MT130VideoDecoderFactory;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.NSTHDMIVideoEncoderFactory;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTSPVideoEncoderFactory;
import org.webrtc.RawH264Provider;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.SIPVideoEncoderFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SwitchVideoEncoderFactory;
import org.webrtc.UT12VideoEncoderFactory;
import org.webrtc.UVCVideoEncoderFactory;
import org.webrtc.VHDVideoEncoderFactory;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.FakeAudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.audio.NST680AudioDeviceModule;
import org.webrtc.audio.NSTAudioDeviceModule;

public class RTCManager {

    final static String TAG = RTCManager.class.getCanonicalName();
    /**
     * Keyed by the int id callers pass to peerConnectionInit and every later per-connection call.
     * Each observer holds its PeerConnection plus the remote streams, remote tracks and SIP tracks
     * that the lookup helpers near the end search through. SparseArray.put replaces an entry with
     * the same id, and iteration by index follows ascending id.
     */
    private final SparseArray<PeerConnectionObserver> mPeerConnectionObservers;

    /**
     * The context given to init; it is used for preferences, asset copying, audio modules and
     * GetUserMediaImpl.
     */
    private Context context;
    /**
     * Read by initAsync. When true, aec3B.json is copied from assets and a field trial naming it
     * through the package name is added. It must therefore be set before init or reset to have any
     * effect.
     */
    public static boolean USE_ACE3_JSON = true;
    public static boolean  AUDIO_MODE_NORMAL = true;
    /**
     * Copied from preferences at the start of each initAsync. It then decides the SIP encoder
     * wrapper, the factory's disabled encryption, the forced settings in parseRTCConfiguration,
     * whether requestSipKeyFrame acts, and whether released streams are detached from connections.
     */
    static boolean use_sip = false;

    /**
     * When false, encoder code 3 falls back to the software encoder and provider stays null, which
     * turns the UVC PTZ methods into no-ops.
     */
    public static boolean INIT_UVC = false;
    /**
     * When true, the main factory gets a FakeAudioDeviceModule instead of the module built in
     * initAsync, and the MT130 presentation encoder is created with the negated value as its last
     * argument.
     */
    public static boolean MAIN_PROCESS = false;
    public static String VERSION_NAME;
    public static String OTA_VERSION_NAME;
    public static String APPLICATION_ID;
    public static String DEVICE_TYPE;
    public static String OEM;
    /**
     * Main factory for camera calls, built with sipFactory as its encoder factory. It is also
     * reused as a model's HDMI presentation factory when the configured camera encoder already is
     * that model's HDMI source.
     */
    PeerConnectionFactory mFactory;
    /**
     * Built only when initCastFactory ran before init; dispose leaves it in place.
     */
    PeerConnectionFactory mFactoryCast;
    /**
     * Software codecs in both directions and fake audio; it backs peerConnectionInitSoftware.
     */
    PeerConnectionFactory mFactorySoftware;
    /**
     * This field and the next two are the per-model presentation factories for COC-T10, MT130 and
     * w400. Each either has its own encoder factory with fake audio or is the same object as
     * mFactory, and peerConnectionInitHDMI picks one by Build.MODEL.
     */
    PeerConnectionFactory mFactoryUT12;
    PeerConnectionFactory mFactoryMT130HDMI;
    PeerConnectionFactory nstHDMIFactory;
    /**
     * The encoder factory actually handed to mFactory: the plain camera encoder without SIP, or a
     * SIPVideoEncoderFactory wrapping it when SIP is on.
     */
    VideoEncoderFactory sipFactory;
    /**
     * Only created under SIP. It pairs the presentation encoder (or a fresh default H.264 factory)
     * with castEncoderFactory and becomes the second argument of the SIP wrapper.
     */
    SwitchVideoEncoderFactory switchVideoEncoderFactory;

    /**
     * These three slots are filled by their setters; audioSamplesCallback is read on every
     * recorded buffer delivered by the Java audio module.
     */
    VCVideoCapturer vcVideoCapturer;
    CameraCapturer.VideoFrameLisener videoFrameListener;
    AudioSamplesCallback audioSamplesCallback;
    private GetUserMediaImpl getUserMediaImpl;
    /**
     * The cast decoder factory is also passed into castEncoderFactory, and requestCastKeyFrame
     * goes through it.
     */
    CastVideoDecoderFactory castVideoDecoderFactory;
    VideoEncoderFactory castEncoderFactory;
    /**
     * Set only for encoder codes 1 and 2 with the hardware H.264 preference on, so
     * forceSoftwareVideoEncode does nothing in any other setup.
     */
    DefaultVideoEncoderFactory defaultVideoEncoderFactory;
    /**
     * Queue of raw H264 data.
     * */
    ConcurrentLinkedQueue<byte[]> queue;

    /**
     * Local streams by stream id. Being a ConcurrentHashMap lets mediaStreamReleaseAll iterate the
     * keys while mediaStreamReleaseAsync removes entries.
     */
    final Map<String, MediaStream> localStreams;

    /**
     * Camera encoder factory chosen in initAsync when it also implements RawH264Provider. The PTZ
     * methods cast it to a concrete type, the encoder-change methods call it through the
     * interface, and dispose releases it.
     */
    RawH264Provider provider;

    /**
     * This field and the next two are the presentation providers per model. Each is either a
     * separate factory created by initAsync or the same object as provider when the camera encoder
     * already is that HDMI source.
     */
    RawH264Provider providerUT12;

    RawH264Provider providerMT130;

    RawH264Provider providerNST;

    /**
     * Set by initCastFactory together with the four cast values below. The constructor reads them
     * once, so initCastFactory has to run before init.
     */
    private static boolean INIT_CAST_FACTORY;
    private static int castWidth;
    private static int castHeight;
    private static int castFramerate;
    private static int castBitrate;

    /**
     * When true, DTLS-SRTP is turned off in the default peerConnectionInit overloads and in
     * peerConnectionInitHDMI.
     */
    private static boolean IS_SHITONG_PLATFORM = false;

    /**
     * Set whether current is shitong platform project.
     * @param isShitongPlatform
     */
    public static void setIsShitongPlatform(boolean isShitongPlatform) {
        IS_SHITONG_PLATFORM = isShitongPlatform;
    }

    /**
     * Get whether current is shitong platform project.
     * @return
     */
    public static boolean isIsShitongPlatform() {
        return IS_SHITONG_PLATFORM;
    }

    /**
     * Only records the values; nothing is built here. The cast factory is created in the
     * constructor, so a call made after init does not affect the existing instance.
     */
    public static void initCastFactory(int width,int height,int fps,int bitrate) {
        INIT_CAST_FACTORY = true;
        castWidth = width;
        castHeight = height;
        castFramerate = fps;
        castBitrate = bitrate;
    }

    /**
     * Double-checked creation: the outer check skips the lock once the instance exists, and the
     * inner one stops two racing callers from both constructing. Later calls ignore the context
     * they pass.
     */
    public static void init(Context context) {
        if(instance == null){
            synchronized(RTCManager.class) {
                if(instance == null){
                    instance = new RTCManager(context);
                }
            }
        }
    }

    /**
     * Returns null until init has run.
     */
    public static RTCManager getInstance() {
        return instance;
    }

    private static RTCManager instance;
    private RTCManager(Context context) {
        this.context = context;
        mPeerConnectionObservers = new SparseArray<PeerConnectionObserver>();
        localStreams = new ConcurrentHashMap<>();
        LogcatUtil.init(context);

        // Submitted before initAsync. initAsync's SIP branch reads castEncoderFactory, which stays
        // null when no cast factory was requested.
        if (INIT_CAST_FACTORY) {
            ThreadUtils.runOnExecutor(() -> {
                createCastPeerConnectionFactory(castWidth, castHeight, castFramerate, castBitrate);
            });
        }

        // All factory setup happens in initAsync through the executor; methods that use mFactory
        // or getUserMediaImpl depend on it having finished.
        ThreadUtils.runOnExecutor(() -> {
            initAsync();
        });
    }

    /**
     * Tears down providers and factories, then rebuilds everything from the current preferences
     * and device model. initAsync runs from dispose's callback, so the rebuild starts only after
     * disposal is done.
     */
    public void reset() {
        dispose(result -> {
            initAsync();
        });
    }

    /**
     * Releases the providers first and then the factories that use them, nulling each field after
     * its release. Any exception ends the sequence early and is swallowed.
     */
    public void dispose(VCCallback callback) {
        ThreadUtils.runOnExecutor(() -> {
            try {
                // The instanceof chain picks which dispose() to call for the camera provider; the
                // field is cleared whatever its type.
                if (provider != null) {
                    if (provider instanceof UVCVideoEncoderFactory) {
                        UVCVideoEncoderFactory factory = (UVCVideoEncoderFactory) provider;
                        factory.dispose();
                    } else if (provider instanceof MT130HDMIVideoFactory) {
                        MT130HDMIVideoFactory factory = (MT130HDMIVideoFactory) provider;
                        factory.dispose();
                    } else if (provider instanceof NSTHDMIVideoEncoderFactory) {
                        NSTHDMIVideoEncoderFactory factory = (NSTHDMIVideoEncoderFactory) provider;
                        factory.dispose();
                    } else if (provider instanceof VHDVideoEncoderFactory) {
                        VHDVideoEncoderFactory factory = (VHDVideoEncoderFactory) provider;
                        factory.dispose();
                    } else if (provider instanceof UT12VideoEncoderFactory) {
                        UT12VideoEncoderFactory factory = (UT12VideoEncoderFactory) provider;
                        factory.dispose();
                    }
                    provider = null;
                }
                // Presentation providers are cast to their model's type, matching how initAsync
                // assigned them.
                if (providerMT130 != null) {
                    MT130HDMIVideoFactory factory = (MT130HDMIVideoFactory) providerMT130;
                    factory.dispose();
                    providerMT130 = null;
                }

                if (providerUT12 != null) {
                    UT12VideoEncoderFactory factory = (UT12VideoEncoderFactory) providerUT12;
                    factory.dispose();
                    providerUT12 = null;
                }

                if (providerNST != null) {
                    NSTHDMIVideoEncoderFactory factory = (NSTHDMIVideoEncoderFactory) providerNST;
                    factory.dispose();
                    providerNST = null;
                }

                if (mFactorySoftware != null) {
                    mFactorySoftware.dispose();
                    mFactorySoftware = null;
                }

                if (mFactoryUT12 != null) {
                    mFactoryUT12.dispose();
                    mFactoryUT12 = null;
                }

                if (mFactoryMT130HDMI != null) {
                    mFactoryMT130HDMI.dispose();
                    mFactoryMT130HDMI = null;
                }

                if (nstHDMIFactory != null) {
                    nstHDMIFactory.dispose();
                    nstHDMIFactory = null;
                }

                // The main factory is released last, after the presentation and software
                // factories.
                if (mFactory != null) {
                    mFactory.dispose();
                    mFactory = null;
                }
            } catch (Exception ignored) {

            }
            // Called after the try/catch, so callers such as reset carry on even when a release
            // threw.
            callback.invoke();
        });
    }

    /**
     * Order matters here: preferences and assets come first, then the field-trial string, which
     * must be complete before PeerConnectionFactory.initialize reads it, and only after that the
     * encoder, decoder and factory objects.
     */
    private void initAsync() {
        SELBEMEXPreferences selbemexPreferences = new SELBEMEXPreferences(context);
        use_sip = selbemexPreferences.isSipEnable();

        // The bundled close_video.png is copied out of assets. Its path becomes the stored image
        // path only when none is stored yet, so a path set earlier is kept.
        VCUtil.copyAssetsFileToFilesDir(context,"close_video.png");
        String imageFilePath = selbemexPreferences.getImageFilePath();
        if (TextUtils.isEmpty(imageFilePath)) {
            selbemexPreferences.setImageFilePath(context.getFilesDir() + "/close_video.png");
        }

        // Field trials are concatenated as name and value pairs separated by slashes; every
        // appended entry ends with a slash so the next one can follow directly.
        StringBuilder fieldTrials = new StringBuilder();

        if (USE_ACE3_JSON) {
            VCUtil.copyAssetsFileToFilesDir(context, "aec3B.json");
            fieldTrials.append("WebRTC-ZJAec3Adjust/Enabled-$data$data$" + context.getPackageName() + "$files$aec3B.json/");
        }

        // Three models get the meeting audio trials. MT130 alone takes the Agc2 trial, while
        // COC-T10 and MRUT33 take AgcAnalog. The forced delay trial is added with the stored value
        // only when that preference is on.
        if (Build.MODEL.equals("MT130") || Build.MODEL.equals("COC-T10") || Build.MODEL.equals("MRUT33")) {
            fieldTrials.append("ZJ-Meeting-Audio/Enabled/ZJ-Meeting-Audio-SlowAdjust/Enabled/");
            if (Build.MODEL.equals("MT130")) {
                fieldTrials.append("ZJ-Meeting-Agc2/Enabled/");
            } else {
                fieldTrials.append("ZJ-Meeting-AgcAnalog/Enabled/");
            }
            fieldTrials.append("ZJ-UseAdaptiveEchoDecay/Enabled/");
            if (selbemexPreferences.isAudioForceDelay()) {
                fieldTrials.append("ZJ-AudioForceDelay/Enabled-" + selbemexPreferences.getAudioForceDelayValue() + "/");
            }
        }

        if (selbemexPreferences.isSipEnable()) {
            fieldTrials.append("ZJ-SIP-AudioCodecs/Enabled/");
        }

        // Added on every device and with every setting.
        fieldTrials.append("WebRTC-Audio-NewOpusPacketLossRateOptimization/Enabled-30-50-1.2/");

        if (selbemexPreferences.isPrintDUMPAudio()) {
            fieldTrials.append("WebRTC-ZJ-DUMPAudio/Enabled-$sdcard$" + context.getPackageName() + "DUMPAudio/");
        }

        if (selbemexPreferences.isDisableFrameDropper()) {
            fieldTrials.append("WebRTC-FrameDropper/Disabled/");
        }
        // The encoder code selects the camera encoder in the switch below and also drives the
        // per-model presentation and aliasing decisions. Code 4 additionally forces UDP through a
        // trial.
        int videoEncoder = selbemexPreferences.getVideoEncoder();

        if (videoEncoder == 4) {
            fieldTrials.append("ZJ-rtsp-forceudp/Enabled/");
        }

        selbemexPreferences.isForceDupPackets();

        // Only the w400 model gets this trial.
        if (Build.MODEL.equals("w400")) {
            fieldTrials.append("WebRTC-FilterDS680InternalNetwork/Enabled/");
        }

        // Process-wide initialization with the internal tracer on. createCastPeerConnectionFactory
        // also calls initialize, without these trials.
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions
                        .builder(context)
                        .setEnableInternalTracer(
                                true).setFieldTrials(fieldTrials.toString()).createInitializationOptions());

        // encoderFactoryPresentation stays null unless a model branch below creates a separate
        // presentation encoder.
        VideoEncoderFactory encoderFactory = null;
        VideoDecoderFactory decoderFactory = null;
        VideoEncoderFactory encoderFactoryPresentation = null;

        // Without a shared EGL context every hardware path is skipped and software codecs are used
        // in both directions.
        EglBase.Context root = EglUtils.getRootEglBaseContext();
        // Cleared on every run, so the SIP branch below builds a new wrapper each time.
        sipFactory = null;
        if (root != null) {
            // Codes 1 and 2 are default H.264, 3 UVC, 4 RTSP, 5 MT130 HDMI, 6 and 10 UT12, 7 NST
            // HDMI, 8 and 9 VHD, 11 HDZ3; any other code leaves encoderFactory null. Each hardware
            // variant that exposes raw H.264 controls is also stored in provider.
            switch (videoEncoder) {
                case 1://SELBEMEXPreferences.HW_ENCODER_H264_BASELINE:
                case 2://SELBEMEXPreferences.HW_ENCODER_H264_HIGH_PROFILE:
                    if (selbemexPreferences.isEnableH264HardwareEncoder()) {
                        // Example: code 2 gives DefaultVideoEncoderFactory(root, true, true), and
                        // code 1 passes false as the high-profile flag. This instance is kept for
                        // forceSoftwareVideoEncode; the software branch leaves that field
                        // unchanged.
                        boolean enableHP = videoEncoder == 2;
                        encoderFactory = new DefaultVideoEncoderFactory(
                                root, enableHP, true);
                        defaultVideoEncoderFactory = (DefaultVideoEncoderFactory) encoderFactory;
                    } else {
                        encoderFactory = new SoftwareVideoEncoderFactory();
                    }
                    break;

                case 3://SELBEMEXPreferences.HW_ENCODER_UVC:
                    if (INIT_UVC) {
                        UVCVideoEncoderFactory videoEncoderFactory = new UVCVideoEncoderFactory(root, null, selbemexPreferences.getVideoWidthCamera(), selbemexPreferences.getVideoHeightCamera(), selbemexPreferences.getFpsCamera(), selbemexPreferences.getBandwidthCamera(), (byte) 0);
                        encoderFactory = videoEncoderFactory;
                        provider = videoEncoderFactory;
                    } else {
                        encoderFactory = new SoftwareVideoEncoderFactory();
                    }
                    break;
                case 4: {
                    //SELBEMEXPreferences.HW_ENCODER_RTSP ：
                    RTSPVideoEncoderFactory videoEncoderFactory = new RTSPVideoEncoderFactory(root, selbemexPreferences.getRtspURL(), selbemexPreferences.getVideoWidthCamera(), selbemexPreferences.getVideoHeightCamera(), selbemexPreferences.getFpsCamera());
                    encoderFactory = videoEncoderFactory;
                    provider = videoEncoderFactory;
                } break;
                case 5://SELBEMEXPreferences.HW_ENCODER_H264_HDMI:
                    MT130HDMIVideoFactory mt130 = new MT130HDMIVideoFactory(selbemexPreferences.getVideoWidthCamera(), selbemexPreferences.getVideoHeightCamera(), selbemexPreferences.getFpsCamera(), selbemexPreferences.getBandwidthCamera());
                    encoderFactory = mt130;
                    provider = mt130;
                    break;
                case 6://SELBEMEXPreferences.HW_ENCODER_H264_HDMI_UT12:
                case 10://SELBEMEXPreferences.HW_ENCOCER_H264_HDMI_USB_UT12:
                    // Code 10 passes 1 as the first argument and code 6 passes 0; everything else
                    // comes from the camera preferences.
                    UT12VideoEncoderFactory ut12 = new UT12VideoEncoderFactory(videoEncoder == 10 ? 1 : 0, selbemexPreferences.getVideoWidthCamera(),
                            selbemexPreferences.getVideoHeightCamera(), selbemexPreferences.getFpsCamera(), selbemexPreferences.getBandwidthCamera());
                    encoderFactory = ut12;
                    provider = ut12;
                    break;
                case 7://SELBEMEXPreferences.HW_ENCODER_ZJLT_H264_HDMI:
                    final String rtspURL2 = "rtsp://10.10.10.10/live.sdppcm";
                    HdmiInterface hdmiInterface = new HdmiInterface(context);
                    // Built the same way as the w400 presentation encoder below, but with camera
                    // sizes and rates instead of presentation ones.
                    NSTHDMIVideoEncoderFactory nst = new NSTHDMIVideoEncoderFactory(root, rtspURL2, hdmiInterface, selbemexPreferences.getVideoWidthCamera(), selbemexPreferences.getVideoHeightCamera(), selbemexPreferences.getFpsCamera(), selbemexPreferences.getBandwidthCamera());
                    encoderFactory = nst;
                    provider = nst;
                    break;
                case 8://SELBEMEXPreferences.HW_ENCODER_VIVIDHD_ZIP:
                case 9://SELBEMEXPreferences.HW_ENCODER_VIVIDHD_UNZIP:
                    // Codes 8 and 9 build the same factory with true as the third argument; the
                    // code value itself is not passed on.
                    VHDVideoEncoderFactory vhDVideoEncoderFactory = new VHDVideoEncoderFactory(root, null, true, selbemexPreferences.getVideoWidthCamera(), selbemexPreferences.getVideoHeightCamera(), selbemexPreferences.getFpsCamera(), selbemexPreferences.getBandwidthCamera());
                    encoderFactory = vhDVideoEncoderFactory;
                    provider = vhDVideoEncoderFactory;
                    break;
                case 11:
                    boolean zip = true;
                    // Code 11 passes true as the zip flag along with the camera preferences.
                    HDZ3VideoEncoderFactory hdz3VideoEncoderFactory = new HDZ3VideoEncoderFactory(root, zip,selbemexPreferences.getVideoWidthCamera(), selbemexPreferences.getVideoHeightCamera(), selbemexPreferences.getFpsCamera(), selbemexPreferences.getBandwidthCamera());
                    encoderFactory = hdz3VideoEncoderFactory;
                    provider = hdz3VideoEncoderFactory;
                default:
                    break;
            }

            // MT130 gets its own decoder factory. Every other model uses the default one and
            // passes the disable-hardware-decoder preference along.
            if (Build.MODEL.equals("MT130")) {
                decoderFactory = new MT130VideoDecoderFactory(root, false);
            } else {
                decoderFactory = new DefaultVideoDecoderFactory(root, selbemexPreferences.isDisableH264HardwareDecoder());
            }

            // A separate presentation factory with fake audio is built only when the camera
            // encoder is not already that model's HDMI source (code 5 on MT130, 6 on COC-T10, 7 on
            // w400). Otherwise the aliasing step after mFactory is built covers it. The
            // presentation factory shares decoderFactory with the main one.
            if (Build.MODEL.equals("MT130")) {
                if (videoEncoder != 5) {
                    MT130HDMIVideoFactory mt130 = new MT130HDMIVideoFactory(selbemexPreferences.getVideoPresentationWidthCapture(), selbemexPreferences.getVideoPresentationHeightCapture(), selbemexPreferences.getFpsPresentationCapture(), selbemexPreferences.getBandwidthPresentation(), !MAIN_PROCESS);
                    encoderFactoryPresentation = mt130;
                    providerMT130 = mt130;
                    mFactoryMT130HDMI = PeerConnectionFactory.builder().setVideoEncoderFactory(encoderFactoryPresentation).
                            setVideoDecoderFactory(decoderFactory).setAudioDeviceModule(new FakeAudioDeviceModule(context))
                            .createPeerConnectionFactory();
                }
            } else if (Build.MODEL.equals("COC-T10")) {
                if (videoEncoder != 6) {
                    // The presentation frame rate is one below the preference, e.g. 30 becomes 29.
                    // The w400 branch subtracts two, so 30 becomes 28.
                    UT12VideoEncoderFactory ut12 = new UT12VideoEncoderFactory(0, selbemexPreferences.getVideoPresentationWidthCapture(), selbemexPreferences.getVideoPresentationHeightCapture(), selbemexPreferences.getFpsPresentationCapture() - 1, selbemexPreferences.getBandwidthPresentation());
                    encoderFactoryPresentation = ut12;
                    providerUT12 = ut12;
                    mFactoryUT12 = PeerConnectionFactory.builder().setVideoEncoderFactory(encoderFactoryPresentation).
                            setVideoDecoderFactory(decoderFactory).setAudioDeviceModule(new FakeAudioDeviceModule(context))
                            .createPeerConnectionFactory();
                }
            } else if (Build.MODEL.equals("w400") && videoEncoder != 7) {
                final String rtspURL2 = "rtsp://10.10.10.10/live.sdppcm";
                HdmiInterface hdmiInterface = new HdmiInterface(context);
                NSTHDMIVideoEncoderFactory nst = new NSTHDMIVideoEncoderFactory(root, rtspURL2, hdmiInterface, selbemexPreferences.getVideoPresentationWidthCapture(), selbemexPreferences.getVideoPresentationHeightCapture(), selbemexPreferences.getFpsPresentationCapture() - 2, selbemexPreferences.getBandwidthPresentation());
                encoderFactoryPresentation = nst;
                providerNST = nst;
                nstHDMIFactory = PeerConnectionFactory.builder().setVideoEncoderFactory(encoderFactoryPresentation).
                        setVideoDecoderFactory(decoderFactory).setAudioDeviceModule(new FakeAudioDeviceModule(context))
                        .createPeerConnectionFactory();

            }
        } else {
            encoderFactory = new SoftwareVideoEncoderFactory();
            decoderFactory = new SoftwareVideoDecoderFactory();
        }

        // Under SIP the camera encoder is wrapped in a SIPVideoEncoderFactory. Its switch pairs
        // the model's presentation encoder on COC-T10, MT130 and w400 (null when none was built
        // above), or a new default H.264 factory on other models, with castEncoderFactory. Without
        // SIP the camera encoder is used directly.
        if (use_sip) {
            if (sipFactory == null) {
                if (Build.MODEL.equals("COC-T10") || Build.MODEL.equals("MT130") || Build.MODEL.equals("w400")) {
                    switchVideoEncoderFactory = new SwitchVideoEncoderFactory(encoderFactoryPresentation, castEncoderFactory);
                } else {
                    switchVideoEncoderFactory =  new SwitchVideoEncoderFactory(new DefaultVideoEncoderFactory(root, false, true), castEncoderFactory);
                }

                sipFactory = new SIPVideoEncoderFactory(encoderFactory, switchVideoEncoderFactory);
            }
        } else {
            sipFactory = encoderFactory;
        }

        // sipFactory is whichever encoder the branch above settled on; the decoder is shared with
        // any presentation factory.
        PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(sipFactory)
                .setVideoDecoderFactory(decoderFactory);

        // SIP sets disableEncryption in the factory options for mFactory only.
        if (use_sip) {
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            options.disableEncryption = true;
            builder.setOptions(options);
        }

        // Chosen by priority: the w400 model first, then the OpenSL ES preference, and otherwise
        // the Java module, whose recorded samples are forwarded to audioSamplesCallback.
        AudioDeviceModule audioDeviceModule = null;
        if (Build.MODEL.equals("w400")) {
            audioDeviceModule = new NST680AudioDeviceModule(context);
        } else if (selbemexPreferences.isUseOpenslES()) {
            audioDeviceModule = new NSTAudioDeviceModule(context);
        } else {
            audioDeviceModule = JavaAudioDeviceModule.builder(context).setSamplesReadyCallback(new JavaAudioDeviceModule.SamplesReadyCallback() {
                @Override
                public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples audioSamples) {
                    // The field is read once into a local, so a concurrent
                    // setAudioSamplesCallback(null) between the check and the call cannot lead to
                    // a null dereference.
                    AudioSamplesCallback samplesCallback = audioSamplesCallback;
                    if (samplesCallback != null) samplesCallback.onAudioSamples(audioSamples);
                }
            }).createAudioDeviceModule();
        }
        // In the main process the module built above is not attached and a fake one is used
        // instead.
        if (MAIN_PROCESS) {
            builder.setAudioDeviceModule(new FakeAudioDeviceModule(context));
        } else {
            builder.setAudioDeviceModule(audioDeviceModule);
        }

        // 创建PeerConnectionFactory对象。
        mFactory = builder.createPeerConnectionFactory();

        // Aliasing: when the camera encoder already is the model's HDMI source, the presentation
        // provider and factory point at provider and mFactory. This way peerConnectionInitHDMI
        // uses the main factory.
        if (Build.MODEL.equals("MT130")) {
            if (videoEncoder == 5) {
                providerMT130 = provider;
                mFactoryMT130HDMI = mFactory;
            }
        } else if (Build.MODEL.equals("COC-T10")) {
            if (videoEncoder == 6 ) {
                providerUT12 = provider;
                mFactoryUT12 = mFactory;
            }
        } else if (Build.MODEL.equals("w400")) {
            if (videoEncoder == 7) {
                providerNST = provider;
                nstHDMIFactory = mFactory;
            }
        }

        // Rebuilt on every initAsync. It has software codecs in both directions and fake audio,
        // whatever the device model.
        mFactorySoftware = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new SoftwareVideoEncoderFactory())
                .setVideoDecoderFactory(new SoftwareVideoDecoderFactory())
                .setAudioDeviceModule(new FakeAudioDeviceModule(context))
                .createPeerConnectionFactory();

        // Replaces any GetUserMediaImpl that setActivityContext created earlier.
        getUserMediaImpl = new GetUserMediaImpl(context);
    }

    /**
     * The cast decoder is created first because the cast encoder factory takes it as an argument.
     * The factory uses fake audio, and its size, rate and bitrate come from initCastFactory.
     */
    private void createCastPeerConnectionFactory(int width,int height, int framerate, int bitrate) {
        EglBase.Context root = EglUtils.getRootEglBaseContext();
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions
                        .builder(context)
                        .setEnableInternalTracer(
                                true).createInitializationOptions());
        castVideoDecoderFactory = new CastVideoDecoderFactory(root);
        castEncoderFactory = new CastVideoEncoderFactory(root, castVideoDecoderFactory, width, height, framerate, bitrate);

        mFactoryCast = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(castEncoderFactory)
                .setVideoDecoderFactory(castVideoDecoderFactory)
                .setAudioDeviceModule(new FakeAudioDeviceModule(context))
                .createPeerConnectionFactory();
    }

    /**
     * Drops the activity reference and the capture listeners; factories, streams and connections
     * are left untouched.
     */
    public void release() {
        getUserMediaImpl.setActivity(null);
        vcVideoCapturer = null;
        videoFrameListener = null;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Creates a GetUserMediaImpl with the application context if initAsync has not made one yet,
     * so an activity can be set early.
     */
    public void setActivityContext(Context context) {
        if (getUserMediaImpl == null) {
            getUserMediaImpl = new GetUserMediaImpl(this.context);
        }
        getUserMediaImpl.setActivity(context);
    }

    /**
     * Needs mFactory, so it only works after initAsync. The file descriptor comes from VCUtil and
     * is logged.
     */
    public void startAecDump() {
        int fd = VCUtil.getAecDumpFileFD();
        mFactory.startAecDump(fd, -1);
        Log.d(TAG, "startAecDump fd:" + fd);
    }

    public void stopAecDump() {
        mFactory.stopAecDump();
        Log.d(TAG, "stopAecDump");
    }

    /**
     * Set a {@link VCVideoCapturer} object to be used when creating the video source.
     */
    public void setVCVideoCapturer(VCVideoCapturer vcVideoCapturer) {
        this.vcVideoCapturer = vcVideoCapturer;
    }

    public void setAudioSamplesCallback(AudioSamplesCallback audioSamplesCallback) {
        this.audioSamplesCallback = audioSamplesCallback;
    }

    public void setVideoFrameListener(CameraCapturer.VideoFrameLisener videoFrameListener) {
        this.videoFrameListener = videoFrameListener;
    }

    /**
     * Replaces any existing queue, which discards data not yet read.
     */
    public void initRawH264Queue() {
        queue = new ConcurrentLinkedQueue<byte[]>();
    }

    public void releaseRawH264Queue() {
        queue = null;
    }

    public ConcurrentLinkedQueue<byte[]> getQueue() {
        return queue;
    }

    /**
     * The field is read once, so a concurrent releaseRawH264Queue cannot null it between the check
     * and the add. Data is dropped while no queue exists.
     */
    public void putRawH264Data(byte[] data) {
        ConcurrentLinkedQueue<byte[]> currentQueue = queue;
        if (currentQueue != null) {
            currentQueue.add(data);
        }
    }

    public String[] getCameraDevices() {
        return getUserMediaImpl.getCameraDevices();
    }


    /**
     * 强制停止硬件编码，转用软件
     */
    public void forceSoftwareVideoEncode() {
        if (defaultVideoEncoderFactory !=null) {
            defaultVideoEncoderFactory.forceSoft();
        }
    }

    public void requestCastKeyFrame(){
        if (castVideoDecoderFactory != null) {
            castVideoDecoderFactory.request_keyframe();
        }
    }

    /**
     * Without SIP, sipFactory is the plain camera encoder, so the use_sip check limits key-frame
     * requests to the SIP wrapper.
     */
    public void requestSipKeyFrame(boolean present){
        if (use_sip && sipFactory != null) {
            sipFactory.requestKeyFrame(present);
        }
    }

    public void mediaStreamTrackGetSources(final VCCallback callback) {
        ThreadUtils.runOnExecutor(() -> {
            // The sources are delivered as the callback's single argument.
            callback.invoke(getUserMediaImpl.mediaStreamTrackGetSources());
        });
    }

    public void getUserMedia(final Map constraints, final VCCallback successCallback, final VCCallback errorCallback) {
        ThreadUtils.runOnExecutor(() -> {
            getUserMediaAsync(constraints, successCallback, errorCallback);
        });
    }

    /**
     * Each call gets a fresh random stream id. A null stream from mFactory reports an error with
     * null as the first argument; otherwise filling the stream and calling back are left to
     * GetUserMediaImpl.
     */
    private void getUserMediaAsync(final Map constraints, final VCCallback successCallback, final VCCallback errorCallback) {
        String streamId = UUID.randomUUID().toString();
        MediaStream mediaStream = mFactory.createLocalMediaStream(streamId);
        if (mediaStream == null) {
            errorCallback.invoke(null, "Failed to create new media stream");
            return;
        }
        getUserMediaImpl.getUserMedia(constraints, successCallback, errorCallback, mediaStream);

    }

    /**
     * Initializes a new {@link PeerConnection} which will use the
     * specified {@code configuration} and have its events
     * reported to the specified {@code observer}.
     *
     * @param configuration The map to be parsed into the
     * {@code PeerConnection.RTCConfiguration} of the new {@code PeerConnection} instance.
     * @param peerConnectionId The ID to assign to the new
     * {@code PeerConnection} instance.
     * @param observer The {@code PCListener} which is to receive the
     * events of the new {@code PeerConnection} instance.
     */
    public void peerConnectionInit(Map configuration, int peerConnectionId, PCListener observer) {
        // DTLS-SRTP is on except on the shitong platform.
        peerConnectionInit(!IS_SHITONG_PLATFORM, configuration, peerConnectionId, observer);
    }

    public void peerConnectionInit(boolean isEnableDTLS, Map configuration, int peerConnectionId, PCListener observer) {
        // The configuration is parsed on the calling thread, so preference values are read now and
        // only connection creation is deferred.
        PeerConnection.RTCConfiguration conf = parseRTCConfiguration(configuration);
        conf.enableDtlsSrtp = isEnableDTLS;
        ThreadUtils.runOnExecutor(() ->
            peerConnectionInitAsync(mFactory, conf, peerConnectionId, observer));

    }

    public void peerConnectionInitSoftware(Map configuration, int peerConnectionId, PCListener observer) {
        peerConnectionInitSoftware(!IS_SHITONG_PLATFORM, configuration, peerConnectionId, observer);
    }

    public void peerConnectionInitSoftware(boolean isEnableDTLS, Map configuration, int peerConnectionId, PCListener observer) {
        PeerConnection.RTCConfiguration conf = parseRTCConfiguration(configuration);
        conf.enableDtlsSrtp = isEnableDTLS;

        // Same flow as peerConnectionInit, but on the software-only factory.
        ThreadUtils.runOnExecutor(() ->
                peerConnectionInitAsync(mFactorySoftware, conf, peerConnectionId, observer));
    }

    public void peerConnectionInitCast(boolean isEnableDTLS, Map configuration, int peerConnectionId, PCListener observer) {
        PeerConnection.RTCConfiguration conf = parseRTCConfiguration(configuration);
        conf.enableDtlsSrtp = isEnableDTLS;

        // mFactoryCast exists only when initCastFactory ran before init.
        ThreadUtils.runOnExecutor(() ->
                peerConnectionInitAsync(mFactoryCast, conf, peerConnectionId, observer));
    }

    /**
     * Unlike the other init overloads, DTLS is forced off only on the shitong platform and
     * otherwise keeps the configuration's default. MT130 opens its HDMI channels synchronously
     * before queuing. On a model other than MT130, COC-T10 or w400, nothing is created and no
     * observer is registered for the id.
     */
    public void peerConnectionInitHDMI(Map configuration, int peerConnectionId, PCListener observer) {
        PeerConnection.RTCConfiguration conf = parseRTCConfiguration(configuration);

        if (IS_SHITONG_PLATFORM) {
            conf.enableDtlsSrtp = false;
        }
        if (Build.MODEL.equals("MT130")) {
            ((MT130HDMIVideoFactory)providerMT130).openChannels();
            ThreadUtils.runOnExecutor(() ->
                    peerConnectionInitAsync(mFactoryMT130HDMI, conf, peerConnectionId, observer));
        } else if (Build.MODEL.equals("COC-T10")) {
            ThreadUtils.runOnExecutor(() ->
                    peerConnectionInitAsync(mFactoryUT12, conf, peerConnectionId, observer));
        } else if (Build.MODEL.equals("w400")) {
            ThreadUtils.runOnExecutor(() ->
                    peerConnectionInitAsync(nstHDMIFactory, conf, peerConnectionId, observer));
        }
    }

    private void peerConnectionInitAsync(PeerConnectionFactory factory, PeerConnection.RTCConfiguration conf,
                                         int peerConnectionId, PCListener observer) {
        // The observer has to exist before createPeerConnection, which takes it, so the connection
        // is attached to it afterwards. put overwrites any observer already stored under this id.
        PeerConnectionObserver peerConnectionObserver = new PeerConnectionObserver();
        PeerConnection peerConnection = factory.createPeerConnection(conf, peerConnectionObserver);
        peerConnectionObserver.setPeerConnection(peerConnection);
        peerConnectionObserver.setPCListener(observer);
        mPeerConnectionObservers.put(peerConnectionId, peerConnectionObserver);
    }

    public void peerConnectionClose(int peerConnectionId) {
        ThreadUtils.runOnExecutor(() ->
                peerConnectionCloseAsync(peerConnectionId));
    }
    private void peerConnectionCloseAsync(int peerConnectionId) {
        Log.d(TAG, "peerConnectionCloseAsync关闭pc:" + peerConnectionId);
        // The entry is removed only when a connection exists; an id whose observer has no
        // connection stays in the array.
        PeerConnectionObserver pco = mPeerConnectionObservers.get(peerConnectionId);
        if (pco == null || pco.getPeerConnection() == null) {
            Log.d(TAG, "peerConnectionCloseAsync() peerConnection is null");
        } else {
            pco.close();
            mPeerConnectionObservers.remove(peerConnectionId);
            Log.d(TAG, "peerConnectionCloseAsync 调用 pco.close()");
        }
    }

    public void peerConnectionAddStream(final String streamId, int peerConnectionId) {
        ThreadUtils.runOnExecutor(() ->
                peerConnectionAddStreamAsync(streamId, peerConnectionId));
    }

    private void peerConnectionAddStreamAsync(final String streamId, int peerConnectionId) {
        // Only streams held in localStreams can be added. A missing stream or a failed add is
        // logged, not reported to the caller.
        MediaStream mediaStream = localStreams.get(streamId);
        if (mediaStream == null) {
            Log.d(TAG, "peerConnectionAddStream() mediaStream is null");
            return;
        }

        PeerConnectionObserver pco = mPeerConnectionObservers.get(peerConnectionId);
        if (pco == null || !pco.addStream(mediaStream)) {
            Log.e(TAG, "peerConnectionAddStream() failed");
        }
    }

    /**
     * Asynchronously creates an answer {@code SessionDescription} for the
     * {@code RTCPeerConnection} instance identified by {@code id}.
     *
     * @param id The ID of the {@code RTCPeerConnection} instance which is to
     * create the answer
     * @param options The {@code MediaConstraints} to be supported by the
     * creation
     * @param callback The {@code VCCallback} which is to be notified about
     * the success or failure of the creation and to receive the
     * {@code SessionDescription} which has been created (if any)
     */
    public void peerConnectionCreateAnswer(final int id, final Map options, VCCallback callback) {
        ThreadUtils.runOnExecutor(() ->
                peerConnectionCreateAnswerAsync(id, options, callback));
    }

    private void peerConnectionCreateAnswerAsync(final int id, final Map options, final VCCallback callback) {
        PeerConnection peerConnection = getPeerConnection(id);
        if (peerConnection != null) {
            // Only the create callbacks matter here; the set callbacks are left empty.
            peerConnection.createAnswer(
                    new SdpObserver() {

                        @Override
                        public void onCreateFailure(String s) {
                            callback.invoke(false, s);
                        }

                        @Override
                        public void onCreateSuccess(SessionDescription sdp) {
                            // Success delivers a map with the SDP text under "sdp" and the
                            // canonical type, e.g. "answer", under "type". Failure passes false
                            // and the error string.
                            Map<String, String> params = new HashMap<>();
                            params.put("sdp", sdp.description);
                            params.put("type", sdp.type.canonicalForm());
                            callback.invoke(params);
                        }

                        @Override
                        public void onSetFailure(String s) {

                        }

                        @Override
                        public void onSetSuccess() {

                        }
                    },
                    parseMandatory(options));
        } else {
            Log.d(TAG, "peerConnectionCreateAnswer() peerConnection is null");
            callback.invoke(false, "peerConnection is null");
        }
    }

    /**
     * Asynchronously creates a {@code SessionDescription} for the {@code RTCPeerConnection}
     * instance identified by {@code peerConnectionId}.
     *
     * @param pcId The ID of the {@code RTCPeerConnection} instance which is to
     * create the {@code SessionDescription}
     * @param options The {@code MediaConstraints} to support the creation
     * @param callback The {@code VCCallback} which is to be notified about
     * the success or failure of the creation and to receive the
     * {@code SessionDescription} which has been created (if any)
     */
    public void peerConnectionCreateOffer(final int pcId, final Map options, final VCCallback callback) {
        ThreadUtils.runOnExecutor(() ->
                peerConnectionCreateOfferAsync(pcId, options, callback));
    }

    private void peerConnectionCreateOfferAsync(final int id, final Map options, final VCCallback callback) {
        PeerConnection peerConnection = getPeerConnection(id);
        if (peerConnection != null) {
            // Mirrors the answer path; a successful offer yields "offer" under "type".
            peerConnection.createOffer(
                    new SdpObserver() {

                        @Override
                        public void onCreateFailure(String s) {
                            callback.invoke(false, s);
                        }

                        @Override
                        public void onCreateSuccess(SessionDescription sdp) {
                            final Map<String, String> params = new HashMap<>();
                            params.put("sdp", sdp.description);
                            params.put("type", sdp.type.canonicalForm());
                            callback.invoke(params);
                        }

                        @Override
                        public void onSetFailure(String s) {

                        }

                        @Override
                        public void onSetSuccess() {

                        }
                    },
                    parseMandatory(options));
        } else {
            Log.d(TAG, "peerConnectionCreateOffer() peerConnection is null");
            callback.invoke(false, "peerConnection is null");
        }
    }

    /**
     * Asynchronously applies (sets) a specific {@code SessionDescription} on
     * an {@code RTCPeerConnection} instance.
     *
     * @param pcId The ID of the {@code RTCPeerConnection} instance on which the
     * specified {@code sdp} is to be applied (set)
     * @param sdp The {@code SessionDescription} to apply (set) on the
     * specified {@code RTCPeerConnection}
     * @param callback The {@code VCCallback} to notify about the success or
     * failure of the setting
     */
    public void peerConnectionSetLocalDescription(Map sdp, int pcId, VCCallback callback) {
        ThreadUtils.runOnExecutor(() ->
            peerConnectionSetLocalDescriptionAsync(sdp, pcId, callback));
    }
    private void peerConnectionSetLocalDescriptionAsync(Map sdp, int pcId, VCCallback callback) {
        PeerConnection peerConnection = getPeerConnection(pcId);
        Log.d(TAG, "peerConnectionSetLocalDescription() start");
        if (peerConnection != null) {
            // The map must hold strings under "type" and "sdp"; fromCanonicalForm turns, for
            // example, "answer" into the ANSWER type.
            String _type = (String) sdp.get("type");
            String _sdp = (String) sdp.get("sdp");
            SessionDescription sessionDescription
                    = new SessionDescription(SessionDescription.Type.fromCanonicalForm(_type), _sdp);

            // Success calls back with true and failure with false and the message; the create
            // callbacks stay empty.
            peerConnection.setLocalDescription(
                    new SdpObserver() {

                        @Override
                        public void onCreateFailure(String s) {

                        }

                        @Override
                        public void onCreateSuccess(SessionDescription sdp) {

                        }

                        @Override
                        public void onSetFailure(String s) {
                            Log.d(TAG, "peerConnectionSetLocalDescription() onSetFailure:" + s);
                            callback.invoke(false, s);
                        }

                        @Override
                        public void onSetSuccess() {
                            callback.invoke(true);
                        }
                    },
                    sessionDescription);
        } else {
            Log.d(TAG, "peerConnectionSetLocalDescription() peerConnection is null");
            callback.invoke(false, "peerConnection is null");
        }
        Log.d(TAG, "peerConnectionSetLocalDescription() end");
    }

    /**
     * Asynchronously applies (sets) a specific {@code SessionDescription} on
     * an {@code RTCPeerConnection} instance.
     *
     * @param pcId The ID of the {@code RTCPeerConnection} instance on which the
     * specified {@code sdp} is to be applied (set)
     * @param sdp The {@code SessionDescription} to apply (set) on the
     * specified {@code RTCPeerConnection}
     * @param callback The {@code VCCallback} to notify about the success or
     * failure of the setting
     */
    public void peerConnectionSetRemoteDescription(HashMap sdp, int pcId, VCCallback callback) {
        ThreadUtils.runOnExecutor(() ->
                peerConnectionSetRemoteDescriptionAsync(sdp, pcId, callback));
    }

    private void peerConnectionSetRemoteDescriptionAsync(HashMap sdp, int pcId, VCCallback callback) {
        PeerConnection peerConnection = getPeerConnection(pcId);
        Log.d(TAG, "peerConnectionSetRemoteDescription() start");
        if (peerConnection != null) {
            // Same parsing and callback contract as the local-description path, applied through
            // setRemoteDescription.
            String _type = (String) sdp.get("type");
            String _sdp = (String) sdp.get("sdp");
            SessionDescription sessionDescription
                    = new SessionDescription(SessionDescription.Type.fromCanonicalForm(_type), _sdp);
            peerConnection.setRemoteDescription(
                    new SdpObserver() {
                        @Override
                        public void onCreateFailure(String s) {

                        }

                        @Override
                        public void onCreateSuccess(SessionDescription sdp) {

                        }

                        @Override
                        public void onSetFailure(String s) {
                            Log.d(TAG, "peerConnectionSetRemoteDescription() onSetFailure:" + s);
                            callback.invoke(false, s);
                        }

                        @Override
                        public void onSetSuccess() {

                            callback.invoke(true);
                        }
                    },
                    sessionDescription);
        } else {
            Log.d(TAG, "peerConnectionSetRemoteDescription() peerConnection is null");
            callback.invoke(false, "peerConnection is null");
        }
        Log.d(TAG, "peerConnectionSetRemoteDescription() end");
    }

    /**
     * Starts a PTZ action on the VHD camera.
     * @param action
     * @param speed
     */
    public void startVHDPTZ(int action, int speed) {
        // Expects encoder code 8 or 9, so that provider is a VHDVideoEncoderFactory; any other
        // provider type makes the cast throw ClassCastException. Without a provider nothing
        // happens.
        if (provider != null) {
            Log.d(TAG, "startVHDPTZ action:" + action + " speed:" + speed);
            VHDVideoEncoderFactory factory = (VHDVideoEncoderFactory) provider;
            factory.startPTZ(action, speed);
        }
    }

    /**
     * Stops a PTZ action on the VHD camera.
     * @param action
     */
    public void stopVHDPTZ(int action) {
        if (provider != null) {
            Log.d(TAG, "stopVHDPTZ action:" + action);
            VHDVideoEncoderFactory factory = (VHDVideoEncoderFactory) provider;
            factory.stopPTZ(action);
        }
    }

    /**
     * Sends a PTZ command to the UVC camera.
     * @param action
     */
    public void PTZCommand(int action) {
        // UVC only: provider must be the factory built for code 3 with INIT_UVC, or the cast
        // throws. This holds for every UVC PTZ method below.
        if (provider != null) {
            Log.d(TAG, "PTZCommand:" + action);
            UVCVideoEncoderFactory factory = (UVCVideoEncoderFactory) provider;
            factory.PTZCommand(action);
        }
    }

    /**
     * Sends a PTZ command with a step count to the UVC camera.
     */
    public void PTZCommand(int action, int step) {
        if (provider != null) {
            Log.d(TAG, "PTZCommand:" + action + " step:" + step);
            UVCVideoEncoderFactory factory = (UVCVideoEncoderFactory) provider;
            factory.PTZCommand(action, step);
        }
    }

    /**
     * Sends a PTZ preset to the UVC camera.
     */
    public void PTZPreset(int PresetType, int value) {
        if (provider != null) {
            Log.d(TAG, "PTZPreset:" + PresetType + " number:" + value);
            UVCVideoEncoderFactory factory = (UVCVideoEncoderFactory) provider;
            factory.PTZPreset(PresetType, value);
        }
    }

    /**
     * Sets the pan, tilt and zoom position of the UVC camera.
     * @param PanValue
     * @param TiltValue
     * @param ZoomValue
     */
    public void setPTZPosition(int PanValue, int TiltValue, int ZoomValue) {
        if (provider != null) {
            Log.d(TAG, "setPTZPosition: p-" + PanValue + " t-" + TiltValue + " z-" + ZoomValue);
            UVCVideoEncoderFactory factory = (UVCVideoEncoderFactory) provider;
            factory.setPTZPosition(PanValue,TiltValue,ZoomValue);
        }
    }

    /**
     * Returns the current PTZ position value of the UVC camera for the given action,
     * or 0 when there is no provider.
     */
    public int getPTZPostion(int action) {
        // Also casts to the UVC factory, so it needs the same encoder setup as the other UVC PTZ
        // calls.
        if (provider != null) {
            UVCVideoEncoderFactory factory = (UVCVideoEncoderFactory) provider;
            int val = factory.getPTZPosition(action);
            Log.d(TAG, "getPTZPostion " + action + " value:" + val);
            return val;
        }
        return 0;
    }

    /**
     * 动态设置摄像头编码器的比特率
     * @param bps 比特率
     */
    public void changeCameraEncoderBitrate(int bps) {
        // Called through the RawH264Provider interface, so it applies to any camera provider type,
        // with the same (byte) 0 the UVC constructor receives.
        if (provider != null) {
            Log.d(TAG, "changeCameraEncoderBitrate:" + bps);
            provider.change_encoder_bitrate(bps, (byte) 0);
        }
    }
    /**
     * 动态设置摄像头编码器的分辨率
     * @param width 宽
     * @param height 高
     */
    public void changeCameraEncoderResolution(int width, int height) {
        // Also goes through the interface and does nothing when no camera provider exists.
        if (provider != null) {
            Log.d(TAG, "changeCameraEncoderResolution width:" + width + " height:" + height);
            provider.change_encoder_resolution(width, height, (byte) 0);
        }
    }


    /**
     * 动态设置本地视频源的输出分辨率与帧率
     */
    public void adaptVideoSourceOutputFormat(String localStreamId,int width, int height, int fps) {
        // Runs synchronously in the caller, unlike most methods here.
        getUserMediaImpl.adaptVideoSourceOutputFormat(localStreamId, width, height, fps);
    }


    /**
     * Modify wanted audio or video RTP Parameters dynamically.
     */
    public void setRtpSenderParameters(int pcid, long ssrc, int maxBitrateKbps, int maxFps) {
        try {
            // Every encoding whose ssrc matches gets new limits, and the sender's full parameters
            // are written back. Example: maxBitrateKbps 800 gives minBitrateBps 400000 and
            // maxBitrateBps 800000, and the log shows 400 and 800. An encoding with a null ssrc
            // throws on longValue and ends the loop through the catch.
            PeerConnection peerConnection = getPeerConnection(pcid);
            Log.d(TAG, "setRtpSenderParameters: pcID: " + pcid + " peerconnection: " + peerConnection + " ssrc: " + ssrc);
            if (peerConnection != null) {
                List<RtpSender> sender = peerConnection.getSenders();
                if (sender != null) {
                    for (RtpSender rtpSender : sender) {
                        RtpParameters parameters = rtpSender.getParameters();
                        if (parameters != null) {
                            List<RtpParameters.Encoding> encodings = parameters.encodings;
                            if (encodings != null) {
                                for (RtpParameters.Encoding encoding : encodings) {
                                    if (encoding.ssrc.longValue() == ssrc) {
                                        encoding.minBitrateBps = maxBitrateKbps * 500;
                                        encoding.maxBitrateBps = maxBitrateKbps * 1000;
                                        encoding.maxFramerate = maxFps;
                                        rtpSender.setParameters(parameters);
                                        Log.i(TAG, "setRtpSenderParameters pcID:" + pcid + " ssrc:" + ssrc + " min bitrate:" + maxBitrateKbps/2 + " max bitrate:" + maxBitrateKbps + " max framerate:" + maxFps);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "setStreamParameters Exception :" + e.toString());
        }
    }


    public DtmfSender getCurrentDTMFSender(int pcid) {
        DtmfSender dtmf = null;

        try {
            PeerConnection peerConnection = getPeerConnection(pcid);
            if (peerConnection != null) {
                List<RtpSender> sender = peerConnection.getSenders();
                if (sender != null) {
                    for (RtpSender rtpSender : sender) {
                        // Takes the first sender carrying an audio track. A sender without a track
                        // throws inside the loop and the method returns null; null also means no
                        // connection or no audio sender.
                        if (rtpSender.track().kind().equalsIgnoreCase("audio")) {
                            dtmf = rtpSender.dtmf();
                            break;
                        }
                    }

                }
            }
        } catch (Exception e) {
        }

        return dtmf;
    }

    /**
     * Release all local {@code MediaStream} objects.
     */
    public synchronized void mediaStreamReleaseAll() {
        Log.d(TAG, "mediaStreamReleaseAll: ");
        ThreadUtils.runOnExecutor(() -> {
            Iterator<String> itr = localStreams.keySet().iterator();
            try {
                while (itr.hasNext()) {
                    mediaStreamReleaseAsync(itr.next());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void mediaStreamRelease(final String streamId) {
        Log.d(TAG, "mediaStreamRelease: id " + streamId);
        ThreadUtils.runOnExecutor(() ->
            mediaStreamReleaseAsync(streamId));
    }
    /**
     * Returns early for an empty map or an unknown id, and any exception is printed and swallowed.
     */
    private void mediaStreamReleaseAsync(final String id) {
        Log.d(TAG, "mediaStreamReleaseAsync: id: " + id);
        try {
            if (localStreams.size() == 0 ) {
                return ;
            }

            MediaStream mediaStream = localStreams.get(id);
            if (mediaStream == null) {
                Log.d(TAG, "mediaStreamRelease() stream is null");
                return;
            }
            // The track lists are copied because removeTrack changes the stream's own lists while
            // they are walked. Each track is disabled, removed and then disposed by id.
            for (AudioTrack track : new ArrayList<>(mediaStream.audioTracks)) {
                track.setEnabled(false);
                mediaStream.removeTrack(track);
                getUserMediaImpl.disposeTrack(track.id());
            }
            for (VideoTrack track : new ArrayList<>(mediaStream.videoTracks)) {
                track.setEnabled(false);
                mediaStream.removeTrack(track);
                getUserMediaImpl.disposeTrack(track.id());
            }

            localStreams.remove(id);

            // Under SIP, connections are not asked to drop the stream before it is disposed.
            if (!use_sip) {
                for (int i = 0, size = mPeerConnectionObservers.size(); i < size; i++) {
                    PeerConnectionObserver pco = mPeerConnectionObservers.valueAt(i);
                    pco.removeStream(mediaStream);
                }
            }
            // Disposal comes last, after the tracks, the map entry and, without SIP, the
            // connections have let go of the stream.
            mediaStream.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void mediaStreamTrackRelease(final String id) {
        ThreadUtils.runOnExecutor(() ->
                mediaStreamTrackReleaseAsync(id));
    }
    private void mediaStreamTrackReleaseAsync(String id) {
        // Only local tracks can be released; a remote id only logs.
        MediaStreamTrack track = getLocalTrack(id);
        if (track != null) {
            track.setEnabled(false);
            getUserMediaImpl.disposeTrack(id);
        } else {
            Log.d(TAG, "mediaStreamTrackRelease() track is null");
        }
    }

    public void remoteMediaStreamTrackSetEnabled(String trackId, final boolean enabled) {
        ThreadUtils.runOnExecutor(() ->
                remoteMediaStreamTrackSetEnabledAsync(trackId, enabled));
    }

    private void remoteMediaStreamTrackSetEnabledAsync(String id, final boolean enabled)  {
        // Local streams are searched first, then remote ones. Only audio tracks are toggled, and
        // only those whose state differs.
        MediaStream remoteMediaStream = getStreamForReactTag(id);
        if (remoteMediaStream != null) {
            for (AudioTrack audioTrack : remoteMediaStream.audioTracks) {
                if (audioTrack.enabled() != enabled) {
                    audioTrack.setEnabled(enabled);
                }
            }
        }
    }

    /**
     * Enables/disables specific MediaStreamTrack object.
     * @param id The ID of the track, local or remote
     * @param enabled Whether to enable the track or not, i.e. value of
     *                MediaStreamTrack.enabled
     */
    public void mediaStreamTrackSetEnabled(String id, final boolean enabled, final boolean isVideo) {
        ThreadUtils.runOnExecutor(() ->
                mediaStreamTrackSetEnabledAsync(id, enabled, isVideo));
    }
    private void mediaStreamTrackSetEnabledAsync(String id, final boolean enabled, final boolean isVideo) {
        // The track may be local or remote. A non-video track is toggled here when its state
        // differs, and GetUserMediaImpl is then told for both kinds, with the isVideo flag.
        MediaStreamTrack track = getTrack(id);
        if (track == null) {
            Log.d(TAG, "mediaStreamTrackSetEnabled() track is null");
        } else {
            if (!isVideo && track.enabled() != enabled) {
                track.setEnabled(enabled);
            }
            getUserMediaImpl.mediaStreamTrackSetEnabled(id, enabled, isVideo);
        }
    }

    /**
     * Updates the image of a local track.
     */
    public void mediaStreamTrackUpdateImage(String localTrackId, final Bitmap image, final boolean enableYuv) {
        ThreadUtils.runOnExecutor(() ->
                mediaStreamTrackUpdateImageAsync(localTrackId, image, enableYuv));
    }

    private void mediaStreamTrackUpdateImageAsync(String id, final Bitmap image, final boolean enableYuv)  {
        // Requires a local track; the log text is shared with the enable path.
        MediaStreamTrack track = getLocalTrack(id);
        if (track == null) {
            Log.d(TAG, "mediaStreamTrackSetEnabled() track is null");
        } else {
            getUserMediaImpl.mediaStreamTrackUpdateImage(id, image, enableYuv);
        }
    }

    public void peerConnectionGetStats(final int pcId, final VCCallback callback) {
        ThreadUtils.runOnExecutor(() ->
                peerConnectionGetStatsAsync(pcId, callback));
    }

    private void peerConnectionGetStatsAsync(final int pcId, final VCCallback callback)  {
        // A missing connection calls back with no arguments instead of stats.
        PeerConnectionObserver pco = mPeerConnectionObservers.get(pcId);
        if (pco == null || pco.getPeerConnection() == null) {
            callback.invoke();
        } else {
            pco.getStats(callback);
        }
    }

    /**
     * This and the camera and capture methods below run synchronously and act only when the id
     * names a local track.
     */
    public void setVirtualBackGroundEnable(String localID,boolean enable) {
        MediaStreamTrack track = getLocalTrack(localID);
        if (track != null) {
            getUserMediaImpl.setVirtualBackGroundEnable(localID, enable);
        }
    }

    public void reloadVirtualBackGround(String localID) {
        MediaStreamTrack track = getLocalTrack(localID);
        if (track != null) {
            getUserMediaImpl.reloadVirtualBackGround(localID);
        }
    }

    /**
     * Switch the camera from front to back of from back to front.
     * This works while the camera is in use.
     */
    public void mediaStreamTrackSwitchCamera(final String localID) {
        MediaStreamTrack track = getLocalTrack(localID);
        if (track != null) {
            getUserMediaImpl.switchCamera(localID);
        }
    }

    public void mediaStreamTrackSwitchCamera(final String localID, final String deviceID) {
        MediaStreamTrack track = getLocalTrack(localID);
        if (track != null) {
            getUserMediaImpl.switchCamera(localID, deviceID);
        }
    }

    /**
     * Switches the capture source of the first video track of a local stream.
     */
    public void mediaStreamTrackSwitchCapture(final String streamId, final boolean isPresentation) {
        // Uses the id of the stream's first video track; an unknown stream or one without video
        // tracks is ignored.
        MediaStream mediaStream = localStreams.get(streamId);
        if(mediaStream!=null&&mediaStream.videoTracks!=null&&mediaStream.videoTracks.size()>0) {
            getUserMediaImpl.switchCapture(localStreams.get(streamId).videoTracks.get(0).id(),isPresentation);
        }
    }

    /**
     * Starts the SIP presentation capture.
     */
    public void startSipPresentationCapture(final String localID, Object ... config) {
        getUserMediaImpl.startSipPresentationCapture(localID,config);
    }

    /**
     * Stops the SIP presentation capture.
     */
    public void stopSipPresentationCapture() {
        getUserMediaImpl.stopSipPresentationCapture();
    }


    /**
     * Returns null both for unknown ids and for observers whose connection is not set.
     */
    PeerConnection getPeerConnection(int id) {
        PeerConnectionObserver pco = mPeerConnectionObservers.get(id);
        return (pco == null) ? null : pco.getPeerConnection();
    }

    /**
     * Parses the key/value pairs of a specific {@link Map} into
     * mandatory {@code MediaConstraints}.
     *
     * @param options {@link Map} which contains the constraints to be parsed
     * @return {@link MediaConstraints} parsed out of {@code options}
     */
    private MediaConstraints parseMandatory(Map options)
    {
        MediaConstraints constraints = new MediaConstraints();
        parseConstraints(options, constraints.mandatory);
        return constraints;
    }

    /**
     * Parses the key/value pairs of a specific {@link Map} and adds them
     * as {@link MediaConstraints.KeyValuePair}s to a specific list.
     *
     * @param src {@link Map} which contains the pairs to parse and add to
     * {@code dst}
     * @param dst list to add the parsed {@link MediaConstraints.KeyValuePair}s to
     */
    private void parseConstraints(Map<String, String> src, List<MediaConstraints.KeyValuePair> dst) {
        // Each entry becomes one key/value pair in map iteration order; an empty map adds none.
        for (Map.Entry<String, String> entry : src.entrySet()) {
            MediaConstraints.KeyValuePair keyValuePair = new MediaConstraints.KeyValuePair(entry.getKey(), entry.getValue());
            dst.add(keyValuePair);
        }
    }

    /**
     * Local streams win. Otherwise remote streams are searched connection by connection in
     * ascending id order, as SparseArray keeps its keys sorted, and the first match is returned.
     */
    public MediaStream getStreamForReactTag(String streamTag) {
        MediaStream stream = localStreams.get(streamTag);
        if (stream == null) {
            for (int i = 0, size = mPeerConnectionObservers.size(); i < size; i++) {
                PeerConnectionObserver pco = mPeerConnectionObservers.valueAt(i);
                stream = pco.remoteStreams.get(streamTag);
                if (stream != null) break;
            }
        }
        return stream;
    }

    /**
     * Only the connections' SIP track maps are searched; local tracks are not.
     */
    public MediaStreamTrack getTrackForReactTag(String trackTag) {
        MediaStreamTrack track = null;
        for (int i = 0, size = mPeerConnectionObservers.size(); i < size; i++) {
            PeerConnectionObserver pco = mPeerConnectionObservers.valueAt(i);
            track = pco.SIPTracks.get(trackTag);
            if (track != null) break;
        }
        return track;
    }

    /**
     * Local tracks from GetUserMediaImpl take precedence over remote tracks held by the
     * connections.
     */
    private MediaStreamTrack getTrack(String id) {
        MediaStreamTrack track = getLocalTrack(id);
        if (track == null) {
            for (int i = 0, size = mPeerConnectionObservers.size(); i < size; i++) {
                PeerConnectionObserver pco = mPeerConnectionObservers.valueAt(i);
                track = pco.remoteTracks.get(id);

                if (track != null) break;
            }
        }
        return track;
    }

    MediaStreamTrack getLocalTrack(String id) {
        return getUserMediaImpl.getTrack(id);
    }

    /**
     * Parses a specific {@link Map} into {@link MediaConstraints}.
     *
     * @param options {@link Map} which is supposed to contain
     * {@code MediaConstraints}
     * @return {@link MediaConstraints} parsed from {@code options}
     */
    MediaConstraints parseMediaConstraints(Map options) {
        MediaConstraints constraints = new MediaConstraints();

        // mandatory must be a map and optional a list of maps. Non-map list entries are skipped,
        // and a missing or wrongly typed section only logs.
        if (options.get("mandatory") != null && options.get("mandatory") instanceof Map) {
            parseConstraints((Map<String, String>) options.get("mandatory"), constraints.mandatory);
        } else {
            Log.d(TAG, "mandatory constraints are not a map");
        }
        if (options.get("optional") != null && options.get("optional") instanceof ArrayList) {
            ArrayList optionalArray = (ArrayList) options.get("optional");
            for (int i = 0, len = optionalArray.size(); i < len; i++) {
                if (optionalArray.get(i) instanceof Map) {
                    Map<String, String> optional = (Map<String, String>) optionalArray.get(i);
                    parseConstraints(optional, constraints.optional);
                }
            }
        } else {
            Log.d(TAG, "optional constraints are not an array");
        }

        return constraints;
    }

    /**
     * Parses a configuration {@link Map} into a
     * {@link PeerConnection.RTCConfiguration}.
     *
     * @param configuration the {@link Map} with the configuration values,
     * may be null
     * @return the parsed {@code PeerConnection.RTCConfiguration}
     */
    private PeerConnection.RTCConfiguration parseRTCConfiguration(Map configuration) {
        // ICE servers come only from the iceServers list. A null configuration yields one with no
        // servers and only the jitter-buffer preferences set.
        ArrayList iceServers = null;
        if(configuration != null) {
            iceServers = (ArrayList)configuration.get("iceServers");
        }

        SELBEMEXPreferences selbemexPreferences = new SELBEMEXPreferences(context);

        List<PeerConnection.IceServer> ret = createIceServers(iceServers);
        PeerConnection.RTCConfiguration conf = new PeerConnection.RTCConfiguration(ret);
        // These preference values are defaults that the configuration map may override further
        // down.
        conf.audioJitterBufferMaxPackets = selbemexPreferences.getAudioJitterBufferMaxPackets();
        conf.audioJitterBufferFastAccelerate = selbemexPreferences.isAudioJitterBufferFastAccelerate();

        if (configuration != null) {
            if (configuration.get("iceTransportPolicy") != null) {
                // In this and the following switches, an unrecognized string leaves the field at
                // its previous value.
                switch ((String) configuration.get("iceTransportPolicy")) {
                    case "nohost":
                        conf.iceTransportsType = PeerConnection.IceTransportsType.NOHOST;
                        break;
                    case "all":
                        conf.iceTransportsType = PeerConnection.IceTransportsType.ALL;
                        break;
                    case "none":
                        conf.iceTransportsType = PeerConnection.IceTransportsType.NONE;
                        break;
                    case "relay":
                        conf.iceTransportsType = PeerConnection.IceTransportsType.RELAY;
                        break;
                }
            }
            if (configuration.get("bundlePolicy") != null) {
                switch ((String) configuration.get("bundlePolicy")) {
                    case "balanced":
                        conf.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
                        break;
                    case "max-compat":
                        conf.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT;
                        break;
                    case "max-bundle":
                        conf.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
                        break;
                }
            }

            conf.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;

            if (configuration.get("rtcpMuxPolicy") != null) {
                switch ((String) configuration.get("rtcpMuxPolicy")) {
                    case "negotiate":
                        conf.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.NEGOTIATE;
                        break;
                    case "require":
                        conf.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
                        break;
                }
            }

            // SIP forces these after rtcpMuxPolicy is parsed, so a map value for rtcpMuxPolicy is
            // overridden by NEGOTIATE. tcpCandidatePolicy, parsed below, can still override
            // DISABLED.
            if (use_sip) {
                conf.presumeWritableWhenFullyRelayed = true;
                conf.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
                conf.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
                conf.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.NEGOTIATE;
            }

            if (configuration.get("iceCandidatePoolSize") != null) {
                // Casting the Object to int requires an Integer; another boxed type throws
                // ClassCastException. Zero or negative values keep the default.
                int valIceCandidatePoolSize = (int) configuration.get("iceCandidatePoolSize");
                if (valIceCandidatePoolSize > 0) {
                    conf.iceCandidatePoolSize = valIceCandidatePoolSize;
                }
            }

            if (configuration.get("tcpCandidatePolicy") != null) {
                switch ((String) configuration.get("tcpCandidatePolicy")) {
                    case "enabled":
                        conf.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
                        break;
                    case "disabled":
                        conf.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
                        break;
                }
            }

            if (configuration.get("disableH264HWDecoder") != null) {
                String disableType = (String) configuration.get("disableH264HWDecoder");
                if (disableType !=null) {
                    if (disableType.equals("enabled")) {
                        // Applied process-wide through PeerConnectionFactory rather than on the
                        // returned configuration; any value other than "enabled" does nothing.
                        PeerConnectionFactory.initializeFieldTrials("WebRTC-disableH264HWDecoder/Enabled/");
                    }
                }
            }


            if (configuration.get("candidateNetworkPolicy") != null) {
                switch ((String) configuration.get("candidateNetworkPolicy")) {
                    case "low_cost":
                        conf.candidateNetworkPolicy = PeerConnection.CandidateNetworkPolicy.LOW_COST;
                        break;
                    case "all":
                        conf.candidateNetworkPolicy = PeerConnection.CandidateNetworkPolicy.ALL;
                        break;
                }
            }

            if (configuration.get("keyType") != null) {
                switch ((String) configuration.get("keyType")) {
                    case "RSA":
                        conf.keyType = PeerConnection.KeyType.RSA;
                        break;
                    case "ECDSA":
                        conf.keyType = PeerConnection.KeyType.ECDSA;
                        break;
                }
            }

            if (configuration.get("continualGatheringPolicy") != null) {
                switch ((String) configuration.get("continualGatheringPolicy")) {
                    case "gather_once":
                        conf.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
                        break;
                    case "gather_continually":
                        conf.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
                        break;
                }
            }

            if (configuration.get("audioJitterBufferMaxPackets") != null) {
                // Overrides the preference only when positive, so 0 keeps the stored value.
                int valAudioJitterBufferMaxPackets = (int) configuration.get("audioJitterBufferMaxPackets");
                if (valAudioJitterBufferMaxPackets > 0) {
                    conf.audioJitterBufferMaxPackets = valAudioJitterBufferMaxPackets;
                }
            }


            if (configuration.get("iceConnectionReceivingTimeout") != null) {
                // This and the following values are copied as given, with no range check; the
                // boolean casts need Boolean values.
                conf.iceConnectionReceivingTimeout = (int) configuration.get("iceConnectionReceivingTimeout");
            }

            if (configuration.get("iceBackupCandidatePairPingInterval") != null) {
                conf.iceBackupCandidatePairPingInterval = (int) configuration.get("iceBackupCandidatePairPingInterval");
            }

            if (configuration.get("audioJitterBufferFastAccelerate") != null) {
                conf.audioJitterBufferFastAccelerate = (boolean) configuration.get("audioJitterBufferFastAccelerate");
            }

            if (configuration.get("pruneTurnPorts") != null) {
                conf.pruneTurnPorts = (boolean) configuration.get("pruneTurnPorts");
            }

            if (configuration.get("presumeWritableWhenFullyRelayed") != null) {
                conf.presumeWritableWhenFullyRelayed = (boolean) configuration.get("presumeWritableWhenFullyRelayed");
            }
        }

        return conf;
    }

    private List<PeerConnection.IceServer> createIceServers(ArrayList iceServersArray) {
        // Each element's toString is taken as one ICE server URI without credentials. The capacity
        // matches the list size, and a null list gives an empty result.
        int size = (null != iceServersArray) ? iceServersArray.size() : 0;
        List<PeerConnection.IceServer> iceServers = new ArrayList<>(size);

        if (null != iceServersArray) {
            for (int i = 0; i < size; i++) {
                iceServers.add(new PeerConnection.IceServer(iceServersArray.get(i).toString()));
            }
        }
        return iceServers;
    }
}
