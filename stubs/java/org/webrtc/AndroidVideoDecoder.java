// Stand-in for org.webrtc.AndroidVideoDecoder of the custom WebRTC build (its constructor can ask for decoding
// to a surface), as a device without hardware (MediaCodec) video decoders: the decoder's codec can't be made,
// so initialising answers FALLBACK_SOFTWARE, as the stock decoder does then, and it decodes nothing.
package org.webrtc;

class AndroidVideoDecoder implements VideoDecoder {

    private final String codecName;

    AndroidVideoDecoder(MediaCodecWrapperFactory mediaCodecWrapperFactory, String codecName,
                        VideoCodecMimeType codecType, int colorFormat, EglBase.Context sharedContext) {
        this(mediaCodecWrapperFactory, codecName, codecType, colorFormat, sharedContext, sharedContext != null);
    }

    AndroidVideoDecoder(MediaCodecWrapperFactory mediaCodecWrapperFactory, String codecName,
                        VideoCodecMimeType codecType, int colorFormat, EglBase.Context sharedContext,
                        boolean enableSurfaceDecode) {
        this.codecName = codecName;
    }

    @Override
    public VideoCodecStatus initDecode(Settings settings, Callback callback) {
        Logging.w("AndroidVideoDecoder", "Cannot create media decoder " + codecName);
        return VideoCodecStatus.FALLBACK_SOFTWARE;
    }

    @Override
    public VideoCodecStatus decode(EncodedImage frame, DecodeInfo info) {
        return VideoCodecStatus.UNINITIALIZED;
    }

    @Override
    public VideoCodecStatus release() {
        return VideoCodecStatus.OK;
    }

    @Override
    public String getImplementationName() {
        return codecName;
    }
}
