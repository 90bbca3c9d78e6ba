/*
 * Builds JSON command strings for an HDMI encoder and sends them through IHdmiInterface.
 * startControl stores the settings, sends the full configuration with cmdid "0", then creates the
 * HDMI context and sets started. Later calls send single-key updates with cmdid "1" or a key-frame
 * request with cmdid "2". Only requestKeyFrame checks started.
 */
package org.webrtc;

import org.json.JSONException;
import org.json.JSONObject;

public class NSTHDMIControl {
    private static final String TAG = "NSTHDMIControl";
    private final String mDeviceName;

    private final IHdmiInterface h_control;
    private int width, height, framerate, bitrate;
    public static final String GOP = "gop";

    public static final String CMDID = "cmdid";
    public static final String CMDID_DEFAULT_CONFIG_ID = "0";
    public static final String CMDTYPE = "cmdtype";
    public static final String RESOLUTION = "resolution";
    public static final String PROFILE = "profile";
    public static final String FRAMERATE = "framerate";
    public static final String BITRATE = "bitrate";
    public static final String RCMODE = "rcmode";
    public static final String TMPCFG = "tmpcfg";
    public static final String REQUESTIDR = "requestidr";

    private boolean started;

    public NSTHDMIControl(IHdmiInterface control, String deviceName) {

        this.mDeviceName = deviceName;
        this.h_control = control;

    }

    public void startControl(int width, int height, int bitrate, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        this.bitrate = bitrate;
        String init = getCodecParams();
        initNSTCodecParam(init);
        createHdmiContext(mDeviceName);
        started = true;
    }

    private String getCodecParams() {
        JSONObject codec = new JSONObject();
        try {
            codec.put(CMDID, CMDID_DEFAULT_CONFIG_ID);
            JSONObject tmpcfg = new JSONObject();
            tmpcfg.put(CMDTYPE, "set");
            tmpcfg.put(RCMODE, 0 + "");
            // The GOP is ten times the frame rate, for example 30 fps gives "300".
            tmpcfg.put(GOP, framerate*10 + "");
            // The threshold is 1280*720 = 921600, so 1280x720 sends 16 and 1920x1080 (2073600)
            // sends 17.
            if(width*height<=1280*720) {
                tmpcfg.put(RESOLUTION, 16 + "");
            } else {
                tmpcfg.put(RESOLUTION, 17 + "");
            }
            tmpcfg.put(PROFILE, 2 + "");
            tmpcfg.put(FRAMERATE, framerate + "");
            tmpcfg.put(BITRATE, bitrate + "");
            codec.put(TMPCFG, tmpcfg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return codec.toString();
    }

    private void updateCodecParameter(String k, String v) {

        // k and v are inserted without escaping. For example, bitrate 2000 yields
        // {"cmdid":"1","tmpcfg":{"cmdtype":"set","bitrate":"2000"}}.
        String format = "{\"cmdid\":\"" + "1" + "\",\"tmpcfg\":{\"cmdtype\":\"set\",\"" + k + "\":\"" + v + "\"}}";
        changeNSTCodec(format);
    }

    public void change_encoder_resolution(int remoteWidth, int remoteHeigth) {
        if(remoteWidth*remoteHeigth<=1280*720) {
            updateCodecParameter(RESOLUTION, 16+"");
        } else {
            updateCodecParameter(RESOLUTION,17+"");
        }
        // The stored size is updated after the command is sent and is not sent again.
        width = remoteWidth;
        height = remoteHeigth;
    }

    public void change_encoder_bitrate(int remoteBitrate) {
        updateCodecParameter(BITRATE, remoteBitrate + "");
        bitrate = remoteBitrate;
    }

    public void requestKeyFrame() {
        if(!started) return;
        Logging.e(TAG, "ask keyframe for h264 hdmi stream!");
        String codec_key = "{\"cmdid\":\"" +"2" + "\",\"tmpcfg\":{\"cmdtype\":\"set\"}}";
        changeNSTCodec(codec_key);
    }

    public void stopControl() {
        // Only the HDMI context is torn down through h_control.
        h_control.destoryHdmiContext();
    }

    private void createHdmiContext(String deviceName) {
        h_control.createHdmiContext(deviceName);
    }

    private void initNSTCodecParam(String json) {
        h_control.changeCodecParam(json);
    }

    private void changeNSTCodec(String json) {
        h_control.changeCodec(json);
    }

}
