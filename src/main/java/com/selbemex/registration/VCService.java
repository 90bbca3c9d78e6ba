/*
 * A background service that owns a VCRegistration session and turns its callbacks into broadcasts
 * for this app. Start intents carry a CMD extra: login, hangup, logout or handle_verify_user. An
 * intent with no command, or a null intent after a system restart, logs in again with the
 * credentials kept in SELBEMEXPreferences. Server messages are parsed in one of two JSON layouts,
 * chosen by the stored platform. Broadcasts all use action VC_ACTION, with the event kind in MSG
 * and any payload in DATA_BROADCAST. The last parsed incoming call is kept in a field so a later
 * hangup command can name its conference alias and token.
 */
package com.selbemex.registration;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.selbemex.SELBEMEXPreferences;
import com.selbemex.entities.IncomingCall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VCService extends Service {
    private static final String TAG = "VCService";


    /**
     * Created in onCreate, after the preferences, so the listener callbacks it raises can already
     * read the stored platform.
     */
    private VCRegistration vcRegistration;
    private SELBEMEXPreferences selbemexPreferences;

    /**
     * Set each time an incoming-call message is parsed, and left unchanged by cancellation
     * messages. It becomes null when the call JSON fails to parse. CMD_HANGUP reads it to find the
     * call to end.
     */
    private IncomingCall incomingCall;

    @Override
    public void onCreate() {
        super.onCreate();
        // NotificationChannel exists only from API 26. Below that the channel is not created and
        // startForeground is never called, so the service does not run in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        selbemexPreferences = new SELBEMEXPreferences(this);
        vcRegistration = new VCRegistration(selbemexPreferences, listener);
    }

    /**
     * Registers a low-importance channel, then builds a notification on it and promotes the
     * service to the foreground with that notification. The channel must be created before the
     * notification that names its id is shown.
     */
    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = "my_channel_01";
        CharSequence channelName = "channel_name";
        String channelDescription = "channel_description";
        int channelImportance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(channelId, channelName, channelImportance);
        channel.setDescription(channelDescription);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L});
        notificationManager.createNotificationChannel(channel);

        Notification notification = new Notification.Builder(this)
                .setContentTitle("New Message")
                .setContentText("You've received new messages.")
                .setChannelId(channelId)
                .build();

        // Notification id 1 is the one the system shows for the whole time the service stays in
        // the foreground.
        startForeground(1, notification);
    }

    /**
     * The constants below set the intent contract. CMD and the DATA_* keys are read from start
     * intents. MSG, DATA_BROADCAST and PACKAGE_NAME are written on outgoing broadcasts, and MSG_*
     * values tell receivers which event arrived.
     */
    public static final String VC_ACTION = "VCService.intent.action";
    public static final String PACKAGE_NAME = "package_name";
    public static final String CMD = "cmd";
    public static final String MSG_CMD = "msg_cmd";
    public static final String MSG = "msg";
    public static final String DATA_BROADCAST = "data_broadcast";

    // from cmd start
    public static final String DATA_ACCOUNT = "data_account";
    public static final String DATA_PASSWORD = "data_password";
    public static final String DATA_PLAT_TYPE = "data_plat_type";
    public static final String DATA_ACCESS_TOKEN = "data_access_token";
    public static final String DATA_CERTMODE = "data_certmode";
    public static final String DATA_HANGUP_REASON = "data_hangup_reason";

    // cmd start
    public static final String CMD_LOGIN = "login";
    public static final String CMD_LOGOUT = "logout";
    public static final String CMD_HANGUP = "hangup";
    public static final String CMD_HANDLE_VERIFY_USER = "handle_verify_user";


    // msg start
    public static final String MSG_LOGIN_SUCCESS = "login_success";
    public static final String MSG_LOGIN_FAILED = "login_failed";
    public static final String MSG_USER_INFO = "user_info";
    public static final String MSG_SESSION_ID = "session_id";
    public static final String MSG_INCOMING = "incoming";
    public static final String MSG_INCOMING_CANCELLED = "incoming_cancelled";
    public static final String MSG_ONLINE_STATUS = "online_status";
    public static final String MSG_LOGOUT = "logout";


    // DATA
    public static final String DATA_VERIFY_USER_JSON = "verify_user_json";


    /**
     * Receives every VCRegistration event. It is assigned during field initialisation, so it
     * already exists when onCreate passes it to VCRegistration. Each callback logs the event and
     * broadcasts it; onMessage parses the message first.
     */
    VCRegistraionListener listener = new VCRegistraionListener() {
        @Override
        public void onLoginSuccess() {
            Log.i(TAG, "onLoginSuccess");
            Intent intent = new Intent(VC_ACTION);
            intent.putExtra(MSG, MSG_LOGIN_SUCCESS);
            sendMyBroadcast(intent);
        }

        @Override
        public void onLoginFailed(String err) {
            Log.i(TAG, "onLoginFailed:" + err);
            Intent intent = new Intent(VC_ACTION);
            intent.putExtra(MSG, MSG_LOGIN_FAILED);
            intent.putExtra(DATA_BROADCAST, err);
            sendMyBroadcast(intent);

        }

        @Override
        public void onUserInfo(String json) {
            Log.i(TAG, "onUserInfo:" + json);
            Intent intent = new Intent(VC_ACTION);
            intent.putExtra(MSG, MSG_USER_INFO);
            intent.putExtra(DATA_BROADCAST, json);
            sendMyBroadcast(intent);

        }

        @Override
        public void onSessionID(String sessionID) {
            Log.i(TAG, "onSessionID:" + sessionID);

            Intent intent = new Intent(VC_ACTION);
            intent.putExtra(MSG, MSG_SESSION_ID);
            intent.putExtra(DATA_BROADCAST, sessionID);
            sendMyBroadcast(intent);

        }

        @Override
        public void onMessage(String message) {
            Log.i(TAG, "onMessage:" + message);

            // The platform flag saved in preferences picks the parser: the cmdid-based format, or
            // the event-based format for everything else.
            if (selbemexPreferences.isShiTongPlatform()) {
                parseCMDJson(message);
            } else {
                parseMSGJson(message);
            }
        }

        @Override
        public void onlineStatus(boolean status) {
            Log.i(TAG, "onlineStatus:" + status);

            Intent intent = new Intent(VC_ACTION);
            intent.putExtra(MSG, MSG_ONLINE_STATUS);
            intent.putExtra(DATA_BROADCAST, status);
            sendMyBroadcast(intent);

        }


    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand:" + intent);
        String cmd;
        if (intent != null) {
            cmd = intent.getStringExtra(CMD);
            Log.i(TAG, "onStartCommand cmd:" + cmd);
            if (cmd != null) {
                switch (cmd) {
                    case CMD_LOGIN:
                        String vc_account = intent.getStringExtra(DATA_ACCOUNT);
                        String vc_password = intent.getStringExtra(DATA_PASSWORD);
                        String vc_platType = intent.getStringExtra(DATA_PLAT_TYPE);
                        String vc_accessToken = intent.getStringExtra(DATA_ACCESS_TOKEN);
                        String vc_certmode = intent.getStringExtra(DATA_CERTMODE);

                        // The credentials are saved before logging in so a later cmd-less or
                        // restarted start can replay the same login from preferences.
                        selbemexPreferences.setAccount(vc_account);
                        selbemexPreferences.setPassword(vc_password);
                        selbemexPreferences.setAccessToken(vc_accessToken);
                        selbemexPreferences.setCertMode(vc_certmode);
                        selbemexPreferences.setPlatType(vc_platType);

                        vcRegistration.login(vc_platType, vc_account, vc_password, vc_accessToken, vc_certmode);
                        break;
                    case CMD_HANGUP:
                        // The reason defaults to 2 when the extra is absent. Hangup only works
                        // after an incoming call has been parsed; otherwise it just logs a
                        // warning.
                        int reason = intent.getIntExtra(DATA_HANGUP_REASON, 2);
                        if (incomingCall != null) {
                            vcRegistration.hangUp(incomingCall.getConferenceAlias(), incomingCall.getToken(), reason);
                        } else {
                            Log.w(TAG, "hangup without incoming call");
                        }
                        break;
                    case CMD_LOGOUT:
                        vcRegistration.logout();
                        break;
                    case CMD_HANDLE_VERIFY_USER:
                        String verify_user_json = intent.getStringExtra(DATA_VERIFY_USER_JSON);
                        vcRegistration.handleResponse(verify_user_json);
                        break;

                }

            } else {
                // A start intent without a CMD extra is treated as a request to log in again with
                // the saved credentials.
                vcRegistration.login(selbemexPreferences.getPlatType(), selbemexPreferences.getAccount(), selbemexPreferences.getPassword(), selbemexPreferences.getAccessToken(), selbemexPreferences.getCertMode());
            }
        } else {
            // A null intent is what the system passes when it restarts a sticky service, so the
            // session is restored from the saved credentials.
            vcRegistration.login(selbemexPreferences.getPlatType(), selbemexPreferences.getAccount(), selbemexPreferences.getPassword(), selbemexPreferences.getAccessToken(), selbemexPreferences.getCertMode());
        }

        // Service's default return value lets the system restart the service after it is killed,
        // which is the case the null-intent branch above handles.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    /**
     * Every broadcast is limited to this app's own package through setPackage, and it also carries
     * the package name as an extra for receivers that check it.
     */
    private void sendMyBroadcast(Intent intent) {
        intent.putExtra(PACKAGE_NAME, getPackageName());
        intent.setPackage(getPackageName());
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            intent.addFlags(0x01000000);
        }
        sendBroadcast(intent);

    }

    /**
     * Handles the event-based layout. Messages with _command "event" carry the call JSON as a
     * string in "data". Otherwise a top-level "event" field is read and the whole message is the
     * call JSON. Unknown or missing event names match no case, because optString returns an empty
     * string. Malformed JSON is only logged.
     */
    private void parseMSGJson(String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);
            if (jsonObject.has("_command") && jsonObject.optString("_command").equals("event")) {
                String eventName = jsonObject.optString("_eventName");
                switch (eventName) {
                    case MSG_INCOMING:
                        String data = jsonObject.optString("data");
                        // The stored call is replaced before broadcasting, so a hangup that
                        // arrives after this broadcast ends this call.
                        incomingCall = parseIncomingMsg(data);
                        Intent intent = new Intent(VC_ACTION);
                        intent.putExtra(MSG, MSG_INCOMING);
                        intent.putExtra(DATA_BROADCAST, incomingCall);
                        sendMyBroadcast(intent);
                        break;
                    case MSG_INCOMING_CANCELLED:
                        Intent cancelIntent = new Intent(VC_ACTION);
                        cancelIntent.putExtra(MSG, MSG_INCOMING_CANCELLED);
                        sendMyBroadcast(cancelIntent);
                }


            } else {
                String event = jsonObject.optString("event");
                switch (event) {
                    case "cancel_pushcall":
                        Intent cancelIntent = new Intent(VC_ACTION);
                        cancelIntent.putExtra(MSG, MSG_INCOMING_CANCELLED);
                        sendMyBroadcast(cancelIntent);
                        break;
                    case "create_pushcall":
                        incomingCall = parseIncomingMsg(msg);
                        Intent intent = new Intent(VC_ACTION);
                        intent.putExtra(MSG, MSG_INCOMING);
                        intent.putExtra(DATA_BROADCAST, incomingCall);
                        sendMyBroadcast(intent);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the cmdid-based layout, which may be a single object or an array of objects. With an
     * array, each element is handled in order. If the text is neither, nothing is broadcast.
     */
    private void parseCMDJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            handleJsonObj(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                // 如果json是数组格式，json转换为JSONObject就异常了
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    handleJsonObj(jsonObject);
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
    }

    /**
     * Routes on "cmdid". Incoming calls take their details from the "results" string. logout_now
     * ends the session before telling receivers. Anything else is forwarded as raw JSON.
     */
    private void handleJsonObj(JSONObject jsonObject) {
        String cmdid = jsonObject.optString("cmdid");
        switch (cmdid) {
            case "webrtc_terminal_incoming":
                incomingCall = parseIncomingMsg(jsonObject.optString("results"));
                Intent intent = new Intent(VC_ACTION);
                intent.putExtra(MSG, MSG_INCOMING);
                intent.putExtra(DATA_BROADCAST, incomingCall);
                sendMyBroadcast(intent);
                break;

            case "logout_now":
                vcRegistration.logout();
                Intent logout = new Intent(VC_ACTION);
                logout.putExtra(MSG, MSG_LOGOUT);
                sendMyBroadcast(logout);
                break;
            // This also covers objects with no cmdid, because optString yields an empty string;
            // receivers get the object re-serialised under MSG_CMD.
            default:
                Intent msgCMd = new Intent(VC_ACTION);
                msgCMd.putExtra(MSG, MSG_CMD);
                msgCMd.putExtra(DATA_BROADCAST, jsonObject.toString());
                sendMyBroadcast(msgCMd);
                break;
        }
    }


    /**
     * Copies the known string fields into an IncomingCall, with absent keys becoming empty
     * strings, and keeps the raw JSON as the last argument. On malformed JSON it returns null,
     * which callers store and broadcast unchanged.
     */
    private IncomingCall parseIncomingMsg(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String incomingIp = jsonObject.optString("conference_alias");
            String inComingName = jsonObject.optString("remote_alias");
            String inComingUri = jsonObject.optString("remote_display_name");
            String conferenceAlias = jsonObject.optString("conference_alias");
            String serviceType = jsonObject.optString("service_type");
            String owner = jsonObject.optString("owner");
            String token = jsonObject.optString("token");
            String time = jsonObject.optString("time");
            String bsskey = jsonObject.optString("bsskey");
            String platform = jsonObject.optString("platform");
            IncomingCall incomingCall = new IncomingCall(incomingIp, inComingName, inComingUri, conferenceAlias, serviceType, owner, token, time, bsskey, platform, json);
            Log.i(TAG, "inComingCall:" + incomingCall.toString());
            return incomingCall;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
