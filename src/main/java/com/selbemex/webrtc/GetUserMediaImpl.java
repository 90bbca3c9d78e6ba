/*
 * Turns getUserMedia-style constraint maps into WebRTC local media. It requests Android
 * permissions, picks a capture path, builds capturers through VideoCaptureController, wraps them
 * in VideoSource and track objects, and reports stream and track ids through VCCallback.
 * getUserMedia is the entry point: constraint2permission first derives the permission list and
 * updates the static videoFrom, bitmap, filePath and forceCamera values, then a chain of tests on
 * videoFrom, Build.MODEL and the video encoder preference selects one of the get* builders. Each
 * track created is registered in the tracks map with its source and controller, so later calls by
 * track id (camera switching, muting, image updates, disposeTrack) find it there, and each stream
 * is published in RTCManager's localStreams map. The SIP presentation path is split in two:
 * getSipPresentation builds empty sources and stores the constraints, and
 * startSipPresentationCapture later attaches a capturer to them.
 */
package com.selbemex.webrtc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import com.selbemex.SELBEMEXPreferences;
import com.selbemex.VCVideoCapturer;
import com.selbemex.callbacks.VCCallback;
import com.selbemex.faceunity.FaceUnityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraCapturer;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.ImageFileCapturer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaSource;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RawH264Capturer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.UT12H264Capturer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

class GetUserMediaImpl {
    private static final String TAG = RTCManager.TAG;

    /**
     * Static, so it is shared by every instance and survives between requests.
     * constraint2permission sets it only when a mandatory video map carries a forceCamera key;
     * otherwise the last value stays. While true, getUserMedia sends camera requests to
     * getUserCamera ahead of the encoder and model checks.
     */
    private static boolean forceCamera = false;
    /**
     * Context handed to PermissionUtils for runtime and screen-capture permission prompts. It
     * starts null and is only set through setActivity, so permission-based paths need setActivity
     * to have been called first.
     */
    private Context activity;
    /**
     * Chosen once in the constructor and passed to every VideoCaptureController built here, so all
     * capture paths and the device listing use the same camera API.
     */
    private final CameraEnumerator cameraEnumerator;
    /**
     * Keyed by the random UUID track id given to each track at creation. Every entry owns its
     * track, its source and, for video, the controller that feeds it; disposeTrack removes and
     * releases an entry, and the switch, mute and image methods look entries up here.
     */
    private final Map<String, TrackPrivate> tracks = new HashMap<>();
    private final Context context;
    private SELBEMEXPreferences vcPrefs;

    /**
     * These fields keep the most recent source of each kind so adaptVideoSourceOutputFormat can
     * resize it later. Each builder overwrites its field without disposing the old source;
     * disposal goes through the TrackPrivate entries in tracks instead.
     */
    private VideoSource videoSource;
    private VideoSource videoSourceBig;
    private VideoSource videoSourceSmall;
    private VideoSource videoSourceCamera;
    private VideoSource videoSourceBitmap;
    private VideoSource videoSourceScreen;
    private VideoSource videoSourceH264;
    private VideoSource videoSourceHDMI;
    private VideoSource videoSourceFile;
    private VideoSource videoSourceCast;
    private VideoSource videoSourceSIP;
    private VideoSource videoSourceSIPPreview;

    /**
     * Holds the constraints map passed to getSipPresentation. startSipPresentationCapture reads
     * its "video" entry for every capturer it builds, so getSipPresentation must run before any
     * SIP capture starts.
     */
    private Map MediaConstraints;

    /**
     * Capture controllers for the SIP presentation; they are kept outside tracks because their
     * TrackPrivate entries carry a null controller. stopSipPresentationCapture stops, disposes and
     * clears both.
     */
    private VideoCaptureController sipVideoCaptureController;
    private VideoCaptureController sipPreviewVideoCaptureController;

    /**
     * Static capture-mode selector read by getUserMedia's dispatch chain and passed as the
     * capturer type to many controllers. It starts as "camera" and is changed only when a
     * mandatory video map has a mediaSource key, so a request without one reuses the mode of the
     * previous request, even one made through another instance.
     */
    private static String videoFrom = "camera";
    private static Bitmap bitmap;
    private static String filePath;

    /**
     * Sets up audio routing and the camera enumerator. The context is kept for capturer
     * initialization and for creating preferences; permission prompts use the separate activity
     * field.
     */
    GetUserMediaImpl(Context context) {
        this.context = context;
        vcPrefs = new SELBEMEXPreferences(context);
        // When RTCManager's normal-audio flag is set, speakerphone is switched off and the audio
        // mode reset to MODE_NORMAL before any track exists.
        if (RTCManager.AUDIO_MODE_NORMAL) {
            AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        // Camera2 is used when the platform supports it or when the preference forces it, even on
        // a device where isSupported returns false; otherwise the Camera1 enumerator is used.
        if (Camera2Enumerator.isSupported(context) || vcPrefs.isForceCamera2()) {
            Log.d(TAG, "Creating video capturer using Camera2 API.");
            cameraEnumerator = new Camera2Enumerator(context);
        } else {
            Log.d(TAG, "Creating video capturer using Camera1 API.");
            cameraEnumerator = new Camera1Enumerator();
        }
    }

    /**
     * Passing null also drops the references held by most VideoSource fields, so
     * adaptVideoSourceOutputFormat becomes a no-op for them. The sources themselves are not
     * disposed here; they stay owned by their entries in tracks.
     */
    void setActivity(Context activity) {
        this.activity = activity;
        if (this.activity == null) {
            videoSource = null;
            videoSourceBig = null;
            videoSourceSmall = null;
            videoSourceCamera = null;
            videoSourceBitmap = null;
            videoSourceScreen = null;
            videoSourceH264 = null;
            videoSourceHDMI = null;
            videoSourceFile = null;
            videoSourceCast = null;
        }
    }

    /**
     * Maps a type string to one stored source and calls adaptOutputFormat on it, which makes
     * WebRTC scale and drop frames to the given width, height and frame rate. A type with no case,
     * or a case whose field is still null, does nothing. For example, ("video", 640, 360, 15)
     * resizes the source last stored by getUT12Camera, getHDZ3Camera, getVHDCamera or
     * getMT130HDMICamera.
     */
    void adaptVideoSourceOutputFormat(String type, int width, int height, int captureDeviceInfoFrameRate) {
        switch (type) {
            case "screenVideo":
                if (videoSourceScreen != null) {
                    videoSourceScreen.adaptOutputFormat(width, height, captureDeviceInfoFrameRate);
                }
                break;
            case "castVideo":
                if (videoSourceCast != null) {
                    videoSourceCast.adaptOutputFormat(width, height, captureDeviceInfoFrameRate);
                }
                break;
            case "video":
                if (videoSource != null) {
                    videoSource.adaptOutputFormat(width, height, captureDeviceInfoFrameRate);
                }
                break;
            case "bigVideo":
                if (videoSourceBig != null) {
                    videoSourceBig.adaptOutputFormat(width, height, captureDeviceInfoFrameRate);
                }
                break;
            case "smallVideo":
                if (videoSourceSmall != null) {
                    videoSourceSmall.adaptOutputFormat(width, height, captureDeviceInfoFrameRate);
                }
                break;
            case "cameraVideo":
                if (videoSourceCamera != null) {
                    videoSourceCamera.adaptOutputFormat(width, height, captureDeviceInfoFrameRate);
                }
                break;
            case "bitmapVideo":
                if (videoSourceBitmap != null) {
                    videoSourceBitmap.adaptOutputFormat(width, height, captureDeviceInfoFrameRate);
                }
                break;
            case "H264Video":
                if (videoSourceH264 != null) {
                    videoSourceH264.adaptOutputFormat(width, height, captureDeviceInfoFrameRate);
                }
                break;
            case "HDMIVideo":
                if (videoSourceHDMI != null) {
                    videoSourceHDMI.adaptOutputFormat(width, height, captureDeviceInfoFrameRate);
                }
                break;
            case "fileVideo":
                if (videoSourceFile != null) {
                    videoSourceFile.adaptOutputFormat(width, height, captureDeviceInfoFrameRate);
                }
                break;
        }
    }

    /**
     * Returns the enumerator's device names as is; their order matches the numeric ids produced by
     * mediaStreamTrackGetSources.
     */
    String[] getCameraDevices() {
        return cameraEnumerator.getDeviceNames();
    }

    /**
     * Builds one map per camera plus one fixed audio entry, so the list length is the camera count
     * plus one. For two cameras named A (back) and B (front) the result is {label A, id "0",
     * facing back, kind video}, {label B, id "1", facing front, kind video}, then the audio entry.
     */
    List mediaStreamTrackGetSources() {
        List array = new ArrayList();
        String[] devices = cameraEnumerator.getDeviceNames();
        for (int i = 0; i < devices.length; ++i) {
            Map<String, String> o = new HashMap<>();
            String facing = cameraEnumerator.isFrontFacing(devices[i]) ? "front" : "back";
            o.put("label", devices[i]);
            // The id is the device's index in getDeviceNames, not the device name, so it is only
            // meaningful while that order holds.
            o.put("id", "" + i);
            o.put("facing", facing);
            o.put("kind", "video");
            array.add(o);
        }
        // The audio entry is added unconditionally, with a fixed id and an empty facing value,
        // even when no camera is present.
        Map<String, String> o = new HashMap<>();
        o.put("label", "Audio");
        o.put("id", "audio-1");
        o.put("facing", "");
        o.put("kind", "audio");
        array.add(o);
        return array;
    }

    /**
     * Appends seven optional key/value pairs driven by preferences: four echo-cancellation keys
     * that share one value, then auto gain control, noise suppression and the second
     * noise-suppression key. Pairs are appended, not replaced, so the caller must pass a fresh
     * MediaConstraints; getUserAudio does.
     */
    private void addAudioConstraints(MediaConstraints audioConstraints) {
        if (vcPrefs.isDisableAEC()) {
            audioConstraints.optional.add(
                    new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "false"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googDAEchoCancellation", "false"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("echoCancellation", "false"));
        } else {
            audioConstraints.optional.add(
                    new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googDAEchoCancellation", "true"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("echoCancellation", "true"));

        }
        if (vcPrefs.isDisableAGC()) {
            audioConstraints.optional.add(
                    new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
        } else {
            audioConstraints.optional.add(
                    new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        }
        if (vcPrefs.isDisableANS()) {
            audioConstraints.optional.add(
                    new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
        } else {
            audioConstraints.optional.add(
                    new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        }
        // Unlike the three settings above, which are written as "false" when their disable flag is
        // set, this key follows an enable flag: isEnableRNN true writes "true".
        if (vcPrefs.isEnableRNN()) {
            audioConstraints.optional.add(
                    new MediaConstraints.KeyValuePair("googNoiseSuppression2", "true"));
        } else {
            audioConstraints.optional.add(
                    new MediaConstraints.KeyValuePair("googNoiseSuppression2", "false"));
        }

    }

    /**
     * Adds RECORD_AUDIO and/or CAMERA to permissions and, as a side effect, updates the static
     * videoFrom, filePath, bitmap and forceCamera from the video constraint. Example: audio true
     * with video {mandatory: {mediaSource: "screen"}} adds only RECORD_AUDIO and sets videoFrom to
     * "screen".
     */
    private void constraint2permission(Map constraints, List<String> permissions) {
        boolean audioRequested = false;
        boolean videoRequested = false;

        // A Boolean audio value is taken as given, so false requests nothing; a Map counts as
        // requested; a missing key or any other type leaves audioRequested false.
        if (constraints.get("audio") instanceof Boolean) {
            audioRequested = (Boolean)constraints.get("audio");
        } else if (constraints.get("audio") instanceof Map) {
            // constraints are mandatory
            audioRequested = true;
        }
        if (audioRequested) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if (constraints.get("video") instanceof Boolean) {
            videoRequested = (Boolean)constraints.get("video");
        } else if (constraints.get("video") instanceof Map) {
            // constraints are mandatory
            videoRequested = true;
        }
        if (videoRequested) {
            if (constraints.get("video") instanceof Map) {
                // Only the nested "mandatory" map is consulted for source selection; other keys of
                // the video map are left to VideoCaptureController.
                Map mandatory = (Map) ((Map) constraints.get("video")).get("mandatory");
                if (mandatory.containsKey("mediaSource")) {
                    // mediaSource replaces the static mode. filePath, bitmap and forceCamera are
                    // only written when their keys are present, so keys absent from this request
                    // leave the values of an earlier request in place.
                    videoFrom = mandatory.get("mediaSource").toString();
                    if (mandatory.containsKey("filePath")) {
                        filePath = mandatory.get("filePath").toString();
                    }
                    if (mandatory.containsKey("bitmap")) {
                        bitmap = (Bitmap) mandatory.get("bitmap");
                    }
                    if (mandatory.containsKey("forceCamera")) {
                        // The cast unboxes the stored value, so the constraint must hold a Boolean
                        // under this key.
                        forceCamera = (boolean) mandatory.get("forceCamera");
                    }
                }
                // With a Map video constraint, CAMERA is requested only when videoFrom is
                // "camera". A mandatory map without mediaSource uses the videoFrom left by the
                // last request. Every other source adds no camera permission.
                if (videoFrom.equals("camera")) {
                    permissions.add(Manifest.permission.CAMERA);
                }
            } else {
                // A plain video: true always asks for the camera, whatever videoFrom currently
                // holds.
                permissions.add(Manifest.permission.CAMERA);
            }
        }
    }

    /**
     * Derives permissions first, because that step also sets videoFrom, which the chain below
     * reads. Branches are tried in order, so earlier tests win: with videoFrom "camera", audio
     * true and video false, only RECORD_AUDIO is collected and the audio-only branch runs; with
     * video true, forceCamera false and encoder preference 5, getMT130HDMICamera runs without any
     * permission prompt. Only the custom, camera-presentation, audio-only, forceCamera and default
     * branches go through requestPermissions.
     */
    void getUserMedia(Map constraints, VCCallback successCallback, VCCallback errorCallback, final MediaStream mediaStream) {
        ArrayList<String> requestPermissions = new ArrayList<>();
        constraint2permission(constraints, requestPermissions);
        // SIP presentation only creates sources and waits for startSipPresentationCapture, so it
        // needs no permission here.
        if ("sipPresentation".equals(videoFrom)) {
            getSipPresentation(constraints, successCallback, errorCallback, mediaStream);
        } else if ("custom".equals(videoFrom)) {
            requestPermissions(requestPermissions,
                    x -> getCustomMedia(constraints, successCallback, errorCallback, mediaStream),
                    x -> {
                        errorCallback.invoke("DOMException","NotAllowedError");
                    });
        } else if ("image".equals(videoFrom)) {
            getUserBitmap(constraints, successCallback, errorCallback, mediaStream);
        } else if ("screen".equals(videoFrom)) {
            // Screen capture needs the platform's screen-capture consent rather than a runtime
            // permission. The ResultReceiver runs on the main looper; RESULT_OK builds the screen
            // track, RESULT_CANCELED reports "canceled", and any other code is ignored.
            PermissionUtils.requestScreenPermission(activity, new ResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == Activity.RESULT_OK) {
                        getUserScreen(constraints, successCallback, errorCallback, mediaStream);
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        errorCallback.invoke("canceled");
                    }
                }
            });
        } else if ("videoFile".equals(videoFrom)) {
            getUserVideoFile(constraints, successCallback, errorCallback, mediaStream);
        } else if ("rawH264".equals(videoFrom)) {
            getUserRawH264(constraints, successCallback, errorCallback, mediaStream);
        } else if ("HDMI_IN".equals(videoFrom)) {
            // The HDMI-in builder is chosen by exact Build.MODEL match for three models, with a
            // looser contains("HD") test tried last.
            if (Build.MODEL.equals("COC-T10")) {
                getUT12HDMI(constraints, successCallback, errorCallback, mediaStream);
            } else if (Build.MODEL.equals("MT130")) {
                getMT130HDMI(constraints, successCallback, errorCallback, mediaStream);
            } else if (Build.MODEL.equals("w400")) {
                getNSTHDMI(constraints, successCallback, errorCallback, mediaStream);
            } else if (Build.MODEL.contains("HD")){
                getHDZ3HDMI(constraints, successCallback, errorCallback, mediaStream);
            }
        } else if ("cameraPresentation".equals(videoFrom)) {
            requestPermissions(requestPermissions,
                    x -> getUserPresentationCamera(constraints, successCallback, errorCallback, mediaStream),
                    x -> {
                        errorCallback.invoke("DOMException","NotAllowedError");
                    });
        } else if ("imageCamera".equals(videoFrom)) {
            getUserImageCamera(constraints, successCallback, errorCallback, mediaStream);
        } else if ("cast".equals(videoFrom)) {
            getUserCast(constraints, successCallback, errorCallback, mediaStream);
        } else if (requestPermissions.size() == 1 &&requestPermissions.contains(Manifest.permission.RECORD_AUDIO)) {
            requestPermissions(requestPermissions,
                    x -> getUserAudio(constraints, successCallback, errorCallback, mediaStream),
                    x -> {
                        errorCallback.invoke("DOMException","NotAllowedError");
                    });
        } else if(forceCamera) {
            requestPermissions(requestPermissions,
                    x -> {
                        FaceUnityUtil.init(context, vcPrefs.isOpenFaceBeautification(), vcPrefs.isOpenVirtualBackground(), vcPrefs.getVirtualBackgroundImage());
                        getUserCamera(constraints, successCallback, errorCallback, mediaStream);
                    },
                    x -> {
                        errorCallback.invoke("DOMException","NotAllowedError");
                    });
        } else if (vcPrefs.getVideoEncoder() == 10||vcPrefs.getVideoEncoder() == 6) {
            getUT12Camera(constraints, successCallback, errorCallback, mediaStream);
        } else if (Build.MODEL.contains("HD")) {
            getHDZ3Camera(constraints, successCallback, errorCallback, mediaStream);
        } else if(vcPrefs.getVideoEncoder() == 8||
            vcPrefs.getVideoEncoder() == 9||
            vcPrefs.getVideoEncoder() == 3||
            vcPrefs.getVideoEncoder() == 4||
            vcPrefs.getVideoEncoder() == 7){
            getVHDCamera(constraints, successCallback, errorCallback, mediaStream);
        } else if(vcPrefs.getVideoEncoder() == 5){
            getMT130HDMICamera(constraints, successCallback, errorCallback, mediaStream);
        }else{
            // Default path: after permissions are granted, FaceUnityUtil.init is called with the
            // beautification and virtual-background preferences before the camera track is built,
            // so the effect settings exist before capture starts.
            requestPermissions(requestPermissions,
                    x -> {
                        FaceUnityUtil.init(context, vcPrefs.isOpenFaceBeautification(), vcPrefs.isOpenVirtualBackground(), vcPrefs.getVirtualBackgroundImage());
                        getUserCamera(constraints, successCallback, errorCallback, mediaStream);
                    },
                    x -> {
                        errorCallback.invoke("DOMException","NotAllowedError");
                    });
        }
    }

    /**
     * Returns null for an unknown id or a track already removed by disposeTrack.
     */
    MediaStreamTrack getTrack(String id) {
        TrackPrivate private_ = tracks.get(id);

        return private_ == null ? null : private_.track;
    }

    /**
     * Returns null when audio is false or absent, so callers must check. A Boolean true builds
     * constraints from preferences through addAudioConstraints; a Map is parsed by RTCManager
     * instead and the preference flags are not applied.
     */
    private AudioTrack getUserAudio(Map constraints) {
        MediaConstraints audioConstraints;
        if (constraints.get("audio") instanceof Boolean && (boolean) constraints.get("audio")) {
            audioConstraints = new MediaConstraints();
            addAudioConstraints(audioConstraints);
        } else if (constraints.get("audio") instanceof Map) {
            Map audioParams = (Map) constraints.get("audio");
            audioConstraints = RTCManager.getInstance().parseMediaConstraints(audioParams);
        } else {
            return null;
        }
        Log.i(TAG, "getUserMedia(audio): " + audioConstraints);

        // Each track gets a random UUID as its id, which is also its key in tracks.
        String trackId= UUID.randomUUID().toString();
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;
        AudioSource audioSource = mFactory.createAudioSource(audioConstraints);
        AudioTrack track = mFactory.createAudioTrack(trackId, audioSource);
        // Audio entries carry no capture controller, so the controller-based methods below
        // (switchCamera, mediaStreamTrackSetEnabled and the rest) do nothing for audio track ids.
        tracks.put(trackId, new TrackPrivate(track, audioSource, null));

        return track;
    }

    /*
     * Audio
     */
    private void getUserAudio(
            Map constraints,
            VCCallback successCallback,
            VCCallback errorCallback,
            MediaStream mediaStream) {
        // The callback map gets an "audio" entry only when a track was created; either way the
        // stream is published and success is reported, so audio: false yields an empty map.
        Map callbackMap = new HashMap();
        AudioTrack track = getUserAudio(constraints);
        if (track != null) {
            track.setEnabled(true);
            callbackMap.put("audio", track.id());
            mediaStream.addTrack(track);
        }
        RTCManager.getInstance().localStreams.put(mediaStream.getId(), mediaStream);
        successCallback.invoke(mediaStream.getId(), callbackMap);
    }

    private void getUserCast(
            Map constraints,
            VCCallback successCallback,
            VCCallback errorCallback,
            MediaStream mediaStream) {
        // Cast capture uses RTCManager's separate mFactoryCast, so its source and track belong to
        // that factory rather than the main one.
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactoryCast;

        VideoCaptureController videoCaptureController = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video"),
                videoFrom,
                bitmap,filePath);
        VideoCapturer mVideoCapturer = videoCaptureController.getVideoCapturer();
        // The source is created as a screencast regardless of what the capturer reports, then
        // sized to the presentation preferences before the capturer is attached to its observer.
        videoSourceCast = mFactory.createVideoSource(true);
        videoSourceCast.adaptOutputFormat(vcPrefs.getVideoPresentationWidthUp(),
                vcPrefs.getVideoPresentationHeightUp(), vcPrefs.getFpsPresentationUp());
        mVideoCapturer.initialize(null, context, videoSourceCast.getCapturerObserver());
        videoCaptureController.startCapture(false);

        String trackId= UUID.randomUUID().toString();
        VideoTrack track = mFactory.createVideoTrack(trackId,videoSourceCast);
        track.setEnabled(true);
        tracks.put(trackId, new TrackPrivate(track, videoSourceCast, videoCaptureController));
        mediaStream.addTrack(track);
        RTCManager.getInstance().localStreams.put(mediaStream.getId(), mediaStream);
        successCallback.invoke(mediaStream.getId());
    }

    private void getUserPresentationCamera(
            Map constraints,
            VCCallback successCallback,
            VCCallback errorCallback,
            MediaStream mediaStream) {
        // Builds a camera-based presentation track; the controller gets a null bitmap, so only
        // filePath and the constraints reach it from the static state.
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;

        VideoCaptureController videoCaptureController = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video"),
                videoFrom,null,filePath);
        VideoCapturer mVideoCapturer = videoCaptureController.getVideoCapturer();
        videoSourceCamera
                = mFactory.createVideoSource(mVideoCapturer.isScreencast());
        // The frame rate is fixed at 30 here, while the width and height follow the presentation
        // preferences.
        videoSourceCamera.adaptOutputFormat(
                vcPrefs.getVideoPresentationWidthUp(),
                vcPrefs.getVideoPresentationHeightUp(), 30);

        // Camera, screen and texture-based HDMI paths create a SurfaceTextureHelper bound to the
        // shared EGL context so the capturer can deliver texture frames; paths that pass null give
        // their capturer no helper.
        SurfaceTextureHelper textureHelper = SurfaceTextureHelper.create("CaptureThread", EglUtils.getRootEglBaseContext());
        mVideoCapturer.initialize(textureHelper, context, videoSourceCamera.getCapturerObserver());
        videoCaptureController.startCapture(false);

        String trackId= UUID.randomUUID().toString();
        VideoTrack track = mFactory.createVideoTrack(trackId,videoSourceCamera);
        track.setEnabled(true);
        tracks.put(trackId, new TrackPrivate(track, videoSourceCamera, videoCaptureController));
        mediaStream.addTrack(track);
        RTCManager.getInstance().localStreams.put(mediaStream.getId(), mediaStream);
        successCallback.invoke(mediaStream.getId());
    }


    private void getUserBitmap(
            Map constraints,
            VCCallback successCallback,
            VCCallback errorCallback,
            MediaStream mediaStream) {
        // Builds a still-image track from the static bitmap last set by constraint2permission; the
        // source is sized to the presentation preferences.
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;

        VideoCaptureController videoCaptureController = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video"),
                videoFrom,
                bitmap,filePath);
        VideoCapturer mVideoCapturer = videoCaptureController.getVideoCapturer();

        videoSourceBitmap = mFactory.createVideoSource(mVideoCapturer.isScreencast());
        videoSourceBitmap.adaptOutputFormat(vcPrefs.getVideoPresentationWidthUp(),
                vcPrefs.getVideoPresentationHeightUp(), vcPrefs.getFpsPresentationUp());
        mVideoCapturer.initialize(null, context, videoSourceBitmap.getCapturerObserver());
        videoCaptureController.startCapture(false);

        String trackId= UUID.randomUUID().toString();
        VideoTrack track = mFactory.createVideoTrack(trackId,videoSourceBitmap);
        track.setEnabled(true);
        tracks.put(trackId, new TrackPrivate(track, videoSourceBitmap, videoCaptureController));
        mediaStream.addTrack(track);

        RTCManager.getInstance().localStreams.put(mediaStream.getId(), mediaStream);

        // Unlike the other presentation paths, success also carries the track id, so the caller
        // can later address this track for mediaStreamTrackUpdateImage.
        successCallback.invoke(mediaStream.getId(), track.id());
    }

    private void getUserScreen(
            Map constraints,
            VCCallback successCallback,
            VCCallback errorCallback,
            MediaStream mediaStream) {
        // Runs only after screen-capture consent was granted in getUserMedia. The source is sized
        // to the presentation width, height and frame rate before the capturer starts.
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;
        VideoCaptureController videoCaptureController = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video"),
                videoFrom,null,filePath);
        VideoCapturer mVideoCapturer = videoCaptureController.getVideoCapturer();
        videoSourceScreen
                = mFactory.createVideoSource(mVideoCapturer.isScreencast());
        videoSourceScreen.adaptOutputFormat(
                vcPrefs.getVideoPresentationWidthUp(),
                vcPrefs.getVideoPresentationHeightUp(),
                vcPrefs.getFpsPresentationUp());

        SurfaceTextureHelper textureHelper = SurfaceTextureHelper.create("CaptureThread", EglUtils.getRootEglBaseContext());
        mVideoCapturer.initialize(textureHelper, context, videoSourceScreen.getCapturerObserver());
        videoCaptureController.startCapture(false);

        String trackId= UUID.randomUUID().toString();
        VideoTrack track = mFactory.createVideoTrack(trackId,videoSourceScreen);
        track.setEnabled(true);
        tracks.put(trackId, new TrackPrivate(track, videoSourceScreen, videoCaptureController));
        mediaStream.addTrack(track);

        RTCManager.getInstance().localStreams.put(mediaStream.getId(), mediaStream);
        successCallback.invoke(mediaStream.getId());
    }

    /*
     * VideoFile
     */
    private void getUserVideoFile(
            Map constraints,
            VCCallback successCallback,
            VCCallback errorCallback,
            MediaStream mediaStream) {
        // File playback: the controller receives the static filePath set by constraint2permission,
        // and the source is sized to the presentation preferences.
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;

        VideoCaptureController videoCaptureController = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video"),
                videoFrom,
                bitmap,filePath);
        VideoCapturer mVideoCapturer = videoCaptureController.getVideoCapturer();

        videoSourceFile = mFactory.createVideoSource(mVideoCapturer.isScreencast());
        videoSourceFile.adaptOutputFormat(vcPrefs.getVideoPresentationWidthUp(),
                vcPrefs.getVideoPresentationHeightUp(), vcPrefs.getFpsPresentationUp());
        mVideoCapturer.initialize(null, context, videoSourceFile.getCapturerObserver());
        videoCaptureController.startCapture(false);

        String trackId= UUID.randomUUID().toString();
        VideoTrack track = mFactory.createVideoTrack(trackId,videoSourceFile);
        track.setEnabled(true);
        tracks.put(trackId, new TrackPrivate(track, videoSourceFile, videoCaptureController));
        mediaStream.addTrack(track);

        RTCManager.getInstance().localStreams.put(mediaStream.getId(), mediaStream);

        successCallback.invoke(mediaStream.getId());
    }

    private void getUserRawH264(
            Map constraints,
            VCCallback successCallback,
            VCCallback errorCallback,
            MediaStream mediaStream) {
        // One capturer feeds two sources: the one attached through initialize stays unscaled and
        // goes into a new stream, and a second, scaled source is attached as an extra observer and
        // goes into the caller's stream.
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;

        VideoCaptureController videoCaptureController = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video"),
                videoFrom,
                bitmap,filePath);
        VideoCapturer mVideoCapturer = videoCaptureController.getVideoCapturer();

        VideoSource videoSource = mFactory.createVideoSource(
                mVideoCapturer.isScreencast());

        mVideoCapturer.initialize(null, context, videoSource.getCapturerObserver());
        videoCaptureController.startCapture(false);

        String trackId= UUID.randomUUID().toString();

        VideoTrack videoTrack = mFactory.createVideoTrack(trackId,videoSource);
        videoTrack.setEnabled(true);
        tracks.put(trackId, new TrackPrivate(videoTrack, videoSource, videoCaptureController));
        // The unscaled track gets its own new local stream rather than the caller's, and that
        // stream is published too.
        MediaStream initMS = mFactory.createLocalMediaStream(UUID.randomUUID().toString());
        initMS.addTrack(videoTrack);
        RTCManager.getInstance().localStreams.put(initMS.getId(), initMS);

        // The cast requires the controller to have produced a RawH264Capturer for the "rawH264"
        // mode. Both TrackPrivate entries share one controller, so disposing either one stops
        // capture for both.
        videoSourceH264 = mFactory.createVideoSource(mVideoCapturer.isScreencast());
        videoSourceH264.adaptOutputFormat(vcPrefs.getVideoPresentationWidthUp(),
                vcPrefs.getVideoPresentationHeightUp(), vcPrefs.getFpsPresentationUp());

        ((RawH264Capturer)mVideoCapturer).addCaptureObserver(videoSourceH264.getCapturerObserver());

        trackId = UUID.randomUUID().toString();
        VideoTrack track = mFactory.createVideoTrack(trackId,videoSourceH264);
        track.setEnabled(true);
        tracks.put(trackId, new TrackPrivate(track, videoSourceH264, videoCaptureController));
        mediaStream.addTrack(track);

        RTCManager.getInstance().localStreams.put(mediaStream.getId(), mediaStream);

        // The argument order is new stream id first, caller's stream second; the HDMI builders
        // below use the opposite order.
        successCallback.invoke(initMS.getId(), mediaStream.getId());
    }

    /**
     * Two controllers on the UT12 factory: a preview capturer feeds the caller's stream, and an
     * output capturer feeds a new stream whose source is kept in videoSourceHDMI for later
     * resizing. Neither source is resized here.
     */
    private void getUT12HDMI(
            Map constraints,
            VCCallback successCallback,
            VCCallback errorCallback,
            MediaStream mediaStream) {
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactoryUT12;

        VideoCaptureController videoCaptureController = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video"),
                "UT12_HDMI_IN_Preview",
                null,filePath);
        VideoCapturer mVideoCapturer = videoCaptureController.getVideoCapturer();

        VideoSource videoSource = mFactory.createVideoSource(
                mVideoCapturer.isScreencast());

        mVideoCapturer.initialize(null, context, videoSource.getCapturerObserver());
        videoCaptureController.startCapture(false);

        String trackId= UUID.randomUUID().toString();

        VideoTrack videoTrack = mFactory.createVideoTrack(trackId,videoSource);
        videoTrack.setEnabled(true);
        tracks.put(trackId, new TrackPrivate(videoTrack, videoSource, videoCaptureController));
        mediaStream.addTrack(videoTrack);
        RTCManager.getInstance().localStreams.put(mediaStream.getId(), mediaStream);


        // The second controller is built from the same constraints but a different capturer type,
        // and starts independently of the first.
        VideoCaptureController videoCaptureControllerHDMI = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video"),
                "UT12_HDMI_IN_Output",
                null,filePath);
        VideoCapturer mVideoCapturerHDMI = videoCaptureControllerHDMI.getVideoCapturer();

        videoSourceHDMI = mFactory.createVideoSource(
                mVideoCapturerHDMI.isScreencast());

        mVideoCapturerHDMI.initialize(null, context, videoSourceHDMI.getCapturerObserver());
        videoCaptureControllerHDMI.startCapture(false);

        trackId = UUID.randomUUID().toString();
        videoTrack = mFactory.createVideoTrack(trackId,videoSourceHDMI);
        videoTrack.setEnabled(true);
        MediaStream initMS = mFactory.createLocalMediaStream(UUID.randomUUID().toString());
        initMS.addTrack(videoTrack);
        tracks.put(trackId, new TrackPrivate(videoTrack, videoSourceHDMI, videoCaptureControllerHDMI));
        RTCManager.getInstance().localStreams.put(initMS.getId(), initMS);
        // Success reports the caller's preview stream first and the new output stream second.
        successCallback.invoke(mediaStream.getId(), initMS.getId());
    }

    /**
     * Same two-controller layout as getUT12HDMI, using mFactoryMT130HDMI and the MT130 preview and
     * output capturer types.
     */
    private void getMT130HDMI(
            Map constraints,
            VCCallback successCallback,
            VCCallback errorCallback,
            MediaStream mediaStream) {
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactoryMT130HDMI;

        VideoCaptureController videoCaptureController = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video"),
                "MT130_HDMI_IN_Preview",
                null,filePath);
        VideoCapturer mVideoCapturer = videoCaptureController.getVideoCapturer();

        VideoSource videoSource = mFactory.createVideoSource(
                mVideoCapturer.isScreencast());

        mVideoCapturer.initialize(null, context, videoSource.getCapturerObserver());
        videoCaptureController.startCapture(false);

        String trackId= UUID.randomUUID().toString();

        VideoTrack videoTrack = mFactory.createVideoTrack(trackId,videoSource);
        videoTrack.setEnabled(true);
        tracks.put(trackId, new TrackPrivate(videoTrack, videoSource, videoCaptureController));
        mediaStream.addTrack(videoTrack);
        RTCManager.getInstance().localStreams.put(mediaStream.getId(), mediaStream);


        VideoCaptureController videoCaptureControllerHDMI = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video"),
                "MT130_HDMI_IN_Output",
                null,filePath);
        VideoCapturer mVideoCapturerHDMI = videoCaptureControllerHDMI.getVideoCapturer();

        videoSourceHDMI = mFactory.createVideoSource(
                mVideoCapturerHDMI.isScreencast());

        mVideoCapturerHDMI.initialize(null, context, videoSourceHDMI.getCapturerObserver());
        videoCaptureControllerHDMI.startCapture(false);

        trackId = UUID.randomUUID().toString();
        videoTrack = mFactory.createVideoTrack(trackId,videoSourceHDMI);
        videoTrack.setEnabled(true);
        MediaStream initMS = mFactory.createLocalMediaStream(UUID.randomUUID().toString());
        initMS.addTrack(videoTrack);
        tracks.put(trackId, new TrackPrivate(videoTrack, videoSourceHDMI, videoCaptureControllerHDMI));
        RTCManager.getInstance().localStreams.put(initMS.getId(), initMS);
        successCallback.invoke(mediaStream.getId(), initMS.getId());
    }

    /**
     * Single-capturer HDMI path on the main factory. The source is sized to the presentation
     * preferences and the capturer gets a SurfaceTextureHelper, so this path behaves like the
     * screen path rather than the two-stream HDMI builders.
     */
    private void getHDZ3HDMI(
            Map constraints,
            VCCallback successCallback,
            VCCallback errorCallback,
            MediaStream mediaStream){
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;

        VideoCaptureController videoCaptureController = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video"),
                "HDZ3_HDMI_IN",
                null,filePath);
        VideoCapturer mVideoCapturer = videoCaptureController.getVideoCapturer();

        videoSourceHDMI
                = mFactory.createVideoSource(mVideoCapturer.isScreencast());
        videoSourceHDMI.adaptOutputFormat(
                vcPrefs.getVideoPresentationWidthUp(),
                vcPrefs.getVideoPresentationHeightUp(),
                vcPrefs.getFpsPresentationUp());

        SurfaceTextureHelper textureHelper = SurfaceTextureHelper.create("CaptureThread", EglUtils.getRootEglBaseContext());
        mVideoCapturer.initialize(textureHelper, context, videoSourceHDMI.getCapturerObserver());
        videoCaptureController.startCapture(false);

        String trackId= UUID.randomUUID().toString();
        VideoTrack track = mFactory.createVideoTrack(trackId,videoSourceHDMI);
        track.setEnabled(true);
        tracks.put(trackId, new TrackPrivate(track, videoSourceHDMI, videoCaptureController));
        mediaStream.addTrack(track);

        RTCManager.getInstance().localStreams.put(mediaStream.getId(), mediaStream);

        successCallback.invoke(mediaStream.getId());
    }

    /**
     * Same two-controller layout as getUT12HDMI, using nstHDMIFactory and the NST preview and
     * output capturer types.
     */
    private void getNSTHDMI(
            Map constraints,
            VCCallback successCallback,
            VCCallback errorCallback,
            MediaStream mediaStream){
        PeerConnectionFactory mFactory = RTCManager.getInstance().nstHDMIFactory;
        VideoCaptureController videoCaptureController = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video"),
                "NST_HDMI_IN_Preview",
                null,filePath);
        VideoCapturer mVideoCapturer = videoCaptureController.getVideoCapturer();

        VideoSource videoSource = mFactory.createVideoSource(
                mVideoCapturer.isScreencast());

        mVideoCapturer.initialize(null, context, videoSource.getCapturerObserver());
        videoCaptureController.startCapture(false);

        String trackId= UUID.randomUUID().toString();

        VideoTrack videoTrack = mFactory.createVideoTrack(trackId,videoSource);
        videoTrack.setEnabled(true);
        tracks.put(trackId, new TrackPrivate(videoTrack, videoSource, videoCaptureController));
        mediaStream.addTrack(videoTrack);
        RTCManager.getInstance().localStreams.put(mediaStream.getId(), mediaStream);

        VideoCaptureController videoCaptureControllerHDMI = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video"),
                "NST_HDMI_IN_Output",
                null,filePath);
        VideoCapturer mVideoCapturerHDMI = videoCaptureControllerHDMI.getVideoCapturer();

        videoSourceHDMI = mFactory.createVideoSource(
                mVideoCapturerHDMI.isScreencast());
        mVideoCapturerHDMI.initialize(null, context, videoSourceHDMI.getCapturerObserver());
        videoCaptureControllerHDMI.startCapture(false);

        trackId = UUID.randomUUID().toString();
        videoTrack = mFactory.createVideoTrack(trackId,videoSourceHDMI);
        videoTrack.setEnabled(true);
        MediaStream initMS = mFactory.createLocalMediaStream(UUID.randomUUID().toString());
        initMS.addTrack(videoTrack);
        tracks.put(trackId, new TrackPrivate(videoTrack, videoSourceHDMI, videoCaptureControllerHDMI));
        RTCManager.getInstance().localStreams.put(initMS.getId(), initMS);
        successCallback.invoke(mediaStream.getId(), initMS.getId());
    }

    /**
     * Builds up to four streams: the caller's preview stream sized to the upload preferences, a
     * small stream fed by the controller's videoCapturerSmall, an output stream holding the output
     * capture track plus audio, and, with multistream on, a second small-sized output stream.
     */
    private void getUT12Camera(
            Map constraints,
            VCCallback successCallback,
            VCCallback errorCallback,
            MediaStream mediaStream){

        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;

        // The audio track may be null; it is added only to the output stream, not to the caller's
        // preview stream.
        AudioTrack audioTrack=getUserAudio(constraints);
        VideoCaptureController videoCaptureController = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video"),
                "UT12CameraPreview",
                null,filePath);
        VideoCapturer mVideoCapturer = videoCaptureController.getVideoCapturer();

        videoSource
                = mFactory.createVideoSource(mVideoCapturer.isScreencast());
        // The preview source, stored in the videoSource field, is sized to the upload preferences,
        // so adaptVideoSourceOutputFormat("video") reaches it.
        videoSource.adaptOutputFormat(vcPrefs.getVideoWidthUp(),vcPrefs.getVideoHeightUP(),vcPrefs.getFpsUp());

        mVideoCapturer.initialize(null, context, videoSource.getCapturerObserver());
        videoCaptureController.startCapture(false);

        String trackId= UUID.randomUUID().toString();
        VideoTrack track = mFactory.createVideoTrack(trackId,videoSource);
        track.setEnabled(true);
        tracks.put(trackId, new TrackPrivate(track, videoSource, videoCaptureController));
        mediaStream.addTrack(track);
        RTCManager.getInstance().localStreams.put(mediaStream.getId(), mediaStream);

        //videoCaptureControllerSmall
        VideoSource videoSourceSmall = mFactory.createVideoSource(videoCaptureController.videoCapturerSmall.isScreencast());
        // This source and videoSourceCamera below are local variables, so the fields of the same
        // names keep their earlier values and adaptVideoSourceOutputFormat "smallVideo" or
        // "cameraVideo" does not reach them. The small capturer is initialized here but has no
        // startCapture call of its own.
        videoSourceSmall.adaptOutputFormat(vcPrefs.getVideoWidthSmall(),vcPrefs.getVideoHeightSmall(),vcPrefs.getFpsSmall());
        videoCaptureController.videoCapturerSmall.initialize(null, context, videoSourceSmall.getCapturerObserver());

        trackId= UUID.randomUUID().toString();
        track = mFactory.createVideoTrack(trackId,videoSourceSmall);
        track.setEnabled(true);
        tracks.put(trackId, new TrackPrivate(track, videoSourceSmall, videoCaptureController));
        MediaStream mediaStreamSmall = mFactory.createLocalMediaStream(UUID.randomUUID().toString());
        mediaStreamSmall.addTrack(track);
        RTCManager.getInstance().localStreams.put(mediaStreamSmall.getId(), mediaStreamSmall);

        //UT12Camera output
        VideoCaptureController videoCaptureControllerCamera = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video"),
                "UT12CameraOutput",
                null,filePath);
        // Output capture runs on its own controller; its source is left at the capturer's native
        // format.
        VideoCapturer mVideoCapturerCamera = videoCaptureControllerCamera.getVideoCapturer();

        VideoSource videoSourceCamera = mFactory.createVideoSource(
                mVideoCapturerCamera.isScreencast());

        mVideoCapturerCamera.initialize(null, context, videoSourceCamera.getCapturerObserver());
        videoCaptureControllerCamera.startCapture(false);

        trackId = UUID.randomUUID().toString();
        VideoTrack videoTrackCamera = mFactory.createVideoTrack(trackId,videoSourceCamera);
        videoTrackCamera.setEnabled(true);
        MediaStream cameraMS = mFactory.createLocalMediaStream(UUID.randomUUID().toString());
        cameraMS.addTrack(videoTrackCamera);
        // The audio track joins the output stream, so whoever sends that stream sends the audio.
        if(audioTrack!=null) {
            cameraMS.addTrack(audioTrack);
        }
        tracks.put(trackId, new TrackPrivate(videoTrackCamera, videoSourceCamera, videoCaptureControllerCamera));
        RTCManager.getInstance().localStreams.put(cameraMS.getId(), cameraMS);

        MediaStream cameraMSMulti=null;
        // With multistream on, a third controller of the same output type is started and its
        // source scaled to the small preferences; otherwise the reported id is an empty string.
        if(vcPrefs.isMultistream()){
            VideoCaptureController videoCaptureControllerCameraMulti = new VideoCaptureController(
                    cameraEnumerator,
                    (Map) constraints.get("video"),
                    "UT12CameraOutput",
                    null,filePath);
            VideoCapturer mVideoCapturerCameraMulti = videoCaptureControllerCameraMulti.getVideoCapturer();

            VideoSource videoSourceCameraMulti = mFactory.createVideoSource(
                    mVideoCapturerCameraMulti.isScreencast());

            videoSourceCameraMulti.adaptOutputFormat(vcPrefs.getVideoWidthSmall(), vcPrefs.getVideoHeightSmall(), vcPrefs.getFpsSmall());

            mVideoCapturerCameraMulti.initialize(null, context, videoSourceCameraMulti.getCapturerObserver());
            videoCaptureControllerCameraMulti.startCapture(false);

            String trackIdCameraMulti = UUID.randomUUID().toString();
            VideoTrack videoTrackCameraMulti = mFactory.createVideoTrack(trackIdCameraMulti,videoSourceCameraMulti);
            videoTrackCameraMulti.setEnabled(true);
            cameraMSMulti = mFactory.createLocalMediaStream(UUID.randomUUID().toString());
            cameraMSMulti.addTrack(videoTrackCameraMulti);
            tracks.put(trackIdCameraMulti, new TrackPrivate(videoTrackCameraMulti, videoSourceCameraMulti, videoCaptureControllerCameraMulti));
            RTCManager.getInstance().localStreams.put(cameraMSMulti.getId(), cameraMSMulti);
        }
        Map initMap=new HashMap();
        if(audioTrack!=null) {
            initMap.put("audio",audioTrack.id());
        }
        initMap.put("video", videoTrackCamera.id());
        // Five values: preview stream id, a map with the output video track id and any audio id,
        // output stream id, multistream id or "", and the small stream id.
        successCallback.invoke(mediaStream.getId(),initMap,cameraMS.getId(),cameraMSMulti!=null? cameraMSMulti.getId():"",mediaStreamSmall.getId());
    }

    /**
     * The main capturer uses the current videoFrom and a SurfaceTextureHelper; a separate output
     * controller feeds the stream that carries audio. The caller's stream gets only the main video
     * track.
     */
    private void getHDZ3Camera(
            Map constraints,
            VCCallback successCallback,
            VCCallback errorCallback,
            MediaStream mediaStream){

        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;
        AudioTrack audioTrack=getUserAudio(constraints);
        VideoCaptureController videoCaptureController = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video"),
                videoFrom,
                null,filePath);
        VideoCapturer mVideoCapturer = videoCaptureController.getVideoCapturer();

        videoSource
                = mFactory.createVideoSource(mVideoCapturer.isScreencast());

        SurfaceTextureHelper textureHelper = SurfaceTextureHelper.create("CaptureThread", EglUtils.getRootEglBaseContext());
        mVideoCapturer.initialize(textureHelper, context, videoSource.getCapturerObserver());
        videoCaptureController.startCapture(false);

        String trackId= UUID.randomUUID().toString();
        VideoTrack track = mFactory.createVideoTrack(trackId,videoSource);
        track.setEnabled(true);
        tracks.put(trackId, new TrackPrivate(track, videoSource, videoCaptureController));
        mediaStream.addTrack(track);
        RTCManager.getInstance().localStreams.put(mediaStream.getId(), mediaStream);

        VideoCaptureController videoCaptureControllerCamera = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video"),
                "HDZ3CameraOutput",
                null,filePath);
        VideoCapturer mVideoCapturerCamera = videoCaptureControllerCamera.getVideoCapturer();

        VideoSource videoSourceCamera = mFactory.createVideoSource(
                mVideoCapturerCamera.isScreencast());

        mVideoCapturerCamera.initialize(null, context, videoSourceCamera.getCapturerObserver());
        videoCaptureControllerCamera.startCapture(false);

        trackId = UUID.randomUUID().toString();
        VideoTrack videoTrackCamera = mFactory.createVideoTrack(trackId,videoSourceCamera);
        videoTrackCamera.setEnabled(true);
        MediaStream cameraMS = mFactory.createLocalMediaStream(UUID.randomUUID().toString());
        cameraMS.addTrack(videoTrackCamera);
        if(audioTrack!=null) {
            cameraMS.addTrack(audioTrack);
        }
        tracks.put(trackId, new TrackPrivate(videoTrackCamera, videoSourceCamera, videoCaptureControllerCamera));
        RTCManager.getInstance().localStreams.put(cameraMS.getId(), cameraMS);

        MediaStream mediaStreamSmall=null;
        // The small source is attached as an extra observer on the main capturer, which must
        // therefore be a CameraVideoCapturer; its TrackPrivate shares the main controller, so
        // disposing it stops the main capture too.
        if(vcPrefs.isMultistream()){
            videoSourceSmall
                    = mFactory.createVideoSource(mVideoCapturer.isScreencast());

            videoSourceSmall.adaptOutputFormat(vcPrefs.getVideoWidthSmall(),vcPrefs.getVideoHeightSmall(),vcPrefs.getFpsSmall());
            CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer)mVideoCapturer;
            cameraVideoCapturer.addCaptureObserver(videoSourceSmall.getCapturerObserver());
            String trackIdSmall= UUID.randomUUID().toString();
            VideoTrack trackSmall = mFactory.createVideoTrack(trackIdSmall,videoSourceSmall);
            trackSmall.setEnabled(true);
            mediaStreamSmall = mFactory.createLocalMediaStream(UUID.randomUUID().toString());
            mediaStreamSmall.addTrack(trackSmall);
            tracks.put(trackIdSmall, new TrackPrivate(trackSmall, videoSourceSmall, videoCaptureController));
            RTCManager.getInstance().localStreams.put(mediaStreamSmall.getId(), mediaStreamSmall);
        }

        Map initMap=new HashMap();
        if(audioTrack!=null) {
            initMap.put("audio", audioTrack.id());
        }
        initMap.put("video", videoTrackCamera.id());
        // Four values: main stream id, a map with the output video id and any audio id, the output
        // stream id, and the small stream id or "" when multistream is off.
        successCallback.invoke(mediaStream.getId(),initMap,cameraMS.getId(),mediaStreamSmall!=null? mediaStreamSmall.getId():"");
    }

    /**
     * Same layout as getHDZ3Camera, with the main capturer chosen by encoder preference: value 9
     * uses the current videoFrom with a SurfaceTextureHelper, any other value uses the
     * "VHDCameraPreview" type with no helper.
     */
    private void getVHDCamera(
            Map constraints,
            VCCallback successCallback,
            VCCallback errorCallback,
            MediaStream mediaStream){

        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;

        AudioTrack audioTrack=getUserAudio(constraints);
        VideoCaptureController videoCaptureController = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video")
                ,vcPrefs.getVideoEncoder()==9?videoFrom:"VHDCameraPreview",
                null,filePath);

        VideoCapturer mVideoCapturer = videoCaptureController.getVideoCapturer();

        videoSource
                = mFactory.createVideoSource(mVideoCapturer.isScreencast());

        // The helper choice must match the capturer type picked above: with preference 9 a texture
        // capturer gets a helper, otherwise null is passed.
        mVideoCapturer.initialize(vcPrefs.getVideoEncoder()==9?SurfaceTextureHelper.create("CaptureThread", EglUtils.getRootEglBaseContext()):null, context, videoSource.getCapturerObserver());
        videoCaptureController.startCapture(false);
        String trackId= UUID.randomUUID().toString();
        VideoTrack track = mFactory.createVideoTrack(trackId,videoSource);
        track.setEnabled(true);
        tracks.put(trackId, new TrackPrivate(track, videoSource, videoCaptureController));
        mediaStream.addTrack(track);
        RTCManager.getInstance().localStreams.put(mediaStream.getId(), mediaStream);

        VideoCaptureController videoCaptureControllerCamera = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video"),
                "VHDCameraOutput",
                null,filePath);
        VideoCapturer mVideoCapturerCamera = videoCaptureControllerCamera.getVideoCapturer();

        VideoSource videoSourceCamera = mFactory.createVideoSource(
                mVideoCapturerCamera.isScreencast());

        mVideoCapturerCamera.initialize(null, context, videoSourceCamera.getCapturerObserver());
        videoCaptureControllerCamera.startCapture(false);

        trackId = UUID.randomUUID().toString();
        VideoTrack videoTrackCamera = mFactory.createVideoTrack(trackId,videoSourceCamera);
        videoTrackCamera.setEnabled(true);
        MediaStream cameraMS = mFactory.createLocalMediaStream(UUID.randomUUID().toString());
        cameraMS.addTrack(videoTrackCamera);
        if(audioTrack!=null) {
            cameraMS.addTrack(audioTrack);
        }
        tracks.put(trackId, new TrackPrivate(videoTrackCamera, videoSourceCamera, videoCaptureControllerCamera));
        RTCManager.getInstance().localStreams.put(cameraMS.getId(), cameraMS);

        MediaStream mediaStreamSmall=null;
        if(vcPrefs.isMultistream()){
            videoSourceSmall
                    = mFactory.createVideoSource(mVideoCapturer.isScreencast());

            videoSourceSmall.adaptOutputFormat(vcPrefs.getVideoWidthSmall(),vcPrefs.getVideoHeightSmall(),vcPrefs.getFpsSmall());
            // The cast follows the same preference test as the constructor above: 9 expects a
            // CameraVideoCapturer, and any other value, for example 8, expects a UT12H264Capturer.
            if(vcPrefs.getVideoEncoder() == 9) {
                CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer)mVideoCapturer;
                cameraVideoCapturer.addCaptureObserver(videoSourceSmall.getCapturerObserver());
            }else{
                UT12H264Capturer UT12H264Capturer = (UT12H264Capturer)mVideoCapturer;
                UT12H264Capturer.addCaptureObserver(videoSourceSmall.getCapturerObserver());
            }

            String trackIdSmall= UUID.randomUUID().toString();
            VideoTrack trackSmall = mFactory.createVideoTrack(trackIdSmall,videoSourceSmall);
            trackSmall.setEnabled(true);
            mediaStreamSmall = mFactory.createLocalMediaStream(UUID.randomUUID().toString());
            mediaStreamSmall.addTrack(trackSmall);
            tracks.put(trackIdSmall, new TrackPrivate(trackSmall, videoSourceSmall, videoCaptureController));
            RTCManager.getInstance().localStreams.put(mediaStreamSmall.getId(), mediaStreamSmall);
        }

        Map initMap=new HashMap();
        if(audioTrack!=null) {
            initMap.put("audio",audioTrack.id());
        }
        initMap.put("video", videoTrackCamera.id());
        // Four values: main stream id, a map with the output video id and any audio id, the output
        // stream id, and the small stream id or "".
        successCallback.invoke(mediaStream.getId(),initMap,cameraMS.getId(),mediaStreamSmall!=null? mediaStreamSmall.getId():"");
    }

    /**
     * Mirrors getUT12Camera with the MT130 HDMI camera preview and output capturer types on the
     * main factory, including the separate small capturer and the optional multistream output.
     */
    private void getMT130HDMICamera(
            Map constraints,
            VCCallback successCallback,
            VCCallback errorCallback,
            MediaStream mediaStream){

        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;

        AudioTrack audioTrack=getUserAudio(constraints);
        VideoCaptureController videoCaptureController = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video"),
                "MT130_HDMI_IN_Camera_Preview",
                null,filePath);
        VideoCapturer mVideoCapturer = videoCaptureController.getVideoCapturer();

        videoSource
                = mFactory.createVideoSource(mVideoCapturer.isScreencast());
        videoSource.adaptOutputFormat(vcPrefs.getVideoWidthUp(),vcPrefs.getVideoHeightUP(),vcPrefs.getFpsUp());
        mVideoCapturer.initialize(null, context, videoSource.getCapturerObserver());
        videoCaptureController.startCapture(false);

        String trackId= UUID.randomUUID().toString();
        VideoTrack track = mFactory.createVideoTrack(trackId,videoSource);
        track.setEnabled(true);
        tracks.put(trackId, new TrackPrivate(track, videoSource, videoCaptureController));
        mediaStream.addTrack(track);
        RTCManager.getInstance().localStreams.put(mediaStream.getId(), mediaStream);

        //videoCaptureControllerSmall
        VideoSource videoSourceSmall = mFactory.createVideoSource(videoCaptureController.videoCapturerSmall.isScreencast());
        // Local variables again: the videoSourceSmall and videoSourceCamera fields are not updated
        // by this path.
        videoSourceSmall.adaptOutputFormat(vcPrefs.getVideoWidthSmall(),vcPrefs.getVideoHeightSmall(),vcPrefs.getFpsSmall());
        videoCaptureController.videoCapturerSmall.initialize(null, context, videoSourceSmall.getCapturerObserver());

        trackId= UUID.randomUUID().toString();
        track = mFactory.createVideoTrack(trackId,videoSourceSmall);
        track.setEnabled(true);
        tracks.put(trackId, new TrackPrivate(track, videoSourceSmall, videoCaptureController));
        MediaStream mediaStreamSmall = mFactory.createLocalMediaStream(UUID.randomUUID().toString());
        mediaStreamSmall.addTrack(track);
        RTCManager.getInstance().localStreams.put(mediaStreamSmall.getId(), mediaStreamSmall);


        VideoCaptureController videoCaptureControllerCamera = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video"),
                "MT130_HDMI_IN_Output",
                null,filePath);
        VideoCapturer mVideoCapturerCamera = videoCaptureControllerCamera.getVideoCapturer();

        VideoSource videoSourceCamera = mFactory.createVideoSource(
                mVideoCapturerCamera.isScreencast());

        mVideoCapturerCamera.initialize(null, context, videoSourceCamera.getCapturerObserver());
        videoCaptureControllerCamera.startCapture(false);

        trackId = UUID.randomUUID().toString();
        VideoTrack videoTrackCamera = mFactory.createVideoTrack(trackId,videoSourceCamera);
        videoTrackCamera.setEnabled(true);
        MediaStream cameraMS = mFactory.createLocalMediaStream(UUID.randomUUID().toString());
        cameraMS.addTrack(videoTrackCamera);
        if(audioTrack!=null) {
            cameraMS.addTrack(audioTrack);
        }
        tracks.put(trackId, new TrackPrivate(videoTrackCamera, videoSourceCamera, videoCaptureControllerCamera));
        RTCManager.getInstance().localStreams.put(cameraMS.getId(), cameraMS);

        MediaStream cameraMSMulti=null;
        if(vcPrefs.isMultistream()){
            VideoCaptureController videoCaptureControllerCameraMulti = new VideoCaptureController(
                    cameraEnumerator,
                    (Map) constraints.get("video"),
                    "MT130_HDMI_IN_Output",
                    null,filePath);
            VideoCapturer mVideoCapturerCameraMulti = videoCaptureControllerCameraMulti.getVideoCapturer();

            VideoSource videoSourceCameraMulti = mFactory.createVideoSource(
                    mVideoCapturerCameraMulti.isScreencast());

            videoSourceCameraMulti.adaptOutputFormat(vcPrefs.getVideoWidthSmall(), vcPrefs.getVideoHeightSmall(), vcPrefs.getFpsSmall());

            mVideoCapturerCameraMulti.initialize(null, context, videoSourceCameraMulti.getCapturerObserver());
            videoCaptureControllerCameraMulti.startCapture(false);

            String trackIdCameraMulti = UUID.randomUUID().toString();
            VideoTrack videoTrackCameraMulti = mFactory.createVideoTrack(trackIdCameraMulti,videoSourceCameraMulti);
            videoTrackCameraMulti.setEnabled(true);
            cameraMSMulti = mFactory.createLocalMediaStream(UUID.randomUUID().toString());
            cameraMSMulti.addTrack(videoTrackCameraMulti);
            tracks.put(trackIdCameraMulti, new TrackPrivate(videoTrackCameraMulti, videoSourceCameraMulti, videoCaptureControllerCameraMulti));
            RTCManager.getInstance().localStreams.put(cameraMSMulti.getId(), cameraMSMulti);
        }
        Map initMap=new HashMap();
        if(audioTrack!=null) {
            initMap.put("audio",audioTrack.id());
        }
        initMap.put("video", videoTrackCamera.id());
        // Same five values, in the same order, as getUT12Camera.
        successCallback.invoke(mediaStream.getId(),initMap,cameraMS.getId(),cameraMSMulti!=null? cameraMSMulti.getId():"",mediaStreamSmall.getId());
    }

    /**
     * Image-backed camera mode: builds a main track scaled to the upload preferences, stored in
     * videoSourceBig, and with multistream on a small track fed from the same image capturer.
     */
    private void getUserImageCamera(
            Map constraints,
            VCCallback successCallback,
            VCCallback errorCallback,
            MediaStream mediaStream) {
        Map callbackMap = new HashMap();
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;
        ArrayList<String> requestPermissions = new ArrayList<>();
        constraint2permission(constraints,requestPermissions);
        // Permissions are recomputed only to learn whether audio was requested. RECORD_AUDIO is
        // added exactly when audio is true or a Map, the same cases in which getUserAudio returns
        // a track, so the track is non-null here.
        if (requestPermissions.contains(Manifest.permission.RECORD_AUDIO)) {
            AudioTrack audioTrack = getUserAudio(constraints);
            mediaStream.addTrack(audioTrack);
            callbackMap.put("audio", audioTrack.id());
        }
        VideoCaptureController videoCaptureController = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video"),
                videoFrom,
                null,filePath);
        VideoCapturer imageBigCapturer = videoCaptureController.getVideoCapturer();
        videoSourceBig = mFactory.createVideoSource(imageBigCapturer.isScreencast());
        videoSourceBig.adaptOutputFormat(vcPrefs.getVideoWidthUp(), vcPrefs.getVideoHeightUP(), vcPrefs.getFpsUp());
        imageBigCapturer.initialize(null, context, videoSourceBig.getCapturerObserver());
        videoCaptureController.startCapture(false);

        String trackId = UUID.randomUUID().toString();
        VideoTrack track = mFactory.createVideoTrack(trackId, videoSourceBig);
        track.setEnabled(true);
        callbackMap.put("video", track.id());
        tracks.put(trackId, new TrackPrivate(track, videoSourceBig, videoCaptureController));
        mediaStream.addTrack(track);
        RTCManager.getInstance().localStreams.put(mediaStream.getId(), mediaStream);

        MediaStream mediaStreamSmall = null;
        if(vcPrefs.isMultistream()) {
            videoSourceSmall = mFactory.createVideoSource(imageBigCapturer.isScreencast());
            videoSourceSmall.adaptOutputFormat(vcPrefs.getVideoWidthSmall(), vcPrefs.getVideoHeightSmall(), vcPrefs.getFpsSmall());
            // The small source is attached to the main capturer, which must be an
            // ImageFileCapturer for this mode; both TrackPrivate entries share one controller.
            ImageFileCapturer imageFileCapturer = (ImageFileCapturer) imageBigCapturer;
            imageFileCapturer.addCaptureObserver(videoSourceSmall.getCapturerObserver());
            String trackIdSmall = UUID.randomUUID().toString();
            VideoTrack trackSmall = mFactory.createVideoTrack(trackIdSmall, videoSourceSmall);
            trackSmall.setEnabled(true);
            mediaStreamSmall = mFactory.createLocalMediaStream(UUID.randomUUID().toString());
            mediaStreamSmall.addTrack(trackSmall);
            tracks.put(trackIdSmall, new TrackPrivate(trackSmall, videoSourceSmall, videoCaptureController));
            RTCManager.getInstance().localStreams.put(mediaStreamSmall.getId(), mediaStreamSmall);
        }
        // The main stream id appears twice, in the first and third positions, so the caller
        // receives the same layout as getUserCamera.
        successCallback.invoke(mediaStream.getId(), callbackMap, mediaStream.getId(), mediaStreamSmall!=null?mediaStreamSmall.getId():"");
    }

    /**
     * Standard camera path. It creates the main track on a texture-backed capturer, then either a
     * separate big stream or a resize of the main source, and optionally a small stream, all fed
     * by the same capturer.
     */
    private void getUserCamera(
            Map constraints,
            VCCallback successCallback,
            VCCallback errorCallback,
            MediaStream mediaStream) {
        Map callbackMap = new HashMap();
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;

        VideoSource videoSource;
        VideoCapturer mVideoCapturer;
        VideoTrack track;
        String trackId;

        AudioTrack audioTrack = getUserAudio(constraints);
        if (audioTrack != null) {
            audioTrack.setEnabled(true);
            callbackMap.put("audio", audioTrack.id());
        }
        VideoCaptureController videoCaptureController = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video"),
                videoFrom,
                null,filePath);
        mVideoCapturer = videoCaptureController.getVideoCapturer();
        if (mVideoCapturer == null) {
            return;
        }
        videoSource = mFactory.createVideoSource(mVideoCapturer.isScreencast());
        SurfaceTextureHelper textureHelper = SurfaceTextureHelper.create("CaptureThread", EglUtils.getRootEglBaseContext());
        mVideoCapturer.initialize(textureHelper, context, videoSource.getCapturerObserver());
        // When the controller also exposes an imageFileCapturer, it is initialized with the same
        // helper and observer, so it can feed the main source as well; it is attached to the big
        // and small sources below too.
        if (videoCaptureController.imageFileCapturer != null) {
            videoCaptureController.imageFileCapturer.initialize(textureHelper, context, videoSource.getCapturerObserver());
        }
        videoCaptureController.startCapture(false);

        trackId = UUID.randomUUID().toString();
        track = mFactory.createVideoTrack(trackId, videoSource);
        track.setEnabled(true);
        callbackMap.put("video", track.id());
        tracks.put(trackId, new TrackPrivate(track, videoSource, videoCaptureController));
        mediaStream.addTrack(track);
        RTCManager.getInstance().localStreams.put(mediaStream.getId(), mediaStream);

        MediaStream mediaStreamBig = null;
        MediaStream mediaStreamSmall = null;
        // A separate big stream is built only when both capture dimensions are strictly larger
        // than the upload ones. With capture 1920x1080 and upload 1280x720, a second source scaled
        // to 1280x720 receives frames through addCaptureObserver, and the audio goes to the big
        // stream; with capture 1280x720 and equal upload, the main source itself is resized.
        if (vcPrefs.getVideoWidthCapture() > vcPrefs.getVideoWidthUp() && vcPrefs.getVideoHeightCapture() > vcPrefs.getVideoHeightUP()) {
            videoSourceBig = mFactory.createVideoSource(mVideoCapturer.isScreencast());
            videoSourceBig.adaptOutputFormat(vcPrefs.getVideoWidthUp(), vcPrefs.getVideoHeightUP(), vcPrefs.getFpsUp());
            ((CameraCapturer) mVideoCapturer).addCaptureObserver(videoSourceBig.getCapturerObserver());
            if (videoCaptureController.imageFileCapturer != null) {
                videoCaptureController.imageFileCapturer.addCaptureObserver(videoSourceBig.getCapturerObserver());
            }
            trackId = UUID.randomUUID().toString();
            track = mFactory.createVideoTrack(trackId, videoSourceBig);
            track.setEnabled(true);
            String mediaStreamBigId = UUID.randomUUID().toString();
            mediaStreamBig = mFactory.createLocalMediaStream(mediaStreamBigId);
            mediaStreamBig.addTrack(track);
            if (audioTrack != null) {
                mediaStreamBig.addTrack(audioTrack);
            }
            tracks.put(trackId, new TrackPrivate(track, videoSourceBig, videoCaptureController));
            RTCManager.getInstance().localStreams.put(mediaStreamBigId, mediaStreamBig);
        } else {
            // Without a separate big stream, the main source is resized, the big-source field
            // points to it, and the audio track joins the main stream.
            videoSource.adaptOutputFormat(vcPrefs.getVideoWidthUp(), vcPrefs.getVideoHeightUP(), vcPrefs.getFpsUp());
            videoSourceBig = videoSource;
            if (audioTrack != null) {
                mediaStream.addTrack(audioTrack);
            }
        }
        // The small source listens on the same capturer, which must be a CameraCapturer; its entry
        // in tracks shares the main controller, so disposing the small track stops the main
        // capture as well.
        if (vcPrefs.isMultistream()) {
            videoSourceSmall = mFactory.createVideoSource(mVideoCapturer.isScreencast());
            videoSourceSmall.adaptOutputFormat(vcPrefs.getVideoWidthSmall(), vcPrefs.getVideoHeightSmall(), vcPrefs.getFpsSmall());
            ((CameraCapturer) mVideoCapturer).addCaptureObserver(videoSourceSmall.getCapturerObserver());
            if (videoCaptureController.imageFileCapturer != null) {
                videoCaptureController.imageFileCapturer.addCaptureObserver(videoSourceSmall.getCapturerObserver());
            }
            String trackIdSmall = UUID.randomUUID().toString();
            VideoTrack trackSmall = mFactory.createVideoTrack(trackIdSmall, videoSourceSmall);
            trackSmall.setEnabled(true);
            mediaStreamSmall = mFactory.createLocalMediaStream(UUID.randomUUID().toString());
            mediaStreamSmall.addTrack(trackSmall);
            tracks.put(trackIdSmall, new TrackPrivate(trackSmall, videoSourceSmall, videoCaptureController));
            RTCManager.getInstance().localStreams.put(mediaStreamSmall.getId(), mediaStreamSmall);
        }
        // The third value is the big stream id, or the main stream id when no big stream was
        // built; the fourth is the small stream id or "".
        successCallback.invoke(mediaStream.getId(), callbackMap, mediaStreamBig != null ? mediaStreamBig.getId() : mediaStream.getId(), mediaStreamSmall != null ? mediaStreamSmall.getId() : "");

    }

    /**
     * Custom capture mode. Audio, when present, joins the caller's stream, and the video capturer
     * gets no SurfaceTextureHelper.
     */
    private void getCustomMedia(
            Map constraints,
            VCCallback successCallback,
            VCCallback errorCallback,
            MediaStream mediaStream) {
        Map callbackMap = new HashMap();
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;

        VideoSource videoSource;
        VideoCapturer mVideoCapturer;
        VideoTrack track;
        String trackId;

        AudioTrack audioTrack = getUserAudio(constraints);
        if (audioTrack != null) {
            audioTrack.setEnabled(true);
            mediaStream.addTrack(audioTrack);
            callbackMap.put("audio", audioTrack.id());
        }
        VideoCaptureController videoCaptureController = new VideoCaptureController(
                cameraEnumerator,
                (Map) constraints.get("video"),
                videoFrom,
                null,filePath);
        mVideoCapturer = videoCaptureController.getVideoCapturer();
        videoSource = mFactory.createVideoSource(mVideoCapturer.isScreencast());

        mVideoCapturer.initialize(null, context, videoSource.getCapturerObserver());
        videoCaptureController.startCapture(false);

        trackId = UUID.randomUUID().toString();
        track = mFactory.createVideoTrack(trackId, videoSource);
        track.setEnabled(true);
        callbackMap.put("video", track.id());
        tracks.put(trackId, new TrackPrivate(track, videoSource, videoCaptureController));
        mediaStream.addTrack(track);
        RTCManager.getInstance().localStreams.put(mediaStream.getId(), mediaStream);

        MediaStream mediaStreamSmall = null;
        if (vcPrefs.isMultistream()) {
            // The small source is attached to the main capturer, which must be a VCVideoCapturer
            // in this mode.
            videoSourceSmall = mFactory.createVideoSource(mVideoCapturer.isScreencast());
            videoSourceSmall.adaptOutputFormat(vcPrefs.getVideoWidthSmall(), vcPrefs.getVideoHeightSmall(), vcPrefs.getFpsSmall());
            ((VCVideoCapturer) mVideoCapturer).addCaptureObserver(videoSourceSmall.getCapturerObserver());
            if (videoCaptureController.imageFileCapturer != null) {
                videoCaptureController.imageFileCapturer.addCaptureObserver(videoSourceSmall.getCapturerObserver());
            }
            String trackIdSmall = UUID.randomUUID().toString();
            VideoTrack trackSmall = mFactory.createVideoTrack(trackIdSmall, videoSourceSmall);
            trackSmall.setEnabled(true);
            mediaStreamSmall = mFactory.createLocalMediaStream(UUID.randomUUID().toString());
            mediaStreamSmall.addTrack(trackSmall);
            tracks.put(trackIdSmall, new TrackPrivate(trackSmall, videoSourceSmall, videoCaptureController));
            RTCManager.getInstance().localStreams.put(mediaStreamSmall.getId(), mediaStreamSmall);
        }
        // Three values: stream id, a map with the video id and any audio id, and the small stream
        // id or "".
        successCallback.invoke(mediaStream.getId(), callbackMap,  mediaStreamSmall != null ? mediaStreamSmall.getId() : "");
    }

    /**
     * Creates the SIP presentation source and track without any capturer; frames arrive only after
     * startSipPresentationCapture attaches one to videoSourceSIP. Both TrackPrivate entries have
     * null controllers, so disposeTrack releases the sources and tracks but not the SIP
     * controllers.
     */
    private void getSipPresentation(
            Map constraints,
            VCCallback successCallback,
            VCCallback errorCallback,
            MediaStream mediaStream) {
        // Stored for startSipPresentationCapture, which builds its controllers from the "video"
        // entry of this map.
        MediaConstraints = constraints;
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;

        videoSourceSIP = mFactory.createVideoSource(true);
        videoSourceSIP.adaptOutputFormat(vcPrefs.getVideoPresentationWidthUp(),
                vcPrefs.getVideoPresentationHeightUp(), vcPrefs.getFpsPresentationUp());
        String trackId= UUID.randomUUID().toString();
        VideoTrack track = mFactory.createVideoTrack(trackId, videoSourceSIP);
        track.setEnabled(true);
        tracks.put(trackId, new TrackPrivate(track, videoSourceSIP, null));
        mediaStream.addTrack(track);
        String presentationStreamId = mediaStream.getId();
        RTCManager.getInstance().localStreams.put(presentationStreamId, mediaStream);

        String presentationPreviewStreamId = null;
        // A preview source is created only for the three models whose HDMI-in branch in
        // startSipPresentationCapture uses it; that branch exits for any other model, so
        // videoSourceSIPPreview is non-null whenever it is read.
        if (Build.MODEL.equals("COC-T10")||Build.MODEL.equals("MT130")||Build.MODEL.equals("w400")) {
            MediaStream mediaStreamPreview = mFactory.createLocalMediaStream(UUID.randomUUID().toString());
            videoSourceSIPPreview = mFactory.createVideoSource(true);
            String trackIdPreview = UUID.randomUUID().toString();
            VideoTrack trackPreview = mFactory.createVideoTrack(trackIdPreview, videoSourceSIPPreview);
            trackPreview.setEnabled(true);
            tracks.put(trackIdPreview, new TrackPrivate(trackPreview, videoSourceSIPPreview, null));
            mediaStreamPreview.addTrack(trackPreview);
            presentationPreviewStreamId = mediaStreamPreview.getId();
            RTCManager.getInstance().localStreams.put(presentationPreviewStreamId, mediaStreamPreview);
        }
        // The preview stream id is null on models that get no preview stream.
        successCallback.invoke(presentationStreamId, presentationPreviewStreamId);
    }

    /**
     * Wraps PermissionUtils so the caller gets exactly one outcome: success with the granted list,
     * or error with the denied list.
     */
    private void requestPermissions(
            final ArrayList<String> permissions,
            final VCCallback successCallback,
            final VCCallback errorCallback) {
        PermissionUtils.Callback callback
                = new PermissionUtils.Callback() {
            /**
             * Whether this <code>Callback</code> has already been invoked;
             * later invocations are ignored.
             */
            private boolean invoked;

            @Override
            public void invoke(String[] permissions1, int[] grantResults) {
                // Ignores repeated deliveries, so the success or error callback runs at most once
                // per request.
                if (invoked) {
                    Log.w(TAG, "GetUserMediaImpl.PermissionUtils.Callback invoked more than once!");
                    return;
                }
                invoked = true;

                List grantedPermissions = new ArrayList<>();
                List deniedsPermissions = new ArrayList<>();
                // Splits the results by position. Example: permissions1 [RECORD_AUDIO, CAMERA]
                // with results [GRANTED, DENIED] gives granted [RECORD_AUDIO] and denied [CAMERA].
                for (int i = 0; i < permissions1.length; ++i) {
                    String permission = permissions1[i];
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        grantedPermissions.add(permission);
                    }else{
                        deniedsPermissions.add(permission);
                    }
                }

                // Succeed only if every requested permission has been granted.
                boolean goodToGo = true;
                // The check is against the original request list, not the returned one. In the
                // example above CAMERA is missing from the granted list, so the error callback
                // gets [CAMERA]; an empty request list passes this loop once the callback runs.
                for(String per:permissions){
                    if(!grantedPermissions.contains(per)){
                        goodToGo = false;
                        break;
                    }
                }

                if (goodToGo) {
                    VCCallback callback
                            = successCallback;
                    callback.invoke(grantedPermissions);
                    return;
                }

                errorCallback.invoke(deniedsPermissions);
            }
        };

        // Uses the activity set through setActivity, not the construction context.
        Context context = this.activity;
        String[] permissions1 = permissions.toArray(new String[permissions.size()]);

        PermissionUtils.requestPermissions(context, permissions1, callback);
    }

    /**
     * This and the following track-id methods share one pattern: an unknown id, or a track without
     * a capture controller (audio and SIP tracks), is silently ignored.
     */
    void setVirtualBackGroundEnable(String id,boolean enable){
        TrackPrivate track = tracks.get(id);
        if (track != null&&track.videoCaptureController!=null) {
            track.videoCaptureController.setVirtualBackGroundEnable(enable);
        }
    }

    void reloadVirtualBackGround(String id){
        TrackPrivate track = tracks.get(id);
        if (track != null&&track.videoCaptureController!=null) {
            track.videoCaptureController.reloadVirtualBackGround();
        }
    }

    void switchCamera(String id) {
        TrackPrivate track = tracks.get(id);
        if (track != null&&track.videoCaptureController!=null) {
            track.videoCaptureController.switchCamera();
        }
    }

    void switchCamera(String id,String cameraId) {
        TrackPrivate track = tracks.get(id);
        if (track != null&&track.videoCaptureController!=null) {
            track.videoCaptureController.switchCamera(cameraId);
        }
    }
    void switchCapture(String id,boolean isOpen) {
        TrackPrivate track = tracks.get(id);
        if (track != null&&track.videoCaptureController!=null) {
            track.videoCaptureController.switchCapture(isOpen);
        }
    }

    /**
     * When RTCManager has a provider, the controller's fake capture is started or stopped and
     * isAllMute is not used; otherwise real capture is started or stopped with isAllMute passed
     * through. The track's own enabled flag is not changed here.
     */
    void mediaStreamTrackSetEnabled(String id, boolean enabled, boolean isAllMute) {
        TrackPrivate track = tracks.get(id);
        if (track != null&&track.videoCaptureController!=null) {
            if(RTCManager.getInstance().provider!=null){
                if (enabled) {
                    track.videoCaptureController.startFakeCapture();
                } else {
                    track.videoCaptureController.stopFakeCapture();
                }
            }else {
                if (enabled) {
                    track.videoCaptureController.startCapture(isAllMute);
                } else {
                    track.videoCaptureController.stopCapture(isAllMute);
                }
            }
        }
    }

    /**
     * Forwards the new image and the scaling flag to the controller.
     */
    void mediaStreamTrackUpdateImage(String id, Bitmap bitmap,boolean isScale) {
        TrackPrivate track = tracks.get(id);
        if (track != null&&track.videoCaptureController!=null) {
            track.videoCaptureController.updateImageCapture(bitmap,isScale);
        }
    }

    /**
     * Replaces any running SIP capture with a capturer of the given type, feeding the sources made
     * by getSipPresentation. For the "image" type, objects[0] must be a Bitmap.
     */
    void startSipPresentationCapture(final String type,Object... objects) {
        Log.d(TAG, "startSipPresentationCapture type:" + type);
        // Stopping first means a new call never leaves two controllers feeding videoSourceSIP; for
        // the "screen" type the old capture is gone before consent is even asked.
        stopSipPresentationCapture();
        switch (type) {
            case "image":
                // Each branch sets the encoder selection before capture starts; only the "cast"
                // type selects the second encoder.
                RTCManager.getInstance().switchVideoEncoderFactory.useSecond(false);
                sipVideoCaptureController = new VideoCaptureController(
                        cameraEnumerator,
                        (Map) MediaConstraints.get("video"),
                        type,
                        (Bitmap)objects[0],filePath);
                VideoCapturer vc = sipVideoCaptureController.getVideoCapturer();
                // videoSourceSIP and MediaConstraints both come from getSipPresentation, which
                // must have run before this point.
                vc.initialize(null, context, videoSourceSIP.getCapturerObserver());
                sipVideoCaptureController.startCapture(false);
                break;
            case "cameraPresentation":
                RTCManager.getInstance().switchVideoEncoderFactory.useSecond(false);
                sipVideoCaptureController = new VideoCaptureController(
                        cameraEnumerator,
                        (Map) MediaConstraints.get("video"),
                        type,
                        null,filePath);
                SurfaceTextureHelper textureHelper = SurfaceTextureHelper.create("CaptureThread", EglUtils.getRootEglBaseContext());
                sipVideoCaptureController.getVideoCapturer().initialize(textureHelper, context, videoSourceSIP.getCapturerObserver());
                sipVideoCaptureController.startCapture(false);
                break;
            case "cast":
                RTCManager.getInstance().switchVideoEncoderFactory.useSecond(true);
                sipVideoCaptureController = new VideoCaptureController(
                        cameraEnumerator,
                        (Map) MediaConstraints.get("video"),
                        type,
                        null,filePath);
                VideoCapturer mVideoCapturer = sipVideoCaptureController.getVideoCapturer();
                mVideoCapturer.initialize(null, context, videoSourceSIP.getCapturerObserver());
                sipVideoCaptureController.startCapture(false);
                break;
            case "screen":
                RTCManager.getInstance().switchVideoEncoderFactory.useSecond(false);
                // The controller is built only after consent arrives on the main looper; until
                // then, and after a refusal, sipVideoCaptureController stays null.
                PermissionUtils.requestScreenPermission(activity, new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        if (resultCode == Activity.RESULT_OK) {
                            sipVideoCaptureController = new VideoCaptureController(
                                    cameraEnumerator,
                                    (Map) MediaConstraints.get("video"),
                                    type,
                                    null,filePath);
                            SurfaceTextureHelper textureHelper = SurfaceTextureHelper.create("CaptureThread", EglUtils.getRootEglBaseContext());
                            VideoCapturer vc = sipVideoCaptureController.getVideoCapturer();
                            vc.initialize(textureHelper, context, videoSourceSIP.getCapturerObserver());
                            sipVideoCaptureController.startCapture(false);
                        }
                    }
                });
                break;
            // Picks the output and preview capturer types by exact model match; any other model
            // leaves the switch after the stop above, so no capture runs.
            case "hdmiin":
                String capturerType;
                String capturerTypePreview;
                if (Build.MODEL.equals("COC-T10")) {
                    capturerType = "UT12_HDMI_IN_Output";
                    capturerTypePreview = "UT12_HDMI_IN_Preview";
                }else if (Build.MODEL.equals("MT130")) {
                    capturerType = "MT130_HDMI_IN_Output";
                    capturerTypePreview = "MT130_HDMI_IN_Preview";
                }else if(Build.MODEL.equals("w400")){
                    capturerType = "NST_HDMI_IN_Output";
                    capturerTypePreview = "NST_HDMI_IN_Preview";
                }else {
                    break;
                }
                RTCManager.getInstance().switchVideoEncoderFactory.useSecond(false);
                sipVideoCaptureController = new VideoCaptureController(
                        cameraEnumerator,
                        (Map) MediaConstraints.get("video"),
                        capturerType,
                        null,filePath);
                sipVideoCaptureController.getVideoCapturer().initialize(null, context, videoSourceSIP.getCapturerObserver());
                sipVideoCaptureController.startCapture(false);

                sipPreviewVideoCaptureController = new VideoCaptureController(
                        cameraEnumerator,
                        (Map) MediaConstraints.get("video"),
                        capturerTypePreview,
                        null,filePath);
                // The preview capturer feeds videoSourceSIPPreview, which getSipPresentation
                // created for these same three models.
                sipPreviewVideoCaptureController.getVideoCapturer().initialize(null, context, videoSourceSIPPreview.getCapturerObserver());
                sipPreviewVideoCaptureController.startCapture(false);
                break;
        }
    }

    /**
     * Fields are cleared even when stopCapture returns false; in that case dispose is skipped for
     * that controller.
     */
    void stopSipPresentationCapture() {
        Log.d(TAG, "stopSipPresentationCapture");
        if (sipVideoCaptureController != null) {
            if (sipVideoCaptureController.stopCapture(false)) {
                sipVideoCaptureController.dispose();
            }
            sipVideoCaptureController = null;
        }
        if (sipPreviewVideoCaptureController != null) {
            if (sipPreviewVideoCaptureController.stopCapture(false)) {
                sipPreviewVideoCaptureController.dispose();
            }
            sipPreviewVideoCaptureController = null;
        }
    }

    /**
     * The entry is removed before disposal, so a second call with the same id finds nothing and
     * does nothing.
     */
    void disposeTrack(String id) {
        TrackPrivate track = tracks.remove(id);
        if (track != null)
            track.dispose();
    }

    /**
     * Bundles a track with its source and optional controller so they are released together.
     * Several entries can share one controller, for example the small and big tracks of a camera
     * capture.
     */
    private static class TrackPrivate {
        public final MediaStreamTrack track;
        public final MediaSource mediaSource;
        public final VideoCaptureController videoCaptureController;
        private boolean disposed;

        public TrackPrivate(MediaStreamTrack track, MediaSource mediaSource, VideoCaptureController videoCaptureController) {
            this.track = track;
            this.mediaSource = mediaSource;
            this.videoCaptureController = videoCaptureController;
            this.disposed = false;
        }

        /**
         * Idempotent through the disposed flag. The order is controller stop, controller dispose
         * (only when stopCapture returns true), then source, then track.
         */
        public void dispose() {
            if (!disposed) {
                if (videoCaptureController != null) {
                    if(videoCaptureController.stopCapture(false)){
                        videoCaptureController.dispose();
                    }
                }
                // The source is released before the track that uses it.
                mediaSource.dispose();
                track.dispose();
                disposed = true;
            }
        }
    }
}
