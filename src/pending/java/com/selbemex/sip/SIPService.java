/*
 * Runs SIP signalling as an Android service that keeps three SIPRegister instances, one per
 * transport (TCP, UDP, TLS), and sets only the transport matching the stored protocol preference
 * to register. Callers drive it in two ways: through started-service intents, which the static
 * helpers build and onStartCommand dispatches, and through the bound AIDL binder for call control.
 * SIPRegister reports back through registerListener, which broadcasts registration status intents
 * and passes SDP and call events to the callbacks registered on the binder. ACTION_INIT_SIP must
 * be handled first, because init creates the preferences, transports and network listener that the
 * other actions use. Network changes, errors and repeated register failures schedule a full
 * close-and-reinit five seconds later on the handler.
 */
package com.selbemex.sip;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.selbemex.ISIPAidlCallback;
import com.selbemex.ISIPAidlInterface;
import com.selbemex.SELBEMEXPreferences;
import com.selbemex.utils.VCNetworkListener;
import com.selbemex.utils.VCUtil;

import java.io.File;
import java.util.HashMap;

public class SIPService extends Service {

    /**
     * Created in init. Every path that reads preferences assumes ACTION_INIT_SIP has already been
     * handled.
     */
    private SELBEMEXPreferences vcPrefs;
    private final String TAG = "SIPService";
    public static final String ACTION_INIT_SIP = "action_init_sip";
    public static final String ACTION_REGISTER_STATUS = "action_register_status";
    public static final String ACTION_GET_REGISTER_STATUS = "action_get_register_status";
    public static final String ACTION_HANGUP = "action_hangup";
    public static final String ACTION_SET_DISPLAYNAME = "action_set_displayname";
    public static final String ACTION_PROTOCOL = "action_protocol";
    public static final String ACTION_SET_PROTOCOL = "action_set_protocol";
    public static final String ACTION_GET_PROTOCOL = "action_get_protocol";
    public static final String ACTION_SET_SIP_REGISTER_ENABLE = "action_set_sip_register_enable";
    public static final String ACTION_CHECK_SIP_REGISTER = "action_check_sip_register";
    public static final String ACTION_INCOMING_CALL = "action_incoming_call";
    public static final String ACTION_EXIT_CONFERENCE = "action_exit_conference";
    /**
     * Codes sent as the "register_status" extra of ACTION_REGISTER_STATUS broadcasts.
     * registerStatus starts at STATUS_UNREGISTERED.
     */
    public static final int STATUS_REGISTER_SUCCESS = 1;
    public static final int STATUS_REGISTER_FAILED = 2;
    public static final int STATUS_UNREGISTERED = 3;
    public static final int STATUS_REGISTERING = 4;
    public static final String UDP = "UDP";
    public static final String TLS = "TLS";
    public static final String TCP = "TCP";
    /**
     * Public static. keystoreFilePath is filled in onCreate from the app files directory plus
     * keystoreFileName.
     */
    public static String keystorePassword = "1234";
    public static String keystoreFileName = "server.pfx";
    public static String keystoreFilePath;
    /**
     * Maps exact reason strings, from SIPRegister and from netlistener, to user-facing messages.
     * onCallDisconnect and onDecline look reasons up here and fall back to the raw reason, so keys
     * must match character for character, e.g. "network changed".
     */
    public static HashMap<String, String> tipsMap = new HashMap<String, String>() {{
        put("disconnected by peer!", "远端挂断！");
        put("remote is busy", "远端繁忙，呼叫失败！");
        put("call failed: IO Error sending request", "呼叫失败，请求发送失败");
        put("call failed, error address", "呼叫失败，地址无效");
        put("answer failed, error local sdp", "应答失败");
        put("network disconnect", "网络异常，通话断开");
        put("network changed", "网络切换，通话断开");
    }};
    /**
     * Sent as the "displayname" parameter on every init, so a change only takes effect after a
     * reset.
     */
    private String displayName;
    /**
     * Chooses the transport for call control in getSIPRegister. It is loaded from preferences in
     * init, changed by setProtocol, and overwritten by the transport of each incoming call, so it
     * can differ from the stored preference.
     */
    private String protocol;
    /**
     * Whether registration is enabled. It mirrors the stored preference and is read by initSIP to
     * decide autoRegister.
     */
    private boolean isRegister;
    private VCNetworkListener networkListener;
    private SIPRegister sipTcp, sipUdp, sipTls;
    /**
     * Holds the binder clients. Every beginBroadcast/finishBroadcast pair runs under
     * broadcastLock, because RemoteCallbackList allows only one broadcast at a time.
     */
    private RemoteCallbackList<ISIPAidlCallback> remoteCallbackList = new RemoteCallbackList<>();
    private Object broadcastLock = new Object();
    /**
     * Created during field initialisation, so it is bound to the thread that constructs the
     * service, and the delayed reset runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * Credentials last sent in registering parameters. Only getParams(true) sets them, and
     * checkSipRegister compares them with the current preferences to detect a change.
     */
    private String server, domain, username, password;
    private int registerStatus = STATUS_UNREGISTERED;

    private VCNetworkListener.NetworkListener netlistener = new VCNetworkListener.NetworkListener() {
        @Override
        public void onNetworkChange(int type) {
            // Any change of network type ends the current call with "network changed" and
            // schedules a full reset in five seconds instead of resetting at once. Further changes
            // inside that window restart the timer, because delayReset cancels the pending run
            // first.
            registerListener.onCallDisconnect("network changed");
            Log.d(TAG, "network change cause reset sip");
            delayReset();
        }

        @Override
        public void onNetworkDisconnect() {
            // The call is ended in every case, but the status becomes failed only while
            // registration is enabled.
            registerListener.onCallDisconnect("network disconnect");
            if (isRegister) {
                registerStatus = STATUS_REGISTER_FAILED;
                sendBroadcast(new Intent(ACTION_REGISTER_STATUS).putExtra("register_status", registerStatus));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The path is set before the asset is copied. It points at the copy inside the app files
        // directory.
        keystoreFilePath = getFilesDir() + File.separator + keystoreFileName;
        VCUtil.copyAssetsFileToFilesDir(this, keystoreFileName);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder. Binding does not call init.
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents with a null action, or with an action not listed here, are ignored apart from
        // the call to super.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_INIT_SIP:
                    init(intent.getStringExtra("displayName"));
                    break;
                case ACTION_HANGUP:
                    hangup();
                    break;
                case ACTION_SET_DISPLAYNAME:
                    setDisplayName(intent.getStringExtra("displayName"));
                    break;
                case ACTION_SET_PROTOCOL:
                    setProtocol(intent.getStringExtra("protocol"));
                    break;
                case ACTION_CHECK_SIP_REGISTER:
                    checkSipRegister();
                    break;
                case ACTION_SET_SIP_REGISTER_ENABLE:
                    // The enable flag defaults to false when the extra is missing.
                    // checkSipRegister then rebroadcasts the status, or re-registers if the
                    // credentials changed.
                    setSipRegisterEnable(intent.getBooleanExtra("enable", false));
                    checkSipRegister();
                    break;
                case ACTION_GET_PROTOCOL:
                    // GET actions reply with a broadcast rather than a return value, so callers
                    // must listen for ACTION_PROTOCOL or ACTION_REGISTER_STATUS.
                    sendBroadcast(new Intent(ACTION_PROTOCOL).putExtra("protocol", protocol));
                    break;
                case ACTION_GET_REGISTER_STATUS:
                    sendBroadcast(new Intent(ACTION_REGISTER_STATUS).putExtra("register_status", registerStatus));
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // networkListener is null when init never ran. Pending reset callbacks are removed before
        // closing, so a queued reset cannot re-initialise the transports after destruction.
        if (networkListener != null) {
            networkListener.stopListen();
        }
        mHandler.removeCallbacks(delayReset);
        closeSIP();
        super.onDestroy();

    }

    /**
     * Each static helper wraps one started-service intent for the matching action. This one must
     * run before the others.
     */
    public static void init(Context ctx, String displayName) {
        Intent intent = new Intent(ctx, SIPService.class).setAction(SIPService.ACTION_INIT_SIP);
        intent.putExtra("displayName", displayName);
        ctx.startService(intent);
    }

    /**
     * Stopping the service leads to onDestroy, which closes all three transports.
     */
    public static void close(Context ctx) {
        ctx.stopService(new Intent(ctx, SIPService.class));
    }

    public static void hangup(Context ctx) {
        ctx.startService(new Intent(ctx, SIPService.class).setAction(SIPService.ACTION_HANGUP));
    }

    public static void setDisplayName(Context ctx, String displayName) {
        Intent intent = new Intent(ctx, SIPService.class).setAction(SIPService.ACTION_SET_DISPLAYNAME);
        intent.putExtra("displayName", displayName);
        ctx.startService(intent);
    }

    public static void setProtocol(Context ctx, String protocol) {
        Intent intent = new Intent(ctx, SIPService.class).setAction(SIPService.ACTION_SET_PROTOCOL);
        intent.putExtra("protocol", protocol);
        ctx.startService(intent);
    }

    public static void setSIPRegisterEnable(Context ctx, boolean enable) {
        Intent intent = new Intent(ctx, SIPService.class).setAction(SIPService.ACTION_SET_SIP_REGISTER_ENABLE);
        intent.putExtra("enable", enable);
        ctx.startService(intent);
    }

    public static void checkSIPRegister(Context ctx) {
        ctx.startService(new Intent(ctx, SIPService.class).setAction(SIPService.ACTION_CHECK_SIP_REGISTER));
    }

    public static void getRegisterStatus(Context ctx) {
        ctx.startService(new Intent(ctx, SIPService.class).setAction(SIPService.ACTION_GET_REGISTER_STATUS));
    }

    public static void getProtocol(Context ctx) {
        ctx.startService(new Intent(ctx, SIPService.class).setAction(SIPService.ACTION_GET_PROTOCOL));
    }

    private void init(String displayName) {
        // Order matters here: the fields displayName, protocol and isRegister are filled before
        // initSIP, which reads them, and the listener is attached before startListen.
        networkListener = new VCNetworkListener(this);
        vcPrefs = new SELBEMEXPreferences(this);
        sipTcp = new SIPRegister(registerListener);
        sipUdp = new SIPRegister(registerListener);
        sipTls = new SIPRegister(registerListener);
        protocol = vcPrefs.getSipProtocol();
        this.displayName = displayName;
        isRegister = vcPrefs.isSipRegisterEnable();
        networkListener.setmNetworkListener(netlistener);
        networkListener.startListen();
        initSIP();
    }

    /**
     * Closes all three transports, then initialises them again for the stored protocol. It is used
     * by setDisplayName and by the delayed reset.
     */
    private void resetSIP() {
        closeSIP();
        initSIP();
    }

    /**
     * All three transports are always initialised, but only the selected one gets autoRegister =
     * isRegister; the others never register. The selected one is the stored protocol, since an
     * incoming call may switch the protocol field. If it matches none of the constants, nothing is
     * initialised.
     */
    private void initSIP() {
        switch (vcPrefs.getSipProtocol()) {
            case UDP:
                initSIP(sipTcp, TCP, false);
                initSIP(sipUdp, UDP, isRegister);
                initSIP(sipTls, TLS, false);
                break;
            case TLS:
                initSIP(sipTcp, TCP, false);
                initSIP(sipUdp, UDP, false);
                initSIP(sipTls, TLS, isRegister);
                break;
            case TCP:
                initSIP(sipTcp, TCP, isRegister);
                initSIP(sipUdp, UDP, false);
                initSIP(sipTls, TLS, false);
                break;
        }
    }

    /**
     * The null checks in closeSIP(SIPRegister) let onDestroy run even when init never did.
     */
    private void closeSIP() {
        closeSIP(sipTcp);
        closeSIP(sipUdp);
        closeSIP(sipTls);
    }

    /**
     * Without registration the parameters carry only displayname and the placeholder username
     * "user". With registration, the preference values replace username and also refresh the
     * cached credential fields. Example: getParams(false) gives {displayname, username="user"},
     * while getParams(true) adds server, domain and password and sets the real username.
     */
    private HashMap<String, String> getParams(boolean autoRegister) {
        HashMap<String, String> params = new HashMap<>();
        params.put("displayname", displayName);
        params.put("username", "user");
        if (autoRegister) {
            server = vcPrefs.getSipServer();
            domain = vcPrefs.getSipDomain();
            username = vcPrefs.getSipUsername();
            password = vcPrefs.getSipPassword();
            params.put("server", server);
            params.put("domain", domain);
            params.put("username", username);
            params.put("password", password);
        }
        return params;
    }

    /**
     * Builds fresh parameters on each call, so preference edits made since the last init are
     * picked up.
     */
    private void initSIP(SIPRegister sip, String protocol, boolean autoRegister) {
        HashMap params = getParams(autoRegister);
        Log.d(TAG, "initSIP " + protocol + " autoRegister:" + autoRegister);
        sip.initSIPAsync(params, protocol, autoRegister);
    }

    private void closeSIP(SIPRegister sip) {
        if (sip != null) {
            sip.closeSIPAsync();
        }
    }

    /**
     * Asks the same instance to close and then to initialise. Both calls are async, and close is
     * requested first.
     */
    private void resetSIP(SIPRegister sip, String protocol, boolean autoRegister) {
        Log.d(TAG, "closeSIP " + protocol);
        closeSIP(sip);
        initSIP(sip, protocol, autoRegister);
    }

    /**
     * Resets only one transport. A protocol that matches none of the constants leaves everything
     * unchanged.
     */
    private void resetSIP(String protocol, boolean autoRegister) {
        switch (protocol) {
            case UDP:
                resetSIP(sipUdp, UDP, autoRegister);
                break;
            case TLS:
                resetSIP(sipTls, TLS, autoRegister);
                break;
            case TCP:
                resetSIP(sipTcp, TCP, autoRegister);
                break;
        }
    }

    /**
     * Chooses by the protocol field, not by the preference, so after an incoming TLS call, call
     * control goes through sipTls. Returns null when protocol matches none of the constants.
     */
    private SIPRegister getSIPRegister() {
        SIPRegister sip = null;
        switch (protocol) {
            case UDP:
                sip = sipUdp;
                break;
            case TLS:
                sip = sipTls;
                break;
            case TCP:
                sip = sipTcp;
                break;
        }
        return sip;
    }

    private void hangup() {
        getSIPRegister().endCallAsync();
    }

    private void setDisplayName(String displayName) {
        this.displayName = displayName;
        resetSIP();
    }

    private void setProtocol(String protocol) {
        // Dropping any pending delayed reset, and zeroing the failure count, keeps an earlier
        // scheduled reset from overriding this switch. When registration is disabled, only the
        // field and preference change. Example: stored UDP, switch to TLS with registration on:
        // sipUdp is reset without registering, sipTls is reset to register, and then the
        // preference becomes TLS.
        cancelReset();
        // The stored transport is re-initialised without registration before the new one
        // registers. The preference is written only afterwards, because the first resetSIP needs
        // the old value. Setting the same protocol again does nothing.
        if (!protocol.equals(this.protocol)) {
            if (isRegister) {
                resetSIP(vcPrefs.getSipProtocol(), false);
                resetSIP(protocol, true);
            }
            this.protocol = protocol;
            vcPrefs.setSipProtocol(protocol);
        }
    }

    private void setSipRegisterEnable(boolean enable) {
        // Cancels any pending reset so it cannot override the new setting.
        cancelReset();
        // Only the stored protocol's transport is reset. isRegister and the preference are updated
        // after the reset in both branches. A repeated value changes only the stored flag.
        if (enable && !isRegister) {
            resetSIP(vcPrefs.getSipProtocol(), true);
        } else if (!enable && isRegister) {
            resetSIP(vcPrefs.getSipProtocol(), false);
            // On disable, the status is set to unregistered at once rather than waiting for
            // onUnRegistered. On enable, the status is left to onRegistered or onRegisterFailed.
            registerStatus = STATUS_UNREGISTERED;
            sendBroadcast(new Intent(ACTION_REGISTER_STATUS).putExtra("register_status", registerStatus));
        }
        isRegister = enable;
        vcPrefs.setSipRegisterEnable(enable);
    }

    /**
     * With registration enabled, it re-registers only when one credential differs from the values
     * last sent. If all four match, nothing is broadcast. Example: the password in preferences was
     * edited, so REGISTERING is broadcast and the stored transport is reset with autoRegister
     * true, which also refreshes the cached fields through getParams.
     */
    private void checkSipRegister() {
        if (isRegister) {
            if (!server.equals(vcPrefs.getSipServer()) ||
                    !domain.equals(vcPrefs.getSipDomain()) ||
                    !username.equals(vcPrefs.getSipUsername()) ||
                    !password.equals(vcPrefs.getSipPassword())) {
                registerStatus = STATUS_REGISTERING;
                sendBroadcast(new Intent(ACTION_REGISTER_STATUS).putExtra("register_status", registerStatus));
                resetSIP(vcPrefs.getSipProtocol(), true);
            }
        } else {
            registerStatus = STATUS_UNREGISTERED;
            sendBroadcast(new Intent(ACTION_REGISTER_STATUS).putExtra("register_status", registerStatus));
        }
    }

    /**
     * Binder methods arrive on binder threads and pass each request to the transport chosen by the
     * current protocol field.
     */
    ISIPAidlInterface.Stub binder = new ISIPAidlInterface.Stub() {

        @Override
        public void makeCall(String callee, String remoteAnswerSDP) {
            Log.d(TAG, protocol + " makeCall:" + callee);
            SIPRegister sip = getSIPRegister();
            sip.makeCallAsync(callee, remoteAnswerSDP);
        }

        @Override
        public void answerCall(String remoteSDP) {
            Log.d(TAG, protocol + " answerCall");
            SIPRegister sip = getSIPRegister();
            sip.answerCallAsync(remoteSDP);
        }

        @Override
        public void endCall() {
            Log.d(TAG, protocol + " endCall");
            SIPRegister sip = getSIPRegister();
            sip.endCallAsync();
        }

        @Override
        public void sendFurRequest(String callID) {
            SIPRegister sip = getSIPRegister();
            sip.sendFurRequestAsync(callID);
        }

        @Override
        public void sendReinvite(String newLocalSDP) {
            Log.d(TAG, "sendReinvite");
            SIPRegister sip = getSIPRegister();
            sip.sendReinviteAsync(newLocalSDP);
        }

        //////////sip回调////////////////////////////////////////////////////
        @Override
        public void registerCallback(ISIPAidlCallback cb) {
            // Registered clients answer SDP queries and receive call events. RemoteCallbackList
            // drops clients whose process dies.
            Log.d(TAG, "registerCallback");
            remoteCallbackList.register(cb);
        }

        @Override
        public void unregisterCallback(ISIPAidlCallback cb) {
            Log.d(TAG, "unregisterCallback");
            remoteCallbackList.unregister(cb);
        }
    };

    /**
     * One listener is shared by all three transports, so events from any of them update the same
     * registerStatus and reach the same clients.
     */
    private SIPRegister.RegisterListener registerListener = new SIPRegister.RegisterListener() {
        @Override
        public void onRegistered() {
            Log.d(TAG, "onRegistered");
            // A success clears the failure counter and any pending reset.
            cancelReset();
            registerStatus = STATUS_REGISTER_SUCCESS;
            sendBroadcast(new Intent(ACTION_REGISTER_STATUS).putExtra("register_status", registerStatus));
        }

        @Override
        public void onRegisterFailed(String err) {
            Log.d(TAG, "onRegisterFailed:" + err);
            registerStatus = STATUS_REGISTER_FAILED;
            sendBroadcast(new Intent(ACTION_REGISTER_STATUS).putExtra("register_status", registerStatus));
            // Counts failures since the last cancelReset. At the fifth, if no client is attached,
            // the stored transport drops registration, and a full reset five seconds later
            // registers again through initSIP. Because delayReset zeroes the counter, the next
            // cycle needs five more failures. While a client is attached, the count keeps growing,
            // and each later failure checks again.
            registerFailedCount++;
            if (registerFailedCount >= 5) {
                synchronized (broadcastLock) {
                    // Only fall back and schedule a full reset when no client is attached
                    int len = remoteCallbackList.beginBroadcast();
                    if (len == 0) {
                        resetSIP(vcPrefs.getSipProtocol(), false);
                        delayReset();
                    }
                    remoteCallbackList.finishBroadcast();
                }
            }
        }

        @Override
        public void onUnRegistered() {
            Log.d(TAG, "onUnRegistered");
            registerStatus = STATUS_UNREGISTERED;
            sendBroadcast(new Intent(ACTION_REGISTER_STATUS).putExtra("register_status", registerStatus));
        }

        @Override
        public void onIncomingCall(String transport, String displayName, String address, String remoteOfferSDP) {
            Log.d(TAG, "onIncomingCall transport:" + transport + " displayName:" + displayName + " address:" + address);
            // Upper-casing turns, for example, "tls" into "TLS", so the field matches the
            // constants and answerCall uses the transport the call came in on. The preference is
            // not changed, so the next full reset still uses the stored protocol.
            protocol = transport.toUpperCase();
            Intent intent = new Intent(ACTION_INCOMING_CALL);
            // Restricts delivery to this app's own package.
            intent.setPackage(getPackageName());
            intent.putExtra("transport", transport);
            intent.putExtra("displayName", displayName);
            intent.putExtra("address", address);
            intent.putExtra("remoteOfferSDP", remoteOfferSDP);
            sendBroadcast(intent);
        }

        @Override
        public String getLocalSDP() {
            // Asks every client in turn. The last client that answers without a RemoteException
            // wins, and the result is null when no client is registered or all of them fail.
            synchronized (broadcastLock) {
                String localSDP = null;
                ISIPAidlCallback weChatCallback;
                int len = remoteCallbackList.beginBroadcast();
                for (int i = 0; i < len; i++) {
                    try {
                        weChatCallback = remoteCallbackList.getBroadcastItem(i);
                        localSDP = weChatCallback.getLocalSDP();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                remoteCallbackList.finishBroadcast();
                return localSDP;
            }
        }

        @Override
        public String onReInvite(String newLocalSDP) {
            // Same pattern as getLocalSDP: the last successful client reply is returned, or null
            // when none replies.
            synchronized (broadcastLock) {
                String newRemoteSDP = null;
                ISIPAidlCallback weChatCallback;
                int len = remoteCallbackList.beginBroadcast();
                for (int i = 0; i < len; i++) {
                    try {
                        weChatCallback = remoteCallbackList.getBroadcastItem(i);
                        newRemoteSDP = weChatCallback.onReInvite(newLocalSDP);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                remoteCallbackList.finishBroadcast();
                return newRemoteSDP;
            }
        }

        @Override
        public void setRemoteSDP(String remoteSdp, boolean isOffer) {
            // Passes the remote SDP and its offer flag to every client. A client that fails is
            // logged and skipped.
            synchronized (broadcastLock) {
                ISIPAidlCallback weChatCallback;
                int len = remoteCallbackList.beginBroadcast();
                for (int i = 0; i < len; i++) {
                    try {
                        weChatCallback = remoteCallbackList.getBroadcastItem(i);
                        weChatCallback.setRemoteSDP(remoteSdp, isOffer);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                remoteCallbackList.finishBroadcast();
            }
        }

        @Override
        public void requestKeyFrame(boolean wait) {
            synchronized (broadcastLock) {
                ISIPAidlCallback weChatCallback;
                int len = remoteCallbackList.beginBroadcast();
                for (int i = 0; i < len; i++) {
                    try {
                        weChatCallback = remoteCallbackList.getBroadcastItem(i);
                        weChatCallback.requestKeyFrame(wait);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                remoteCallbackList.finishBroadcast();
            }
        }

        @Override
        public void onCallDisconnect(String reason) {
            synchronized (broadcastLock) {
                // Example: "remote is busy" is replaced by its mapped message, and an unmapped
                // reason is sent to clients unchanged.
                String tips = tipsMap.get(reason);
                if (TextUtils.isEmpty(tips)) {
                    tips = reason;
                }
                int len = remoteCallbackList.beginBroadcast();
                Log.d(TAG, "onCallDisconnect remoteCallbackList.len:" + len + " reason:" + reason);
                ISIPAidlCallback weChatCallback;
                for (int i = 0; i < len; i++) {
                    try {
                        weChatCallback = remoteCallbackList.getBroadcastItem(i);
                        weChatCallback.onCallDisconnect(tips);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                remoteCallbackList.finishBroadcast();
                // When no client is attached, ACTION_EXIT_CONFERENCE is broadcast instead, without
                // a target package.
                if (len == 0) {
                    Intent intent = new Intent(ACTION_EXIT_CONFERENCE);
                    sendBroadcast(intent);
                }
            }
        }

        @Override
        public void onDecline(String reason) {
            synchronized (broadcastLock) {
                String tips = tipsMap.get(reason);
                if (TextUtils.isEmpty(tips)) {
                    tips = reason;
                }
                int len = remoteCallbackList.beginBroadcast();
                Log.d(TAG, "onDecline remoteCallbackList.len:" + len + " reason:" + reason);
                ISIPAidlCallback weChatCallback;
                for (int i = 0; i < len; i++) {
                    try {
                        weChatCallback = remoteCallbackList.getBroadcastItem(i);
                        weChatCallback.onDecline(tips);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                remoteCallbackList.finishBroadcast();
            }
        }

        @Override
        public void onError(String reason) {
            Log.d(TAG, "onError:" + reason);
            // Errors whose text contains "Address already in use" are only logged. Any other error
            // ends the call and schedules a full reset.
            if (!reason.contains("Address already in use")) {
                onCallDisconnect(reason);
                delayReset();
            }
        }
    };

    /**
     * Register failures counted since the last cancelReset. It is read and written on the
     * listener's callback thread.
     */
    private int registerFailedCount;

    /**
     * Used by paths that make their own reset decision, so an older scheduled reset or failure
     * streak does not act on top of them.
     */
    private void cancelReset() {
        registerFailedCount = 0;
        mHandler.removeCallbacks(delayReset);
    }

    /**
     * Keeps at most one pending reset. Calling it again pushes the reset back to five seconds from
     * now.
     */
    private void delayReset() {
        cancelReset();
        mHandler.postDelayed(delayReset, 5 * 1000);
    }

    /**
     * Posted and removed by identity, so this one Runnable instance must be used for both
     * postDelayed and removeCallbacks.
     */
    private Runnable delayReset = () -> resetSIP();
}
