/*
 * Stand-in for the app's backend (not served; it can't be had here): the user's conversation settings that
 * follow the user to every device: pinned, do-not-disturb and the chat background, each change raising the
 * version the client syncs from.
 */
package standin.appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;

final class ConversationsApi {

    private ConversationsApi() {
    }

    static void register(AppServer.Routes r) {
        r.classic("GET", "/conversation", false, ConversationsApi::settings);
        r.classic("PUT", "/conversation/top", false, call -> set(call, "top"));
        r.classic("PUT", "/conversation/notdisturb", false, call -> set(call, "not_disturb"));
        r.classic("PUT", "/conversation/background", false, call -> set(call, "background_url"));
    }

    /** InternalConversationInfo: {version, settings: [ConversationInfo]} of the caller. */
    private static JsonElement settings(Call call) {
        JsonObject info = new JsonObject();
        JsonArray settings = new JsonArray();
        synchronized (call.store) {
            LinkedHashMap<String, JsonObject> mine = call.store.conversationSettings.get(call.session.userId);
            if (mine != null) {
                mine.values().forEach(settings::add);
            }
            info.addProperty("version", call.store.conversationVersion);
        }
        info.add("settings", settings);
        return info;
    }

    /** {conversation_type, target_id, field}: one setting of one conversation. */
    private static JsonElement set(Call call, String field) {
        String targetId = call.bodyString("target_id");
        int type = call.bodyInt("conversation_type", 0);
        if (targetId == null || type == 0 || !call.body.has(field)) {
            throw ApiError.invalidParameter();
        }
        synchronized (call.store) {
            JsonObject setting = call.store.conversationSettings
                    .computeIfAbsent(call.session.userId, id -> new LinkedHashMap<>())
                    .computeIfAbsent(type + ":" + targetId, key -> {
                        JsonObject o = new JsonObject();
                        o.addProperty("target_id", targetId);
                        o.addProperty("conversation_type", type);
                        return o;
                    });
            setting.add(field, call.body.get(field));
            call.store.conversationVersion++;
        }
        return AppServer.bool(true);
    }
}
