/*
 * Shares a chosen camera as a presentation stream over a WebRTC peer connection that only sends.
 * makeCall stores the session and opens the connection, but capture begins only when
 * sendPresentationCamera passes a device id; the new stream id goes to the CameraListener before
 * it is added to the connection. As in the other presentation types, the offer is posted to the
 * calls endpoint once ICE gathering completes, the server answer becomes the remote description,
 * and an ack moves state to CONNECTED. Capture and sender frame rate are fixed at 30 rather than
 * read from prefs.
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

class VCPresentationCamera
{
    VCPresentationCamera()
    {}

    public void makeCall(SELBEMEX selbemex)
    {
        // State is set first because the ICE listener, pcOfferCreated and disconnect all read it.
        this.state = SELBEMEX.State.ACTIVE;
        this.selbemex = selbemex;
        connect();
    }

    /**
     * Call this after makeCall, because getMedia reads selbemex.prefs.
     */
    public void sendPresentationCamera(String deviceID)
    {
        // Each call makes a new getUserMedia request, and its success overwrites localStream.
        getMedia(deviceID);
    }

    void connect()
    {
        // iceServers is added only when the session has STUN servers; otherwise the config stays
        // empty.
        Map config = new HashMap<>();
        if (selbemex.stuns  != null)
        {
            config.put("iceServers", selbemex.stuns);
        }

        //selbemex.useSoftwareEncoderSendPresentation 暂不支持摄像头发送使用软编
        RTCManager.getInstance().peerConnectionInit(config, this.pcID, pcListener);


    }
    void disconnect() {
        // The server disconnect is sent at most once; release and close run on every call, with
        // localStream still null if capture never succeeded.
        if (!state.equals(SELBEMEX.State.DISCONNECTED)) {
            state = SELBEMEX.State.DISCONNECTED;
            // An empty callUUID means the POST is pending or failed; if it is pending,
            // processAnswer sends the disconnect once the id arrives.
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
    //////////////////////////////////////////////////////////////////////////////////////////

    PCListener pcListener = new PCListenerImpl()
    {
        @Override
        public void onICEGatheringState(String state)
        {
            Log.i(TAG, "gathering state:" + state);
            // Only COMPLETE moves state to CONNECTING, which is what lets the next offer be
            // posted.
            if (state.equals("COMPLETE"))
            {
                VCPresentationCamera.this.state = SELBEMEX.State.CONNECTING;

                //send present share request
                pcCreateOffer();
            }
        }

    };

    private void getMedia(String deviceID)
    {
        Map<String, Object> constraints = new HashMap<>();
        // audio stays false; the boolean video entry is removed below and replaced by the device
        // map.
        constraints.put("audio", audioSource);
        constraints.put("video", videoSource);

        Map<String,Object> videoMap = new HashMap<>();
        Map<String,Object> mandatoryMap = new HashMap<>();
        mandatoryMap.put("width", selbemex.prefs.getVideoPresentationWidthCapture());
        mandatoryMap.put("height", selbemex.prefs.getVideoPresentationHeightCapture());
        //传30帧
        mandatoryMap.put("fps",30);
        mandatoryMap.put("mediaSource", "cameraPresentation");

        videoMap.put("mandatory",mandatoryMap);
        // sourceId selects the camera passed to sendPresentationCamera and sits beside mandatory,
        // not inside it.
        videoMap.put("sourceId", deviceID);

        constraints.remove("video"); //先删除原始video字段
        constraints.put("video", videoMap);


        RTCManager.getInstance().getUserMedia(constraints, (Object[] args) ->
        {
            //local stream
            localStream = args[0].toString();
            // The listener is called with no null check, so setCameraListener must run before
            // capture succeeds.
            listener.onLocalStream(localStream);
            // The stream is added before the offer so the SDP includes it; this offer normally
            // only sets the local description, because state is not yet CONNECTING.
            RTCManager.getInstance().peerConnectionAddStream(localStream, pcID);

            //send present share request
            pcCreateOffer();
        }, (Object[] args) ->
        {
            //error
            selbemex.listener.onPresentationShareState(false, "getUserMedia error");
        });
    }

    private void pcCreateOffer()
    {
        HashMap<String, String> constraints = new HashMap<>();
        constraints.put("OfferToReceiveAudio", recvAudio ? "true" : "false");
        constraints.put("OfferToReceiveVideo", recvVideo  ? "true" : "false");

        RTCManager.getInstance().peerConnectionCreateOffer(this.pcID, constraints, args ->
        {
            // args[0] is cast without a type check, so the result must be a HashMap holding an sdp
            // entry.
            HashMap<String,Object> map = (HashMap<String,Object>)args[0];
            pcOfferCreated((String)map.get("sdp"));
        });
    }

    private void pcOfferCreated(String sdp)
    {
        Log.i(TAG,"pcOfferCreated:" + sdp);
        // SSRC lines are rewritten and then the codecs reordered; the same text goes to the local
        // description and the server.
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

            // localSdp keeps only the posted offer; the server copy also gets the content line.
            localSdp = newSdp;
            JSONObject callJson = new JSONObject();
            try {
                callJson.put("call_type", "WEBRTC");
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
        // A status other than 200 reports failure to the listener with the raw body.
        if (code != 200)
        {
            Log.i(TAG, "video presentation calls failed,code:" + code + " response:" + response);
            selbemex.listener.onPresentationShareState(false, response);
        }
        else
        {
            try
            {
                Log.i(TAG, "processAnswer:" + response);
                JSONObject pkg = new JSONObject(new JSONObject(response).optString("result"));
                callUUID = pkg.optString("call_uuid");
                // A disconnect during the POST could not send the server disconnect, so it is sent
                // here with the new id and the answer is skipped.
                if (state.equals(SELBEMEX.State.DISCONNECTED))
                {
                    if (selbemex.token != null && !TextUtils.isEmpty(callUUID))
                    {
                        selbemex.sendCallRequest("calls/" + callUUID + "/disconnect", "POST", null, null, disconnectResponse -> {});
                    }
                    return;
                }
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
                    // The ack is sent only after the remote description is set; its reply status
                    // is not examined, so any reply while not DISCONNECTED reports success.
                    if ((Boolean) args[0])
                    {
                        selbemex.sendCallRequest("calls/" + callUUID + "/ack", "POST", null, null,ackResponse ->
                        {
                            if (state.equals(SELBEMEX.State.DISCONNECTED)) return;
                            state = SELBEMEX.State.CONNECTED;
                            // Sender limits use 10000, the presentation bandwidth from prefs and a
                            // fixed 30 fps, matching the capture rate.
                            selbemex.listener.onPresentationShareState(true, "success");
                            //TODO: setbitrate
                            RTCManager.getInstance().setRtpSenderParameters(this.pcID,10000,selbemex.prefs.getBandwidthPresentation(),30);

                        });
                    }
                });

            }
            catch (JSONException e)
            {
                // A malformed result is only printed: the listener gets no callback and state
                // stays CONNECTING.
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
        // Same order as the offer list, so the answer is rearranged to match it.
        payloads.add("H264_BASE");
        payloads.add("VP8");
        payloads.add("VP9");
        payloads.add("H264_PROFILE");
        return SDPTransform.rearrangeAnswerPayloadOrder(sdpStr, payloads);
    }

    public void setCameraListener(CameraListener listener)
    {
        // Must be set before capture succeeds, since getMedia calls it directly.
        this.listener = listener;
    }
    public interface CameraListener
    {
        /**
         * Called once for each successful capture, with the stream id that getUserMedia returned.
         */
        void onLocalStream(String streamID);
    }
    private CameraListener listener;

    private SELBEMEX selbemex;

    /**
     * Same id 1 as the bitmap and cast presentations.
     */
    private int pcID = 1;
    /**
     * Package-visible; null until capture succeeds and released on disconnect.
     */
    String localStream = null;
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
