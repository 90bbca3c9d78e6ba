package com.selbemex;

import java.nio.ByteBuffer;

/**
 * Where a custom capturer (VCVideoCapturer) hands its frames: raw buffers or arrays in one of the
 * formats, or a texture. The timestamp is in nanoseconds, the rotation in degrees.
 */
public interface VCVideoFrameConsumer {

    enum Format {
        I420, NV21, ARGB
    }

    void consumeByteBufferFrame(ByteBuffer buffer, Format format, int width, int height, int rotation, long timestamp);

    void consumeByteArrayFrame(byte[] data, Format format, int width, int height, int rotation, long timestamp);

    void consumeTextureFrame(int textureId, Format format, int width, int height, int rotation, long timestamp,
                             float[] transformMatrix);

    void consumeIntArrayFrame(int[] data, Format format, int width, int height, int rotation, long timestamp);
}
