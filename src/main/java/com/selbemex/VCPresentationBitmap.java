/*
 * Shares a presentation built from still bitmaps over a WebRTC peer connection that only sends.
 * makeCall stores the SELBEMEX session and sets the state, then connect opens the connection with
 * the session's ICE servers and requests an image source whose first frame is firstSendBitmap. An
 * offer is made once capture succeeds, which normally only sets the local description, and again
 * when ICE gathering reports COMPLETE, which moves state to CONNECTING so the offer is posted to
 * the calls endpoint. The server answer becomes the remote description, an ack follows, and state
 * turns CONNECTED; sendPresentationBitmap then pushes new frames into the track.
 */
package com.selbemex;

import android.graphics.Bitmap;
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

class VCPresentationBitmap
{
    VCPresentationBitmap()
    {}

    /**
     * This must run before disconnect, because state and selbemex stay null until it is called.
     */
    public void makeCall(SELBEMEX selbemex)
    {
        // State must be set before connect, because the ICE listener, pcOfferCreated and
        // disconnect all compare it.
        this.state = SELBEMEX.State.ACTIVE;
        this.selbemex = selbemex;

        connect();
    }

    void connect()
    {
        // The map is raw, and iceServers goes in only when the session has STUN servers; otherwise
        // an empty config is passed.
        Map config = new HashMap<>();
        if (selbemex.stuns  != null)
        {
            config.put("iceServers", selbemex.stuns);
        }

        // The software-encoder flag only picks which init call opens the connection, and both pass
        // pcID and pcListener, so ICE callbacks reach this object either way.
        if (selbemex.useSoftwareEncoderSendPresentation){
            //使用软编发送共享
            RTCManager.getInstance().peerConnectionInitSoftware(config, this.pcID, pcListener);
        }else {
            RTCManager.getInstance().peerConnectionInit(config, this.pcID, pcListener);
        }
        // Capture is requested right after init, so no separate call is needed to start the media.
        getMedia();

    }
    void disconnect() {
        // Checking DISCONNECTED first means repeated calls send the server disconnect at most
        // once, while the stream release and connection close below run on every call.
        if (!state.equals(SELBEMEX.State.DISCONNECTED)) {
            state = SELBEMEX.State.DISCONNECTED;
            // An empty callUUID means the offer POST is still pending or failed; if it is pending,
            // processAnswer sends the disconnect itself once the id arrives.
            if (selbemex.token != null && !TextUtils.isEmpty(callUUID)) {
                selbemex.sendCallRequest("calls/" + callUUID + "/disconnect", "POST", null, null, response -> {
                    //TODO: disconnect err
                });
            }
        }

        // Release the media stream and peerconnecion which were created previously
        RTCManager.getInstance().mediaStreamRelease(localStream);
        RTCManager.getInstance().peerConnectionClose(this.pcID);
    }
    void sendPresentationBitmap(Bitmap bitmap)
    {
        // track stays null until getUserMedia succeeds, so a bitmap sent earlier is dropped, not
        // queued.
        if (track != null){
            RTCManager.getInstance().mediaStreamTrackUpdateImage(track, bitmap,true);
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////

    PCListener pcListener = new PCListenerImpl()
    {
        @Override
        public void onICEGatheringState(String state)
        {
            Log.i(TAG, "gathering state:" + state);
            // Only COMPLETE acts; other gathering states are just logged. Setting CONNECTING here
            // is what allows the next offer to be posted to the server.
            if (state.equals("COMPLETE"))
            {
                VCPresentationBitmap.this.state = SELBEMEX.State.CONNECTING;

                //send present share request
                pcCreateOffer();
            }
        }
    };

    private void getMedia()
    {
        Map<String, Object> constraints = new HashMap<>();
        // Both source flags are false, so audio is off and the boolean video entry is replaced
        // below by the constraint map.
        constraints.put("audio", audioSource);
        constraints.put("video", videoSource);

        Map<String,Object> videoMap = new HashMap<>();
        Map<String,Object> mandatoryMap = new HashMap<>();
        // Capture size and fps come from prefs. The first frame is selbemex.firstSendBitmap, and
        // later frames arrive through sendPresentationBitmap.
        mandatoryMap.put("width", selbemex.prefs.getVideoPresentationWidthCapture());
        mandatoryMap.put("height", selbemex.prefs.getVideoPresentationHeightCapture());
        mandatoryMap.put("fps",selbemex.prefs.getFpsPresentationCapture());
        mandatoryMap.put("mediaSource", "image");
        mandatoryMap.put("bitmap", selbemex.firstSendBitmap); //第一帧图片

        videoMap.put("mandatory",mandatoryMap);
        constraints.put("video", videoMap);


        // On success args[0] is the stream id and args[1] the track id; both are kept as strings
        // for release on disconnect and for sendPresentationBitmap.
        RTCManager.getInstance().getUserMedia(constraints, (Object[] args) ->
        {
            //local stream
            localStream = args[0].toString();
            track = args[1].toString();
            // The stream is added before the offer so it is part of the SDP. This offer runs while
            // state is still ACTIVE unless gathering has already finished, so usually it only sets
            // the local description.
            RTCManager.getInstance().peerConnectionAddStream(localStream, pcID);

            //send present share request
            pcCreateOffer();
        }, (Object[] args) ->
        {
            // A capture failure is logged and reported to the listener as a failed share.
            Log.i(TAG,"Bitmap getUserMedia error"+args.toString());
            selbemex.listener.onPresentationShareState(false, "getUserMedia error");
            //error
        });
    }

    private void pcCreateOffer()
    {
        HashMap<String, String> constraints = new HashMap<>();
        // recvAudio and recvVideo are both false, so the offer asks to receive neither audio nor
        // video; the values go as the strings true and false.
        constraints.put("OfferToReceiveAudio", recvAudio ? "true" : "false");
        constraints.put("OfferToReceiveVideo", recvVideo  ? "true" : "false");

        RTCManager.getInstance().peerConnectionCreateOffer(this.pcID, constraints, args ->
        {
            Object object = args[0];
            // A result that is not a HashMap is ignored, so no local description is set and the
            // share does not go on.
            if (object instanceof HashMap) {
                HashMap<String,Object> sdpObject = (HashMap<String,Object>) object;
                pcOfferCreated((String) sdpObject.get("sdp"));
            }
        });
    }

    private void pcOfferCreated(String sdp)
    {
        Log.i(TAG,"pcOfferCreated:" + sdp);
        // The SSRC lines are rewritten first and the codec order after, and this final text is
        // used for both the local description and the server request, so the two match.
        sdp = SDPTransform.modifySdpScreenSendSsrcLines(sdp);
        final String newSdp = mutateOfferSDP(sdp);
        Log.i(TAG,"mutateOfferSDP:" + newSdp);

        HashMap<String, String> sdpDes = new HashMap<>();
        sdpDes.put("type","offer");
        sdpDes.put("sdp", newSdp);

        RTCManager.getInstance().peerConnectionSetLocalDescription(sdpDes, this.pcID, (Object[] args) ->
                Log.i(TAG, "set Local Description " + (boolean) args[0]));

        //only send for first offer
        if (state.equals(SELBEMEX.State.CONNECTING)) {

            // localSdp keeps only the offer that was posted, without the content line added for
            // the server.
            localSdp = newSdp;
            JSONObject callJson = new JSONObject();
            try {
                callJson.put("call_type", "WEBRTC");
                // The content line is appended only to the copy sent to the server, at the end of
                // the SDP text.
                callJson.put("sdp", newSdp + "a=content:slides\r\n");
                callJson.put("present","send");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The callback gets the HTTP status in response[0] and the body in response[1].
            selbemex.sendCallRequest("calls","POST",null, callJson.toString(),(Object[] response) -> {
                processAnswer((int)response[0],response[1].toString());
            });
        }
    }

    private void processAnswer(int code, String response)
    {
        // Any status other than 200 ends the share: the listener receives false with the raw body,
        // and state is left as it was.
        if (code != 200)
        {
            Log.i(TAG, "bitmap presentation calls failed,code:" + code + " response:" + response);
            selbemex.listener.onPresentationShareState(false, response);
        }
        else
        {
            try
            {
                Log.i(TAG, "processAnswer:" + response);
                // "result" holds JSON text. If it is absent, optString gives "", the constructor
                // throws, and the catch prints the error and reports a failed share.
                JSONObject pkg = new JSONObject(new JSONObject(response).optString("result"));
                callUUID = pkg.optString("call_uuid");
                // A disconnect during the POST had no callUUID to send, so the server call is
                // ended here now that its id is known, and the answer is not applied.
                if (state.equals(SELBEMEX.State.DISCONNECTED))
                {
                    if (selbemex.token != null && !TextUtils.isEmpty(callUUID))
                    {
                        selbemex.sendCallRequest("calls/" + callUUID + "/disconnect", "POST", null, null, disconnectResponse -> {});
                    }
                    return;
                }
                String sdp = pkg.optString("sdp");
                // On the Shitong platform the answer SDP is applied as received; otherwise its
                // payloads are reordered with the same list used for the offer.
                if(RTCManager.isIsShitongPlatform())//石桐交换
                {
                    remoteSdp = sdp;
                }
                else{
                    remoteSdp = mutateAnswerSDP(sdp);
                }

                HashMap<String, String> sdpDes = new HashMap<>();
                sdpDes.put("type","answer");
                sdpDes.put("sdp", remoteSdp);
                RTCManager.getInstance().peerConnectionSetRemoteDescription(sdpDes, this.pcID, (Object[] args) ->
                {
                    Log.i(TAG, "set remote Description " + (boolean) args[0]);
                    // The ack is sent only if the remote description was set. Its reply status is
                    // not examined, so any reply that arrives while not DISCONNECTED marks the
                    // call CONNECTED.
                    if ((Boolean) args[0])
                    {
                        selbemex.sendCallRequest("calls/" + callUUID + "/ack", "POST", null, null,ackResponse ->
                        {
                            if (state.equals(SELBEMEX.State.DISCONNECTED)) return;
                            state = SELBEMEX.State.CONNECTED;
                            // Success is reported before the sender limits are set with 10000, the
                            // presentation bandwidth and the maximum fps from prefs.
                            selbemex.listener.onPresentationShareState(true, "success");
                            //setbitrate
                            RTCManager.getInstance().setRtpSenderParameters(pcID,10000,selbemex.prefs.getBandwidthPresentation(),selbemex.prefs.getFpsPresentationMax());

                        });
                    }
                });

            }
            catch (JSONException e)
            {
                e.printStackTrace();
                selbemex.listener.onPresentationShareState(false, response);
            }
        }
    }

    private String mutateOfferSDP(String sdpStr)
    {
        // codec payload order for the offer
        List<String> payloads = new ArrayList<>();
        // This list is the preference order handed to SDPTransform; mutateAnswerSDP uses an
        // identical list, so a change here needs the same change there.
        payloads.add("H264_BASE");
        payloads.add("VP8");
        payloads.add("VP9");
        payloads.add("H264_PROFILE");
        String sdpStrNew = SDPTransform.uniformOfferSDPCodecsPayload(sdpStr, payloads);

        return sdpStrNew;

    }
    private String mutateAnswerSDP(String sdpStr)
    {
        // codec payload order for the answer
        List<String> payloads = new ArrayList<>();
        // Identical to the offer list, so the answer is reordered to the same preference as the
        // offer.
        payloads.add("H264_BASE");
        payloads.add("VP8");
        payloads.add("VP9");
        payloads.add("H264_PROFILE");
        return SDPTransform.rearrangeAnswerPayloadOrder(sdpStr, payloads);

    }

    private SELBEMEX selbemex;

    /**
     * Peer connection id used in every RTCManager call; VCPresentationCamera and
     * VCPresentationCast use the same id, 1.
     */
    private int pcID = 1;
    /**
     * Stream id from getUserMedia; null until capture succeeds, and passed to mediaStreamRelease
     * on disconnect.
     */
    private String localStream;
    private String track;
    private boolean audioSource = false;
    private boolean videoSource = false;
    private boolean recvAudio = false;
    private boolean recvVideo = false;
    /**
     * Set from the server answer; the ack and disconnect URLs are built from it, and while it is
     * null or empty no server disconnect is sent.
     */
    String callUUID = null;


    /**
     * The answer SDP as applied, after any reordering.
     */
    String remoteSdp = "";
    String localSdp = "";

    /**
     * Goes from ACTIVE to CONNECTING to CONNECTED, or to DISCONNECTED at any point.
     */
    private SELBEMEX.State state;

    private static final String TAG = SELBEMEX.TAG;
}
