// Stand-in for org.webrtc.CameraVideoCapturer of the custom WebRTC build: the stock camera capturer interface,
// plus the build's addCaptureObserver (one camera feeding more than one video source, e.g. a big and a small
// stream).
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {

    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraDisconnected();

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);

    void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName);

    /**
     * Another observer that gets what the capturer captures, beside the one it was initialised with.
     */
    void addCaptureObserver(CapturerObserver observer);
}
