/*
 * Stand-in for the app's backend (not served; it can't be had here): what the micro-app, web container and
 * favorites side of the app asks of the servers: each user's favorites (create, batch, versioned sync, by ids,
 * delete), the messages each user keeps to handle later (add, versioned sync, delete), the one-time ticket a web page is opened with, and the Base32 secret of the VPN one-time codes.
 */
package standin.appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

final class AppsApi {

    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class State {
        /** Favorites per user, by uid, in the order they were made; each carries the version it was written at. */
        final Map<String, LinkedHashMap<String, JsonObject>> favorites = new HashMap<>();
        /** Messages to handle later per user, by uid, each with the version it was written at. */
        final Map<String, LinkedHashMap<String, JsonObject>> later = new HashMap<>();
        final Map<String, String> vpnSecrets = new HashMap<>();
        /** Web tickets handed out, to the user they were issued for. */
        final Map<String, String> tickets = new HashMap<>();
        long version = 1;
    }

    private static final Map<Store, State> STATES = new WeakHashMap<>();

    private AppsApi() {
    }

    static void register(AppServer.Routes r) {
        r.classic("POST", "/fav", false, AppsApi::addFavorite);
        r.classic("POST", "/fav/batch", false, AppsApi::addFavorites);
        r.classic("POST", "/fav/all", false, AppsApi::syncFavorites);
        r.classic("POST", "/fav/ids", false, AppsApi::favoritesByIds);
        r.classic("DELETE", "/fav/([^/]+)", false, call -> deleteFavorites(call, List.of(call.param(0))));
        r.classic("DELETE", "/fav", false, call -> deleteFavorites(call, call.bodyStrings("ids")));
        r.gateway("POST", "/token/generate/temEncrypt", false, AppsApi::ticket);
        r.gateway("GET", "/rce-app/vpn/token", false, AppsApi::vpnToken);
        r.gateway("POST", "/rce-app/message/laterDealWith", false, AppsApi::addLater);
        r.gateway("POST", "/rce-app/message/laterDealWith/all", false, AppsApi::syncLater);
        r.gateway("DELETE", "/rce-app/message/laterDealWith/([^/]+)", false, AppsApi::deleteLater);
    }

    private static State state(Call call) {
        synchronized (STATES) {
            return STATES.computeIfAbsent(call.store, s -> new State());
        }
    }

    private static LinkedHashMap<String, JsonObject> favorites(State state, Call call) {
        return state.favorites.computeIfAbsent(call.session.userId, u -> new LinkedHashMap<>());
    }

    /** A favorite as the server keeps it: the posted one with its uid, times and the content id at the top. */
    private static JsonObject store(State state, Call call, JsonObject posted) {
        JsonElement content = posted.get("fav_content");
        if (content == null || !content.isJsonObject() || posted.get("type") == null) {
            throw ApiError.invalidParameter();
        }
        long now = System.currentTimeMillis();
        JsonObject fav = posted.deepCopy();
        fav.addProperty("uid", UUID.randomUUID().toString().replace("-", ""));
        fav.addProperty("create_dt", now);
        fav.addProperty("update_dt", now);
        fav.add("content_id", content.getAsJsonObject().get("content_id"));
        fav.addProperty("version", ++state.version);
        favorites(state, call).put(fav.get("uid").getAsString(), fav);
        return fav;
    }

    private static JsonObject list(State state, Iterable<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject fav : items) {
            array.add(fav);
        }
        JsonObject o = new JsonObject();
        o.addProperty("version", state.version);
        o.add("fav_contents", array);
        return o;
    }

    private static JsonElement addFavorite(Call call) {
        State state = state(call);
        synchronized (state) {
            return list(state, List.of(store(state, call, call.body)));
        }
    }

    private static JsonElement addFavorites(Call call) {
        State state = state(call);
        synchronized (state) {
            JsonElement posted = call.body.get("fav_contents");
            if (posted == null || !posted.isJsonArray()) {
                throw ApiError.invalidParameter();
            }
            List<JsonObject> made = new java.util.ArrayList<>();
            for (JsonElement e : posted.getAsJsonArray()) {
                made.add(store(state, call, e.getAsJsonObject()));
            }
            return list(state, made);
        }
    }

    /** The favorites written after the version the caller holds. */
    private static JsonElement syncFavorites(Call call) {
        State state = state(call);
        synchronized (state) {
            long since = call.bodyInt("version", 0);
            List<JsonObject> changed = new java.util.ArrayList<>();
            for (JsonObject fav : favorites(state, call).values()) {
                if (fav.get("version").getAsLong() > since) {
                    changed.add(fav);
                }
            }
            return list(state, changed);
        }
    }

    private static JsonElement favoritesByIds(Call call) {
        State state = state(call);
        synchronized (state) {
            List<JsonObject> found = new java.util.ArrayList<>();
            for (String uid : call.bodyStrings("ids")) {
                JsonObject fav = favorites(state, call).get(uid);
                if (fav != null) {
                    found.add(fav);
                }
            }
            return list(state, found);
        }
    }

    private static JsonElement deleteFavorites(Call call, List<String> uids) {
        State state = state(call);
        synchronized (state) {
            LinkedHashMap<String, JsonObject> mine = favorites(state, call);
            if (uids.isEmpty() || !mine.keySet().containsAll(uids)) {
                throw ApiError.invalidParameter();
            }
            mine.keySet().removeAll(uids);
            return new JsonObject();
        }
    }

    /** A one-time ticket for the caller, which a page's server can exchange for the user. */
    static JsonElement ticket(Call call) {
        State state = state(call);
        String ticket = UUID.randomUUID().toString().replace("-", "");
        synchronized (state) {
            state.tickets.put(ticket, call.session.userId);
        }
        return new JsonPrimitive(ticket);
    }

    /** The caller's VPN token: the Base32 secret the one-time codes are made from, the same on every ask. */
    private static JsonElement vpnToken(Call call) {
        State state = state(call);
        String secret;
        synchronized (state) {
            secret = state.vpnSecrets.computeIfAbsent(call.session.userId, u -> {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < 32; i++) {
                    b.append(BASE32.charAt(RANDOM.nextInt(32)));
                }
                return b.toString();
            });
        }
        JsonObject o = new JsonObject();
        o.addProperty("vpnState", "1");
        o.addProperty("status", "1");
        o.addProperty("serial", call.session.userId);
        o.addProperty("tokenValue", secret);
        return o;
    }

    private static LinkedHashMap<String, JsonObject> later(State state, Call call) {
        return state.later.computeIfAbsent(call.session.userId, u -> new LinkedHashMap<>());
    }

    private static JsonObject laterList(State state, Iterable<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item);
        }
        JsonObject o = new JsonObject();
        o.addProperty("version", state.version);
        o.add("data", array);
        return o;
    }

    /** A message kept to handle later: the posted one with its uid, times and the message's uid at the top. */
    private static JsonElement addLater(Call call) {
        JsonElement content = call.body.get("later_deal_with_content");
        if (content == null || !content.isJsonObject() || call.body.get("type") == null) {
            throw ApiError.invalidParameter();
        }
        State state = state(call);
        synchronized (state) {
            long now = System.currentTimeMillis();
            JsonObject item = call.body.deepCopy();
            item.addProperty("uid", UUID.randomUUID().toString().replace("-", ""));
            item.addProperty("create_dt", now);
            item.addProperty("update_dt", now);
            item.add("content_id", content.getAsJsonObject().get("content_id"));
            item.addProperty("version", ++state.version);
            later(state, call).put(item.get("uid").getAsString(), item);
            return laterList(state, List.of(item));
        }
    }

    /** The whole list the caller keeps to handle later (the app replaces its own with it). */
    private static JsonElement syncLater(Call call) {
        State state = state(call);
        synchronized (state) {
            return laterList(state, later(state, call).values());
        }
    }

    private static JsonElement deleteLater(Call call) {
        State state = state(call);
        synchronized (state) {
            if (later(state, call).remove(call.param(0)) == null) {
                throw ApiError.invalidParameter();
            }
            state.version++;
            return new JsonObject();
        }
    }

    static String ticketUser(Store store, String ticket) {
        synchronized (STATES) {
            State state = STATES.get(store);
            if (state == null) {
                return null;
            }
            synchronized (state) {
                return state.tickets.get(ticket);
            }
        }
    }

    /** The messages the user keeps to handle later, as the server holds them (for checks). */
    static List<JsonObject> laterOf(Store store, String userId) {
        synchronized (STATES) {
            State state = STATES.get(store);
            if (state == null) {
                return List.of();
            }
            synchronized (state) {
                return new java.util.ArrayList<>(state.later.getOrDefault(userId, new LinkedHashMap<>()).values());
            }
        }
    }
}
