/*
 * Drives one conference session from start to end. connect posts the join check to the API server.
 * makeCall then asks the MCU host for a session token, opens the event WebSocket and starts media
 * through addCall. WebSocket events and call events become Message objects for mHandler, which
 * runs on the main looper and updates participants, views and roles. REST actions go through
 * request, which builds URLs from mcuHost, conference and the token that refreshTokenTask keeps
 * current. With simulcast on, layout events pass through a one-slot queue to processLayoutTask,
 * updateSSRCByLayout and setDescription, which rewrite the remote SDP while layoutProcessing keeps
 * updates from overlapping.
 */
package com.selbemex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.selbemex.callbacks.AudioSamplesCallback;
import com.selbemex.callbacks.CallBack;
import com.selbemex.callbacks.VCCallback;
import com.selbemex.entities.ConferenceStatus;
import com.selbemex.entities.ErrorCode;
import com.selbemex.entities.LayoutBean;
import com.selbemex.entities.MediaStats;
import com.selbemex.entities.Participant;
import com.selbemex.entities.Roster;
import com.selbemex.entities.Stage;
import com.selbemex.entities.WhiteboardPayload;
import com.selbemex.listeners.SELBEMEXCallListener;
import com.selbemex.listeners.SELBEMEXListener;
import com.selbemex.utils.BitmapUtil;
import com.selbemex.utils.LogcatUtil;
import com.selbemex.utils.OkHttpSSLSocketClient;
import com.selbemex.utils.OkHttpUtil;
import com.selbemex.utils.VCUtil;
import com.selbemex.webrtc.RTCManager;
import com.selbemex.widget.WhiteBoardView;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Call;
import okhttp3.Response;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraCapturer;

public class SELBEMEX {

    static final String TAG = SELBEMEX.class.getName();

    /**
     * Session state. makeCall sets CONNECTING, the call listener's onConnected sets CONNECTED,
     * reconnectCall sets RECONNECTING and disconnect sets DISCONNECTED. IDLE is the starting
     * value. Several methods compare against these values to decide whether to create views, start
     * calls or return early.
     */
    public enum State {
        IDLE, ACTIVE, CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING
    }

    /**
     * The first eight values are carried by the shared SELBEMEXCall. custom and each presentation
     * type get their own object in addCall.
     */
    public enum CallType {
        /**
         * connect creates the shared call early and requests local media only for video. With
         * hideMe set, makeCall and reconnectCall join as recvOnly whatever type was chosen. With
         * none, only the token and WebSocket are set up and no call is added.
         */
        none, video, audio, recvOnly, recvOnlyVideo, recvAndSendAudio, recvAndSendVideo, recvAndSendAudioBitmap, recvAndSendBitmap, videoFile, picture, bitmap, screen
        , camera, rawH264, HDMI_IN, cast, recvPresentation, custom
    }

    private Context context;
    /**
     * Receives every session callback. Most calls come from mHandler on the main thread. Those
     * from connect's response handler, tokenRequested, request's failure paths and the WebSocket
     * error handler run on the thread that delivered the HTTP or socket callback.
     */
    SELBEMEXListener listener;

    /**
     * Stored settings read at connect and call time: server hosts, secure flag, bandwidths, video
     * sizes and fps, simulcast, presentation reception mode and logging.
     */
    SELBEMEXPreferences prefs;

    /**
     * Chooses https and wss over http and ws in the URL builders and enables the TLS socket
     * factory for the WebSocket. connect overwrites it from prefs, so setting it earlier has no
     * lasting effect.
     */
    private boolean useSecure = true;
    /**
     * Host for checkJoin and dot_out_call. connect fills it from prefs only when no setter
     * supplied a value.
     */
    private String apiServer;
    /**
     * Host placed in the rtmp destinations that switchLiving and switchRecorder dial when the
     * platform flag is off.
     */
    private String livingRecorderServer;
    private String account;
    private String oemID = "default";
    /**
     * Added to the new_session body as checkdup only when it has been set.
     */
    private String checkdup;
    /**
     * Conference service host from the join response. request returns without sending anything
     * while it is empty, so every control call before a successful join is dropped.
     */
    String mcuHost;
    /**
     * Starts as the join account passed to connect and is replaced by the alias from the join
     * response. It is the path segment after /api/services/ in every service URL and in the
     * WebSocket address.
     */
    String conference;
    private String displayName = Build.MODEL;
    /**
     * Session token from new_session, replaced by each successful refresh_session. It is sent as a
     * header, in GET query strings and in the WebSocket address.
     */
    String token;
    private String pin;
    private boolean hideMe;
    private CallType callType = CallType.video;
    boolean frontCameraEnable = true;
    /**
     * Current client layout string. A value starting with 1: makes updateSSRCByLayout give a
     * single-listed first participant stream slot 1. setClayout and updateClayout ignore empty
     * strings, so the default stays until a real value arrives.
     */
    String clayout = "1:5";  //默认1:5
    public State state = State.IDLE;
    /**
     * makeCall loads both bandwidths from prefs before each token request. tokenRequested may
     * lower them to the server limits, but never below 512.
     */
    int bandwidthIn = 512;
    int bandwidthOut = 512;
    /**
     * This client's participant uuid from new_session. It builds own-participant paths and keeps
     * this client's own presentation and whiteboard from being handled as remote ones.
     */
    String uuid;
    /**
     * Uuid of the remote presenter currently received as a stream. It is set on
     * presentation_start, cleared on presentation_stop, and labels incoming presentation stats and
     * streams.
     */
    String uuidPresentation;
    /**
     * Sent only once. requestToken puts it in the body and then clears it, so a later new_session
     * on this instance goes out without it.
     */
    private String oneTimeToken;
    private String time;
    private String bsskey;
    /**
     * Key from the join response, used twice in each rtmp destination built for living and
     * recording.
     */
    String sipkey;
    String companyId;
    /**
     * Permissions from the join response. switchRecorder and switchLiving do nothing while the
     * matching flag is false.
     */
    boolean canRecord;
    boolean canLive;
    /**
     * Sent as the Real-Owner header when it is not empty. setOwner sets it, and new_session
     * overwrites it.
     */
    String owner;
    /**
     * Role from new_session or refresh_session. Participant updates for this client's own uuid
     * replace it with HOST or GUEST, and each change is reported through onRoleUpdate.
     */
    private String role;
    private boolean allow1080p = false;
    private String serviceUUID;
    private String serviceType;
    private String currentServiceType;
    String callUUID;
    private String remoteCallType;

    private boolean audioEnable = true;
    private boolean videoEnable = true;
    private boolean remoteAudioEnable = true;
    private boolean audioModelEnable = false;
    private int rotation;

    boolean forceMcuLayout;  //是否是MCU切换布局，此时禁止app布局切换时调用overridelayout和updateclayout

    private boolean isvmr = false; // 是否是vmr会议
    private boolean canGuestSendPresent = true;  //vmr会议时，是否允许来宾端发送辅视频
    private boolean chatEnabled = false;
    private boolean feccEnabled = false;
    private boolean rtmpEnabled = false;
    private boolean rtspEnabled = false;
    private boolean analyticsEnabled = false;

    /**
     * Makes getPresentationURL request presentation.png instead of presentation.jpeg.
     */
    private boolean isPresentationPNG = false;

    /**
     * Ssrcs applied by the previous layout, compared with the next layout in updateSSRCByLayout.
     * reconnectCall clears it, so the first layout after a reconnect counts every ssrc as added.
     */
    private List<Long> lastSsrcs = Collections.synchronizedList(new ArrayList<Long>());
    /**
     * Cleared and refilled in place on each stage event. The handler message carries this same
     * list object, not a copy.
     */
    private List<Stage> stages = Collections.synchronizedList(new ArrayList<Stage>());
    /**
     * Simulcast view state keyed by participant uuid, or by presenter uuid plus -presentation.
     * Stream slots 0 to 2 hold the ssrc, rtx ssrc, stream id and type used for SDP edits and
     * stream lookups.
     */
    private Map<String,Roster> rosters = new ConcurrentHashMap<>();
    /**
     * Holds every participant the event stream reported, including the anonymous_living and
     * anonymous_recorder entries. switchLiving and switchRecorder find those entries by display
     * name.
     */
    private Map<String,Participant> participants = new ConcurrentHashMap<>();
    /**
     * Each Timer runs its tasks on its own background thread: token refresh, layout polling, stats
     * polling and WebSocket reconnects.
     */
    private Timer refreshSessionTimer = new Timer("refreshSession");
    private Timer processLayoutTimer = new Timer("processLayout");
    private Timer updateMediaStatsTimer = new Timer("updateMediaStats");
    private Timer webSocketTimer = new Timer("reconnectWebSocket");

    private Gson gson = new Gson();

    /**
     * Main media call shared by the receive and send types. reconnectCall replaces it, and
     * disconnect clears it.
     */
    private SELBEMEXCall call;
    /**
     * Call used for CallType.custom. setDescription edits its SDP when call is null, and clayout,
     * audio and video changes are sent to it as well.
     */
    private SELBEMEXCustomCall customCall;
    private WebSocketClient mWebSocketClient;
    private SELBEMEXView localView;
    private SELBEMEXView remoteView;
    /**
     * Created by updateMediaStatsTask on its first run. Until then getAudioStatistics invokes its
     * callback with no arguments and getMediaStatistics returns an empty list.
     */
    private SELBEMEXStatistics statistics;

    /**
     * addCall holds at most one object of each presentation type. stopPresentation, or
     * stopReceivePresentation for the receiver, disconnects it and sets it back to null so the
     * next send creates a new one.
     */
    private VCPresentation presentation;
    private VCPresentationJPEG presentationJPEG;
    private VCPresentationBitmap presentationBitmap;
    private VCPresentationVideo presentationVideo;
    private VCPresentationReceive presentationReceive;
    private VCPresentationScreen presentationScreen;
    private VCPresentationCamera presentationCamera;
    private VCPresentationCast presentationCast;
    private VCPresentationRawH264 presentationRawH264;
    private VCPresentationHDMIIN presentationHDMIIN;

    /**
     * STUN urls taken from the url field of each entry in new_session's stun array. It stays null
     * when the response has no stun key.
     */
    List<String> stuns;

    /**
     * When set, onConnected forces clayout 1:0 on the active calls after every connect and
     * reconnect.
     */
    private boolean isP2P;
    boolean useSoftwareEncoderSendPresentation;  //辅流用软件编码
    boolean useSoftwareDecoderReceivePresentation;  //辅流用软件解码
    /**
     * Adds only_presentation to the new_session body.
     */
    private boolean onlyPresentation;
    private boolean supportParticipantList;
    private WhiteBoardView whiteBoardView;
    private boolean closeViewCallback;  //不回调视图
    private boolean cleanRender;   //切换码流时，清理渲染画布
    /**
     * Counts refresh_session failures since the last success. The count is reset on success, and
     * reaching exactly 3 reports a disconnect.
     */
    private int failedTimes = 0;
    /**
     * Decides whether stopping a presentation restores the full camera send parameters. The
     * camera, cast, rawH264 and HDMI senders set it from their boolean argument. Bitmap, screen
     * and video senders keep whatever value was last set, initially true.
     */
    private boolean recoverBigVideo = true;
    /**
     * First bitmap of a picture or bitmap presentation. It is stored before addCall creates the
     * presentation object; later bitmaps go to the existing object directly.
     */
    Bitmap firstSendBitmap;

    /**
     * Last bandwidth that updateBandWidthByLayout applied, so a repeated quality value does not
     * reset the RTP sender again.
     */
    int bandwidthUpdate;
    /**
     * Becomes true once setIsShitongPlatform has run, so connect does not overwrite that choice
     * with the stored preference.
     */
    private boolean hasSetPlatform;

    /**
     * Builds prefs and hands the context to the RTCManager singleton, so the instance can be
     * configured before connect. Logcat capture starts only if prefs enable it, and disconnect
     * stops it.
     */
    public SELBEMEX(Context context) {

        this.context = context;

        prefs = new SELBEMEXPreferences(context);
        RTCManager.getInstance().setActivityContext(context);
        if(prefs.isPrintLogs()){
            LogcatUtil.getInstance().start();
        }

    }

    public void setSELBEMEXListener(SELBEMEXListener selbemexListener){
        listener = selbemexListener;
    }

    /**
     * Applies the flag to RTCManager at once and records that it was set explicitly.
     */
    public void setIsShitongPlatform(boolean isShitongPlatform) {
        RTCManager.setIsShitongPlatform(isShitongPlatform);
        hasSetPlatform = true;
    }

    /**
     * These setters only store values. Each takes effect the next time connect, requestToken,
     * request or a layout step reads the field.
     */
    public void setApiServer(String apiServer){
        this.apiServer = apiServer;
    }

    public void setLivingRecorderServer(String livingRecorderServer){
        this.livingRecorderServer = livingRecorderServer;
    }

    public void setAccount(String account){
        this.account = account;
    }

    public void setOemID(String oemID) {
        this.oemID = oemID;
    }

    public void setCheckdup(String checkdup) {this.checkdup = checkdup;}

    /**
     * hideMe adds hideme to new_session and makes makeCall and reconnectCall join receive-only.
     */
    public void setHideMe(boolean hideme){
        this.hideMe = hideme;
    }

    public void setOnlyPresentation(boolean onlyPresentation){
        this.onlyPresentation = onlyPresentation;
    }

    public void setCallType(CallType type){
        this.callType = type;
    }

    public void setClayout(String clayout){
        if (!TextUtils.isEmpty(clayout)){
            this.clayout = clayout;
        }
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setBsskey(String bsskey) {
        this.bsskey = bsskey;
    }

    public void setOneTimeToken(String oneTimeToken) {
        this.oneTimeToken = oneTimeToken;
    }

    public void setOwner(String owner){this.owner = owner;}

    public void setP2p(boolean isP2P) {
        this.isP2P = isP2P;
    }

    public void setSupportParticipantList(boolean supportParticipantList){
        this.supportParticipantList = supportParticipantList;
    }

    public void setCloseViewCallback(boolean closeViewCallback){
        this.closeViewCallback = closeViewCallback;
    }

    public void setCleanViewRenderWhenStreamChange(boolean cleanViewRenderWhenStreamChange) {
        this.cleanRender = cleanViewRenderWhenStreamChange;
    }

    /**
     * Capturer, audio sample callback and frame listener are passed straight to the RTCManager
     * singleton instead of being stored here.
     */
    public void setCustomVideoCapturer(VCVideoCapturer vcVideoCapturer){
        RTCManager.getInstance().setVCVideoCapturer(vcVideoCapturer);
    }

    public void setAudioSampleCallback(AudioSamplesCallback callback){
        RTCManager.getInstance().setAudioSamplesCallback(callback);
    }

    public void setVideoFrameListener(CameraCapturer.VideoFrameLisener videoFrameListener){
        RTCManager.getInstance().setVideoFrameListener(videoFrameListener);
    }

    public void setFrontCameraEnable(boolean b) {
        this.frontCameraEnable = b;
    }

    /**
     * Runs the join check and then makeCall. For CallType.video the call is created and local
     * media requested before the HTTP request, and addCall later reuses that call.
     * callBack.success runs only on code 200, with forbidSimulcast when the server sets it to 1.
     * Only a network failure reaches callBack.failure; server errors and parse failures go to
     * listener.onError as joinConferenceFailed.
     */
    public void connect(final String conference, final String pin, final String displayName, final CallBack callBack){

        Log.i(TAG,"User-Agent:" + VCUtil.getUserAgent());

        if (callType.equals(CallType.video)){
            call = new SELBEMEXCall(this);
            call.setSELBEMEXCallListener(selbemexCallListener);
            call.getMedia(false);
        }

        // An explicit setIsShitongPlatform wins over the stored preference.
        if (!hasSetPlatform) {
            RTCManager.setIsShitongPlatform(prefs.isShiTongPlatform());
        }
        useSecure = prefs.isUseSecure();

        String url;
        // Values given through setters win; prefs only fill fields that are still null.
        if (apiServer == null) {
            apiServer = prefs.getApiServer();
        }
        if (livingRecorderServer == null) {
            livingRecorderServer = prefs.getLivingRecorderServer();
        }
        this.conference = conference;
        this.pin = pin;
        this.displayName = displayName;

        final String apiName;
        JSONObject jsonParams = new JSONObject();

        // Both time and bsskey must be set to use dot_out_call. With only one of them, the
        // checkJoin body is sent instead.
        if (time != null && bsskey != null) {
            url = getDotOutCallURL();
            try {
                jsonParams.put("joinAccount", conference);
                jsonParams.put("timestamp", time);
                jsonParams.put("secret_key", bsskey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            apiName = "dot_out_call";
        } else {
            url = getCheckJoinURL();
            try {
                jsonParams.put("joinAccount", conference);
                jsonParams.put("joinPwd", pin);
                jsonParams.put("participantName", displayName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            apiName = "checkJoin";
        }
        Map<String,String> header = new HashMap<>();
        header.put("Accept", "application/json");
        header.put("Content-type", "application/json");
        Log.i(TAG, "connect url:" + url);
        OkHttpUtil.doPost(url, jsonParams.toString(), header, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "connect failed :" + e.toString());
                reportError(1, apiName, e.getMessage());
                callBack.failure(ErrorCode.apiServerConnectFailed.getDescription());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String body = response.body().string();
                    Log.i(TAG, "connect success :" + body);
                    JSONObject object = new JSONObject(body);
                    int code = object.optInt("code");
                    // Only code 200 continues. Its results field is itself a JSON string and is
                    // parsed a second time.
                    if (code == 200) {
                        String result = object.optString("results");
                        JSONObject res = new JSONObject(result);
                        // These fields replace what connect was given: conference becomes the
                        // server alias and pin the server password. Setting mcuHost is what lets
                        // request send anything.
                        mcuHost = res.optString("mcuHost");
                        SELBEMEX.this.conference = res.optString("alias");
                        SELBEMEX.this.sipkey = res.optString("sipkey");
                        companyId = res.optString("companyId");
                        canRecord = res.optBoolean("isRecord");
                        canLive = res.optBoolean("isLive");
                        SELBEMEX.this.pin = res.optString("password");
                        // A particular platForm value turns the RTC platform flag and simulcast in
                        // prefs on before makeCall reads them.
                        if (res.has("platForm")) {
                            String platForm = res.optString("platForm");
                            if ("viazijing".equals(platForm)) {
                                RTCManager.setIsShitongPlatform(true);
                                prefs.setSimulcast(true);
                            }
                        }
                        if (res.has("forbidSimulcast"))  {  //该参数为1表示禁用大小流
                            int forbidSimulcast = res.optInt("forbidSimulcast");
                            if (forbidSimulcast == 1) {
                                callBack.success("forbidSimulcast");
                            } else {
                                callBack.success("success");
                            }
                        } else {
                            callBack.success("success");
                        }

                        // Called after callBack.success, so the caller has the join result before
                        // state becomes CONNECTING.
                        makeCall();

                    } else {
                        String results = object.optString("results");
                        reportError(1, apiName, code, results);
                        listener.onError(ErrorCode.joinConferenceFailed,results);
                    }
                } catch (Exception e) {
                    // Any exception here, including a body that is not JSON, goes to
                    // listener.onError, not callBack.
                    e.printStackTrace();
                    reportError(1, apiName, e.getMessage());
                    listener.onError(ErrorCode.joinConferenceFailed,e.getMessage());
                }
            }
        });
    }

    /**
     * Requests the session token. When it arrives, this announces the uuid, starts layout polling
     * under simulcast, opens the WebSocket and starts media. If new_session fails, tokenRequested
     * reports the error, this callback never runs and state stays CONNECTING. The callback runs on
     * the HTTP callback thread.
     */
    private void makeCall() {

        state = State.CONNECTING;
        // Bandwidths are reloaded from prefs before the token request, so tokenRequested compares
        // server limits against fresh values.
        bandwidthOut = prefs.getBandwidthUp();
        bandwidthIn = prefs.getBandwidthDown();

        requestToken((args)->{

            listener.onConnected(SELBEMEX.this.uuid);

            if (prefs.isSimulcast()) {
                // Timer.schedule throws if the task is already scheduled or the timer was
                // cancelled. That exception is swallowed, so 50 ms polling starts once per
                // instance.
                try {
                    processLayoutTimer.schedule(processLayoutTask, 0,50);
                } catch (Exception e) {
                }
            }

            // disconnect may have run while new_session was in flight. In that case neither the
            // WebSocket nor a call is started.
            if (!state.equals(State.DISCONNECTED)) {
                createWebSocket();
                if (!callType.equals(CallType.none)) { // 不进行媒体协商（音视频通话） 只请求完token 然后做一些自己的逻辑
                    // hideMe forces a receive-only join whatever callType was chosen.
                    if (hideMe) {
                        addCall(CallType.recvOnly);
                    } else {
                        addCall(callType);
                    }
                }

            }
        });
    }

    public Map<String, Participant> getParticipants() {
        return participants;
    }

    public boolean isVMR() {
        return isvmr;
    }

    public boolean canRecord(){
        return canRecord;
    }

    public boolean canLive(){
        return canLive;
    }

    public boolean canGuestSendPresentation() {
        return canGuestSendPresent;
    }

    public String getServiceUUID() {
        return serviceUUID;
    }

    /**
     * Any ICE state string other than COMPLETED triggers a media-only reconnect. With no call,
     * nothing happens.
     */
    public void reconnectMediaCallDueToIceDisconnected() {
        if (call != null && !call.iceConnectionState.equals("COMPLETED")){
            reconnectOnlyMediaCall();
        }
    }

    /**
     * Resets the shared HTTP client and stops outgoing presentations before rebuilding the call.
     * The session token, WebSocket and incoming presentation receiver are left in place.
     */
    public void reconnectOnlyMediaCall() {

        OkHttpUtil.resetClient();
        stopPresentation();
        reconnectCall();
    }

    /**
     * Tears down the media calls and starts new ones of the same type, keeping the token and
     * WebSocket. The RECONNECTING guard turns overlapping calls into no-ops until onConnected sets
     * CONNECTED. Pending handler messages are dropped, the layout gate is reopened and lastSsrcs
     * is emptied, so the requeued layout is applied in full.
     */
    public void reconnectCall(){

        if (!state.equals(State.RECONNECTING)) {

            state = State.RECONNECTING;
            mHandler.removeCallbacksAndMessages(null);
            layoutProcessing = false;
            lastSsrcs.clear();
            if (statistics != null) {
                statistics.clearStreamStats();
            }
            if (call != null) {
                // The reconnect path passes true here; disconnect passes false.
                call.disconnect(true);
                call = null;
            }
            if (customCall != null) {
                customCall.disconnect(true);
                customCall = null;
            }

            if (!state.equals(State.DISCONNECTED)) {
                if (!callType.equals(CallType.none)) {
                    if (hideMe) {
                        addCall(CallType.recvOnly);
                    } else {
                        addCall(callType);
                    }
                }
            }
        }
    }

    /**
     * Ends the session once; a second call returns at the DISCONNECTED check. Presentations and
     * calls are stopped first, then media is released, the timers are cancelled, the socket is
     * closed, the layout queue dropped and pending messages removed. end_session is posted last
     * and still uses the token and mcuHost.
     */
    public void disconnect(){

        if (state.equals(State.DISCONNECTED)){
            return;
        }
        state = State.DISCONNECTED;
        stopPresentation();
        stopReceivePresentation();
        if (call != null){
            call.disconnect(false);
            call = null;
        }
        if (customCall != null) {
            customCall.disconnect(false);
            customCall = null;
        }
        // 停止录制
        if (VCUtil.isTVorPad(context)) {
            RTCManager.getInstance().stopAecDump();
        }
        RTCManager.getInstance().mediaStreamReleaseAll();
        RTCManager.getInstance().release();
        // A cancelled Timer rejects new tasks, and context is cleared below, so another session
        // needs a new SELBEMEX.
        try {
            refreshSessionTimer.cancel();
            processLayoutTimer.cancel();
            updateMediaStatsTimer.cancel();
            webSocketTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
            mWebSocketClient = null;
        }
        if (layoutQueue != null) {
            layoutQueue.clear();
            layoutQueue = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        // Posted after local teardown. Its empty callback ignores the reply.
        sendRequest("end_session", "POST", null, null, (args)->{});
        if(prefs.isPrintLogs()){
            LogcatUtil.getInstance().stop();
        }
        context = null;
    }

    /**
     * Only posts disconnect for the conference. Local media, timers and state are left for
     * disconnect to release.
     */
    public void disconnectAll(){
        sendRequest("disconnect", "POST", null, null, (args)->{});
    }

    /**
     * Posts lock or unlock. Like the other control calls, it ignores the reply and sends nothing
     * before mcuHost is known.
     */
    public void setConferenceLock(boolean lock){
        String path;
        if (lock) {
            path = "lock";
        } else {
            path = "unlock";
        }
        sendRequest(path, "POST", null, null, (args)->{});
    }

    /**
     * The policy goes as a JSON body, so request takes its JSON POST branch.
     */
    public void setPresentationPolicy(int policy) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("policy",policy);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest("set_presentation_policy", "POST", null, jsonParams.toString(),  (args)->{});
    }

    /**
     * Participant actions post to participants, then the uuid, then the action under the
     * conference path. Replies are ignored.
     */
    public void disconnectParticipant(String uuid){
        String path = "participants/" + uuid + "/disconnect";
        sendRequest(path, "POST", null, null, (args)->{});
    }

    /**
     * Adds the mute or unmute suffix to the participant path.
     */
    public void setParticipantMute(String uuid,boolean mute){
        String path = "participants/" + uuid + "/";
        if (mute){
            path = path + "mute";
        } else {
            path = path + "unmute";
        }
        sendRequest(path, "POST", null, null, (args)->{});
    }

    /**
     * Uses the hard_vmute and hard_uvmute suffixes for the participant's video.
     */
    public void setParticipantVideoMute(String uuid,boolean mute){
        String path = "participants/" + uuid + "/";
        if (mute){
            path = path + "hard_vmute";
        } else {
            path = path + "hard_uvmute";
        }
        sendRequest(path, "POST", null, null, (args)->{});
    }

    /**
     * Acts on this client's own uuid from new_session, while clearHand takes the uuid as an
     * argument.
     */
    public void raiseHand(){
        String path = "participants/" + uuid + "/raisehand";
        sendRequest(path, "POST", null, null, (args)->{});
    }

    public void clearHand(String uuid){
        String path = "participants/" + uuid + "/clearhand";
        sendRequest(path, "POST", null, null, (args)->{});
    }

    public void clearAllHand(){
        String path = "clearallhand";
        sendRequest(path, "POST", null, null, (args)->{});
    }

    public void setParticipantStick(String uuid,boolean stick){
        String path = "participants/" + uuid + "/";
        if (stick){
            path = path + "stick";
        } else {
            path = path + "unstick";
        }
        sendRequest(path, "POST", null, null, (args)->{});
    }

    public void setParticipantSpotlight(String uuid,boolean spotlight){
        String path = "participants/" + uuid + "/";
        if (spotlight){
            path = path + "spotlighton";
        } else {
            path = path + "spotlightoff";
        }
        sendRequest(path, "POST", null, null, (args)->{});
    }

    public void unlockParticipant(String uuid) {
        String path = "participants/" + uuid + "/unlock";
        sendRequest(path, "POST", null, null, (args)->{});
    }

    /**
     * Posts muteguests or unmuteguests with no body.
     */
    public void setMuteAllGuests(boolean b) {
        sendRequest(b?"muteguests":"unmuteguests", "POST", null, null, (args)->{});
    }

    /**
     * Sends the name as the participant's overlaytext.
     */
    public void setParticipantName(String uuid,String name){
        JSONObject jsonParams = new JSONObject();
        String path = null;
        try {
            path = "participants/" + uuid + "/overlaytext";
            jsonParams.put("text", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest(path, "POST", null, jsonParams.toString(), (args)->{});
    }

    /**
     * Any role other than chair or guest is dropped without a request.
     */
    public void setParticipantRole(String uuid,String role){
        if ("chair".equals(role) || "guest".equals(role)){
            String path = "participants/" + uuid + "/role";
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("role", role);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendRequest(path, "POST", null, jsonParams.toString(), (args)->{});
        }
    }

    /**
     * The boolean is sent as 1 or 0 in the value field.
     */
    public void allowComeIn(boolean b) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("value",b?1:0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest("allow_come_in", "POST", null, jsonParams.toString(),  (args)->{});
    }

    /**
     * Sends two layout entries in one override_layout request. The first targets the hosts
     * audience with layout. The second has an empty audience and uses vmrLayout in a VMR
     * conference and layout otherwise.
     */
    public void setLayout(String layout, String vmrLayout) {
        JSONObject jsonParams = new JSONObject();
        JSONArray layouts = new JSONArray();
        JSONObject videoObj = new JSONObject();
        JSONObject presentationObj = new JSONObject();
        try {
            videoObj.put("audience","hosts");
            videoObj.put("actors",new JSONArray());
            videoObj.put("vad_backfill",true);
            videoObj.put("layout",layout);
            videoObj.put("plus_n","auto");
            videoObj.put("actors_overlay_text","auto");

            presentationObj.put("audience","");
            presentationObj.put("actors",new JSONArray());
            presentationObj.put("vad_backfill",true);
            presentationObj.put("layout",isvmr?vmrLayout:layout);
            presentationObj.put("plus_n","auto");
            presentationObj.put("actors_overlay_text","auto");

            layouts.put(videoObj);
            layouts.put(presentationObj);
            jsonParams.put("layouts",layouts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest("override_layout", "POST", null, jsonParams.toString(),  (args)->{});
    }

    public void allowGuestCall(boolean allow){
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("allow",allow?1:0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest("allow_guest_call", "POST", null, jsonParams.toString(),  (args)->{});
    }

    /**
     * Skipped while the MCU forces its layout or before the call exists. clayout is stored only
     * for a non-empty layout, but the call receives the request either way.
     */
    public void overrideClayout(boolean boardcast, String layout, List<String> participants, boolean whiteboardImage,boolean whiteboardShare){
        if (!forceMcuLayout && call != null) {
            if (!TextUtils.isEmpty(layout)) {
                clayout = layout;
            }
            call.overrideClayout(boardcast, layout, participants, whiteboardImage, whiteboardShare);
        }
    }

    /**
     * clayout is stored only when call exists. customCall is updated whenever it exists and the
     * string is not empty.
     */
    public void updateClayout(String clayout){
        if (!forceMcuLayout && !TextUtils.isEmpty(clayout)) {
            if (call != null) {
                this.clayout = clayout;
                call.updateClayout(clayout);
            }
                if (customCall != null) {
                    customCall.updateClayout(clayout);
                }
            }
        }

    /**
     * 获得摄像头列表
     * @return
     */
    public String[] getCameraDevices() {
        return RTCManager.getInstance().getCameraDevices();
    }

    /**
     * 强制软件编码
     */
    public void forceSoftwareVideoEncode() {
        RTCManager.getInstance().forceSoftwareVideoEncode();
    }

    /**
     * This and the media controls below forward to the main call and do nothing before it exists.
     */
    public void switchCapture(boolean enable){
        if (call != null) {
            call.switchCapture(enable);
        }
    }

    public void setVirtualBackGroundEnable(boolean enable) {
        if (call != null) {
            call.setVirtualBackGroundEnable(enable);
        }
    }

    public void reloadVirtualBackGround() {
        if (call != null) {
            call.reloadVirtualBackGround();
        }
    }

    /**
     * 相机切换接口
     */
    public void switchCamera(){
        if (call != null) {
            call.switchCamera();
        }
    }

    public void switchCamera(String cameraName){
        if (call != null) {
            call.switchCamera(cameraName);
        }
    }

    /**
     * 设置静止图片
     * @param bitmap
     */
    public void updateVideoImage(Bitmap bitmap) {
        if (call != null) {
            call.updateVideoImage(bitmap);
        }
    }

    /**
     * 第一个参数表示是否发送视频，全部参数传给当前通话
     */
    public void setVideoEnable(boolean... temp){
        // Only temp[0] is kept for the status report and for reapplying after a reconnect; the
        // whole array goes to both calls. An empty array throws here.
        videoEnable = temp[0];
        if (call != null) {
            call.setVideoEnable(temp);
        }
        if (customCall != null) {
            customCall.setVideoEnable(temp);
        }
        sendLocalStatus();
    }

    /**
     * The value is stored first so onConnected can reapply it after a reconnect. It is then pushed
     * to both calls and reported to the server.
     */
    public void setAudioEnable(boolean b){
        audioEnable = b;
        if (call != null){
            call.setAudioEnable(b);
        }
        if (customCall != null) {
            customCall.setAudioEnable(b);
        }
        sendLocalStatus();
    }

    /**
     * Not part of sendLocalStatus. The value is only pushed to the calls and kept for reapplying
     * after a reconnect.
     */
    public void setRemoteAudioEnable(boolean on) {
        remoteAudioEnable = on;
        if (call != null) {
            call.setRemoteAudioEnable(on);
        }
        if (customCall != null) {
            customCall.setRemoteAudioEnable(on);
        }

    }

    /**
     * Only reported to the server and reapplied after reconnects; the calls are not touched.
     */
    public void setAudioModelEnable(boolean b) {
        audioModelEnable = b;
        sendLocalStatus();
    }

    public void setRotation(int r){
        rotation = r;
        sendLocalStatus();
    }

    /**
     * Needs both token and uuid, so any call before new_session succeeds sends nothing.
     * onConnected resends the status after a reconnect.
     */
    public void sendLocalStatus() {
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(uuid)) {
            String path  = "participants/" + uuid + "/changeLocalStatus";
            JSONObject jsonParams = new JSONObject();
            try {
                // The first two flags are inverted: enabled gives 0 and disabled gives 1. ismute
                // is 1 while audio model is on.
                jsonParams.put("local_audio",audioEnable?0:1);
                jsonParams.put("local_camera",videoEnable?0:1);
                jsonParams.put("ismute", audioModelEnable?1:0);
                jsonParams.put("rotation", rotation);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendRequest(path, "POST", null, jsonParams.toString(), (args)->{});
        }
    }

    /**
     * Posts the text as a text/plain message payload.
     */
    public void sendChatMessage(String text){
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("type","text/plain");
            jsonParams.put("payload",text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest("message", "POST", null, jsonParams.toString(), (args)->{});
    }

    /**
     * 发流媒体呼叫
     * @param protocol 协议 可以使rtmp rtsp等
     * @param destination 流媒体服务器地址
     * @param role 参与者角色
     */
    public void dialOut(JSONArray destination, String protocol, String displayName, String role) {

        // This overload sends nothing unless the RTC platform flag is on. The destination array
        // goes in a JSON body.
        if (RTCManager.isIsShitongPlatform()) {
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("destination", destination);
                jsonParams.put("protocol", protocol);
                jsonParams.put("remote_display_name", displayName);
                jsonParams.put("role", role);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendRequest("dial", "POST", null, jsonParams.toString(), (args) -> {
                int code = (int) args[0];
                if (code == 200) {
                    try {
                        JSONObject object = new JSONObject(args[1].toString());
                        // 呼叫成功 等待外部状态同步
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Non-200 replies reach the listener as interfaceRequestFailed. A network
                    // failure never reaches this callback.
                    Log.i(TAG, "dial failed");
                    listener.onError(ErrorCode.interfaceRequestFailed, "dial " + args[1].toString());
                }
            });
        }
    }

    /**
     * 发流媒体呼叫
     * @param protocol 协议 可以使rtmp rtsp等
     * @param destination 流媒体服务器地址
     * @param role 参与者角色
     */
    public void dialOut(String destination, String protocol, String displayName, String role) {

        // With the platform flag on, the fields go as a JSON body. Otherwise the same fields go as
        // map parameters through request's map POST branch.
        if (RTCManager.isIsShitongPlatform()) {
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("destination", destination);
                jsonParams.put("protocol", protocol);
                jsonParams.put("remote_display_name", displayName);
                jsonParams.put("role", role);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendRequest("dial", "POST", null, jsonParams.toString(), (args) -> {
                int code = (int) args[0];
                if (code == 200) {
                    try {
                        JSONObject object = new JSONObject(args[1].toString());
                        // 呼叫成功 等待外部状态同步
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.i(TAG, "dial failed");
                    listener.onError(ErrorCode.interfaceRequestFailed, "dial " + args[1].toString());
                }
            });
        } else {

            Map<String, String> params = new HashMap<>();
            params.put("destination", destination);
            params.put("protocol", protocol);
            params.put("remote_display_name", displayName);
            params.put("role", role);
            // The anonymous recorder and living names add streaming=yes. displayName must not be
            // null here.
            if (displayName.equals("anonymous_recorder") || displayName.equals("anonymous_living")) {
                params.put("streaming", "yes");
            }
            sendRequest("dial", "POST", params, null, (args) -> {
                int code = (int) args[0];
                if (code == 200) {
                    try {
                        JSONObject object = new JSONObject(args[1].toString());
                        // 呼叫成功 等待外部状态同步
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.i(TAG, "dial failed");
                    listener.onError(ErrorCode.interfaceRequestFailed, "dial " + args[1].toString());
                }
            });

        }
    }

    /**
     * 直播控制
     * @param on
     */
    public void switchLiving(boolean on) {
        // Does nothing without live permission. With the platform flag on, the server gets live or
        // unlive. Otherwise live streaming is an rtmp participant named anonymous_living that this
        // client dials out and later disconnects.
        if (canLive) {

            if (RTCManager.isIsShitongPlatform()) {

                String path;
                if (on) {
                    path = "live";
                } else {
                    path = "unlive";
                }
                sendRequest(path, "POST", null, null, (args) -> {
                });

            } else {
                Participant p = null;
                // If several participants share the name, the loop keeps the last match.
                for (String uuid : participants.keySet()) {
                    if (participants.get(uuid).getDisplay_name().equals("anonymous_living")) {
                        p = participants.get(uuid);
                    }
                }
                if (on) {
                    // Starting dials only when no such participant exists, so a second call while
                    // live sends nothing. Stopping disconnects the participant found, if any.
                    if (p == null) {
                        String protocol = "rtmp";
                        String displayName = "anonymous_living";
                        String role = "guest";
                        // The destination is rtmp to livingRecorderServer under /living/ plus
                        // sipkey, with companyId as entid and sipkey again as conferenceid.
                        String destination = "rtmp://" + livingRecorderServer + "/living/" + sipkey + "?entid=" + companyId + "&conferenceid=" + sipkey;
                        dialOut(destination, protocol, displayName, role);
                    }
                } else {
                    if (p != null) {
                        disconnectParticipant(p.getUuid());
                    }
                }
            }
        }
    }

    /**
     * 录制控制
     * @param on
     */
    public void switchRecorder(boolean on) {
        // Works like switchLiving, with record and unrecord, the anonymous_recorder name and the
        // /recorder/ path.
        if (canRecord) {

            if (RTCManager.isIsShitongPlatform()) {

                String path;
                if (on) {
                    path = "record";
                } else {
                    path = "unrecord";
                }
                sendRequest(path, "POST", null, null, (args) -> {
                });

            } else {
                Participant p = null;
                for (String uuid : participants.keySet()) {
                    if (participants.get(uuid).getDisplay_name().equals("anonymous_recorder")) {
                        p = participants.get(uuid);
                    }
                }
                if (on) {
                    if (p == null) {
                        String protocol = "rtmp";
                        String displayName = "anonymous_recorder";
                        String role = "guest";
                        String destination = "rtmp://" + livingRecorderServer + "/recorder/" + sipkey + "?entid=" + companyId + "&conferenceid=" + sipkey;
                        dialOut(destination, protocol, displayName, role);
                    }
                } else {
                    if (p != null) {
                        disconnectParticipant(p.getUuid());
                    }
                }
            }
        }
    }

    /**
     * Stops receiving, creates the JPEG presentation if it does not exist yet, converts png or jpg
     * sources and sends the result.
     */
    public void sendPresentationImage(File file) {
        stopReceivePresentation();
        if (presentationJPEG == null) {
            addCall(CallType.picture);
        }
        // The extension check is a substring match on the whole path. BitmapUtil writes a new JPEG
        // file; any other file is sent unchanged.
        if (file.getPath().contains(".png")) {
            BitmapUtil bitmapUtil = new BitmapUtil(context);
            String path  = bitmapUtil.pngToJpeg(file.getPath());
            file = new File(path);
        } else if (file.getPath().contains(".jpg")) {
            BitmapUtil bitmapUtil = new BitmapUtil(context);
            String path  = bitmapUtil.jpgToJpeg(file.getPath());
            file = new File(path);
        }
        presentationJPEG.sendPresentationImage(file);
    }

    /**
     * On the first call the bitmap is kept in firstSendBitmap and not sent here. Only bitmaps
     * given after the presentation exists are passed on directly.
     */
    public void sendPresentationImage(Bitmap bitmap) {
        stopReceivePresentation();
        if (presentationJPEG == null) {
            firstSendBitmap = bitmap;
            addCall(CallType.picture);
        } else {
            presentationJPEG.sendPresentationImage(bitmap);
        }
    }

    public void sendPresentationBitmap(Bitmap bitmap) {
        stopReceivePresentation();
        sendPresentationBitmap(bitmap, false);
    }

    /**
     * softwareEncode takes effect only when the presentation is created; later calls ignore it.
     * Creating the bitmap presentation also shrinks the camera stream.
     */
    public void sendPresentationBitmap(Bitmap bitmap, boolean softwareEncode) {
        stopReceivePresentation();
        if (presentationBitmap == null) {
            firstSendBitmap = bitmap;
            useSoftwareEncoderSendPresentation = softwareEncode;
            addCall(CallType.bitmap);
            changeBigVideoToSmall();
        } else {
            presentationBitmap.sendPresentationBitmap(bitmap);
        }
    }

    public void sendPresentationScreen() {
        sendPresentationScreen(false);
    }

    /**
     * An existing screen share is stopped, together with every other outgoing presentation, and a
     * new one started on each call.
     */
    public void sendPresentationScreen(boolean softwareEncode) {
        stopReceivePresentation();
        if (presentationScreen != null) {
            stopPresentation();
        }
        useSoftwareEncoderSendPresentation = softwareEncode;
        addCall(CallType.screen);
        changeBigVideoToSmall();
    }

    /**
     * The presentation and its recoverBigVideo choice are set up only on the first call; later
     * calls only switch the camera id. b decides whether the camera stream shrinks now and is
     * restored on stop.
     */
    public void sendPresentationCamera(String cameraID, boolean b) {
        stopReceivePresentation();
        if (presentationCamera == null) {
            addCall(CallType.camera);
            recoverBigVideo = b;
            if (b) {
                changeBigVideoToSmall();
            }
        }
        presentationCamera.sendPresentationCamera(cameraID);
    }

    /**
     * Creating the video presentation shrinks the camera stream. The path is sent on every call.
     */
    public void sendPresentationVideo(String videoPath) {
        stopReceivePresentation();
        if (presentationVideo == null) {
            addCall(CallType.videoFile);
            changeBigVideoToSmall();
        }
        presentationVideo.sendPresentationVideo(videoPath);
    }

    /**
     * Restarts the cast presentation on each call, stopping every other outgoing presentation when
     * one is active. b controls shrinking and restoring the camera stream.
     */
    public void sendPresentationCast(boolean b) {
        stopReceivePresentation();
        if (presentationCast != null) {
            stopPresentation();
        }
        addCall(CallType.cast);
        recoverBigVideo = b;
        if (b) {
            changeBigVideoToSmall();
        }
    }

    /**
     * The raw H264 queue is set up before the presentation starts, and stopPresentation releases
     * it. Repeat calls while the presentation exists do nothing.
     */
    public void sendPresentationRawH264(boolean b) {
        stopReceivePresentation();
        if (presentationRawH264 == null) {
            RTCManager.getInstance().initRawH264Queue();
            addCall(CallType.rawH264);
            recoverBigVideo = b;
            if (b) {
                changeBigVideoToSmall();
            }
        }
    }

    /**
     * Frames are dropped until sendPresentationRawH264 has created the presentation.
     */
    public void putRawH264Data(byte[] data) {
        if (presentationRawH264 != null) {
            RTCManager.getInstance().putRawH264Data(data);
        }
    }

    public void sendPresentationHDMIIN(boolean b) {
        // Does nothing when the encoder setting is 5, 6 or 7. Otherwise it restarts the HDMI input
        // presentation the same way cast does.
        if (prefs.getVideoEncoder() != 5 && prefs.getVideoEncoder() != 6 && prefs.getVideoEncoder() != 7) {
            stopReceivePresentation();
            if (presentationHDMIIN != null) {
                stopPresentation();
            }
            addCall(CallType.HDMI_IN);
            recoverBigVideo = b;
            if (b) {
                changeBigVideoToSmall();
            }
        }
    }

    /**
     * While a presentation is sent, the camera stream drops to 320x180 at 15 fps, with 15 as the
     * fps limit and a bandwidth of 200.
     */
    private void changeBigVideoToSmall() {
        changeBigVideoParameters(320, 180, 15, 15, 200);
    }

    private void recoverBigVideo() {
        if (recoverBigVideo) {
            recoverBigVideoParameters();
        }
    }

    /**
     * Restores the preferred send size and fps values together with the bandwidthOut settled in
     * tokenRequested.
     */
    public void recoverBigVideoParameters() {
        int videoOutWidth = prefs.getVideoWidthUp();
        int videoOutHeight = prefs.getVideoHeightUP();
        int fps = prefs.getFpsUp();
        int fpsMax = prefs.getFpsMax();
        changeBigVideoParameters(videoOutWidth, videoOutHeight, fps, fpsMax, bandwidthOut);
    }

    /**
     * Applies bandwidth and the fps limit to the RTP sender first, then rescales the bigVideo
     * source to the given size and fps.
     */
    public void changeBigVideoParameters(int videoOutWidth, int videoOutHeight, int fps, int fpsMax, int bandwidth) {
        RTCManager.getInstance().setRtpSenderParameters(0, 1000, bandwidth, fpsMax);

        RTCManager.getInstance().adaptVideoSourceOutputFormat("bigVideo", videoOutWidth, videoOutHeight, fps);
    }

    /**
     * Disconnects each outgoing presentation that exists. The JPEG and plain presentation leave
     * the camera stream alone; each other type calls recoverBigVideo, and raw H264 also releases
     * its queue.
     */
    public void stopPresentation() {
        if (presentation != null) {
            presentation.disconnect();
            presentation = null;
        }
        if (presentationJPEG != null) {
            presentationJPEG.disconnect();
            presentationJPEG = null;
        }
        if (presentationBitmap != null) {
            presentationBitmap.disconnect();
            presentationBitmap = null;
            recoverBigVideo();
        }
        if (presentationScreen != null) {
            presentationScreen.disconnect();
            presentationScreen = null;
            recoverBigVideo();
        }
        if (presentationCamera != null) {
            presentationCamera.disconnect();
            presentationCamera = null;
            recoverBigVideo();
        }
        if (presentationVideo != null) {
            presentationVideo.disconnect();
            presentationVideo = null;
            recoverBigVideo();
        }
        if (presentationRawH264 != null) {
            presentationRawH264.disconnect();
            presentationRawH264 = null;
            RTCManager.getInstance().releaseRawH264Queue();
            recoverBigVideo();
        }
        if (presentationHDMIIN != null) {
            presentationHDMIIN.disconnect();
            presentationHDMIIN = null;
            recoverBigVideo();
        }
        if (presentationCast != null) {
            presentationCast.disconnect();
            presentationCast = null;
            recoverBigVideo();
        }
    }

    public void setUseSoftwareDecoderReceivePresentation(boolean useSoftwareDecoderReceivePresentation) {
        this.useSoftwareDecoderReceivePresentation = useSoftwareDecoderReceivePresentation;
    }

    /**
     * Any existing receiver is disconnected before a new one is created.
     */
    public void receivePresentation() {
        stopReceivePresentation();
        addCall(CallType.recvPresentation);
    }

    public void stopReceivePresentation() {
        if (presentationReceive != null) {
            presentationReceive.disconnect();
            presentationReceive = null;
        }
    }

    /**
     * Sends a white bitmap of width by height as the first presentation frame, then sends each
     * bitmap the view hands back. The view is built with the current context.
     */
    public WhiteBoardView startWhiteboard(int width, int height, int fps, float radius) {
        whiteBoardView = new WhiteBoardView(context, width, height, fps, radius);
        whiteBoardView.setBackgroundColor(Color.WHITE);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        sendPresentationBitmap(bitmap);
        whiteBoardView.setBitmapCallBack(bitmap1 -> {
            sendPresentationBitmap(bitmap1);
        });
        return whiteBoardView;
    }

    /**
     * Clears the view reference and stops all outgoing presentations, not only the whiteboard
     * bitmap.
     */
    public void stopWhiteboard() {
        whiteBoardView = null;
        stopPresentation();
    }

    /**
     * 创建双向白板
     * @param bitmap
     */
    public void startTwoWayWhiteboard(Bitmap bitmap, boolean isShare, boolean is_public) {
        // Uploads the background image to start the two-way whiteboard. isShare becomes ismark and
        // is_public becomes allowshare.
        uploadWhiteboardImage(bitmap, true, isShare, is_public);
    }

    /**
     * 更新双向白板背景图
     * @param bitmap
     */
    public void updateWhiteboardImage(Bitmap bitmap) {
        uploadWhiteboardImage(bitmap, false, true, false);
    }

    /**
     * newWhiteboard chooses start_whiteboard with the two flags, or new_whiteboard_background
     * without them. Timeouts go to the listener; other failures and any reply are only logged.
     */
    private void uploadWhiteboardImage (Bitmap bitmap, boolean newWhiteboard, boolean isShare, boolean is_public) {
        String url = getRequestURL(newWhiteboard ? "start_whiteboard" : "new_whiteboard_background");
        Map<String, String> header = getHeader();
        Map<String,String> param = new HashMap<>();
        if (newWhiteboard) {
            param.put("ismark", isShare?"1":"0");
            param.put("allowshare", is_public?"1":"0");
        }
        Log.i(TAG, "uploadWhiteboardImage url:" + url + " isMark:" + isShare);
        OkHttpUtil.uploadBitmap(url, bitmap, 50, header, param, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (e instanceof SocketTimeoutException) {
                    listener.onError(ErrorCode.networkRequestTimeout, "uploadWhiteboardImage");
                    return;
                }
                e.printStackTrace();
                Log.i(TAG, "uploadWhiteboardImage request failed:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.i(TAG, "uploadWhiteboardImage request success:" + result);
            }
        });
    }

    /**
     * Downloads the current whiteboard image. The callback runs only when the download produced a
     * Bitmap, and callers in this class post it to mHandler before calling the listener.
     */
    private void getWhiteboardImage(VCCallback callBack) {
        String url = getRequestURL("whiteboard.jpeg");
        Map<String, String> header = getHeader();
        Log.i(TAG, "getWhiteboardImage url:" + url);
        OkHttpUtil.loadImage(url, header, (args) -> {
            Object obj = args[0];
            if (obj instanceof Bitmap) {
                callBack.invoke(obj);
            } else {
                Log.i(TAG, "get whiteboard image failed");
            }
        });
    }

    /**
     * 停止双向白板
     */
    public void stopTwoWayWhiteboard() {
        sendRequest("stop_whiteboard", "POST", null, null, (args) -> {
        });
    }

    /**
     * Loads the saved whiteboard commands as a map from cmdid to payload and delivers it on the
     * main thread. A duplicate cmdid keeps the later payload. Nothing is delivered on a non-200
     * reply, a non-success status or a parse error.
     */
    public void joinWhiteboard(VCCallback callback) {
        sendRequest("join_whiteboard", "GET", null, null, (args) -> {
            try {
                int code = (int) args[0];
                if (code == 200) {
                    JSONObject object = new JSONObject(args[1].toString());
                    if ("success".equals(object.optString("status"))) {
                        JSONArray jsonArray = object.optJSONArray("result");
                        Map<Integer, WhiteboardPayload> payloads = new HashMap<>();
                        for (int index = 0; index < jsonArray.length(); index++) {
                            JSONObject p = jsonArray.getJSONObject(index);
                            int cmdid = p.optInt("cmdid");
                            WhiteboardPayload payload = gson.fromJson(p.optString("payload"), WhiteboardPayload.class);
                            payloads.put(cmdid, payload);
                        }
                        mHandler.post(() -> {
                            callback.invoke(payloads);
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Sends cmdid 0, which updateWhiteboard leaves out, and the callback receives the cmdid the
     * server assigned.
     */
    public void addWhiteboardPayload (WhiteboardPayload payload, VCCallback callback) {
        updateWhiteboard("add", 0, true, payload, callback);
    }

    public void deleteWhiteboardPayload (int cmdid) {
        updateWhiteboard("delete", cmdid, true, null, null);
    }

    public void clearWhiteboardPayload () {
        updateWhiteboard("clear", 0, true, null, null);
    }

    public void setWhiteboardShared (boolean b) {
        updateWhiteboard(b ? "allowshare" : "denyshare", 0, true, null, null);
    }

    /**
     * Builds an object with op and save, plus cmdid when it is not zero and payload when present.
     * The completion receives the result cmdid only for requests that carried a payload, so
     * delete, clear and share changes report nothing.
     */
    private void updateWhiteboard (String op, int cmdId, boolean save, WhiteboardPayload payload, VCCallback completion) {
        JSONObject object = new JSONObject();
        try {
            object.put("op", op);
            object.put("save", save);
            if (cmdId != 0) {
                object.put("cmdid", cmdId);
            }
            if (payload != null) {
                // The Gson output is parsed again into a JSONObject, so the payload is nested as
                // an object rather than as a quoted string.
                object.put("payload", new JSONObject(gson.toJson(payload)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest("update_whiteboard", "POST", null, object.toString(), (args) -> {
            int code = (int) args[0];
            if (code == 200) {
                try {
                    JSONObject obj = new JSONObject(args[1].toString());
                    if ("success".equals(obj.optString("status"))) {
                        int result = obj.getJSONObject("result").optInt("cmdid");
                        if (payload != null && completion != null) {
                            completion.invoke(result);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, "updateWhiteboard request failed code:" + code);
            }
        });
    }

    /**
     * Without statistics the callback is invoked with no arguments.
     */
    public void getAudioStatistics(VCCallback callback) {
        if (statistics != null) {
            statistics.getAudioStats(callback);
        } else {
            callback.invoke();
        }
    }

    /**
     * Builds a MediaStats list from the latest stream stats. Audio entries get no uuid. Outgoing
     * video and outgoing presentation get this client's uuid, and incoming presentation gets
     * uuidPresentation. Incoming video is matched to a participant by ssrc when simulcast is on.
     */
    public synchronized List<MediaStats> getMediaStatistics() {
        List<MediaStats> statsList = new ArrayList<>();
        if (statistics != null) {
            Map<String,SELBEMEXStatistics.VCStreamStats> statsMap = statistics.getStats();
            for (String key : statsMap.keySet()) {
                if (prefs.isSimulcast()) {
                    for (String uuid : rosters.keySet()) {
                        // Keys have the form VideoIn plus ssrc. A match on slot 0 is listed under
                        // the roster's uuid, unless that slot is a presentation. Then the entry is
                        // relabelled presentation and, if its direction is in, picked up below
                        // with uuidPresentation. Matches on slots 1 and 2 are listed under the
                        // roster's uuid.
                        if (key.equals("VideoIn" + rosters.get(uuid).getStreams()[0].getSsrc())) {
                            if (rosters.get(uuid).getStreams()[0].getStreamType().equals("presentation")) {
                                statsMap.get(key).setMediaType("presentation");
                            } else {
                                statsList.add(parseStats(statsMap.get(key), uuid));
                            }
                        } else if (key.equals("VideoIn" + rosters.get(uuid).getStreams()[1].getSsrc()) || key.equals("VideoIn" + rosters.get(uuid).getStreams()[2].getSsrc())) {
                            statsList.add(parseStats(statsMap.get(key), uuid));
                        }
                    }
                } else {
                    // Without simulcast, incoming video is listed with the uuid field.
                    if (statsMap.get(key).getMediaType().equals("video") && statsMap.get(key).getDirection().equals("in")) {
                        statsList.add(parseStats(statsMap.get(key), uuid));
                    }
                }
                if (statsMap.get(key).getMediaType().equals("audio")) {
                    statsList.add(parseStats(statsMap.get(key), null));
                }
                if (statsMap.get(key).getMediaType().equals("video") && statsMap.get(key).getDirection().equals("out")) {
                    statsList.add(parseStats(statsMap.get(key), uuid));
                }
                if (statsMap.get(key).getMediaType().equals("presentation") && statsMap.get(key).getDirection().equals("out")) {
                    statsList.add(parseStats(statsMap.get(key), uuid));
                }
                if (statsMap.get(key).getMediaType().equals("presentation") && statsMap.get(key).getDirection().equals("in")) {
                    statsList.add(parseStats(statsMap.get(key), uuidPresentation));
                }

            }
        }
        Log.i(TAG,"getMediaStatistics:"+statsList.toString());
        return statsList;
    }

    /**
     * Copies the stream fields one to one. uuid may be null, as it is for audio.
     */
    private MediaStats parseStats(SELBEMEXStatistics.VCStreamStats stats,String uuid) {
        MediaStats mediaStats = new MediaStats();
        mediaStats.setUuid(uuid);
        mediaStats.setDirection(stats.getDirection());
        mediaStats.setMediaType(stats.getMediaType());
        mediaStats.setResolution(stats.getResolution());
        mediaStats.setCodec(stats.getCodec());
        mediaStats.setFrameRate(stats.getFrameRate());
        mediaStats.setBitrate(stats.getBitrate());
        mediaStats.setBytes(stats.getBytes());
        mediaStats.setPackets(stats.getPackets());
        mediaStats.setPacketsLost(stats.getPacketsLost());
        mediaStats.setFractionLost(stats.getFractionLost());
        mediaStats.setJitter(stats.getJitter());
        return mediaStats;
    }

    /**
     * Builds the new_session body from the join settings and the preferred receive width, height
     * and fps, then hands the reply to tokenRequested together with complete.
     */
    private void requestToken(VCCallback complete) {

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("display_name", displayName);
            if (hideMe){
                jsonParams.put("hideme","yes");
            }
            if (onlyPresentation) {
                jsonParams.put("only_presentation",true);
            }
            if (supportParticipantList) {
                jsonParams.put("support_participant_list","yes");
            }
            if (account != null) {
                jsonParams.put("account",account);
            }

            if (checkdup != null) {
                jsonParams.put("checkdup",checkdup);
            }

            // Cleared after use, so a later new_session on this instance does not resend it.
            if (oneTimeToken != null) {
                jsonParams.put("token",oneTimeToken);
                oneTimeToken = null;
            }

            jsonParams.put("expected_width", prefs.getVideoWidthDown());
            jsonParams.put("expected_height", prefs.getVideoHeightDown());
            jsonParams.put("expected_fps", prefs.getFpsDown());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest("new_session", "POST", null, jsonParams.toString(), (args) -> {
            tokenRequested((int) args[0], args[1].toString(), complete);
        });
    }

    /**
     * On 200, stores the session fields, schedules token refresh, requests service_status and then
     * runs complete. complete also runs when the body fails to parse, after the error is reported.
     * Other codes send the server's result or reason text to onError and skip complete.
     */
    private void tokenRequested(int code, String result, VCCallback complete) {

        if (code == 200){
            try {
                JSONObject object = new JSONObject(result);
                String response = object.optString("result");
                JSONObject jsonObj = new JSONObject(response);
                token = jsonObj.optString("token");
                uuid = jsonObj.optString("participant_uuid");
                role = jsonObj.optString("role");
                listener.onRoleUpdate(role);
                owner = jsonObj.optString("owner");
                serviceUUID = jsonObj.optString("service_uuid");
                serviceType = jsonObj.optString("service_type");
                // lecture marks the conference as VMR. gateway keeps the previous value, and
                // conference or any other type clears it.
                switch (serviceType) {
                    case "conference":
                        isvmr = false;
                        break;
                    case "gateway":
                        break;
                    case "lecture":
                        isvmr = true;
                        break;
                    default:
                        isvmr = false;
                        break;
                }
                // guests_can_present overrides the default true only when the key is present.
                if (jsonObj.has("guests_can_present")) {
                    canGuestSendPresent = jsonObj.optBoolean("guests_can_present");
                }
                chatEnabled = jsonObj.optBoolean("chat_enabled");
                feccEnabled = jsonObj.optBoolean("fecc_enabled");
                rtmpEnabled = jsonObj.optBoolean("rtmp_enabled");
                rtspEnabled = jsonObj.optBoolean("rtsp_enabled");
                analyticsEnabled = jsonObj.optBoolean("analytics_enabled");
                allow1080p = jsonObj.optBoolean("allow_1080p");

                remoteCallType = jsonObj.optString("call_type");

                // Only the url of each stun entry is kept. The entries are cast to JSONObject, so
                // each must be an object.
                if (jsonObj.has("stun")) {
                    stuns = new ArrayList<>();
                    JSONArray jsonArray = new JSONArray(jsonObj.optString("stun"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = (JSONObject) jsonArray.get(i);
                        stuns.add(obj.optString("url"));
                    }
                }

                // bandwidth_out caps bandwidthIn and bandwidth_in caps bandwidthOut. A lower
                // server value wins but is raised to 512. With bandwidthIn 1024, bandwidth_out 300
                // gives 512, 800 gives 800 and 2048 leaves 1024.
                if (jsonObj.has("bandwidth_out")) {
                    int bw = jsonObj.optInt("bandwidth_out");
                    if(bw < bandwidthIn) {
                        bandwidthIn = (bw>512)?bw:512;
                    }
                }
                if (jsonObj.has("bandwidth_in")) {
                    int bw = jsonObj.optInt("bandwidth_in");
                    if(bw < bandwidthOut) {
                        bandwidthOut = (bw>512)?bw:512;
                    }
                }

                if (token != null) {
                    int expires = 120;
                    if (jsonObj.has("expires")){
                        expires = jsonObj.getInt("expires");
                    }
                    // Refresh runs five times per expiry period. The default of 120 s gives
                    // 120*1000/5 = 24000 ms, and the first run comes after the same delay.
                    expires = expires*1000/5;
                    try {
                        // schedule throws if refreshTokenTask is already scheduled, for example by
                        // a second token request on this instance. The exception is swallowed and
                        // the first schedule keeps running.
                        refreshSessionTimer.schedule(refreshTokenTask,expires,expires);
                    } catch (Exception e) {
                    }
                    // The initial conference status takes the same MSG_CONF_UPDATE path as later
                    // service_update events.
                    sendRequest("service_status", "GET", null, null, (args)->{
                        int code1 = (int)args[0];
                        if (code1 == 200) {
                            try {
                                JSONObject obj = new JSONObject(args[1].toString());
                                String results = obj.optString("result");
                                ConferenceStatus status = gson.fromJson(results,ConferenceStatus.class);
                                Message msg;
                                msg = Message.obtain();
                                msg.what = MSG_CONF_UPDATE;
                                msg.obj = status;
                                mHandler.sendMessage(msg);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.i(TAG, "service_status failed");
                            listener.onError(ErrorCode.interfaceRequestFailed,"service_status " + args[1].toString());
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onError(ErrorCode.interfaceRequestFailed, e.getMessage());
            }
            if (complete != null) {
                complete.invoke();
            }
        } else {
            Log.i(TAG, "tokenRequested faild" + result);
            try {
                JSONObject object = new JSONObject(result);
                // Only a body with status failed replaces the raw text, and result is preferred
                // over reason.
                if (object.optString("status").equals("failed")) {
                    if (object.has("result")) {
                        result = object.optString("result");
                    } else if (object.has("reason")){
                        result = object.optString("reason");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.onError(ErrorCode.joinConferenceFailed,result);
        }
    }

    /**
     * errType is the value request derives, 1 for paths containing new_session or calls and 2
     * otherwise; connect always passes 1.
     */
    void reportError(int errType, String api,String message) {
        VCUtil.reportError(errType, apiServer, account, displayName, conference, api, message);
    }

    void reportError(int errType, String api, int code, String message) {
        VCUtil.reportError(errType, apiServer, account, displayName, conference, api, code, message);
    }

    String getCheckJoinURL(){
        String s = "http://";
        if (useSecure){
            s = "https://";
        }
        return s + apiServer + "/api/v3/meet/checkJoin.shtml";
    }

    /**
     * The path segment depends on the platform flag: meet when it is on, app otherwise.
     */
    String getDotOutCallURL(){
        String s = "http://";
        if (useSecure){
            s = "https://";
        }
        String url;
        if (RTCManager.isIsShitongPlatform()) {
            url = s + apiServer + "/api/v3/meet/conference/meet/dot_out_call.shtml";
        } else {
            url = s + apiServer + "/api/v3/app/conference/meet/dot_out_call.shtml";
        }
        return url;
    }

    /**
     * Service URL: scheme, mcuHost, /api/services/, conference, then path. The path lock gives
     * .../api/services/<conference>/lock.
     */
    String getRequestURL(String path){
        String s = "http://";
        if (useSecure){
            s = "https://";
        }
        return s + mcuHost + "/api/services/" + conference + "/" + path;
    }

    /**
     * Same base with participants and this client's uuid inserted; sendCallRequest uses it.
     */
    String getCallRequestURL(String path) {
        String s = "http://";
        if (useSecure){
            s = "https://";
        }
        return s + mcuHost + "/api/services/" + conference + "/participants/" + uuid + "/" + path;
    }

    /**
     * The token travels in the query string; createWebSocket cuts it from the logged address.
     */
    String getWebSocketAddress(){
        String s = "ws://";
        if (useSecure){
            s = "wss://";
        }
        return s + mcuHost + "/wapi/services/" + conference + "/wsevents" + "?token=" + token;
    }

    /**
     * Headers for every service request and the WebSocket handshake. Each entry is added only when
     * set, so before new_session there is no token header.
     */
    Map<String, String> getHeader() {
        Map<String, String> map = new HashMap<>();
        if (token != null) {
            map.put("token", token);
        }
        if (pin != null) {
            map.put("pin", pin);
        }
        if (!TextUtils.isEmpty(owner)) {
            map.put("Real-Owner", owner);
        }
        return map;
    }

    /**
     * sendRequest targets the conference path, sendCallRequest the own-participant path, and
     * sendObjectRequest uploads a File or Bitmap.
     */
    void sendRequest(String path, String method, Map<String,String> mapParams, String jsonParams, VCCallback callback) {
        request(false, path, method, mapParams, jsonParams, null, callback);
    }

    void sendCallRequest (String path, String method, Map<String,String> mapParams, String jsonParams, VCCallback callback) {
        request(true, path, method, mapParams, jsonParams, null, callback);
    }

    void sendObjectRequest(String path, String method, Object obj, VCCallback callback) {
        request(false, path, method, null, null, obj, callback);
    }

    /**
     * Chooses by method and body: GET with the token in the query, POST with a JSON body, POST
     * with map parameters, or an upload for File or Bitmap. Any other obj type sends nothing.
     * callback runs only when a response arrives, never on network failure, and it runs before the
     * log and the error report.
     */
    private void request(boolean call, String path, String method, Map<String,String> mapParams, String jsonParams, Object obj, VCCallback callback) {

        // Before the join check succeeds there is no host, so every service request is dropped
        // without a callback.
        if (TextUtils.isEmpty(mcuHost)) {
            return;
        }

        if (method == null) {
            method = "POST";
        }
        String url;
        if (call) {
            url = getCallRequestURL(path);
        } else {
            url = getRequestURL(path);
        }
        Log.i(TAG, "sendRequest:" + path + " url:" + url);
        if (mapParams != null) {
            Log.i(TAG, "mapParams:" + mapParams.toString());
        }
        if (jsonParams != null) {
            Log.i(TAG, "jsonParams:" + jsonParams);
        }
        // Paths containing new_session or calls are reported with type 1, all others with 2.
        int errType = 2;
        if (path.contains("new_session") || path.contains("calls")) {
            errType = 1;
        }
        if ("GET".equals(method)) {
            int finalErrType = errType;
            // The token is sent in the query string as well as in the header.
            OkHttpUtil.doGet(url + "?token=" + token, getHeader(), new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    reportError(finalErrType,path,e.getMessage());
                    if (e instanceof SocketTimeoutException) {
                        listener.onError(ErrorCode.networkRequestTimeout,path);
                        return;
                    }
                    e.printStackTrace();
                    Log.i(TAG, path + " request failed:" + e.getMessage());
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int code = response.code();
                    String result = response.body().string();
                    callback.invoke(response.code(),result);
                    Log.i(TAG, path + " request response code:" + code + " body:" + result);
                    if (code != 200) {
                        reportError(finalErrType,path,code,result);
                    }
                }
            });
        } else {
            Map<String, String> header = getHeader();
            if (jsonParams != null) {
                int finalErrType1 = errType;
                OkHttpUtil.doPost(url, jsonParams, header, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        reportError(finalErrType1,path,e.getMessage());
                        // Timeouts on paths containing ack are not sent to the listener; they fall
                        // through to logging.
                        if (e instanceof SocketTimeoutException && !path.contains("ack")) {
                            listener.onError(ErrorCode.networkRequestTimeout, path);
                            return;
                        }
                        e.printStackTrace();
                        Log.i(TAG, path + " request failed:" + e.getMessage());
                        // Only failures other than timeouts get here, so a timed-out new_session
                        // is reported as networkRequestTimeout, not joinConferenceFailed.
                        if ("new_session".equals(path)) {
                            listener.onError(ErrorCode.joinConferenceFailed, "new_session request failed");
                        } else if ("calls".equals(path)) {
                            listener.onError(ErrorCode.joinConferenceFailed, "calls request failed");
                        }
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int code = response.code();
                        String result = response.body().string();
                        callback.invoke(response.code(),result);
                        Log.i(TAG, path + " request response code:" + code + " body:" + result);
                        if (code != 200) {
                            reportError(finalErrType1,path,code,result);
                        }
                    }
                });
            } else if (obj == null) {
                // Posts with map parameters add a JSON Content-type header to the shared header
                // map.
                header.put("Content-type", "application/json");
                int finalErrType2 = errType;
                OkHttpUtil.doPost(url, mapParams, header, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        reportError(finalErrType2,path,e.getMessage());
                        if (e instanceof SocketTimeoutException && !path.contains("ack")) {
                            listener.onError(ErrorCode.networkRequestTimeout, path);
                            return;
                        }
                        e.printStackTrace();
                        Log.i(TAG, path + " request failed:" + e.getMessage());
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int code = response.code();
                        String result = response.body().string();
                        callback.invoke(response.code(),result);
                        Log.i(TAG, path + " request response code:" + code + " body:" + result);
                        if (code != 200) {
                            reportError(finalErrType2,path,code,result);
                        }
                    }
                });
            } else if (obj instanceof File){
                int finalErrType3 = errType;
                OkHttpUtil.uploadFile(url, (File) obj, header, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        reportError(finalErrType3,path,e.getMessage());
                        Log.i(TAG, path + " request failed:" + e.toString());
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int code = response.code();
                        String result = response.body().string();
                        callback.invoke(response.code(),result);
                        Log.i(TAG, path + " request response code:" + code + " body:" + result);
                        if (code != 200) {
                            reportError(finalErrType3,path,code,result);
                        }
                    }
                });
            } else if (obj instanceof Bitmap) {
                int finalErrType4 = errType;
                OkHttpUtil.uploadBitmap(url, (Bitmap) obj, header,new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        reportError(finalErrType4,path,e.getMessage());
                        Log.i(TAG, path + " request failed:" + e.toString());
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int code = response.code();
                        String result = response.body().string();
                        callback.invoke(response.code(),result);
                        Log.i(TAG, path + " request response code:" + code + " body:" + result);
                        if (code != 200) {
                            reportError(finalErrType4,path,code,result);
                        }
                    }
                });
            }
        }
    }

    /**
     * Posts refresh_session with the display name on the refresh timer. A successful reply stores
     * the new token and reports role changes. A reply with a non-success status disconnects
     * through the listener right away.
     */
    private TimerTask refreshTokenTask = new TimerTask() {
        @Override
        public void run() {
            Map<String,String> mapParams = new HashMap<>();
            mapParams.put("display_name",displayName);
            sendRequest("refresh_session", "POST", mapParams,null, (args)->{
                int code = (int) args[0];
                if (code == 200) {
                    try {
                        Log.i(TAG,"refresh_session success: " + args[1].toString());
                        JSONObject object = new JSONObject(args[1].toString());
                        String status = object.optString("status");
                        String result = object.optString("result");
                        if ("success".equals(status)) {
                            JSONObject res = new JSONObject(result);
                            token = res.optString("token");
                            String oldRole = role;
                            String newRole = res.optString("role");
                            // role comes from new_session, which stores it before this task first
                            // runs.
                            if (!oldRole.equals(newRole)) {
                                role = res.optString("role");
                                listener.onRoleUpdate(role);
                            }
                            failedTimes = 0;
                        } else {
                            Log.i(TAG,"refresh_session failed " + result);
                            listener.onDisconnect(result);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A reply that fails to parse counts as a failure, just like a non-200
                        // code.
                        failedTimes ++ ;
                    }
                } else {
                    Log.i(TAG,"refresh_session failed");
                    failedTimes ++ ;
                }

                // Checked with ==, so onDisconnect fires once, at the third straight failure;
                // later failures keep counting without another notice. Network failures never
                // reach this callback, so they are not counted.
                if (failedTimes == 3) {
                    listener.onDisconnect("Timer expired awaiting token refresh");
                }

            });
        }
    };

    /**
     * Runs every 2 s after the first connect and creates statistics on its first run.
     */
    private TimerTask updateMediaStatsTask = new TimerTask() {
        @Override
        public void run() {
            // Exceptions are caught because one escaping a TimerTask would end the Timer thread
            // and stop further stats updates.
            try {
                if (statistics == null) {
                    statistics = new SELBEMEXStatistics();
                }
                statistics.updateStats();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Opens the event socket at the conference's wsevents address with the session headers. Events
     * are parsed on the socket thread and forwarded to mHandler as Message objects, except
     * layouts, which go into the layout queue. Closes with code 1002 or 1006, and every socket
     * error, schedule a reconnect.
     */
    private void createWebSocket() {
        String address = getWebSocketAddress();
        // The logged address is cut at ?token= so the token stays out of the log.
        Log.i(TAG, "createWebSocket address: " + address.substring(0, address.indexOf("?token=")));
        Log.i(TAG, "createWebSocket Real-Owner" + owner);
        URI uri;
        try {
            uri = new URI(address);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }
        // Headers go into the handshake, so token, pin and Real-Owner reach the socket endpoint as
        // well.
        mWebSocketClient = new WebSocketClient(uri,getHeader()) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                Log.i(TAG, "WebSocket onOpen:");
            }
            @Override
            public void onMessage(String message) {
                Log.i(TAG, "WebSocket onMessage: " + message);
                try {
                    JSONObject object = new JSONObject(message);
                    String command = object.optString("_command");
                    if (command.equals("event")) {
                        String event = object.optString("_eventName");
                        switch (event) {
                            case "participant_create":
                                String participant_create = object.optString("data");
                                Participant p_create = gson.fromJson(participant_create,Participant.class);
                                JSONObject jsonObject_create = new JSONObject(participant_create);
                                // Participants without hand_time get -1.
                                if (!jsonObject_create.has("hand_time")) {
                                    p_create.setHand_time(-1);
                                }
                                Message msg;
                                msg = Message.obtain();
                                msg.what = MSG_PARTICIPANT_CREATE;
                                msg.obj = p_create;
                                mHandler.sendMessage(msg);
                                break;
                            case "participant_update":
                                String participant_update = object.optString("data");
                                Participant p_update = gson.fromJson(participant_update,Participant.class);
                                JSONObject jsonObject_update = new JSONObject(participant_update);
                                if (!jsonObject_update.has("hand_time")) {
                                    p_update.setHand_time(-1);
                                }
                                msg = Message.obtain();
                                msg.what = MSG_PARTICIPANT_UPDATE;
                                msg.obj = p_update;
                                mHandler.sendMessage(msg);
                                break;
                            case "participant_delete":
                                String participant_delete = object.optString("data");
                                JSONObject data_delete = new JSONObject(participant_delete);
                                msg = Message.obtain();
                                msg.what = MSG_PARTICIPANT_REMOVE;
                                msg.obj = data_delete.optString("uuid");
                                mHandler.sendMessage(msg);
                                break;
                            case "layout":
                                // Layout events are only used when simulcast is on; otherwise they
                                // are dropped.
                                if (prefs.isSimulcast()) {
                                    String layoutData = object.optString("data");
                                    JSONObject layoutObj = new JSONObject(layoutData);
                                    // time is blanked before the comparison, so a layout that
                                    // differs from the previous one only in time is skipped.
                                    if (layoutObj.has("time")){
                                        layoutObj.put("time","");
                                    }
                                    if (!layoutObj.toString().equals(layoutJson)) {
                                        layoutJson = layoutObj.toString();
                                        LayoutBean bean = gson.fromJson(layoutData, LayoutBean.class);
                                        // Ignored layouts still update layoutJson, but not
                                        // currentLayout or the queue.
                                        if (!bean.isIgnore()) {
                                            currentLayout = bean;
                                            // Clearing first keeps only the newest layout in the
                                            // one-slot queue; add on a full queue would throw.
                                            layoutQueue.clear();
                                            layoutQueue.add(bean);
                                        }
                                    }
                                }
                                break;
                            case "stage":
                                String stageData = object.optString("data");
                                JSONArray jsonArray = new JSONArray(stageData);
                                // stages is cleared and refilled in place, and the message carries
                                // this same list.
                                stages.clear();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    Stage stage = gson.fromJson(jsonArray.getJSONObject(i).toString(),Stage.class);
                                    stages.add(stage);
                                }
                                msg = Message.obtain();
                                msg.what = MSG_STAGE;
                                msg.obj = stages;
                                mHandler.sendMessage(msg);
                                break;
                            // message_received carries chat text, passed on unchanged. message
                            // carries JSON whose payload field the handler extracts as a subtitle.
                            case "message_received":
                                String mmg = object.optString("data");
                                msg = Message.obtain();
                                msg.what = MSG_CHAT_MESSAGE;
                                msg.obj = mmg;
                                mHandler.sendMessage(msg);
                                break;
                            case "message":
                                String subtitle = object.optString("data");
                                msg = Message.obtain();
                                msg.what = MSG_SUBTITLE;
                                msg.obj = subtitle;
                                mHandler.sendMessage(msg);
                                break;
                            // service_update takes the same path as the initial service_status
                            // reply.
                            case "service_update":
                                String serviceData = object.optString("data");
                                ConferenceStatus conf = gson.fromJson(serviceData, ConferenceStatus.class);
                                msg = Message.obtain();
                                msg.what = MSG_CONF_UPDATE;
                                msg.obj = conf;
                                mHandler.sendMessage(msg);
                                break;
                            // disconnect and call_disconnected each pass their reason field to a
                            // different listener method.
                            case "disconnect":
                                String disconnect = object.optString("data");
                                msg = Message.obtain();
                                msg.what = MSG_DISCONNECT;
                                msg.obj = disconnect;
                                mHandler.sendMessage(msg);
                                break;
                            case "call_disconnected":
                                String call_disconnect = object.optString("data");
                                msg = Message.obtain();
                                msg.what = MSG_CALL_DISCONNECT;
                                msg.obj = call_disconnect;
                                mHandler.sendMessage(msg);
                                break;
                            case "presentation_start":
                                String presentationStart = object.optString("data");
                                msg = Message.obtain();
                                msg.what = MSG_PRESENTATION_START;
                                msg.obj = presentationStart;
                                mHandler.sendMessage(msg);
                                break;
                            case "presentation_stop":
                                String presentationStop = object.optString("data");
                                msg = Message.obtain();
                                msg.what = MSG_PRESENTATION_STOP;
                                msg.obj = presentationStop;
                                mHandler.sendMessage(msg);
                                break;
                            case "presentation_frame":
                                // Frame events are used only when presentations are fetched as
                                // images. The event id becomes the id of the image to load.
                                if (!prefs.isReceivePresentationByStream()) {
                                    String fileName = object.optString("_eventId");
                                    msg = Message.obtain();
                                    msg.what = MSG_PRESENTATION_FRAME;
                                    msg.obj = fileName;
                                    mHandler.sendMessage(msg);
                                }
                                break;
                            case "Decline":  //接收方拒绝，发送方收到该事件
                                String decline = object.optString("data");
                                msg = Message.obtain();
                                msg.what = MSG_DECLINE;
                                msg.obj = decline;
                                mHandler.sendMessage(msg);
                                break;
                            // unmute_pls passes on the requester field of its data.
                            case "unmute_pls":
                                String requester = object.optString("data");
                                msg = Message.obtain();
                                msg.what = MSG_UNMUTE_PLS;
                                msg.obj = requester;
                                mHandler.sendMessage(msg);
                                break;
                            case "whiteboard_update":
                                String updateWhiteboard = object.optString("data");
                                msg = Message.obtain();
                                msg.what = MSG_WHITEBOARD_UPDATE;
                                msg.obj = updateWhiteboard;
                                mHandler.sendMessage(msg);
                                break;
                            case "participant_list":
                                String participant_list = object.optString("data");
                                msg = Message.obtain();
                                msg.what = MSG_PARTICIPANT_LIST;
                                msg.obj = participant_list;
                                mHandler.sendMessage(msg);
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i(TAG, "WebSocket onClose: code:" + code + " reason:" + reason + " remote:" + remote);
                // 1002 and 1006 are the WebSocket protocol-error and abnormal-closure codes. Other
                // codes, including a normal close, do not reconnect.
                if (code == 1002) {
                    reconnectWebSocket();
                } else if (code == 1006) {
                    reconnectWebSocket();
                }
            }

            @Override
            public void onError(Exception ex) {
                Log.i(TAG, "WebSocket onError: " + ex.toString());
                // Each error is reported to the listener and followed by a reconnect attempt.
                listener.onError(ErrorCode.webSocketError,ex.toString());
                reconnectWebSocket();
            }
        };
        // With useSecure, TLS sockets come from OkHttpSSLSocketClient.
        if (useSecure) {
            mWebSocketClient.setSocketFactory(OkHttpSSLSocketClient.getSSLSocketFactory());
        }
        // Lost connections are checked every 60 s. connect returns at once and the socket opens on
        // the library's own thread.
        mWebSocketClient.setConnectionLostTimeout(60);
        mWebSocketClient.connect();
    }

    /**
     * Lets webSocketTimer call createWebSocket. A fresh instance is needed for each attempt
     * because a TimerTask cannot be scheduled twice.
     */
    private class ConnectWebSocketTask extends TimerTask {
        @Override
        public void run() {
            createWebSocket();
        }
    }

    private ConnectWebSocketTask connectWebSocketTask;

    /**
     * While a call exists and is not CONNECTED, this retries every 1000 ms through mHandler. Then
     * it closes the old socket, cancels any pending connect task and schedules a new one 1000 ms
     * later, so a burst of errors leads to one reconnect.
     */
    private synchronized void reconnectWebSocket() {
        if (call != null && !call.state.equals(State.CONNECTED)) {
            mHandler.postDelayed(this::reconnectWebSocket,1000);
            Log.i(TAG, "vcrtccall has not connected, delay 1000ms to reconnectWebSocket");
            return;
        }
        try {
            if (mWebSocketClient != null) {
                mWebSocketClient.close();
                mWebSocketClient = null;
            }
            if (connectWebSocketTask != null) {
                connectWebSocketTask.cancel();
            }
            connectWebSocketTask = new ConnectWebSocketTask();
            webSocketTimer.schedule(connectWebSocketTask,1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the image URL for a presentation_frame id, with the scheme fixed to https. The logged
     * copy is cut at &token=.
     */
    private String getPresentationURL(String fileName) {
        String url;
        if (isPresentationPNG) {
            url = "https://" + mcuHost + "/api/services/" + conference + "/presentation.png?id=" + fileName + "&token=" + token;
        } else {
            url = "https://" + mcuHost + "/api/services/" + conference + "/presentation.jpeg?id=" + fileName + "&token=" + token;
        }
        Log.i(TAG, "presentation jpeg url:" + url.substring(0, url.indexOf("&token=")));
        return url;
    }

    /**
     * Message codes handled in mHandler's switch.
     */
    private static final int MSG_CAMERA_STREAM = 0;
    private static final int MSG_LOCAL_STREAM = 1;
    private static final int MSG_REMOTE_STREAM = 2;
    private static final int MSG_UPDATE_STREAM = 3;
    private static final int MSG_LAYOUT = 4;
    private static final int MSG_PRESENTATION_STREAM = 5;
    private static final int MSG_PARTICIPANT_CREATE = 6;
    private static final int MSG_PARTICIPANT_UPDATE = 7;
    private static final int MSG_PARTICIPANT_REMOVE = 8;
    private static final int MSG_STAGE = 9;
    private static final int MSG_SUBTITLE = 10;
    private static final int MSG_CHAT_MESSAGE = 11;
    private static final int MSG_DISCONNECT = 12;
    private static final int MSG_CALL_DISCONNECT = 13;
    private static final int MSG_PRESENTATION_START = 14;
    private static final int MSG_PRESENTATION_STOP = 15;
    private static final int MSG_PRESENTATION_FRAME = 16;
    private static final int MSG_CONF_UPDATE = 17;
    private static final int MSG_DECLINE = 18;
    private static final int MSG_UNMUTE_PLS = 19;
    private static final int MSG_WHITEBOARD_UPDATE = 20;
    private static final int MSG_PARTICIPANT_LIST = 21;

    /**
     * Runs on the main looper, so the listener callbacks, view creation and participant
     * bookkeeping below happen on the UI thread in message order.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle;
            Participant participant;
            switch (msg.what) {
                case MSG_CAMERA_STREAM:
                    String streamURL = msg.obj.toString();
                    listener.onCameraStream(streamURL);
                    break;
                case MSG_LOCAL_STREAM:
                    bundle = msg.getData();
                    listener.onLocalStream(uuid, bundle.getString("streamURL"),bundle.getString("streamType"));
                    // Only the camera stream gets a SELBEMEXView, and only while view callbacks
                    // are on. During a reconnect the existing localView is pointed at the new
                    // stream instead of being recreated.
                    if (bundle.getString("streamType").equals("camera") && !closeViewCallback) {
                        if (state.equals(State.RECONNECTING)) {
                            localView.setStreamURL(bundle.getString("streamURL"));
                        } else {
                            localView = new SELBEMEXView(context);
                            localView.setCleanRender(cleanRender);
                            localView.setStreamURL(bundle.getString("streamURL"));
                            listener.onLocalVideo(uuid, localView);
                        }
                    }
                    break;
                case MSG_REMOTE_STREAM:
                    String remoteUUID = msg.obj.toString();

                    // The remote view is reused the same way during a reconnect. onRemoteStream is
                    // called even when view callbacks are off.
                    if (!closeViewCallback) {
                        if (state.equals(State.RECONNECTING)) {
                            remoteView.setStreamURL(remoteUUID);
                        } else {
                            remoteView = new SELBEMEXView(context);
                            remoteView.setCleanRender(cleanRender);
                            remoteView.setStreamURL(remoteUUID);
                            listener.onRemoteVideo(call.callUUID,remoteView);
                        }
                    }
                    listener.onRemoteStream(call.callUUID,remoteUUID,"video");
                    break;
                case MSG_UPDATE_STREAM:
                    bundle = msg.getData();
                    String id = bundle.getString("streamId");
                    String url = bundle.getString("streamURL");
                    // Looks the stream id up in slots 0 to 2 of every roster. A match on slot 0
                    // also updates the roster's own view; slots 1 and 2 only notify.
                    for (String uuid:rosters.keySet()){
                        if (id.equals(rosters.get(uuid).getStreams()[0].getStreamId())){
                            if (rosters.get(uuid).getView() != null) {
                                rosters.get(uuid).getView().setStreamURL(url);
                            }
                            listener.onRemoteStream(uuid,url,rosters.get(uuid).getStreams()[0].getStreamType());
                        }
                        if (id.equals(rosters.get(uuid).getStreams()[1].getStreamId())){
                            listener.onRemoteStream(uuid,url,rosters.get(uuid).getStreams()[1].getStreamType());
                        } else if (id.equals(rosters.get(uuid).getStreams()[2].getStreamId())) {
                            listener.onRemoteStream(uuid, url, rosters.get(uuid).getStreams()[2].getStreamType());
                        }
                    }
                    break;
                case MSG_LAYOUT:
                    try {
                        LayoutBean bean = (LayoutBean) msg.obj;
                        // Listeners hear about the layout before updateSSRCByLayout changes views
                        // and SDP.
                        listener.onLayoutUpdate(bean.getView(),bean.getHost_view(),bean.getGuest_view());
                        listener.onLayoutUpdateParticipants(bean.getParticipants());
                        listener.onEnableOverlay(bean.isEnable_overlay());
                        updateSSRCByLayout(bean);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_PRESENTATION_STREAM:
                    bundle = msg.getData();
                    String presentationURL = bundle.getString("streamURL");
                    listener.onRemoteStream(uuidPresentation, presentationURL, "presentation");
                    break;
                case MSG_PARTICIPANT_CREATE:
                    participant = (Participant) msg.obj;
                    // Participants whose name contains anonymous_ are the dialled living or
                    // recording streams. They switch live or record state instead of being
                    // announced, but are still stored.
                    if (!participant.getDisplay_name().contains("anonymous_")) {
                        listener.onAddParticipant(participant);
                    } else {
                        if (participant.getDisplay_name().equals("anonymous_living")) {
                            listener.onLiveState(true);
                        } else {
                            if (participant.getDisplay_name().equals("anonymous_recorder")) {
                                listener.onRecordState(true);
                            }
                        }
                    }

                    participants.put(participant.getUuid(), participant);
                    break;
                case MSG_PARTICIPANT_UPDATE:
                    participant = (Participant) msg.obj;
                    // An update for an unknown uuid is handled like a create.
                    if (!participants.containsKey(participant.getUuid())) {
                        if (!participant.getDisplay_name().contains("anonymous_")) {
                            listener.onAddParticipant(participant);
                        } else {
                            if (participant.getDisplay_name().equals("anonymous_living")) {
                                listener.onLiveState(true);
                            } else {
                                if (participant.getDisplay_name().equals("anonymous_recorder")) {
                                    listener.onRecordState(true);
                                }
                            }
                        }
                    } else {
                        if (!participant.getDisplay_name().contains("anonymous_")) {
                            // For this client's own entry, chair maps to HOST and anything else to
                            // GUEST, and only a change is reported.
                            if (participant.getUuid().equals(uuid)) {
                                String newRole;
                                if (participant.getRole().equals("chair")) {
                                    newRole = "HOST";
                                } else {
                                    newRole = "GUEST";
                                }
                                if (!newRole.equals(role)) {
                                    role = newRole;
                                    listener.onRoleUpdate(role);
                                }
                            }
                            listener.onUpdateParticipant(participant);
                        }
                    }

                    participants.put(participant.getUuid(), participant);
                    break;
                case MSG_PARTICIPANT_REMOVE:
                    String pid = msg.obj.toString();
                    // The stored display name decides whether removal ends live, ends recording or
                    // removes a participant. Unknown uuids are ignored.
                    if (participants.containsKey(pid)){
                        if (participants.get(pid).getDisplay_name().equals("anonymous_living")) {
                            listener.onLiveState(false);
                        } else {
                            if (participants.get(pid).getDisplay_name().equals("anonymous_recorder")) {
                                listener.onRecordState(false);
                            } else {
                                listener.onRemoveParticipant(pid);
                            }
                        }
                        participants.remove(pid);
                    }
                    break;
                case MSG_STAGE:
                    listener.onStageVoice((List<Stage>)msg.obj);
                    break;
                case MSG_CHAT_MESSAGE:
                    listener.onChatMessage(msg.obj.toString());
                    break;
                case MSG_SUBTITLE:
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        listener.onSubtitle(object.optString("payload"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_DISCONNECT:
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        listener.onDisconnect(object.optString("reason"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_CALL_DISCONNECT:
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        listener.onCallDisconnect(object.optString("reason"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_PRESENTATION_START:
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        String presentationUser = object.optString("presenter_uuid");
                        listener.onPresentation(true, presentationUser);
                        // Stream reception starts only when the platform flag is off and prefs
                        // choose streams. This client's own presentation and a presenter already
                        // being received do not restart it.
                        if (!RTCManager.isIsShitongPlatform() && prefs.isReceivePresentationByStream()) {
                            if (!presentationUser.equals(uuidPresentation) && !presentationUser.equals(uuid)) {
                                uuidPresentation = presentationUser;
                                receivePresentation();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_PRESENTATION_STOP:
                    // Cleared before parsing, so it is null even if the stop event body fails to
                    // parse.
                    uuidPresentation = null;
                    String presentationUser_stop = "";
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        presentationUser_stop = object.optString("presenter_uuid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onPresentation(false, presentationUser_stop);
                    if (prefs.isReceivePresentationByStream()) {
                        stopReceivePresentation();
                    }
                    break;
                case MSG_PRESENTATION_FRAME:
                    listener.onPresentationReload(getPresentationURL(msg.obj.toString()));
                    break;

                case MSG_CONF_UPDATE:
                    ConferenceStatus status = (ConferenceStatus) msg.obj;
                    // forceMcuLayout makes overrideClayout and updateClayout do nothing while the
                    // MCU controls the layout.
                    forceMcuLayout = status.isForce_mcu_layout();
                    listener.onConferenceUpdate(status);
                    if (status.isWhiteboard()) {
                        listener.onWhiteboardStart(status.getUuid(), status.isIsmark());
                        // Another participant's whiteboard triggers a background image download;
                        // this client's own does not.
                        if (!uuid.equals(status.getUuid())) {
                            getWhiteboardImage(args -> {
                                mHandler.post(() -> {
                                    listener.onWhiteboardImageUpdate((Bitmap)args[0]);
                                });
                            });
                        }
                    } else {
                        listener.onWhiteboardStop();
                    }
                    // With the platform flag on, live and record state come from the conference
                    // status instead of anonymous participants.
                    if (RTCManager.isIsShitongPlatform()) {
                        listener.onLiveState(status.isLive_status());
                        listener.onRecordState(status.isRecord_status());
                    }
                    break;
                case MSG_DECLINE:
                    String reason = msg.obj.toString();
                    listener.onDecline(reason);
                    break;
                case MSG_UNMUTE_PLS:
                    String requester = "";
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        requester = object.optString("requester");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onUnmutePls(requester);
                    break;
                case MSG_WHITEBOARD_UPDATE:
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        String op = jsonObject.optString("op");
                        // Ops other than these four are ignored.
                        switch (op) {
                            case "delete":
                                int cmdId = jsonObject.optInt("cmdid");
                                listener.onWhiteboardDeletePayload(cmdId);
                                break;
                            case "reload_background":
                                getWhiteboardImage(args -> {
                                    mHandler.post(() -> {
                                        listener.onWhiteboardImageUpdate((Bitmap)args[0]);
                                    });
                                });
                                break;
                            case "clear":
                                listener.onWhiteboardClearPayload();
                                break;
                            case "add":
                                WhiteboardPayload payload = gson.fromJson(jsonObject.optString("payload"), WhiteboardPayload.class);
                                int cmdid = jsonObject.optInt("cmdid");
                                listener.onWhiteboardAddPayload(cmdid, payload);
                                break;
                            default:

                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case MSG_PARTICIPANT_LIST:
                    String participantList = msg.obj.toString();
                    try {

                        JSONArray jsonArray = new JSONArray(participantList);
                        // An empty list is not reported. Entries are merged into participants, and
                        // entries missing from the list are not removed.
                        if (jsonArray.length() > 0) {
                            List<Participant> list = new ArrayList<>();
                            for (int index = 0; index<jsonArray.length(); index++) {
                                String data = jsonArray.get(index).toString();
                                Participant p = gson.fromJson(data, Participant.class);
                                list.add(p);
                                participants.put(p.getUuid(), p);
                            }
                            listener.onParticipantList(list);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Last simulcast layout that was not ignored. onConnected requeues it after a reconnect.
     */
    private LayoutBean currentLayout;

    /**
     * Previous layout JSON with time blanked, used to drop repeated layout events.
     */
    private String layoutJson = "";

    /**
     * volatile because the layout timer thread reads it while other threads clear it.
     */
    private volatile boolean layoutProcessing = false;

    /**
     * Capacity 1: the WebSocket thread clears and adds and the layout task polls, so only the
     * newest pending layout is kept.
     */
    private LinkedBlockingQueue<LayoutBean> layoutQueue = new LinkedBlockingQueue<LayoutBean>(1);

    /**
     * Runs every 50 ms on the processLayout timer thread, and only when simulcast is on. The
     * layoutProcessing gate allows one SDP update at a time. The flag is set here and cleared only
     * in updateSSRCByLayout (no ssrc change), in setDescription (on every path) or in reconnectCall.
     */
    private TimerTask processLayoutTask = new TimerTask() {
        @Override
        public void run() {
            if (!layoutProcessing) {
                // poll returns null at once when the queue is empty, so the timer thread never
                // blocks here.
                LayoutBean layout = layoutQueue.poll();
                if (layout != null) {
                    layoutProcessing = true;
                    Message msg;
                    msg = Message.obtain();
                    msg.what = MSG_LAYOUT;
                    msg.obj = layout;
                    mHandler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Maps the layout's participant list onto rosters and stream slots, creates views for new
     * entries, and releases views for entries that left. Then it applies ssrc changes through
     * setDescription. The diff against lastSsrcs decides the work: last [a, b] and now [b, c]
     * gives added [c] and removed [a]. With no change, the layout gate reopens and the SDP is not
     * touched.
     */
    private void updateSSRCByLayout(LayoutBean layoutBean) {
        List<String> sessionList = new ArrayList<>(layoutBean.getParticipants());
        // The presentation ssrc is appended after the participants' ssrcs.
        List<Long> ssrcList = new ArrayList<>(layoutBean.getSsrcs());
        Map<String,Long> rtpSsrcMap = layoutBean.getRtx_ssrcs_map();
        LayoutBean.PresentationBean presentationBean = layoutBean.getPresentation();
        if (presentationBean != null) {
            ssrcList.add(presentationBean.getSsrc());
        }

        Roster participantRoster;
        SELBEMEXView preview;
        List<Long> addedID = new ArrayList<>();
        List<Long> removedID = new ArrayList<>();
        addedID.addAll(ssrcList);
        addedID.removeAll(lastSsrcs);
        removedID.addAll(lastSsrcs);
        removedID.removeAll(ssrcList);

        lastSsrcs.clear();
        lastSsrcs.addAll(ssrcList);
        /**
         * ssrcList 和 sessionList size相等或者ssrcList比sessionList大1
         */
        for (int i = 0; i< sessionList.size(); i++) {
            String uuid = sessionList.get(i);
            if (rosters.containsKey(uuid)) {
                participantRoster = rosters.get(uuid);
            } else {
                participantRoster = new Roster();
                participantRoster.setUuid(uuid);
                participantRoster.getStreams()[0].setStreamType("video");
                participantRoster.getStreams()[1].setStreamType("video1");
                participantRoster.getStreams()[2].setStreamType("video2");
                rosters.put(uuid, participantRoster);
                if (!closeViewCallback) {
                    preview = new SELBEMEXView(context);
                    preview.setCleanRender(cleanRender);
                    participantRoster.setView(preview);
                    listener.onAddView(uuid,preview,"video");
                }
            }
            // A uuid listed more than once gets slot 1 at position 0 and slot 2 elsewhere. A
            // single listing gets slot 1 only at position 0 with a clayout starting with 1:. For
            // example, [A, A, B] gives A slot 1, A slot 2 and B slot 2; with clayout 1:5, [A, B]
            // gives A slot 1 and B slot 2.
            int streamsIndex = 2;
            if (Collections.frequency(sessionList, uuid) > 1) {
                if (i == 0) {
                    streamsIndex = 1;
                } else {
                    streamsIndex = 2;
                }
            } else {
                if (i == 0 && clayout != null && clayout.startsWith("1:")) {
                    streamsIndex = 1;
                } else {
                    streamsIndex = 2;
                }
            }
            // Position i in sessionList takes ssrc i. The rtx map is keyed by the ssrc written as
            // a decimal string.
            if (i < ssrcList.size()) {
                participantRoster.getStreams()[streamsIndex].setSsrc(ssrcList.get(i));
                if (rtpSsrcMap.containsKey(String.valueOf(ssrcList.get(i)))) {
                    participantRoster.getStreams()[streamsIndex].setRtxSsrc(rtpSsrcMap.get(String.valueOf(ssrcList.get(i))));
                }
            }

        }

        if (presentationBean != null) {
            // Presentation rosters use the presenter uuid plus -presentation and slot 0. The key
            // is added to sessionList so the cleanup loop keeps it.
            String uuid = presentationBean.getUuid() + "-presentation";
            sessionList.add(uuid);
            if (rosters.containsKey(uuid)) {
                participantRoster = rosters.get(uuid);
            } else {
                participantRoster = new Roster();
                participantRoster.setUuid(uuid);
                participantRoster.getStreams()[0].setStreamType("presentation");
                rosters.put(uuid, participantRoster);
                if (!closeViewCallback) {
                    preview = new SELBEMEXView(context);
                    preview.setCleanRender(cleanRender);
                    participantRoster.setView(preview);
                    listener.onAddView(uuid, preview,"presentation");
                }
            }

            participantRoster.getStreams()[0].setSsrc(presentationBean.getSsrc());
            participantRoster.getStreams()[0].setRtxSsrc(presentationBean.getRtxSsrc());
        }

        // Rosters not named in this layout lose their view and their entry. rosters is a
        // ConcurrentHashMap, so removing entries while iterating its keys is allowed.
        for (String ksessionId: rosters.keySet()) {
            if (!sessionList.contains(ksessionId)) {

                if (!closeViewCallback) {
                    SELBEMEXView view = rosters.get(ksessionId).getView();
                    if (view!=null) {
                        view.release();
                        listener.onRemoveView(ksessionId, view);
                    }
                }
                rosters.remove(ksessionId);
            }
        }
        if (addedID.size() == 0 && removedID.size() == 0) {
            layoutProcessing = false;
        } else {
            setDescription(addedID, removedID);
        }
    }

    /**
     * Rewrites the ssrc and rtx lines of the remote SDP for the added and removed ssrcs and stores
     * the result on the call. It then applies the call's local SDP again as offer and the new
     * remote SDP as answer. call is used when present, customCall otherwise. Every path reopens
     * the layout gate: no call, a failed local description, or the remote-description callback.
     */
    private void setDescription(List<Long> addSsrcList, List<Long> removedSsrcList) {
        if (call == null && customCall == null) {
            layoutProcessing = false;
            return;
        }
        String localSdp = null;
        String remoteSdp = null;
        if (call != null) {
            localSdp = call.localSdp;
            remoteSdp = call.remoteSdp;
            remoteSdp = SDPTransform.modifySdpSsrcRtxSsrcLines(remoteSdp, addSsrcList, removedSsrcList, rosters);
            call.remoteSdp = remoteSdp;
        } else if (customCall != null) {
            localSdp = customCall.localSdp;
            remoteSdp = customCall.remoteSdp;
            remoteSdp = SDPTransform.modifySdpSsrcRtxSsrcLines(remoteSdp, addSsrcList, removedSsrcList, rosters);
            customCall.remoteSdp = remoteSdp;
        }

        Log.i(TAG, "update ssrc remoteSdp:" + remoteSdp);
        HashMap<String, Object> localDescription = new HashMap<>();
        localDescription.put("type", "offer");
        localDescription.put("sdp", localSdp);

        String finalRemoteSdp=remoteSdp;
        // The local description must succeed first; only then is the remote answer set.
        RTCManager.getInstance().peerConnectionSetLocalDescription(localDescription, 0, (args) -> {
            Log.i(TAG, "update ssrc set Local Description: " + (boolean)args[0]);
            if ((boolean)args[0]) {
                HashMap<String, Object> remoteDescription = new HashMap<>();
                remoteDescription.put("type", "answer");
                remoteDescription.put("sdp", finalRemoteSdp);
                RTCManager.getInstance().peerConnectionSetRemoteDescription((HashMap<String, Object>)remoteDescription, 0,(args2)-> {
                    Log.i(TAG, "update ssrc set remote Description: " + (boolean)args2[0]);
                    layoutProcessing = false;
                });
            } else {
                layoutProcessing = false;
            }
        });
    }

    /**
     * Maps layout quality to a send bandwidth: high keeps bandwidthOut, medium and low halve it
     * (1024 gives 512), and any other string gives 300. The sender changes only when the value
     * differs from the last one applied, and a null quality does nothing.
     */
    private void updateBandWidthByLayout(LayoutBean layoutBean) {
        if (layoutBean.getQuality() != null) {
            int bandwidth;
            String quality = layoutBean.getQuality();
            switch (quality) {
                case "high":
                    bandwidth = bandwidthOut;
                    break;
                case "medium":
                    bandwidth = (int) (bandwidthOut * 0.5);
                    break;
                case "low":
                    bandwidth = (int) (bandwidthOut * 0.5);
                    break;
                default:
                    bandwidth = 300;
                    break;

            }
            if (bandwidthUpdate != bandwidth) {
                RTCManager.getInstance().setRtpSenderParameters(0, 1000, bandwidth, prefs.getFpsMax());
                bandwidthUpdate = bandwidth;
            }
        }
    }

    /**
     * Turns call events into mHandler messages so listener work happens on the main thread.
     * onConnected is the exception and runs directly on the caller's thread.
     */
    SELBEMEXCallListener selbemexCallListener = new SELBEMEXCallListener() {
        @Override
        public void onCameraStream(String streamURL) {
            Message msg;
            msg = Message.obtain();
            msg.what = MSG_CAMERA_STREAM;
            msg.obj = streamURL;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onLocalStream(String streamURL,String streamType) {
            Log.i(TAG,"onLocalStream streamURL:" + streamURL);
            Message msg;
            msg = Message.obtain();
            msg.what = MSG_LOCAL_STREAM;
            Bundle bundle = new Bundle();
            bundle.putString("streamType", streamType);
            bundle.putString("streamURL", streamURL);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }

        @Override
        public void onRemoteStream(String streamURL) {
            Log.i(TAG,"onRemoteStream streamURL:" + streamURL);
            Message msg;
            msg = Message.obtain();
            msg.what = MSG_REMOTE_STREAM;
            msg.obj = streamURL;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onAddStream(String streamId, String streamURL) {
            Log.i(TAG,"onAddStream streamId:" + streamId + " streamURL:" + streamURL);
            Message msg;
            msg = Message.obtain();
            msg.what = MSG_UPDATE_STREAM;
            Bundle bundle = new Bundle();
            bundle.putString("streamId", streamId);
            bundle.putString("streamURL", streamURL);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }

        @Override
        public void onRemoveStream(String streamId, String streamURL) {
            // Only logged; views are cleaned up in updateSSRCByLayout when the layout changes.
            Log.i(TAG,"onRemoveStream streamId:" + streamId + " streamURL:" + streamURL);
        }

        @Override
        public void onConnected() {
            // After a reconnect, the last layout is requeued, and since lastSsrcs is empty all its
            // ssrcs are added again. The stored audio, video, remote audio and audio model states
            // and clayout are pushed to the new call before onCallReconnected.
            if (state.equals(State.RECONNECTING)) {
                if (currentLayout != null) {
                    layoutQueue.clear();
                    layoutQueue.add(currentLayout);
                }

                setAudioEnable(audioEnable);
                setVideoEnable(videoEnable, true);
                setRemoteAudioEnable(remoteAudioEnable);
                setAudioModelEnable(audioModelEnable);
                if (call != null) {
                    call.updateClayout(clayout);
                }
                if (customCall != null) {
                    customCall.updateClayout(clayout);
                }
                listener.onCallReconnected();
            } else {
                // On the first connect, stats polling starts at 0 ms and repeats every 2000 ms.
                listener.onCallConnected();
                try {
                    updateMediaStatsTimer.schedule(updateMediaStatsTask, 0, 2000);
                } catch (Exception e) {
                }

                // On TV or pad devices an AEC dump runs for 15*60*1000 = 900000 ms, 15 minutes,
                // unless disconnect stops it earlier.
                if (VCUtil.isTVorPad(context)) {
                    RTCManager.getInstance().startAecDump();
                    mHandler.postDelayed(() -> {
                        RTCManager.getInstance().stopAecDump();
                    }, 15*60*1000);
                }
                listener.onAuthorizationStatus(true);
            }
            // State becomes CONNECTED only after the branch, so the RECONNECTING check above still
            // sees the old state.
            state = State.CONNECTED;
            // P2P calls use layout 1:0 on both calls after every connect, overriding clayout.
            if (isP2P) {
                if (call != null) {
                    call.updateClayout("1:0");
                }
                if (customCall != null) {
                    customCall.updateClayout("1:0");
                }
            }
        }
    };

    /**
     * Receive and send media types share one SELBEMEXCall, and makeCall runs on every call. The other
     * types are created once; repeat calls while an instance exists do nothing.
     */
    public void addCall(CallType type) {

        // For CallType.video a new call also requests local media; the other shared types start
        // without it.
        if (type.equals(CallType.video) || type.equals(CallType.audio) || type.equals(CallType.recvOnly) || type.equals(CallType.recvOnlyVideo) || type.equals(CallType.recvAndSendAudio) || type.equals(CallType.recvAndSendVideo) || type.equals(CallType.recvAndSendAudioBitmap) || type.equals(CallType.recvAndSendBitmap)){
            if (call == null) {
                call = new SELBEMEXCall(this);
                call.setSELBEMEXCallListener(selbemexCallListener);
                if (type.equals(CallType.video)) {
                    call.getMedia(false);
                }
            }
            call.makeCall(type);
        }  else if (type.equals(CallType.custom)) {
            if (customCall == null) {
                customCall = new SELBEMEXCustomCall();
                customCall.setSELBEMEXCallListener(selbemexCallListener);
                customCall.makeCall(this);
            }
        } else if (type.equals(CallType.picture)) {
            if (presentationJPEG == null) {
                presentationJPEG = new VCPresentationJPEG();
                presentationJPEG.makeCall(this);
            }
        } else if (type.equals(CallType.bitmap)) {
            if (presentationBitmap == null) {
                presentationBitmap = new VCPresentationBitmap();
                presentationBitmap.makeCall(this);
            }
        } else if (type.equals(CallType.screen)) {
            if (presentationScreen == null) {
                presentationScreen = new VCPresentationScreen();
                presentationScreen.makeCall(this);
            }
        } else if (type.equals(CallType.camera)) {
            if (presentationCamera == null) {
                presentationCamera = new VCPresentationCamera();
                // Camera, rawH264 and HDMI presentations report their local stream as
                // MSG_LOCAL_STREAM with their own streamType. The handler builds a view only for
                // camera, so these only reach onLocalStream.
                presentationCamera.setCameraListener(streamURL -> {
                    Message msg;
                    msg = Message.obtain();
                    msg.what = MSG_LOCAL_STREAM;
                    Bundle bundle = new Bundle();
                    bundle.putString("streamType", "cameraPresentation");
                    bundle.putString("streamURL", streamURL);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                });
                presentationCamera.makeCall(this);
            }
        } else if (type.equals(CallType.cast)) {
            if (presentationCast == null) {
                presentationCast = new VCPresentationCast();
                presentationCast.makeCall(this);
            }
        } else if (type.equals(CallType.rawH264)) {
            if (presentationRawH264 == null) {
                presentationRawH264 = new VCPresentationRawH264();
                presentationRawH264.setRawH264Listener(streamURL -> {
                    Message msg;
                    msg = Message.obtain();
                    msg.what = MSG_LOCAL_STREAM;
                    Bundle bundle = new Bundle();
                    bundle.putString("streamType", "rawH264");
                    bundle.putString("streamURL", streamURL);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                });
                presentationRawH264.makeCall(this);
            }
        } else if (type.equals(CallType.HDMI_IN)) {
            if (presentationHDMIIN == null) {
                presentationHDMIIN = new VCPresentationHDMIIN();
                presentationHDMIIN.setHDMIINListener(streamURL -> {
                    Message msg;
                    msg = Message.obtain();
                    msg.what = MSG_LOCAL_STREAM;
                    Bundle bundle = new Bundle();
                    bundle.putString("streamType", "HDMI_IN");
                    bundle.putString("streamURL", streamURL);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                });
                presentationHDMIIN.makeCall(this);
            }
        } else if (type.equals(CallType.videoFile)) {
            if (presentationVideo == null) {
                presentationVideo = new VCPresentationVideo();
                presentationVideo.makeCall(this);
            }
        } else if (type.equals(CallType.recvPresentation)) {
            if (presentationReceive == null) {
                presentationReceive = new VCPresentationReceive();
                // Only the remote stream matters for incoming presentation. It is routed as
                // MSG_PRESENTATION_STREAM and labelled with uuidPresentation.
                presentationReceive.setSELBEMEXCallListener(new SELBEMEXCallListener() {
                    @Override
                    public void onRemoteStream(String streamURL) {
                        Log.i(TAG,"receive presentation streamURL:" + streamURL);
                        Message msg;
                        msg = Message.obtain();
                        msg.what = MSG_PRESENTATION_STREAM;
                        Bundle bundle = new Bundle();
                        bundle.putString("streamURL", streamURL);
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onCameraStream(String obj) {

                    }

                    @Override
                    public void onLocalStream(String streamURL,String streamType) {

                    }

                    @Override
                    public void onAddStream(String streamId, String streamURL) {

                    }

                    @Override
                    public void onRemoveStream(String streamId, String streamURL) {

                    }

                    @Override
                    public void onConnected() {

                    }

                });
                presentationReceive.makeCall(this);
            }
        }
    }

    /**
     * Reports the authorization result. When unauthorized, an error and disconnect are posted
     * 1000*60*30 = 1800000 ms, 30 minutes, later. An earlier disconnect removes that pending task
     * along with the other handler callbacks.
     */
    private void checkAuthorize() {
        VCUtil.checkAuthorize(context, new VCUtil.AuthorizeCallBack() {
            @Override
            public void authorized() {
                listener.onAuthorizationStatus(true);
            }

            @Override
            public void unauthorized() {
                listener.onAuthorizationStatus(false);
                mHandler.postDelayed(()->{
                    listener.onError(ErrorCode.unauthorized,"sdk is unauthorized, the 30-minute experience is over.");
                    disconnect();
                },1000*60*30);
            }
        });
    }


}
