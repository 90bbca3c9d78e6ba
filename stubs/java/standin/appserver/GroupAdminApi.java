/*
 * Stand-in for the app's backend (not served; it can't be had here): what a group's manager and members do
 * beyond its membership: permissions, muting, handing over the group, its notice, and joining by a shared link
 * with the manager's approval.
 */
package standin.appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.UUID;

/**
 * Handles group administration requests against the shared Store: register binds each path to a
 * handler, and handlers take the group id from the first path capture. They check the caller
 * through alive (the group exists and is not dismissed), myGroup (the caller is a member) and
 * managedGroup (the caller is the manager), throwing an ApiError code when a check fails.
 * Permission, mute, transfer and notice changes are made inside synchronized(store) and then touch
 * the group. A join either adds the caller at once or queues a pending JoinRequest, which the
 * manager lists newest first, marks read or cleared, and approves or rejects. The public group and
 * requestJoinAs work on AppServer.running(), and requestJoinAs queues a request without join's
 * checks.
 */
public final class GroupAdminApi {

    /** GroupJoinApprovalStatus values. */
    private static final int PENDING = 0;
    private static final int APPROVED = 1;
    /** GroupApproveOperation.PASS. */
    private static final int PASS = 1;

    private GroupAdminApi() {
    }

    static void register(AppServer.Routes r) {
        r.classic("PUT", "/groups/([^/]+)/permission", false, GroupAdminApi::permission);
        r.classic("POST", "/groups/([^/]+)/gag/set_member_mute", false, GroupAdminApi::memberMute);
        r.classic("POST", "/groups/([^/]+)/gag/set_all_mute", false, GroupAdminApi::allMute);
        r.classic("PUT", "/groups/([^/]+)/transfer_manager", false, GroupAdminApi::transfer);
        r.classic("GET", "/groups/([^/]+)/notice", false, GroupAdminApi::notice);
        r.gateway("GET", "/rce-app/app/groups/readNotice/([^/]+)", false, GroupAdminApi::readNotice);
        r.classic("POST", "/groups/([^/]+)/notice/publish", false, GroupAdminApi::publishNotice);
        r.classic("POST", "/groups/([^/]+)/notice/delete", false, GroupAdminApi::deleteNotice);
        r.classic("GET", "/groups/receiver_unread", false, GroupAdminApi::receiverUnread);
        r.classic("GET", "/groups/receivers", false, GroupAdminApi::receivers);
        r.classic("POST", "/groups/clear_receiver_unread", false, GroupAdminApi::clearReceiverUnread);
        r.classic("POST", "/groups/clear_receiver", false, GroupAdminApi::clearReceivers);
        r.classic("GET", "/groups/([^/]+)/receiver", false, GroupAdminApi::joinStatus);
        r.classic("POST", "/groups/([^/]+)/join", false, GroupAdminApi::join);
        r.classic("POST", "/groups/([^/]+)/approve_receiver/([^/]+)", false, GroupAdminApi::approve);
    }

    /** The group as the server holds it (GroupInfo with its members), or null. */
    public static JsonObject group(String groupId) {
        Store s = AppServer.running();
        Store.Group g = s.group(groupId);
        return g == null ? null : s.groupJson(g, true);
    }

    /** Another user asks, on their own device, to join the group through the link a member (operator) shared. */
    public static void requestJoinAs(String userId, String operatorId, String groupId) {
        Store s = AppServer.running();
        Store.JoinRequest r = new Store.JoinRequest();
        r.id = "jr-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        r.groupId = groupId;
        r.requesterId = operatorId;
        r.receiverId = userId;
        r.joinInfo = "{\"operatorId\":\"" + operatorId + "\"}";
        r.status = PENDING;
        r.createDt = System.currentTimeMillis();
        r.updateDt = r.createDt;
        synchronized (s) {
            s.group(groupId).joinRequests.add(r);
        }
    }

    private static Store.Group alive(Call call) {
        Store.Group g = call.store.group(call.param(0));
        if (g == null) {
            throw ApiError.groupNotFound();
        }
        if (g.status == Store.GROUP_DISMISSED) {
            throw new ApiError(10641, "group has deleted");
        }
        return g;
    }

    private static Store.Group myGroup(Call call) {
        Store.Group g = alive(call);
        if (!call.store.isMember(g, call.session.userId)) {
            throw new ApiError(10630, "current staff not in group");
        }
        return g;
    }

    private static Store.Group managedGroup(Call call) {
        Store.Group g = myGroup(call);
        if (!call.session.userId.equals(g.managerId)) {
            throw new ApiError(10626, "group operation manager only");
        }
        return g;
    }

    /** {invite_member, publish_group_notice, need_join_permit}: only the levels given change. */
    private static JsonElement permission(Call call) {
        Store.Group g = managedGroup(call);
        synchronized (call.store) {
            g.inviteMember = call.bodyInt("invite_member", g.inviteMember);
            g.publishNotice = call.bodyInt("publish_group_notice", g.publishNotice);
            g.needJoinPermit = call.bodyInt("need_join_permit", g.needJoinPermit);
            call.store.touch(g);
        }
        return null;
    }

    /** {data: [{member_id, mute_status}]}. */
    private static JsonElement memberMute(Call call) {
        Store.Group g = managedGroup(call);
        JsonElement data = call.body.get("data");
        if (data == null || !data.isJsonArray() || data.getAsJsonArray().size() == 0) {
            throw ApiError.invalidParameter();
        }
        synchronized (call.store) {
            for (JsonElement e : data.getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                Store.Member m = g.members.get(o.get("member_id").getAsString());
                if (m == null) {
                    throw new ApiError(10605, "group member not found");
                }
                m.mute = o.get("mute_status").getAsInt();
                m.updateDt = System.currentTimeMillis();
            }
            call.store.touch(g);
        }
        return null;
    }

    /** {mute_status}: 1 mutes every member but the manager, 0 lifts it. */
    private static JsonElement allMute(Call call) {
        Store.Group g = managedGroup(call);
        synchronized (call.store) {
            g.allMute = call.bodyInt("mute_status", 0);
            call.store.touch(g);
        }
        return null;
    }

    /** {id}: the manager hands the group to another member. */
    private static JsonElement transfer(Call call) {
        Store.Group g = managedGroup(call);
        String to = call.bodyString("id");
        if (to == null || to.equals(g.managerId)) {
            throw ApiError.invalidParameter();
        }
        if (!call.store.isMember(g, to)) {
            throw new ApiError(10605, "group member not found");
        }
        synchronized (call.store) {
            g.managerId = to;
            call.store.touch(g);
        }
        return null;
    }

    /** GroupNoticeInfo, or nothing when the group has none. */
    private static JsonElement notice(Call call) {
        Store.Group g = myGroup(call);
        synchronized (call.store) {
            return g.notice == null ? null : g.notice.deepCopy();
        }
    }

    private static JsonElement readNotice(Call call) {
        myGroup(call);
        return null;
    }

    /** {title, content, ext: {toppingStrategy, deadline}}: the manager, or anyone when the level allows. */
    private static JsonElement publishNotice(Call call) {
        Store.Group g = myGroup(call);
        if (g.publishNotice == 1 && !call.session.userId.equals(g.managerId)) {
            throw new ApiError(10626, "group operation manager only");
        }
        String content = call.bodyString("content");
        if (content == null || content.trim().isEmpty()) {
            throw ApiError.invalidParameter();
        }
        JsonObject notice = new JsonObject();
        notice.addProperty("content", content);
        notice.addProperty("creator_id", call.session.userId);
        notice.addProperty("create_dt", System.currentTimeMillis());
        JsonElement ext = call.body.get("ext");
        notice.add("ext", ext != null && ext.isJsonObject() ? ext.deepCopy() : new JsonObject());
        synchronized (call.store) {
            g.notice = notice;
            call.store.touch(g);
        }
        return null;
    }

    private static JsonElement deleteNotice(Call call) {
        Store.Group g = managedGroup(call);
        synchronized (call.store) {
            g.notice = null;
            call.store.touch(g);
        }
        return null;
    }

    /** The join requests of the groups the caller manages that are not cleared. */
    private static List<Store.JoinRequest> requestsForManager(Call call) {
        List<Store.JoinRequest> list = new java.util.ArrayList<>();
        for (Store.Group g : call.store.allGroups()) {
            if (call.session.userId.equals(g.managerId) && g.status != Store.GROUP_DISMISSED) {
                for (Store.JoinRequest r : g.joinRequests) {
                    if (!r.cleared) {
                        list.add(r);
                    }
                }
            }
        }
        return list;
    }

    /** {unreadCount}. */
    private static JsonElement receiverUnread(Call call) {
        int count = 0;
        synchronized (call.store) {
            for (Store.JoinRequest r : requestsForManager(call)) {
                if (!r.read) {
                    count++;
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("unreadCount", count);
        return o;
    }

    /** List of GroupJoinApprovalInfo, newest first. */
    private static JsonElement receivers(Call call) {
        JsonArray list = new JsonArray();
        synchronized (call.store) {
            List<Store.JoinRequest> requests = requestsForManager(call);
            for (int i = requests.size() - 1; i >= 0; i--) {
                list.add(requestJson(call.store, requests.get(i)));
            }
        }
        return list;
    }

    private static JsonObject requestJson(Store store, Store.JoinRequest r) {
        Store.Group g = store.group(r.groupId);
        Store.Staff requester = store.staff(r.requesterId);
        Store.Staff receiver = store.staff(r.receiverId);
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("name", Store.str(g.name));
        o.addProperty("requester_id", r.requesterId);
        o.addProperty("requester_name", requester == null ? "" : Store.str(requester.name));
        o.addProperty("receiver_id", r.receiverId);
        o.addProperty("receiver_name", receiver == null ? "" : Store.str(receiver.name));
        o.addProperty("receiver_portrait_url", receiver == null ? "" : Store.str(receiver.portrait_url));
        o.addProperty("join_info", r.joinInfo);
        o.addProperty("receiver_status", r.status);
        o.addProperty("create_dt", r.createDt);
        o.addProperty("update_dt", r.updateDt);
        return o;
    }

    private static JsonElement clearReceiverUnread(Call call) {
        synchronized (call.store) {
            for (Store.JoinRequest r : requestsForManager(call)) {
                r.read = true;
            }
        }
        return null;
    }

    private static JsonElement clearReceivers(Call call) {
        synchronized (call.store) {
            for (Store.JoinRequest r : requestsForManager(call)) {
                r.cleared = true;
            }
        }
        return null;
    }

    /** List of GroupJoinStatusInfo {receiver_status}: the caller's own request to the group, if any. */
    private static JsonElement joinStatus(Call call) {
        Store.Group g = alive(call);
        JsonArray list = new JsonArray();
        synchronized (call.store) {
            for (int i = g.joinRequests.size() - 1; i >= 0; i--) {
                Store.JoinRequest r = g.joinRequests.get(i);
                if (r.receiverId.equals(call.session.userId)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("receiver_status", r.status);
                    list.add(o);
                    break;
                }
            }
        }
        return list;
    }

    /**
     * {join_info: JoinInfo JSON {operatorId, type}}: the caller joins at once, or, when the group needs the
     * manager's approval and the link was not shared by the manager, waits for it.
     */
    private static JsonElement join(Call call) {
        Store.Group g = alive(call);
        String me = call.session.userId;
        if (call.store.isMember(g, me)) {
            return null;
        }
        String joinInfo = call.bodyString("join_info");
        String operator = null;
        try {
            JsonObject info = JsonParser.parseString(joinInfo).getAsJsonObject();
            operator = info.has("operatorId") ? info.get("operatorId").getAsString() : null;
        } catch (RuntimeException e) {
            throw ApiError.invalidParameter();
        }
        if (operator == null || !call.store.isMember(g, operator)) {
            throw new ApiError(10630, "current staff not in group");
        }
        if (g.inviteMember != 7 && !operator.equals(g.managerId)) {
            throw new ApiError(10626, "group operation manager only");
        }
        if (g.needJoinPermit == 1 && !operator.equals(g.managerId)) {
            long now = System.currentTimeMillis();
            Store.JoinRequest r = new Store.JoinRequest();
            r.id = "jr-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            r.groupId = g.id;
            r.requesterId = operator;
            r.receiverId = me;
            r.joinInfo = joinInfo;
            r.status = PENDING;
            r.createDt = now;
            r.updateDt = now;
            synchronized (call.store) {
                g.joinRequests.add(r);
            }
            return null;
        }
        call.store.addMembers(g, List.of(me));
        return null;
    }

    /** {approve_status}: the manager lets the receiver in (PASS) or turns the request down. */
    private static JsonElement approve(Call call) {
        Store.Group g = managedGroup(call);
        String receiver = call.param(1);
        Store.JoinRequest request = null;
        synchronized (call.store) {
            for (Store.JoinRequest r : g.joinRequests) {
                if (r.receiverId.equals(receiver) && r.status == PENDING) {
                    request = r;
                }
            }
            if (request == null) {
                throw new ApiError(10605, "group member not found");
            }
            request.status = call.bodyInt("approve_status", 0) == PASS ? APPROVED : 3;
            request.updateDt = System.currentTimeMillis();
            request.read = true;
        }
        if (request.status == APPROVED) {
            call.store.addMembers(g, List.of(receiver));
        }
        return null;
    }
}
