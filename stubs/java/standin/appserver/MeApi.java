/*
 * Stand-in for the app's backend (not served; it can't be had here): what the "me" side of the app asks of the
 * gateway: personal statuses with their auto replies, the personal access/dining QR code, the security password,
 * the personal card, daily pop-up tasks, a visitor's own name, and the token to upload an image (an avatar).
 * State comes from the seed's "me" part.
 */
package standin.appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

final class MeApi {

    /** The built-in "no status" record every user has; the app never edits it. */
    private static final int NO_STATUS_ID = 1;
    /** The built-in "none" auto reply every status offers. */
    private static final int NO_REPLY_ID = 1;
    /** How long a QR code stays valid, in seconds. */
    private static final int QR_REFRESH_SECONDS = 60;

    /** The "me" state of one running server (one Store). */
    private static final class State {
        final Map<String, LinkedHashMap<Integer, JsonObject>> statuses = new HashMap<>();
        final Map<String, Integer> active = new HashMap<>();
        final Map<String, String> passwords = new HashMap<>();
        final Map<String, String> qrTokens = new HashMap<>();
        final Map<String, Set<Long>> viewedTasks = new HashMap<>();
        int nextRecordId = 100;
        int nextReplyId = 100;
    }

    private static final Map<Store, State> STATES = new WeakHashMap<>();

    private MeApi() {
    }

    static void register(AppServer.Routes r) {
        r.gateway("GET", "/rce-app/workStatusRecord/getStatusList", false, MeApi::statusList);
        r.gateway("GET", "/rce-app/workStatusRecord/getPersonalStatus", false, MeApi::personalStatus);
        r.gateway("POST", "/rce-app/workStatusRecord/save", false, MeApi::saveStatus);
        r.gateway("POST", "/rce-app/workStatusRecord/use", false, MeApi::useStatus);
        r.gateway("DELETE", "/rce-app/workStatusRecord/delete/(-?\\d+)", false, MeApi::deleteStatus);
        r.gateway("GET", "/rce-app/workStatusRecord/getWorkStatusReplyList/(-?\\d+)", false, MeApi::replyList);
        r.gateway("DELETE", "/rce-app/workStatusRecord/deleteReply/(-?\\d+)", false, MeApi::deleteReply);
        r.gateway("POST", "/rce-app/oneQrCodeAccess/queryCustomData", false, MeApi::diningData);
        r.gateway("POST", "/rce-app/oneQrCodeAccess/refresh", false, MeApi::refreshQrCode);
        r.gateway("POST", "/rce-app/oneQrCodeAccess/refresh/hikVersion", false, MeApi::accessQrCode);
        r.gateway("POST", "/rce-app/oneQrCodeAccess/scan", false, MeApi::scanQrCode);
        r.gateway("GET", "/rce-app/oneQrCodeAccess/ssoLoginDiningHall/([^/]+)", false, MeApi::diningHallLogin);
        r.gateway("GET", "/rce-app/security-password/state", false, MeApi::passwordState);
        r.gateway("POST", "/rce-app/security-password/verify", false, MeApi::verifyPassword);
        r.gateway("GET", "/rce-app/staffService/getPersonalCard", false, MeApi::personalCard);
        r.gateway("GET", "/rce-app/pop-ups/task/getDailyTaskDetails", false, MeApi::dailyTasks);
        r.gateway("POST", "/rce-app/pop-ups/task/updateViewed", false, MeApi::taskViewed);
        r.classic("PUT", "/visitors/([^/]+)/name", false, MeApi::renameVisitor);
        r.classic("GET", "/user/get_image_token", false, MeApi::imageToken);
    }

    /** MediaTokenInfo {target, token, domain, server}: an upload token for the media file service. */
    private static JsonElement imageToken(Call call) {
        JsonObject o = new JsonObject();
        o.addProperty("target", "");
        o.addProperty("token", java.util.UUID.randomUUID().toString());
        o.addProperty("server", AppServer.mediaHost() + "/upload");
        o.addProperty("domain", AppServer.mediaHost() + "/files");
        return o;
    }

    private static JsonObject seed(Call call) {
        JsonObject me = call.store.seed.me;
        return me == null ? new JsonObject() : me;
    }

    private static JsonArray seedArray(Call call, String name) {
        JsonElement e = seed(call).get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static State state(Call call) {
        synchronized (STATES) {
            State state = STATES.get(call.store);
            if (state == null) {
                state = new State();
                JsonElement passwords = seed(call).get("securityPasswords");
                if (passwords != null && passwords.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : passwords.getAsJsonObject().entrySet()) {
                        state.passwords.put(e.getKey(), e.getValue().getAsString());
                    }
                }
                STATES.put(call.store, state);
            }
            return state;
        }
    }

    // ---- personal status ----

    /** The caller's statuses: the built-in ones of the seed first (made on first use), then the own ones. */
    private static LinkedHashMap<Integer, JsonObject> statuses(State state, Call call, String userId) {
        LinkedHashMap<Integer, JsonObject> list = state.statuses.get(userId);
        if (list == null) {
            list = new LinkedHashMap<>();
            for (JsonElement e : seedArray(call, "statusTemplates")) {
                JsonObject t = e.getAsJsonObject();
                int templateId = t.get("templateId").getAsInt();
                int recordId = templateId == NO_STATUS_ID ? NO_STATUS_ID : state.nextRecordId++;
                JsonObject s = new JsonObject();
                s.addProperty("recordId", recordId);
                s.addProperty("templateId", templateId);
                s.add("iconUrl", t.get("iconUrl"));
                s.addProperty("iconText", "");
                s.add("content", t.get("content"));
                s.add("timeType", t.get("timeType"));
                s.addProperty("type", true);
                s.addProperty("endTimestamp", 0L);
                s.add("replyList", new JsonArray());
                list.put(recordId, s);
            }
            state.statuses.put(userId, list);
            state.active.put(userId, NO_STATUS_ID);
        }
        return list;
    }

    /** The store's state when a call made one, else null (what tests read must not make it). */
    private static State existing(Store store) {
        synchronized (STATES) {
            return STATES.get(store);
        }
    }

    /** The user's own status of that title (a copy), or null when there is none. */
    private static JsonObject ownStatus(Store store, String userId, String title) {
        State state = existing(store);
        if (state == null) {
            return null;
        }
        synchronized (state) {
            for (JsonObject s : state.statuses.getOrDefault(userId, new LinkedHashMap<>()).values()) {
                if (!s.get("type").getAsBoolean() && title.equals(s.get("content").getAsString())) {
                    return s.deepCopy();
                }
            }
            return null;
        }
    }

    /** The icon (iconText) of the user's own status of that title, or null when there is none. */
    static String ownStatusIcon(Store store, String userId, String title) {
        JsonObject s = ownStatus(store, userId, title);
        return s == null ? null : s.get("iconText").getAsString();
    }

    /** The end time (endTimestamp) of the user's own status of that title, or 0 when there is none. */
    static long ownStatusEnd(Store store, String userId, String title) {
        JsonObject s = ownStatus(store, userId, title);
        return s == null ? 0 : s.get("endTimestamp").getAsLong();
    }

    private static JsonObject withActive(State state, String userId, JsonObject status) {
        JsonObject o = status.deepCopy();
        Integer active = state.active.get(userId);
        o.addProperty("status", active != null && active == status.get("recordId").getAsInt());
        return o;
    }

    /** -> the caller's statuses, the one in use marked with status true. */
    private static JsonElement statusList(Call call) {
        State state = state(call);
        synchronized (state) {
            JsonArray array = new JsonArray();
            for (JsonObject s : statuses(state, call, call.session.userId).values()) {
                array.add(withActive(state, call.session.userId, s));
            }
            return array;
        }
    }

    /**
     * ?userCode -> the status that user shows now; a status whose end time has passed falls back to "no status".
     */
    private static JsonElement personalStatus(Call call) {
        String userId = call.query("userCode");
        if (userId == null || call.store.staff(userId) == null) {
            throw ApiError.staffNotFound();
        }
        State state = state(call);
        synchronized (state) {
            LinkedHashMap<Integer, JsonObject> list = statuses(state, call, userId);
            JsonObject current = list.get(state.active.get(userId));
            long end = current == null ? 0 : current.get("endTimestamp").getAsLong();
            if (current == null || (end > 0 && end < System.currentTimeMillis())) {
                state.active.put(userId, NO_STATUS_ID);
                current = list.get(NO_STATUS_ID);
            }
            return current == null ? JsonNull.INSTANCE : withActive(state, userId, current);
        }
    }

    /**
     * {recordId?, templateId, content, iconText, timeType, endTimestamp, replyList} -> the record id: a new own
     * status without recordId, else the caller's status of that id takes the values. The title must not be empty;
     * replies without an id get one.
     */
    private static JsonElement saveStatus(Call call) {
        String content = call.bodyString("content");
        if (content == null || content.trim().isEmpty()) {
            throw ApiError.invalidParameter();
        }
        State state = state(call);
        synchronized (state) {
            LinkedHashMap<Integer, JsonObject> list = statuses(state, call, call.session.userId);
            JsonObject s;
            if (call.body.has("recordId")) {
                s = list.get(call.bodyInt("recordId", -1));
                if (s == null || s.get("recordId").getAsInt() == NO_STATUS_ID) {
                    throw ApiError.invalidParameter();
                }
            } else {
                s = new JsonObject();
                s.addProperty("recordId", state.nextRecordId++);
                s.addProperty("templateId", 0);
                s.addProperty("iconUrl", "");
                s.addProperty("type", false);
                list.put(s.get("recordId").getAsInt(), s);
            }
            if (!s.get("type").getAsBoolean()) {
                s.addProperty("content", content.trim());
                s.addProperty("iconText", call.bodyString("iconText") == null ? "" : call.bodyString("iconText"));
            }
            s.addProperty("timeType", call.bodyString("timeType"));
            s.addProperty("endTimestamp", bodyLong(call, "endTimestamp"));
            s.add("replyList", replies(state, call.body.get("replyList")));
            return new JsonPrimitive(s.get("recordId").getAsInt());
        }
    }

    private static JsonArray replies(State state, JsonElement given) {
        JsonArray out = new JsonArray();
        if (given == null || !given.isJsonArray()) {
            return out;
        }
        for (JsonElement e : given.getAsJsonArray()) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject reply = e.getAsJsonObject().deepCopy();
            JsonElement id = reply.get("id");
            if (id == null || id.isJsonNull() || id.getAsInt() < 0) {
                reply.addProperty("id", state.nextReplyId++);
            }
            if (reply.get("id").getAsInt() == NO_REPLY_ID) {
                continue;
            }
            out.add(reply);
        }
        return out;
    }

    /**
     * {recordId?, content, endTimestamp, ...} -> null: the caller now shows that status (a built-in one or an own
     * one, by record id), until its end time.
     */
    private static JsonElement useStatus(Call call) {
        State state = state(call);
        synchronized (state) {
            LinkedHashMap<Integer, JsonObject> list = statuses(state, call, call.session.userId);
            int recordId = call.bodyInt("recordId", NO_STATUS_ID);
            JsonObject s = list.get(recordId);
            if (s == null) {
                throw ApiError.invalidParameter();
            }
            if (recordId != NO_STATUS_ID) {
                s.addProperty("timeType", call.bodyString("timeType"));
                s.addProperty("endTimestamp", bodyLong(call, "endTimestamp"));
            }
            state.active.put(call.session.userId, recordId);
            return JsonNull.INSTANCE;
        }
    }

    /** Removes one of the caller's own statuses; a built-in one or the one in use is refused. */
    private static JsonElement deleteStatus(Call call) {
        int recordId = Integer.parseInt(call.param(0));
        State state = state(call);
        synchronized (state) {
            LinkedHashMap<Integer, JsonObject> list = statuses(state, call, call.session.userId);
            JsonObject s = list.get(recordId);
            Integer active = state.active.get(call.session.userId);
            if (s == null || s.get("type").getAsBoolean() || (active != null && active == recordId)) {
                throw ApiError.invalidParameter();
            }
            list.remove(recordId);
            return JsonNull.INSTANCE;
        }
    }

    /**
     * The auto replies of one of the caller's statuses: "none" first, then the saved ones; the one the status
     * uses is open (none when it has no saved reply). A new status (-1) has "none" only.
     */
    private static JsonElement replyList(Call call) {
        int recordId = Integer.parseInt(call.param(0));
        State state = state(call);
        synchronized (state) {
            JsonObject s = statuses(state, call, call.session.userId).get(recordId);
            JsonArray saved = s == null ? new JsonArray() : s.getAsJsonArray("replyList");
            boolean anyOpen = false;
            for (JsonElement e : saved) {
                JsonElement open = e.getAsJsonObject().get("openFlag");
                anyOpen |= open != null && open.getAsBoolean();
            }
            JsonObject none = new JsonObject();
            none.addProperty("id", NO_REPLY_ID);
            none.addProperty("content", "无");
            none.addProperty("objectName", "Txt");
            none.addProperty("openFlag", !anyOpen);
            none.addProperty("tipFlag", true);
            JsonArray array = new JsonArray();
            array.add(none);
            array.addAll(saved.deepCopy());
            return array;
        }
    }

    /** Removes one saved auto reply of the caller's statuses. */
    private static JsonElement deleteReply(Call call) {
        int replyId = Integer.parseInt(call.param(0));
        State state = state(call);
        synchronized (state) {
            for (JsonObject s : statuses(state, call, call.session.userId).values()) {
                JsonArray replies = s.getAsJsonArray("replyList");
                for (int i = 0; i < replies.size(); i++) {
                    if (replies.get(i).getAsJsonObject().get("id").getAsInt() == replyId) {
                        replies.remove(i);
                        return JsonNull.INSTANCE;
                    }
                }
            }
            throw ApiError.invalidParameter();
        }
    }

    private static long bodyLong(Call call, String name) {
        try {
            String value = call.bodyString(name);
            return value == null ? 0 : (long) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- personal access / dining QR code ----

    private static JsonObject smartCode(Call call) {
        JsonElement e = seed(call).get("smartCode");
        JsonObject all = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        JsonElement mine = all.get(call.session.userId);
        return mine != null && mine.isJsonObject() ? mine.getAsJsonObject() : new JsonObject();
    }

    /** -> the caller's dining account: authorised or not, balances. */
    private static JsonElement diningData(Call call) {
        JsonObject code = smartCode(call);
        JsonObject o = new JsonObject();
        JsonElement auth = code.get("diningHallAuth");
        o.addProperty("diningHallAuth", auth != null && auth.getAsBoolean());
        for (String key : new String[] {"diningHallAccBal", "diningHallWalletBal", "diningHallSubsidyBal",
                "diningHallRedEnvelope", "diningHallQuota", "diningHallPsnType"}) {
            if (code.has(key)) {
                o.add(key, code.get(key));
            }
        }
        return o;
    }

    /** -> a fresh dining code token for the caller, valid QR_REFRESH_SECONDS. */
    private static JsonElement refreshQrCode(Call call) {
        String token = UUID.randomUUID().toString().replace("-", "");
        State state = state(call);
        synchronized (state) {
            state.qrTokens.put(token, call.session.userId);
        }
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        o.addProperty("vendor", "standin");
        o.addProperty("expiresAt", System.currentTimeMillis() + QR_REFRESH_SECONDS * 1000L);
        o.addProperty("refreshDuration", QR_REFRESH_SECONDS);
        o.addProperty("screenshotWarningContent", "请勿截图转发");
        return o;
    }

    /** -> the access (door) code, only for a caller the seed allows. */
    private static JsonElement accessQrCode(Call call) {
        JsonElement perm = smartCode(call).get("hikVersionPerm");
        boolean allowed = perm != null && perm.getAsBoolean();
        JsonObject o = new JsonObject();
        o.addProperty("hikVersionPerm", allowed);
        if (allowed) {
            o.addProperty("barCode", "ACCESS-" + call.me().code + "-" + System.currentTimeMillis() / 1000);
            o.addProperty("expiresAt", System.currentTimeMillis() + QR_REFRESH_SECONDS * 1000L);
            o.addProperty("refreshDuration", QR_REFRESH_SECONDS);
            o.addProperty("bottomContent", call.me().name);
        }
        return o;
    }

    /** {deviceId, source, token} -> {}: the token must be one this server handed out. */
    private static JsonElement scanQrCode(Call call) {
        String token = call.bodyString("token");
        State state = state(call);
        synchronized (state) {
            if (token == null || !state.qrTokens.containsKey(token)) {
                throw ApiError.invalidParameter();
            }
        }
        return new JsonObject();
    }

    /** -> the dining hall's page for the caller, when the caller's dining account is authorised. */
    private static JsonElement diningHallLogin(Call call) {
        JsonElement auth = smartCode(call).get("diningHallAuth");
        if (auth == null || !auth.getAsBoolean()) {
            throw ApiError.notPermitted();
        }
        return new JsonPrimitive(call.store.base + "/dining/" + call.param(0) + "?user=" + call.me().code);
    }

    // ---- security password ----

    /** -> whether the caller has a security password. */
    private static JsonElement passwordState(Call call) {
        State state = state(call);
        synchronized (state) {
            return AppServer.bool(state.passwords.containsKey(call.session.userId));
        }
    }

    /** {deviceId, os, password (MD5 hex)} -> true when it is the caller's; a wrong one is refused. */
    private static JsonElement verifyPassword(Call call) {
        String given = call.bodyString("password");
        State state = state(call);
        synchronized (state) {
            String mine = state.passwords.get(call.session.userId);
            if (mine == null) {
                throw new ApiError(10114, "请先设置安全密码");
            }
            if (given == null || !mine.equalsIgnoreCase(given)) {
                throw new ApiError(10101, "安全密码错误，请重新输入");
            }
        }
        return AppServer.bool(true);
    }

    // ---- card, daily tasks, visitor name ----

    /** ?mdmCode -> the card of that staff: the company that employs them. */
    private static JsonElement personalCard(Call call) {
        String code = call.query("mdmCode");
        Store.Staff s = code == null ? null : call.store.staffByCode(code);
        if (s == null) {
            s = call.store.staff(code);
        }
        if (s == null) {
            throw ApiError.staffNotFound();
        }
        JsonObject o = new JsonObject();
        o.addProperty("contractSubject", call.store.seed.company.full_name);
        return o;
    }

    /** ?clientType -> {effectiveTime, details}: the seed's tasks, those the caller has seen with status 2. */
    private static JsonElement dailyTasks(Call call) {
        State state = state(call);
        JsonArray details = new JsonArray();
        synchronized (state) {
            Set<Long> viewed = state.viewedTasks.getOrDefault(call.session.userId, new HashSet<>());
            for (JsonElement e : seedArray(call, "dailyTasks")) {
                JsonObject task = e.getAsJsonObject().deepCopy();
                if (viewed.contains(task.get("id").getAsLong())) {
                    task.addProperty("status", 2);
                }
                details.add(task);
            }
        }
        JsonObject o = new JsonObject();
        JsonElement minutes = seed(call).get("dailyTaskMinutes");
        o.addProperty("effectiveTime", minutes == null ? 0 : minutes.getAsInt());
        o.add("details", details);
        return o;
    }

    /** {clientType, id} -> null: the caller has seen that task. */
    private static JsonElement taskViewed(Call call) {
        long id = bodyLong(call, "id");
        boolean known = false;
        for (JsonElement e : seedArray(call, "dailyTasks")) {
            known |= e.getAsJsonObject().get("id").getAsLong() == id;
        }
        if (!known) {
            throw ApiError.invalidParameter();
        }
        State state = state(call);
        synchronized (state) {
            state.viewedTasks.computeIfAbsent(call.session.userId, k -> new HashSet<>()).add(id);
        }
        return JsonNull.INSTANCE;
    }

    static boolean taskSeen(Store store, String userId, long id) {
        State state = existing(store);
        if (state == null) {
            return false;
        }
        synchronized (state) {
            return state.viewedTasks.getOrDefault(userId, new HashSet<>()).contains(id);
        }
    }

    /** {name} -> null: a visitor renames themself; no one else, and not to an empty name. */
    private static JsonElement renameVisitor(Call call) {
        String name = call.bodyString("name");
        if (!call.param(0).equals(call.session.userId)) {
            throw ApiError.notPermitted();
        }
        if (name == null || name.trim().isEmpty()) {
            throw ApiError.invalidParameter();
        }
        call.store.rename(call.me(), name.trim());
        return JsonNull.INSTANCE;
    }
}
