/*
 * Stand-in for the app's backend (not served; it can't be had here): what the chat screen asks of it. Red packets
 * of the wallet: the payment SDK and the wallet's pay page are not here, so a packet another user "paid" is made
 * by sendRedPacket, which sends its message into the chat; the server decides who may grab and open it: only a user
 * whose wallet has a payment account bound (none is, until a test binds one with bindWallet). Cloud docs
 * created from a chat (the doc service's editor pages are not here: a doc is its record and its address), and the
 * search of the docs a user may see (own ones and those shared with a conversation of the user). A group
 * notice another member publishes, which the server keeps and announces to the group. The admin's command to upload
 * a client's logs, and the uploads it gets. The speech engine that turns a voice message into text: the device's sound
 * is not here, so a recording another user sends (sendVoice) is silence, and the engine hears in it the words spoken.
 * The ratings users give the assistant's work notices (the feedback
 * address a notice names). The app entries a chat with a user offers (the seed's "appEntries").
 */
package standin.appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import standin.im.ImServer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatApi {

    // the wallet's sub-codes (PayErrorCode)
    private static final int EXPIRED = 28618;
    private static final int USED_UP = 28619;
    private static final int OPERATION_EXPIRED = 28620;
    private static final int NOT_FOUND = 28621;
    private static final int ALREADY_CLAIMED = 28624;
    private static final int NOT_BOUND = 28605;
    private static final long LIFETIME_MILLIS = 24 * 3600_000L;

    /** A paid red packet: type 1 private, 2 lucky group, 3 even group. */
    static final class RedPacket {
        String code;
        int type;
        int num;
        BigDecimal total;
        long expireTime;
        final Map<String, String> grabTokens = new HashMap<>();
        final Map<String, BigDecimal> claimed = new LinkedHashMap<>();
    }

    private ChatApi() {
    }

    static void register(AppServer.Routes r) {
        r.gateway("POST", "/rce-app/wallet/red/packet/grab", false, ChatApi::grab);
        r.gateway("POST", "/rce-app/wallet/red/packet/open", false, ChatApi::open);
        r.gateway("POST", "/rce-app/teams_doc/createDoc", false, ChatApi::createDoc);
        r.gateway("POST", "/rce-app/teams_doc/searchByKeyword", false, ChatApi::searchDocs);
        r.gateway("POST", "/rce-app/fileApi/upload/clientLog", false, ChatApi::uploadClientLog);
        r.gateway("POST", "/rce-app/asr/message/trans", false, ChatApi::speechToText);
        r.gateway("POST", "/rce-smart-assistant/deepbank/agent/validate_doc_summary_action", false,
                ChatApi::validateDocSummary);
        r.gateway("POST", ASSISTANT_FEEDBACK, false, ChatApi::assistantFeedback);
        r.gateway("GET", "/rce-app/appSystem/getAppEntryPermission", false, ChatApi::appEntries);
    }

    /** ?uid -> AppEntryPermission {userName, apps: [{appSign, appName, updateSign, action: [{androidLink}]}]}. */
    private static JsonElement appEntries(Call call) {
        String uid = call.query("uid");
        synchronized (call.store) {
            Store.Staff staff = call.store.staff(uid);
            if (staff == null) {
                throw ApiError.invalidParameter();
            }
            JsonObject o = new JsonObject();
            o.addProperty("userName", staff.name);
            JsonObject seeded = call.store.seed.appEntries;
            o.add("apps", seeded != null && seeded.has(uid) ? seeded.get(uid).deepCopy() : new JsonArray());
            return o;
        }
    }

    /** Where the assistant's work notices send their ratings (a notice's feedbackInfo.requestUrl names it). */
    public static final String ASSISTANT_FEEDBACK = "/rce-smart-assistant/feedback/save";

    /** {feedbackType, messageUId, feedbackContent, ...} -> nothing; the rating is kept. */
    private static JsonElement assistantFeedback(Call call) {
        String type = call.bodyString("feedbackType");
        String uid = call.bodyString("messageUId");
        if (type == null || uid == null) {
            throw ApiError.invalidParameter();
        }
        synchronized (call.store) {
            call.store.assistantFeedback.add(type + " " + uid + " " + call.bodyString("feedbackContent"));
        }
        return new JsonObject();
    }

    /** The ratings the assistant's notices got, oldest first. */
    public static List<String> assistantFeedback() {
        Store s = AppServer.running();
        synchronized (s) {
            return new ArrayList<>(s.assistantFeedback);
        }
    }

    /**
     * A user pays a red packet of total (yuan, e.g. "2.00") split num ways into a private chat (conversationType 1)
     * or a group (3); its message reaches the logged-in user. Returns the packet's code.
     */
    public static String sendRedPacket(String fromUserId, int conversationType, String targetId, int type, int num,
                                       String total, String wishes) {
        RedPacket p = new RedPacket();
        p.code = "rp-" + UUID.randomUUID().toString().substring(0, 8);
        p.type = type;
        p.num = num;
        p.total = new BigDecimal(total);
        p.expireTime = System.currentTimeMillis() + LIFETIME_MILLIS;
        Store s = AppServer.running();
        synchronized (s) {
            s.redPackets.put(p.code, p);
        }
        JsonObject content = new JsonObject();
        content.addProperty("redPacketCode", p.code);
        content.addProperty("type", type);
        content.addProperty("num", num);
        content.addProperty("wishes", wishes);
        if (AppServer.sendAs(fromUserId, conversationType, targetId, "SK:RedPacketMsg", content.toString()) == null) {
            throw new IllegalStateException("no IM client of the receiver is connected (" + ImServer.connectedUserId() + ")");
        }
        return p.code;
    }

    /**
     * A user records a voice message of the given seconds saying words and sends it: its audio is AMR-NB silence, one
     * 20 ms frame per 20 ms, and the speech engine hears the words in it. Returns the message's uid.
     */
    public static String sendVoice(String fromUserId, int conversationType, String targetId, String words, int seconds) {
        byte[] header = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);
        byte[] audio = new byte[header.length + 13 * 50 * seconds];
        System.arraycopy(header, 0, audio, 0, header.length);
        String base64 = Base64.getEncoder().encodeToString(audio);
        Store s = AppServer.running();
        synchronized (s) {
            s.speech.put(base64, words);
        }
        JsonObject content = new JsonObject();
        content.addProperty("content", base64);
        content.addProperty("duration", seconds);
        return AppServer.sendAs(fromUserId, conversationType, targetId, "RC:VcMsg", content.toString());
    }

    /** {messageUid, content (Base64 audio)} -> the words the engine hears in the recording; none in one it can't. */
    private static JsonElement speechToText(Call call) {
        String audio = call.bodyString("content");
        if (call.bodyString("messageUid") == null || audio == null) {
            throw ApiError.invalidParameter();
        }
        synchronized (call.store) {
            return new JsonPrimitive(call.store.speech.getOrDefault(audio, ""));
        }
    }

    /** The user's wallet gets a payment account bound (as binding one in the wallet's pay app does). */
    public static void bindWallet(String userId) {
        Store s = AppServer.running();
        synchronized (s) {
            s.walletBound.add(userId);
        }
    }

    /** What the user took from the packet, or null when the user opened none of it. */
    public static String claimedBy(String code, String userId) {
        Store s = AppServer.running();
        synchronized (s) {
            BigDecimal amount = s.redPackets.get(code).claimed.get(userId);
            return amount == null ? null : amount.toPlainString();
        }
    }

    private static RedPacket packet(Call call) {
        RedPacket p = call.store.redPackets.get(call.bodyString("redPacketCode"));
        if (p == null) {
            throw new ApiError(NOT_FOUND, "红包不存在");
        }
        return p;
    }

    /** {redPacketCode} -> RedPacketDetailInfo: subCode 0 with a token to open it with, or why it can't be. */
    private static JsonElement grab(Call call) {
        synchronized (call.store) {
            RedPacket p = packet(call);
            String me = call.session.userId;
            JsonObject info = new JsonObject();
            info.addProperty("expireTime", p.expireTime);
            int subCode = 0;
            if (!call.store.walletBound.contains(me)) {
                subCode = NOT_BOUND;
            } else if (p.claimed.containsKey(me)) {
                subCode = ALREADY_CLAIMED;
                info.addProperty("grabAmount", p.claimed.get(me).toPlainString());
            } else if (System.currentTimeMillis() > p.expireTime) {
                subCode = EXPIRED;
            } else if (p.claimed.size() >= p.num) {
                subCode = USED_UP;
            } else {
                String token = UUID.randomUUID().toString();
                p.grabTokens.put(token, me);
                info.addProperty("token", token);
            }
            info.addProperty("subCode", subCode);
            return info;
        }
    }

    /** {redPacketCode, token} -> the amount taken: an even share, the last one takes what is left. */
    private static JsonElement open(Call call) {
        synchronized (call.store) {
            RedPacket p = packet(call);
            String me = call.session.userId;
            if (!me.equals(p.grabTokens.remove(String.valueOf(call.bodyString("token"))))) {
                throw new ApiError(OPERATION_EXPIRED, "操作已过期");
            }
            if (p.claimed.containsKey(me)) {
                throw new ApiError(ALREADY_CLAIMED, "红包已领取");
            }
            if (p.claimed.size() >= p.num) {
                throw new ApiError(USED_UP, "红包已领完");
            }
            BigDecimal taken = p.claimed.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal amount = p.claimed.size() == p.num - 1 ? p.total.subtract(taken)
                    : p.total.divide(BigDecimal.valueOf(p.num), 2, RoundingMode.DOWN);
            p.claimed.put(me, amount);
            return new JsonPrimitive(amount.toPlainString());
        }
    }

    /** A doc made from a chat, as the doc service keeps it. */
    static final class Doc {
        String guid;
        String title;
        String type;
        String auth;
        String owner;
        String conversationCode;
        String conversationType;
        String url;
        long createdAt;
    }

    /**
     * {conversationCode, conversationType (user/group), docAuth, docTitle, docType (newdoc/mosheet),
     * sendToConversation} -> CreateDocInfo; the doc is shared with the conversation with docAuth when it is sent.
     */
    private static JsonElement createDoc(Call call) {
        String title = call.bodyString("docTitle");
        String type = call.bodyString("docType");
        if (title == null || title.trim().isEmpty() || type == null) {
            throw ApiError.invalidParameter();
        }
        Doc d = new Doc();
        d.guid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        d.title = title;
        d.type = type;
        d.owner = call.session.userId;
        d.conversationCode = call.bodyString("conversationCode");
        d.conversationType = call.bodyString("conversationType");
        d.auth = Boolean.parseBoolean(call.bodyString("sendToConversation")) ? call.bodyString("docAuth") : "none";
        d.url = call.store.base + "/docs/" + d.guid;
        d.createdAt = System.currentTimeMillis();
        synchronized (call.store) {
            call.store.docs.put(d.guid, d);
        }
        JsonObject info = new JsonObject();
        info.addProperty("docGuid", d.guid);
        info.addProperty("docTitle", d.title);
        info.addProperty("docUrl", d.url);
        info.addProperty("docImage", "");
        info.addProperty("docType", d.type);
        return info;
    }

    /** Whether the user may see the doc: its owner, or a member of the conversation it was shared with. */
    private static boolean canSee(Store store, Doc d, String userId) {
        if (d.owner.equals(userId)) {
            return true;
        }
        if ("none".equals(d.auth) || d.conversationCode == null) {
            return false;
        }
        if ("group".equals(d.conversationType)) {
            Store.Group g = store.group(d.conversationCode);
            return g != null && g.status != Store.GROUP_DISMISSED && store.isMember(g, userId);
        }
        return d.conversationCode.equals(userId);
    }

    /**
     * {keyword} -> [InternaSearchCloudDocInfo]: the docs the caller may see whose title holds the keyword (all of them
     * for an empty one), newest first, the match marked in the highlight.
     */
    private static JsonElement searchDocs(Call call) {
        String keyword = call.bodyString("keyword");
        keyword = keyword == null ? "" : keyword.trim();
        JsonArray list = new JsonArray();
        synchronized (call.store) {
            List<Doc> docs = new ArrayList<>(call.store.docs.values());
            java.util.Collections.reverse(docs);
            for (Doc d : docs) {
                if (!canSee(call.store, d, call.session.userId)
                        || !d.title.toLowerCase(java.util.Locale.ROOT).contains(keyword.toLowerCase(java.util.Locale.ROOT))) {
                    continue;
                }
                Store.Staff owner = call.store.staff(d.owner);
                JsonObject user = new JsonObject();
                user.addProperty("name", owner == null ? "" : owner.name);
                user.addProperty("avatar", owner == null ? "" : Store.str(owner.portrait_url));
                JsonObject highLight = new JsonObject();
                highLight.addProperty("name", keyword.isEmpty() ? d.title
                        : d.title.replaceAll("(?i)(" + Pattern.quote(keyword) + ")", "<em>$1</em>"));
                highLight.addProperty("content", "");
                JsonObject o = new JsonObject();
                o.addProperty("guid", d.guid);
                o.addProperty("name", d.title);
                o.addProperty("type", d.type);
                o.addProperty("icon", "");
                o.addProperty("isSpace", false);
                o.addProperty("createdAt", d.createdAt);
                o.addProperty("updateAt", d.createdAt);
                o.add("highLight", highLight);
                o.add("createUser", user);
                o.add("updateUser", user.deepCopy());
                o.add("ancestors", new JsonArray());
                list.add(o);
            }
        }
        return list;
    }

    /** {urls} -> which of them are docs of the doc service, whose summary the assistant can make. */
    private static JsonElement validateDocSummary(Call call) {
        JsonArray effective = new JsonArray();
        synchronized (call.store) {
            for (String url : call.bodyStrings("urls")) {
                for (Doc d : call.store.docs.values()) {
                    if (d.url.equals(url)) {
                        effective.add(url);
                    }
                }
            }
        }
        JsonObject info = new JsonObject();
        info.addProperty("docSummaryAction", effective.size() > 0);
        info.add("effectiveUrls", effective);
        info.addProperty("urlLimit", 10);
        return info;
    }

    /** The doc with the title, as the doc service holds it: "type auth conversationType:conversationCode", or null. */
    public static String doc(String title) {
        Store s = AppServer.running();
        synchronized (s) {
            for (Doc d : s.docs.values()) {
                if (d.title.equals(title)) {
                    return d.type + " " + d.auth + " " + d.conversationType + ":" + d.conversationCode;
                }
            }
            return null;
        }
    }

    /**
     * A member publishes the group's notice from another client (toppingStrategy 0 not on top, 1 until read, 2
     * always): the server keeps it, as the notice path does, and tells the group with a notice message.
     */
    public static void publishGroupNotice(String fromUserId, String groupId, String content, int toppingStrategy) {
        Store s = AppServer.running();
        JsonObject notice = new JsonObject();
        notice.addProperty("content", content);
        notice.addProperty("creator_id", fromUserId);
        notice.addProperty("create_dt", System.currentTimeMillis());
        JsonObject ext = new JsonObject();
        ext.addProperty("toppingStrategy", toppingStrategy);
        notice.add("ext", ext);
        synchronized (s) {
            Store.Group g = s.group(groupId);
            g.notice = notice;
            s.touch(g);
        }
        JsonObject message = new JsonObject();
        message.addProperty("content", content);
        message.addProperty("action", 1);
        AppServer.sendAs(fromUserId, 3, groupId, "RCE:GrpNoticeNtfy", message.toString());
    }

    /** Whether the user keeps the group among the saved groups, as the server holds it. */
    public static boolean isFavGroup(String userId, String groupId) {
        for (JsonElement e : AppServer.running().favGroupsChangedSince(userId, -1)) {
            if (groupId.equals(e.getAsJsonObject().get("id").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** A field of the user's setting of a conversation (type 1 private, 3 group) as the server holds it, or null. */
    public static String conversationSetting(String userId, int type, String targetId, String field) {
        Store s = AppServer.running();
        synchronized (s) {
            Map<String, JsonObject> settings = s.conversationSettings.get(userId);
            JsonObject setting = settings == null ? null : settings.get(type + ":" + targetId);
            return setting == null || !setting.has(field) ? null : setting.get(field).getAsString();
        }
    }

    /**
     * The admin console tells the logged-in user's clients to upload their logs (cmd "UploadTeamsLog" with content
     * "all", "api", "metting", or "UploadZTLog"): a system message of the server. Returns the command's id.
     */
    public static String sendLogCommand(String cmd, String content) {
        String id = "cmd-" + UUID.randomUUID().toString().substring(0, 8);
        JsonObject command = new JsonObject();
        command.addProperty("uid", id);
        command.addProperty("version", 1);
        command.addProperty("updateType", 23);
        command.addProperty("operationType", 1);
        command.addProperty("cmd", cmd);
        command.addProperty("content", content);
        command.addProperty("platform", "all");
        if (ImServer.deliver("__system__", 6, "__system__", "RCE:UpdateStatus", command.toString()) == null) {
            throw new IllegalStateException("no IM client is connected");
        }
        return id;
    }

    /** The uploads of client logs, each "operator type file-name". */
    public static List<String> clientLogs() {
        Store s = AppServer.running();
        synchronized (s) {
            return new ArrayList<>(s.clientLogs);
        }
    }

    /** A multipart upload {file, operator, platform, os, type, desc, version}: the server keeps the log. */
    private static JsonElement uploadClientLog(Call call) {
        String raw = call.bodyString("_raw");
        Matcher file = Pattern.compile("filename=\"([^\"]+)\"").matcher(raw == null ? "" : raw);
        if (!file.find()) {
            throw ApiError.invalidParameter();
        }
        String entry = part(raw, "operator") + " " + part(raw, "type") + " " + file.group(1);
        synchronized (call.store) {
            call.store.clientLogs.add(entry);
        }
        return null;
    }

    private static String part(String raw, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\"[^\\n]*\\r?\\n(?:[^\\r\\n]+\\r?\\n)*\\r?\\n([^\\r\\n]*)").matcher(raw);
        return m.find() ? m.group(1) : null;
    }
}
