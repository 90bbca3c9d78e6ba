/*
 * Acts as WebRTC's video encoder factory and also relays an RTSP stream. Codec infos tagged with
 * has_ssrc 1000 or 10000 get a UT12CameraVideoEncoder that is given this object as its raw NAL
 * provider. Any other codec info goes to the stock hardware and software factories. The first
 * Subscribe opens an RTSPConnection, which pushes NAL units back into OnH264Nal. OnH264Nal filters
 * them by codec, drops SEI, holds each H.264 SPS and PPS to put in front of the next IDR slice,
 * and passes the result to every subscribed consumer. switchToUseImage replaces the live stream
 * with a fixed buffer until switchBackToCamera; after that, forwarding resumes only at the next
 * parameter set.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RTSPVideoEncoderFactory implements VideoEncoderFactory,RTSPConsumer,RawH264Provider {
  private static final String TAG = "RTSPVideoEncoderFactory";
  private final VideoEncoderFactory softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();
  private final VideoEncoderFactory hardwareVideoEncoderFactory;
  /**
   * CopyOnWriteArrayList gives the loops in OnH264Nal a snapshot, so Subscribe or Unsubscribe can
   * change the list while a NAL is being delivered.
   */
  private List<RawH264Consumer> m_consumers = new CopyOnWriteArrayList<RawH264Consumer>();
  private int width;
  private int height;
  private int framerate;
  private boolean use_image_h264;
  private int total_previews;
  private String _url; // rtsp url to connect to
  private RTSPConnection conn; 
  private boolean need_pause;// after switching back to the camera, drop nals until the next parameter set
  /**
   * Counts NAL callbacks only so that the logs in OnH264Nal fire once every 200 counted calls.
   */
  private int sums;
  private int audio_sums;
  private byte[] image_h264_content;
  /**
   * The latest H.264 SPS and PPS, each with its start code; they stay until replaced and are put
   * in front of every later IDR slice.
   */
  private byte[] last_sps_big;
  private byte[] last_pps_big;
  private byte[] last_vps_big;

  /**
   * Set by createEncoder from the codec name of the most recently created tagged encoder;
   * OnH264Nal drops any NAL whose codec flag differs.
   */
  private boolean is_h265;
  private boolean enable_h265_support;

  /**
   * The RTSP connection is not opened here but on the first Subscribe; enable_h265_support only
   * decides whether getSupportedCodecs advertises H265.
   */
  public RTSPVideoEncoderFactory( EglBase.Context eglContext,String url,int targetWidth, int targetHeight, int framerate,boolean enable_h265_support){
    this.width = targetWidth;
    this.height = targetHeight;
    this.framerate = framerate;
    use_image_h264 = false;
    total_previews = 0;
    _url = url;
    conn = null;
    need_pause = false;
    sums = 0;
    audio_sums= 0;
    //initialize hw/sw encoders
    this.hardwareVideoEncoderFactory = new HardwareVideoEncoderFactory(eglContext, true, true, true);
    last_sps_big = null;
    last_pps_big = null;
    last_vps_big = null;
    is_h265 = false;
    this.enable_h265_support = enable_h265_support;
  }

  /**
   * Same as the full constructor with H265 left out of the advertised codecs.
   */
  public RTSPVideoEncoderFactory( EglBase.Context eglContext,String url,int targetWidth, int targetHeight, int framerate){
    this(eglContext,url, targetWidth, targetHeight, framerate,false);
  }

  /**
   * Affects only later getSupportedCodecs calls; codec lists already returned are unchanged.
   */
  public void setH265Status(boolean enable_h265_support){
    
    this.enable_h265_support = enable_h265_support;
  }

  @Override
  public boolean isH265(){
    return is_h265;
  }


  @Override
  public int getWidth(byte streamId){
    return  this.width;
  }

  @Override
  public  int getHeight(byte streamId){
    return this.height;
  }

  /**
   * Both tagged branches build the same encoder with stream id 0 and a frame rate raised by 5 (for
   * example, 25 becomes 30). Each branch also overwrites the shared is_h265, so whichever tagged
   * encoder was created last decides which codec OnH264Nal accepts.
   */
  @Override
  public VideoEncoder createEncoder(VideoCodecInfo info) {
    if( info.params != null && info.params.get("has_ssrc") != null 
         && info.params.get("has_ssrc").equals("1000")){//it is the main camera source
        Logging.w(TAG, "create main encoder name=" + info.name);
        if(info.name.equalsIgnoreCase("H265")){
            is_h265 = true;
        }else{
            is_h265 = false;
        }
        return new UT12CameraVideoEncoder(info.params,this,(byte)0,this.width, this.height, this.framerate+5,is_h265);
    }

    if( info.params != null && info.params.get("has_ssrc") != null 
         && info.params.get("has_ssrc").equals("10000")){//it is the presentation
        Logging.w(TAG, "create presentation encoder name=" + info.name);
        if(info.name.equalsIgnoreCase("H265")){
            is_h265 = true;
        }else{
            is_h265 = false;
        }
        return new UT12CameraVideoEncoder(info.params,this,(byte)0,this.width, this.height, this.framerate+5,is_h265);
    }

    // For untagged infos, VideoEncoderFallback uses the hardware encoder as primary and the
    // software one as fallback; if only one factory supports the codec, that encoder is returned
    // alone, and if neither does, the result is null.
    VideoEncoder softwareEncoder = this.softwareVideoEncoderFactory.createEncoder(info);
    VideoEncoder hardwareEncoder = this.hardwareVideoEncoderFactory.createEncoder(info);
    if (hardwareEncoder != null && softwareEncoder != null) {
      // Both hardware and software supported, wrap it in a software fallback
      return new VideoEncoderFallback(
              softwareEncoder /* fallback */, hardwareEncoder /* primary */);
    }
    return (hardwareEncoder != null) ? hardwareEncoder : softwareEncoder;
  }

 
  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    // LinkedHashSet keeps the hardware codecs first and drops entries equal to ones already added,
    // so the extra H264 or H265 entry appears only once.
    LinkedHashSet<VideoCodecInfo> supportedCodecInfos = new LinkedHashSet<VideoCodecInfo>();
    supportedCodecInfos.addAll(Arrays.asList(hardwareVideoEncoderFactory.getSupportedCodecs()));
    supportedCodecInfos.addAll(Arrays.asList(softwareVideoEncoderFactory.getSupportedCodecs()));
    supportedCodecInfos.add(new VideoCodecInfo("H264", H264Utils.getDefaultH264Params_0(false)));
    //TODO change the hardcode to genuine way
    if(enable_h265_support){
      supportedCodecInfos.add(new VideoCodecInfo("H265", H264Utils.getDefaultH265Params()));
    }
    return supportedCodecInfos.toArray(new VideoCodecInfo[supportedCodecInfos.size()]);
  }

  @Override
  public void requestKeyFrame(byte streamId){
  }

  @Override
  protected void finalize(){
    // Closes any RTSP connection still open when the factory is garbage collected.
    stopRTSPConnection();
  }

  //--------------implementation of the RTSPConsumer---------------
  private void createRTSPConnection(){
    // The null check keeps a second connection from being started; Start begins delivering
    // callbacks into this object straight away.
    if(conn == null){
      this.conn = new RTSPConnection(this._url,this);
      this.conn.Start();
    }
  }

  private void stopRTSPConnection(){
     if(conn != null){
          // Nulling the field after Stop and Release lets a later Subscribe open a fresh
          // connection.
          this.conn.Stop();
          this.conn.Release();
          this.conn = null;
      }
  }

  /**
   * The contains check keeps a consumer that subscribes twice from receiving every NAL twice;
   * streamId is not used.
   */
  @Override 
  public void Subscribe(RawH264Consumer consumer,byte streamId){
        if(!this.m_consumers.contains(consumer)){
            m_consumers.add(consumer);
        }
        if(this.conn == null){
            createRTSPConnection();
        }
  }

  /**
   * Removing consumers leaves the RTSP connection open.
   */
  @Override
  public void Unsubscribe(RawH264Consumer consumer,byte streamId){
        if(consumer != null){
            this.m_consumers.remove(consumer);
        }
  }

  /**
   * From now on each matching incoming NAL is replaced by this buffer, so the image is sent at the
   * camera stream's pace, and only while the buffer is longer than 10 bytes.
   */
  @Override
  public void switchToUseImage(byte[] h264_raw){
      Logging.w(TAG, "switch to use image !");
      this.use_image_h264 = true;
      this.image_h264_content = h264_raw;
  }

  /**
   * need_pause is set only if image mode was really on, so calling this while already on the
   * camera does not hold back frames.
   */
  @Override 
  public void switchBackToCamera(){
      if(this.use_image_h264){
          need_pause = true;
      }
      this.use_image_h264 = false;
      Logging.w(TAG, "switch back to camera:"+need_pause);
  }
  @Override
  public void change_encoder_resolution(int width, int height,byte streamI){
  }

   @Override
  public void change_encoder_bitrate(int bitrate,byte streamI){

  }

    /**
     * Audio is only counted and logged every 200th call; it is not forwarded.
     */
    @Override 
    public void OnAudioData(byte[] data){
        if(this.audio_sums++ % 200 == 0 && data != null){
            Logging.w(TAG,"total audio pcms="+this.audio_sums + " size="+data.length);
        }
    }

    @Override 
    public void OnH264Nal(byte[] h264_raw,boolean is_h265){
         if(is_h265 != this.is_h265){
            if(this.sums++ % 200 == 0 && h264_raw != null){
            Logging.e(TAG,"total previews="+sums + " but the data ignored, codec mismatched, expect h265="+this.is_h265);
            }
             return;
         }

         // In image mode the incoming NAL is thrown away and the frame counter is not advanced.
         if(this.use_image_h264  && this.image_h264_content != null && this.image_h264_content.length > 10){
                for(RawH264Consumer consumer : m_consumers){
                    consumer.OnH264Nal(this.image_h264_content);
                }
         }else{
             // Byte 4 is the NAL header after the 4-byte start code. For H.264, 0x67 & 0x1F gives
             // 7, the SPS. For H.265, (0x42 & 0x7E) >> 1 gives 33, the SPS, and 0x40 gives 32, the
             // VPS. Every other NAL is dropped until one of these arrives.
             if(this.need_pause){
                 //find the first sps
                   if(h264_raw.length < 5) {
                      return;
                   }
                   byte  nhdr =  h264_raw[4];
                   
                   boolean is_first_pps = (is_h265 == false && ((int)(nhdr & 0x1F)  == 7 ));
                   boolean is_first_h265_pps = (is_h265 && (((int)(nhdr & 0x7E)>>1) == 33));
                   boolean is_first_h265_spps = (is_h265 && (((int)(nhdr & 0x7E)>>1) == 32));

                   if(is_first_pps || is_first_h265_pps|| is_first_h265_spps){
                          need_pause = false;
                    }else{
                         this.requestKeyFrame((byte)-1);// should be trigger a IDR
                         return;
                    }
             }

             // Needed because the length check above runs only while pausing.
             if(h264_raw.length < 5) {
                return;
              }

             // With no consumers nothing is stored, so an SPS or PPS that arrives before the first
             // Subscribe is not remembered.
             if(this.m_consumers.size() > 0){
                byte nhdr = h264_raw[4];
                 byte[] output = h264_raw;// will update to sps+pps+keyframe
                 if(!is_h265){// h264 
                    int nal_type = (int )(nhdr & 0x1F);

                    if(nal_type == 6){// SEI is not forwarded
                        return;
                    }
                  
                    if(((int)(nhdr & 0x1F))  == 7 ){// sps is held back and merged into the next keyframe
                        this.last_sps_big = h264_raw;
                        return;
                    }

                    if(((int)(nhdr & 0x1F))  == 8 ){// pps is held back and merged into the next keyframe
                        this.last_pps_big= h264_raw;
                        return;
                    }

                    // For example, a 20-byte SPS, an 8-byte PPS and a 5000-byte IDR become one
                    // 5028-byte packet laid out SPS|PPS|IDR, each part keeping its own start code.
                    // If either parameter set has not been seen yet, the IDR goes out alone.
                    if(((int)(nhdr & 0x1F))  == 5 ){
                        //merged  sps+pps+keyframe to one packet
                        if(last_sps_big != null && last_pps_big != null){
                           byte[] new_packet = new byte[last_sps_big.length+last_pps_big.length+h264_raw.length];
                           System.arraycopy(last_sps_big,0,new_packet,0,last_sps_big.length);
                           System.arraycopy(last_pps_big,0,new_packet,last_sps_big.length,last_pps_big.length);
                           System.arraycopy(h264_raw,0,new_packet,last_sps_big.length+last_pps_big.length,h264_raw.length);
                           output = new_packet;
                       }
                    }
                 }else{//h265
                    // H.265 types 39 and 40 are the prefix and suffix SEI; VPS, SPS and PPS are
                    // forwarded as they are, with no merging.
                    if(((int)(nhdr & 0x7E)>>1) == 39 || ((int)(nhdr & 0x7E)>>1) == 40 ){
                        Logging.w(TAG,"hevc/h265 got the sei,type="+((int)(nhdr & 0x7E)>>1) );
                        return;
                    }
                 }
                 for(RawH264Consumer consumer : m_consumers){
                         consumer.OnH264Nal(output);
                  }
             }

            // Only NALs that reach this point are counted; SEI, held parameter sets and short NALs
            // returned earlier are not.
            if(this.sums++ % 200 == 0 && h264_raw != null){
                Logging.w(TAG,"total previews="+sums + " settings framerate="+this.framerate +" size="+ h264_raw.length);
            }
         }
    }

    @Override 
    public byte[] poll(){
        return null;
    }
}
