/*
 * Shares one native decoder between callers through two lazily built singletons, one for
 * presentation and one for the other stream. Each singleton is its decoder's callback. Decoded
 * frames go into a deque, tagged with the shared_flag current at queue time. A consumer calls
 * deliverDecodedImage to take one frame and forward it only if its tag still matches. decode() is
 * served only for the caller whose flag matches shared_flag. release() does nothing, and the
 * native teardown happens only in finalize().
 */
package org.webrtc;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

class MT130VideoDecoder implements VideoDecoder.Callback {
    private static final String TAG = "MT130VideoDecoder";
    private int width;
    private int height;
    private long shared_flag;
    private boolean initialized;
    private VideoDecoder.Callback callback;
    private Integer current_decodeTimeMs;
    private final MT130NativeDecoder real_decoder;
    private int frame_decoded;
    private int frame_received;
    private static MT130VideoDecoder instance1080;
    private static MT130VideoDecoder instancePresentation;
    private static class MyFrameInfo{
        VideoFrame vframe;
        long shared_flag;
        Integer decodeTimeMs;
        MyFrameInfo(VideoFrame vframe,long flag,Integer dtime){
            this.vframe=vframe;
            this.shared_flag=flag;
            this.decodeTimeMs=dtime;
        }
    };

    private final BlockingDeque<MyFrameInfo> frameinfos;

    /**
     * synchronized so that each singleton is created at most once, even with concurrent callers.
     */
    public static synchronized MT130VideoDecoder getInstance(boolean presentation) {
        if(presentation) {
            if (instancePresentation == null) {
                instancePresentation = new MT130VideoDecoder();
            }
            return instancePresentation;
        }
        else {
            if (instance1080 == null) {
                instance1080 = new MT130VideoDecoder();
            }
            return instance1080;
        }
    }

    private MT130VideoDecoder() {
        this.real_decoder=new MT130NativeDecoder(false);
        frameinfos=new LinkedBlockingDeque<MyFrameInfo>();
    }

    public VideoCodecStatus initDecode(VideoDecoder.Settings settings, VideoDecoder.Callback callback,long flag,int remote_ssrc) {
        VideoCodecStatus ret= VideoCodecStatus.OK;
        this.initialized=false;
        Logging.d(TAG, "initDecode " + " new width:" + settings.width + " origin width:" + width +" frame buffered="+frameinfos.size());
        // Passes itself rather than the caller's callback, so decoded frames are queued instead of
        // delivered directly.
        ret = real_decoder.initDecode(settings,this);
        if(ret != VideoCodecStatus.OK) return ret;
        shared_flag=flag;
        this.real_decoder.set_ssrc(remote_ssrc);
        width=settings.width;
        height=settings.height;
        MyFrameInfo stale;
        // Drains and releases the frames left from the previous session, so they can never reach
        // the new callback.
        while ((stale = frameinfos.poll()) != null) {
            if (stale.vframe != null)
                stale.vframe.release();
        }
        this.initialized=true;
        this.callback=callback;
        this.frame_decoded=0;
        this.frame_received=0;
        return ret;
    }
    @Override
    public void onDecodedFrame(VideoFrame vframe, Integer decodeTimeMs, Integer qp) {
        if(vframe != null && this.initialized && this.callback!=null) {
            frameinfos.offer(new MyFrameInfo(vframe,this.shared_flag,decodeTimeMs));
        }
    }

    public VideoCodecStatus decode(EncodedImage frame, VideoDecoder.DecodeInfo info, long flag) {
        // A caller holding a different flag gets OK with nothing decoded, rather than an error.
        if ( flag != shared_flag ) {
            Logging.w(TAG, "decoder not matched!");
            return VideoCodecStatus.OK;
        }
        if(!this.initialized){
            Logging.w(TAG, "decoder not initialized!");
            return VideoCodecStatus.ERROR;
        }
        this.frame_received++;
        return this.real_decoder.decode(frame, info);
    }

    public VideoCodecStatus release(){
        return VideoCodecStatus.OK;
    }
    private VideoCodecStatus releaseInternal() {
        this.initialized=false;

        this.real_decoder.release();
        this.callback=null;
        return VideoCodecStatus.OK;
    }

    @Override
    protected void finalize()  {
        releaseInternal();
    }

    public void deliverDecodedImage(long flag) {
        MyFrameInfo info=frameinfos.poll();
        // With nothing to deliver, it sleeps 2 ms so a caller polling in a loop does not spin.
        if ( !this.initialized || info==null || this.callback == null) {
            if(info!=null && info.vframe!=null)
                info.vframe.release();
            try {
                TimeUnit.MILLISECONDS.sleep(2);;
            } catch (java.lang.InterruptedException e) {
            }
            return;
        }
        if(this.callback != null && info!=null) {
            // Frames queued under an earlier flag are skipped here but still released below.
            if ( info !=null && this.callback != null && info.shared_flag == this.shared_flag) {
                this.callback.onDecodedFrame(info.vframe, info.decodeTimeMs, null);
            }
        }
        // Each polled frame is released once, after the callback returns.
        if(info!=null && info.vframe!=null)
            info.vframe.release();
    }
}
