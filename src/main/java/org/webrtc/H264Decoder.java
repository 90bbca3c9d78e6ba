/*
 * Java side of a native H.264 decoder. createNativeVideoDecoder builds the native instance and
 * keeps its handle in native_ins, and the other methods forward that handle, or one the caller
 * supplies, to static native calls. A raw consumer stored with setRawConsumer is attached only
 * when createNativeVideoDecoder runs, so it must be set beforehand to take effect.
 */
package org.webrtc;

class H264Decoder extends WrappedNativeVideoDecoder{
    /**
     * Zero means no native instance exists yet; request_keyframe and unSetRawConsumer then skip
     * the native call.
     */
    public long native_ins = 0;
    private MyRawH264Consumer consumer = null;

    @Override
    public long createNativeVideoDecoder() {
        native_ins = nativeCreateDecoder();
        Logging.w("h264Decoder","castvideo native_inst="+native_ins);
        if(consumer != null)
            nativeSetRawConsumer(native_ins,consumer);
        return native_ins;
    }
    public void setRawConsumer(MyRawH264Consumer consumer){
        this.consumer = consumer;
    }

    public void request_keyframe(){
        if(native_ins!=0) {
            nativeRequestKeyFrame(native_ins);
        }
    }
    public void unSetRawConsumer(){
        if(native_ins!=0 && consumer!=null) {
            nativeUnSetRawConsumer(native_ins);
        }
        // Cleared even when nothing was attached natively, so a later createNativeVideoDecoder
        // attaches no consumer.
        consumer = null;
    }
    public long initDecode(long inst,int num,int minOutputResolutionPercentage,MyDecoderCallback callback) {
        return nativeInitDecode(inst, num,minOutputResolutionPercentage,callback);
    }
    public int Decode(long inst, boolean frame, long nal_size, byte[] wrappedBuffer){
        return nativeDecode( inst, frame, nal_size, wrappedBuffer);
    }
    public void Release(long inst, long key){
        nativeRelease(inst, key);
    }

    static native long nativeCreateDecoder();
    static native long nativeSetRawConsumer(long inst,MyRawH264Consumer consumer);
    static native void nativeUnSetRawConsumer(long inst);
    static native void nativeRequestKeyFrame(long inst);
    static native boolean nativeIsSupported();
    static native long nativeInitDecode(long inst, int decodeThreads,int minOutputResolutionPercentage,MyDecoderCallback callback);
    static native int nativeDecode(long inst, boolean isKeyframe, long decodeTimeMs, byte[] data);
    static native void nativeRelease(long inst, long key);
}
