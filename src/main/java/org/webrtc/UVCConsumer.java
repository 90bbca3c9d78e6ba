/*
 * Callback for raw captured data with its length and type, and for H.264 NAL arrays flagged as P
 * slices or not.
 */
package org.webrtc;

public interface UVCConsumer {
    void OnCameraCapturedData(byte data[],int len,int type);
    void OnH264Nal(byte h264_array[],boolean p_slice);
}
