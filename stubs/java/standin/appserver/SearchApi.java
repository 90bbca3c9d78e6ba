/*
 * Stand-in for the app's backend (not served; it can't be had here): the parts of the global search that the other
 * files don't serve: deleted colleagues found by name, and public-service articles by title (the seed publishes
 * none, so none are found).
 */
package standin.appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

final class SearchApi {

    private SearchApi() {
    }

    static void register(AppServer.Routes r) {
        r.gateway("POST", "/rce-app/search/cloud/staffs", false, SearchApi::deletedStaff);
        r.gateway("POST", "/rce-app/search/articles", false, call -> new JsonArray());
    }

    /** {keyword, pageNum, pageSize} -> list of SearchDeleteStaffKeywordResult: deleted staff whose name matches. */
    private static JsonElement deletedStaff(Call call) {
        String keyword = call.bodyString("keyword");
        if (keyword == null || keyword.trim().isEmpty()) {
            throw ApiError.invalidParameter();
        }
        keyword = keyword.trim().toLowerCase(Locale.ROOT);
        JsonArray list = new JsonArray();
        for (Store.Staff s : call.store.allStaff()) {
            if (s.state == Store.STATE_DELETED && s.name != null && s.name.toLowerCase(Locale.ROOT).contains(keyword)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", s.id);
                o.addProperty("name", s.name);
                o.addProperty("portraitUrl", Store.str(s.portrait_url));
                list.add(o);
            }
        }
        return list;
    }
}
