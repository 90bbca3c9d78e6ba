/*
 * Runs the sending side of one presentation over WebRTC. makeCall opens a peer connection through
 * RTCManager, and getMedia captures video and adds it to that connection. Each offer is rewritten
 * and set as the local description, but it is posted to the server's calls endpoint only once ICE
 * gathering has completed. The answer is rewritten to the same codec order, applied and
 * acknowledged. The fields state, callUUID and localStream are shared by these asynchronous
 * callbacks and by disconnect.
 */
package com.selbemex;

import android.text.TextUtils;
import android.util.Log;

import com.selbemex.listeners.PCListener;
import com.selbemex.listeners.PCListenerImpl;
import com.selbemex.webrtc.RTCManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one presentation (second video stream) to the conference: its own peer connection
 * (pcID 1), local capture from the source a subclass describes, then the "calls" request with
 * "present":"send", the answer and the ack. The flow is the one of VCPresentationBitmap and
 * VCPresentationCamera; subclasses decide what is captured and when capture starts.
 */
abstract class VCPresentation {

    static final String TAG = SELBEMEX.TAG;

    SELBEMEX selbemex;
    SELBEMEX.State state;
    /**
     * Fixed id handed to every RTCManager call here, so init, offer, descriptions, close and
     * sender parameters all address the same connection.
     */
    private final int pcID = 1;
    /**
     * Id of the captured stream, set in the getUserMedia success callback; it stays null until
     * then, so disconnect only releases a stream that was actually obtained.
     */
    private String localStream;
    String callUUID = null;
    String remoteSdp = "";
    String localSdp = "";

    /**
     * The "mandatory" capture constraints: width, height, fps and mediaSource (and what the source
     * needs, such as filePath).
     */
    abstract Map<String, Object> captureConstraints();

    /**
     * Whether capture starts as soon as the peer connection is up; otherwise the subclass calls
     * getMedia when it has something to send.
     */
    abstract boolean captureOnConnect();

    /**
     * Must run before getMedia or captureConstraints, since both reach through selbemex; state
     * becomes ACTIVE, so no offer is posted until gathering completes.
     */
    public void makeCall(SELBEMEX selbemex) {
        this.state = SELBEMEX.State.ACTIVE;
        this.selbemex = selbemex;
        connect();
    }

    void connect() {
        Map config = new HashMap<>();
        if (selbemex.stuns != null) {
            config.put("iceServers", selbemex.stuns);
        }
        if (selbemex.useSoftwareEncoderSendPresentation) {
            RTCManager.getInstance().peerConnectionInitSoftware(config, this.pcID, pcListener);
        } else {
            RTCManager.getInstance().peerConnectionInit(config, this.pcID, pcListener);
        }
        if (captureOnConnect()) {
            getMedia();
        }
    }

    /**
     * Tells the server once (when the call was answered) and always releases the stream and the
     * peer connection.
     */
    void disconnect() {
        // A null state means makeCall never ran; the check also makes a second disconnect skip the
        // server request, while the release and close below run every time.
        if (state != null && !state.equals(SELBEMEX.State.DISCONNECTED)) {
            state = SELBEMEX.State.DISCONNECTED;
            // callUUID is set only from a 200 answer, so a call that was never answered sends no
            // disconnect request.
            if (selbemex.token != null && !TextUtils.isEmpty(callUUID)) {
                selbemex.sendCallRequest("calls/" + callUUID + "/disconnect", "POST", null, null, response -> {
                });
            }
        }
        if (localStream != null) {
            RTCManager.getInstance().mediaStreamRelease(localStream);
        }
        RTCManager.getInstance().peerConnectionClose(this.pcID);
    }

    private final PCListener pcListener = new PCListenerImpl() {
        @Override
        public void onICEGatheringState(String gatheringState) {
            Log.i(TAG, "presentation gathering state:" + gatheringState);
            // Setting CONNECTING before creating the offer is what lets pcOfferCreated post it;
            // offers made earlier only set the local description.
            if (gatheringState.equals("COMPLETE")) {
                VCPresentation.this.state = SELBEMEX.State.CONNECTING;
                pcCreateOffer();
            }
        }
    };

    void getMedia() {
        Map<String, Object> constraints = new HashMap<>();
        constraints.put("audio", false);
        Map<String, Object> videoMap = new HashMap<>();
        videoMap.put("mandatory", captureConstraints());
        constraints.put("video", videoMap);

        RTCManager.getInstance().getUserMedia(constraints, (Object[] args) -> {
            // args[0] is the new stream's id; the stream is added to the peer connection before a
            // fresh offer is made, so that offer carries the video.
            localStream = args[0].toString();
            RTCManager.getInstance().peerConnectionAddStream(localStream, pcID);
            pcCreateOffer();
        }, (Object[] args) -> {
            Log.i(TAG, "presentation getUserMedia error");
            selbemex.listener.onPresentationShareState(false, args.length > 0 && args[0] != null ? args[0].toString() : "");
        });
    }

    private void pcCreateOffer() {
        HashMap<String, String> constraints = new HashMap<>();
        constraints.put("OfferToReceiveAudio", "false");
        constraints.put("OfferToReceiveVideo", "false");
        RTCManager.getInstance().peerConnectionCreateOffer(this.pcID, constraints, args -> {
            Object object = args[0];
            if (object instanceof HashMap) {
                HashMap<String, Object> sdpObject = (HashMap<String, Object>) object;
                pcOfferCreated((String) sdpObject.get("sdp"));
            }
        });
    }

    private void pcOfferCreated(String sdp) {
        // Both rewrites run before setLocalDescription, so the connection and the server get the
        // same rewritten offer, apart from the one line appended for the server.
        sdp = SDPTransform.modifySdpScreenSendSsrcLines(sdp);
        final String newSdp = SDPTransform.uniformOfferSDPCodecsPayload(sdp, codecOrder());

        HashMap<String, String> sdpDes = new HashMap<>();
        sdpDes.put("type", "offer");
        sdpDes.put("sdp", newSdp);
        RTCManager.getInstance().peerConnectionSetLocalDescription(sdpDes, this.pcID, (Object[] args) ->
                Log.i(TAG, "presentation set Local Description " + args[0]));

        // Only the offer made after gathering completed (with its candidates) goes to the server.
        if (state.equals(SELBEMEX.State.CONNECTING)) {
            localSdp = newSdp;
            JSONObject callJson = new JSONObject();
            try {
                callJson.put("call_type", "WEBRTC");
                // The slides content attribute goes after the SDP's last CRLF-ended line; localSdp
                // keeps the offer without it.
                callJson.put("sdp", newSdp + "a=content:slides\r\n");
                callJson.put("present", "send");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            selbemex.sendCallRequest("calls", "POST", null, callJson.toString(), (Object[] response) ->
                    processAnswer((int) response[0], response[1].toString()));
        }
    }

    private void processAnswer(int code, String response) {
        // Any status other than 200 ends the flow here, with the body as the reason; callUUID
        // stays unset.
        if (code != 200) {
            Log.i(TAG, "presentation calls failed,code:" + code + " response:" + response);
            selbemex.listener.onPresentationShareState(false, response);
            return;
        }
        try {
            // The result field holds JSON as a string, so it is parsed twice; if it is missing,
            // optString gives an empty string, the inner parse throws, and the catch below reports
            // failure.
            JSONObject pkg = new JSONObject(new JSONObject(response).optString("result"));
            callUUID = pkg.optString("call_uuid");
            String sdp = pkg.optString("sdp");
            // Off that platform the answer is reordered with the same codecOrder the offer used,
            // so offer and answer list the codecs alike.
            remoteSdp = RTCManager.isIsShitongPlatform() ? sdp : SDPTransform.rearrangeAnswerPayloadOrder(sdp, codecOrder());

            HashMap<String, String> sdpDes = new HashMap<>();
            sdpDes.put("type", "answer");
            sdpDes.put("sdp", remoteSdp);
            RTCManager.getInstance().peerConnectionSetRemoteDescription(sdpDes, this.pcID, (Object[] args) -> {
                if ((Boolean) args[0]) {
                    selbemex.sendCallRequest("calls/" + callUUID + "/ack", "POST", null, null, ackResponse -> {
                        // A disconnect during the ack round trip leaves state DISCONNECTED;
                        // returning here keeps it that way and skips the success report.
                        if (state.equals(SELBEMEX.State.DISCONNECTED)) return;
                        state = SELBEMEX.State.CONNECTED;
                        selbemex.listener.onPresentationShareState(true, "success");
                        RTCManager.getInstance().setRtpSenderParameters(pcID, 10000,
                                selbemex.prefs.getBandwidthPresentation(), selbemex.prefs.getFpsPresentationMax());
                    });
                } else {
                    Log.i(TAG, "presentation set Remote Description failed");
                    selbemex.listener.onPresentationShareState(false, "set remote description failed");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            selbemex.listener.onPresentationShareState(false, response);
        }
    }

    /**
     * Built anew on each call; the same order (H264_BASE, then VP8, VP9, H264_PROFILE) drives both
     * the offer rewrite and the answer rewrite.
     */
    private static List<String> codecOrder() {
        List<String> payloads = new ArrayList<>();
        payloads.add("H264_BASE");
        payloads.add("VP8");
        payloads.add("VP9");
        payloads.add("H264_PROFILE");
        return payloads;
    }
}
