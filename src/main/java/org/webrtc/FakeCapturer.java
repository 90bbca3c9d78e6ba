/*
 * Produces synthetic video: startCapture builds a fixed 160x90 I420 image once, and a daemon timer
 * calls tick. Each tick copies that image into a fresh JavaI420Buffer and hands the same
 * VideoFrame to every registered CapturerObserver before releasing it. Observers live in a
 * copy-on-write list, so they can be added or removed while the timer thread iterates. The timer
 * is scheduled only on the first startCapture. stopCapture just sets a flag that makes tick return
 * early, and dispose cancels the timer.
 */
package org.webrtc;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FakeCapturer
implements VideoCapturer{
  private static final String TAG = "FakeCapturer";

  private List<CapturerObserver> capturerObservers;
  private byte[] yuv;
  private int frameWidth;
  private int frameHeight;
  private final Timer timer;
  private final TimerTask tickTask;
  /**
   * Starts true so that ticks deliver nothing until startCapture runs.
   */
  private boolean stopped;

  /**
   * A TimerTask can be scheduled only once, so this flag keeps repeated startCapture calls from
   * scheduling tickTask again.
   */
  private boolean scheduled;
  private int total;
  private int ticked;
  private Lock lock;

  @Override
  public void changeCaptureFormat(int width, int height, int fps) {

  }

  @Override
  public boolean isScreencast() {
    return true;
  }

  public FakeCapturer() throws IOException {

    capturerObservers = new CopyOnWriteArrayList<>();
    timer = new Timer("FakeCapturer", true);
    tickTask =
        new TimerTask() {
          @Override
          public void run() {
            tick();
          }
        };
    stopped = true;
    scheduled = false;
    total = 0;
    ticked = 0;

    lock = new ReentrantLock();
  }

  // Fills an I420 frame with Y=0x10 and U=V=0x80.
  public static void fake_i420( byte[] data, int width, int height) {
    int x, y;
    // Planes are laid out back to back: Y at 0, U at width*height and V one rounded-up quarter
    // later; for 160x90 the offsets are 0, 14400 and 18000.
    int i=0, i_p=width*height, i_q=i_p + (width*height+3)/4;
    for(y=0; y<height; y++) {
      for(x=0; x<width; x++) {
        data[i++] = (byte) 0x10 ;
        // Chroma is subsampled 2x2, so one U byte and one V byte are written per even row and even
        // column, giving 80*45 = 3600 each for 160x90.
        if( y%2==0 && x%2==0) {
          data[i_p++] = (byte) 0x80 ;
          data[i_q++] = (byte) 0x80 ;
        }
      }
    }
  }
  private VideoFrame bitmap2vframe() {
    lock.lock();
    try {
      final long adjustedTimestampNs = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
      final JavaI420Buffer buffer =
          JavaI420Buffer.allocate(frameWidth,frameHeight);

      ByteBuffer dataY = buffer.getDataY();
      ByteBuffer dataU = buffer.getDataU();
      ByteBuffer dataV = buffer.getDataV();

      final int chromaHeight = (frameHeight + 1) / 2;
      final int sizeY = frameHeight * buffer.getStrideY();
      final int sizeU = chromaHeight * buffer.getStrideU();
      final int sizeV = chromaHeight * buffer.getStrideV();
      final int framesize=frameWidth*frameHeight;

      // The post-increment logs on the first call and then on every 1000th call.
      if(total++ % 1000 == 0) {
        Logging.d(TAG ,"bitmap2vframe: sizeY=" + sizeY
                + " sizeU=" + sizeU + " sizeV=" + sizeV+" framesize="+framesize
                +" "+frameHeight+"*"+frameWidth );
      }
      // Planes are copied with the same offsets fake_i420 used, and each plane is rewound so
      // readers start at position 0.
      dataY.put(yuv,0,framesize);
      dataY.rewind();

      dataU.put(yuv, framesize, framesize/4);
      dataV.put(yuv, framesize + (framesize+3)/4, framesize/4);

      dataU.rewind();
      dataV.rewind();

      return new VideoFrame(buffer, 0, adjustedTimestampNs);
    } catch(Exception e) {
      return null;
    } finally {
      lock.unlock();
    }
  }


  public void tick() {
    if(stopped) return;
    ticked ++;
    VideoFrame vf = bitmap2vframe();
    if(vf != null) {
      for (CapturerObserver observer : capturerObservers) {
        // The counter is reset inside the observer loop, so the log and the reset happen only
        // while at least one observer is registered.
        if (ticked % 100 == 0){
          Logging.d(TAG, "fake (image) another 100 frame ticked!");
          ticked = 0;
        }
        observer.onFrameCaptured(vf);
      }
      // Released once after all observers ran; an observer that keeps the frame must retain it
      // itself.
      vf.release();
    }
  }

  @SuppressWarnings("FutureReturnValueIgnored")
  @Override
  public void initialize(
      SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    if(capturerObserver!= null)
      capturerObservers.add(capturerObserver);
  }

  @Override
  public void startCapture(int width, int height, int framerate) {
    // The fake frame size is fixed regardless of the requested size.
    frameWidth = 160 ;
    frameHeight = 90;
    final int framesize = frameWidth * frameHeight;
    // The buffer holds two rounded-up chroma quarters plus 1024 spare bytes: 14400 + 2*3600 + 1024
    // = 22624 for 160x90.
    final int buffersize = framesize + ((framesize+3)/4)* 2 + 1024;
    yuv = new byte[buffersize];
    fake_i420(yuv,frameWidth,frameHeight);

    if (!scheduled) {
      Logging.d(TAG, "FakeCapture framerate=" +framerate
          +" width="+width+" height="+height);
      // The period is 1000/(framerate+1) ms, for example 1000/31 = 32 ms at 30 fps, and the first
      // tick fires immediately.
      timer.schedule(tickTask, 0, 1000 / (framerate+1));
      scheduled = true;
    }
    stopped = false;
  }

  @Override
  public void stopCapture() throws InterruptedException {
    // The timer keeps running; ticks just return early until startCapture clears the flag.
    stopped = true;
  }

  public void addCaptureObserver(CapturerObserver capturerObserver) {
    if(capturerObserver!= null)
      capturerObservers.add(capturerObserver);
  }

  public void deleteCaptureObserver(CapturerObserver capturerObserver) {
    if(capturerObserver!= null)
      capturerObservers.remove(capturerObserver);
  }

  @Override
  public void dispose() {
    stopped = true;
    if (scheduled) {
      timer.cancel();
      scheduled = false;
    }
  }

}
