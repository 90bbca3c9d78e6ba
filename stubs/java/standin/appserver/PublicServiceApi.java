/*
 * Stand-in for the app's backend (not served; it can't be had here): the company's public-service accounts. It
 * lists the accounts the caller follows, gives one account's profile, finds enabled accounts by name, and sends
 * an account's messages (articles, replies) to its followers in the account's APP_PUBLIC_SERVICE chat, as the
 * admin console does, and publishes its articles (each with its title, digest, cover picture and page), whose reads
 * the app reports. Accounts and follows come from seed.json ("publicServices").
 */
package standin.appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import standin.im.ImServer;

public final class PublicServiceApi {

    /** Conversation.ConversationType.APP_PUBLIC_SERVICE. */
    private static final int APP_PUBLIC_SERVICE = 7;

    private PublicServiceApi() {
    }

    static void register(AppServer.Routes r) {
        r.gateway("GET", "/rce-app/mp/app/list", false, PublicServiceApi::followed);
        r.gateway("GET", "/rce-app/mp/app/detail", false, PublicServiceApi::detail);
        r.gateway("POST", "/rce-app/search/apps", false, PublicServiceApi::search);
        r.gateway("POST", "/rce-app/mp/article/read", false, PublicServiceApi::articleRead);
    }

    private static JsonArray accounts(Store store) {
        JsonObject seed = store.seed.publicServices;
        return seed == null || !seed.has("accounts") ? new JsonArray() : seed.getAsJsonArray("accounts");
    }

    private static JsonObject account(Store store, String uid) {
        for (JsonElement e : accounts(store)) {
            if (e.getAsJsonObject().get("uid").getAsString().equals(uid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean follows(Store store, String userId, String uid) {
        JsonObject seed = store.seed.publicServices;
        JsonObject followers = seed == null ? null : seed.getAsJsonObject("followers");
        return followers != null && followers.has(userId)
                && Store.strings(followers.get(userId)).contains(uid);
    }

    /** [PublicServiceAppInfo]: the accounts the caller follows. */
    private static JsonElement followed(Call call) {
        JsonArray list = new JsonArray();
        for (JsonElement e : accounts(call.store)) {
            if (follows(call.store, call.session.userId, e.getAsJsonObject().get("uid").getAsString())) {
                list.add(e);
            }
        }
        return list;
    }

    /** ?uid: the account's PublicServiceAppInfo. */
    private static JsonElement detail(Call call) {
        JsonObject account = account(call.store, call.query("uid"));
        if (account == null) {
            throw new ApiError(10404, "公众号不存在");
        }
        return account;
    }

    /** {keyword, pageNum, pageSize} -> [PublicServiceInfo {id, name, portraitUrl, description}]: enabled accounts
     * whose name holds the keyword. */
    private static JsonElement search(Call call) {
        String keyword = call.bodyString("keyword");
        if (keyword == null || keyword.trim().isEmpty()) {
            throw ApiError.invalidParameter();
        }
        keyword = keyword.trim().toLowerCase(Locale.ROOT);
        int size = Math.max(1, call.bodyInt("pageSize", 20));
        int skip = (Math.max(1, call.bodyInt("pageNum", 1)) - 1) * size;
        JsonArray list = new JsonArray();
        for (JsonElement e : accounts(call.store)) {
            JsonObject a = e.getAsJsonObject();
            if (!a.get("status").getAsBoolean() || !a.get("name").getAsString().toLowerCase(Locale.ROOT).contains(keyword)
                    || skip-- > 0 || list.size() >= size) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", a.get("uid").getAsString());
            o.add("name", a.get("name"));
            o.add("portraitUrl", a.get("icon"));
            o.add("description", a.get("description"));
            list.add(o);
        }
        return list;
    }

    /** {messageUId, sendTime, appId, objectName, content, articleUid}: the caller read the article message. */
    private static JsonElement articleRead(Call call) {
        String uid = call.bodyString("messageUId");
        if (uid == null || uid.isEmpty()) {
            throw ApiError.invalidParameter();
        }
        synchronized (call.store) {
            call.store.articleReads.add(call.session.userId + " " + uid);
        }
        return null;
    }

    /** Whether the user's app reported the article message read. */
    public static boolean articleRead(String userId, String messageUid) {
        Store s = AppServer.running();
        synchronized (s) {
            return s.articleReads.contains(userId + " " + messageUid);
        }
    }

    /**
     * The enabled account publishes an article to its followers, as the admin console does: it carries its title,
     * digest, cover picture (the seed's "articleCover", served by the media service) and the address of its page,
     * and the account counts it; with a null digest it goes out bare, with neither digest nor cover. Returns the
     * message's uid, or null when no follower is connected.
     */
    public static String publishArticle(String accountUid, String title, String digest) {
        Store s = AppServer.running();
        JsonObject article = new JsonObject();
        synchronized (s) {
            JsonObject account = account(s, accountUid);
            if (account == null || !account.get("status").getAsBoolean()) {
                throw new IllegalArgumentException("no enabled account " + accountUid);
            }
            int number = account.get("articleCount").getAsInt() + 1;
            account.addProperty("articleCount", number);
            article.addProperty("title", title);
            if (digest != null) {
                s.media.put("ps-article-cover.png",
                        java.util.Base64.getDecoder().decode(s.seed.publicServices.get("articleCover").getAsString()));
                article.addProperty("digest", digest);
                article.addProperty("picurl", s.base + AppServer.MEDIA_PREFIX + "files/ps-article-cover.png");
            }
            article.addProperty("url", s.base + AppServer.STANDIN_PREFIX + "/ps/" + accountUid + "/articles/" + number);
        }
        JsonArray articles = new JsonArray();
        articles.add(article);
        JsonObject content = new JsonObject();
        content.add("articles", articles);
        return sendAs(accountUid, "RC:PSImgTxtMsg", content.toString());
    }

    /**
     * The enabled account sends a message (e.g. an article, RC:PSImgTxtMsg {"articles":[{title, digest, picurl,
     * url}]}, or a text reply) in its chat: it reaches the logged-in user's IM client when that user follows the
     * account. Returns the message's uid, or null when no follower is connected.
     */
    public static String sendAs(String accountUid, String objectName, String contentJson) {
        Store s = AppServer.running();
        JsonObject account = account(s, accountUid);
        if (account == null || !account.get("status").getAsBoolean()) {
            throw new IllegalArgumentException("no enabled account " + accountUid);
        }
        String me = ImServer.connectedUserId();
        if (me == null || !follows(s, me, accountUid)) {
            return null;
        }
        return ImServer.deliver(accountUid, APP_PUBLIC_SERVICE, accountUid, objectName, contentJson);
    }
}
