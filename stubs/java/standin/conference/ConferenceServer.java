/*
 * Stand-in for the video-conference server (MCU) the conference SDK (com.selbemex) talks to (not served; it can't
 * be had here): one host on 127.0.0.1 that answers the SDK's REST paths under /api/services/<conference>/ and its
 * event socket /wapi/services/<conference>/wsevents?token=. A request's connection goes, by its first request,
 * to a JDK HTTP server (REST) or a Java-WebSocket server (the event socket) behind the one port.
 *
 * Conferences are opened by the app-server stand-in when a meeting starts or a call gets its room (open), with
 * a host PIN and a guest PIN, and the app server's checkJoin answers for them (checkJoin). A session
 * (new_session) needs the conference's PIN: the host PIN makes the participant a host ("chair"), the guest PIN a
 * guest; a wrong PIN is refused. Participants, their mute and camera state, the host's controls (mute one or all,
 * turn off a camera, remove someone, lock, end for all) and chat reach every participant's event socket as the
 * SDK's events (participant_create/update/delete, service_update, message_received, disconnect). A call offer is
 * answered with the conference's mixed stream (one audio and one video track). join() lets a participant of
 * another device (another user of a test) take part, sending from the SSRC a test gives (an unsigned 32-bit
 * number).
 */
package standin.conference;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class ConferenceServer {

    static final String REASON_ENDED = "Conference terminated by another participant";
    static final String REASON_REMOVED = "Disconnected by another participant";
    static final String REASON_DUPLICATE = "same account enter meeting again";
    private static final int TOKEN_EXPIRES_S = 120;

    static final class Conference {
        final String alias;
        final String title;
        final String hostPin;
        final String guestPin;
        final String serviceUuid = UUID.randomUUID().toString();
        final Map<String, Participant> participants = new ConcurrentHashMap<>();
        volatile boolean locked;
        volatile boolean guestsMuted;
        volatile boolean ended;

        Conference(String alias, String title, String hostPin, String guestPin) {
            this.alias = alias;
            this.title = title;
            this.hostPin = hostPin;
            this.guestPin = guestPin;
        }
    }

    static final class Participant {
        final String uuid = UUID.randomUUID().toString();
        final String token = UUID.randomUUID().toString();
        final String displayName;
        final String checkdup;
        final long startTime = System.currentTimeMillis() / 1000;
        volatile boolean host;
        volatile boolean muted;
        volatile boolean videoMuted;
        volatile boolean handRaised;
        volatile int localAudio;
        volatile int localCamera;
        volatile int rotation;
        volatile long senderSsrc;
        volatile String callUuid;
        volatile WebSocket socket;

        Participant(String displayName, String checkdup, boolean host) {
            this.displayName = displayName;
            this.checkdup = checkdup;
            this.host = host;
        }
    }

    private static final Map<String, Conference> CONFERENCES = new ConcurrentHashMap<>();
    private static ServerSocket front;
    private static HttpServer rest;
    private static EventServer events;
    private static ExecutorService threads;
    private static String host;

    private ConferenceServer() {
    }

    /** Starts the server once; returns its host, "127.0.0.1:<port>" (the checkJoin answer's mcuHost). */
    public static synchronized String start() {
        if (front != null) {
            return host;
        }
        try {
            threads = Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "standin-conference");
                thread.setDaemon(true);
                return thread;
            });
            rest = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            rest.setExecutor(threads);
            rest.createContext("/api/services/", ConferenceServer::serve);
            rest.start();
            events = new EventServer();
            events.start();
            if (!events.started.await(10, TimeUnit.SECONDS)) {
                throw new IOException("the event socket did not start");
            }
            front = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
            host = "127.0.0.1:" + front.getLocalPort();
            ServerSocket listening = front;
            threads.execute(() -> accept(listening));
            return host;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("the conference-server stand-in can't listen on 127.0.0.1", e);
        }
    }

    /** Stops the server and forgets its conferences. */
    public static synchronized void stop() {
        if (front == null) {
            return;
        }
        try {
            front.close();
            events.stop(100);
        } catch (IOException | InterruptedException ignored) {
            // closing anyway
        }
        rest.stop(0);
        threads.shutdownNow();
        CONFERENCES.clear();
        front = null;
        rest = null;
        events = null;
        threads = null;
        host = null;
    }

    /** Opens (or reopens) a conference; an empty guest PIN lets guests in without one. */
    public static void open(String alias, String title, String hostPin, String guestPin) {
        Conference old = CONFERENCES.get(alias);
        if (old != null && !old.ended) {
            return;
        }
        CONFERENCES.put(alias, new Conference(alias, title, hostPin, guestPin == null ? "" : guestPin));
    }

    /** Ends a conference for everyone in it (as the host's "end for all" does). */
    public static void close(String alias) {
        Conference conference = CONFERENCES.get(alias);
        if (conference != null) {
            end(conference);
        }
    }

    /** Locks the conference (as its host's lock does): no guest gets in, whatever its PIN. */
    public static void lock(String alias) {
        Conference conference = CONFERENCES.get(alias);
        conference.locked = true;
        broadcast(conference, event("service_update", status(conference)), null);
    }

    /** Whether the conference is open and has someone in it. */
    public static boolean inProgress(String alias) {
        Conference conference = CONFERENCES.get(alias);
        return conference != null && !conference.ended && !conference.participants.isEmpty();
    }

    /** The names of the participants in the conference. */
    public static List<String> participantNames(String alias) {
        List<String> names = new ArrayList<>();
        Conference conference = CONFERENCES.get(alias);
        if (conference != null) {
            for (Participant p : conference.participants.values()) {
                names.add(p.displayName);
            }
        }
        return names;
    }

    /** The participant of that name as the conference's events show it (mute, camera, role), or null. */
    public static JsonObject participant(String alias, String displayName) {
        Conference conference = CONFERENCES.get(alias);
        if (conference != null) {
            for (Participant p : conference.participants.values()) {
                if (p.displayName.equals(displayName)) {
                    return participant(p);
                }
            }
        }
        return null;
    }

    /**
     * A participant from another device joins with the PIN (no event socket of its own); returns its uuid, or
     * null when the conference or the PIN refuses it.
     */
    public static String join(String alias, String pin, String displayName) {
        return join(alias, pin, displayName, 0);
    }

    /** As join(alias, pin, displayName), the participant sending from senderSsrc. */
    public static String join(String alias, String pin, String displayName, long senderSsrc) {
        Conference conference = CONFERENCES.get(alias);
        if (conference == null || conference.ended) {
            return null;
        }
        Boolean host = role(conference, pin);
        if (host == null) {
            return null;
        }
        Participant p = new Participant(displayName, null, host);
        p.callUuid = UUID.randomUUID().toString();
        p.senderSsrc = senderSsrc;
        conference.participants.put(p.uuid, p);
        broadcast(conference, event("participant_create", participant(p)), p);
        return p.uuid;
    }

    /** A participant from another device leaves. */
    public static void leave(String alias, String uuid) {
        Conference conference = CONFERENCES.get(alias);
        Participant p = conference == null ? null : conference.participants.remove(uuid);
        if (p != null) {
            broadcast(conference, deleted(p), null);
        }
    }

    /**
     * The answer of the meeting API's checkJoin for {joinAccount, joinPwd, participantName}: code 200 with the
     * conference's host, alias and the PIN given; 404 for an unknown or ended conference, 403 for a wrong PIN.
     */
    public static JsonObject checkJoin(JsonObject request) {
        JsonObject answer = new JsonObject();
        String account = string(request, "joinAccount");
        String pin = string(request, "joinPwd");
        Conference conference = account == null ? null : CONFERENCES.get(account);
        if (conference == null || conference.ended) {
            answer.addProperty("code", 404);
            answer.addProperty("results", "会议不存在或已结束");
        } else if (role(conference, pin == null ? "" : pin) == null) {
            answer.addProperty("code", 403);
            answer.addProperty("results", "会议密码错误");
        } else {
            JsonObject results = new JsonObject();
            results.addProperty("mcuHost", host);
            results.addProperty("alias", conference.alias);
            results.addProperty("password", pin == null ? "" : pin);
            results.addProperty("sipkey", conference.alias);
            results.addProperty("companyId", "");
            results.addProperty("isRecord", false);
            results.addProperty("isLive", false);
            answer.addProperty("code", 200);
            answer.add("results", results);
        }
        return answer;
    }

    /** true: host, false: guest, null: refused. */
    private static Boolean role(Conference conference, String pin) {
        if (conference.hostPin.equals(pin)) {
            return true;
        }
        if (conference.guestPin.isEmpty() || conference.guestPin.equals(pin)) {
            return conference.locked ? null : Boolean.FALSE;
        }
        return null;
    }

    // ---- the front port: each connection goes to the REST server or the event socket by its first request ----

    private static void accept(ServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                Socket client = listening.accept();
                threads.execute(() -> route(client));
            } catch (IOException | RuntimeException e) {
                return;
            }
        }
    }

    private static void route(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).contains("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    client.close();
                    return;
                }
                head.write(b);
            }
            boolean upgrade = head.toString(StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT)
                    .contains("upgrade: websocket");
            Socket backend = new Socket("127.0.0.1", upgrade ? events.getPort() : rest.getAddress().getPort());
            backend.getOutputStream().write(head.toByteArray());
            threads.execute(() -> pump(in, backend, client));
            pump(backend.getInputStream(), client, backend);
        } catch (IOException e) {
            closeQuietly(client);
        }
    }

    private static void pump(InputStream from, Socket to, Socket source) {
        byte[] buffer = new byte[8192];
        try {
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = from.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // the other side went away
        } finally {
            closeQuietly(to);
            closeQuietly(source);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    // ---- REST ----

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            String[] parts = exchange.getRequestURI().getPath().substring("/api/services/".length()).split("/");
            Conference conference = CONFERENCES.get(URLDecoder.decode(parts[0], StandardCharsets.UTF_8));
            String path = String.join("/", java.util.Arrays.copyOfRange(parts, 1, parts.length));
            JsonObject body = body(exchange.getRequestBody());
            if (conference == null) {
                send(exchange, 404, failed("Conference not found"));
                return;
            }
            if (path.equals("new_session")) {
                send(exchange, 200, newSession(conference, exchange.getRequestHeaders().getFirst("pin"), body));
                return;
            }
            Participant me = byToken(conference, token(exchange));
            if (me == null) {
                send(exchange, 403, failed("Invalid token"));
                return;
            }
            JsonObject answer = handle(conference, me, path, body);
            send(exchange, answer == null ? 404 : answer.has("status") && "failed".equals(string(answer, "status"))
                    ? 403 : 200, answer == null ? failed("Not found: " + path) : answer);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, failed(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private static JsonObject newSession(Conference conference, String pin, JsonObject body) {
        if (conference.ended) {
            return failed("Conference has ended");
        }
        Boolean host = role(conference, pin == null ? "" : pin);
        if (host == null) {
            return failed(conference.locked ? "Conference is locked" : "Invalid PIN");
        }
        String checkdup = string(body, "checkdup");
        if (checkdup != null) {
            for (Participant other : conference.participants.values()) {
                if (checkdup.equals(other.checkdup)) {
                    remove(conference, other, REASON_DUPLICATE);
                }
            }
        }
        String name = string(body, "display_name");
        Participant p = new Participant(name == null ? "" : name, checkdup, host);
        p.muted = !host && conference.guestsMuted;
        conference.participants.put(p.uuid, p);
        JsonObject result = new JsonObject();
        result.addProperty("token", p.token);
        result.addProperty("participant_uuid", p.uuid);
        result.addProperty("role", host ? "HOST" : "GUEST");
        result.addProperty("owner", "");
        result.addProperty("service_uuid", conference.serviceUuid);
        result.addProperty("service_type", "conference");
        result.addProperty("current_service_type", "conference");
        result.addProperty("call_type", "video");
        result.addProperty("chat_enabled", true);
        result.addProperty("guests_can_present", true);
        result.addProperty("expires", TOKEN_EXPIRES_S);
        broadcast(conference, event("participant_create", participant(p)), p);
        return success(result);
    }

    /** The answer to one of a participant's requests, or null for a path this server does not know. */
    private static JsonObject handle(Conference conference, Participant me, String path, JsonObject body) {
        String[] parts = path.split("/");
        switch (path) {
            case "refresh_session": {
                JsonObject result = new JsonObject();
                result.addProperty("token", me.token);
                result.addProperty("role", me.host ? "HOST" : "GUEST");
                result.addProperty("expires", TOKEN_EXPIRES_S);
                return success(result);
            }
            case "service_status":
                return success(status(conference));
            case "end_session":
                if (conference.participants.remove(me.uuid) != null) {
                    broadcast(conference, deleted(me), me);
                }
                return success(null);
            case "message": {
                JsonObject message = new JsonObject();
                message.addProperty("origin", me.displayName);
                message.addProperty("uuid", me.uuid);
                message.addProperty("type", string(body, "type"));
                message.addProperty("payload", string(body, "payload"));
                broadcast(conference, event("message_received", message), null);
                return success(true);
            }
            case "disconnect":
            case "lock":
            case "unlock":
            case "muteguests":
            case "unmuteguests":
                if (!me.host) {
                    return failed("Only a host can do this");
                }
                if (path.equals("disconnect")) {
                    end(conference);
                } else if (path.endsWith("lock")) {
                    conference.locked = path.equals("lock");
                    broadcast(conference, event("service_update", status(conference)), null);
                } else {
                    conference.guestsMuted = path.equals("muteguests");
                    for (Participant p : conference.participants.values()) {
                        if (!p.host) {
                            p.muted = conference.guestsMuted;
                            broadcast(conference, event("participant_update", participant(p)), null);
                        }
                    }
                    broadcast(conference, event("service_update", status(conference)), null);
                }
                return success(true);
            default:
                break;
        }
        if (parts.length >= 3 && parts[0].equals("participants")) {
            Participant target = conference.participants.get(parts[1]);
            if (target == null) {
                return failed("Participant not found");
            }
            if (parts[2].equals("calls")) {
                return call(conference, target, parts, body);
            }
            boolean self = target == me;
            switch (parts[2]) {
                case "changeLocalStatus":
                    if (!self) {
                        return failed("Only the participant itself can do this");
                    }
                    target.localAudio = body.has("local_audio") ? body.get("local_audio").getAsInt() : target.localAudio;
                    target.localCamera = body.has("local_camera") ? body.get("local_camera").getAsInt()
                            : target.localCamera;
                    target.rotation = body.has("rotation") ? body.get("rotation").getAsInt() : target.rotation;
                    break;
                case "raisehand":
                case "clearhand":
                    if (!self && !me.host) {
                        return failed("Only a host can do this");
                    }
                    target.handRaised = parts[2].equals("raisehand");
                    break;
                case "mute":
                case "unmute":
                case "hard_vmute":
                case "hard_uvmute":
                case "disconnect":
                    if (!self && !me.host) {
                        return failed("Only a host can do this");
                    }
                    if (parts[2].equals("disconnect")) {
                        remove(conference, target, REASON_REMOVED);
                        return success(true);
                    }
                    if (parts[2].endsWith("mute") && !parts[2].contains("vmute")) {
                        target.muted = parts[2].equals("mute");
                    } else {
                        target.videoMuted = parts[2].equals("hard_vmute");
                    }
                    break;
                default:
                    return null;
            }
            broadcast(conference, event("participant_update", participant(target)), null);
            return success(true);
        }
        return null;
    }

    /** participants/<uuid>/calls: a new call (an offer, answered), or calls/<call uuid>/<action>. */
    private static JsonObject call(Conference conference, Participant target, String[] parts, JsonObject body) {
        if (parts.length == 3 || (parts.length == 5 && parts[4].equals("update"))) {
            String offer = string(body, "sdp");
            if (offer == null || !offer.startsWith("v=0")) {
                return failed("Invalid SDP");
            }
            target.callUuid = parts.length == 3 ? UUID.randomUUID().toString() : parts[3];
            JsonObject result = new JsonObject();
            result.addProperty("call_uuid", target.callUuid);
            result.addProperty("sdp", answer(conference, offer));
            broadcast(conference, event("participant_update", participant(target)), null);
            return success(result);
        }
        if (parts.length == 5 && parts[3].equals(target.callUuid)) {
            if (parts[4].equals("disconnect")) {
                target.callUuid = null;
                broadcast(conference, event("participant_update", participant(target)), null);
            }
            return success(true);
        }
        return failed("Call not found");
    }

    /**
     * The answer to an offer: each of its m-sections with the first codec it lists (and that codec's
     * retransmission), and the conference's mixed audio and video tracks (stream "mcu-<alias>").
     */
    static String answer(Conference conference, String offer) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\no=- ").append(Math.abs(conference.serviceUuid.hashCode())).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\nt=0 0\r\n");
        String stream = "mcu-" + conference.alias;
        List<List<String>> sections = new ArrayList<>();
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                sections.add(new ArrayList<>());
            }
            if (!sections.isEmpty()) {
                sections.get(sections.size() - 1).add(line);
            }
        }
        List<String> mids = new ArrayList<>();
        for (List<String> section : sections) {
            for (String line : section) {
                if (line.startsWith("a=mid:")) {
                    mids.add(line.substring(6));
                }
            }
        }
        if (!mids.isEmpty()) {
            sdp.append("a=group:BUNDLE ").append(String.join(" ", mids)).append("\r\n");
        }
        sdp.append("a=msid-semantic: WMS ").append(stream).append("\r\n");
        int ssrc = 100000;
        for (List<String> section : sections) {
            String[] m = section.get(0).split(" ");
            String kind = m[0].substring(2);
            String primary = m.length > 3 ? m[3] : "0";
            String rtx = null;
            for (String line : section) {
                if (line.startsWith("a=fmtp:") && line.endsWith("apt=" + primary)) {
                    rtx = line.substring(7, line.indexOf(' '));
                }
            }
            sdp.append(m[0]).append(' ').append(m[1]).append(' ').append(m[2]).append(' ').append(primary)
                    .append(rtx == null ? "" : " " + rtx).append("\r\n");
            sdp.append("c=IN IP4 127.0.0.1\r\n");
            for (String line : section) {
                boolean codecLine = line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:")
                        || line.startsWith("a=rtcp-fb:");
                String pt = codecLine ? line.substring(line.indexOf(':') + 1).split(" ")[0] : null;
                if (codecLine ? pt.equals(primary) || pt.equals(rtx)
                        : line.startsWith("a=mid:") || line.startsWith("a=rtcp-mux") || line.startsWith("a=crypto:")) {
                    sdp.append(line).append("\r\n");
                }
                // The answer repeats the fingerprint line from the offer and takes the passive
                // DTLS role. A real endpoint would give the fingerprint of its own certificate
                // here.
                if (line.startsWith("a=fingerprint:")) {
                    sdp.append(line).append("\r\na=setup:passive\r\n");
                }
            }
            sdp.append("a=ice-ufrag:mcu").append(ssrc).append("\r\na=ice-pwd:")
                    .append(UUID.nameUUIDFromBytes(conference.alias.getBytes(StandardCharsets.UTF_8))).append("\r\n");
            // The candidate's port, 40000 plus the SSRC modulo 1000 (40000 for the first section,
            // 40001 for the next), is only written into the answer. No socket is opened on it
            // here, so no media flows. A real conference server sends its mixed audio and video
            // stream to the caller.
            sdp.append("a=candidate:1 1 udp 2122260223 127.0.0.1 ").append(40000 + ssrc % 1000)
                    .append(" typ host generation 0\r\n");
            sdp.append("a=sendrecv\r\n");
            sdp.append("a=ssrc:").append(ssrc).append(" cname:mcu\r\n");
            sdp.append("a=ssrc:").append(ssrc).append(" msid:").append(stream).append(' ').append(stream)
                    .append('-').append(kind).append("\r\n");
            ssrc++;
        }
        return sdp.toString();
    }

    private static void remove(Conference conference, Participant p, String reason) {
        conference.participants.remove(p.uuid);
        JsonObject data = new JsonObject();
        data.addProperty("reason", reason);
        sendEvent(p, event("disconnect", data));
        broadcast(conference, deleted(p), p);
        WebSocket socket = p.socket;
        if (socket != null) {
            socket.close(1000, reason);
        }
    }

    private static void end(Conference conference) {
        conference.ended = true;
        for (Participant p : new ArrayList<>(conference.participants.values())) {
            JsonObject data = new JsonObject();
            data.addProperty("reason", REASON_ENDED);
            sendEvent(p, event("disconnect", data));
            if (p.socket != null) {
                p.socket.close(1000, REASON_ENDED);
            }
        }
        conference.participants.clear();
    }

    // ---- events ----

    private static final class EventServer extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        EventServer() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            URI uri = URI.create(handshake.getResourceDescriptor());
            String[] parts = uri.getPath().split("/");
            Conference conference = parts.length > 3 ? CONFERENCES.get(parts[3]) : null;
            String token = null;
            for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
                if (pair.startsWith("token=")) {
                    token = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
                }
            }
            Participant p = conference == null ? null : byToken(conference, token);
            if (p == null) {
                socket.close(1008, "Invalid token");
                return;
            }
            p.socket = socket;
            socket.setAttachment(p);
            for (Participant other : conference.participants.values()) {
                socket.send(event("participant_create", participant(other)).toString());
            }
            socket.send(event("service_update", status(conference)).toString());
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            Participant p = socket.getAttachment();
            if (p != null && p.socket == socket) {
                p.socket = null;
            }
        }

        @Override
        public void onMessage(WebSocket socket, String message) {
        }

        @Override
        public void onError(WebSocket socket, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    private static void broadcast(Conference conference, JsonObject event, Participant except) {
        for (Participant p : conference.participants.values()) {
            if (p != except) {
                sendEvent(p, event);
            }
        }
    }

    private static void sendEvent(Participant p, JsonObject event) {
        WebSocket socket = p.socket;
        if (socket != null && socket.isOpen()) {
            socket.send(event.toString());
        }
    }

    private static JsonObject event(String name, JsonElement data) {
        JsonObject event = new JsonObject();
        event.addProperty("_command", "event");
        event.addProperty("_eventName", name);
        event.addProperty("_eventId", UUID.randomUUID().toString());
        event.addProperty("data", data.toString());
        return event;
    }

    private static JsonObject deleted(Participant p) {
        JsonObject data = new JsonObject();
        data.addProperty("uuid", p.uuid);
        return event("participant_delete", data);
    }

    private static JsonObject participant(Participant p) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", p.uuid);
        o.addProperty("display_name", p.displayName);
        o.addProperty("overlay_text", p.displayName);
        o.addProperty("role", p.host ? "chair" : "guest");
        o.addProperty("is_muted", p.muted ? "YES" : "NO");
        o.addProperty("is_vmuted", p.videoMuted ? "YES" : "NO");
        o.addProperty("v_muted", p.videoMuted ? 1 : 0);
        o.addProperty("local_audio", p.localAudio);
        o.addProperty("local_camera", p.localCamera);
        o.addProperty("rotation", p.rotation);
        o.addProperty("sender_ssrc", p.senderSsrc);
        o.addProperty("hand_time", p.handRaised ? (double) System.currentTimeMillis() / 1000 : 0);
        o.addProperty("has_media", p.callUuid != null);
        o.addProperty("is_video_call", "YES");
        o.addProperty("is_audio_only_call", "NO");
        o.addProperty("is_presenting", "NO");
        o.addProperty("call_direction", "in");
        o.addProperty("protocol", "WebRTC");
        o.addProperty("service_type", "conference");
        o.addProperty("start_time", (double) p.startTime);
        o.addProperty("uri", p.displayName);
        return o;
    }

    private static JsonObject status(Conference conference) {
        JsonObject o = new JsonObject();
        o.addProperty("started", !conference.ended);
        o.addProperty("locked", conference.locked);
        o.addProperty("guests_muted", conference.guestsMuted);
        o.addProperty("sipkey", conference.alias);
        o.addProperty("uuid", conference.serviceUuid);
        return o;
    }

    // ---- helpers ----

    private static Participant byToken(Conference conference, String token) {
        if (token == null) {
            return null;
        }
        for (Participant p : conference.participants.values()) {
            if (token.equals(p.token)) {
                return p;
            }
        }
        return null;
    }

    private static String token(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("token");
        String query = exchange.getRequestURI().getRawQuery();
        if (token == null && query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("token=")) {
                    token = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
                }
            }
        }
        return token;
    }

    private static JsonObject success(Object result) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        if (result instanceof JsonElement) {
            o.add("result", (JsonElement) result);
        } else if (result instanceof Boolean) {
            o.addProperty("result", (Boolean) result);
        } else {
            o.add("result", JsonNull.INSTANCE);
        }
        return o;
    }

    private static JsonObject failed(String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "failed");
        o.addProperty("result", reason);
        return o;
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject body(InputStream in) throws IOException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            // refresh_session posts a form (display_name=...)
            JsonObject form = new JsonObject();
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                form.addProperty(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            return form;
        }
    }

    private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
