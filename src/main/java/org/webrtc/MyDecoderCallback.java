/*
 * Callback that receives a single decoded video frame.
 */
package org.webrtc;

public interface MyDecoderCallback {
    void onDecodedFrame( VideoFrame frame);
}
