/*
 * Turns raw frames pushed in by a subclass into WebRTC VideoFrame objects and hands each one to
 * every registered CapturerObserver. A subclass gets the inner consumer through onInitialize,
 * called from initialize right after the framework's observer is added. It then feeds I420 or NV21
 * bytes, or ARGB ints, into that consumer. NV21 and ARGB data are first converted to a planar I420
 * byte array, copied into a JavaI420Buffer, wrapped as a frame, dispatched and released. The
 * start, stop and dispose calls pass straight through to the abstract hooks.
 */
package com.selbemex;

import android.content.Context;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.CapturerObserver;
import org.webrtc.JavaI420Buffer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

/**
 * 自定义视频输出，是从视频源输出的一个入口
 *
 */
public abstract class VCVideoCapturer implements VideoCapturer {
    private final String TAG=VCVideoCapturer.class.getSimpleName();

    /* 所有的帧观察者 */
    private List<CapturerObserver> capturerObservers=new ArrayList<>();

    /**************************************这里会把数据转换为videoframe给出去******************************************/
    /**
     * 处理上层传入的视频数据
     */
    private VCVideoFrameConsumer consumer=new VCVideoFrameConsumer() {
        // Copies the buffer's contents into an array, then takes the same path as byte-array
        // input.
        @Override
        public void consumeByteBufferFrame(ByteBuffer buffer, Format format, int width, int height, int rotation, long timestamp) {
            byte[] data = buffer2byte(buffer);

            consumeByteArrayFrame(data, format, width, height, rotation, timestamp);
        }

        @Override
        public void consumeByteArrayFrame(byte[] data, Format format, int width, int height, int rotation, long timestamp) {
            VideoFrame videoFrame=null;
            // Formats other than I420 and NV21 leave videoFrame null, and consumeVideoFrame then
            // drops it.
            switch (format){
                case I420:
                    videoFrame=i420ToVideoframe(data, width, height, rotation, timestamp);
                    break;
                case NV21:
                    data=nv21ToI420(data, width, height);
                    videoFrame=i420ToVideoframe(data, width, height, rotation, timestamp);
                    break;
            }
            consumeVideoFrame(videoFrame);
        }

        @Override
        public void consumeTextureFrame(int textureId, Format format, int width, int height, int rotation, long timestamp, float[] transformMatrix) {

        }

        // Only ARGB is converted here; any other format yields null and no frame is sent.
        @Override
        public void consumeIntArrayFrame(int[] data, Format format, int width, int height, int rotation, long timestamp) {
            VideoFrame videoFrame=null;
            switch (format){
                case ARGB:
                    byte[] i420Data=argbToI420(data, width,  height);
                    videoFrame=i420ToVideoframe(i420Data, width, height, rotation, timestamp);
                    break;
            }

            consumeVideoFrame(videoFrame);
        }
    };

    /**
     * 将视频帧分发给所有 CapturerObserver，然后释放该帧
     */
    private void consumeVideoFrame(VideoFrame videoFrame){
        // Each observer sees the same frame object. The single release after the loop drops this
        // method's own reference, so an observer that keeps the frame must retain it itself.
        if (null!=videoFrame) {
            for (CapturerObserver capturerObserver : capturerObservers) {
                capturerObserver.onFrameCaptured(videoFrame);
            }

            videoFrame.release();
        }
    }

    /**
     * I420 格式的原始数据创建videoFrame
     */
    private VideoFrame i420ToVideoframe(byte[] frame, int width, int height, int rotation, long timestamp){
        JavaI420Buffer javaI420Buffer = null;
        try {
            // 1. 创建I420数据
            javaI420Buffer = JavaI420Buffer.allocate(width, height);
            // 2. 填充I420数据
            // (1) 获取数据域
            ByteBuffer dataY = javaI420Buffer.getDataY();
            ByteBuffer dataU = javaI420Buffer.getDataU();
            ByteBuffer dataV = javaI420Buffer.getDataV();

            // (2) I420一帧数据的格式：YYYYYYYY:UU:VV, YUV420格式
            // |<----Y--->|<--U-->|<--V-->|
            // |          |       |       |
            // |        remY   remU
            // |<----------frame size---------------------->|
            int frameSize = width * height;
            // Plane offsets for a 4x2 frame: frameSize is 8, so Y is bytes 0–7, U starts at 8 and
            // V starts at 8 + (8+3)/4 = 10.
            int remY = frameSize;                               // YYYYYYYY后面的U
            int remU = remY + (frameSize + 3) / 4;              // UU后面的V
            dataY.put(frame, 0, frameSize);
            // Rewinding each plane resets its position to 0, so readers see the planes from their
            // start rather than from where the puts ended.
            dataY.rewind();
            dataU.put(frame, remY, frameSize / 4);
            dataV.put(frame, remU, frameSize / 4);
            dataU.rewind();
            dataV.rewind();

            return new VideoFrame(javaI420Buffer, rotation, timestamp);
        }catch (Exception e){
            Log.d(TAG,"i420ToVideoframe exception");
            e.printStackTrace();
            // On failure the half-filled buffer is released here, because no frame took ownership
            // of it.
            if (null != javaI420Buffer) {
                javaI420Buffer.release();
            }
        }

        return null;
    }

    private byte[] nv21ToI420(byte[] data, int width, int height) {
        byte[] ret = new byte[data.length];
        int total = width * height;

        ByteBuffer bufferY = ByteBuffer.wrap(ret, 0, total);
        // The output has the same length as the input. NV21 stores a full Y plane followed by
        // interleaved V,U pairs, and only those pairs are split into separate U and V planes.
        ByteBuffer bufferU = ByteBuffer.wrap(ret, total, total / 4);
        ByteBuffer bufferV = ByteBuffer.wrap(ret, total + total / 4, total / 4);

        bufferY.put(data,0, total);
        // For 4x2 input, total is 8: bytes 8 and 10 go to V, and bytes 9 and 11 go to U.
        for (int i = total; i < data.length; i += 2) {
            bufferV.put(data[i]);
            bufferU.put(data[i + 1]);
        }

        return ret;
    }

    public byte[] argbToI420(int[] argb, int width, int height) {
        int frameSize = width * height;
        // A quarter of the pixel count, rounded up, gives one chroma sample per 2x2 block.
        int chromaSize = frameSize + 3 >> 2;
        // 额外预留 1024 字节
        int bufferSize = frameSize + chromaSize + chromaSize + 1024;
        byte[]  yuv = new byte[bufferSize];

        int yIndex = 0;
        int uIndex = frameSize;
        int vIndex = uIndex + chromaSize;

        /* All pixels have Y */
        /* Only even pixels have UV */
        int index = 0;
        for ( int j = 0; j < height; j++ )
        {
            for ( int i = 0; i < width; i++, index++ ) {
                int R = ( argb[index] & 0x00FF0000 ) >> 16;
                int G = ( argb[index] & 0x0000FF00 ) >> 8 ;
                int B = ( argb[index] & 0x000000FF );

                // Integer BT.601 limited-range conversion. For a white pixel (255,255,255), Y =
                // ((220*255+128)>>8)+16 = 235 and U = V = 128.
                int Y = ( ( 66 * R + 129 * G + 25 * B + 128 ) >> 8 ) + 16  ;
                int U = ( ( -38 * R - 74 * G + 112 * B + 128 ) >> 8 ) + 128  ;
                int V = ( ( 112 * R - 94 * G - 18 * B + 128 ) >> 8 ) + 128  ;

                // Each value is clamped to 0–255 before it is narrowed to a byte.
                yuv[yIndex++] = (byte) ( (Y < 0) ? 0 : ( (Y > 255) ? 255 : Y ) );
                // U and V are sampled only at even rows and even columns. A 4x2 frame therefore
                // gives 2 samples per chroma plane.
                if ( j % 2 == 0 && i % 2 == 0 )
                {
                    yuv[uIndex++] = (byte) ( (U < 0) ? 0 : ( (U > 255) ? 255 : U ) );
                    yuv[vIndex++] = (byte) ( (V < 0) ? 0 : ( (V > 255) ? 255 : V ) );
                }

            }
        }

        return yuv;
    }

    /**
     * Reads from index 0 up to the limit, ignoring the incoming position, and leaves the position
     * at the limit. A read-only buffer is read the same way.
     */
    private byte[] buffer2byte(ByteBuffer buffer) {
        buffer.position(0);
        byte[] data = new byte[buffer.limit() - buffer.position()];
        buffer.get(data);
        return data;
    }

    /**
     * Null observers are ignored. The same observer added twice is notified twice per frame.
     */
    public void addCaptureObserver(CapturerObserver capturerObserver){
        if (null!=capturerObserver) {
            capturerObservers.add(capturerObserver);
        }
    }

    public void deleteCaptureObserver(CapturerObserver capturerObserver){
        if (null!=capturerObserver) {
            capturerObservers.remove(capturerObserver);
        }
    }

    /*************************************需要覆盖的方法*********************************/
    /**
     * 抽象方法，开始启动资源，初始化视频源输出
     */
    abstract public void onInitialize(VCVideoFrameConsumer consumer);

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        // The framework's observer goes into the same list as the ones added through
        // addCaptureObserver. It is added before onInitialize, so frames pushed during
        // initialization already reach it.
        this.capturerObservers.add(capturerObserver);

        onInitialize(this.consumer);
    }

    /**
     * 抽象方法，开始采集时调用
     */
    abstract public void onStart();

    @Override
    public void startCapture(int width, int height, int framerate) {
        // The requested width, height and framerate are not passed on; the subclass decides the
        // frame size it pushes.
        onStart();
    }

    /**
     * 抽象方法，停止采集时调用
     */
    abstract public void onStop();

    @Override
    public void stopCapture() throws InterruptedException {
        onStop();
    }

    /**
     * 抽象方法，释放资源时调用
     */
    abstract public void onDispose();

    @Override
    public void dispose() {
        onDispose();
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {

    }

    @Override
    public boolean isScreencast() {
        return false;
    }

}
