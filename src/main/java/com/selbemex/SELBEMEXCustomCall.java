/*
 * Runs one WebRTC call that sends a custom video source: makeCall initialises peer connection pcID
 * through RTCManager, getMedia captures and adds local streams, and each offer is rewritten by
 * SDPTransform before being set locally. The first offer is created while state is ACTIVE and is
 * only applied locally; when ICE gathering reports COMPLETE, state becomes CONNECTING and a new
 * offer is created, which is also posted to the "calls" endpoint. processAnswer then stores
 * callUUID, applies the answer, acks it and marks the call CONNECTED. setSELBEMEXCallListener must
 * run before makeCall, since media and connection callbacks call the listener without a null
 * check.
 */
package com.selbemex;

import android.text.TextUtils;
import android.util.Log;

import com.selbemex.entities.ErrorCode;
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

class SELBEMEXCustomCall {
    private final static String TAG = SELBEMEX.TAG;

    private SELBEMEX selbemex;

    /**
     * Becomes ACTIVE on makeCall, CONNECTING once ICE gathering completes, CONNECTED after the
     * remote answer is applied, and DISCONNECTED on disconnect; pcOfferCreated posts the offer
     * only in CONNECTING.
     */
    private SELBEMEX.State state;
    /**
     * Track ids from getUserMedia, keyed by "audio" and "video"; null until media arrives and
     * again after disconnect, and while null the enable methods do nothing.
     */
    private Map<String, String> tracks;

    /**
     * Every RTCManager call here uses this one id, so one instance drives one peer connection.
     */
    private int pcID = 0;
    private String localStream = null;
    private String smallStream = null;
    /**
     * Holds the first streamType reported by onAddStream; later remote streams don't replace it.
     */
    private String audioStream = null;

    /**
     * No code in this class changes these four flags, so getMedia requests audio and video and
     * offers ask to receive both.
     */
    private boolean audioSource = true;

    private boolean videoSource = true;

    private boolean recvAudio = true;

    private boolean recvVideo = true;

    /**
     * Empty until a 200 answer arrives; clayout updates and the disconnect request are skipped
     * while it is empty.
     */
    String callUUID = null;
    String remoteSdp = "", localSdp = "", iceConnectionState = "";

    private SELBEMEXCallListener listener;


    PCListener pcListener =new PCListenerImpl(){

        @Override
        public void onICEGatheringState(String gatherState){
            Log.d(TAG,"onICEGatheringState: "+gatherState);
            // After gathering completes a new offer is created; switching to CONNECTING first is
            // what makes pcOfferCreated post it to the server.
            if(gatherState.equals("COMPLETE")) {
                state = SELBEMEX.State.CONNECTING;
                pcCreateOffer();
            }
        }

        @Override
        public void onIceGatheringChange(String connectState) {
            Log.d(TAG, "onIceGatheringChange: "+connectState);
            // Only FAILED is reported to selbemex.listener, but every value is kept in
            // iceConnectionState.
            if(connectState.equals("FAILED")) {
                selbemex.listener.onMediaDisconnect();
            }
            iceConnectionState = connectState;
        }

        @Override
        public void onAddStream(String peerID,String streamType) {
            // With simulcast the peer id is passed on; otherwise only the stream type reaches
            // onRemoteStream.
            if (selbemex.prefs.isSimulcast()) {
                listener.onAddStream(peerID, streamType);
            } else {
                listener.onRemoteStream(streamType);
            }
            if(audioStream ==null) audioStream = streamType;
        }

        @Override
        public void onRemoveStream(String peerID,String streamType) {
            if(selbemex.prefs.isSimulcast()) {
                listener.onRemoveStream(peerID, streamType);
            }
        }
    };

    void makeCall(SELBEMEX vc) {
        state = SELBEMEX.State.ACTIVE;
        this.selbemex = vc;
        connect();
    }
/**
 * enable[0] sets the track state and must be present; the optional enable[1] is passed as the
 * third argument and defaults to false.
 */
void setVideoEnable(boolean... enable) {
        if (tracks == null) {
            return;
        }
        for (String key : tracks.keySet()) {
            if ("video".equals(key)) {
                RTCManager.getInstance().mediaStreamTrackSetEnabled(tracks.get(key), enable[0], enable.length > 1 ? enable[1] : false);
            }
        }
    }

    void setAudioEnable(boolean enable) {
        if (tracks == null) {
            return;
        }
        for (String key : tracks.keySet()) {
            if ("audio".equals(key)) {
                RTCManager.getInstance().mediaStreamTrackSetEnabled(tracks.get(key), enable, false);
            }
        }
    }

    /**
     * Does nothing until a remote stream has been added.
     */
    void setRemoteAudioEnable(boolean enable) {
        if (audioStream != null) RTCManager.getInstance().remoteMediaStreamTrackSetEnabled(audioStream,enable);
    }

    void updateClayout(String clayout) {
        // The layout is posted under the call, so nothing is sent before an answer supplies
        // callUUID; the response is ignored.
        if (TextUtils.isEmpty(callUUID)) return;
        String url = "calls/" + callUUID + "/clayout";
        JSONObject jo = new JSONObject();
        try {
            jo.put("clayout", clayout);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        selbemex.sendCallRequest(url, "POST", null, jo.toString(), args -> {
        });
    }

    void connect() {
        Map<String, Object> config = new HashMap<>();
        // Without stuns the config map is empty and peerConnectionInit gets no iceServers entry.
        if (selbemex.stuns != null) config.put("iceServers", selbemex.stuns);
        RTCManager.getInstance().peerConnectionInit(config,pcID,pcListener);
        getMedia();
    }

    void disconnect(boolean clearCall) {
        // With clearCall true nothing happens; otherwise a repeated call returns early because
        // state is already DISCONNECTED.
        if(!clearCall) {
            if(SELBEMEX.State.DISCONNECTED.equals(state)) return;
            state = SELBEMEX.State.DISCONNECTED;

            // The server is told only when a token and callUUID exist; the local peer connection
            // is closed either way.
            if (selbemex.token != null && !TextUtils.isEmpty(callUUID)) {
                String url = "calls/" + callUUID + "/disconnect";
                selbemex.sendCallRequest(url, "POST", null, null, args -> {
                });
            }

            RTCManager.getInstance().peerConnectionClose(pcID);
            localStream = null;
            tracks = null;
            localSdp = "";
            remoteSdp = "";
        }

    }

    void getMedia() {
        Map<String,Object> constraints = new HashMap<>();
        constraints.put("audio", this.audioSource);
        constraints.put("video", this.videoSource);
        // When video is requested, the true flag is replaced by a mandatory map of capture width,
        // height, fps and a custom media source, e.g. 1280x720 at 30 fps if prefs return those
        // values.
        if ((boolean)constraints.get("video")) {
            Map<String, Object> video = new HashMap<>();
            Map<String, Object> mandatory1 = new HashMap<>();
            mandatory1.put("width",selbemex.prefs.getVideoWidthCapture());
            mandatory1.put("height", selbemex.prefs.getVideoHeightCapture());
            mandatory1.put("fps", selbemex.prefs.getFpsCapture());
            mandatory1.put("mediaSource", "custom");
            video.put("mandatory", mandatory1);
            constraints.put("video", video);
        }
        RTCManager.getInstance().getUserMedia(constraints,(Object[] args)->{
            // args[0] is the main stream and args[1] the track map; a third element, when present,
            // is a small stream added as a second sender. Both are reported through onLocalStream
            // before the first offer is created.
            localStream = args[0].toString();
            tracks = (Map<String, String>) args[1];
            listener.onLocalStream(localStream, "localStream");
            RTCManager.getInstance().peerConnectionAddStream(localStream,pcID);
            if (args.length > 2) {
                smallStream = args[2].toString();
                listener.onLocalStream(smallStream, "smallStream");
                RTCManager.getInstance().peerConnectionAddStream(smallStream, pcID);
            }
            pcCreateOffer();
        }, (Object[] args) -> {
            Log.i(TAG, "getUserMedia error" + args.toString());
            // Failure goes to selbemex.listener, not the call listener, as a join failure.
            selbemex.listener.onError(ErrorCode.joinConferenceFailed, "getUserMedia error");
        });
    }

    private void pcCreateOffer() {
        HashMap<String, String> options = new HashMap<>();
        options.put("OfferToReceiveAudio", recvAudio ? "true" : "false");
        options.put("OfferToReceiveVideo", recvVideo ? "true" : "false");

        RTCManager.getInstance().peerConnectionCreateOffer(pcID,options,(Object[] args)->{
            // Results that aren't a map carry no SDP and are dropped, so no local description is
            // set for them.
            if(args[0] instanceof Map)
            pcOfferCreated((String) ((HashMap)args[0]).get("sdp"));
        });
    }

    private void pcOfferCreated(String sdp){
        Log.i(TAG, "pcOfferCreated:" + sdp);
        // These transforms run in a fixed order, and the result becomes both localSdp and the
        // local description. The bandwidth cap uses selbemex.bandwidthOut at the time the offer is
        // created.
        sdp = SDPTransform.modifySdpVideoSsrcLines(sdp);
        sdp = mutateOfferSDP(sdp);
        sdp = SDPTransform.changeDownTotalBandwidth(sdp,selbemex.bandwidthOut);
        sdp = SDPTransform.insertAudioRTX(sdp);
        this.localSdp = sdp;
        Log.i(TAG, "mutateOfferSDP:" + sdp);

        Map<String,Object> jo = new HashMap<>();
        jo.put("type","offer");
        jo.put("sdp",sdp);
        RTCManager.getInstance().peerConnectionSetLocalDescription(jo,pcID,(Object[] args)->{
         Log.i(TAG,"set Local Description "+(boolean)args[0]);
        });
        // Offers created in ACTIVE stop after setting the local description; only CONNECTING
        // offers get the extra audio SSRC group and are posted.
        if (state.equals(SELBEMEX.State.CONNECTING)) {
            sdp = SDPTransform.insertOfferAudioSsreGroup(sdp);
            Log.i(TAG, "sendOfferSDP:" + sdp);
            String url = "calls";
            JSONObject jo2 = new JSONObject();
            try {
                jo2.put("call_type", "WEBRTC");
                jo2.put("sdp", sdp);
                if(selbemex.prefs.isSimulcast()){
                    jo2.put("multistream", true);
                    jo2.put("clayout", selbemex.clayout);
                }
                if(selbemex.prefs.isMultistream()){
                    jo2.put("simulcast", true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // on reconnect, update the existing call instead of placing a new one
            if(selbemex.state.equals(SELBEMEX.State.RECONNECTING) && RTCManager.isIsShitongPlatform()){
                url = "calls/"+callUUID+"/update";
            }
            selbemex.sendCallRequest(url, "POST", null, jo2.toString(), args -> {
                // The callback receives the HTTP status in args[0] and the body in args[1].
                processAnswer((Integer) args[0], args[1].toString());
            });
        }
    }

    private void processAnswer(int code,String response) {
        JSONObject json;
        JSONObject jo;
        // For a non-200 status, a JSON body with status "failed" has its result text reported; any
        // other body, including one that isn't JSON, is reported as it is.
        if (code != 200) {
            Log.i(TAG, "calls failed,code:" + code + " response:" + response);
            try {
                jo = new JSONObject(response);
                String status = jo.optString("status");
                if (status.equals("failed")) {
                    response = jo.optString("result");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            selbemex.listener.onError(ErrorCode.joinConferenceFailed,response);
            return;
        }
        try {
            Log.i(TAG, "processAnswer:" + response);
            json = new JSONObject(response);
            // The result field is itself a JSON string and is parsed a second time to read
            // call_uuid and sdp.
            String result = json.optString("result");
            jo = new JSONObject(result);
            callUUID = jo.optString("call_uuid");
            String sdp = jo.optString("sdp");
            // On that platform the answer SDP is used unchanged; elsewhere its payload order is
            // rearranged against the same codec list the offer used.
            if(RTCManager.isIsShitongPlatform()) {
                this.remoteSdp = sdp;
            } else {
                this.remoteSdp = mutateAnswerSDP(sdp);
                Log.i(TAG, "mutateAnswerSDP:" + this.remoteSdp);
            }

            HashMap<String, Object> jo2 = new HashMap<>();
            jo2.put("type","answer");
            jo2.put("sdp",this.remoteSdp);
            RTCManager.getInstance().peerConnectionSetRemoteDescription(jo2,pcID,(Object[] args)->{
                Log.i(TAG,"set remote Description "+(boolean)args[0]);
                // The ack, state change and sender limits happen only if the remote description
                // was applied; a false result leaves state short of CONNECTED with no error
                // reported.
                if((boolean)args[0]) {
                    selbemex.sendCallRequest("calls/" + callUUID + "/ack", "POST", null, null, args1 -> {});
                    state = SELBEMEX.State.CONNECTED;
                    listener.onConnected();
                    // Sender 1000L gets the outgoing bandwidth and max fps; with multistream,
                    // 1001L gets the small-stream bandwidth and fps.
                    RTCManager.getInstance().setRtpSenderParameters(pcID, 1000L, selbemex.bandwidthOut, selbemex.prefs.getFpsMax());
                    if (selbemex.prefs.isMultistream())
                        RTCManager.getInstance().setRtpSenderParameters(pcID, 1001L, selbemex.prefs.getBandwidthSmall(), selbemex.prefs.getFpsSmall());
                }
            });

        } catch (JSONException e) {
            // A malformed 200 body is only printed; no error reaches any listener.
            e.printStackTrace();
        }
    }

    /**
     * The same four video codec keys, in the same order, are passed here and in mutateAnswerSDP,
     * so offer and answer are shaped against one list.
     */
    private String mutateOfferSDP(String sdp) {
        List<String> videoPTs=new ArrayList<>();
        videoPTs.add("H264_BASE");
        videoPTs.add("VP8");
        videoPTs.add("VP9");
        videoPTs.add("H264_PROFILE");
        sdp = SDPTransform.uniformOfferSDPCodecsPayload(sdp,videoPTs);
        return sdp;
    }

    private String mutateAnswerSDP(String sdp) {
        List<String> videoPTs=new ArrayList<>();
        videoPTs.add("H264_BASE");
        videoPTs.add("VP8");
        videoPTs.add("VP9");
        videoPTs.add("H264_PROFILE");
        sdp = SDPTransform.rearrangeAnswerPayloadOrder(sdp,videoPTs);
        return sdp;
    }

    public void setSELBEMEXCallListener(SELBEMEXCallListener listener){
        this.listener = listener;
    }
}
