package org.webrtc;

import com.zalmezo.camera.Parameter;
import com.zalmezo.camera.VHDDeviceInfo;
import com.zalmezo.camera.VHDVideoDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves two roles. As an encoder factory it hands out a camera-side H264 encoder for marked codec
 * params, and otherwise a hardware or software encoder. As a raw H264 provider it pushes NAL units
 * read from the camera to subscribed consumers on a timer thread.
 */
public class VHDVideoEncoderFactory implements VideoEncoderFactory, RawH264Provider  {

    static private final String TAG = "VHDVideoEncoderFactory(default)";
    static private final int camera_id=1;
    private int width;
    private int height;
    private int framerate;
    private int bitrate;
    private int profile;
    private int idxs;
	private final int rateControlMode = 2;
	private final int iFramePeroid = 300;
    private boolean need_pause;
    private Timer timer=new Timer("VHDVideoEncoderFactory", true);
    private List<RawH264Consumer> m_consumers=new CopyOnWriteArrayList<RawH264Consumer>();
    private final VideoEncoderFactory hardwareVideoEncoderFactory;
    private final VideoEncoderFactory softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();
    private int open_errors;
    static private final int h264_gop=20;
	private final String mimeType="video/avc";
    private int sums;
    //for image as h264 stream
    private boolean use_image_h264;
    private byte[] image_h264_content;
    private VHDVideoDevice mCamera;
    private String mDeviceName;
    private  boolean enableCameraEncoder;
	private boolean stopped;
    private boolean scheduled;
    private boolean camera_opened;
	
    private final TimerTask tickTask = new TimerTask() {
        @Override
        public void run() {
            tick();
        }
    };
    
    public VHDVideoEncoderFactory(EglBase.Context eglContext, String devName, boolean enableCaptureHardware, final int w, final int h, final int fps, final int bps) {
    	this(eglContext, devName, enableCaptureHardware, w, h, fps, bps, false);   	
    }
    
    /**
     * Picks the first listed device that reports H264 support. Failing that, it picks the first of
     * /dev/video0 to /dev/video9 that exists and is not a directory, and finally falls back to
     * /dev/video0.
     */
    private String getDefaultH264Camera() {
    	VHDDeviceInfo[] devices=VHDVideoDevice.getDeviceInfoList();
    	if(devices!=null) {
    		for(int idx=0; idx<devices.length; idx++) {
    			Logging.e(TAG, "device name:" + devices[idx].getDeviceName());
    			if(devices[idx].isSupportH264()) {
    				Logging.e(TAG, "the default camera is gotten:" + devices[idx].getDeviceName());
    				return devices[idx].getDeviceName();
    			}
    		}
    	}
    	//default camera
    	for(int i=0; i<10; i++) {
    		String devname="/dev/video" + i;
    		File f=new File(devname);
    		if(f!=null && f.exists() && !f.isDirectory()) {
    			return devname;
    		}
    	}
    	return "/dev/video0";
    }
    
    public VHDVideoEncoderFactory(EglBase.Context eglContext, boolean enableCaptureHardware, final int w, final int h, final int fps, final int bps) {
    	this(eglContext, null, enableCaptureHardware, w, h, fps, bps, false);
    }

    public VHDVideoEncoderFactory(EglBase.Context eglContext, String devName, boolean enableCameraEncoder, final int w, final int h, final int fps, final int bps, final boolean h265) {
    	this.enableCameraEncoder = enableCameraEncoder;
        this.width=w;
        this.height=h;
        this.framerate=fps;
        this.bitrate=bps;
        this.profile=8;
        this.open_errors=0;
        // Bitrate is kept in kbps and multiplied by 1000 when sent to the camera, so 1800 becomes
        // 1800000.
        if(bitrate<=0) bitrate = 1800;
        if(devName!=null) {
			mDeviceName = devName;
        } else {
			mDeviceName = getDefaultH264Camera();
        }
        
		mCamera=VHDVideoDevice.createVHDCamera(mDeviceName);
		// The camera is not opened here; it opens lazily on the first tick or startPTZ.
		stopped = true;
        scheduled = false;
        camera_opened = false;
        hardwareVideoEncoderFactory = new HardwareVideoEncoderFactory(eglContext, true, true, true);
        use_image_h264=false;
        need_pause=false;
        sums=0;
    }
    
    public static boolean hasValidCamera(final int[] sz) {
    	return (VHDVideoDevice.hasValidCamera(sz) >= 0);
    }

	 public static boolean hasValidDualStreamCamera(final int[] sz) {
    	return (VHDVideoDevice.hasValidDualStreamCamera(sz) >= 0);
    }

	/**
	 * Opens the camera first if needed. A failed open can null mCamera, which gives -1.
	 */
	public int startPTZ(final int pan, final int tilt) {
		if(!camera_opened) {
            open_camera_encoder();
        }
		if(mCamera!=null) return mCamera.startPTZ(pan, tilt);
		return -1;
	}
	
	public int stopPTZ(final int ptz) {
		if(mCamera!=null) return mCamera.stopPTZ(ptz);
		return -1;
	}
        
    @Override
    public void switchToUseImage(final byte[] content) {
    	use_image_h264=true;
    	image_h264_content=content;
    }
    
    @Override
    public void switchBackToCamera() {
    	// Makes poll drop camera NALs until an IDR, SPS or PPS arrives, so consumers resume on a
    	// decodable frame.
    	need_pause=true;
    	use_image_h264=false;
    }

	@Override
    public int getWidth(final byte idx) {
        return width;
    }

    @Override
    public int getHeight(final byte idx) {
        return height;
    }
        
    /**
     * Maps kbps to a size tier: 2000 and up gives 1920x1080, 1024 and up gives 1280x720, up to 512
     * gives 640x360 at exactly 512. Anything else gives 960x540 with at least 768; for example 600
     * becomes 960x540 at 768.
     */
    @Override
    public void change_encoder_bitrate(final int kbps, final byte idx) {
        if(mCamera==null) return;
        int w;
        int h;
        int new_bps=kbps;
        if(kbps>=2000) {
            w=1920; h=1080;
        }
        else if(kbps>=1024) {
            w=1280; h=720;
        }
        else if(kbps<=512) {
            w=640; h=360;
            new_bps=512;
        } else {
            if(kbps<768) new_bps=768;
            w=960; h=540;
        } 
        // Only the width is compared. The size is applied before the bitrate.
        if(w!=this.width) {//need change resolution first
            change_encoder_resolution(w, h, idx);
        }
        
        this.bitrate=new_bps;
        mCamera.updateParameter("bitrate", new_bps*1000);
    }
    
    @Override
    public void change_encoder_resolution(final int w, final int h, final byte idx) {
        // Without a camera nothing changes, neither the cached size nor the consumers.
        if(mCamera!=null) {
            Parameter.PixelSize sz = new Parameter.PixelSize();
            sz.width = w;
            sz.height = h;
            mCamera.updateParameter("size", sz);
            this.width=w;
            this.height=h;
            for(int i=0; i<m_consumers.size(); i++)
            {
                m_consumers.get(i).change_resolution(w, h);
            }
        }
    }
    
    @Override
    public void requestKeyFrame(final boolean islarge) {
        requestKeyFrame((byte)0);
    }
        
    @Override
    public void requestKeyFrame(final byte idx) {
        // Key frames are requested only from an opened camera.
        if(camera_opened) {
            Logging.e(TAG, "ask keyframe for h264 camera stream!");
            mCamera.sendCommand(0);
        }
    }

	/**
	 * Runs on the timer thread and delivers at most one NAL per tick. Image content is also
	 * delivered only while the camera is open, since poll is reached only then.
	 */
	public void tick() {
		if(stopped) return;
        if(!camera_opened) {
            open_camera_encoder();
        }
        if(mCamera!=null && camera_opened) {
            final byte[] nal = poll();
            if (nal != null) {
                // Post-increment logs on the 1st, 51st, 101st NAL and so on.
                if(sums++%50==0) Logging.w(TAG, "total nals got="+sums+" width="+this.width);
            }
            if(nal!=null && m_consumers.size()>0) for(RawH264Consumer consumer : m_consumers) {
                consumer.OnH264Nal(nal);
            }
        }
	}
	
	@Override
	public void Subscribe(final RawH264Consumer cb, final byte idx) {
        // Duplicate subscriptions are ignored. A new consumer is told the current size first.
        if(!m_consumers.contains(cb)) {
		    m_consumers.add(cb);
            cb.change_resolution(width, height);
        }
        if(!scheduled) {
            Logging.d(TAG, "FakeCapture framerate="+framerate+" width="+this.width+" height="+this.height);
            // The task is scheduled once, with a period of 1000/(framerate+2) ms; at 30 fps that
            // is 31 ms.
            timer.schedule(tickTask, 0, 1000/(framerate+2));
            scheduled = true;
        }
		stopped = false;
	}
    
    @Override
	public void Unsubscribe(final RawH264Consumer cb, final byte idx) {
        // When the last consumer leaves, the camera closes and ticks return early, but the timer
        // keeps firing.
        if(cb!=null) m_consumers.remove(cb);
		if(m_consumers.size()==0) {
            close_camera_encoder();
		    stopped = true;
        }
	}
    
    @Override
    protected void finalize() {
        dispose();
    }
    
    public void resetCamera() {
    	// Resets the device through a temporary UVCH264Camera on the same device name.
    	UVCH264Camera d=new UVCH264Camera(mDeviceName, (byte)0, null);
    	d.Reset();
    	d.Release();
    }
    
	public void dispose() {
	    stopped = true;
		if(scheduled) {
            // A cancelled Timer accepts no new tasks, so ticking ends for good on this instance.
            timer.cancel();
	    	scheduled = false;
		}
        close_camera_encoder();
	}

	@Override
    public byte[] poll() {
        // Image mode returns a fresh copy on every call so consumers cannot alter the stored
        // content. Content shorter than 10 bytes falls through to the camera.
        if (use_image_h264 && image_h264_content!=null && image_h264_content.length>=10) {
        	byte[] content=new byte[image_h264_content.length];
        	System.arraycopy(image_h264_content, 0, content, 0, image_h264_content.length);
            return content;
        }
        if(!camera_opened) return null;
        try {
            byte[] data=mCamera.readByteData();
            if(data==null) return null;
            // Byte 4 is read as the NAL header after a four-byte start code. Its low five bits are
            // the H.264 nal_unit_type: 5 is IDR, 7 is SPS and 8 is PPS.
            if(data.length<5) return null;
            if(need_pause) {
                int type = data[4] & 0x1F;
                if(type==5 || type==7 || type==8) {
                  need_pause=false;
                } else {
                    // Every skipped NAL re-requests a key frame until one arrives.
                    requestKeyFrame((byte)0);
                    return null;
                }
            }
            return data;
        } catch (Exception e) {
            Logging.e(TAG, "HDZ3 failed to get data from HDZ3 H264 encoder!", e);
        }
        return null;
    }
    
    @Override
    public VideoEncoder createEncoder(final VideoCodecInfo info) {
        // The camera encoder is used only when enabled and when params carry has_ssrc equal to
        // "1000".
        if(enableCameraEncoder && info.params != null && (info.params.get("has_ssrc")!=null && info.params.get("has_ssrc").equals("1000"))) {
            if(info.issip) {
                final String profile_level_id = info.params.get("profile-level-id");
                // A SIP profile-level-id not starting with 64 (High) switches the camera to
                // profile 1. This takes effect on the next open.
                if(profile_level_id!=null && !profile_level_id.startsWith("64")) profile=1;
            }
            return new UT12CameraVideoEncoder(info.params, this, (byte)0, this.width, this.height, this.framerate+12);
        }
        VideoEncoder softwareVideoEncoder = softwareVideoEncoderFactory.createEncoder(info);
        VideoEncoder hardwareVideoEncoder = hardwareVideoEncoderFactory.createEncoder(info);
        if (hardwareVideoEncoder != null && softwareVideoEncoder != null) {
            // Both hardware and software supported, wrap it in a software fallback
            return new VideoEncoderFallback(
                    /* fallback */softwareVideoEncoder, /* primary */ hardwareVideoEncoder);
        }
        if(hardwareVideoEncoder != null) return hardwareVideoEncoder;
        return softwareVideoEncoder;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        // Insertion order is kept and duplicates are dropped. The default H264 entry comes last.
        LinkedHashSet<VideoCodecInfo> supportedCodecInfos = new LinkedHashSet<VideoCodecInfo>();
        supportedCodecInfos.addAll(Arrays.asList(hardwareVideoEncoderFactory.getSupportedCodecs()));
        supportedCodecInfos.addAll(Arrays.asList(softwareVideoEncoderFactory.getSupportedCodecs()));
        supportedCodecInfos.add(new VideoCodecInfo("H264", H264Utils.getDefaultH264Params_0(false)));
        return supportedCodecInfos.toArray(new VideoCodecInfo[supportedCodecInfos.size()]);
    }
    
    @Override
    public boolean isH265() { return false; }
    
     
    public void close_camera_encoder() {
        try {
            // If stop or close throws, camera_opened stays set and the next call tries again.
            if(camera_opened) {
                mCamera.stopCapture();
                mCamera.closeDevice();
                Logging.d(TAG, "VHD Camera H264 encoder released finally!");
            }
            camera_opened=false;
        }
        catch(Exception e) {
            Logging.e(TAG, "VHD camera release failed!", e);
        }
    }
    
    /**
     * Clears any half-open state before reconfiguring. Errors are ignored because the device may
     * not be open.
     */
    private void force_stop_camera() {
        try {
            mCamera.stopCapture();
            mCamera.closeDevice();
        }
        catch(Exception ex) {}
    }
    
    public void open_camera_encoder() {
    	// Makes up to three attempts. Parameters must be set before openDevice.
    	if(!enableCameraEncoder) return;
    	open_errors=0;
    	for(int i=0; i<3; i++) {
	        if(mCamera!=null && enableCameraEncoder && !camera_opened) {
	            try {
                    force_stop_camera();
                    mCamera.updateParameter("pixfmt", 875967048); //h264
                    Parameter.PixelSize sz = new Parameter.PixelSize();
                    sz.width = this.width;
                    sz.height = this.height;
                    mCamera.updateParameter("size",sz);
                    mCamera.updateParameter("framerate",this.framerate);
                    mCamera.updateParameter("profile",this.profile);
                    mCamera.updateParameter("rate control mode",this.rateControlMode);
                    mCamera.updateParameter("i-frame peroid",this.iFramePeroid);
                    mCamera.updateParameter("bitrate",this.bitrate*1000);
                    if(mCamera.openDevice()<0) {
                        Logging.e(TAG, "native_open error");
                        // The handle is dropped here and recreated below from a newly chosen
                        // device name.
                        mCamera=null;
                    }
                    else {
                        if(mCamera.startCapture() < 0)
                        {
                        	Logging.e(TAG, "native start capture failed!");
                        	// After a failed start the device is stopped, closed and reset before
                        	// its handle is dropped.
                        	mCamera.stopCapture();
                        	mCamera.closeDevice();
                        	resetCamera();
                        	mCamera=null;
                        }
                        else
                        {
                        	camera_opened=true;
                        	if(mCamera!=null) mCamera.updateParameter("bitrate",this.bitrate*1000);
                        }
                    }
	            } catch(Exception ex) {
	                Logging.e(TAG, "VHD Camera H264 encoder open failed!", ex);
	            }
                if(camera_opened)
                    Logging.w(TAG, "VHD Camera H264 encoder open succeeded!");
	        }
	        if(camera_opened) break;
	        try {
	        	// open_errors restarts at each call, so waits are 1, 2, 3 s within a call.
	        	TimeUnit.SECONDS.sleep(++open_errors);
	        } catch(InterruptedException ie) {}
	        
	        mDeviceName = getDefaultH264Camera();
	        Logging.w(TAG, "reset VHD Camera H264 encoder and try open again:"+mDeviceName);
    		// A new handle is created only when the old one was dropped.
    		if(mCamera==null) mCamera=VHDVideoDevice.createVHDCamera(mDeviceName);
    	}
    }
}
