/*
 * Runs one WebRTC call against the conference server: makeCall picks which media to send and
 * receive, connect opens the peer connection, and getMedia captures local media whose streams
 * addStream attaches before creating an offer. The offer is posted to the server only after ICE
 * gathering completes and the state becomes CONNECTING. processAnswer then applies the returned
 * SDP as the remote description, acknowledges it and marks the call CONNECTED. Stream IDs, the
 * tracks map, callUUID and state are shared between these callbacks, and disconnect(false) clears
 * them once the call is finished.
 */
package com.selbemex;

import android.graphics.Bitmap;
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
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-call state for a single peer connection; every RTCManager call here goes through the
 * same pcID.
 */
class SELBEMEXCall {

    private final static String TAG = SELBEMEX.TAG;
    private SELBEMEX selbemex;
    /**
     * Never reassigned in this class, so init, offer, descriptions, sender parameters and close
     * all target the same peer connection.
     */
    private int pcID = 0;
    /**
     * Written by makeCall (ACTIVE), the ICE gathering listener (CONNECTING), processAnswer
     * (CONNECTED) and disconnect (DISCONNECTED or RECONNECTING).
     */
    public SELBEMEX.State state = SELBEMEX.State.IDLE;

    /**
     * Stream IDs come from getUserMedia results: localStream at index 0, bigStream and smallStream
     * at 2 and 3, localStream2 at 4; audioStream is the first remote track seen in onAddStream.
     */
    private String localStream = null;
    private String localStream2 = null;
    private String bigStream = null;
    private String smallStream = null;
    private String audioStream = null;
    /**
     * Set when getUserMedia fails, so that tryAddStream stops re-posting itself.
     */
    private boolean mediaFailed = false;

    private SELBEMEXCallListener listener ;
    /**
     * Send and receive flags set by makeCall: the source flags feed getMedia constraints, and the
     * recv flags feed the offer options in pcCreateOffer.
     */
    private boolean audioSource=true;
    private boolean videoSource=true;
    private boolean recvAudio=true;
    private boolean recvVideo=true;
    private boolean imageCamera=false;
    /**
     * Maps track kind ("audio", "video") to track ID. It is null until getUserMedia succeeds and
     * again after disconnect, so every track control method returns early then.
     */
    private Map<String, String> tracks;
    String callUUID = null;
    String remoteSdp = "";
    String localSdp = "";
    /**
     * Holds the last state string reported to onIceGatheringChange.
     */
    String iceConnectionState = "";

    SELBEMEXCall (SELBEMEX selbemex) {
        this.selbemex = selbemex;
    }

    //region Public methods
    void makeCall(SELBEMEX.CallType callType) {
        // State is set to ACTIVE before connect, so the first offer created by addStream is not
        // sent; only the offer created after ICE gathering completes is sent.
        state = SELBEMEX.State.ACTIVE;
        // For example, audio sends audio only and offers to receive audio only. A type matching no
        // branch leaves the flags as they were, and imageCamera is only ever set true here;
        // disconnect(false) resets it.
        if(callType.equals(SELBEMEX.CallType.video)){
            audioSource=true;
            videoSource=true;
            recvAudio=true;
            recvVideo=true;
        }else if(callType.equals(SELBEMEX.CallType.audio)){
            audioSource=true;
            videoSource=false;
            recvAudio=true;
            recvVideo=false;
        }else if(callType.equals(SELBEMEX.CallType.recvOnly)){
            audioSource=false;
            videoSource=false;
            recvAudio=true;
            recvVideo=true;
        }else if(callType.equals(SELBEMEX.CallType.recvOnlyVideo)){
            audioSource=false;
            videoSource=false;
            recvAudio=false;
            recvVideo=true;
        }else if(callType.equals(SELBEMEX.CallType.recvAndSendAudio)){
            audioSource=true;
            videoSource=false;
            recvAudio=true;
            recvVideo=true;
            imageCamera=true;
        }else if(callType.equals(SELBEMEX.CallType.recvAndSendVideo)){
            audioSource=false;
            videoSource=true;
            recvAudio=true;
            recvVideo=true;
        }else if(callType.equals(SELBEMEX.CallType.recvAndSendAudioBitmap)){
            audioSource=true;
            videoSource=true;
            recvAudio=true;
            recvVideo=true;
            imageCamera=true;
        }else if(callType.equals(SELBEMEX.CallType.recvAndSendBitmap)){
            audioSource=false;
            videoSource=true;
            recvAudio=true;
            recvVideo=true;
            imageCamera=true;
        }

        connect(callType);
    }

    //切换分享源
    void switchCapture(boolean isScreenCapture){
        // localStream2 exists only when getUserMedia returned five entries.
        if(localStream2 == null){
            return;
        }
        RTCManager.getInstance().mediaStreamTrackSwitchCapture(localStream2, isScreenCapture);
    }

    void setVirtualBackGroundEnable(boolean virtualBackGroundEnable) {
        // Keys are unique, so at most one track ID, the one under "video", is acted on.
        if(tracks == null) return;
        Set<String> trackKinds = tracks.keySet();
        for(String trackKind : trackKinds){
            if("video".equals(trackKind)){
                String trackID = tracks.get(trackKind);
                RTCManager.getInstance().setVirtualBackGroundEnable(trackID, virtualBackGroundEnable);
            }
        }
    }

    void reloadVirtualBackGround() {
        if(tracks == null) return;
        Set<String> trackKinds = tracks.keySet();
        for(String trackKind : trackKinds){
            if("video".equals(trackKind)){
                String trackID = tracks.get(trackKind);
                RTCManager.getInstance().reloadVirtualBackGround(trackID);
            }
        }
    }

    void switchCamera(){
        if(tracks == null) return;
        Set<String> trackKinds = tracks.keySet();
        for(String trackKind : trackKinds){
            if("video".equals(trackKind)){
                String trackID = tracks.get(trackKind);
                RTCManager.getInstance().mediaStreamTrackSwitchCamera(trackID);
            }
        }
    }
    void switchCamera(String deviceId){
        if(tracks == null) return;
        Set<String> trackKinds = tracks.keySet();
        for(String trackKind : trackKinds){
            if("video".equals(trackKind)){
                String trackID = tracks.get(trackKind);
                RTCManager.getInstance().mediaStreamTrackSwitchCamera(trackID, deviceId);
            }
        }
    }

    void updateVideoImage(Bitmap bitmap) {
        if(tracks == null) return;
        Set<String> trackKinds = tracks.keySet();
        for(String trackKind : trackKinds){
            if("video".equals(trackKind)){
                String trackID = tracks.get(trackKind);
                RTCManager.getInstance().mediaStreamTrackUpdateImage(trackID, bitmap, false);
            }
        }
    }

    /**
     * At least one value is required: enabled[0] is the enable flag, and the optional enabled[1]
     * asks RTCManager to stop capture as well.
     */
    void setVideoEnable(boolean... enabled){
        if(tracks == null) return;
        Set<String> trackKinds = tracks.keySet();
        for(String trackKind : trackKinds){
            if("video".equals(trackKind)){
                String trackID = tracks.get(trackKind);
                boolean isStopCapture = false;
                if(enabled.length > 1){
                   isStopCapture = enabled[1];
                }
                RTCManager.getInstance().mediaStreamTrackSetEnabled(trackID, enabled[0], isStopCapture);
            }
        }
    }

    void setAudioEnable(boolean enabled){
        if(tracks == null) return;
        Set<String> trackKinds = tracks.keySet();
        for(String trackKind : trackKinds){
            if("audio".equals(trackKind)){
                String trackID = tracks.get(trackKind);
                RTCManager.getInstance().mediaStreamTrackSetEnabled(trackID, enabled, false);
            }
        }
    }
    void setRemoteAudioEnable(boolean enabled) {
        // audioStream is the first remote track ID delivered by onAddStream; before that, the call
        // is a no-op.
        if(audioStream == null) return;
        RTCManager.getInstance().remoteMediaStreamTrackSetEnabled(audioStream, enabled);
    }

    void overrideClayout(boolean ec, String layout, List<String> uuids, boolean vad_backfill, boolean focus) {
        // Needs a callUUID from a successful answer. When ec is false only "ec" is sent; when it
        // is true, uuids must be non-null.
        if(TextUtils.isEmpty(this.callUUID)) return;
        String path = String.format("calls/%s/override_clayout", this.callUUID);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ec", ec);
            if(ec) {
                jsonObject.put("layout", layout);
                jsonObject.put("vad_backfill", vad_backfill);
                jsonObject.put("focus", focus);
                JSONArray jsonArray = new JSONArray();
                for(int i=0; i<uuids.size(); i++) {
                    jsonArray.put(uuids.get(i));
                }
                jsonObject.put("uuids",  jsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The response is ignored, so failures of this request are not reported.
        this.selbemex.sendCallRequest(path, "POST", null, jsonObject.toString(), (arg) -> {
        });
    }

    void updateClayout(String clayout) {
        if(TextUtils.isEmpty(this.callUUID)) return;
        // Like overrideClayout, this silently does nothing before the server has assigned a call
        // UUID.
        String path = String.format("calls/%s/clayout", this.callUUID);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("clayout", clayout);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.selbemex.sendCallRequest(path, "POST", null, jsonObject.toString(), (arg) -> {
        });
    }

    public void setSELBEMEXCallListener(SELBEMEXCallListener selbemexCallListener) {
        listener =selbemexCallListener;
    }
    //endregion

    //region Private methods

    //region connect peerconnection and get media stream
    private void connect(SELBEMEX.CallType callType) {
        // Reuses a UUID kept on SELBEMEX, which a reconnect needs to build the update path in
        // pcOfferCreated.
        if(selbemex.callUUID != null){
            callUUID = selbemex.callUUID;
        }
        Map<String, Object> pcConfig = new HashMap<>();
        // ICE servers are passed only when SELBEMEX has them; otherwise the config map stays
        // empty.
        if (selbemex.stuns != null) {
            pcConfig.put("iceServers", selbemex.stuns);
        }

        RTCManager.getInstance().peerConnectionInit(pcConfig, pcID, pcListener);

        // Receive-only types capture nothing and offer straight away.
        if(callType.equals(SELBEMEX.CallType.recvOnly)||callType.equals(SELBEMEX.CallType.recvOnlyVideo)){
            pcCreateOffer();
        }else {
            if(callType.equals(SELBEMEX.CallType.video)){
                // No capture starts here for video; tryAddStream polls on the handler until a
                // getMedia call fills localStream.
                selbemex.mHandler.post(tryAddStream);
            }else {
                getMedia(true);
            }
        }
    }


    void disconnect(boolean reconnect) {
        // Teardown runs only once: a second disconnect(false) finds DISCONNECTED and does nothing.
        // The server is told only when a token and call UUID exist.
        if (!reconnect && !(SELBEMEX.State.DISCONNECTED.equals(state))) {
            state = SELBEMEX.State.DISCONNECTED;
            if (selbemex.token != null && !TextUtils.isEmpty(callUUID)) {
                String url = "calls/" + callUUID +"/disconnect";
                selbemex.sendCallRequest(url, "POST", null, null, (arg) -> {
                });
            }
            // The peer connection is closed, then every stream and track reference is dropped so
            // the track control methods become no-ops; callUUID is kept.
            RTCManager.getInstance().peerConnectionClose(pcID);
            localStream = null;
            bigStream = null;
            smallStream = null;
            localStream2 = null;
            audioStream = null;
            tracks = null;
            localSdp = "";
            remoteSdp = "";
            imageCamera = false;
        }

        // A reconnect only changes the state and leaves the peer connection and streams untouched.
        if (reconnect) {
            state = SELBEMEX.State.RECONNECTING;
        }
    }

    void getMedia(final boolean add) {
        Map<String, Object> constraints = new HashMap<>();
        constraints.put("audio", audioSource);
        constraints.put("video", videoSource);

        String[] cameraDevices = RTCManager.getInstance().getCameraDevices();
        // A missing camera is reported to the listener, but capture is still attempted with the
        // same constraints.
        if(null == cameraDevices || cameraDevices.length == 0){
            selbemex.listener.onError(ErrorCode.noCameraFound, "no camera device found.");
            Log.e(TAG, "Not found video camera.");
        }
        StringBuilder cameraNameBuffer = new StringBuilder();
        if (cameraDevices != null) {
            for(String cameraName : cameraDevices){
                cameraNameBuffer.append(cameraName).append(";");
            }
        }
        Log.i(TAG, "cameras:"+cameraNameBuffer.toString());
        // The callback gets an array whose entries are lists of device maps with "kind" and
        // "facing" keys.
        RTCManager.getInstance().mediaStreamTrackGetSources((result)->{
            boolean supportFrontFacing = false;
            //Iterate over all devices to search for a front camera
            for(int i=0; i<result.length; i++){
                List<Map> mediaDevices = (List) result[i];
                for(int j=0; j<mediaDevices.size(); j++){
                    Map<String, String> device = mediaDevices.get(j);
                    if (device.get("kind").equals("video") && device.get("facing").equals("front")) {
                        supportFrontFacing = true;
                        // The break leaves only the inner loop; the outer loop keeps scanning,
                        // which does not change the result once the flag is true.
                        break;
                    }
                }
            }
            if(!supportFrontFacing){
                Log.e(TAG, "Not found front camera.");
            }
            // At this point "video" still holds the Boolean videoSource; when it is true, it is
            // replaced below by a constraints map.
            if((Boolean)constraints.get("video")) {
                Map<String, Object> video = new HashMap<>();
                Map<String,Object> mandatory=new HashMap<>();
                mandatory.put("width",selbemex.prefs.getVideoWidthCapture());
                mandatory.put("height", selbemex.prefs.getVideoHeightCapture());
                mandatory.put("fps", selbemex.prefs.getFpsCapture());
                if(imageCamera){
                    // "imageCamera" is chosen for the bitmap-based call types, which set
                    // imageCamera in makeCall.
                    mandatory.put("mediaSource", "imageCamera");
                }else {
                    mandatory.put("mediaSource", "camera");
                }
                mandatory.put("filePath", selbemex.prefs.getImageFilePath());

                video.put("mandatory", mandatory);
                String facing;
                // 找不到前置摄像头或未启用前置摄像头时使用后置摄像头
                if(!supportFrontFacing || !selbemex.frontCameraEnable) {
                    facing = "environment";
                } else {
                    facing = "user";
                }
                video.put("facingMode", facing);
                constraints.put("video", video);
            }

            RTCManager.getInstance().getUserMedia(constraints, (streamResult)-> {

                // Index 0 is the local stream ID and index 1 the kind-to-track map.
                localStream =streamResult[0].toString();
                tracks =(Map)streamResult[1];

                //enable simulcast
                if(streamResult.length>2){
                    bigStream =streamResult[2].toString();
                    smallStream =streamResult[3].toString();
                }
                if(streamResult.length==5){
                    localStream2 =streamResult[4].toString();
                }
                // The listener receives the camera stream before any stream is added to the peer
                // connection.
                listener.onCameraStream(localStream);
                if (add) {
                    addStream();
                }

            }, (err) -> {
                Log.i(TAG, "getUserMedia error" + err.toString());
                // Setting mediaFailed and removing the pending callback both stop the tryAddStream
                // polling loop.
                mediaFailed = true;
                selbemex.mHandler.removeCallbacks(tryAddStream);
                selbemex.listener.onError(ErrorCode.joinConferenceFailed, "getUserMedia error");
                // An established call survives a capture failure; otherwise the whole call is torn
                // down.
                if (!SELBEMEX.State.CONNECTED.equals(state)) {
                    disconnect(false);
                }
            });

        });
    }

    private void addStream() {
        // Only non-null streams are announced. localStream2, when present, is reported as
        // "cameraSmall" in place of smallStream.
        if (localStream != null) {
            listener.onLocalStream(localStream, "camera");
        }
        if (bigStream != null) {
            listener.onLocalStream(bigStream, "cameraBig");
        }
        if (localStream2 != null) {
            listener.onLocalStream(localStream2, "cameraSmall");
        } else if (smallStream != null) {
            listener.onLocalStream(smallStream, "cameraSmall");
        }

        // Only bigStream and a non-empty smallStream are attached to the peer connection;
        // localStream is announced but not added here.
        RTCManager.getInstance().peerConnectionAddStream(bigStream, pcID);
        if (!TextUtils.isEmpty(smallStream)) {
            RTCManager.getInstance().peerConnectionAddStream(smallStream, pcID);
        }
        pcCreateOffer();
    }

    /**
     * Re-posts itself every 1000 ms until localStream is set or capture has failed.
     */
    private Runnable tryAddStream = new Runnable() {
        @Override
        public void run() {
            if (localStream != null) {
                addStream();
            } else if (!mediaFailed) {
                selbemex.mHandler.postDelayed(tryAddStream, 1000);
            }
        }
    };

    private void pcCreateOffer() {
        HashMap<String, Object> pcConfig = new HashMap<>();
        // RTCManager receives the options as the strings "true" and "false", not as booleans.
        pcConfig.put("OfferToReceiveAudio", recvAudio ? "true" : "false");
        pcConfig.put("OfferToReceiveVideo", (recvVideo) ? "true" : "false");
        RTCManager.getInstance().peerConnectionCreateOffer(pcID, pcConfig, (result) -> {
            // Any result that is not a map is ignored, so no offer is processed.
            if (result[0] instanceof Map) {
                HashMap<String, String> map = (HashMap<String, String>) result[0];
                pcOfferCreated(map.get("sdp"));
            }

        });
    }

    private void pcOfferCreated(String sdp) {
        Log.i(TAG, "pcOfferCreated:" + sdp);
        // The SSRC, codec, bandwidth and audio RTX transforms run in this order, and the result
        // becomes both localSdp and the local description.
        sdp = SDPTransform.modifySdpVideoSsrcLines(sdp);
        sdp = mutateOfferSDP(sdp);
        sdp = SDPTransform.changeDownTotalBandwidth(sdp, selbemex.bandwidthOut);
        sdp = SDPTransform.insertAudioRTX(sdp);
        localSdp = sdp;
        Log.i(TAG, "mutateOfferSDP:" + sdp);
        HashMap<String, String> desc1 = new HashMap<>();
        desc1.put("type", "offer");
        desc1.put("sdp", sdp);
        RTCManager.getInstance().peerConnectionSetLocalDescription(desc1,pcID,(result)-> {
            Log.i(TAG, "set Local Description " + result[0]);
        });

        // Only the offer created after ICE gathering completes is sent, so the posted SDP carries
        // the gathered candidates.
        if (state.equals(SELBEMEX.State.CONNECTING)) {
            String sdpUrl = "calls";
            // The audio SSRC group is inserted only into the copy sent to the server, not into the
            // local description.
            String offerSdp = SDPTransform.insertOfferAudioSsreGroup(sdp);
            Log.i(TAG, "sendOfferSDP:" + offerSdp);
            JSONObject payload = new JSONObject();
            try {
                payload.put("call_type", "WEBRTC");
                payload.put("sdp", offerSdp);
                if(selbemex.prefs.isSimulcast()){
                    payload.put("multistream", true);
                    payload.put("clayout", selbemex.clayout);
                }
                if(selbemex.prefs.isMultistream()){  // 判断是否 多流
                    payload.put("simulcast",true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // When RTCManager.isIsShitongPlatform() is true during a reconnect, the offer updates
            // the existing call instead of creating a new one.
            if(selbemex.state.equals(SELBEMEX.State.RECONNECTING) && RTCManager.isIsShitongPlatform()) {  // 重连时且是思同平台的
                sdpUrl = "calls/" + this.callUUID + "/update";
            }
            // The callback receives the HTTP status at data[0] and the response body at data[1].
            selbemex.sendCallRequest(sdpUrl, "POST", null, payload.toString(), (data) -> processAnswer((Integer) (data[0]), data[1].toString()));
        }

    }

    private void processAnswer(int statusCode, String msg) {
        try {
            JSONObject json = new JSONObject(msg);
            // Success needs status 200 and a body whose "status" is not "failed"; "result" is a
            // JSON string that is parsed a second time.
            if (statusCode == 200 && !json.optString("status").equals("failed")) {
                Log.i(TAG, "processAnswer:" + msg);
                String result = json.optString("result");
                JSONObject resultJSON = new JSONObject(result);
                this.callUUID = resultJSON.optString("call_uuid");
                // The UUID is mirrored onto SELBEMEX so a later connect can reuse it.
                selbemex.callUUID = this.callUUID;
                String sdp = resultJSON.optString("sdp");

                // 思同平台不需要转换
                if(RTCManager.isIsShitongPlatform()) {
                    remoteSdp = sdp;
                }else {
                    remoteSdp = mutateAnswerSDP(sdp);
                    Log.i(TAG, "mutateAnswerSDP:" + remoteSdp);
                }

                HashMap<String, String> remoteDesc = new HashMap<>();
                remoteDesc.put("type", "answer");
                remoteDesc.put("sdp", remoteSdp);
                RTCManager.getInstance().peerConnectionSetRemoteDescription(remoteDesc, pcID, (result2) -> {
                    Log.i(TAG, "set remote Description " + result2[0]);
                    // Only after the remote description is applied is the ack sent and the state
                    // set to CONNECTED.
                    if ((Boolean)result2[0]) {
                        //HTTP ack
                        selbemex.sendCallRequest("calls/"+callUUID+"/ack", "POST", null, null, (arg) -> {});

                        state = SELBEMEX.State.CONNECTED;
                        listener.onConnected();
                        RTCManager.getInstance().changeCameraEncoderBitrate(selbemex.bandwidthOut);

                        //设置 发送码率 fps
                        RTCManager.getInstance().setRtpSenderParameters(pcID, 1000L, selbemex.bandwidthOut, selbemex.prefs.getFpsMax());
                        if (selbemex.prefs.isMultistream()) {
                            RTCManager.getInstance().setRtpSenderParameters(pcID, 1001L, selbemex.prefs.getBandwidthSmall(), selbemex.prefs.getFpsSmall());

                        }
                    }
                });

            } else {
                Log.i(TAG, "calls failed,code:" + statusCode + " response:" + msg);
                if (json.has("result")) {
                    // The listener gets the server's "result" text when one is present, otherwise
                    // the raw body. A body that is not valid JSON is only printed, and the
                    // listener is not told.
                    msg = json.optString("result");
                }
                selbemex.listener.onError(ErrorCode.joinConferenceFailed, msg);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String mutateOfferSDP(String sdp) {
        // This codec order matches the one in mutateAnswerSDP, so the offer and answer are
        // normalised against the same preference list.
        List<String> codecs = new ArrayList<String>();
        codecs.add("H264_BASE");

        codecs.add("VP8");
        codecs.add("VP9");
        codecs.add("H264_PROFILE");
        sdp = SDPTransform.uniformOfferSDPCodecsPayload(sdp, codecs);
        return sdp;
    }

    private String mutateAnswerSDP(String sdp) {
        List<String> codecs = new ArrayList<String>();
        codecs.add("H264_BASE");
        codecs.add("VP8");
        codecs.add("VP9");
        codecs.add("H264_PROFILE");
        sdp = SDPTransform.rearrangeAnswerPayloadOrder(sdp, codecs);
        return sdp;
    }
    //endregion

    //peerconnection listener
    PCListener pcListener = new PCListenerImpl() {

        @Override
        public void onICEGatheringState(String state) {
            Log.i(TAG, "onICEGatheringState: "+ state);
            // On COMPLETE the state becomes CONNECTING and a new offer is created, which
            // pcOfferCreated then posts to the server.
            if (state.equals("COMPLETE")) {
                SELBEMEXCall.this.state = SELBEMEX.State.CONNECTING;
                pcCreateOffer();
            }
        }

        @Override
        public void onIceGatheringChange(String state) {
            Log.i(TAG, "onIceGatheringChange: "+ state);
            if (state.equals("FAILED")) {
                // An ICE failure is reported only for a connected call; failures while setting up
                // are just recorded.
                if (SELBEMEXCall.this.state.equals(SELBEMEX.State.CONNECTED)) {
                    selbemex.listener.onMediaDisconnect();
                }
            }
            iceConnectionState = state;
        }

        @Override
        public void onAddStream(String mediaStreamID, String trackID) {
            // With simulcast, both stream and track IDs are forwarded; otherwise only the track is
            // forwarded as the remote stream.
            if (selbemex.prefs.isSimulcast()){
                listener.onAddStream(mediaStreamID, trackID);
            } else {
                listener.onRemoteStream(trackID);
            }
            // Only the first remote track is kept, and it is the target of setRemoteAudioEnable.
            if (audioStream == null) {
                audioStream = trackID;
            }
        }

        @Override
        public void onRemoveStream(String mediaStreamID, String trackID) {
            // Removals are forwarded only with simulcast; otherwise the listener is not told.
            if (selbemex.prefs.isSimulcast()){
                listener.onRemoveStream(mediaStreamID, trackID);
            }
        }
    };

    //endregion

}
