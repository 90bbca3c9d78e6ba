/*
 * Shares a cast capture as a presentation over a WebRTC peer connection that only sends. makeCall
 * stores the session and calls connect, which opens the connection through the cast init and at
 * once requests a cast source at 30 fps. When ICE gathering completes, the offer is posted to the
 * calls endpoint and the answer applied; an ack with status 200 marks the call CONNECTED and
 * starts a timer that asks for a key frame every five seconds. disconnect ends the server call,
 * cancels that timer and releases the stream and connection, and the cancelled timer cannot run
 * again, so each instance serves one session.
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

class VCPresentationCast
{
    VCPresentationCast(){}

    public void makeCall(SELBEMEX selbemex)
    {
        // State is set before connect because the ICE listener, pcOfferCreated and disconnect read
        // it.
        this.state = SELBEMEX.State.ACTIVE;
        this.selbemex = selbemex;

        connect();
    }

    void connect()
    {
        // iceServers is added only when the session has STUN servers.
        Map config = new HashMap<>();
        if (selbemex.stuns  != null)
        {
            config.put("iceServers", selbemex.stuns);
        }

        // The first argument is true except on the Shitong platform, the same test that decides
        // whether the answer SDP is reordered.
        RTCManager.getInstance().peerConnectionInitCast(!RTCManager.isIsShitongPlatform(),config, this.pcID, pcListener);
        // Capture starts right after init, unlike the camera presentation, which waits for a
        // device id.
        getMedia();
    }
    void disconnect()
    {
        // Only the first disconnect changes state and sends the server request; later calls still
        // cancel the timer and close the connection.
        if(!state.equals(SELBEMEX.State.DISCONNECTED))
        {
            state = SELBEMEX.State.DISCONNECTED;
            // Needs both a token and a known callUUID; without the id no server request is made.
            if(selbemex.token != null && !TextUtils.isEmpty(callUUID))
            {
                selbemex.sendCallRequest("calls/" + callUUID + "/disconnect", "POST", null, null, response ->
                {
                    //TODO: disconnect err
                });
            }
        }
        // The cancel runs whether or not the timer was ever scheduled, and any exception is
        // swallowed. A cancelled Timer cannot schedule again, so an ack arriving after this is
        // ignored by its state check.
        try
        {
            keyframeTimer.cancel();
        }
        catch (Exception e)
        {
        }

        // Release the media stream and peerconnecion which were created previously
        RTCManager.getInstance().mediaStreamRelease(localStream);
        RTCManager.getInstance().peerConnectionClose(this.pcID);
    }
    //////////////////////////////////////////////////////////////////////////////////////////

    PCListener pcListener = new PCListenerImpl()
    {
        @Override
        public void onICEGatheringState(String state)
        {
            Log.i(TAG, "gathering state:" + state);
            // Only COMPLETE moves state to CONNECTING, which lets the next offer be posted.
            if (state.equals("COMPLETE"))
            {
                VCPresentationCast.this.state = SELBEMEX.State.CONNECTING;

                //send present share request
                pcCreateOffer();
            }
        }
    };

    private void getMedia()
    {
        Map<String, Object> constraints = new HashMap<>();
        // audio stays false, and the boolean video entry is replaced below by the constraint map.
        constraints.put("audio", audioSource);
        constraints.put("video", videoSource);

        Map<String,Object> videoMap = new HashMap<>();
        Map<String,Object> mandatoryMap = new HashMap<>();
        mandatoryMap.put("width", selbemex.prefs.getVideoPresentationWidthCapture());
        mandatoryMap.put("height", selbemex.prefs.getVideoPresentationHeightCapture());
        // Capture is fixed at 30 fps, while the sender limit set after the ack uses the maximum
        // fps from prefs.
        mandatoryMap.put("fps",30);
        mandatoryMap.put("mediaSource", "cast");

        videoMap.put("mandatory",mandatoryMap);
        constraints.put("video", videoMap);

        RTCManager.getInstance().getUserMedia(constraints, (Object[] args) ->
        {
            //local stream
            localStream = args[0].toString();
            // The stream is added before the offer so the SDP includes it; this offer normally
            // runs while state is ACTIVE and only sets the local description.
            RTCManager.getInstance().peerConnectionAddStream(localStream, pcID);

            //send present share request
            pcCreateOffer();
        }, (Object[] args) ->
        {
            // A capture failure is logged and reported to the listener as a failed share.
            Log.i(TAG,"Cast getUserMedia error"+args.toString());
            selbemex.listener.onPresentationShareState(false, "Cast getUserMedia error");
            //error
        });
    }

    private void pcCreateOffer()
    {
        HashMap<String, String> constraints = new HashMap<>();
        // Both receive flags are false, so the offer asks to receive nothing.
        constraints.put("OfferToReceiveAudio", recvAudio ? "true" : "false");
        constraints.put("OfferToReceiveVideo", recvVideo  ? "true" : "false");

        RTCManager.getInstance().peerConnectionCreateOffer(this.pcID, constraints, args ->
        {
            Object object = args[0];
            // A result that is not a HashMap is ignored, so nothing is set or posted.
            if (object instanceof HashMap)
            {
                HashMap<String,Object> sdpObject = (HashMap<String,Object>) object;
                pcOfferCreated((String) sdpObject.get("sdp"));
            }
        });
    }

    private void pcOfferCreated(String sdp)
    {
        Log.i(TAG,"pcOfferCreated:" + sdp);
        // SSRC rewrite first, codec order second; the result is used for the local description and
        // the server request alike.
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

            // localSdp keeps the posted offer without the content line.
            localSdp = newSdp;
            JSONObject callJson = new JSONObject();
            try {
                callJson.put("call_type", "WEBRTC");
                // The content line is added only to the copy sent to the server.
                callJson.put("sdp", newSdp + "a=content:slides\r\n");
                callJson.put("present","send");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            selbemex.sendCallRequest("calls","POST",null, callJson.toString(),(Object[] response) -> {
                // response[0] is the HTTP status and response[1] the body.
                processAnswer((int)response[0],response[1].toString());
            });
        }
    }

    private void processAnswer(int code, String response)
    {
        // A status other than 200 reports failure with the raw body.
        if (code != 200)
        {
            Log.i(TAG, "cast presentation calls failed,code:" + code + " response:" + response);
            selbemex.listener.onPresentationShareState(false, response);
        }
        else
        {
            try
            {
                Log.i(TAG, "processAnswer:" + response);
                JSONObject pkg = new JSONObject(new JSONObject(response).optString("result"));
                // This path has no state check, so the answer is applied even if disconnect ran
                // during the POST; the ack callback's DISCONNECTED check then keeps success from
                // being reported.
                callUUID = pkg.optString("call_uuid");
                String sdp = pkg.optString("sdp");

                // Shitong platform answers are applied unchanged; others are reordered with the
                // offer's payload list.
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
                    // The ack is sent only if the remote description was applied. The ack status is
                    // checked, and an ack after disconnect is ignored.
                    if ((Boolean) args[0])
                    {
                        selbemex.sendCallRequest("calls/" + callUUID + "/ack", "POST", null, null,ackResponse ->
                        {
                            if (state.equals(SELBEMEX.State.DISCONNECTED))
                            {
                                return;
                            }
                            // A failed ack reports the body from ackResponse[1] and leaves state,
                            // sender limits and the timer untouched.
                            if ((int) ackResponse[0] != 200)
                            {
                                selbemex.listener.onPresentationShareState(false, String.valueOf(ackResponse[1]));
                                return;
                            }
                            // CONNECTED is set before success is reported, the sender limits
                            // applied and the key frame timer started.
                            state = SELBEMEX.State.CONNECTED;
                            selbemex.listener.onPresentationShareState(true, "success");
                            //TODO: setbitrate
                            RTCManager.getInstance().setRtpSenderParameters(this.pcID,10000,selbemex.prefs.getBandwidthPresentation(),selbemex.prefs.getFpsPresentationMax());

                            //keyframe
                            keyframeTimer.schedule(new TimerTask()
                            {
                                @Override
                                public void run()
                                {
                                    // Runs on the Timer's own thread, first 5000 ms after the ack
                                    // and then every 5000 ms, until disconnect cancels the timer.
                                    Log.i(TAG,"cast presentation request keyframe");
                                    RTCManager.getInstance().requestCastKeyFrame();
                                }
                            },5000,5000);
                        });
                    }
                });

            }
            catch (JSONException e)
            {
                // A malformed result is only printed; the listener is not told.
                e.printStackTrace();
            }
        }
    }

    private String mutateOfferSDP(String sdpStr)
    {
        // codec payload order for the offer
        List<String> payloads = new ArrayList<>();
        // Preference order handed to SDPTransform; mutateAnswerSDP uses the same list, so change
        // both together.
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
        // Same order as the offer list, so the answer matches it.
        payloads.add("H264_BASE");
        payloads.add("VP8");
        payloads.add("VP9");
        payloads.add("H264_PROFILE");
        return SDPTransform.rearrangeAnswerPayloadOrder(sdpStr, payloads);

    }

    private SELBEMEX selbemex;

    /**
     * Same id 1 as the bitmap and camera presentations.
     */
    private int pcID = 1;
    private String localStream;
    /**
     * One Timer per instance, whose thread starts when the object is built; once disconnect
     * cancels it, it cannot schedule again.
     */
    private Timer keyframeTimer = new Timer();
    private boolean audioSource = false;
    private boolean videoSource = false;
    private boolean recvAudio = false;
    private boolean recvVideo = false;
    /**
     * Set from the server answer and used for the ack and disconnect URLs.
     */
    String callUUID = null;

    String remoteSdp = "";
    String localSdp = "";

    private SELBEMEX.State state;

    private static final String TAG = SELBEMEX.TAG;
}
