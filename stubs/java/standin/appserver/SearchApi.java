/*
 * Stand-in for the app's backend (not served; it can't be had here): the parts of the global search that the other
 * files don't serve: deleted colleagues found by name, public-service articles by title (the seed publishes
 * none, so none are found), and the messages of one of the caller's conversations found by a word in their text
 * (the history the IM server stand-in keeps).
 */
package standin.appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Locale;

import standin.im.ImServer;

final class SearchApi {

    private SearchApi() {
    }

    static void register(AppServer.Routes r) {
        r.gateway("POST", "/rce-app/search/cloud/staffs", false, SearchApi::deletedStaff);
        r.gateway("POST", "/rce-app/search/articles", false, call -> new JsonArray());
        r.gateway("POST", "/rce-app/search/cloud/message", false, SearchApi::messages);
    }

    /**
     * {targetId, conversationType (1 private, 3 group), keyword, start, end, userIds, pageNum, pageSize} -> list of
     * InternaCloudSearchMessageInfo, newest first: the messages of that conversation of the caller, sent between
     * start and end (by one of userIds when given), whose text (their "content") holds the keyword in any case.
     */
    private static JsonElement messages(Call call) {
        String me = call.session.userId;
        String targetId = call.bodyString("targetId");
        int type = call.bodyInt("conversationType", 0);
        String keyword = call.bodyString("keyword");
        if (targetId == null || keyword == null || keyword.trim().isEmpty() || (type != 1 && type != 3)) {
            throw ApiError.invalidParameter();
        }
        if (type == 3) {
            Store.Group group = call.store.group(targetId);
            if (group == null) {
                throw ApiError.groupNotFound();
            }
            if (!call.store.isMember(group, me)) {
                throw ApiError.notPermitted();
            }
        }
        keyword = keyword.trim().toLowerCase(Locale.ROOT);
        long start = call.body.has("start") ? call.body.get("start").getAsLong() : 0;
        long end = call.body.has("end") ? call.body.get("end").getAsLong() : Long.MAX_VALUE;
        List<String> senders = call.bodyStrings("userIds");
        int pageSize = call.bodyInt("pageSize", 20);
        int skip = Math.max(0, call.bodyInt("pageNum", 1) - 1) * pageSize;
        List<ImServer.Sent> history = ImServer.history();
        JsonArray list = new JsonArray();
        for (int i = history.size() - 1; i >= 0 && list.size() < pageSize; i--) {
            ImServer.Sent m = history.get(i);
            boolean mine = type == 3 ? m.targetId.equals(targetId)
                    : m.fromUserId.equals(me) && m.targetId.equals(targetId)
                    || m.fromUserId.equals(targetId) && m.targetId.equals(me);
            if (m.conversationType != type || !mine || m.sentTime < start || m.sentTime > end
                    || !senders.isEmpty() && !senders.contains(m.fromUserId)) {
                continue;
            }
            JsonElement text = JsonParser.parseString(m.contentJson).getAsJsonObject().get("content");
            if (text == null || !text.isJsonPrimitive()
                    || !text.getAsString().toLowerCase(Locale.ROOT).contains(keyword) || skip-- > 0) {
                continue;
            }
            Store.Staff sender = call.store.staff(m.fromUserId);
            JsonObject user = new JsonObject();
            user.addProperty("id", m.fromUserId);
            user.addProperty("name", sender == null ? m.fromUserId : sender.name);
            user.addProperty("portraitUrl", sender == null ? "" : Store.str(sender.portrait_url));
            user.addProperty("extra", "{}");
            user.addProperty("userType", 0);
            JsonObject o = new JsonObject();
            o.addProperty("msgId", m.uid);
            o.addProperty("messageType", m.objectName);
            o.addProperty("content", m.contentJson);
            o.addProperty("sendTime", m.sentTime);
            o.add("user", user);
            list.add(o);
        }
        return list;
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
