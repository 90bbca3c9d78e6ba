/*
 * Receiver for raw H.264 NAL buffers, with a per-SSRC clear.
 */
package org.webrtc;

public  interface MyRawH264Consumer {
    void OnH264Nal(byte[] buff, long ssrc);
    void clear(long ssrc);
}
