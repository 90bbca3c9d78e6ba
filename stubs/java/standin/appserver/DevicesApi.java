/*
 * Stand-in for the app's backend (not served; it can't be had here): the user's other devices. A desktop client
 * asks to log in with a QR code the phone scans and confirms (or, for a zero-trust PC login, verifies); while it is
 * logged in the phone can lock and unlock it, mute its own notifications, and log it out. Users' login states are
 * answered to a presence subscription.
 */
package standin.appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class DevicesApi {

    static final String DESKTOP_PC = "Login_Status_PC";

    private DevicesApi() {
    }

    static void register(AppServer.Routes r) {
        r.classic("POST", "/user/qrcode/login/verify/([^/]+)", false, DevicesApi::verifyQr);
        r.classic("POST", "/user/qrcode/login/confirm/([^/]+)", false, DevicesApi::confirmQr);
        r.classic("POST", "/user/qrcode/login/reset/([^/]+)", false, DevicesApi::resetQr);
        r.gateway("GET", "/rce-app/zt/token/verify/([^/]+)", false, DevicesApi::verifyZeroTrust);
        r.classic("GET", "/usetting/multiclient", false, DevicesApi::settings);
        r.classic("PUT", "/usetting/multiclient/mobile_notify", false, DevicesApi::setMobileNotify);
        r.classic("POST", "/user/multi_client/lock_screen", false, call -> lock(call, true));
        r.classic("POST", "/user/multi_client/unlock_screen", false, call -> lock(call, false));
        r.classic("POST", "/user/kickoff", false, DevicesApi::kickOff);
        r.classic("POST", "/presence/subscribe", false, DevicesApi::subscribePresence);
    }

    private static ApiError qrInvalid() {
        return new ApiError(10121, "二维码已失效，请刷新后重新扫描");
    }

    private static Store.DesktopLogin pending(Call call, boolean zeroTrust) {
        Store.DesktopLogin login = call.store.desktopLogin(call.param(0));
        if (login == null || login.zeroTrust != zeroTrust || login.reset || login.confirmedBy != null) {
            throw qrInvalid();
        }
        return login;
    }

    /** The scanned QR code is one a desktop client is waiting with. */
    private static JsonElement verifyQr(Call call) {
        pending(call, false);
        return AppServer.bool(true);
    }

    /** The phone confirms: the desktop client is logged in as the caller. */
    private static JsonElement confirmQr(Call call) {
        Store.DesktopLogin login = pending(call, false);
        synchronized (call.store) {
            login.confirmedBy = call.session.userId;
            call.store.devices(call.session.userId).desktop = DESKTOP_PC;
        }
        return AppServer.bool(true);
    }

    /** The code ran out on the phone: the desktop client has to show a new one. */
    private static JsonElement resetQr(Call call) {
        Store.DesktopLogin login = call.store.desktopLogin(call.param(0));
        if (login == null || login.zeroTrust) {
            throw qrInvalid();
        }
        synchronized (call.store) {
            login.reset = true;
        }
        return AppServer.bool(true);
    }

    /** The phone vouches for the PC's zero-trust login. */
    private static JsonElement verifyZeroTrust(Call call) {
        Store.DesktopLogin login = pending(call, true);
        synchronized (call.store) {
            login.confirmedBy = call.session.userId;
        }
        return AppServer.bool(true);
    }

    /** io.rong.imkit.model.DevicesManagerStatusInfo of scope "multiclient". */
    private static JsonElement settings(Call call) {
        JsonArray data = new JsonArray();
        synchronized (call.store) {
            Store.Devices devices = call.store.devices(call.session.userId);
            data.add(setting("pc_lock_screen", devices.desktopLocked));
            data.add(setting("mobile_notify", devices.mobileNotify));
        }
        JsonObject info = new JsonObject();
        info.addProperty("scope", "multiclient");
        info.add("data", data);
        return info;
    }

    private static JsonObject setting(String name, boolean value) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("value", String.valueOf(value));
        return o;
    }

    /** {value: true|false}: whether the phone notifies while a desktop client is logged in. */
    private static JsonElement setMobileNotify(Call call) {
        String value = call.bodyString("value");
        if (value == null) {
            throw ApiError.invalidParameter();
        }
        synchronized (call.store) {
            call.store.devices(call.session.userId).mobileNotify = Boolean.parseBoolean(value);
        }
        return AppServer.bool(true);
    }

    /** {platform}: locks or unlocks the logged-in desktop client's screen. */
    private static JsonElement lock(Call call, boolean locked) {
        synchronized (call.store) {
            Store.Devices devices = call.store.devices(call.session.userId);
            if (devices.desktop == null) {
                throw new ApiError(10501, "电脑端未登录");
            }
            devices.desktopLocked = locked;
        }
        return AppServer.bool(true);
    }

    /** {type}: logs the desktop client out. */
    private static JsonElement kickOff(Call call) {
        synchronized (call.store) {
            Store.Devices devices = call.store.devices(call.session.userId);
            if (devices.desktop == null) {
                throw new ApiError(10501, "电脑端未登录");
            }
            devices.desktop = null;
            devices.desktopLocked = false;
        }
        return AppServer.bool(true);
    }

    /**
     * PresenceInfo of a subscription to users' login states (titles "Login_Status_Mobile", "Login_Status_PC", …); with
     * fetch_data, their current values: a phone is online while its IM client is connected, a desktop client while
     * it is logged in.
     */
    private static JsonElement subscribePresence(Call call) {
        JsonArray datas = new JsonArray();
        if (Boolean.parseBoolean(call.bodyString("fetch_data"))) {
            long now = System.currentTimeMillis();
            synchronized (call.store) {
                for (String target : call.bodyStrings("target_ids")) {
                    Store.Devices devices = call.store.devices(target);
                    for (String title : call.bodyStrings("titles")) {
                        boolean online = "Login_Status_Mobile".equals(title)
                                ? target.equals(standin.im.ImServer.connectedUserId()) : title.equals(devices.desktop);
                        JsonObject data = new JsonObject();
                        data.addProperty("type", 0);
                        data.addProperty("targetId", target);
                        data.addProperty("title", title);
                        data.addProperty("value", online ? "online" : "offline");
                        data.addProperty("updateDt", now);
                        datas.add(data);
                    }
                }
            }
        }
        JsonObject info = new JsonObject();
        info.add("datas", datas);
        return info;
    }

    /** LoginInfo.login_status: the desktop client's status while one is logged in. */
    static JsonArray loginStatus(Store store, String userId) {
        JsonArray list = new JsonArray();
        synchronized (store) {
            Store.Devices devices = store.devices(userId);
            if (devices.desktop != null) {
                JsonObject status = new JsonObject();
                status.addProperty("title", devices.desktop);
                status.addProperty("value", "online");
                list.add(status);
            }
        }
        return list;
    }
}
