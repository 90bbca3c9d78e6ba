/*
 * Stand-in for the app's backend (not served; it can't be had here): what a profile shows beyond the staff
 * record: avatar accessories and medals (the seed's "pendants"), and job tags (the seed's "jobTags") a user
 * applies for.
 */
package standin.appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ProfileExtrasApi {

    /** How many job tags a user may hold. */
    private static final int LABEL_LIMIT = 3;

    private ProfileExtrasApi() {
    }

    static void register(AppServer.Routes r) {
        r.gateway("GET", "/rce-app/avatarAccessory/app/list", false, ProfileExtrasApi::pendants);
        r.gateway("POST", "/rce-app/avatarAccessory/app/wear", false, ProfileExtrasApi::wear);
        r.gateway("GET", "/rce-app/avatarAccessory/app/diff/(-?\\d+)", false, ProfileExtrasApi::wornDiff);
        r.gateway("GET", "/rce-app/avatarAccessory/app/info/([^/]+)", false, ProfileExtrasApi::wornInfo);
        r.gateway("POST", "/rce-app/post-label/app/pageQueryPostLabelData", false, ProfileExtrasApi::jobTags);
        r.gateway("GET", "/rce-app/post-label/app/searchPostLabelList", false, ProfileExtrasApi::searchJobTags);
        r.gateway("GET", "/rce-app/post-label/app/getUserPostLabelData/([^/]+)", false, ProfileExtrasApi::userJobTags);
        r.gateway("POST", "/rce-app/post-label/app/submitPersonalPostLabelApply", false, ProfileExtrasApi::applyJobTag);
        r.gateway("DELETE", "/rce-app/post-label/app/delPersonalPostLabel/([^/]+)", false, ProfileExtrasApi::deleteJobTag);
    }

    private static JsonArray seedList(JsonArray list) {
        return list == null ? new JsonArray() : list;
    }

    private static Store.Staff byCode(Call call, String mdmCode) {
        Store.Staff s = mdmCode == null ? null : call.store.staffByCode(mdmCode);
        if (s == null || s.state == Store.STATE_DELETED) {
            throw ApiError.staffNotFound();
        }
        return s;
    }

    /** ?mdmCode -> PendantsListBean {medalList, accessoryList, myselfFlag}, grouped by category. */
    private static JsonElement pendants(Call call) {
        Store.Staff s = byCode(call, call.query("mdmCode"));
        Integer worn;
        synchronized (call.store) {
            worn = call.store.wornPendant.get(s.id);
        }
        JsonObject o = new JsonObject();
        o.add("medalList", categories(call, "medal", worn));
        o.add("accessoryList", categories(call, "accessory", worn));
        o.addProperty("myselfFlag", s.id.equals(call.session.userId));
        return o;
    }

    private static JsonArray categories(Call call, String kind, Integer worn) {
        JsonArray categories = new JsonArray();
        for (JsonElement e : seedList(call.store.seed.pendants)) {
            JsonObject p = e.getAsJsonObject();
            if (!kind.equals(p.get("kind").getAsString())) {
                continue;
            }
            JsonObject category = null;
            for (JsonElement c : categories) {
                if (c.getAsJsonObject().get("categoryId").getAsInt() == p.get("categoryId").getAsInt()) {
                    category = c.getAsJsonObject();
                }
            }
            if (category == null) {
                category = new JsonObject();
                category.add("categoryId", p.get("categoryId"));
                category.add("categoryName", p.get("categoryName"));
                category.add("list", new JsonArray());
                categories.add(category);
            }
            JsonObject item = new JsonObject();
            for (String key : new String[] {"recordId", "categoryId", "name", "imgUrl", "description"}) {
                item.add(key, p.get(key));
            }
            item.addProperty("wearStatus", worn != null && worn == p.get("recordId").getAsInt());
            category.getAsJsonArray("list").add(item);
        }
        return categories;
    }

    /** {recordId, wearStatus} -> true: the caller puts the accessory on or takes it off. */
    private static JsonElement wear(Call call) {
        int recordId = call.bodyInt("recordId", -1);
        boolean known = false;
        for (JsonElement e : seedList(call.store.seed.pendants)) {
            known |= e.getAsJsonObject().get("recordId").getAsInt() == recordId;
        }
        if (!known) {
            throw ApiError.invalidParameter();
        }
        boolean on = Boolean.parseBoolean(call.bodyString("wearStatus"));
        synchronized (call.store) {
            if (on) {
                call.store.wornPendant.put(call.session.userId, recordId);
            } else {
                call.store.wornPendant.remove(call.session.userId, recordId);
            }
        }
        return new com.google.gson.JsonPrimitive(true);
    }

    /**
     * EntrancePendantBean {entryFlag, myselfFlag, accessory {imgUrl}, medals [{imgUrl}]} of a user: the entry shows
     * while there are pendants at all; the accessory is the one the user wears, the medals those everyone holds.
     */
    private static JsonElement wornInfo(Call call) {
        Store.Staff s = call.store.staff(call.param(0));
        if (s == null) {
            throw ApiError.staffNotFound();
        }
        Integer worn;
        synchronized (call.store) {
            worn = call.store.wornPendant.get(s.id);
        }
        JsonObject o = new JsonObject();
        JsonArray medals = new JsonArray();
        for (JsonElement e : seedList(call.store.seed.pendants)) {
            JsonObject p = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.add("imgUrl", p.get("imgUrl"));
            if ("medal".equals(p.get("kind").getAsString())) {
                medals.add(item);
            } else if (worn != null && worn == p.get("recordId").getAsInt()) {
                o.add("accessory", item);
            }
        }
        o.addProperty("entryFlag", seedList(call.store.seed.pendants).size() > 0);
        o.addProperty("myselfFlag", s.id.equals(call.session.userId));
        o.add("medals", medals);
        return o;
    }

    /** List of WearPendantStaffBean {mdmCode, item {imgUrl}}: who wears what now. */
    private static JsonElement wornDiff(Call call) {
        JsonArray list = new JsonArray();
        synchronized (call.store) {
            for (Map.Entry<String, Integer> e : call.store.wornPendant.entrySet()) {
                Store.Staff s = call.store.staff(e.getKey());
                for (JsonElement p : seedList(call.store.seed.pendants)) {
                    if (s != null && p.getAsJsonObject().get("recordId").getAsInt() == e.getValue()) {
                        JsonObject item = new JsonObject();
                        item.add("imgUrl", p.getAsJsonObject().get("imgUrl"));
                        JsonObject o = new JsonObject();
                        o.addProperty("mdmCode", s.code);
                        o.add("item", item);
                        list.add(o);
                    }
                }
            }
        }
        return list;
    }

    /** {asc, orderBy, pageNum, pageSize} -> list of JobTagAllNameRepo {id, name}. */
    private static JsonElement jobTags(Call call) {
        JsonArray all = seedList(call.store.seed.jobTags);
        int size = Math.max(1, call.bodyInt("pageSize", 10000));
        int from = (Math.max(1, call.bodyInt("pageNum", 1)) - 1) * size;
        JsonArray list = new JsonArray();
        for (int i = from; i < all.size() && i < from + size; i++) {
            list.add(all.get(i).deepCopy());
        }
        return list;
    }

    /** ?keyword -> the job tags whose name holds the keyword. */
    private static JsonElement searchJobTags(Call call) {
        String keyword = call.query("keyword");
        if (keyword == null || keyword.trim().isEmpty()) {
            throw ApiError.invalidParameter();
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : seedList(call.store.seed.jobTags)) {
            String name = e.getAsJsonObject().get("name").getAsString();
            if (name.toLowerCase(Locale.ROOT).contains(keyword.trim().toLowerCase(Locale.ROOT))) {
                list.add(e.deepCopy());
            }
        }
        return list;
    }

    private static List<JsonObject> tagsOf(Call call, String userId) {
        return call.store.userJobTags.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    /** JobTagListRepo {labelNumberLimit, labelData: [{id, labelName, status}]}. */
    private static JsonElement userJobTags(Call call) {
        JsonArray data = new JsonArray();
        synchronized (call.store) {
            for (JsonObject tag : tagsOf(call, call.param(0))) {
                data.add(tag.deepCopy());
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("labelNumberLimit", LABEL_LIMIT);
        o.add("labelData", data);
        return o;
    }

    /** {id, name, desc}: the caller applies for a tag; it waits for review (status 1; 0 and 2 show as held). */
    private static JsonElement applyJobTag(Call call) {
        String name = call.bodyString("name");
        if (name == null || name.trim().isEmpty()) {
            throw ApiError.invalidParameter();
        }
        synchronized (call.store) {
            List<JsonObject> tags = tagsOf(call, call.session.userId);
            if (tags.size() >= LABEL_LIMIT) {
                throw new ApiError(10006, "job tags up to maximum");
            }
            for (JsonObject tag : tags) {
                if (tag.get("labelName").getAsString().equals(name.trim())) {
                    throw new ApiError(10006, "job tag applied already");
                }
            }
            JsonObject tag = new JsonObject();
            tag.addProperty("id", call.store.nextRev());
            tag.addProperty("labelName", name.trim());
            tag.addProperty("status", 1);
            tags.add(tag);
        }
        return null;
    }

    private static JsonElement deleteJobTag(Call call) {
        synchronized (call.store) {
            if (!tagsOf(call, call.session.userId).removeIf(t -> t.get("id").getAsString().equals(call.param(0)))) {
                throw ApiError.invalidParameter();
            }
        }
        return null;
    }
}
