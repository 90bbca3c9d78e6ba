/*
 * Turns a USB camera that encodes H.264 itself into both a WebRTC encoder factory and a raw H.264
 * provider. createEncoder opens the camera through Uvc.open and configures stream 0 (main) or
 * stream 1 (sub), picked by the "has_ssrc" codec parameter, then returns a UT12CameraVideoEncoder
 * bound to that stream. Subscribers register per stream, and onPreviewFrame splits each camera
 * callback by stream id and pushes the NAL data to that stream's consumer list. mCamera, the
 * stream-open flags and use_thread are shared by every path; once use_thread is set, opening,
 * stream setup and closing run on one static executor while the caller polls up to 20 times at 10
 * ms (about 200 ms). A fixed image bitstream can replace camera output, and switching back drops
 * frames until a NAL of type 7 arrives.
 */
package org.webrtc;

import com.raldatro.uvc.Uvc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Also acts as the camera's preview callback, so encoded frames from Uvc come back into
 * onPreviewFrame of this same object.
 */
public class UT12VideoEncoderFactory implements VideoEncoderFactory,Uvc.PreviewCallback,RawH264Provider {
  private static final String TAG = "UT12VideoEncoderFactory";

  /**
   * One static executor serves every instance, so tasks posted by all factories run one at a time
   * in the order they were posted.
   */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final VideoEncoderFactory hardwareVideoEncoderFactory;
    /**
     * Null until open_camera_encoder succeeds and null again after close_camera_encoder; most
     * methods test it to decide whether to open the camera or do nothing.
     */
    private Uvc mCamera;
    private int cameraId;
    private int width;
    private int height;
    private int framerate;
    private int bitrate;
    private boolean ready_state;
    /**
     * While true, onPreviewFrame sends image_h264_content to consumers in place of camera data.
     */
    private boolean use_image_h264;
    /**
     * Set true only when initStream completes every step, and reset with sub_stream_opened in
     * close_camera_encoder, so either flag being true implies mCamera is non-null.
     */
    private boolean main_stream_opened;
    private boolean sub_stream_opened;
    /**
     * Copy-on-write lists let onPreviewFrame iterate on the camera callback thread while Subscribe
     * and Unsubscribe modify them from other threads without a ConcurrentModificationException.
     */
    private List<RawH264Consumer>  m_consumers = new CopyOnWriteArrayList<>();
    private List<RawH264Consumer>  s_consumers = new CopyOnWriteArrayList<>();
    private int   total_previews;
    /**
     * Set by switchBackToCamera; while set, frames of that stream are dropped until an SPS (NAL
     * type 7) arrives.
     */
    private boolean main_need_pause;
    private boolean sub_need_pause;
    private final VideoEncoderFactory  softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();
    /**
     * When false, Subscribe refuses any stream other than 0.
     */
    private boolean small_use_substream;
  /**
   * Defaults to allowing the sub stream.
   */
  public UT12VideoEncoderFactory(int id,int  w,int h,int fps,int bitrate) {
        this(id,w,h,fps,bitrate,true);
  }
    /**
     * Only stores settings; the camera is opened later by createEncoder or Subscribe. A
     * non-positive bitrate becomes 1800, e.g. 0 or -1 gives 1800.
     */
    public UT12VideoEncoderFactory(int id,int  w,int h,int fps,int bitrate,boolean use_substream) {
        cameraId = id;
        mCamera=null;
        width = w;
        height = h;
        framerate = fps;
        this.bitrate = bitrate;
        ready_state= false;
        if(bitrate <= 0)
            this.bitrate = 1800;
        use_image_h264 = false;
        main_stream_opened = false;
        sub_stream_opened = false;
        total_previews = 0;
        main_need_pause = false;
        sub_need_pause = false;

        // Used only for its codec list in getSupportedCodecs; encoders always come from the
        // camera.
        hardwareVideoEncoderFactory = new HardwareVideoEncoderFactory(null,true,true,true);
        small_use_substream = use_substream;
        use_thread = false;
    }
    /**
     * Chosen once in createEncoder and never cleared afterwards, so it decides for the factory's
     * whole life whether camera calls go through the executor or the ...Sync Uvc variants.
     */
    private boolean use_thread;
    /**
     * Queues the task on the shared executor and returns at once without waiting for it.
     */
    private void postToRenderThread(Runnable runnable) {
        runOnExecutor(runnable);
    }
    public static void runOnExecutor(Runnable runnable) {
        executor.execute(runnable);
    }
    /* 获取摄像头输出视频的宽度
    * id=0 表示摄像头主码流视频尺寸，id=1 表示子码流尺寸
    * */
    @Override
    public int getWidth(byte id) {
        // Any non-zero id gets 320, the width initStream gives stream 1; id 0 follows
        // change_encoder_resolution.
        if(id ==0)
            return width;
        return 320;
    }
    @Override
    public int getHeight(byte id) {
        if(id ==0)
            return height;
        return 180;
    }
    /*
    * 用于智能调节之间码率和分辨率的变化
    * change_encoder_bitrate(512,0) ，表示低码率，640X360
    * change_encoder_bitrate(1024,0) ，表示中码率，1280X720
    * change_encoder_bitrate(2048,0) ，表示高码率，1080P
    * change_encoder_bitrate(4096,0) ，表示高码率，1080P
    * */
    @Override
    public void change_encoder_bitrate(int batrate,byte id) {
        // Maps the requested rate to a tier: 12000 gives 1920x1080 capped at 8192; 1500 gives
        // 1280x720 unchanged; 600 gives 960x540 raised to 768; 400 gives 640x360 forced to 512.
        // Other stream ids are ignored.
        if (id == 0) {//仅仅对主码流有效
            int w1, h1;
            if (batrate >= 2000) {
                w1 = 1920;
                h1 = 1080;
                if(batrate >= 10000){
                    batrate = 8*1024;
                }
            } else {
                if(batrate >= 1024) {
                    w1 = 1280;
                    h1 = 720;
                }else if (batrate > 512) {
                    w1 = 960;
                    h1 = 540;
                    if(batrate < 768){
                        batrate = 768;
                    }
                }else {
                    w1 = 640;
                    h1 = 360;
                    batrate = 512;
                }
            }
            // Only the width is compared, since each tier has a unique width; unchanged width
            // skips the resize and its consumer notifications.
            if(w1 != width) {//更改编码器参数
                change_encoder_resolution(w1, h1,(byte)0);
            }
            // The stored value is reused by initStream and requestKeyFrame, so it takes effect
            // even while the camera is closed.
            bitrate = batrate;
            if(mCamera != null && batrate < 10*1000) {//小于10M码率才操作
                if(!use_thread) {
                    mCamera.setStreamBitRate(id, (byte) 5, (byte) 0, (byte) 20, (byte) 40, batrate);
                }else{
                    mCamera.setStreamBitRateSync(id,(byte)5,(byte)0,(byte)20,(byte)40,batrate);
                }
            }
        }
    }
    @Override
    public void change_encoder_resolution(int w,int h,byte id) {
        // Fields and consumer notifications are updated even when the camera is closed, so the
        // next initStream uses the new size. Only ids 0 and 1 reach consumers; other ids only
        // reach the camera.
        if(mCamera != null){
            if(!use_thread) {
                mCamera.setStreamVideoSize(id, w, h);
            }else{
                mCamera.setStreamVideoSizeSync(id,w,h);
            }
        }
        if(id ==0){
            width = w;
            height = h;
        }
        if(id == 0){
            for(int i=0;i<m_consumers.size();i++){
                m_consumers.get(i).change_resolution(w,h);
            }
        }else if( id == 1){
            for(int i=0;i<s_consumers.size();i++){
                s_consumers.get(i).change_resolution(w,h);
            }
        }
    }
  /**
   * Returns null when the camera cannot be opened, the requested stream fails to initialize, or
   * "has_ssrc" is missing or not one of "1000", "1001" or "10000".
   */
  @Override
  public VideoEncoder createEncoder(VideoCodecInfo videoCodecInfo) {
        if(mCamera == null ){
            //打开摄像头, 这里最好使用异步的方式，否则可能延时比较大，
            if(videoCodecInfo.issip && videoCodecInfo.params != null && videoCodecInfo.params.get("has_ssrc") != null && videoCodecInfo.params.get("has_ssrc").equals("1000")) {
                use_thread = true;
                postToRenderThread(()->{
                    open_camera_encoder();
                });
                int wait_times = 0;
                // Polls at most 20 times 10 ms, about 200 ms; interrupts are swallowed and the
                // loop keeps waiting.
                while(mCamera == null && wait_times < 20) {
                    wait_times++;
                    try{
                        TimeUnit.MILLISECONDS.sleep(10);
                    }catch (InterruptedException e){};
                }
                if (mCamera == null) {//创建失败
                    Logging.e(TAG,"failed to open camera:"+cameraId);
                    return null;
                }
            }else{
                open_camera_encoder();
            }
        }
        // Catches a failed synchronous open, where Uvc.open returned null.
        if (mCamera == null) {//创建失败
            return null;
        }
        //profile-level-id 不是 high profile 时，重新设置主码流的 profile
        if(videoCodecInfo.issip){
            String profile = videoCodecInfo.params.get("profile-level-id");
            if(profile != null && !profile.startsWith("64")){
                if(!use_thread) {
                    mCamera.setStreamProfile((byte) 0, (byte) 0, (byte) 0);
                }else{
                    postToRenderThread(()->{
                        mCamera.setStreamProfile((byte) 0, (byte) 0, (byte) 0);
                    });
                }
            }
        }
      Logging.e(TAG,"create encoder:"+videoCodecInfo.params.get("has_ssrc"));
      // For "1000" the main stream is set up on the calling thread even in executor mode; the
      // encoder is told framerate plus 10, e.g. 25 becomes 35.
      if(videoCodecInfo.params != null && videoCodecInfo.params.get("has_ssrc") != null && videoCodecInfo.params.get("has_ssrc").equals("1000"))
      {
            if(!main_stream_opened)
                initStream((byte)0);
            if(main_stream_opened) {
                return new UT12CameraVideoEncoder(videoCodecInfo.params,this,(byte)  0,width,height,framerate+10);
            }
        }
      // The sub stream encoder always uses 320x180 at 24 fps, whatever the factory's own size.
      if(videoCodecInfo.params != null && videoCodecInfo.params.get("has_ssrc") != null && videoCodecInfo.params.get("has_ssrc").equals("1001")) {
            if(!sub_stream_opened)
                initStream((byte)1);
          if(sub_stream_opened) {
              return new UT12CameraVideoEncoder(videoCodecInfo.params,this,(byte)  1,320,180,24);
          }
      }
      // Unlike "1000", "10000" sets up the main stream on the executor when use_thread is set and
      // gives up after about 200 ms.
      if(videoCodecInfo.params != null && videoCodecInfo.params.get("has_ssrc") != null && videoCodecInfo.params.get("has_ssrc").equals("10000"))
      {
          if(!main_stream_opened) {
              if(!use_thread) {
                  initStream((byte) 0);
              }else {
                  postToRenderThread(()->{
                     initStream((byte) 0);
                  });
                  int wait_times = 0;
                  while(!main_stream_opened && wait_times < 20){
                      wait_times ++;
                      try{
                          TimeUnit.MILLISECONDS.sleep(10);
                      }catch (InterruptedException e){};
                  }
                  if(!main_stream_opened) {
                      Logging.e(TAG, "failed to open camera main stream:" + cameraId);
                      return null;
                  }
              }
          }
          if(main_stream_opened) {
              return new UT12CameraVideoEncoder(videoCodecInfo.params, this, (byte) 0, width, height, framerate + 10);
          }
      }
      return null;
  }
  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    // Insertion order is kept: hardware codecs, then software ones, then one extra H264 entry;
    // entries that compare equal are kept once.
    LinkedHashSet<VideoCodecInfo> supportedCodecInfos = new LinkedHashSet<>();

    supportedCodecInfos.addAll(Arrays.asList(hardwareVideoEncoderFactory.getSupportedCodecs()));
    supportedCodecInfos.addAll(Arrays.asList(softwareVideoEncoderFactory.getSupportedCodecs()));

    Map<String,String> params = H264Utils.getDefaultH264Params_0(false);
    supportedCodecInfos.add(new VideoCodecInfo("H264",params));
    return supportedCodecInfos.toArray(new VideoCodecInfo[supportedCodecInfos.size()]);
  }
  @Override
  protected void finalize() {
      if(use_thread){
          postToRenderThread(()->{
              close_camera_encoder();
          });
          //等待关闭
          int wait_times = 0;
          while(mCamera != null && wait_times < 20) {
              wait_times++;
              try{
                  TimeUnit.MILLISECONDS.sleep(10);
              }catch (InterruptedException e){};
          }
      }else {
          close_camera_encoder();
      }
  }
    public  void dispose(){
        // In executor mode the close is queued behind any pending open or stream setup, and the
        // caller waits up to about 200 ms for mCamera to turn null.
        if(use_thread) {
            postToRenderThread(() -> {
                close_camera_encoder();
            });
            //等待关闭
            int wait_times = 0;
            while (mCamera != null && wait_times < 20) {
                wait_times++;
                try {
                    TimeUnit.MILLISECONDS.sleep(10);
                } catch (InterruptedException e) {
                }
                ;
            }
        }else{
            close_camera_encoder();
        }
    }
    public  void close_camera_encoder()
    {

        // Exceptions from stopPreview or release are swallowed; the fields are reset regardless,
        // so a later createEncoder or Subscribe reopens the camera and sets the streams up again.
        // Consumer lists are kept.
        try{

            if(mCamera != null){

                mCamera.stopPreview();
                mCamera.release();
                Logging.d(TAG,"UT12 Camera H264 encoder released finally!");
            }
          mCamera = null;
        }catch(Exception e){
        }
        mCamera = null;
        main_stream_opened = false;
        sub_stream_opened = false;
    }
    /**
     * Expects mCamera to be non-null. Each step is checked in order; the first non-zero return
     * logs and returns false with the open flag left false, so the next caller retries from
     * openStream. Stream 1 always gets 320x180, 20 fps and bitrate 200.
     */
    private boolean initStream(byte id)
    {
        //对每个流单独进行配置
        if(mCamera.openStream(id) != 0) {
            Logging.e(TAG, "open mCamera stream failed:" + id);
            return false;
        }
        if(mCamera.setStreamEncodeType(id,(byte)5) != 0){
            Logging.e(TAG, "set UT12 Camera encode type failed");
            return false;
        }
        if(id == 0) {
            if (mCamera.setStreamVideoSize(id, width, height) != 0) {
                Logging.e(TAG, "set UT12 Camera video size failed,stream=" + id);
                return false;
            }
        }else{
            if (mCamera.setStreamVideoSize(id, 320, 180) != 0) {
                Logging.e(TAG, "set UT12 Camera video size failed,stream=" + id);
                return false;
            }
        }
        if(id == 0) {
            // Camera 0's main stream gets the configured rate; other cameras get two less, e.g. 30
            // becomes 28.
            if (cameraId == 0) {
                if (mCamera.setStreamFrameRate(id, (byte) (framerate)) != 0) {
                    Logging.e(TAG, "set UT12 Camera frame rate failed,stream_type=" + id);
                    return false;
                }
            }else {
                if (mCamera.setStreamFrameRate(id, (byte) (framerate - 2)) != 0) {
                    Logging.e(TAG, "set UT12 Camera frame rate failed,stream_type=" + id);
                    return false;
                }
            }
        }else{
            if (mCamera.setStreamFrameRate(id, (byte) (20)) != 0) {
                Logging.e(TAG, "set UT12 Camera frame rate failed,stream_type=" + id);
                return false;
            }
        }
        if(id == 0 ) {
            if (mCamera.setStreamBitRate(id, (byte) 5, (byte) 0, (byte) 20, (byte) 40, bitrate) != 0) {
                Logging.e(TAG, "set UT12 Camera bit rate failed,bitrate=" + bitrate);
                return false;
            }
        }else{
            if (mCamera.setStreamBitRate(id, (byte) 5, (byte) 0, (byte) 20, (byte) 40, 200) != 0) {
                Logging.e(TAG, "set UT12 Camera bit rate failed,bitrate=" + bitrate);
                return false;
            }
        }
        Logging.e(TAG, "set UT12 Camera bit rate,bitrate=" + bitrate);
        // 400 is also the value requestKeyFrame restores after each request.
        if(mCamera.setStreamIDR(id,400) != 0){
            Logging.e(TAG, "set UT12 Camera I Frame Interval failed: 30s!");
            return false;
        }
        if(mCamera.setStreamProfile(id,(byte)2,(byte)0) != 0){
            Logging.e(TAG, "set UT12 Camera profile to high failed!");
            return false;
        }
        if(id == 0) {
            main_stream_opened = true;
        }
        else {
            sub_stream_opened = true;
        }
        return true;
    }
    @Override
    public void requestKeyFrame(boolean b) {
        // The boolean is ignored; the request always targets the main stream.
        requestKeyFrame((byte) 0);
    }
    @Override
    public void requestKeyFrame(byte id) {
        // Each request sets the IDR value to 0, resends the bitrate and restores 400. Stream 1
        // always uses the plain calls, even in executor mode. Nothing happens for a stream that is
        // not open, and exceptions are logged, not rethrown.
        if(mCamera != null) {
            Logging.w(TAG,"ask keyframe for stream:"+id);
            try {
                if (id == 0 && main_stream_opened) {
                    if(!use_thread) {
                        mCamera.setStreamIDR(id, (int) 0);
                        mCamera.setStreamBitRate(id, (byte) 5, (byte) 0, (byte) 20, (byte) 40, bitrate);
                        mCamera.setStreamIDR(id, (int) 400);
                    }else {
                        mCamera.setStreamIDRSync(id, (int) 0);
                        mCamera.setStreamBitRateSync(id, (byte) 5, (byte) 0, (byte) 20, (byte) 40, bitrate);
                        mCamera.setStreamIDRSync(id, (int) 400);
                    }
                }
                if (id == 1 && sub_stream_opened) {
                    mCamera.setStreamIDR(id, (int) 0);
                    mCamera.setStreamBitRate(id, (byte) 5, (byte) 0, (byte) 20, (byte) 40, 200);
                    mCamera.setStreamIDR(id, (int) 400);
                }

            }catch(Exception e){
                Logging.w(TAG,"Somthing is wrong with request keyframe!");
                e.printStackTrace();
            }
        }
    }
    /**
     * Open attempts are serialized so one from the calling thread and one from the executor can't
     * both call Uvc.open.
     */
    private final Object handlerLock = new Object();
    private void open_camera_encoder()
    {
        synchronized (handlerLock) {
            if(mCamera != null){
                Logging.e(TAG,"Camera is alread opened,id="+cameraId);
                return;
            }
            mCamera = Uvc.open(cameraId);

            if(mCamera == null)
            {
                Logging.e(TAG,"init UT12 Camera Encoder failed,id="+cameraId);
            }else{
                //设置回调函数，等待编码结果
                mCamera.setPreviewCallback(this);
                mCamera.startPreview();
            }

        }
    }
    @Override
    public void Subscribe(RawH264Consumer consumer,byte streamid) {
        if(mCamera == null ) {
            if(use_thread){
                postToRenderThread(()->{
                   open_camera_encoder();
                });
                //等待打开成功
                int wait_times = 0;
                while (mCamera == null && wait_times < 20) {
                    wait_times++;
                    try{
                        TimeUnit.MILLISECONDS.sleep(10);
                    }catch (InterruptedException e){};
                }
            }else {
                open_camera_encoder();
            }
        }
        if(mCamera == null){//创建失败
            return;
        }
        Logging.w(TAG,"subscribe streamid:" + streamid+" "+m_consumers.size()+" "+s_consumers.size()+" cameraid="+cameraId);
        if (streamid == 0) {
            if (!main_stream_opened) {
                if(!use_thread) {
                    initStream((byte) 0);
                }else{
                    postToRenderThread(()->{
                        initStream((byte)0);
                    });
                    int wait_times = 0;
                    while(!main_stream_opened && wait_times <20){
                        wait_times++;
                        try{
                            TimeUnit.MILLISECONDS.sleep(10);
                        }catch (InterruptedException e){};
                    }
                }
            }
            if (!m_consumers.contains(consumer)) {
                m_consumers.add(consumer);
                consumer.change_resolution(width, height);
            }
        } else {
            if(small_use_substream) {//采用子码流
                if (!sub_stream_opened) {
                    initStream((byte) 1);
                }
                if (!s_consumers.contains(consumer)) {
                    s_consumers.add(consumer);
                }
            }else
            {
                Logging.e(TAG,"not support substream for small send video!");
            }
        }
        Logging.w(TAG,"after subscribe streamid:" + streamid+" "+m_consumers.size()+" "+s_consumers.size()+" cameraid="+cameraId+" use thread="+use_thread);
    }

    @Override
    public void Unsubscribe(RawH264Consumer consumer,byte streamid) {
        Logging.w(TAG,"unsubscribe streamid:" + streamid+" "+m_consumers.size()+" "+s_consumers.size()+" cameraid="+cameraId);
        // Null consumers and ids other than 0 and 1 are ignored; removing the last consumer leaves
        // the stream and camera open.
        if(streamid == 0 && consumer != null ) {
            m_consumers.remove(consumer);
        }
        if ( streamid == 1 && consumer != null) {
            s_consumers.remove(consumer);
        }
        Logging.w(TAG,"after unsubscribe streamid:" + streamid+" "+m_consumers.size()+" "+s_consumers.size()+" cameraid="+cameraId+" usethread="+use_thread);
    }

    /**
     * Holds the caller's array as given; it is sent unchanged as one NAL buffer on every callback.
     */
    private byte[] image_h264_content;
    @Override
    public void switchToUseImage(byte[] image) {
        // Open streams drop to 3 fps, so callbacks, and with them the repeated image, keep coming
        // at a low rate.
        use_image_h264 = true;
        Logging.d(TAG,"switch to  image!");
        image_h264_content = image;
        //降低帧率来减少性能损耗
        if (main_stream_opened) {
            mCamera.setStreamFrameRate((byte) 0, (byte) 3);

        }
        if (sub_stream_opened) {
            mCamera.setStreamFrameRate((byte) 1, (byte) 3);
        }
    }

    @Override
    public void switchBackToCamera() {
        //请求I帧
        if(m_consumers.size() > 0 && use_image_h264) {
            main_need_pause = true;
        }
        if (s_consumers.size() > 0 && use_image_h264) {
            sub_need_pause = true;
        }
        if (main_stream_opened) {
            // The main stream is restored to framerate; on cameras other than 0 this differs from
            // the framerate - 2 initStream set.
            mCamera.setStreamFrameRate((byte) 0, (byte) framerate);
        }
        if (sub_stream_opened) {
            mCamera.setStreamFrameRate((byte) 1, (byte) 20);
        }
        use_image_h264 = false;
        Logging.d(TAG,"switch back to  Camera!");
    }
    @Override
    public void onPreviewFrame(byte[] data,Uvc camera) {
        //首字节低两位为码流编号( 0-主码流; 1-次码流)，读取后恢复起始码的首字节
        int length = data.length;
        byte head = data[0];
        data[0] = (byte)((data[1] == 0)?0:0xff);
        byte id = (byte)(head&0x03);
        // Image mode only applies when the image has more than 10 bytes; the camera frame itself
        // is discarded.
        if(use_image_h264 && image_h264_content != null && image_h264_content.length > 10){
            //直接返回我们编码好的内容
            if(id == 0){
                for(RawH264Consumer c : m_consumers){
                    c.OnH264Nal(image_h264_content);
                }
            }
            if(id == 1){
                for(RawH264Consumer c : s_consumers){
                    c.OnH264Nal(image_h264_content);
                }
            }
            return;
        }
        if(data != null && data.length >= 5) {
            if (id == 0) {
                if(main_need_pause){//等待主码流的I帧
                    // E.g. data[4] = 0x67 gives 0x67 & 0x1f = 7 (an SPS), which ends the wait;
                    // 0x41 gives 1, so the frame is dropped and another key frame is requested.
                    byte header = (byte) (data[4]&0x1f);//H264 nal的类型
                    Logging.w(TAG, "ut12 need pause framerate=" + framerate+" nal header="+header);
                    if (header != 7) {
                        //主码流，总是要求立即返回I帧
                        this.requestKeyFrame((byte) 0);
                        return;
                    } else {
                        main_need_pause = false;
                    }
                }
                if (m_consumers.size() > 0) {
                    for (RawH264Consumer c : m_consumers)
                        c.OnH264Nal(data);
                }
                // Post-increment logs on main frames 1, 101, 201 and so on; frames dropped while
                // waiting for an SPS are not counted.
                if (total_previews++ % 100 == 0) {
                    Logging.w(TAG, "total previews=" + total_previews + " settings framerate=" + framerate);
                }
            }
            if (id == 1) {
                if(sub_need_pause) {//等待次码流的I帧
                    byte header = (byte) (data[4]&0x1f);//H264 nal的类型
                    if (header != 7) {
                        //次码流，总是要求立即返回I帧
                        this.requestKeyFrame((byte) 1);
                        return;
                    } else {
                        sub_need_pause = false;
                    }
                }

                if (s_consumers.size() > 0) {
                    for (RawH264Consumer c : s_consumers)
                        c.OnH264Nal(data);
                }
            }
        }
    }
    @Override
    public boolean isH265() {
        return false;
    }
    @Override
    public byte[] poll() {
        return null;
    }

}
