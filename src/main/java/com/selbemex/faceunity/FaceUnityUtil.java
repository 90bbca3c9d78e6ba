/*
 * Keeps process-wide beauty and virtual-background settings in static fields and runs video frames
 * through a byte round trip. init records the flags, sets tflitePath and loads the beauty item
 * once; getBeautyVideoFrame then copies each WebRTC frame into a packed I420 array, passes that
 * array to fuRenderToI420Image, and wraps the same bytes in a new frame with the original rotation
 * and timestamp. Because everything is static, every caller shares one configuration, and init
 * should run before frames arrive so tflitePath and sFaceBeautyItemHandle are set.
 */
package com.selbemex.faceunity;

import android.content.Context;
import android.util.Log;

import com.selbemex.utils.VCUtil;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.YuvHelper;

public class FaceUnityUtil {

    private static final String TAG = FaceUnityUtil.class.getName();

    public static boolean isOpenFaceBeautification;// 是否开启人脸美化功能
    // 是否开启虚拟背景
    public static boolean isOpenVirtualBackground;
    public static String vbg_image;
    // 美颜索引
    public static final int   ITEM_ARRAYS_FACE_BEAUTY_INDEX = 0;
    /**
     * Holds whatever loadItem returned during init; stays 0 until an init call with beautification
     * on completes without an exception.
     */
    private static int sFaceBeautyItemHandle;

    private static byte[] beautyData;
    private static boolean isCreatedEGL;
    private static boolean isInited;
    /**
     * Volatile, like the parameters below, so a write on one thread is seen by reads on another
     * without locking.
     */
    private static volatile boolean isNeedUpdateFaceBeauty = true;

    // 美颜和滤镜的默认参数
    private static volatile float mFaceShapeLevel = 1.0f;

    private static volatile float mBlurLevel = 0.7f;
    private static volatile float mBlurType = 2.0f;

    private static volatile float mColorLevel = 0.3f;

    private static volatile float mFaceShape = 4.0f;

    private static volatile float mRedLevel = 0.3f;
    private static volatile float mEyeBright = 0.0f;
    private static volatile float mToothWhiten = 0.0f;
    private static volatile float mEyeEnlarging = 0.4f;
    private static volatile float mCheekThinning = 0.0f;
    private static volatile float mCheekNarrow = 0.0f;
    private static volatile float mCheekSmall = 0.0f;
    private static volatile float mCheekV = 0.5f;
    private static volatile float mIntensityChin = 0.3f;
    private static volatile float mIntensityForehead = 0.3f;
    private static volatile float mIntensityMouth = 0.4f;
    private static volatile float mIntensityNose = 0.5f;
    private static volatile float mFilterLevel = 0.4f;

    private static volatile String sFilterName = "ziran2";
    private static int mFrameId = 0;

    private static float sMicroCanthus = 0;
    private static float sMicroPouch = 0;
    private static float sMicroNasolabialFolds = 0;
    private static float sMicroEyeSpace = 0.5f;
    private static float sMicroEyeRotate = 0.5f;
    private static float sMicroLongNose = 0.5f;
    private static float sMicroPhiltrum = 0.5f;
    private static float sMicroSmile = 0;

    /**
     * Public and mutable; it must be changed before init, because init builds tflitePath and
     * copies the asset from its value at that moment.
     */
    public static String tfliteName = "body-pix-float-050-8.tflite";
    public static String tflitePath;


    /**
     * The three public flags are overwritten on every call, so a later call with different
     * arguments replaces the earlier setup; if loadItem throws, the stack trace is printed and
     * isInited stays false, so the next call with beautification on tries again.
     */
    public static void init(Context context, boolean isOpenFaceBeautification, boolean isOpenVirtualBackground, String vbg_image) {
        FaceUnityUtil.isOpenFaceBeautification = isOpenFaceBeautification;
        FaceUnityUtil.isOpenVirtualBackground = isOpenVirtualBackground;
        FaceUnityUtil.vbg_image = vbg_image;
        
        // Computed on every call whether or not the virtual background is on.
        tflitePath = context.getFilesDir() + File.separator + tfliteName;
        if (isOpenVirtualBackground) {
            VCUtil.copyAssetsFileToFilesDir(context, tfliteName);
        }
        if (isOpenFaceBeautification && !isInited) {
            mFrameId = 0;
            try {
                Log.d(TAG, "FaceUnityUtil: setup");
                sFaceBeautyItemHandle =  loadItem(context, "face_beautification.bundle");
                isInited = true;
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static VideoFrame getBeautyVideoFrame(VideoFrame videoFrame) {
        VideoFrame.Buffer frameBuffer = videoFrame.getBuffer();
        int width = frameBuffer.getWidth();
        int height = frameBuffer.getHeight();
        int rotation = videoFrame.getRotation();
        long timeStampNs = videoFrame.getTimestampNs();

        // An I420 frame needs width*height luma bytes plus a quarter of that for each chroma
        // plane; for 640x480 that is 307200 + 76800 + 76800 = 460800 bytes.
        ByteBuffer i420ByteBuffer = ByteBuffer.allocateDirect(width * height * 3 / 2);
        fillBuffer(i420ByteBuffer, frameBuffer);
        byte[] i420Byte = buffer2byte(i420ByteBuffer);
        fuRenderToI420Image(i420Byte, width, height);
        VideoFrame textureBufferFrame = i420ToVideoframe(i420Byte, width, height,rotation,timeStampNs);

        // A null frame means i420ToVideoframe caught an exception, so the unprocessed input is
        // passed on; the input frame is never released here, and the caller keeps ownership of it.
        if (textureBufferFrame != null){
            return textureBufferFrame;
        }else {
            return videoFrame;
        }
    }

    /**
     * toI420 returns its own reference, released after the copy; I420Copy writes the three planes
     * back to back without the source strides, so dst must already hold width*height*3/2 bytes.
     */
    private static void fillBuffer(ByteBuffer dst, VideoFrame.Buffer src) {
        VideoFrame.I420Buffer src420 = src.toI420();
        YuvHelper.I420Copy(src420.getDataY(), src420.getStrideY(), src420.getDataU(), src420.getStrideU(), src420.getDataV(), src420.getStrideV(),
                dst, src420.getWidth(), src420.getHeight());
        src420.release();
    }

    private static VideoFrame i420ToVideoframe(byte[] i420Bytes, int width, int height, int rotation, long timeStampNs) {
        try {
            JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);

            ByteBuffer dataY = buffer.getDataY();
            ByteBuffer dataU = buffer.getDataU();
            ByteBuffer dataV = buffer.getDataV();
            // For 640x480, uvIndex is 307200 and vIndex is 307200 + 307203/4 = 384000, so U is
            // read from 307200 and V from 384000, 76800 bytes each.
            int uvIndex = width*height;
            int vIndex = uvIndex + (uvIndex + 3) / 4;
            dataY.put(i420Bytes, 0, uvIndex);
            ((Buffer) dataY).rewind();
            dataU.put(i420Bytes, uvIndex, uvIndex / 4);
            dataV.put(i420Bytes, vIndex, uvIndex / 4);
            ((Buffer) dataU).rewind();
            ((Buffer) dataV).rewind();
            // The new frame holds the buffer's reference, which is freed when whoever receives the
            // frame releases it.
            return new VideoFrame(buffer, rotation, timeStampNs);
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Position is reset so the copy always covers 0 up to the limit, whatever a previous writer
     * left; a read-only buffer yields null, and a successful read leaves the position at the
     * limit.
     */
    public static byte[] buffer2byte(ByteBuffer buffer) {
        ((Buffer) buffer).position(0);
        byte[] array = new byte[buffer.limit() - buffer.position()];
        if (buffer.isReadOnly()) {
            return null;
        } else {
            buffer.get(array);
        }
        return array;
    }

    public static ByteBuffer byte2buffer(ByteBuffer mInputNativeBuffer, byte[] bytes) {
        ((Buffer) mInputNativeBuffer).clear();
        ((Buffer) mInputNativeBuffer).position(0);
        // clear sets the limit to the capacity, so an array longer than the capacity throws
        // BufferOverflowException, and a shorter one leaves the limit at the capacity, exposing
        // any older bytes past bytes.length.
        mInputNativeBuffer.put(bytes, 0, bytes.length);
        ((Buffer) mInputNativeBuffer).position(0);
        return mInputNativeBuffer;
    }

    private static void prepareDrawFrame() {
    }

    public static void fuRenderToI420Image(final byte[] img, final int w, final int h) {
    }

    public static void fuRenderToI420Image(final byte[] img, final int w, final int h, byte [] imgOut) {
    }

    public static void fuRenderToYUVImage(byte[] yData, byte[] uData, byte[] vData, int w, int h, int yStride,
                                    int uStride, int vStride) {
    }

    public static void load() {
    }

    public static int loadAiModel(Context context, String fileName, int type) {
        return 0;
    }

    public static int loadItem(Context context, String itemFileName) {
        return 0;
    }

    /**
     * Has exactly one slot, which ITEM_ARRAYS_FACE_BEAUTY_INDEX (0) addresses.
     */
    public static int[] mItemsArray = new int[1];
    public static void release()
    {
    }

    public static void setFilter() {

    }

}
