/*
 * Stand-in for the app's backend (not served; it can't be had here): log in by mobile number or e-mail and a code
 * (gateway), the RCE login that issues the session and the IM token, their refresh and logout, and the
 * configuration, permission and update paths read around the login.
 */
package standin.appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.UUID;

import standin.im.ImServer;

final class LoginApi {

    private LoginApi() {
    }

    static void register(AppServer.Routes r) {
        r.gateway("POST", "/token/sms/send", true, LoginApi::sendSmsCode);
        r.gateway("POST", "/token/sms/login", true, LoginApi::smsLogin);
        r.gateway("POST", "/token/email/send", true, LoginApi::sendEmailCode);
        r.gateway("POST", "/token/email/login", true, LoginApi::emailLogin);
        r.gateway("POST", "/token/im/login", true, LoginApi::gatewayRefresh);
        r.gateway("POST", "/token/logout", false, LoginApi::gatewayLogout);
        r.classic("POST", "/user/login", true, LoginApi::rceLogin);
        r.classic("POST", "/user/security_login", true, LoginApi::rceLogin);
        r.classic("POST", "/user/login_refresh", false, LoginApi::rceRefresh);
        r.classic("POST", "/user/logout", false, LoginApi::rceLogout);
        r.classic("GET", "/configuration/all", true, call -> call.store.seed.configuration);
        r.gateway("POST", "/token/authority/query", false, LoginApi::authority);
        r.gateway("GET", "/rce-app/customize_setting/app/list", false, call -> call.store.seed.teamsConfig);
        r.gateway("GET", "/rce-app/data/permission/config", false, call -> call.store.seed.contactPermission);
        r.gateway("GET", "/rce-app/common_setting/app/getAppCommonExtendData", false,
                call -> call.store.seed.commonSetting);
        r.gateway("GET", "/rce-app/openapi/countryCode/list", true, call -> call.store.seed.countryCodes);
        r.root("GET", "/rce-app/clientInstallPack/checkUpdate", true, LoginApi::checkUpdate);
    }

    // ---- gateway: codes and code login ----

    private static ApiError mobileUnknown() {
        return new ApiError(10220, "手机号非HR预留，请联系HRBP确认并重新输入");
    }

    private static ApiError emailUnknown() {
        return new ApiError(12001, "用户账号异常");
    }

    /** {phoneNumber, captchaType, phoneAreaCode} -> true. */
    private static JsonElement sendSmsCode(Call call) {
        String mobile = call.bodyString("phoneNumber");
        if (call.store.staffByMobile(mobile, call.bodyString("phoneAreaCode")) == null) {
            throw mobileUnknown();
        }
        call.store.issueCode(mobile);
        return AppServer.bool(true);
    }

    /** {phoneNumber, smsCaptcha, phoneAreaCode} -> GetWayLoginInfo. */
    private static JsonElement smsLogin(Call call) {
        String mobile = call.bodyString("phoneNumber");
        Store.Staff staff = call.store.staffByMobile(mobile, call.bodyString("phoneAreaCode"));
        if (staff == null) {
            throw mobileUnknown();
        }
        if (!call.store.useCode(mobile, call.bodyString("smsCaptcha"))) {
            throw new ApiError(10130, "手机验证码错误，请重新输入");
        }
        Store.Session session = call.store.gatewayLogin(staff);
        return gatewayLoginInfo(staff, session.gatewayTokens.iterator().next());
    }

    /** {email} -> EmailMsgCodeInfo. */
    private static JsonElement sendEmailCode(Call call) {
        String email = call.bodyString("email");
        if (email == null || call.store.staffByEmail(email) == null) {
            throw emailUnknown();
        }
        call.store.issueCode(email);
        JsonObject info = new JsonObject();
        info.addProperty("email", email);
        return info;
    }

    /** {email, captcha} -> GetWayLoginInfo. */
    private static JsonElement emailLogin(Call call) {
        String email = call.bodyString("email");
        Store.Staff staff = email == null ? null : call.store.staffByEmail(email);
        if (staff == null) {
            throw emailUnknown();
        }
        if (!call.store.useCode(email, call.bodyString("captcha"))) {
            throw new ApiError(10130, "邮箱验证码错误，请重新输入");
        }
        Store.Session session = call.store.gatewayLogin(staff);
        return gatewayLoginInfo(staff, session.gatewayTokens.iterator().next());
    }

    /** {mdmCode, sessionId} -> GetWayLoginInfo with a new gateway token of that login. */
    private static JsonElement gatewayRefresh(Call call) {
        Store.Session session = call.store.sessionById(call.bodyString("sessionId"));
        Store.Staff staff = call.store.staffByCode(call.bodyString("mdmCode"));
        if (session == null || staff == null || !staff.id.equals(session.userId)) {
            throw ApiError.gatewayNoLogin();
        }
        return gatewayLoginInfo(staff, call.store.addGatewayToken(session));
    }

    private static JsonElement gatewayLogout(Call call) {
        call.store.endGatewayLogin(call.session);
        return AppServer.bool(true);
    }

    /** io.rong.imkit.model.GetWayLoginInfo. */
    private static JsonObject gatewayLoginInfo(Store.Staff staff, String token) {
        JsonObject user = new JsonObject();
        user.addProperty("mdmCode", staff.code);
        user.addProperty("domainAccount", Store.str(staff.domain_account));
        user.addProperty("accountName", Store.str(staff.domain_account));
        user.addProperty("nickname", Store.str(staff.name));
        user.addProperty("email", Store.str(staff.email));
        user.addProperty("emCode", Store.str(staff.staff_no));
        JsonObject info = new JsonObject();
        info.addProperty("token", token);
        info.add("userInfoDTO", user);
        return info;
    }

    // ---- RCE login ----

    /**
     * LoginRequestBody {username: the mdmCode, password: the gateway token of that user's code login, agent,
     * status, device_info} -> LoginInfo with the session id (also set as cookie) and the IM token to connect with.
     */
    private static JsonElement rceLogin(Call call) {
        String username = call.bodyString("username");
        String password = call.bodyString("password");
        if (username == null || username.isEmpty()) {
            throw new ApiError(10109, "empty username");
        }
        if (password == null || password.isEmpty()) {
            throw new ApiError(10110, "empty password");
        }
        Store.Staff staff = call.store.staffByCode(username);
        if (staff == null) {
            throw new ApiError(10100, "user not found");
        }
        Store.Session session = call.store.sessionByGatewayToken(password);
        if (session == null || !staff.id.equals(session.userId)) {
            throw new ApiError(10101, "username and password not match");
        }
        String sessionId = call.store.startRceSession(session);
        call.setCookies.add(AppServer.SESSION_COOKIE + "=" + sessionId + "; Path=/; HttpOnly");
        return loginInfo(call.store, staff, sessionId);
    }

    /** LoginRequestBody {username: the account, password: null, ...} with the session cookie -> LoginInfo. */
    private static JsonElement rceRefresh(Call call) {
        Store.Staff me = call.me();
        String username = call.bodyString("username");
        if (me == null || (username != null && !username.isEmpty() && !username.equals(me.code))) {
            throw new ApiError(10102, "unauthorized");
        }
        call.setCookies.add(AppServer.SESSION_COOKIE + "=" + call.session.sessionId + "; Path=/; HttpOnly");
        return loginInfo(call.store, me, call.session.sessionId);
    }

    private static JsonElement rceLogout(Call call) {
        call.store.endRceSession(call.session);
        call.setCookies.add(AppServer.SESSION_COOKIE + "=; Path=/; Max-Age=0");
        return AppServer.bool(true);
    }

    /** io.rong.imkit.model.LoginInfo; its token is a new IM token, registered with the IM server. */
    private static JsonObject loginInfo(Store store, Store.Staff staff, String sessionId) {
        String imToken = "im-" + UUID.randomUUID();
        ImServer.registerToken(imToken, staff.id);
        JsonObject info = new JsonObject();
        info.addProperty("session_id", sessionId);
        info.addProperty("token", imToken);
        info.addProperty("user_type", 0);
        info.add("login_status", DevicesApi.loginStatus(store, staff.id));
        info.add("staff", store.staffJson(staff));
        return info;
    }

    // ---- around the login ----

    /**
     * List of AppPermission {permitCode}: the staff's menu and feature permissions for sub_app_key teams_app;
     * the pay authority (sub_app_key open, app_key teams) grants nothing, as nothing is paid.
     */
    private static JsonElement authority(Call call) {
        JsonArray list = new JsonArray();
        if ("open".equals(call.query("sub_app_key")) || "teams".equals(call.query("app_key"))) {
            return list;
        }
        for (JsonElement code : call.store.seed.permissions) {
            JsonObject permission = new JsonObject();
            permission.addProperty("permitCode", code.getAsString());
            permission.addProperty("permitName", code.getAsString());
            list.add(permission);
        }
        return list;
    }

    /** ?packageType&platformType[&versionCode] -> AppVersionInfo of a newer version, or null for none. */
    private static JsonElement checkUpdate(Call call) {
        JsonObject latest = call.store.seed.appVersion;
        long current = call.queryLong("versionCode", -1);
        if (current >= 0 && current >= latest.get("versionCode").getAsLong()) {
            return JsonNull.INSTANCE;
        }
        return latest;
    }
}
