// Stand-in for org.webrtc.PeerConnectionFactory of the custom WebRTC build, as a device without the native
// media engine (the engine's .so can't load here): initialising keeps the application context and field trials,
// a built factory makes the Java stand-ins of connections, streams, tracks and sources, and its connections
// offer the video codecs its encoder factory reports. Each factory has its own signaling thread.
package org.webrtc;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {

    private static volatile boolean initialized;

    public static class InitializationOptions {
        final Context applicationContext;

        private InitializationOptions(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            /**
             * Field trials switch behaviour of the native engine, which this device lacks.
             */
            public Builder setFieldTrials(String fieldTrials) {
                return this;
            }

            /**
             * The native tracer records nothing on this device.
             */
            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    public static class Options {
        public boolean disableEncryption;
    }

    public static class Builder {
        private Options options;
        private VideoEncoderFactory videoEncoderFactory;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        /**
         * The native engine would drive the module's recording and playout; no audio flows on this device.
         */
        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        /**
         * Nothing is decoded on this device; connections offer what the encoder factory reports.
         */
        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a "
                        + "PeerConnectionFactory.");
            }
            return new PeerConnectionFactory(options, videoEncoderFactory);
        }
    }

    private final Options options;
    private final VideoEncoderFactory videoEncoderFactory;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });

    private PeerConnectionFactory(Options options, VideoEncoderFactory videoEncoderFactory) {
        this.options = options;
        this.videoEncoderFactory = videoEncoderFactory;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static void initialize(InitializationOptions options) {
        ContextUtils.initialize(options.applicationContext);
        initialized = true;
    }

    /**
     * Field trials switch behaviour of the native engine, which this device lacks.
     */
    public static void initializeFieldTrials(String trials) {
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                               PeerConnection.Observer observer) {
        List<VideoCodecInfo> codecs = new ArrayList<>();
        if (videoEncoderFactory != null) {
            codecs.addAll(Arrays.asList(videoEncoderFactory.getSupportedCodecs()));
        }
        boolean encrypted = options == null || !options.disableEncryption;
        return new PeerConnection(rtcConfig, observer, signaling, codecs, encrypted);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.addTrack(track);
        return track;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    /**
     * The engine takes over the file; with no audio processing on this device there is nothing to dump into
     * it, so it is closed and no dump starts.
     */
    public boolean startAecDump(int fileDescriptor, int fileSizeLimitBytes) {
        try {
            ParcelFileDescriptor.adoptFd(fileDescriptor).close();
        } catch (IOException | RuntimeException ignored) {
            // nothing was open
        }
        return false;
    }

    public void stopAecDump() {
    }

    public void dispose() {
        signaling.shutdown();
    }
}
