// Stand-in for org.webrtc.WrappedNativeVideoDecoder of the custom WebRTC build, whose subclasses make their
// native decoder in createNativeVideoDecoder (the served library's ones in createNative). The native engine
// drives such a decoder itself; called from Java, it does nothing.
package org.webrtc;

public abstract class WrappedNativeVideoDecoder implements VideoDecoder {

    public abstract long createNativeVideoDecoder();

    @Override
    public long createNative(long webrtcEnvRef) {
        return createNativeVideoDecoder();
    }

    @Override
    public final VideoCodecStatus initDecode(Settings settings, Callback decodeCallback) {
        throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    public final VideoCodecStatus release() {
        throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    public final VideoCodecStatus decode(EncodedImage frame, DecodeInfo info) {
        throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    public final String getImplementationName() {
        throw new UnsupportedOperationException("Not implemented.");
    }
}
