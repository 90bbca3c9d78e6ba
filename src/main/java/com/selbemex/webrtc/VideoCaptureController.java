/*
 * Builds one VideoCapturer from the capture source in the constructor, then drives up to three
 * capturers: the main one, the device's second stream and the muted-camera picture. Boolean flags
 * record which of them run, so repeated start and stop calls do nothing. startCapture and
 * stopCapture swap between the main capturer and the picture. startFakeCapture and stopFakeCapture
 * touch only the main capturer, switchCapture toggles the second stream, and dispose stops and
 * releases all three. Capture size and rate are read once from the constraints, and every start
 * reuses them.
 */
package com.selbemex.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.text.TextUtils;
import android.util.Log;

import com.selbemex.SELBEMEXPreferences;
import com.selbemex.faceunity.FaceUnityUtil;

import java.io.File;
import java.util.Map;

import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.FakeCapturer;
import org.webrtc.FileVideoCapturer;
import org.webrtc.HDZ3H264Capturer;
import org.webrtc.ImageFileCapturer;
import org.webrtc.RawH264Capturer;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.UT12H264Capturer;
import org.webrtc.VideoCapturer;

/**
 * Owns the capturer behind one local video track, chosen by the capture source ("camera",
 * "imageCamera", "image", "screen", "videoFile", "cameraPresentation", "custom", "cast", "rawH264",
 * and the terminal devices' preview and output sources), and starts, stops and switches it.
 *
 * A camera track also holds an image capturer on the "closed video" picture: while the camera is
 * muted without stopping all capture, that picture is sent instead.
 */
class VideoCaptureController {
    /**
     * Shares the manager's log tag.
     */
    private static final String TAG = RTCManager.TAG;

    /**
     * Defaults used when the constraints give no positive number: 1280x720 at 30 fps.
     */
    private static final int DEFAULT_WIDTH = 1280;
    private static final int DEFAULT_HEIGHT = 720;
    private static final int DEFAULT_FPS = 30;

    private final CameraEnumerator cameraEnumerator;
    /**
     * Never null; a null source becomes "camera".
     */
    private final String videoFrom;
    private final int width;
    private final int height;
    private final int fps;

    /**
     * Null when creation threw or no camera was found; the methods that use it check for null
     * first.
     */
    private VideoCapturer videoCapturer;
    /**
     * The device's second (small) stream, for the terminal previews that have one.
     */
    VideoCapturer videoCapturerSmall;
    /**
     * The picture sent while the camera is muted; null when there is no picture file.
     */
    ImageFileCapturer imageFileCapturer;

    /**
     * Running state of the main capturer, the picture and the second stream; each start and stop
     * checks these first, so no capturer is started or stopped twice.
     */
    private boolean capturing;
    private boolean imageCapturing;
    private boolean smallCapturing;

    VideoCaptureController(CameraEnumerator cameraEnumerator, Map constraints, String videoFrom,
                           Bitmap bitmap, String filePath) {
        this.cameraEnumerator = cameraEnumerator;
        this.videoFrom = videoFrom == null ? "camera" : videoFrom;
        // Size and rate come from the "mandatory" map; missing constraints or a missing map give
        // the defaults.
        Map mandatory = constraints == null ? null : (Map) constraints.get("mandatory");
        width = intOf(mandatory, "width", DEFAULT_WIDTH);
        height = intOf(mandatory, "height", DEFAULT_HEIGHT);
        fps = intOf(mandatory, "fps", DEFAULT_FPS);
        // videoFrom must already be set, because createCapturer switches on it; this only creates
        // the capturer, and nothing captures until a start call.
        videoCapturer = createCapturer(constraints, bitmap, filePath);
    }

    private static int intOf(Map map, String key, int fallback) {
        if (map != null && map.get(key) instanceof Number) {
            int value = ((Number) map.get(key)).intValue();
            // Any Number is truncated, so 1920.7 gives 1920; 0, a negative value or a non-number
            // gives the fallback.
            return value > 0 ? value : fallback;
        }
        return fallback;
    }

    VideoCapturer getVideoCapturer() {
        return videoCapturer;
    }

    private VideoCapturer createCapturer(Map constraints, Bitmap bitmap, String filePath) {
        RTCManager manager = RTCManager.getInstance();
        EglBase.Context root = EglUtils.getRootEglBaseContext();
        try {
            // "camera" and any unlisted source get a camera and a picture; "cameraPresentation"
            // gets no picture, so muting it cannot fall back to one.
            switch (videoFrom) {
                case "camera":
                    imageFileCapturer = createImageCapturer(filePath);
                    return createCameraCapturer(constraints);
                case "cameraPresentation":
                    return createCameraCapturer(constraints);
                case "imageCamera":
                    return createImageCapturer(filePath);
                case "image":
                    return bitmap != null ? new ImageFileCapturer(bitmap) : createImageCapturer(filePath);
                case "screen":
                    // Uses the consent PermissionUtils last stored, so requestScreenPermission has
                    // to finish with RESULT_OK before a screen track is created.
                    return new ScreenCapturerAndroid(PermissionUtils.getMediaProjectionPermissionResultData(),
                            new MediaProjection.Callback() {
                                @Override
                                public void onStop() {
                                    // The user's stop is only logged; the capturing flag is not
                                    // changed here.
                                    Log.i(TAG, "screen capture stopped by the user");
                                }
                            });
                case "videoFile":
                    return new FileVideoCapturer(filePath);
                case "custom":
                    // Returns the manager's capturer rather than a new one, so dispose here also
                    // disposes that object.
                    return manager.vcVideoCapturer;
                case "rawH264":
                    return new RawH264Capturer(root, manager.getQueue());
                case "UT12CameraPreview":
                    // Stream 1 of the same provider becomes the second stream, while stream 0 is
                    // the main capturer.
                    videoCapturerSmall = new UT12H264Capturer(root, manager.provider, (byte) 1);
                    return new UT12H264Capturer(root, manager.provider, (byte) 0);
                case "VHDCameraPreview":
                    return new UT12H264Capturer(root, manager.provider, (byte) 0);
                case "UT12_HDMI_IN_Preview":
                    return new UT12H264Capturer(root, manager.providerUT12, (byte) 0);
                case "MT130_HDMI_IN_Preview":
                    return new UT12H264Capturer(root, manager.providerMT130, (byte) 0, true);
                case "MT130_HDMI_IN_Camera_Preview":
                    videoCapturerSmall = new UT12H264Capturer(root, manager.provider, (byte) 1, true);
                    return new UT12H264Capturer(root, manager.provider, (byte) 0, true);
                case "NST_HDMI_IN_Preview":
                    return new UT12H264Capturer(root, manager.providerNST, (byte) 0);
                case "HDZ3_HDMI_IN":
                    // Here stream 1 is the main capturer, and there is no second stream.
                    return new HDZ3H264Capturer(root, manager.provider, (byte) 1);
                case "cast":
                case "UT12CameraOutput":
                case "UT12_HDMI_IN_Output":
                case "MT130_HDMI_IN_Output":
                case "NST_HDMI_IN_Output":
                case "HDZ3CameraOutput":
                case "VHDCameraOutput":
                    // The device's encoder produces the stream itself; the track only needs frames
                    // to drive it.
                    return new FakeCapturer();
                default:
                    imageFileCapturer = createImageCapturer(filePath);
                    return createCameraCapturer(constraints);
            }
        } catch (Exception e) {
            Log.e(TAG, "create capturer for " + videoFrom + " failed: " + e.getMessage());
            return null;
        }
    }

    private ImageFileCapturer createImageCapturer(String filePath) {
        // A missing file means no picture, so a muted camera simply stops sending instead of
        // showing the picture.
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            return null;
        }
        try {
            return new ImageFileCapturer(filePath);
        } catch (Exception e) {
            Log.w(TAG, "image capturer for " + filePath + " failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * The camera named by sourceId, else the first one facing as facingMode asks ("user" front,
     * "environment" back), else the first camera.
     */
    private VideoCapturer createCameraCapturer(Map constraints) {
        String[] deviceNames = cameraEnumerator.getDeviceNames();
        if (deviceNames == null || deviceNames.length == 0) {
            return null;
        }
        String chosen = null;
        Object sourceId = constraints == null ? null : constraints.get("sourceId");
        if (sourceId != null) {
            for (String name : deviceNames) {
                // sourceId is compared through toString, so a numeric id such as 1 matches a
                // camera named "1".
                if (name.equals(sourceId.toString())) {
                    chosen = name;
                    break;
                }
            }
        }
        if (chosen == null) {
            Object facingMode = constraints == null ? null : constraints.get("facingMode");
            // Any facingMode other than "environment", including none, asks for a front camera.
            boolean front = !"environment".equals(facingMode);
            for (String name : deviceNames) {
                if (cameraEnumerator.isFrontFacing(name) == front) {
                    chosen = name;
                    break;
                }
            }
        }
        if (chosen == null) {
            // Example: with only a back camera and no facingMode, the front-facing search finds
            // nothing and deviceNames[0] is used.
            chosen = deviceNames[0];
        }
        Log.i(TAG, "camera capturer on " + chosen);
        return cameraEnumerator.createCapturer(chosen, null);
    }

    /**
     * Starts the capturer and the device's second stream (and stops the muted-camera picture).
     * isAllMute is not needed to start.
     */
    void startCapture(boolean isAllMute) {
        // The picture is stopped first so that the picture and the camera never feed the track
        // together.
        if (imageCapturing) {
            stop(imageFileCapturer);
            imageCapturing = false;
        }
        if (videoCapturer != null && !capturing) {
            videoCapturer.startCapture(width, height, fps);
            capturing = true;
        }
        if (videoCapturerSmall != null && !smallCapturing) {
            videoCapturerSmall.startCapture(width, height, fps);
            smallCapturing = true;
        }
    }

    /**
     * Stops the capturer. A camera that has a picture switches to the picture, unless isAllMute
     * asks for all capture to stop. Returns whether the capturer was stopped.
     */
    boolean stopCapture(boolean isAllMute) {
        // Stays true when nothing was running; it is false only if stopping the main capturer was
        // interrupted.
        boolean stopped = true;
        if (videoCapturer != null && capturing) {
            stopped = stop(videoCapturer);
            capturing = false;
        }
        if (videoCapturerSmall != null && smallCapturing) {
            // The second stream's stop result is not reported.
            stop(videoCapturerSmall);
            smallCapturing = false;
        }
        // Example: a camera with a picture on stopCapture(false) stops the camera and starts the
        // picture at the same size and rate; stopCapture(true) stops the picture too, so nothing
        // is sent.
        if (imageFileCapturer != null) {
            if (isAllMute) {
                if (imageCapturing) {
                    stop(imageFileCapturer);
                    imageCapturing = false;
                }
            } else if (!imageCapturing) {
                imageFileCapturer.startCapture(width, height, fps);
                imageCapturing = true;
            }
        }
        return stopped;
    }

    /**
     * Resumes frames for a device-encoded track (no picture fallback).
     */
    void startFakeCapture() {
        // No picture handling here: the device-encoded sources never create a picture.
        if (videoCapturer != null && !capturing) {
            videoCapturer.startCapture(width, height, fps);
            capturing = true;
        }
    }

    void stopFakeCapture() {
        if (videoCapturer != null && capturing) {
            stop(videoCapturer);
            capturing = false;
        }
    }

    /**
     * Opens or closes the device's second stream (or the capturer itself where there is none).
     */
    void switchCapture(boolean isOpen) {
        // With a second stream, only that stream is toggled and the main capturer keeps running;
        // otherwise the main capturer itself is toggled.
        VideoCapturer target = videoCapturerSmall != null ? videoCapturerSmall : videoCapturer;
        if (target == null) {
            return;
        }
        boolean running = target == videoCapturerSmall ? smallCapturing : capturing;
        if (isOpen && !running) {
            target.startCapture(width, height, fps);
        } else if (!isOpen && running) {
            stop(target);
        }
        // The flag follows isOpen, so later startCapture and stopCapture calls see the requested
        // state.
        if (target == videoCapturerSmall) {
            smallCapturing = isOpen;
        } else {
            capturing = isOpen;
        }
    }

    void switchCamera() {
        if (videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) videoCapturer).switchCamera(null);
        }
    }

    void switchCamera(String cameraName) {
        if (videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) videoCapturer).switchCamera(null, cameraName);
        }
    }

    /**
     * Replaces the picture this track sends (the image source or the muted-camera picture),
     * scaled to the capture size when isScale is set.
     */
    void updateImageCapture(Bitmap bitmap, boolean isScale) {
        if (bitmap == null) {
            return;
        }
        // Image sources update the main capturer and camera sources update the muted picture; any
        // other source returns with nothing changed.
        ImageFileCapturer target = videoCapturer instanceof ImageFileCapturer
                ? (ImageFileCapturer) videoCapturer : imageFileCapturer;
        if (target == null) {
            return;
        }
        // createScaledBitmap stretches the image to exactly width x height, which is 1280x720 by
        // default, without keeping the aspect ratio.
        Bitmap image = isScale ? Bitmap.createScaledBitmap(bitmap, width, height, true) : bitmap;
        try {
            target.setNewBitmap(image);
        } catch (Exception e) {
            Log.w(TAG, "update image failed: " + e.getMessage());
        }
    }

    void setVirtualBackGroundEnable(boolean enable) {
        // A static flag, so it applies to all tracks, not just this one.
        FaceUnityUtil.isOpenVirtualBackground = enable;
    }

    /**
     * Takes the background picture the settings name now.
     */
    void reloadVirtualBackGround() {
        // Without a context, the current background stays as it is.
        Context context = RTCManager.getInstance().getContext();
        if (context != null) {
            FaceUnityUtil.vbg_image = new SELBEMEXPreferences(context).getVirtualBackgroundImage();
        }
    }

    void dispose() {
        if (videoCapturer != null) {
            if (capturing) {
                stop(videoCapturer);
            }
            videoCapturer.dispose();
            // Fields are cleared, so a second dispose finds nothing to release and does nothing.
            videoCapturer = null;
        }
        if (videoCapturerSmall != null) {
            stop(videoCapturerSmall);
            videoCapturerSmall.dispose();
            videoCapturerSmall = null;
        }
        if (imageFileCapturer != null) {
            stop(imageFileCapturer);
            imageFileCapturer.dispose();
            imageFileCapturer = null;
        }
        capturing = false;
        imageCapturing = false;
        smallCapturing = false;
    }

    /**
     * Returns false only when interrupted; it sets the interrupt flag again so that callers can
     * still see it, while other exceptions propagate.
     */
    private static boolean stop(VideoCapturer capturer) {
        try {
            capturer.stopCapture();
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
