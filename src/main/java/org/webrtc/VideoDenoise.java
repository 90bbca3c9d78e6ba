package org.webrtc;

/**
 * Wraps a native denoiser handle; 0 means none exists.
 */
public class VideoDenoise {

    static native long nativeInit(final int width,
                                  final int height,
                                  final String backGroundFile,
                                  final String TFmodelFile,
                                  final int r);
    
    static native VideoFrame nativeDenoise(long id, final VideoFrame frame);

    static native void nativeRelease(long id);

    static native void nativereloadBackGround(long id);
    
    private long denoise_id=0;
    private String backGroundFile;
    private String TFModelFile;
    private int width, height;

    /**
     * Only stores the paths. The native state is built on the first Denoise.
     */
    public void Init(final String background_file, final String tf_model_file) {
        backGroundFile = background_file;
        TFModelFile = tf_model_file;
    }

    public void changeBackGround() {
        if(denoise_id!=0) nativereloadBackGround(denoise_id);
    }
    
    /**
     * Repeat calls do nothing.
     */
    public void Release() {
        if(denoise_id!=0) {
            nativeRelease(denoise_id);
            denoise_id=0;
        }
    }

    public VideoFrame Denoise(final VideoFrame frame) {
        // The native state is rebuilt when the rotated size changes. Rotation is read only at
        // init, so a rotation change alone does not rebuild it.
        if(denoise_id==0 || width!=frame.getRotatedWidth() || height!=frame.getRotatedHeight()) {
            Release();
            width=frame.getRotatedWidth();
            height=frame.getRotatedHeight();
            denoise_id=nativeInit(width, height, backGroundFile, TFModelFile, frame.getRotation());
        }
        // A failed init returns null, and the next frame retries.
        if(denoise_id ==0 ) return null;
        return nativeDenoise(denoise_id, frame);
    }
}
