/*
 * Stand-in for the app's backend (not served; it can't be had here): one small HTTP server on 127.0.0.1 that
 * answers the paths the app's Tasks and Retrofit services call, from in-memory state seeded from
 * stubs/resources/standin/appserver/seed.json.
 *
 * Every server base of the app keeps its own path and has its "https://<host>" replaced by this server's base, so
 * the paths here carry the bases' prefixes:
 *   /api/qfin-api/...  the gateway (RceServer): token/*, rce-app/*  -> {"code":0,"data":...,"msg":...}
 *   /api/...           the IM backend (BaseServer, EABConfig app server): user/*, staffs/*, groups/*, ...
 *                      -> {"code":10000,"result":...,"msg":...}
 *   /rce-app/...       absolute URLs built from the RceServer host alone (check for updates) -> gateway envelope
 *   /standin/...       this stand-in's own paths (a message from another user to the logged-in user)
 * Credentials: user/login sets the cookie "rce_session=<session_id>"; the gateway token of a code login is sent as
 * "Authorization: Bearer <token>". Either one identifies the caller's login on every path that needs one.
 */
package standin.appserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.conference.ConferenceServer;
import standin.im.ImServer;

public final class AppServer {

    static final String BASE_PREFIX = "/api";
    static final String GATEWAY_PREFIX = "/api/qfin-api";
    static final String STANDIN_PREFIX = "/standin";
    static final String SESSION_COOKIE = "rce_session";

    /** How a path answers: its envelope, and the refusal it gives a caller without a login (RAW: no envelope). */
    enum Role { CLASSIC, GATEWAY, RAW }

    interface Handler {
        JsonElement handle(Call call);
    }

    private static final class Route {
        final Role role;
        final String method;
        final Pattern pattern;
        final boolean open;
        final Handler handler;

        Route(Role role, String method, String path, boolean open, Handler handler) {
            this.role = role;
            this.method = method;
            this.pattern = Pattern.compile(path);
            this.open = open;
            this.handler = handler;
        }
    }

    /** Collects the routes; a path is a regular expression whose groups are the path parameters. */
    static final class Routes {
        private final List<Route> list = new ArrayList<>();

        /** A path of the IM backend (BaseServer), e.g. "/user/login"; open paths need no login. */
        void classic(String method, String path, boolean open, Handler handler) {
            list.add(new Route(Role.CLASSIC, method, BASE_PREFIX + path, open, handler));
        }

        /** A path of the gateway (RceServer), e.g. "/token/sms/send". */
        void gateway(String method, String path, boolean open, Handler handler) {
            list.add(new Route(Role.GATEWAY, method, GATEWAY_PREFIX + path, open, handler));
        }

        /** A path at the root of the host with the gateway's envelope. */
        void root(String method, String path, boolean open, Handler handler) {
            list.add(new Route(Role.GATEWAY, method, path, open, handler));
        }

        /** A path at the root of the host whose handler gives the whole answer. */
        void raw(String method, String path, boolean open, Handler handler) {
            list.add(new Route(Role.RAW, method, path, open, handler));
        }
    }

    private static HttpServer server;
    private static ExecutorService executor;
    private static volatile Store store;
    private static String base;
    private static List<Route> routes;

    private AppServer() {
    }

    /**
     * Starts the server on an ephemeral port of 127.0.0.1 with the state of seed.json, once; later calls return
     * the running server's base. Returns the base, "http://127.0.0.1:<port>".
     */
    public static synchronized String start() {
        if (server != null) {
            return base;
        }
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            base = "http://127.0.0.1:" + http.getAddress().getPort();
            store = new Store(base);
            ConferenceServer.start();
            Routes r = new Routes();
            LoginApi.register(r);
            PeopleApi.register(r);
            GroupAdminApi.register(r);
            ProfileExtrasApi.register(r);
            MeApi.register(r);
            ContactsApi.register(r);
            GroupsApi.register(r);
            DevicesApi.register(r);
            MeetingApi.register(r);
            AppsApi.register(r);
            SearchApi.register(r);
            ScheduleApi.register(r);
            RoomApi.register(r);
            ConversationsApi.register(r);
            LinksApi.register(r);
            ChatApi.register(r);
            PublicServiceApi.register(r);
            CollectorApi.register(r);
            StickersApi.register(r);
            SaseApi.register(r);
            WebEntriesApi.register(r);
            routes = r.list;
            executor = Executors.newCachedThreadPool(task -> {
                Thread t = new Thread(task, "standin-appserver");
                t.setDaemon(true);
                return t;
            });
            http.setExecutor(executor);
            http.createContext("/", AppServer::serve);
            http.start();
            server = http;
            return base;
        } catch (IOException e) {
            throw new IllegalStateException("the app-server stand-in can't listen on 127.0.0.1", e);
        }
    }

    /** Stops the server; the next start begins again from seed.json. */
    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        executor.shutdownNow();
        ConferenceServer.stop();
        server = null;
        executor = null;
        store = null;
        base = null;
        routes = null;
    }

    /**
     * The code last sent to a mobile number or e-mail address by token/sms/send or token/email/send (what the
     * user reads on the phone or in the mail), or null when none is pending.
     */
    public static String lastCode(String account) {
        Store s = store;
        return s == null ? null : s.lastCode(account);
    }

    /** Whether the user keeps the group among the saved groups ("my groups"). */
    public static boolean savedGroup(String userId, String groupId) {
        Store s = store;
        return s != null && s.isFavGroup(userId, groupId);
    }

    /** Whether the user pays special attention to the person (or group), as the server holds it. */
    public static boolean specialAttention(String userId, String targetId) {
        Store s = running();
        synchronized (s) {
            return s.attention.getOrDefault(userId, new java.util.LinkedHashMap<>()).containsKey(targetId);
        }
    }

    /** The icon (emoji code) of the user's own personal status of that title, or null when there is none. */
    public static String statusIcon(String userId, String title) {
        return MeApi.ownStatusIcon(running(), userId, title);
    }

    /** The end time (epoch millis) of the user's own personal status of that title, or 0 when there is none. */
    public static long statusEnd(String userId, String title) {
        return MeApi.ownStatusEnd(running(), userId, title);
    }

    /**
     * A desktop client of the user logs in (as if the phone had confirmed its QR code before): the user's login
     * status shows it, and the phone can lock, unlock and log it out.
     */
    public static void signInDesktop(String userId) {
        Store s = running();
        synchronized (s) {
            s.devices(userId).desktop = DevicesApi.DESKTOP_PC;
        }
    }

    /** Whether a desktop client of the user is logged in, and whether its screen is locked. */
    public static boolean desktopSignedIn(String userId) {
        Store s = running();
        synchronized (s) {
            return s.devices(userId).desktop != null;
        }
    }

    public static boolean desktopLocked(String userId) {
        Store s = running();
        synchronized (s) {
            return s.devices(userId).desktopLocked;
        }
    }

    /** Whether the user's phone notifies while a desktop client is logged in. */
    public static boolean mobileNotify(String userId) {
        Store s = running();
        synchronized (s) {
            return s.devices(userId).mobileNotify;
        }
    }

    /**
     * The token of a QR code a desktop client shows to log in (zeroTrust: the zero-trust login of a PC), what the
     * phone's scanner reads from it.
     */
    public static String desktopLoginCode(boolean zeroTrust) {
        return running().newDesktopLogin(zeroTrust).token;
    }

    /** The user who confirmed the desktop login of that token, or null while none has. */
    public static String desktopLoginConfirmedBy(String token) {
        Store s = running();
        synchronized (s) {
            Store.DesktopLogin login = s.desktopLogin(token);
            return login == null ? null : login.confirmedBy;
        }
    }

    static Store running() {
        Store s = store;
        if (s == null) {
            throw new IllegalStateException("the app-server stand-in is not running");
        }
        return s;
    }

    /**
     * A message that another user sends: it reaches the logged-in user's IM client when that user is the private
     * receiver (conversationType 1, targetId the receiver) or a member of the group (conversationType 3, targetId
     * the group). objectName is the content's MessageTag value, e.g. "RC:TxtMsg", and contentJson what its
     * encode() gives, e.g. {"content":"hello"}. Returns the message's uid, or null when no client of the receiver
     * is connected.
     */
    public static String sendAs(String fromUserId, int conversationType, String targetId, String objectName,
                                String contentJson) {
        Store s = store;
        if (s == null) {
            throw new IllegalStateException("the app-server stand-in is not running");
        }
        Store.Staff sender = s.staff(fromUserId);
        if (sender == null || sender.state == Store.STATE_DELETED) {
            throw new IllegalArgumentException("unknown sender " + fromUserId);
        }
        if (objectName == null || objectName.isEmpty()) {
            throw new IllegalArgumentException("no objectName");
        }
        if (conversationType == 3) {
            Store.Group group = s.group(targetId);
            if (group == null || group.status == Store.GROUP_DISMISSED || !s.isMember(group, fromUserId)) {
                throw new IllegalArgumentException(fromUserId + " is not in group " + targetId);
            }
        } else if (conversationType == 1) {
            if (s.staff(targetId) == null) {
                throw new IllegalArgumentException("unknown receiver " + targetId);
            }
        } else {
            throw new IllegalArgumentException("conversation type " + conversationType + " is not sent by users");
        }
        return ImServer.deliver(fromUserId, conversationType, targetId, objectName,
                contentJson == null ? "{}" : contentJson);
    }

    /** The user's RCE login expires on the server, as it does at the end of its lifetime: the app must log in again. */
    public static void expireSession(String userId) {
        running().expireRceSessions(userId);
    }

    /** An administrator removes a colleague from the company's directory, as the admin console does. */
    public static void removeStaff(String userId) {
        Store s = running();
        s.remove(s.staff(userId));
    }

    /** A member renames a group on another device: the server keeps the new name before the rename is pushed. */
    public static void renameGroup(String groupId, String name) {
        Store s = running();
        s.renameGroup(s.group(groupId), name);
    }

    /** A member sets the group's portrait on another device: the server keeps the picture's address. */
    public static void setGroupPortrait(String groupId, String portraitUrl) {
        Store s = running();
        s.setGroupPortrait(s.group(groupId), portraitUrl);
    }

    /** A meeting another user starts on their own device: {meetingNo, joinPwd, room id, host password}. */
    public static String[] startMeetingAs(String hostId, String title) {
        return MeetingApi.startAs(hostId, title);
    }

    /** The call-quality reports users sent (feedback/save), oldest first. */
    public static List<JsonObject> meetingFeedback() {
        return MeetingApi.feedbackReports();
    }

    /**
     * A schedule another user saves on their own device, inviting members: on a day (yyyy-MM-dd) from one time to
     * another (HH:mm, China's wall time, as the backend keeps them). Returns its id.
     */
    public static int saveScheduleAs(String creatorId, String title, String date, String from, String to,
                                     String... memberIds) {
        return ScheduleApi.saveAs(creatorId, title, date, from, to, memberIds);
    }

    /** A member's answer to a schedule: 0 none yet, 1 accepted, 2 refused; null when the schedule is gone. */
    public static Integer scheduleAnswer(int scheduleId, String memberId) {
        return ScheduleApi.answerOf(scheduleId, memberId);
    }

    /** The user a web ticket was issued for, or null for a ticket this server never issued. */
    public static String ticketUser(String ticket) {
        return AppsApi.ticketUser(store, ticket);
    }

    /** The uids of the messages the user keeps on the server to handle later, in the order they were added. */
    public static List<String> laterMessageUids(String userId) {
        List<String> uids = new ArrayList<>();
        for (JsonObject item : AppsApi.laterOf(store, userId)) {
            uids.add(item.getAsJsonObject("later_deal_with_content").get("content_id").getAsString());
        }
        return uids;
    }

    /**
     * Publishes a version of the app: the next check for updates offers it to an older app, forced when
     * forceUpgrade is 1 (0: normal, 2: weak). Its package is downloaded from this server.
     */
    public static void publishAppVersion(String versionName, long versionCode, int forceUpgrade) {
        Store s = store;
        if (s == null) {
            throw new IllegalStateException("the app-server stand-in is not running");
        }
        synchronized (s) {
            JsonObject v = s.seed.appVersion;
            v.addProperty("versionName", versionName);
            v.addProperty("versionCode", versionCode);
            v.addProperty("forceUpgrade", forceUpgrade);
            v.addProperty("downloadUrl", base + STANDIN_PREFIX + "/app/" + versionName + ".apk");
        }
    }

    /**
     * An administrator publishes the prepared daily pop-up tasks (the seed's me.dailyTaskDrafts): the app shows each
     * one until seen, at most one every minutes; their images are served by the media service.
     */
    public static void publishDailyTasks(int minutes) {
        Store s = running();
        synchronized (s) {
            s.seed.me.add("dailyTasks", s.seed.me.get("dailyTaskDrafts").deepCopy());
            s.seed.me.addProperty("dailyTaskMinutes", minutes);
            for (Map.Entry<String, JsonElement> image : s.seed.me.getAsJsonObject("dailyTaskImages").entrySet()) {
                s.media.put(image.getKey(), java.util.Base64.getDecoder().decode(image.getValue().getAsString()));
            }
        }
    }

    /** Whether the user's app reported the daily pop-up task seen. */
    public static boolean dailyTaskSeen(String userId, long id) {
        return MeApi.taskSeen(running(), userId, id);
    }

    /**
     * The canteen's system authorises the user's dining account (psnType 1 employee, 2 guest, 3 executive), with
     * its wallet and subsidy balances in fen; until then the dining code answers unauthorised, with no balances.
     */
    public static void authoriseDiningHall(String userId, int psnType, int walletBal, int subsidyBal) {
        Store s = running();
        synchronized (s) {
            JsonObject all = s.seed.me.getAsJsonObject("smartCode");
            if (!all.has(userId)) {
                all.add(userId, new JsonObject());
            }
            JsonObject code = all.getAsJsonObject(userId);
            code.addProperty("diningHallAuth", true);
            code.addProperty("diningHallPsnType", psnType);
            code.addProperty("diningHallWalletBal", walletBal);
            code.addProperty("diningHallSubsidyBal", subsidyBal);
            code.addProperty("diningHallAccBal", walletBal + subsidyBal);
        }
    }

    /** Grants every staff member a menu or feature permission (permitCode), as from the next login. */
    public static void grantPermission(String permitCode) {
        Store s = store;
        if (s == null) {
            throw new IllegalStateException("the app-server stand-in is not running");
        }
        synchronized (s) {
            s.seed.permissions.add(permitCode);
        }
    }

    /** Another user's device uploads a file to the media service; its address there. */
    public static String uploadAs(String key, byte[] file) {
        Store s = running();
        synchronized (s) {
            s.media.put(key, file);
        }
        return base + MEDIA_PREFIX + "files/" + key;
    }

    // ---- HTTP ----

    /** The media file service the image token names: POST upload (multipart token, key, file), GET files/{key}. */
    static final String MEDIA_PREFIX = STANDIN_PREFIX + "/media/";

    /** The media service's address without the scheme, as an image token gives it. */
    static String mediaHost() {
        return base.substring(base.indexOf("://") + 3) + MEDIA_PREFIX.substring(0, MEDIA_PREFIX.length() - 1);
    }

    private static void media(HttpExchange exchange, Store s, String rest, String method) throws IOException {
        if ("POST".equals(method) && rest.equals("upload")) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            String all = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String key = null;
            byte[] file = null;
            for (String part : all.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String head = part.substring(0, split);
                String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                if (head.contains("filename=")) {
                    file = content.getBytes(StandardCharsets.ISO_8859_1);
                } else if (head.contains("name=\"key\"")) {
                    key = content;
                }
            }
            if (key == null || file == null) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            synchronized (s) {
                s.media.put(key, file);
            }
            JsonObject url = new JsonObject();
            url.addProperty("type", 0);
            url.addProperty("path", "/" + key);
            JsonObject answer = new JsonObject();
            answer.add("rc_url", url);
            send(exchange, 200, answer, null);
            return;
        }
        byte[] file;
        synchronized (s) {
            file = rest.startsWith("files/") ? s.media.get(rest.substring(6)) : null;
        }
        if (!"GET".equals(method) || file == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, file.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file);
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            Store s = store;
            List<Route> table = routes;
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (s == null || table == null) {
                send(exchange, 503, error(Role.GATEWAY, new ApiError(503, "stopped")), null);
                return;
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.startsWith(MEDIA_PREFIX)) {
                media(exchange, s, path.substring(MEDIA_PREFIX.length()), method);
                return;
            }
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JsonObject body = parseBody(new java.io.ByteArrayInputStream(raw));
            if (path.startsWith(STANDIN_PREFIX + "/app/") && "GET".equals(method)) {
                // a published package: what the installer is handed does not matter here
                byte[] apk = ("stand-in package " + path.substring(STANDIN_PREFIX.length() + 5))
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, apk.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(apk);
                }
                return;
            }
            if (path.equals(BASE_PREFIX + "/token/user/query/sso")) {
                // the intranet portal a tunnel page probes: reached only through the tunnel, whose core carries no
                // traffic here, so the connection drops unanswered
                return;
            }
            if (path.equals(STANDIN_PREFIX + "/im/send") && "POST".equals(method)) {
                send(exchange, 200, standinSend(body), null);
                return;
            }
            for (Route route : table) {
                Matcher m = route.pattern.matcher(path);
                if (!route.method.equals(method) || !m.matches()) {
                    continue;
                }
                List<String> params = new ArrayList<>();
                for (int i = 1; i <= m.groupCount(); i++) {
                    params.add(m.group(i));
                }
                Call call = new Call(s, params, query, body, session(s, exchange));
                call.raw = raw;
                call.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                JsonObject answer;
                try {
                    if (!route.open && (call.session == null
                            || (route.role == Role.CLASSIC && call.session.sessionId == null))) {
                        throw route.role == Role.CLASSIC ? ApiError.noLogin() : ApiError.gatewayNoLogin();
                    }
                    answer = success(route.role, route.handler.handle(call));
                } catch (ApiError e) {
                    answer = error(route.role, e);
                }
                send(exchange, 200, answer, call.setCookies);
                return;
            }
            String accept = exchange.getRequestHeaders().getFirst("Accept");
            if ("GET".equals(method) && (accept != null && accept.contains("text/html")
                    || path.equals("/terms") || path.equals("/privacy"))) {
                // the user agreement and privacy policy at the site's root (PrivacyUtils), or a page of the intranet
                // web services (doc service, approval centre, articles): not here, so the stand-in's page names the
                // address it stands for
                String name = path.replace("&", "&amp;").replace("<", "&lt;");
                byte[] page = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name
                        + "</title></head><body><p>" + name + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html;charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page);
                }
                return;
            }
            System.err.println("AppServer: no path " + method + " " + path);
            send(exchange, 404, error(path.startsWith(GATEWAY_PREFIX) || !path.startsWith(BASE_PREFIX)
                    ? Role.GATEWAY : Role.CLASSIC, new ApiError(404, "not found")), null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, error(Role.GATEWAY, new ApiError(500, String.valueOf(e))), null);
        } finally {
            exchange.close();
        }
    }

    /** POST /standin/im/send {fromUserId, conversationType, targetId, objectName, content}. */
    private static JsonObject standinSend(JsonObject body) {
        Call call = new Call(store, new ArrayList<>(), new HashMap<>(), body, null);
        try {
            String uid = sendAs(call.bodyString("fromUserId"), call.bodyInt("conversationType", 0),
                    call.bodyString("targetId"), call.bodyString("objectName"), call.bodyString("content"));
            JsonObject data = new JsonObject();
            data.addProperty("uid", uid);
            data.addProperty("delivered", uid != null);
            return success(Role.GATEWAY, data);
        } catch (IllegalArgumentException e) {
            return error(Role.GATEWAY, new ApiError(10006, e.getMessage()));
        }
    }

    /** The login the request's credential belongs to: the RCE session cookie, else the gateway token. */
    private static Store.Session session(Store s, HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && SESSION_COOKIE.equals(kv[0].trim())) {
                    Store.Session session = s.sessionById(kv[1].trim());
                    if (session != null) {
                        return session;
                    }
                }
            }
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null) {
            String token = authorization.trim();
            if (token.regionMatches(true, 0, "Bearer ", 0, 7)) {
                token = token.substring(7).trim();
            }
            return s.sessionByGatewayToken(token);
        }
        return null;
    }

    private static JsonObject success(Role role, JsonElement payload) {
        if (role == Role.RAW) {
            return payload.getAsJsonObject();
        }
        JsonObject o = new JsonObject();
        if (role == Role.CLASSIC) {
            o.addProperty("code", 10000);
            o.addProperty("msg", "success");
            o.add("result", payload == null ? JsonNull.INSTANCE : payload);
        } else {
            o.addProperty("code", 0);
            o.addProperty("msg", "成功");
            o.addProperty("success", true);
            o.add("data", payload == null ? JsonNull.INSTANCE : payload);
        }
        return o;
    }

    private static JsonObject error(Role role, ApiError e) {
        JsonObject o = new JsonObject();
        o.addProperty("code", e.code);
        o.addProperty("msg", e.getMessage());
        if (role == Role.GATEWAY) {
            o.addProperty("success", false);
        }
        return o;
    }

    private static void send(HttpExchange exchange, int status, JsonObject answer, List<String> cookies)
            throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        if (cookies != null) {
            for (String cookie : cookies) {
                exchange.getResponseHeaders().add("Set-Cookie", cookie);
            }
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** The JSON object the request carries; an empty object for no body, "null" or anything else. */
    private static JsonObject parseBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        String text = buf.toString(StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        JsonObject other = new JsonObject();
        // a body that is no JSON object (a multipart upload) is kept as its text
        other.addProperty("_raw", text);
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : other;
        } catch (RuntimeException e) {
            return other;
        }
    }

    static JsonElement bool(boolean value) {
        return new JsonPrimitive(value);
    }
}
