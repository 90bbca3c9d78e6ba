/*
 * Sends raw H264 from a file as a send-only WebRTC presentation on peer connection 1. makeCall
 * sets state ACTIVE and calls connect, which opens the peer connection with pcListener and
 * requests media from the rawH264 source. The media callback reports one stream to the listener,
 * adds the other to the connection, and makes an offer that only becomes the local description.
 * After ICE gathering completes, pcListener sets CONNECTING and a new offer is posted to "calls".
 * The answer becomes the remote description, an ack follows, and the call is then marked CONNECTED
 * and reported as shared.
 */
package com.selbemex;

import android.text.TextUtils;
import android.util.Log;

import com.selbemex.SELBEMEX.State;
import com.selbemex.listeners.PCListener;
import com.selbemex.listeners.PCListenerImpl;
import com.selbemex.webrtc.RTCManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class VCPresentationRawH264 {
    private static final String TAG = SELBEMEX.TAG;

    private SELBEMEX selbemex;
    private State state;

    /**
     * Peer connection id used by every RTCManager call here; it is the same id 1 that
     * VCPresentationHDMIIN uses.
     */
    private int pcID = 1;

    private boolean audioSource = false;
    private boolean videoSource = false;

    /**
     * Both stay false, so offers ask to receive nothing and the connection only sends.
     */
    private boolean recvAudio = false;
    private boolean recvVideo = false;

    /**
     * Filled from the server answer; disconnect sends its request only when this is non-empty.
     */
    String callUUID = null;

    String remoteSdp = "";
    String localSdp = "";
    private String localStream;
    /**
     * Holds the second stream from getUserMedia, which is the one added to the peer connection;
     * disconnect releases it together with localStream.
     */
    private String sendStream;

    private RawH264Listener rawH264Listener;

    /**
     * Must run before connect or disconnect, since it sets state and selbemex, which both read.
     */
    public void makeCall(SELBEMEX selbemex) {
        this.state = State.ACTIVE;
        this.selbemex = selbemex;

        connect();
    }

    void connect() {
        Map<String, Object> offerConstraints = new HashMap<String, Object>();
        // ICE servers are added only when selbemex.stuns is set.
        if (selbemex.stuns != null) {
            offerConstraints.put("iceServers", selbemex.stuns);
        }
        RTCManager.getInstance().peerConnectionInit(offerConstraints, pcID, pcListener);

        getMedia();
    }

    /**
     * The server request goes out at most once, but both streams and the peer connection are
     * released on every call.
     */
    void disconnect() {
        if (!state.equals(State.DISCONNECTED)) {
            state = State.DISCONNECTED;
            if (selbemex.token != null && !TextUtils.isEmpty(callUUID)) {
                selbemex.sendCallRequest("calls/"+callUUID+"/disconnect", "POST", null, null,
                        (args) -> { });
            }
        }
        RTCManager.getInstance().mediaStreamRelease(localStream);
        RTCManager.getInstance().mediaStreamRelease(sendStream);
        RTCManager.getInstance().peerConnectionClose(pcID);
    }


    private void getMedia() {
        Map<String, Object> constraints = new HashMap<String, Object>();
        constraints.put("audio", audioSource);
        // This flag is replaced below by the mandatory map, so only audioSource is passed as a
        // plain flag.
        constraints.put("video", videoSource);

        Map<String, Object> tmpVideo = new HashMap<String, Object>();

        Map<String, Object> videoAttri = new HashMap<String, Object>();
        videoAttri.put("width", selbemex.prefs.getVideoPresentationWidthCapture());
        videoAttri.put("height", selbemex.prefs.getVideoPresentationHeightCapture());
        // The frame rate is fixed at 60 here instead of coming from prefs, and the source file
        // path comes from prefs.getImageFilePath().
        videoAttri.put("fps", 60);
        videoAttri.put("mediaSource", "rawH264");
        videoAttri.put("filePath", selbemex.prefs.getImageFilePath());

        tmpVideo.put("mandatory", videoAttri);
        constraints.put("video", tmpVideo);

        RTCManager.getInstance().getUserMedia(constraints,
                (args) -> {
                    localStream = (String) args[0].toString();
                    // Both args[0] and args[1] are read, so the success callback expects two
                    // streams: the first is shown through the listener and the second is sent.
                    sendStream = (String) args[1].toString();
                    rawH264Listener.onLocalStream(localStream);
                    RTCManager.getInstance().peerConnectionAddStream(sendStream, pcID);
                    // This offer is not posted, because state is still ACTIVE until ICE gathering
                    // completes.
                    pcCreateOffer();
                },
                (args) -> {
                    // Failure is logged and reported as a failed share state; no offer is made.
                    Log.i(TAG, "RawH264 getUserMedia error" + args.toString());
                    selbemex.listener.onPresentationShareState(false, "RawH264 getUserMedia error");

                }
        );
    }

    private void pcCreateOffer() {
        HashMap<String, String> offerConstraints = new HashMap<String, String>();
        offerConstraints.put("OfferToReceiveAudio", recvAudio ? "true" : "false");
        offerConstraints.put("OfferToReceiveVideo", recvVideo ? "true" : "false");

        RTCManager.getInstance().peerConnectionCreateOffer(pcID, offerConstraints, (args) -> {
            // Any result other than a HashMap is ignored and nothing is posted.
            if (args[0] instanceof HashMap) {
                HashMap map = (HashMap) args[0];
                String sdp = (String) map.get("sdp");
                pcOfferCreated(sdp);
            }
        });
    }

    PCListener pcListener = new PCListenerImpl() {
        @Override
        public void onICEGatheringState(String state) {
            Log.i(TAG, "gathering state:" + state);
            // Only the offer made here, after state becomes CONNECTING, is posted to the server.
            if (state.equals("COMPLETE")) {
                VCPresentationRawH264.this.state = State.CONNECTING;
                pcCreateOffer();
            }
        }
    };

    private void pcOfferCreated(String sdp) {
        Log.i(TAG, "pcOfferCreated:"+sdp);
        // The same two SDPTransform passes as the HDMI sender, in the same order; the output is
        // the local description and the posted sdp.
        sdp = SDPTransform.modifySdpScreenSendSsrcLines(sdp);
        String offer = mutateOfferSDP(sdp);
        Log.i(TAG, "mutateOfferSDP:"+offer);

        HashMap<String, String> offerSessionDescription = new HashMap<String, String>();
        offerSessionDescription.put("type", "offer");
        offerSessionDescription.put("sdp", offer);

        RTCManager.getInstance().peerConnectionSetLocalDescription(offerSessionDescription, pcID, (args) -> {
            Log.i(TAG, "set Local Description " + ((Boolean) args[0]));
        });

        if (state.equals(State.CONNECTING)) {
            localSdp = offer;
            JSONObject offerJSON = new JSONObject();
            try {
                offerJSON.put("call_type", "WEBRTC");
                // The content line goes only into the sdp posted to the server, not into localSdp.
                offerJSON.put("sdp", offer + "a=content:slides\r\n");
                offerJSON.put("present", "send");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            selbemex.sendCallRequest("calls", "POST", null, offerJSON.toString(), (args) -> {
                processAnswer((Integer) args[0], args[1].toString());
            });
        }
    }

    private void processAnswer(int code, String result) {
        // Any status other than 200 reports a failed share, with the raw body as the message.
        if (code !=  200) {
            Log.i(TAG, "rawH264 presentation calls failed,code:" + code + " response:" + result);
            selbemex.listener.onPresentationShareState(false,result);
            return;
        }
        try {
            Log.i(TAG, "processAnswer:"+result);
            // The body's result field is itself a JSON string, parsed again; missing fields become
            // empty strings through optString.
            result = new JSONObject(result).optString("result");
            JSONObject answerJson = new JSONObject(result);
            callUUID = answerJson.optString("call_uuid");
            String sdp = answerJson.optString("sdp");
            // The answer sdp is used unchanged when RTCManager.isIsShitongPlatform() is true;
            // otherwise it is reordered with the offer's codec list.
            if ( RTCManager.isIsShitongPlatform() ) {
                remoteSdp = sdp;
            } else {
                remoteSdp = mutateAnswerSDP(sdp);
            }

            HashMap<String, String> answerSessionDescription = new HashMap<String, String>();
            answerSessionDescription.put("type", "answer");
            answerSessionDescription.put("sdp", remoteSdp);

            RTCManager.getInstance().peerConnectionSetRemoteDescription(answerSessionDescription,
                    pcID,
                    (args) -> {
                        Log.i(TAG, "set remote Description " + ((Boolean) args[0]));
                        // The ack is sent only if the remote description was accepted; otherwise
                        // nothing is reported.
                        if ((Boolean) args[0]) {

                            selbemex.sendCallRequest("calls/" + callUUID + "/ack", "POST", null,
                                    null, (args1) -> {
                                        // Unless disconnected meanwhile, whatever the ack response,
                                        // the call is marked connected and success is reported.
                                        if (state.equals(State.DISCONNECTED)) {
                                            return;
                                        }
                                        state = State.CONNECTED;
                                        selbemex.listener.onPresentationShareState(true, "success");
                                        // Sender limits come from the presentation bandwidth and
                                        // maximum frame rate prefs.
                                        RTCManager.getInstance().setRtpSenderParameters(pcID,10000L,selbemex.prefs.getBandwidthPresentation(),selbemex.prefs.getFpsPresentationMax());
                                    });

                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            // If the second parse fails, result already holds the extracted field, so the message
            // is either the raw body or that field.
            selbemex.listener.onPresentationShareState(false, result);
        }
    }

    /**
     * Offer and answer use the same four codec names in the same order.
     */
    private String mutateOfferSDP(String sdp) {
        List mutateList = new ArrayList<String>();
        mutateList.add("H264_BASE");
        mutateList.add("VP8");
        mutateList.add("VP9");
        mutateList.add("H264_PROFILE");
        return SDPTransform.uniformOfferSDPCodecsPayload(sdp,mutateList);
    }

    private String mutateAnswerSDP(String sdp) {
        List mutateList = new ArrayList<String>();
        mutateList.add("H264_BASE");
        mutateList.add("VP8");
        mutateList.add("VP9");
        mutateList.add("H264_PROFILE");
        return SDPTransform.rearrangeAnswerPayloadOrder(sdp,mutateList);
    }

    /**
     * Must be set before media arrives, since the media callback calls onLocalStream on it
     * directly.
     */
    public void setRawH264Listener(RawH264Listener l){
        rawH264Listener = l;
    }
    public interface RawH264Listener {
        void onLocalStream(String streamId);
    }
}
