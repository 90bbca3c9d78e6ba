/*
 * Creates video encoders for WebRTC and also serves as a source of raw H.264 units drawn from a
 * native camera encoder. createEncoder returns HDZ3CameraVideoEncoder for codec infos whose params
 * mark has_ssrc as "1000" when camera encoding is enabled; otherwise it returns the usual hardware
 * or software encoder. Subscribe opens the native encoder and Unsubscribe stops it, while poll
 * returns one unit per call, either from the native preview or as a copy of a substituted image
 * unit. Bitrate, resolution and key-frame requests reach the native side only while it is open,
 * and stream id arguments are ignored.
 */
package org.webrtc;

import com.example.test.h264.NativeFuc;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashSet;

public class HDZ3VideoEncoderFactory implements VideoEncoderFactory,RawH264Provider {
    private static final String TAG = "HDZ3VideoEncoderFactory(default)";
    private final VideoEncoderFactory hardwareVideoEncoderFactory;
    private final VideoEncoderFactory softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();
    private boolean camera_opened;
    private boolean enableCameraEncoder;
    private int width;
    private int height;
    private int framerate;
    private int bitrate;
    private int camera_id;
    /**
     * A single direct buffer is reused for every poll and filled by NativeFuc.preview.
     */
    private ByteBuffer myinputBuffers;
    private boolean  use_image_h264;
    /**
     * Set by switchBackToCamera; while true, poll drops camera units until a key frame arrives.
     */
    private boolean  need_pause;
    private byte[] image_h264_content;
    private HDZ3CameraVideoEncoder camera_encoder;
    private int idxs;
    private static final int h264_gop=20;
    @Override
    public int getWidth(byte stream_id){
        return width;
    }
    @Override
    public int getHeight(byte stream_id){
        return height;
    }
    @Override
    public void switchToUseImage(byte[] image_h264_content_) {
        use_image_h264 = true;
        image_h264_content = image_h264_content_;
    }
    @Override
    public void switchBackToCamera() {
        need_pause = true;
        use_image_h264 = false;
    }

    public HDZ3VideoEncoderFactory(EglBase.Context sharedContext,boolean enable,int w,int h,int fr,int br){
          this(sharedContext,enable,w,h,fr,br,1);
    }
    public HDZ3VideoEncoderFactory(EglBase.Context sharedContext,boolean enable,int w,int h,int fr,int br,int id) {
        enableCameraEncoder = enable;
        width=w;
        height=h;
        framerate=fr;
        bitrate=br;
        camera_encoder=null;
        // Bitrate values are multiplied by 1000 before reaching the native side, so the default
        // 1800 is sent as 1800000.
        if (bitrate<=0){
            bitrate=1800;
        }
        camera_opened=false;
        hardwareVideoEncoderFactory = new HardwareVideoEncoderFactory(sharedContext,  true /* enableIntelVp8Encoder */, true /* enableH264HighProfile */,  true);
        myinputBuffers=ByteBuffer.allocateDirect(6220800);
        use_image_h264 = false;
        idxs = 0;
        need_pause = false;
        camera_id=id;
    }
    @Override
    public void change_encoder_bitrate(int bi,byte id){
        if (!camera_opened){
            return;
        }
        NativeFuc.setBitRate(bi*1000);
        bitrate=bi;
    }
    @Override
    public void change_encoder_resolution(int w,int h,byte id){
        if (!camera_opened){
            return;
        }
        NativeFuc.setH264Res(w,h);
        width=w;
        height=h;
        //特殊处理
        if (camera_encoder!=null){
            camera_encoder.change_resolution(w,h);
        }
    } /**
     * Request a key frame for the cam.
     */
    @Override
    public void requestKeyFrame(byte id){
        // Has no effect unless the native encoder is open, whatever id is passed.
        if (camera_opened){
            Logging.e(TAG,"ask keyframe for h264 camera stream!");
            NativeFuc.setH264IF();
        }
    }  /**
     * Request a key frame for the cam.
     */
    @Override
    public void requestKeyFrame(boolean isScreencast){
        requestKeyFrame((byte)0);
    }
    @Override
    public  void Subscribe(RawH264Consumer con,byte stream_id){
       //single stream support
        open_camera_encoder();
    };
    @Override
    public  void Unsubscribe(RawH264Consumer consumer,byte id){
        close_camera_encoder();
    };

    @Override
    public  byte[] poll(){
    if (use_image_h264) {
        if (image_h264_content != null && image_h264_content.length >= 10) {
            byte[] ret = new byte[image_h264_content.length];
            System.arraycopy(image_h264_content, 0, ret, 0, image_h264_content.length);
            return ret;
        }
    }
    if (!camera_opened){
            return null;
        }
        if (myinputBuffers==null){
            return null;
        }
        byte[] ret=null;
        try{
            int datalen;
            ((Buffer) myinputBuffers).clear();
            datalen = NativeFuc.preview(myinputBuffers);
            // A length above 4 guarantees that ret[4] exists for the NAL type check below.
            if (datalen>4) {
                ret = new byte[datalen];
                myinputBuffers.get(ret, 0, datalen);
                // After returning to the camera, only types 5, 7 or 8 (for example 0x65 & 0x1f =
                // 5) end the pause; any other unit is dropped and a new key frame is requested, so
                // poll returns null until one arrives.
                if (need_pause) {

                //check frame type
                int nalType = (ret[4] & 0x1f);
                if (nalType == 5 || nalType == 7 || nalType == 8) {
                    need_pause = false;
                } else {
                    requestKeyFrame((byte)0);
                    ret = null;
                }

                }
            }
        } catch (Exception e) {
            Logging.e(TAG, "HDZ3 failed to get data from HDZ3 H264 encoder!", e);
        }
        return ret;
    };
    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
         if (enableCameraEncoder
                    && (info.params!=null&&info.params.get("has_ssrc")!=null&&info.params.get("has_ssrc").equals("1000"))){
            // The instance is kept so change_encoder_resolution can forward size changes to it; it
            // receives the frame rate plus 2.
            VideoEncoder ret= new HDZ3CameraVideoEncoder(info.params, this, width, height,framerate+2); ;
            camera_encoder = (HDZ3CameraVideoEncoder) ret;
            return ret;
        }else {
            VideoEncoder softwareEncoder = softwareVideoEncoderFactory.createEncoder(info);
            final VideoEncoder hardwareEncoder = hardwareVideoEncoderFactory.createEncoder(info);
            if (hardwareEncoder != null && softwareEncoder != null) {
                // When both encoders exist, the hardware one is primary and the software one is
                // its fallback.
                return new VideoEncoderFallback(softwareEncoder, hardwareEncoder);
            }
            if (hardwareEncoder != null) {
                return hardwareEncoder;
            }
            return softwareEncoder;
        }
    }
    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        // The LinkedHashSet drops duplicate codec infos and keeps software codecs ahead of
        // hardware ones.
        LinkedHashSet<VideoCodecInfo> supportedCodecInfos = new LinkedHashSet<VideoCodecInfo>();
        supportedCodecInfos.addAll(Arrays.asList(softwareVideoEncoderFactory.getSupportedCodecs()));
        supportedCodecInfos.addAll(Arrays.asList(hardwareVideoEncoderFactory.getSupportedCodecs()));
        return supportedCodecInfos.toArray(new VideoCodecInfo[supportedCodecInfos.size()]);
    }
    /**
     * NativeFuc.stop runs only if the encoder was open.
     */
    public void close_camera_encoder() {
        try {
            if (camera_opened) {
                NativeFuc.stop();
                Logging.d(TAG, "HDZ3 Camera H264 encoder released finally!");
            }
            camera_opened =false;

        } catch (Exception e) {
            Logging.e(TAG, "HDZ3 camera release failed!", e);
        }
    }
    private void open_camera_encoder() {
        if (!enableCameraEncoder) return;
        if (!camera_opened) {
            boolean native_opened = false;
            // Steps run in order: open, init, set GOP, start, then set bitrate again. If any step
            // fails after open, the native side is stopped and camera encoding is disabled for
            // this factory, so later Subscribe calls do nothing and createEncoder falls back to
            // the standard encoders.
            try {
                NativeFuc.open(camera_id);
                native_opened = true;
                NativeFuc.init(framerate,bitrate*1000,width,height);
                NativeFuc.setH264Gop(h264_gop);
                NativeFuc.start(framerate);
                NativeFuc.setBitRate(bitrate*1000);
                camera_opened=true;
                Logging.w(TAG, "HDZ3 Camera H264 encoder open succeeded!");
            } catch (Exception e) {
                if (native_opened) {
                    try {
                        NativeFuc.stop();
                    } catch (Exception ex) {
                        Logging.e(TAG, "HDZ3 camera release failed!", ex);
                    }
                }
                enableCameraEncoder=false;
                Logging.e(TAG, "HDZ3 Camera H264 encoder open failed!", e);
            }
        }
    }

    @Override
    public boolean isH265() {
        return false;
    }
}
