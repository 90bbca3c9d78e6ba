/*
 * Turns a queue of H.264 NAL units with 4-byte start codes into VideoFrames for WebRTC.
 * startCapture starts a thread that calls tick in a loop while scheduled; tick creates and
 * initializes the native H264Decoder on first use, and decode takes one NAL from the shared queue
 * and feeds it in. Decoded frames come back through onDecodedFrame, which restamps them, thins
 * delivery to observers and keeps the latest frame while a NAL is being decoded. While the queue
 * stays empty, that kept frame is delivered again about every 300 ms. myrelease stops the loop,
 * waits briefly for a decode in progress, releases the native decoder, joins the thread and drains
 * the queue.
 */
package org.webrtc;

import android.content.Context;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Video capturer that decodes a raw h264 nal stream into frames.
 */
public class RawH264Capturer implements  VideoCapturer, MyDecoderCallback{
  private static final String TAG = "RawH264Capturer";
   private int width;
   private int height;
   private int framerate;
  private List<CapturerObserver> capturerObservers = new CopyOnWriteArrayList<CapturerObserver>();
  /**
   * Filled by the producer outside this class; each entry is one NAL with its start code, and the
   * whole queue is drained on release.
   */
  private ConcurrentLinkedQueue<byte[]>  nal_queue;
  private  final EglBase.Context sharedContext;
  private H264Decoder decoder;
  /**
   * Native handles returned by H264Decoder; zero means none, and both are passed back to Release.
   */
  private long nativedecoder;
  private long decodercallback;

  private Thread outputThread;
  private volatile boolean stopped;
  /**
   * scheduled keeps the thread looping and stopped makes tick return at once; both are volatile
   * because the decode thread reads them while other threads write them.
   */
  private volatile boolean scheduled;
  private int ticked; // decoded frame counts
  private int sum_errors;
  private int frame_decoded;
  /**
   * True while decode runs, so myrelease can wait before freeing the native decoder under it.
   */
  private volatile boolean decoding;

  private boolean decoder_initialized;

 // add the capability to reduce the frame rate
  private long last_frame_time;

  /**
   * Set only while Decode runs, so only frames reported during that call are kept for replay.
   */
  private boolean need_backup; // backup the last frame to make it as the last snapshot
  private VideoFrame last_frame;
  public RawH264Capturer(EglBase.Context eglContext,ConcurrentLinkedQueue<byte[]> nal_queue) throws Exception{
    this.sharedContext = eglContext;
    this.nal_queue = nal_queue;
    this.stopped  = false;
    this.scheduled = false;
    this.ticked = 0;
    this.sum_errors =0;
    this.frame_decoded = 0;

    this.nativedecoder = 0;
    this.decodercallback = 0;
    this.decoding = false;

    this.need_backup = false;
    this.last_frame = null;

    this.last_frame_time = System.currentTimeMillis();
  }

  /**
   * The loop has no sleep of its own; its only pause is the short one decode takes when the queue
   * is empty.
   */
  private Thread createOutputThread() {
    return new Thread("RawH264Capture.decodeThread") {
      @Override
      public void run() {
        while(scheduled){
          tick();
        }
      }
    };
}

  /**
   * The join is skipped when the decode thread calls this itself, since it would otherwise wait on
   * itself forever; an interrupt during the join is restored on the caller's thread.
   */
  private void stopOnOutputThread() {
    // Clears the flag and waits for the thread to exit after its current tick.
    this.scheduled = false;
    Thread thread = this.outputThread;
    if(thread != null && thread != Thread.currentThread()){
      try{
        thread.join();
      }catch(InterruptedException e){
        Thread.currentThread().interrupt();
      }
    }

    this.outputThread = null;
  }

  /**
   * Any earlier native decoder is released before it is replaced, and decoder_initialized is
   * cleared so the next tick runs initDecode.
   */
  private void reset_decoder(){
    if(this.nativedecoder != 0){
            this.decoder.Release(this.nativedecoder, this.decodercallback);
            this.decoder = null;
            this.nativedecoder = 0;
            this.decodercallback = 0;
    }
    
    this.decoder = new H264Decoder();
    this.nativedecoder = this.decoder.createNativeVideoDecoder();
    Logging.d(TAG, "create Raw FFmpeg decoder =" + this.nativedecoder);
    this.decoder_initialized = false;
}

  @Override 
  public void onDecodedFrame(VideoFrame frame){

    // Null frames are counted, and every tenth one is logged.
    if(frame == null){
      if(this.sum_errors % 10 ==0){
        Logging.e(TAG, "Raw FFmpeg (capture) got null video frames. errors=" + this.sum_errors);  
      }
      this.sum_errors++;
     return;
    }

     {
          // The decoder's timestamp is replaced with the current elapsed-realtime clock in
          // nanoseconds.
          long timestampNS = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
          VideoFrame decodedFrame1 = new VideoFrame(frame.getBuffer(), frame.getRotation(), timestampNS);
          if(this.frame_decoded++ % 100 == 0){
            Logging.d(TAG,"Raw FFmpeg 100 video frames decoded="+this.frame_decoded + " ts="+ decodedFrame1.getTimestampNs());
          }
          // every sixth frame is dropped unless more than 200ms passed since the last delivery
          if(this.frame_decoded % 6 !=0 || System.currentTimeMillis() - last_frame_time > 200){
              last_frame_time = System.currentTimeMillis();
              for(int i = 0;i<capturerObservers.size();i++)
              {
                capturerObservers.get(i).onFrameCaptured(decodedFrame1);   
              } 
          }

          // The previous kept frame is released before it is replaced; the new one wraps the same
          // buffer as the delivered frame.
          if(need_backup){
            if(last_frame != null){
                last_frame.release();
                last_frame = null;
            }
          
            last_frame = new VideoFrame(decodedFrame1.getBuffer(), decodedFrame1.getRotation(),decodedFrame1.getTimestampNs());
          }
      }
    
  }

  private int decode(){

      // -8 is the no-data code that tick handles quietly.
      int ret = -8;

      byte[] nal = this.nal_queue.poll(); // with a 4-byte start code
      
      if(nal != null && nal.length >= 5){
          boolean is_keyframe = false;

          // The low 5 bits of the header are the H.264 type; IDR (5), SPS (7) and PPS (8) are all
          // sent to the decoder flagged as key frames.
          int nal_type = nal[4] & 0x1f;
          if(nal_type == 0x05 || nal_type == 0x07 || nal_type == 0x08){
            is_keyframe = true;
            Logging.d(TAG, "Raw FFmpeg got the new keyframe:"+nal_type);
          }
          boolean need_reconfig = false;
          // get width/height from nal
          if(nal_type == 0x07){
            // The SPS body starts at index 5, after the start code and the header. A new size is
            // only stored and logged, not passed to the decoder, and a parse failure is logged
            // while decoding goes on.
            try{
              ByteBuffer nals = ByteBuffer.allocateDirect(nal.length);
              nals.put(nal, 5, nal.length - 5);
              ((Buffer) nals).rewind();
              int[] size = SeqParameterSet.read(nals).getPicSize();
              if (size != null) {

                if (size[0] != width){
                  width = size[0];
                  need_reconfig = true;
                }
                if (size[1] != height) {
                  height = size[1];
                  need_reconfig = true;
                }
               
              }

               if(need_reconfig){
                  Logging.d(TAG, "Raw FFmpeg got the new width/height:"+width+"*"+height);
                }
            }catch(Exception e){
              Logging.e(TAG, "Raw FFmpeg failed to get sps", e);
            }
            
          }

         
          // Lets onDecodedFrame keep the frames this Decode call reports; tick clears the flag
          // again afterwards.
          need_backup = true;
          //decode the pending pkt
          ret = decoder.Decode(this.nativedecoder,is_keyframe,SystemClock.elapsedRealtime(), nal);

      }else{
           // Empty queue: pause briefly, and ignore any interrupt.
           try{
             TimeUnit.NANOSECONDS.sleep(50);
           }catch(InterruptedException e){
           }

        // After 300 ms without a delivery, the kept frame is delivered again. need_backup is
        // cleared first so it does not replace itself, and returning 0 counts the replay as a
        // tick.
        if(this.last_frame != null && (System.currentTimeMillis() - this.last_frame_time >= 300)){
            need_backup = false;
            Logging.d(TAG, "Raw FFmpeg no data avaiable\u001a deliver last frame:ts="+this.last_frame.getTimestampNs()/1000000);
            onDecodedFrame(this.last_frame);
            ret = 0;
        }else{
            ret = -8;
        }
      }

      return ret;
  }

    /**
   * Start to decode frames to images, and call a callback to render.
   */
  public void tick() {
    // Checked first so ticks that are still running after myrelease do nothing.
    if(this.stopped){return;}
    // Runs on the first tick and after every release. If initDecode returns 0, the tick gives up
    // and the next tick tries again with the same native decoder.
    if(!this.decoder_initialized){
      //initilize decoder here
      if(this.nativedecoder == 0){
       this.reset_decoder();
      }
      if(this.nativedecoder != 0){
        long callback = this.decoder.initDecode(this.nativedecoder, this.width, this.height, this);
        if(callback == 0){
          Logging.e(TAG, "Raw FFmpeg decoder can not be initilized!");
          return;
        }else{
          Logging.e(TAG, "Raw FFmpeg decoder initilaized with callback="+callback);
          this.decodercallback = callback;
          this.decoder_initialized = true;
        }
      }else{
        Logging.e(TAG, "Raw FFmpeg decoder can not be initilized!");
        return;
      }
    }
    // stopped is checked again after decoding is set, so myrelease either sees the flag or this
    // tick sees the stop.
    this.decoding = true;
    if(this.stopped){this.decoding = false; return;}
    int ret =  decode();
    this.decoding = false;
    this.need_backup = false;
    // 0 means a NAL was decoded or a frame replayed; every other code except -8 is counted as an
    // error and logged.
    if(ret == 0){
      this.ticked++;
      if(this.ticked %100 ==0){
        Logging.d(TAG, "Raw FFmpeg 100 frame ticked="+ticked);
      }
      return;
    }else if(ret == -8){// no data available, keep ticking without logging
      return;
    }else{
      Logging.e(TAG, "Raw FFmpeg decode error! ret="+ret);
      this.sum_errors++;
      if(sum_errors%10 ==0){
         Logging.d(TAG, "Raw FFmpeg decoder error reached limit,errors="+sum_errors);
      }
    }
  }

  /**
   * Only the observer is kept; null is ignored.
   */
  @Override
  public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
              CapturerObserver capturerObserver){
      if(capturerObserver!= null){
        this.capturerObservers.add(capturerObserver);
      }     
  }

  /**
   * A frame rate of zero or less becomes 5. The size given here is the one used at the next
   * initDecode. The thread starts only if it is not already running, and stopped is cleared
   * afterwards, so its first ticks may return early.
   */
  @Override
  public void startCapture(int width,int height,int framerate) {
      this.width = width;
      this.height = height;
      if (framerate <= 0) {
          framerate = 5;
      }
      this.framerate = framerate;

      if (!this.scheduled) {
          this.scheduled = true;
          outputThread = createOutputThread();
          outputThread.start();
      }

      this.stopped = false;
  }

  @Override
  public void stopCapture()
      throws InterruptedException {
     myrelease();
  }

  public void addCaptureObserver(CapturerObserver ob){
    if(ob != null){
      this.capturerObservers.add(ob);
    }
  }

  public void deleteCaptureObserver(CapturerObserver ob){
    if(ob != null){
      this.capturerObservers.remove(ob);
    }
  }

  
  /**
   * A changed frame rate causes a full release of the decoder, the thread and the queue before the
   * thread is started again.
   */
  @Override
  public void changeCaptureFormat(int width,int height, int framerate) {
    if (framerate <= 0) {
      framerate = 5;
    }
    if(this.framerate != framerate){
        myrelease();
        this.framerate= framerate;
    }

     if (!this.scheduled) {
          this.scheduled = true;
          outputThread = createOutputThread();
          outputThread.start();
      }

    this.stopped = false;
  }

  /**
   * The order matters: stopped halts new work, the wait gives a decode in progress up to about 100
   * ms, and only then is the native decoder freed; the thread is joined after that, and the queue
   * and kept frame are cleared last.
   */
  private void myrelease(){
    this.stopped = true;
      int total_check = 0;
      if(this.decoder_initialized){
          while(this.decoding && total_check++ < 100){
                try{
                  TimeUnit.NANOSECONDS.sleep(1000*1000);
                }catch(InterruptedException e){

                }
          }

          this.decoder_initialized = false;
          
          this.decoder.Release(this.nativedecoder,this.decodercallback);
          this.nativedecoder = 0;
          this.decodercallback = 0;
      }

      this.stopOnOutputThread();

      // drain pending nals
      while(this.nal_queue.poll() != null){
      }

       if(this.last_frame != null){
           this.last_frame.release();
           this.last_frame = null;
        }
  }

  @Override
  public void dispose() {
      myrelease();
  }

  /**
   * Always reports a screencast source.
   */
  @Override
  public boolean isScreencast() {
    return true;
  }

}
