/*
 * Logs a user in to one of two server kinds and then keeps the user reachable for pushed events.
 * login posts credentials to the verify_user endpoint, and handleResponse reads the reply. When
 * vcPrefs.isShiTongPlatform() is true, handleResponse starts a long-poll loop on a session id:
 * refreshSessionID polls, and requestSessionID logs in again whenever polling fails. Otherwise it
 * opens a WebSocket to the returned register host, authenticates with a hashed password, and
 * reconnects 10 seconds after each close. The isLogined flag gates login, reconnects and
 * re-requests, and logout clears it before tearing both loops down. hangUp rejects a ringing call
 * using the session id, or the static hosts and pushVia flag those loops saved.
 */
package com.selbemex.registration;

import android.text.TextUtils;
import android.util.Log;

import com.selbemex.SELBEMEXPreferences;
import com.selbemex.utils.AESUtil;
import com.selbemex.utils.OkHttpSSLSocketClient;
import com.selbemex.utils.OkHttpUtil;
import com.selbemex.utils.VCUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class VCRegistration {
    private final static String TAG = "VCRegister";

    private static String LOGOUT_URL = "%s/api/v3/app/user/logout";
    private static String VERIFY_USER = "%s/api/v3/app/user/login/verify_user.shtml";
    private static String REJECT_LISTEN_URL = "%s/api/v3/app/registrations/reject_listen";
    private static String SERVICES_END_SESSION = "https://%s/api/services/%s/end_session?token=%s";

    private static String REFRESH_SESSIONID = "%s/rest/v1/app1/manager/sessions/%s/data/";
    /**
     * This is the path of REFRESH_SESSIONID without scheme or host; refreshSessionID fills in the
     * session id and hashes the result into the md5token header.
     */
    private static String TEMP_URL = "/rest/v1/app1/manager/sessions/%s/data/";

    private VCRegistraionListener listener;
    private SELBEMEXPreferences vcPrefs;
    private String account;
    private String password;
    private String accessToken;
    private String certMode;
    private String platType;

    /**
     * Set from the verify_user results on the polling path; it is sent as a header by hangUp and
     * stopRefreshSessionID, and it is placed in the polling URL.
     */
    private String sessionId;
    /**
     * Checked after each successful poll, so clearing it in stopRefreshSessionID ends the loop
     * once the request in flight returns.
     */
    private boolean isRefresh;

    /**
     * Volatile because it is written on the caller's thread and in HTTP callbacks, and read in
     * those callbacks and on the timer thread.
     */
    private volatile boolean isLogined;

    /**
     * These are static, so every instance shares them: isVia picks the register host for the
     * WebSocket, and pushVia, reset by each pushed message, picks hangUp's host and body.
     */
    private static boolean isVia;
    private static boolean pushVia;

    private static String mcuHost;
    private static String mcuHostVia;
    private static String registerHost;
    private static String registerHostVia;

    /**
     * Non-null while a socket exists; createWebSocket builds a client only when this is null, so
     * disconnectWebSocket must null it before a reconnect can make a new one.
     */
    private WebSocketClient mWebSocketClient;

    /**
     * A single timer thread runs the delayed reconnects; connectWebSocketTask holds the latest
     * scheduled task so that disconnectWebSocket can cancel it.
     */
    private Timer timer = new Timer();
    private TimerTask connectWebSocketTask;

    private String nickname;

    public VCRegistration(SELBEMEXPreferences vcPrefs, VCRegistraionListener listener) {
        this.vcPrefs = vcPrefs;
        this.listener = listener;
        isLogined = false;
    }

    /**
     * 登录
     */
    public void login(String platType, String account, String password, String accessToken, String certMode) {
        Log.i(TAG, "login userAccout:" + account);

        // A repeat call after success only repeats the success callback; it neither resends nor
        // replaces the stored credentials.
        if (isLogined) {
            listener.onLoginSuccess();
            return;
        }

        // An empty account returns without any listener callback.
        if(TextUtils.isEmpty(account)) {
            return;
        }
        this.account = account;
        this.password = password;
        this.accessToken = accessToken;
        this.certMode = certMode;
        this.platType = platType;

        String url;
        // The first server kind takes its scheme from isUseSecure and its host from getApiServer;
        // the other kind always uses https with getNewApiServer.
        if (vcPrefs.isShiTongPlatform()) {
            url = String.format(vcPrefs.isUseSecure() ? "https://" + VERIFY_USER : "http://" + VERIFY_USER, vcPrefs.getApiServer());
        } else {
            url = String.format("https://" + VERIFY_USER, vcPrefs.getNewApiServer());
        }

        JSONObject params = new JSONObject();
        try {
            params.put("account", this.account);
            // The password is AES-encrypted and prefixed with "j:" only on the first server kind
            // with isUseAES set; if encryption throws, "pwd" is left out of the body.
            if (!vcPrefs.isShiTongPlatform() || !vcPrefs.isUseAES()) {
                params.put("pwd", this.password);
            } else {
                try {
                    params.put("pwd", "j:" + AESUtil.encrypt("<AES_KEY>", this.password));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (vcPrefs.isShiTongPlatform()) {
                if (!TextUtils.isEmpty(accessToken)) {
                    params.put("access_token", accessToken);
                }
                if (!TextUtils.isEmpty(certMode)) {
                    params.put("certmode", certMode);
                }
            }
            if (vcPrefs.getApiServer().contains("]")) {//ipv6
                if (vcPrefs.getApiServer().split("]").length == 1) {//ipv6，不包含端口
                    params.put("host", vcPrefs.getApiServer());
                } else {//带端口
                    params.put("host", vcPrefs.getApiServer().split("]")[0] + "]");
                }
            } else {
                if (vcPrefs.getApiServer().contains(":")) {//带端口的域名或者ipv4
                    params.put("host", vcPrefs.getApiServer().split(":")[0]);
                } else {//不带端口的域名或者ipv4
                    params.put("host", vcPrefs.getApiServer());
                }
            }
            params.put("login_url", url);
            params.put("plat_type", platType);
            // Only this first login sends this field; the re-login body built in requestSessionID
            // leaves it out.
            params.put("del_jpush_token", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Accept-Charset", "utf-8");
        Log.i(TAG, "login -> url:" + url);
        OkHttpUtil.doPost(url, params.toString(), headerMap, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onLoginFailed(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();
                Log.i(TAG, "login -> response:" + responseString);
                // A non-200 status reports the status code followed by the body; a 200 body still
                // has its own JSON code checked by handleResponse.
                if (response.code() == 200) {
                    handleResponse(responseString);
                } else {
                    listener.onLoginFailed(response.code() + responseString);
                }
            }
        });
    }

    /**
     * Completes a login from a verify_user reply body. Once logged in, it ignores further replies.
     * Order matters: onUserInfo runs first, then the flag is set, then onLoginSuccess fires, and
     * only then does the polling or socket start. A non-200 code, or a body that is not JSON,
     * reports failure with the results text or the parse message.
     */
    public void handleResponse(String response) {
        if (isLogined) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.optInt("code", 0);
            String results = jsonObject.optString("results");
            if (code == 200) {
                listener.onUserInfo(results);
                // This must be set before polling or the socket starts, because requestSessionID
                // and reconnectWebSocket do nothing while it is false.
                isLogined = true;
                listener.onLoginSuccess();
                if (vcPrefs.isShiTongPlatform()) {
                    JSONObject resObject = new JSONObject(results);
                    sessionId = resObject.optString("session_id");
                    listener.onSessionID(sessionId);
                    startRefreshSessionID();
                } else {
                    JSONObject resObject = new JSONObject(results);
                    nickname = resObject.optString("trueName");
                    // A userName returned by the server replaces the typed account, and getAuth
                    // and hangUp then use it.
                    if(resObject.has("userName")) {
                        account = resObject.optString("userName");
                    }
                    isVia = "viazijing".equals(resObject.optString("platform"));
                    mcuHost = resObject.optString("mcuHost");
                    mcuHostVia = resObject.optString("mcuHostVia");
                    registerHost = resObject.optString("reqisterHost");
                    registerHostVia = resObject.optString("reqisterHostVia");
                    createWebSocket();
                }
            } else {
                listener.onLoginFailed(results);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onLoginFailed(e.getMessage());
        }
    }

    //登出
    public void logout() {
        // Clearing the flag first stops a socket close or poll failure fired by the teardown from
        // scheduling new reconnects or re-logins.
        isLogined = false;
        stopRefreshSessionID();
        disconnectWebSocket();
    }

    /**
     * 挂断
     */
    public void hangUp(String callSource, String token, int reason) {
        //reason:挂断原因，1-表示本方因忙挂断
        if (vcPrefs.isShiTongPlatform()) {
            // On the first server kind, this posts reject_listen with the session id header and
            // the numeric reason as given; the result is only logged.
            Map<String, String> headerMap  = new HashMap<>();
            headerMap.put("sessionId",sessionId);
            String url = String.format(vcPrefs.isUseSecure() ? "https://" + REJECT_LISTEN_URL : "http://" + REJECT_LISTEN_URL , vcPrefs.getApiServer());
            JSONObject params = new JSONObject();
            try {
                params.put("cmdid", "reject_listen");
                params.put("reason", reason);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "hangup -> url:" + url + " params:" + params.toString());
            OkHttpUtil.doPost(url, params.toString(), headerMap, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i(TAG, "hangup -> onFailure:" + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.i(TAG, "hangup -> onResponse:" + response.body().string());
                }
            });
        } else {
            String encodedSource = null;
            try {
                // The call source is URL-encoded for the path, while the token is inserted
                // unencoded into the query; UTF-8 is a charset every Java platform must support.
                encodedSource = URLEncoder.encode(callSource, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String url = String.format(SERVICES_END_SESSION, pushVia ? mcuHostVia : mcuHost, encodedSource, token);
            JSONObject params = new JSONObject();
            try {
                // The host and body follow the most recent pushed message: that message's format
                // gets the full reject_call body, and the other format maps reason 1 to "busy" and
                // any other value to "refuse".
                if (pushVia) {
                    params.put("action", "reject_call");
                    params.put("token", token);
                    params.put("account", account);
                    params.put("nickname", nickname);
                    params.put("reason", reason);
                } else {
                    if (reason == 1) {
                        params.put("reason", "busy");
                    } else {
                        params.put("reason", "refuse");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "hangup -> url:" + url + " params:" + params.toString());
            OkHttpUtil.doPost(url, params.toString(), null, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i(TAG, "hangup -> onFailure:" + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.i(TAG, "hangup -> onResponse:" + response.body().string());
                }
            });
        }
    }

    private void createWebSocket() {
        // The URI uses wss and the register host that the login reply chose through isVia.
        String uriStr = "wss://" + (isVia?registerHostVia:registerHost);

        Log.i(TAG, "createWebSocket:" + uriStr);

        URI uri = null;

        try {
            uri = new URI(uriStr);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // Only builds a client when none exists; a live client is left untouched. Any exception
        // while building or connecting is only logged, and nothing here schedules a retry.
        if (mWebSocketClient == null) {
            try {
                mWebSocketClient = new WebSocketClient(uri) {
                    @Override
                    public void onOpen(ServerHandshake handshakedata) {
                        // Authentication is sent first on every open; the server's reply arrives
                        // in onMessage as the authentication event.
                        Log.i(TAG, "WebSocket onOpen: ");
                        //认证
                            sendAuth();
                    }

                    @Override
                    public void onMessage(String message) {
                        Log.i(TAG, "WebSocket onMessage: " + message);
                        try {
                            JSONObject jsonObject = new JSONObject(message);
                            // An authentication event becomes the online status (code 200 means
                            // online). Any other message sets pushVia and is forwarded to the
                            // listener.
                            if (jsonObject.has("_eventName") && "authentication".equals(jsonObject.optString("_eventName"))) {
                                listener.onlineStatus(jsonObject.optInt("code") == 200);
                            } else {
                                // The test is on the raw text, so text that mentions "platform"
                                // without having that key gets an empty optString and sets pushVia
                                // to true. Text without the word sets it to false.
                                if(message.contains("platform")) {
                                    pushVia = !"zjcloud".equals(jsonObject.optString("platform"));
                                } else {
                                    pushVia = false;
                                }
                                listener.onMessage(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Text that is not JSON is still forwarded, and pushVia keeps its
                            // previous value.
                            listener.onMessage(message);
                        }
                    }

                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        Log.i(TAG, "WebSocket onClose: code:" + code + " reason:" + reason + " remote:" + remote);
                        // Close and error both report offline and then reconnect; when both fire,
                        // the synchronized reconnect leaves only the last scheduled task.
                        listener.onlineStatus(false);
                        reconnectWebSocket();
                    }

                    @Override
                    public void onError(Exception ex) {
                        Log.i(TAG, "WebSocket onError: " + ex);
                        listener.onlineStatus(false);
                        reconnectWebSocket();
                    }
                };

                mWebSocketClient.setSocketFactory(OkHttpSSLSocketClient.getSSLSocketFactory());
                // The Java-WebSocket library takes this timeout in seconds and uses it for its
                // ping checks; connect() returns at once and opens the socket on the library's own
                // thread.
                mWebSocketClient.setConnectionLostTimeout(60);
                mWebSocketClient.connect();
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "WebSocket connect exception:" + e.getMessage());
            }
        }
    }

    private void sendAuth() {
        String message = getAuth();
        mWebSocketClient.send(message);
        Log.i(TAG, "sendAuth:" + message);
    }

    /**
     * Builds the auth message. The password is sent as the lowercase MD5 of password + "__" + the
     * timestamp in milliseconds, and the timestamp itself goes in "hash" so the server can rebuild
     * the digest. For example, password "abc" at time 1000 hashes "abc__1000".
     */
    private String getAuth() {
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String pwdMD5 = VCUtil.MD5(password + "__" + timeStamp).toLowerCase();

        JSONObject params = new JSONObject();
        try {
            params.put("action", "auth");
            params.put("device_type", "ps");
            params.put("hash", timeStamp);
            params.put("password", pwdMD5);
            params.put("username", account);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    /**
     * Does nothing after logout. Otherwise it closes the current socket, cancels any pending task,
     * and schedules createWebSocket to run 10 000 ms later. A cancelled TimerTask cannot be
     * scheduled again, so a new one is made each time.
     */
    private synchronized void reconnectWebSocket() {
        if (isLogined) {
            disconnectWebSocket();

            connectWebSocketTask = new TimerTask() {
                @Override
                public void run() {
                    createWebSocket();
                }
            };

            timer.schedule(connectWebSocketTask, 10 * 1000);
        }
    }

    private void disconnectWebSocket() {
        if (mWebSocketClient != null) {
            // Nulling the field lets the next createWebSocket build a fresh client; cancelling the
            // task stops any pending delayed reconnect.
            mWebSocketClient.close();
            mWebSocketClient = null;
        }

        if (connectWebSocketTask != null) {
            connectWebSocketTask.cancel();
        }
    }

    /**
     * Reports online at once, before any poll has answered, then starts the loop.
     */
    public void startRefreshSessionID() {
        listener.onlineStatus(true);
        isRefresh = true;
        refreshSessionID();
    }

    public void stopRefreshSessionID() {
        // logout calls this on both paths, so offline is reported either way. The logout GET is
        // sent only if a session id was ever set, and sessionId is not cleared here.
        listener.onlineStatus(false);
        isRefresh = false;
        if (sessionId != null) {
            String url = String.format(vcPrefs.isUseSecure() ? "https://" + LOGOUT_URL : "http://" + LOGOUT_URL, vcPrefs.getApiServer());
            Map<String, String> headerMap = new HashMap<>();
            headerMap.put("sessionId", sessionId);
            Log.i(TAG, "logout -> url:" + url);
            OkHttpUtil.doGet(url, headerMap, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i(TAG, "logout -> onFailure:" + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.i(TAG, "logout -> onResponse:" + response.body().string());
                }
            });
        }
    }

    /**
     * Re-login used when polling fails. Each attempt first sleeps 10 s on the calling thread, so
     * retries are spaced about 10 s apart. It retries without limit on network failure, non-200
     * status, a code other than 200, or bad JSON, and stops only when isLogined is false. On
     * success it stores the new session id, reports it, and resumes polling.
     */
    private void requestSessionID() {
        if (!isLogined) {
            return;
        }

        try {
            Thread.sleep(10 * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Always builds the first server kind's URL from getApiServer, because the polling that
        // leads here starts only on that path.
        String url = String.format(vcPrefs.isUseSecure() ? "https://" + VERIFY_USER : "http://" + VERIFY_USER, vcPrefs.getApiServer());

        JSONObject params = new JSONObject();
        try {
            params.put("account", account);
            // Encrypts whenever isUseAES is set; unlike login, it skips the platform test, because
            // on this path both tests give the same result.
            if (!vcPrefs.isUseAES()) {
                params.put("pwd", password);
            } else {
                try {
                    params.put("pwd", "j:" + AESUtil.encrypt("<AES_KEY>", password));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!TextUtils.isEmpty(accessToken)) {
                params.put("access_token", accessToken);
            }
            if (!TextUtils.isEmpty(certMode)) {
                params.put("certmode", certMode);
            }
            if (vcPrefs.getApiServer().contains("]")) {//ipv6
                if (vcPrefs.getApiServer().split("]").length == 1) {//ipv6，不包含端口
                    params.put("host", vcPrefs.getApiServer());
                } else {//带端口
                    params.put("host", vcPrefs.getApiServer().split("]")[0] + "]");
                }
            } else {
                if (vcPrefs.getApiServer().contains(":")) {//带端口的域名或者ipv4
                    params.put("host", vcPrefs.getApiServer().split(":")[0]);
                } else {//不带端口的域名或者ipv4
                    params.put("host", vcPrefs.getApiServer());
                }
            }
            params.put("login_url", url);
            params.put("plat_type", platType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Accept-Charset", "utf-8");
        Log.i(TAG, "requestSessionID -> url:" + url);
        OkHttpUtil.doPost(url, params.toString(), headerMap, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                requestSessionID();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();
                Log.i(TAG, "requestSessionID -> response:" + responseString);
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        int code = jsonObject.optInt("code", 0);
                        String results = jsonObject.optString("results");
                        if (code == 200) {
                            JSONObject resObject = new JSONObject(results);
                            sessionId = resObject.optString("session_id");
                            listener.onlineStatus(true);
                            listener.onSessionID(sessionId);
                            refreshSessionID();
                        } else {
                            requestSessionID();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        requestSessionID();
                    }
                } else {
                    requestSessionID();
                }
            }
        });
    }

    /**
     * Posts one get_changes request with block_secs 10, signed in headers. md5token is the
     * lowercase MD5 of "devid,fixed field,timestamp,path", where path is TEMP_URL with the session
     * id (for id "s1", "/rest/v1/app1/manager/sessions/s1/data/"). A fresh millisecond timestamp
     * goes into each request.
     */
    private void refreshSessionID() {
        String url = String.format(vcPrefs.isUseSecure() ? "https://" + REFRESH_SESSIONID : "http://" + REFRESH_SESSIONID, vcPrefs.getApiServer(), sessionId);
        String tempUrl = String.format(TEMP_URL, sessionId);
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String devid = "<DEVICE_ID>";
        String md5Src = devid + ",<DEVICE_SECRET>," + timeStamp + "," + tempUrl;
        String md5str = VCUtil.MD5(md5Src).toLowerCase();

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("devid", devid);
        headerMap.put("randdtm", timeStamp);
        headerMap.put("md5token", md5str);
        JSONObject params = new JSONObject();
        try {
            params.put("cmdid", "get_changes");
            params.put("block_secs", 10);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "refreshSessionID -> url:" + url + " params:" + params.toString());
        OkHttpUtil.doPost(url, params.toString(), headerMap, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure reports offline and hands over to requestSessionID, which gets
                // a new session id before polling resumes.
                listener.onlineStatus(false);
                requestSessionID();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();
                Log.i(TAG, "refreshSessionID: isRefresh:" + isRefresh + " response.code()" + response.code() + " onResponse.body().string():" + responseString);
                if (response.code() == 200) {
                    listener.onlineStatus(true);
                    // Empty bodies and "{}" are not forwarded, but they still count as online.
                    if (!TextUtils.isEmpty(responseString) && !"{}".equals(responseString)) {
                        listener.onMessage(responseString);
                    }
                    // The next poll is sent at once with no delay of its own, so the server's
                    // reply time sets the pace.
                    if (isRefresh) {
                        refreshSessionID();
                    }
                } else {
                    listener.onlineStatus(false);
                    requestSessionID();
                }
            }
        });
    }
}
