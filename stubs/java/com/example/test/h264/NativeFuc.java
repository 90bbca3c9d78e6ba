// Stand-in for the native H.264 camera library com.example.test.h264.NativeFuc (HDZ3 camera JNI, not served). No
// such camera is attached here: opening it fails, and the other calls have nothing to act on.
package com.example.test.h264;

import java.nio.ByteBuffer;

public final class NativeFuc {

    /**
     * Result of every call that needs the camera.
     */
    private static final int NO_DEVICE = -1;

    private NativeFuc() {
    }

    /**
     * @throws IllegalStateException always: there is no HDZ3 camera
     */
    public static int open(int cameraId) {
        throw new IllegalStateException("no H.264 camera " + cameraId);
    }

    public static int init(int framerate, int bitrate, int width, int height) {
        return NO_DEVICE;
    }

    public static int start(int framerate) {
        return NO_DEVICE;
    }

    public static int stop() {
        return NO_DEVICE;
    }

    public static int setBitRate(int bitrate) {
        return NO_DEVICE;
    }

    public static int setH264Res(int width, int height) {
        return NO_DEVICE;
    }

    public static int setH264Gop(int gop) {
        return NO_DEVICE;
    }

    /**
     * Asks for a key frame.
     */
    public static int setH264IF() {
        return NO_DEVICE;
    }

    /**
     * Copies the next encoded frame into the buffer; 0 bytes, as no camera delivers any.
     */
    public static int preview(ByteBuffer buffer) {
        return 0;
    }
}
