/*
 * Turns a still image, given as a Bitmap or decoded from a file path as ARGB_8888, into an I420
 * byte array and hands it to WebRTC capturer observers as a repeating video frame. The
 * constructors and both setNew methods convert the pixels with conver_argb_to_i420 into the yuv
 * field and clear vframe_validated. A java.util.Timer started by startCapture calls tick at a
 * fixed period. tick either rewraps the buffer of the last built frame with a fresh timestamp or,
 * after an image change, releases the old frame and copies yuv into a new JavaI420Buffer through
 * bitmap2vframe. The ReentrantLock guards yuv and its size between the setters and bitmap2vframe,
 * while tick and dispose synchronize on the instance.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ImageFileCapturer implements VideoCapturer {
    private static final String TAG = "ImageFileCapturer";
    /**
     * tick iterates a snapshot of this list, so observers can be added or removed from other
     * threads while frames are being delivered.
     */
    private List<CapturerObserver> capturerObservers;
    private int frameWidth;
    private int frameHeight;
    /**
     * Starts true, so tick returns at once until startCapture clears it.
     */
    private boolean stopped;
    /**
     * The timer task is scheduled at most once; later startCapture calls only clear stopped.
     */
    private boolean scheduled;
    private int total;
    /**
     * Counts ticks since the last progress log and is reset to 0 every 100 delivered frames.
     */
    private int ticked;
    /**
     * Holds the Y plane, then U, then V, followed by 1024 spare bytes.
     */
    private byte[] yuv;
    private final Timer timer;
    private final TimerTask tickTask;
    private Lock lock;
    /**
     * Cached frame whose buffer is reused while vframe_validated is true; the setters clear the
     * flag so the next tick rebuilds it.
     */
    private VideoFrame lastVideoFrame;
    private boolean vframe_validated;

    public ImageFileCapturer(Bitmap bm) throws IOException {
        this.capturerObservers = new CopyOnWriteArrayList<>();
        this.timer = new Timer();
        this.lock = new ReentrantLock();
        this.tickTask = new TimerTask() {
            public void run() {
                ImageFileCapturer.this.tick();
            }
        };
		
		// The timer and task already exist when this throws, but no task has been scheduled on the
		// timer.
		if (bm == null) {
		    throw new IOException("bitmap can not be null!");
		}	
		
		frameWidth =bm.getWidth();
		frameHeight=bm.getHeight();
		
		// Planes are laid out as Y (w*h bytes), then U and V at ((w+1)/2)*((h+1)/2) bytes each, plus 1024
		// spare bytes. For 640x480 that is 307200 + 76800 + 76800 + 1024 = 461824 bytes.
		yuv = new byte[frameWidth*frameHeight+((frameWidth+1)/2)*((frameHeight+1)/2)*2+1024];
		for (int i = 0; i < yuv.length; i++) yuv[i]=0;
		
		int[] pp=new int[frameWidth*frameHeight];
        // Fills one int per pixel, row-major with stride frameWidth, which is the layout
        // conver_argb_to_i420 expects.
        bm.getPixels(pp, 0, frameWidth, 0 , 0, frameWidth, frameHeight ) ;
		
		conver_argb_to_i420(yuv, pp, frameWidth, frameHeight);
        this.stopped = true;
        this.scheduled = false;
        this.total = 0;
        this.ticked = 0;
        this.lastVideoFrame = null;
        this.vframe_validated = false;		
    }
	
    public ImageFileCapturer(String imagePath) throws IOException {
        this.capturerObservers = new CopyOnWriteArrayList<>();
        this.timer = new Timer();
        this.lock = new ReentrantLock();
        this.tickTask = new TimerTask() {
            public void run() {
                ImageFileCapturer.this.tick();
            }
        };
		
		try{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// ARGB_8888 gives 8-bit channels, matching the masks used in the conversion.
			options.inPreferredConfig   =   Bitmap.Config.ARGB_8888; 
	        Bitmap bitmap = BitmapFactory.decodeFile(imagePath,options);
			
			// decodeFile returns null when the file cannot be read or decoded; the IOException is
			// logged by the catch below and rethrown.
			if (bitmap == null) {
			    throw new IOException("load image map failed!");
			}	
			
			frameWidth =bitmap.getWidth();
			frameHeight=bitmap.getHeight();
			
			yuv = new byte[frameWidth*frameHeight+((frameWidth+1)/2)*((frameHeight+1)/2)*2+1024];
			for (int i = 0; i < yuv.length; i++) yuv[i]=0;
			
			int[] pp=new int[frameWidth*frameHeight];
	        bitmap.getPixels(pp, 0, frameWidth, 0 , 0, frameWidth, frameHeight ) ;
			
			conver_argb_to_i420(yuv, pp, frameWidth, frameHeight);
		} catch (IOException e) {
            Logging.d("ImageFileCapturer", "Could not open image file: " + imagePath);
            throw e;
        }	

        this.stopped = true;
        this.scheduled = false;
        this.total = 0;
        this.ticked = 0;
        this.lastVideoFrame = null;
        this.vframe_validated = false;
    }
	
	// i420 frome rgb
	public void setNewImage(String newimagePath) throws IOException {
        // The new image is built in locals and only published after conversion succeeds, so a
        // failed decode leaves the previous image and size in place.
        lock.lock();
	    try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig   =   Bitmap.Config.ARGB_8888; 
	        Bitmap bitmap = BitmapFactory.decodeFile(newimagePath,options);
			
			if (bitmap == null) {
			    throw new IOException("load image map failed!");
			}	
			
			int newframeWidth =bitmap.getWidth();
			int newframeHeight=bitmap.getHeight();
			
			byte[] newyuv = new byte[newframeWidth*newframeHeight+((newframeWidth+1)/2)*((newframeHeight+1)/2)*2+1024];
			for (int i = 0; i < newyuv.length; i++) newyuv[i]=0;
			
			int[] pp=new int[newframeWidth*newframeHeight];
	        bitmap.getPixels(pp, 0, newframeWidth, 0 , 0, newframeWidth, newframeHeight ) ;
			
			conver_argb_to_i420(newyuv, pp, newframeWidth, newframeHeight);
			
		    // Width, height and yuv change together under the lock, so bitmap2vframe never pairs
		    // the size of one image with the data of another.
		    frameWidth =newframeWidth;
		    frameHeight=newframeHeight;
		    yuv=newyuv;
	    	
	    	// Forces the next tick to release the cached frame and copy the new yuv data.
	    	vframe_validated = false;
		} catch (Exception e) {
			throw e;
		} finally {
            lock.unlock();
		}
    }
	
	public void setNewBitmap(Bitmap bitmap) throws IOException {
        lock.lock();
	    try {
			// Thrown inside the try, so the finally block still unlocks.
			if (bitmap == null) {
			    throw new IOException("bitmap can not be null!");
			}	
			
			int newframeWidth =bitmap.getWidth();
			int newframeHeight=bitmap.getHeight();
			
			byte[] newyuv = new byte[newframeWidth*newframeHeight+((newframeWidth+1)/2)*((newframeHeight+1)/2)*2+1024];
			for (int i = 0; i < newyuv.length; i++) newyuv[i]=0;
			
			int[] pp=new int[newframeWidth*newframeHeight];
	        bitmap.getPixels(pp, 0, newframeWidth, 0 , 0, newframeWidth, newframeHeight ) ;
			
			conver_argb_to_i420(newyuv, pp, newframeWidth, newframeHeight);
			
		    frameWidth =newframeWidth;
		    frameHeight=newframeHeight;
		    yuv=newyuv;
	    	vframe_validated = false;
		} catch (Exception e) {
			throw e;
		} finally {
            lock.unlock();
		}
    }
	
	/**
	 * Expects rgb_a8 packed row-major with stride w, as getPixels fills it. It writes Y at index
	 * j*w+i, and U and V from offsets w*h and w*h+((w+1)/2)*((h+1)/2).
	 */
	public static void conver_argb_to_i420(byte[] yuvData, int[] rgb_a8, int w, int h) {
		// Adding 128 before the shift by 8 rounds to the nearest value instead of truncating.
		int bias = 128;
		int index = 0;
		int uIndex = 0, vIndex = 0;
		int r, g, b, y, u, v;
		int frameSize;
		
		frameSize = w * h;
                        
		uIndex = frameSize;
		// V starts after one chroma plane; for 5x3 the Y plane is 15 bytes, U starts at 15 and V
		// at 15 + 3*2 = 21.
		vIndex = uIndex + ((w + 1) / 2) * ((h + 1) / 2);
		index = 0;
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				
				// Alpha bits are masked out and ignored.
				r = (rgb_a8[index] & 0xff0000) >> 16;
				g = (rgb_a8[index] & 0xff00) >> 8;
				b = rgb_a8[index] & 0xff;
 
 				// well known RGB to YUV algorithm
				y = ( (  66 * r + 129 * g +  25 * b + bias) >> 8) +  16;
				// Worked values: white (255,255,255) gives y = (56100+128)>>8 + 16 = 235 and u = v
				// = 128; black gives y = 16, u = v = 128.
				u = ( ( -38 * r -  74 * g + 112 * b + bias) >> 8) + 128;
				v = ( ( 112 * r -  94 * g -  18 * b + bias) >> 8) + 128;
 
				// I420 has a full Y plane followed by separate U and V planes, each sampled
				//    by a factor of 2: one U and one V for every other pixel of every other scanline.
				yuvData[index++] = (byte) ((y < 0) ? 0 : ((y > 255) ? 255 : y));
				// Chroma comes from the top-left pixel of each 2x2 block without averaging; with
				// an odd width such as 5 the columns 0, 2 and 4 are sampled, giving (5+1)/2 = 3
				// values per row.
				if (j % 2 == 0 && i % 2 == 0) { 
					yuvData[uIndex++]= (byte)((u<0) ? 0 : ((u > 255) ? 255 : u));// U
					yuvData[vIndex++] = (byte)((v<0) ? 0 : ((v > 255) ? 255 : v));// V
				}
			}
		}
	}
	
    private VideoFrame bitmap2vframe() {
        VideoFrame videoFrame = null;
        lock.lock();
        try {
			long captureTimeNs = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
            JavaI420Buffer buffer = JavaI420Buffer.allocate(frameWidth, frameHeight);
            ByteBuffer dataY = buffer.getDataY();
            ByteBuffer dataU = buffer.getDataU();
            ByteBuffer dataV = buffer.getDataV();
            int chromaHeight = (frameHeight + 1) / 2;
            // These sizes, based on the buffer strides, are only logged; the copies below use the
            // width-based sizes.
            int sizeY = frameHeight * buffer.getStrideY();
            int sizeU = chromaHeight * buffer.getStrideU();
            int sizeV = chromaHeight * buffer.getStrideV();
			
			int framesize = frameWidth*frameHeight;
			int chromaSize = ((frameWidth+1)/2)*chromaHeight;
			
			Logging.d("ImageFileCapturer", "bitmap2vframe: sizeY="+sizeY+" sizeU="+sizeU+" sizeV="+sizeV+" framesize="+framesize+" "+frameHeight+"*"+frameWidth);
			
            // put advances each buffer's position, so rewind resets it to 0 for consumers that
            // read from the current position.
            dataY.put(yuv, 0, framesize); ((Buffer) dataY).rewind();
            dataU.put(yuv, framesize                            , chromaSize);
            dataV.put(yuv, framesize+chromaSize                 , chromaSize);((Buffer) dataU).rewind();((Buffer) dataV).rewind();
			
            // Rotation is 0; the frame owns the buffer allocated above.
            videoFrame = new VideoFrame(buffer, 0, captureTimeNs);
            vframe_validated = true;
            return videoFrame;
        } catch (Exception e) {
            Logging.e("ImageFileCapturer", "Something is wrong with image capture:" + e.getMessage());
            return null;
        } finally {
            lock.unlock();
        }
    }
    /**
     * Runs on the timer thread, and frames are only delivered while capture has been started and
     * not stopped.
     */
    public synchronized void tick() {
        if(this.stopped) {
            return;
        }
        this.ticked++;
		
        VideoFrame temp = null;
        if (this.vframe_validated && this.lastVideoFrame!= null) {
			// reuse the buffer of the last video frame
			long captureTimeNs = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
            // Only the timestamp changes; every tick after a rebuild sends the same pixel buffer.
            temp = new VideoFrame(this.lastVideoFrame.getBuffer(),this.lastVideoFrame.getRotation(), captureTimeNs);
        } else {
			// regenerate the frame from the current yuv data
			if (this.lastVideoFrame!= null) this.lastVideoFrame.release();
			
			this.lastVideoFrame=null;
            temp = bitmap2vframe();
            if (temp != null) {
                this.lastVideoFrame = temp;
            }
        }
		
		// Only ticks that produced a frame can trigger the log and reset the counter.
		if (this.ticked % 100 == 0 && temp != null) {
            Logging.d("ImageFileCapturer", "RawH264 (image) 100 frame ticked!");
			this.ticked = 0;
		}
		
        if (temp != null) {
            // Every registered observer receives the same frame object.
            for (CapturerObserver observer : this.capturerObservers) {
                observer.onFrameCaptured(temp);
            }
        }
    }

    /**
     * The helper and context are not used; this only registers the observer.
     */
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        if(capturerObserver != null) {
            this.capturerObservers.add(capturerObserver);
        }
    }
	
    public void startCapture(int width, int height, int framerate) {

        if(!this.scheduled) {
            Logging.d("ImageFileCapturer", "RawH264 (image) 100 framerate="+framerate);
            // The period is 1000/framerate milliseconds in integer math, so 30 fps gives 33 ms
            // (about 30.3 frames per second), and the first tick runs immediately. The framerate
            // must be from 1 to 1000 for the period to be positive.
            this.timer.schedule(this.tickTask, 0, (long)(1000 / framerate));
            this.scheduled = true;
        }

        this.stopped = false;
    }
	
    public void stopCapture() throws InterruptedException {
        // The timer keeps firing, and each tick returns early while this flag is set.
        this.stopped = true;
    }
	
    /**
     * The frame size always comes from the current image, so the requested format is not applied.
     */
    public void changeCaptureFormat(int width, int height, int frameRate) {
    }
	
    public void addCaptureObserver(CapturerObserver capturerObserver) {
        if(capturerObserver != null) {
            this.capturerObservers.add(capturerObserver);
        }
    }
	
    public void deleteCaptureObserver(CapturerObserver capturerObserver) {
        if(capturerObserver != null) {
            this.capturerObservers.remove(capturerObserver);
        }
    }
	
    public boolean isScreencast() {
        return true;
    }
	
    public synchronized void dispose() {
        this.stopped = true;
        // Cancelling stops further timer ticks; stopped is set first so a tick already in progress
        // does no more work once it gets the monitor.
        this.timer.cancel();
        if(this.scheduled) {
            this.scheduled = false;
        }
		
		 // Frees the cached frame's buffer; the reference is cleared so it is not released twice.
		 if (this.lastVideoFrame!= null) this.lastVideoFrame.release();
		 this.lastVideoFrame=null;
    }
}
