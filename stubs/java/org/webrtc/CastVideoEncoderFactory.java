// Stand-in for org.webrtc.CastVideoEncoderFactory of the custom WebRTC build (not in the served webrtc artifact):
// the encoders of a screen-cast connection, here the stock hardware/software ones. They take size, frame rate and
// bitrate from the connection, so the values given here need no keeping.
package org.webrtc;

public class CastVideoEncoderFactory extends DefaultVideoEncoderFactory {

    public CastVideoEncoderFactory(EglBase.Context eglContext, CastVideoDecoderFactory decoderFactory, int width,
                                   int height, int framerate, int bitrate) {
        super(eglContext, true, true);
    }
}
