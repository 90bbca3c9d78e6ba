/*
 * Drives one SIP account over WebRTCSipCall and reports what happens through a RegisterListener.
 * Each public *Async method queues its private counterpart on a single-thread executor, so init,
 * register, call and close run in the order they were requested and never overlap. initSIP must
 * succeed first: it builds the local SipProfile and the sipCall that every later operation uses.
 * closeSIP releases sipCall so initSIP can run again. Events from the SIP stack arrive through two
 * listener objects and are forwarded with little change. Registration failures, apart from two
 * stack conditions, are retried every five seconds through the Handler.
 */
package com.selbemex.sip;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.zijing.listener.RemoteListener;
import com.zijing.sip.SipProfile;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import xjava.sip.SipException;

public class SIPRegister {
    private final String TAG = "SIPRegister";

    /**
     * Built by initSIP and kept after closeSIP. makeCall and the TCP/TLS name decoding read its
     * protocol.
     */
    private SipProfile localProfile;
    /**
     * Non-null means SIP is initialised. initSIP refuses to run again until closeSIP clears it,
     * and register/deRegister do nothing while it is null.
     */
    private WebRTCSipCall sipCall;
    private String localIp;
    /**
     * Remembers the init-time choice so closeSIP deregisters only when initSIP registered
     * automatically.
     */
    private boolean autoregister;
    private RegisterListener registerListener;

    // Runs commands one after another on a single background thread
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * With no Looper argument, this binds to the Looper of the thread that constructs SIPRegister,
     * so that thread needs one. Retries are posted on that thread and then queued on the executor.
     */
    private Handler mHandler = new Handler();
    /**
     * Receives registration state and remote SDP from the SIP stack, and runs on the stack's
     * thread.
     */
    private RemoteListener remoteListener = new RemoteListener() {
        @Override
        public void setRemoteSdp(String sdp, boolean isAnswer) {
            registerListener.setRemoteSDP(sdp, isAnswer);
        }

        @Override
        public void registed() {
            registerListener.onRegistered();
        }

        @Override
        public void registrationFailed(String reason) {
            Log.d(TAG, "registrationFailed:" + reason);
            // For any other reason the failure is reported and a retry is scheduled. Removing the
            // pending retry first means repeated failures keep only one retry pending, five
            // seconds after the latest failure.
            if ("Stack is stopped".equals(reason) || "IO Error sending request".equals(reason)) {
                // these failures are neither reported nor retried
            } else {
                registerListener.onRegisterFailed(reason);
                mHandler.removeCallbacks(retryRegister);
                mHandler.postDelayed(retryRegister, 5000);
            }
        }

        @Override
        public void unRegisterDown() {
            registerListener.onUnRegistered();
        }
    };

    private Runnable retryRegister = new Runnable() {
        @Override
        public void run() {
            registerAsync();
        }
    };

    /**
     * Per-call events from WebRTCSipCall. Calling, ringing-back, ready and held events are
     * ignored. The rest map onto RegisterListener, and the SDP callbacks return the listener's
     * answer to the stack.
     */
    WebRTCSipCall.Listener siplistener = new WebRTCSipCall.Listener() {

        @Override
        public void onCalling(WebRTCSipCall call) {

        }

        @Override
        public void onRingingBack(WebRTCSipCall call) {

        }

        @Override
        public void onRinging(final WebRTCSipCall call, final SipProfile caller, final String offer) {
            Log.i(TAG, "incoming call, caller=" + caller + " offersdp.length()="
                    + offer.length() + " offer=" + offer);

            String callerName = caller.getDisplayName();
            try {
                // for SIP over TCP, the callerName is ISO-8859-1 code.
                if ("TCP".equals(localProfile.getProtocol()) || "TLS".equals(localProfile.getProtocol())) {
                    // Re-reads the name's bytes as UTF-8. If decoding throws, the original display
                    // name is kept and the call is still reported.
                    callerName = new String(callerName.getBytes("ISO-8859-1"), "UTF-8");
                }
            } catch (Exception e) {
            }
            // The caller address is passed as user@domain, built from the caller profile.
            registerListener.onIncomingCall(localProfile.getProtocol(), callerName,
                    caller.getUserName() + "@"
                            + caller.getSipDomain(), offer);
        }

        @Override
        public void onReadyForCall(WebRTCSipCall call) {

        }

        @Override
        public void onCallEnded(final WebRTCSipCall call) {
            Log.i(TAG, "got the bye...");
            registerListener.onCallDisconnect("disconnected by peer!");
        }

        @Override
        public void onCallBusy(WebRTCSipCall call) {
            registerListener.onDecline("remote is busy");
        }

        @Override
        public void onCall4xx(WebRTCSipCall call, int statusCode) {
            registerListener.onDecline("remote is busy");
        }

        @Override
        public String getLocalSDP(WebRTCSipCall call) {
            return registerListener.getLocalSDP();
        }

        @Override
        public void onFur(WebRTCSipCall call, String fur) {
            Log.i(TAG, "got the keyframe(fur) request, label=" + fur);
            // Only the label "3" counts as a full intra request; a null or any other label passes
            // false.
            boolean isFur = null == fur ? false : fur.equals("3");
            registerListener.requestKeyFrame(isFur);
        }

        @Override
        public String onReInvite(WebRTCSipCall call, String offer) {
            Log.i(TAG, "reinvite,remote_offer=" + offer);
            return registerListener.onReInvite(offer);
        }

        @Override
        public void onCallHeld(WebRTCSipCall audioCall) {

        }

        @Override
        public void onError(final WebRTCSipCall call, Throwable throwable) {
            registerListener.onError("sip listener error: " + throwable);
        }
    };

    public SIPRegister(RegisterListener listener) {
        registerListener = listener;
    }

    /**
     * The boolean result of initSIP is not passed back. Callers learn of failure only through
     * onError, or from a log line when a required value is missing.
     */
    public void initSIPAsync(HashMap<String, String> sipaccounts, String protocol, boolean autoregister) {
        executor.execute(() -> initSIP(sipaccounts, protocol, autoregister));
    }

    public void closeSIPAsync() {
        executor.execute(() -> closeSIP());
    }

    public void registerAsync() {
        executor.execute(() -> register());
    }

    public void deRegisterAsync() {
        executor.execute(() -> deRegister());
    }

    public void makeCallAsync(String remoteAddress, String localSDP) {
        executor.execute(() -> makeCall(remoteAddress, localSDP));
    }

    public void answerCallAsync(String localSDP) {
        executor.execute(() -> answerCall(localSDP));
    }

    public void endCallAsync() {
        executor.execute(() -> endCall());
    }

    public void sendFurRequestAsync(String label) {
        executor.execute(() -> sendFurRequest(label));
    }

    public void sendReinviteAsync(String localSDP) {
        executor.execute(() -> sendReinvite(localSDP));
    }

    /**
     * Builds the profile URI from scheme, username and domain. For example, username "1001" with
     * domain "pbx" and protocol "tls" gives "sips:1001@pbx" on port 5061. Username is required. An
     * empty domain falls back to the local IP, and an empty display name falls back to the
     * username. Server and password are applied only when present.
     */
    private boolean initSIP(HashMap<String, String> accountData, String protocol, boolean autoregistration) {
        Log.d(TAG, "initSIP:" + protocol);
        if (sipCall != null) {
            Log.w(TAG,
                    "SIP was already initialized, please close it first!");
            return false;
        }

        String sip_schme = "sip:";
        if (protocol.equalsIgnoreCase("tls")) {
            // for SIPS
            sip_schme = "sips:";
        }

        try {
            // Resolved before the profile so it can stand in for a missing domain and is also
            // handed to WebRTCSipCall.
            localIp = getLocalIp();

            String userName = accountData.get("username");
            if (TextUtils.isEmpty(userName)) {
                Log.w(TAG, "missing username param!");
                return false;
            }

            String sip_server = accountData.get("server");
            String domainName = accountData.get("domain");
            if (TextUtils.isEmpty(domainName)) {
                Log.w(TAG, "missing domain param, will use localip:"
                        + localIp);
                domainName = localIp;
            }
            String displayName = accountData.get("displayname");
            if (TextUtils.isEmpty(displayName)) {
                Log.w(TAG,
                        "missing displayname param, will use username alternatively:"
                                + userName);
                displayName = userName;
            }
            try {
                SipProfile.Builder builder = new SipProfile.Builder(sip_schme + userName
                        + "@" + domainName)
                        .setDisplayName(displayName)
                        .setProtocol(protocol);

                if (sip_server != null) {
                    builder.setOutboundProxy(sip_server);
                    Log.d(TAG, "SipProfile: " + sip_server);
                }

                String password = accountData.get("password");
                if (password != null) {
                    builder.setPassword(password);
                }
                // UDP and TCP use port 5060, anything else 5061
                if (protocol.equalsIgnoreCase("udp")
                        || protocol.equalsIgnoreCase("tcp")) {
                    builder.setPort(5060);
                } else {
                    builder.setPort(5061);
                }
                localProfile = builder.build();
            } catch (Exception e) {
                Log.e(TAG, "Something is wrong with sip profile!", e);
                registerListener.onError("init sip failed:" + e.getMessage());
                return false;
            }

            // Keystore settings come from SIPService's static fields and are passed only for TLS;
            // other protocols get null for both.
            String keystoreFilePath = null;
            String keystorePassword = null;
            if (protocol.equalsIgnoreCase("tls")) {
                keystoreFilePath = SIPService.keystoreFilePath;
                keystorePassword = SIPService.keystorePassword;
            }

            sipCall = new WebRTCSipCall(localProfile, siplistener, localIp, remoteListener,
                    protocol, keystoreFilePath, keystorePassword);
            autoregister = autoregistration;
            // This registers inside the same executor task, so the first REGISTER goes out before
            // any queued command runs.
            if (autoregistration) { // 是否自动注册
                register();
            }
            return true;
        } catch (SipException e) {
            Log.e(TAG, protocol + " init sip failed:" + e.getMessage());
            registerListener.onError("init sip failed" + e.getMessage());
            return false;
        }
    }

    private void closeSIP() {
        try {
            // Deregisters only if initSIP registered on its own; a registration made later through
            // registerAsync is not undone here.
            if (autoregister) {
                deRegister();
            }
            if (sipCall != null) {
                sipCall.close();// 释放SIP通道
                sipCall = null;
            }
            // Drops a pending retry so it cannot queue another register after close. One already
            // queued does nothing, because sipCall is null by then.
            mHandler.removeCallbacks(retryRegister);
        } catch (Exception e) {
        }
    }

    private void register() {
        if (sipCall != null) {
            try {
                Log.d(TAG, "register");
                sipCall.register();
            } catch (SipException e) {
                e.printStackTrace();
            }
        }
    }

    private void deRegister() {
        if (sipCall != null) {
            try {
                Log.d(TAG, "deRegister");
                sipCall.unregister();
            } catch (SipException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callees are plain SIP profiles built from the address, and get TLS only when the local
     * profile reports "TLS". Any failure, including an unparsable address or SIP not being
     * initialised, is reported as a disconnect rather than thrown.
     */
    private void makeCall(String remoteAddress, String localSDP) {
        try {
            Log.d(TAG, localProfile.getProtocol() + " makeCall:" + remoteAddress);
            SipProfile callee;
            if ("TLS".equals(localProfile.getProtocol())) {
                callee = new SipProfile.Builder(remoteAddress).setProtocol("tls").build();
            } else {
                callee = new SipProfile.Builder(remoteAddress).build();
            }
            sipCall.makeCall(callee, localSDP);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "makeCall failed:" + e);
            registerListener.onCallDisconnect("call failed, error address");
        }
    }


    /**
     * Failures here, including sipCall still being null, are turned into a disconnect report.
     */
    private void answerCall(String localSDP) {
        try {
            sipCall.answerCall(localSDP);
        } catch (Exception e) {
            Log.d(TAG, "answerCall failed:" + e);
            registerListener.onCallDisconnect("answer failed, error local sdp");
        }
    }

    /**
     * Failures are only logged and no event is raised, so the listener does not hear that the call
     * ended.
     */
    private void endCall() {
        try {
            sipCall.endCall();
        } catch (Exception e) {
            Log.d(TAG, "endCall failed:" + e);
        }
    }

    private void sendFurRequest(String label) {
        try {
            sipCall.sendFurRequest(label);
        } catch (Exception e) {
            Log.d(TAG, "sendFurRequest failed:" + e);
        }
    }

    private void sendReinvite(String localSDP) {
        try {
            sipCall.sendReinvite(localSDP);
        } catch (Exception e) {
            Log.d(TAG, "sendReinvite failed:" + e);
        }
    }

    /**
     * Connecting a UDP socket sends no packet, but it makes the OS choose the local interface that
     * would route to the target, and that interface's address is returned. If no route exists, the
     * result falls back to the loopback address.
     */
    private String getLocalIp() {
        DatagramSocket s = null;
        try {
            s = new DatagramSocket();
            s.connect(InetAddress.getByName("192.168.1.1"), 80);
            return s.getLocalAddress().getHostAddress();
        } catch (IOException e) {
            Log.w(TAG, "getLocalIp(): " + e);
            return "127.0.0.1";
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

    /**
     * These callbacks run on whichever thread raised them: the SIP stack's or the executor's.
     */
    public interface RegisterListener {
        void onIncomingCall(String protocol, String from, String address, String remoteSDP);

        void onCallDisconnect(String error);

        void setRemoteSDP(String remoteSDP, boolean isVideo);

        void onError(String err);

        void onRegisterFailed(String err);

        void onRegistered();

        void onUnRegistered();

        String getLocalSDP();

        void requestKeyFrame(boolean isVideo);

        String onReInvite(String remoteSDP);

        void onDecline(String error);
    }

}
