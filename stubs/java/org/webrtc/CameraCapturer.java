// Stand-in for org.webrtc.CameraCapturer of the custom WebRTC build (public there, with extra capture observers
// and a frame listener type), as a device without a camera pipeline: the native engine and an EGL texture
// helper, which the stock camera sessions need, are missing here. A capturer checks its camera among the
// enumerator's devices, reports opening and the start (or a camera error) to its events handler and observers,
// switches between the enumerator's cameras and reports stops, but delivers no frames. Camera1Capturer and
// Camera2Capturer of the served library extend it; createCameraSession is never asked for.
package org.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Unlike the library's capturer, which opens a camera session on the SurfaceTextureHelper's
 * thread, this stub posts start, stop and switches to a HandlerThread of its own, and starting
 * counts as success whenever the camera name is among the enumerator's devices, with no session
 * and no frames.
 */
public abstract class CameraCapturer implements CameraVideoCapturer {

    /**
     * A listener of the frames a camera captures.
     */
    public interface VideoFrameLisener {
    }

    private final CameraEnumerator cameraEnumerator;
    private final CameraEventsHandler eventsHandler;
    private final List<CapturerObserver> observers = new ArrayList<>();
    private volatile String cameraName;
    private Handler cameraThreadHandler;
    private boolean capturing;

    public CameraCapturer(String cameraName, CameraEventsHandler eventsHandler, CameraEnumerator cameraEnumerator) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
        this.cameraEnumerator = cameraEnumerator;
        if (!Arrays.asList(cameraEnumerator.getDeviceNames()).contains(cameraName)) {
            throw new IllegalArgumentException("Camera name " + cameraName + " does not match any known camera device.");
        }
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
        // The SurfaceTextureHelper is ignored here, unlike the library, whose capturer uses the
        // helper's handler as its camera thread.
        HandlerThread thread = new HandlerThread("CameraThread");
        thread.start();
        cameraThreadHandler = new Handler(thread.getLooper());
        synchronized (observers) {
            observers.add(capturerObserver);
        }
    }

    @Override
    public void addCaptureObserver(CapturerObserver observer) {
        synchronized (observers) {
            observers.add(observer);
        }
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        cameraThreadHandler.post(() -> {
            if (capturing) {
                return;
            }
            if (eventsHandler != null) {
                eventsHandler.onCameraOpening(cameraName);
            }
            boolean present = Arrays.asList(cameraEnumerator.getDeviceNames()).contains(cameraName);
            capturing = present;
            for (CapturerObserver observer : observers()) {
                observer.onCapturerStarted(present);
            }
            if (!present && eventsHandler != null) {
                eventsHandler.onCameraError("Camera " + cameraName + " is not available.");
            }
        });
    }

    @Override
    public void stopCapture() {
        if (cameraThreadHandler == null) {
            return;
        }
        cameraThreadHandler.post(() -> {
            if (!capturing) {
                return;
            }
            capturing = false;
            for (CapturerObserver observer : observers()) {
                observer.onCapturerStopped();
            }
            if (eventsHandler != null) {
                eventsHandler.onCameraClosed();
            }
        });
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        stopCapture();
        startCapture(width, height, framerate);
    }

    @Override
    public void dispose() {
        stopCapture();
        // Quits the thread this stub started once the posted stop has run; the library's dispose
        // only stops capture, since its thread belongs to the helper.
        if (cameraThreadHandler != null) {
            cameraThreadHandler.post(() -> cameraThreadHandler.getLooper().quitSafely());
        }
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = cameraEnumerator.getDeviceNames();
        if (names.length < 2) {
            if (switchEventsHandler != null) {
                switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            }
            return;
        }
        int index = Arrays.asList(names).indexOf(cameraName);
        switchCamera(switchEventsHandler, names[(index + 1) % names.length]);
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
        cameraThreadHandler.post(() -> {
            if (!Arrays.asList(cameraEnumerator.getDeviceNames()).contains(cameraName)) {
                if (switchEventsHandler != null) {
                    switchEventsHandler.onCameraSwitchError("Attempted to switch to unknown camera device " + cameraName);
                }
                return;
            }
            this.cameraName = cameraName;
            if (switchEventsHandler != null) {
                switchEventsHandler.onCameraSwitchDone(cameraEnumerator.isFrontFacing(cameraName));
            }
        });
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    protected String getCameraName() {
        return cameraName;
    }

    protected abstract void createCameraSession(CameraSession.CreateSessionCallback createSessionCallback,
                                                CameraSession.Events events, Context applicationContext,
                                                SurfaceTextureHelper surfaceTextureHelper, String cameraName,
                                                int width, int height, int framerate);

    private List<CapturerObserver> observers() {
        synchronized (observers) {
            return new ArrayList<>(observers);
        }
    }
}
