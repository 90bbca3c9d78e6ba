/*
 * Receives a remote presentation over WebRTC on peer connection 2, apart from the id 1 used by the
 * sending classes. makeCall sets state ACTIVE, asks for video only, and calls connect, which opens
 * the connection and makes an offer at once because there is no local media. That offer only
 * becomes the local description. After ICE gathering completes, pcListener sets CONNECTING and a
 * new offer is posted with present set to receive. The answer is applied and acked, and the remote
 * stream id reaches the listener through onAddStream.
 */
package com.selbemex;

import android.text.TextUtils;
import android.util.Log;

import com.selbemex.SELBEMEX.State;
import com.selbemex.listeners.PCListener;
import com.selbemex.listeners.PCListenerImpl;
import com.selbemex.listeners.SELBEMEXCallListener;
import com.selbemex.webrtc.RTCManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class VCPresentationReceive {
    private static final String TAG = SELBEMEX.TAG;

    private SELBEMEX selbemex;
    private State state;

    private int pcID = 2;

    /**
     * Both reset on each makeCall, so every offer asks for video and no audio.
     */
    private boolean recvAudio = false;
    private boolean recvVideo = false;

    String callUUID = null;

    String remoteSdp = "";
    String localSdp = "";

    private SELBEMEXCallListener listener;

    public void makeCall(SELBEMEX selbemex) {
        this.state = State.ACTIVE;
        this.selbemex = selbemex;

        recvAudio = false;
        recvVideo = true;

        connect();
    }

    void connect() {
        Map<String, Object> offerConstraints = new HashMap<String, Object>();
        if (selbemex.stuns != null){
            offerConstraints.put("iceServers", selbemex.stuns);

        }
        // selbemex.useSoftwareDecoderReceivePresentation selects RTCManager's software init
        // variant instead of the default init.
        if(selbemex.useSoftwareDecoderReceivePresentation){
            RTCManager.getInstance().peerConnectionInitSoftware(offerConstraints, pcID, pcListener);
        }else{
            RTCManager.getInstance().peerConnectionInit(offerConstraints, pcID, pcListener);
        }

        // No media is requested before this offer; with state ACTIVE it is only set as the local
        // description.
        pcCreateOffer();
    }

    void disconnect() {
        if (!state.equals(State.DISCONNECTED)) {
            state = State.DISCONNECTED;
            if (selbemex.token != null && !TextUtils.isEmpty(callUUID)) {
                selbemex.sendCallRequest("calls/"+callUUID+"/disconnect", "POST", null, null,
                        (args) -> { });
            }
        }
        // There are no local streams here, so only the peer connection is closed.
        RTCManager.getInstance().peerConnectionClose(pcID);
    }

    private void pcCreateOffer() {
        HashMap<String, String> sdpMediaConstraint = new HashMap<String, String>();

        sdpMediaConstraint.put("OfferToReceiveAudio", recvAudio ? "true" : "false");
        sdpMediaConstraint.put("OfferToReceiveVideo", recvVideo ? "true" : "false");

        RTCManager.getInstance().peerConnectionCreateOffer(pcID, sdpMediaConstraint, (args) -> {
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
            // Gathering completion is what moves state to CONNECTING, so only this second offer is
            // posted.
            if (state.equals("COMPLETE")) {
                VCPresentationReceive.this.state = State.CONNECTING;
                pcCreateOffer();
            }
        }

        @Override
        public void onAddStream(String s, String id) {
            // setSELBEMEXCallListener must be called before makeCall, since the remote stream id is
            // passed on here.
            listener.onRemoteStream(id);
        }
    };

    private void pcOfferCreated(String sdp) {
        // Unlike the sending classes, the offer skips modifySdpScreenSendSsrcLines and only passes
        // through the codec transform.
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
                offerJSON.put("sdp", offer + "a=content:slides\r\n");
                // present is receive here, where the sending classes use send.
                offerJSON.put("present", "receive");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            selbemex.sendCallRequest("calls", "POST", null, offerJSON.toString(), (args) -> {
                processAnswer((Integer) args[0], args[1].toString());
            });
        }
    }

    private void processAnswer(int code, String result) {
        if (code !=  200) {
            // A failed call is only logged; nothing is reported to any listener.
            Log.i(TAG, "receive presentation calls failed,code:" + code + " response:" + result);
            return;
        }
        try {
            Log.i(TAG, "processAnswer:"+result);
            result = new JSONObject(result).optString("result");
            JSONObject answerJson = new JSONObject(result);
            // callUUID is read before the state check, so the disconnect below can name the call.
            callUUID = answerJson.optString("call_uuid");
            if (state.equals(State.DISCONNECTED)) {
                // Disconnected while the offer was pending: close the call the server just opened.
                if (selbemex.token != null && !TextUtils.isEmpty(callUUID)) {
                    selbemex.sendCallRequest("calls/"+callUUID+"/disconnect", "POST", null, null,
                            (args) -> { });
                }
                return;
            }
            String sdp = answerJson.optString("sdp");
            // The answer sdp is used unchanged when RTCManager.isIsShitongPlatform() is true;
            // otherwise it is reordered with the offer's codec list.
            if ( RTCManager.isIsShitongPlatform()) {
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
                        // The ack is sent only if the remote description was accepted.
                        if ((Boolean) args[0]) {

                            selbemex.sendCallRequest("calls/" + callUUID + "/ack", "POST", null,
                                    null, (args1) -> {
                                        // Set on any ack response, whatever its status or the
                                        // current state.
                                        state = State.CONNECTED;
                                        // Sender parameters are applied to connection 2 with the
                                        // presentation prefs, as in the sending classes.
                                        RTCManager.getInstance().setRtpSenderParameters(pcID,10000L,selbemex.prefs.getBandwidthPresentation(),selbemex.prefs.getFpsPresentationMax());
                                    });

                        }
                    });
        } catch (JSONException e) {
            // A malformed answer is only printed, and the call is left unacked.
            e.printStackTrace();
        }
    }

    /**
     * The same four codec names, in the same order, are used for both the offer and the answer.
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
     * Must be called before makeCall, because onAddStream passes the remote stream id to this
     * listener.
     */
    public void setSELBEMEXCallListener(SELBEMEXCallListener l) {
        listener = l;
    }
}
