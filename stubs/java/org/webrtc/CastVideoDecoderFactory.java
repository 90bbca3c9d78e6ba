// Stand-in for org.webrtc.CastVideoDecoderFactory of the custom WebRTC build (not in the served webrtc artifact):
// the decoders of a screen-cast connection, here the stock ones.
package org.webrtc;

public class CastVideoDecoderFactory extends DefaultVideoDecoderFactory {

    public CastVideoDecoderFactory(EglBase.Context eglContext) {
        super(eglContext);
    }

    /**
     * Asks the sender for a key frame. The stock decoders ask for one themselves (over RTCP) when they need it,
     * so there is nothing more to send.
     */
    public void request_keyframe() {
    }
}
