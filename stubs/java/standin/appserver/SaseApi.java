/*
 * Stand-in for the zero-trust VPN controller and its identity service (not served; they can't be had here): the
 * paths the tunnel SDK (com.elnerel.sase) calls. A third-party login trades the web ticket the app server issued
 * (POST /token/generate/temEncrypt) for a controller token and an identity token; the identity service names the
 * employee; the controller hands the signed-in employee the global config (its PA module and where the PA config
 * is), the employee's attributes and the PA config with one pop cluster, and takes the app's status reports.
 * Tokens are sessions of this server, sent as "Bearer" like the gateway's: an unknown one is refused.
 */
package standin.appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

final class SaseApi {

    private SaseApi() {
    }

    static void register(AppServer.Routes r) {
        r.raw("POST", "/api/agent/v1/login", true, SaseApi::thirdLogin);
        r.raw("GET", "/innerApi/v1/idp/userinfo", false, SaseApi::userInfo);
        r.raw("GET", "/api/agent/v1/configs/brizoo", false, SaseApi::globalConfig);
        r.raw("POST", "/api/agent/v1/attributes", false, SaseApi::attributes);
        r.raw("POST", "/api/agent/v1/pa/config", false, SaseApi::paConfig);
        r.raw("POST", "/innerApi/v1/spaController/terminal/ops/updateAppStatus", false, call -> answer(0, new JsonObject()));
    }

    private static JsonObject answer(int code, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", code == 0 ? "Success" : "error");
        o.addProperty("success", code == 0 || code == 200);
        o.add("data", data);
        return o;
    }

    /** {corp_code, third_login_info: {source_id, auth_id, other_login_info: {appToken}}} -> the two tokens. */
    private static JsonElement thirdLogin(Call call) {
        JsonElement info = call.body.get("third_login_info");
        JsonElement other = info != null && info.isJsonObject() ? info.getAsJsonObject().get("other_login_info") : null;
        JsonElement appToken = other != null && other.isJsonObject() ? other.getAsJsonObject().get("appToken") : null;
        String userId = appToken == null ? null : AppsApi.ticketUser(call.store, appToken.getAsString());
        Store.Staff staff = call.store.staff(userId);
        if (staff == null) {
            return answer(40101, null);
        }
        JsonObject idaas = new JsonObject();
        idaas.addProperty("idaas_host", call.store.base);
        idaas.addProperty("idaas_user_token", token(call.store, staff));
        JsonObject data = new JsonObject();
        data.addProperty("corp_code", call.bodyString("corp_code"));
        data.addProperty("token", token(call.store, staff));
        data.addProperty("idaas_user_info", URLEncoder.encode(idaas.toString(), StandardCharsets.UTF_8));
        return answer(0, data);
    }

    private static String token(Store store, Store.Staff staff) {
        return store.gatewayLogin(staff).gatewayTokens.iterator().next();
    }

    private static JsonElement userInfo(Call call) {
        Store.Staff staff = call.store.staff(call.session.userId);
        JsonObject data = new JsonObject();
        data.addProperty("employee_id", staff.id);
        data.addProperty("employee_name", staff.name);
        return answer(200, data);
    }

    private static JsonElement globalConfig(Call call) {
        JsonObject redirect = new JsonObject();
        redirect.addProperty("update_interval", 300);
        redirect.addProperty("url", call.store.base + "/api/agent/v1/pa/config");
        JsonObject services = new JsonObject();
        services.add("net_redirect_cfg_v3", redirect);
        JsonObject pa = new JsonObject();
        pa.addProperty("module", "pa");
        pa.add("services", services);
        JsonArray modules = new JsonArray();
        modules.add(pa);
        JsonObject data = new JsonObject();
        data.add("modules", modules);
        return answer(0, data);
    }

    /** The device's attributes as posted, with the employee the controller knows them by. */
    private static JsonElement attributes(Call call) {
        JsonObject attr = call.body.deepCopy();
        attr.addProperty("employee_id", call.session.userId);
        return answer(0, attr);
    }

    private static JsonElement paConfig(Call call) {
        JsonObject server = new JsonObject();
        server.addProperty("host", "127.0.0.1");
        server.addProperty("region", "local");
        server.addProperty("sni", "pa.vpn.example");
        JsonArray servers = new JsonArray();
        servers.add(server);
        JsonObject cluster = new JsonObject();
        cluster.addProperty("cluster_id", "pop-1");
        cluster.addProperty("name", "内网");
        cluster.addProperty("priority", 1);
        cluster.add("servers", servers);
        cluster.addProperty("type", "pa");
        JsonArray clusters = new JsonArray();
        clusters.add(cluster);
        JsonObject defaults = new JsonObject();
        defaults.add("pop_clusters", clusters);
        JsonObject data = new JsonObject();
        data.add("default_config", defaults);
        data.addProperty("is_authed", true);
        return answer(0, data);
    }
}
