/*
 * Picks which of two given encoder factories builds an encoder, based on the codec info's has_ssrc
 * value: 1000 goes to the main factory and 10000 to the presentation factory, after marking the
 * info as SIP. Any other value is logged and built by a software factory. Key-frame requests go to
 * the presentation factory for screencasts and to the main factory otherwise, and the supported
 * codecs come from the main factory alone.
 */
package org.webrtc;

/**
 * Routes encoder creation to the main or presentation factory by ssrc.
 */
public class SIPVideoEncoderFactory implements VideoEncoderFactory {
    private final VideoEncoderFactory mainVideoFactory;
    private final VideoEncoderFactory presentationVideoFactory;

    private final VideoEncoderFactory softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();
    public SIPVideoEncoderFactory(VideoEncoderFactory main, VideoEncoderFactory presentation){
       this.mainVideoFactory = main;
       this.presentationVideoFactory = presentation;
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        if( info.params != null && info.params.get("has_ssrc") != null 
             && info.params.get("has_ssrc").equals("1000")){//it is the main camera source
            // issip is set on the caller's own info object, so the flag stays on it after this
            // call.
            info.issip = true;
            return this.mainVideoFactory.createEncoder(info);
        }
        if( info.params != null && info.params.get("has_ssrc") != null 
             && info.params.get("has_ssrc").equals("10000")){//it is the presentation
            info.issip = true;
            return this.presentationVideoFactory.createEncoder(info);
        }
        Logging.e("SIPVideoEncoderFactory","ssrc must be 1000(for main video) , or 10000 (for prensentation video)!");
        return this.softwareVideoEncoderFactory.createEncoder(info);
    }

    @Override
    public void requestKeyFrame(boolean isScreencast){
        if(isScreencast){
              this.presentationVideoFactory.requestKeyFrame(isScreencast);
        }else 
        {
              this.mainVideoFactory.requestKeyFrame(isScreencast);
        }
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs()
    {
         return this.mainVideoFactory.getSupportedCodecs(); // TODO get the common intersection between x and y
    }
}
