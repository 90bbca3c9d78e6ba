/*
 * Stand-in for the IM service's server side (not served; it can't be had here). It joins the two stand-ins that
 * replace the app's servers: the app-server stand-in (standin.appserver) registers the IM token it issues at login,
 * and hands over messages that other users send; the IM SDK stand-in (io.rong.imlib) checks the token on connect
 * and receives those messages while its user is connected. It keeps every message sent through it, as the real
 * service's message history does, for the app server's message search. Another member reading a group answers
 * its read-receipt requests (readGroup), as that member's own client does.
 */
package standin.im;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ImServer {

    /** The connected IM client: it stores and announces a message that reaches its user. */
    public interface Receiver {
        void onMessage(String fromUserId, int conversationType, String targetId, String objectName,
                       String contentJson, String uid, long sentTime);

        /** Its user signed in on another device: the server drops this client. */
        void onSignedInElsewhere();
    }

    /** A message the server took, as deliver got it. */
    public static final class Sent {
        public final String fromUserId;
        public final int conversationType;
        public final String targetId;
        public final String objectName;
        public final String contentJson;
        public final String uid;
        public final long sentTime;

        Sent(String fromUserId, int conversationType, String targetId, String objectName, String contentJson,
             String uid, long sentTime) {
            this.fromUserId = fromUserId;
            this.conversationType = conversationType;
            this.targetId = targetId;
            this.objectName = objectName;
            this.contentJson = contentJson;
            this.uid = uid;
            this.sentTime = sentTime;
        }
    }

    private static final List<Sent> HISTORY = new CopyOnWriteArrayList<>();
    private static final Map<String, String> USER_OF_TOKEN = new ConcurrentHashMap<>();
    /** "userId/messageUId" of each read-receipt request a user's client answered. */
    private static final Set<String> ANSWERED = ConcurrentHashMap.newKeySet();
    private static volatile String connectedUserId;
    private static volatile Receiver receiver;

    private ImServer() {
    }

    /** Called by the app-server stand-in when it issues an IM token for a user. */
    public static void registerToken(String token, String userId) {
        USER_OF_TOKEN.put(token, userId);
    }

    /** The user a token was issued for, or null for a token this server never issued. */
    public static String userIdOfToken(String token) {
        return token == null ? null : USER_OF_TOKEN.get(token);
    }

    /** Called by the IM client when it connects (receiver set) or disconnects (receiver null). */
    public static void attach(String userId, Receiver client) {
        connectedUserId = client == null ? null : userId;
        receiver = client;
    }

    public static String connectedUserId() {
        return connectedUserId;
    }

    /** The user signs in with another client: the connected client of that user is kicked off. */
    public static boolean signInElsewhere(String userId) {
        Receiver client = receiver;
        if (client == null || !userId.equals(connectedUserId)) {
            return false;
        }
        client.onSignedInElsewhere();
        return true;
    }

    /** Every message sent through the server, oldest first, whether or not its receiver was connected. */
    public static List<Sent> history() {
        return HISTORY;
    }

    /**
     * The user reads a group's messages on his own client (not the one connected here): that client answers the
     * group's read-receipt requests it has not answered yet with one read response (RC:RRRspMsg, the uids of the
     * messages read), which the server hands on as it does any group message. Returns how many it answered.
     */
    public static int readGroup(String userId, String groupId) {
        JSONArray uids = new JSONArray();
        try {
            for (Sent sent : HISTORY) {
                if (sent.conversationType == 3 && groupId.equals(sent.targetId) && !userId.equals(sent.fromUserId)
                        && "RC:RRReqMsg".equals(sent.objectName)) {
                    String uid = new JSONObject(sent.contentJson).optString("messageUId", null);
                    if (uid != null && ANSWERED.add(userId + "/" + uid)) {
                        uids.put(uid);
                    }
                }
            }
            if (uids.length() > 0) {
                deliver(userId, 3, groupId, "RC:RRRspMsg", new JSONObject().put("messageUIds", uids).toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return uids.length();
    }

    /**
     * A message that a user sends: conversationType is the value of Conversation.ConversationType (1 private,
     * 3 group, …), targetId the receiving user of a private chat or the group's id, objectName the content's
     * MessageTag value (e.g. "RC:TxtMsg") and contentJson what that content's encode() gives. It reaches the
     * connected client when its user is the private receiver, or for any group message. Returns the message's uid,
     * or null when no client of that user is connected (the message is kept in the history all the same).
     */
    public static String deliver(String fromUserId, int conversationType, String targetId, String objectName,
                                 String contentJson) {
        String uid = UUID.randomUUID().toString();
        long sentTime = System.currentTimeMillis();
        HISTORY.add(new Sent(fromUserId, conversationType, targetId, objectName, contentJson, uid, sentTime));
        Receiver client = receiver;
        String me = connectedUserId;
        if (client == null || me == null || me.equals(fromUserId)) {
            return null;
        }
        boolean privateChat = conversationType == 1;
        if (privateChat && !me.equals(targetId)) {
            return null;
        }
        // in a private chat the conversation is named after the other side
        client.onMessage(fromUserId, conversationType, privateChat ? fromUserId : targetId, objectName, contentJson,
                uid, sentTime);
        return uid;
    }
}
