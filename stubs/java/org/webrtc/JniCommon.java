// Stand-in for org.webrtc.JniCommon of the custom WebRTC build, as a device without the native library:
// buffers the Java frame classes allocate are direct Java buffers; native references are not counted.
package org.webrtc;

import java.nio.ByteBuffer;

public class JniCommon {

    public static void nativeAddRef(long refCountedPointer) {
    }

    public static void nativeReleaseRef(long refCountedPointer) {
    }

    public static ByteBuffer nativeAllocateByteBuffer(int size) {
        return ByteBuffer.allocateDirect(size);
    }

    public static void nativeFreeByteBuffer(ByteBuffer buffer) {
    }
}
