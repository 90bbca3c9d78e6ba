/*
 * Stand-in for the app's backend (not served; it can't be had here): the intranet web services' entries that the main
 * screen's tabs ask for before they load a page. The doc service's password-free login gives the address of its SSO
 * entry page, with a one-time ticket of the caller; the approval centre gives the caller's company's approval
 * entries (the seed's "approvalCentres": code 1 listed, 0 non-listed, with their label and page). The pages are the
 * stand-in's own web pages (AppServer answers a page that names its address).
 */
package standin.appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class WebEntriesApi {

    private WebEntriesApi() {
    }

    static void register(AppServer.Routes r) {
        // the doc service sits behind the VPN server's base (".../api"), the approval centre at its own host's root
        r.root("POST", AppServer.BASE_PREFIX + "/dgt/shimo/loginAuth/login", false, WebEntriesApi::cloudDocLogin);
        r.root("GET", AppServer.BASE_PREFIX + "/approval/approval/task/toUrl", false, WebEntriesApi::approvalUrls);
    }

    /** -> CloudDocUrlInfo {redirectUrl}: the doc service's SSO entry, carrying a one-time ticket of the caller. */
    private static JsonElement cloudDocLogin(Call call) {
        JsonObject o = new JsonObject();
        o.addProperty("redirectUrl", call.store.base + "/sso/login?ticket=" + AppsApi.ticket(call).getAsString());
        return o;
    }

    /** -> [ApprovalUrlInfo {code, label, url}]: the approval entries of the caller's company. */
    private static JsonElement approvalUrls(Call call) {
        JsonArray seeded = call.store.seed.approvalCentres;
        if (seeded == null || seeded.size() == 0) {
            throw ApiError.notPermitted();
        }
        return seeded.deepCopy();
    }
}
