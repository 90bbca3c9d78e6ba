/*
 * Wraps one encoder from each of two factories in a VideoEncoderSwitch, and useSecond chooses
 * which of them is active. Only the most recently created switch is kept, so useSecond changes
 * that one while earlier switches keep their setting. Key-frame requests follow the current
 * choice, not the isScreencast flag.
 */
package org.webrtc;

/**
 * Switches between the main and presentation encoders.
 */
public class SwitchVideoEncoderFactory implements VideoEncoderFactory {
    private final VideoEncoderFactory mainVideoFactory;
    private final VideoEncoderFactory presentationVideoFactory;
    private boolean useSecond;
    private VideoEncoderSwitch current_encoder;

    public SwitchVideoEncoderFactory(VideoEncoderFactory main, VideoEncoderFactory presentation){
       this.mainVideoFactory = main;
       this.presentationVideoFactory = presentation;
       this.useSecond = false;
       this.current_encoder = null;
    }


    public void useSecond(boolean use){
        if(this.useSecond != use){
            this.useSecond = use;
            //need to set to other
            if(this.current_encoder != null){
                // The switch takes the opposite flag: useSecond(true) passes false, which matches
                // the !useSecond that createEncoder passes in.
                this.current_encoder.setCurrentEncoder(!use);//set the next encoder should be used, isSecond is inverted
            }
        }
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        // Both factories build an encoder for every call, and the presentation encoder is passed
        // to the switch first.
        VideoEncoder main = this.mainVideoFactory.createEncoder(info);
        VideoEncoder presentationencoder = this.presentationVideoFactory.createEncoder(info);
        this.current_encoder = new VideoEncoderSwitch(presentationencoder,main,!this.useSecond);
        return this.current_encoder;
    }

    @Override
    public void requestKeyFrame(boolean isScreencast){
        if(this.useSecond){// presentation video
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
