/*
 * Stand-in for the app's backend (not served; it can't be had here): friend requests (list, accept, invite,
 * search by mobile), the keyword search of staff and groups, and the people and groups a user pays special attention
 * to.
 */
package standin.appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PeopleApi {

    private PeopleApi() {
    }

    static void register(AppServer.Routes r) {
        r.classic("GET", "/friends/request_list", false, PeopleApi::friendRequests);
        r.classic("POST", "/friends/accept/([^/]+)", false, PeopleApi::accept);
        r.classic("PUT", "/friends/clear_unread", false, PeopleApi::clearUnread);
        r.classic("POST", "/friends/invite", false, PeopleApi::invite);
        r.classic("POST", "/user/search/mobile", false, PeopleApi::searchByMobile);
        r.classic("GET", "/friends/([^/]+)", false, PeopleApi::friend);
        r.gateway("POST", "/rce-app/search/staffs", false, PeopleApi::searchStaff);
        r.gateway("POST", "/rce-app/search/groups", false, PeopleApi::searchGroups);
        r.gateway("GET", "/rce-app/attention/list", false, PeopleApi::attentionList);
        r.gateway("POST", "/rce-app/attention/add", false, PeopleApi::attentionAdd);
        r.gateway("POST", "/rce-app/attention/cancel", false, PeopleApi::attentionCancel);
    }

    /** ?version -> InternalFriendRequestInfo {version, data}: the requests sent to the caller after the version. */
    private static JsonElement friendRequests(Call call) {
        String me = call.session.userId;
        long version = call.queryLong("version", -1);
        JsonArray data = new JsonArray();
        int newest = (int) Math.max(version, 0);
        synchronized (call.store) {
            for (Store.FriendRequest r : call.store.friendRequests) {
                if (!r.to.equals(me)) {
                    continue;
                }
                newest = Math.max(newest, r.rev);
                if (r.rev > version) {
                    Store.Staff from = call.store.staff(r.from);
                    JsonObject o = new JsonObject();
                    o.addProperty("uid", r.from);
                    o.addProperty("name", from == null ? "" : Store.str(from.name));
                    o.addProperty("portrait_url", from == null ? "" : Store.str(from.portrait_url));
                    o.addProperty("requestId", r.id);
                    // FriendStatus seen by the one invited: 1 invited (waiting), 2 accepted
                    o.addProperty("state", r.state == 0 ? 1 : 2);
                    o.addProperty("content", r.content);
                    o.addProperty("read_state", r.readState);
                    o.addProperty("user_type", 0);
                    o.addProperty("create_dt", r.createDt);
                    o.addProperty("update_dt", r.updateDt);
                    data.add(o);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("version", newest);
        o.add("data", data);
        return o;
    }

    /** The caller accepts a request sent to them: the two become friends. */
    private static JsonElement accept(Call call) {
        Store.FriendRequest request = null;
        synchronized (call.store) {
            for (Store.FriendRequest r : call.store.friendRequests) {
                if (r.id.equals(call.param(0)) && r.to.equals(call.session.userId)) {
                    request = r;
                }
            }
            if (request == null) {
                throw new ApiError(10900, "friend request not found");
            }
            request.state = 1;
            request.readState = 1;
            request.updateDt = System.currentTimeMillis();
            request.rev = call.store.nextRev();
        }
        call.store.addFriends(request.from, request.to);
        return null;
    }

    private static JsonElement clearUnread(Call call) {
        synchronized (call.store) {
            for (Store.FriendRequest r : call.store.friendRequests) {
                if (r.to.equals(call.session.userId) && r.readState == 0) {
                    r.readState = 1;
                    r.rev = call.store.nextRev();
                }
            }
        }
        return null;
    }

    /** {id, content}: a request to the user, unless the two are friends already. */
    private static JsonElement invite(Call call) {
        String to = call.bodyString("id");
        Store.Staff s = call.store.staff(to);
        if (s == null || s.state == Store.STATE_DELETED || to.equals(call.session.userId)) {
            throw ApiError.staffNotFound();
        }
        if (!call.store.isFriend(call.session.userId, to)) {
            call.store.addFriendRequest(call.session.userId, to, call.bodyString("content"));
        }
        return null;
    }

    private static JsonObject friendJson(Call call, Store.Staff s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("name", Store.str(s.name));
        o.addProperty("portrait_url", Store.str(s.portrait_url));
        o.addProperty("tel", Store.str(s.mobile));
        o.addProperty("user_type", 0);
        o.addProperty("is_both_friend", call.store.isFriend(call.session.userId, s.id)
                && call.store.isFriend(s.id, call.session.userId));
        return o;
    }

    /** {user_type, keywords: [mobile]} -> list of FriendInfo of the users with that mobile number. */
    private static JsonElement searchByMobile(Call call) {
        JsonArray list = new JsonArray();
        for (String mobile : call.bodyStrings("keywords")) {
            Store.Staff s = call.store.staffByMobile(mobile, null);
            if (s != null && s.state != Store.STATE_DELETED) {
                list.add(friendJson(call, s));
            }
        }
        return list;
    }

    /** FriendInfo of one of the caller's friends. */
    private static JsonElement friend(Call call) {
        Store.Staff s = call.store.staff(call.param(0));
        if (s == null || !call.store.isFriend(call.session.userId, s.id)) {
            throw new ApiError(10901, "friend not found");
        }
        return friendJson(call, s);
    }

    private static String keyword(Call call) {
        String keyword = call.bodyString("keyword");
        if (keyword == null || keyword.trim().isEmpty()) {
            throw ApiError.invalidParameter();
        }
        return keyword.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean matches(String value, String keyword) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(keyword);
    }

    private static <T> List<T> page(Call call, List<T> all) {
        int size = Math.max(1, call.bodyInt("pageSize", 20));
        int from = Math.max(0, (Math.max(1, call.bodyInt("pageNum", 1)) - 1) * size);
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + size));
    }

    /** {keyword, pageNum, pageSize, type} -> list of SearchStaffKeywordRepo: staff whose name, mobile, e-mail or account matches. */
    private static JsonElement searchStaff(Call call) {
        String keyword = keyword(call);
        List<Store.Staff> found = new ArrayList<>();
        for (Store.Staff s : call.store.allStaff()) {
            if (s.state != Store.STATE_DELETED && (matches(s.name, keyword) || matches(s.mobile, keyword)
                    || matches(s.email, keyword) || matches(s.domain_account, keyword))) {
                found.add(s);
            }
        }
        JsonArray list = new JsonArray();
        for (Store.Staff s : page(call, found)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", s.id);
            o.addProperty("name", Store.str(s.name));
            o.addProperty("portraitUrl", Store.str(s.portrait_url));
            o.addProperty("isExecutive", s.executive ? 1 : 0);
            o.add("jobTags", new JsonArray());
            o.addProperty("keyword", call.bodyString("keyword").trim());
            o.addProperty("userState", s.state);
            o.addProperty("userType", 0);
            JsonArray path = new JsonArray();
            for (Store.Department d : call.store.departmentPath(s.depart_id)) {
                JsonObject step = new JsonObject();
                step.addProperty("id", d.id);
                step.addProperty("name", Store.str(d.name));
                path.add(step);
            }
            o.add("orgPathBeanList", path);
            list.add(o);
        }
        return list;
    }

    /** {keyword, pageNum, pageSize} -> list of SearchGroupKeywordRepo: the caller's groups by name or member name. */
    private static JsonElement searchGroups(Call call) {
        String keyword = keyword(call);
        List<Store.Group> found = new ArrayList<>();
        for (Store.Group g : call.store.allGroups()) {
            if (g.status == Store.GROUP_DISMISSED || !call.store.isMember(g, call.session.userId)) {
                continue;
            }
            boolean hit = matches(g.name, keyword);
            for (String id : g.members.keySet()) {
                Store.Staff s = call.store.staff(id);
                hit |= s != null && matches(s.name, keyword);
            }
            if (hit) {
                found.add(g);
            }
        }
        JsonArray list = new JsonArray();
        for (Store.Group g : page(call, found)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", g.id);
            o.addProperty("name", Store.str(g.name));
            o.addProperty("keyword", call.bodyString("keyword").trim());
            JsonArray users = new JsonArray();
            for (String id : g.members.keySet()) {
                Store.Staff s = call.store.staff(id);
                if (s != null && matches(s.name, keyword)) {
                    JsonObject u = new JsonObject();
                    u.addProperty("id", s.id);
                    u.addProperty("name", Store.str(s.name));
                    users.add(u);
                }
            }
            o.add("userList", users);
            list.add(o);
        }
        return list;
    }

    private static LinkedHashMap<String, Integer> attention(Call call) {
        return call.store.attention.computeIfAbsent(call.session.userId, k -> new LinkedHashMap<>());
    }

    /** ?version -> SpecialAttentionListInfo {version, list: [{uid, conversationType}]}. */
    private static JsonElement attentionList(Call call) {
        JsonArray list = new JsonArray();
        synchronized (call.store) {
            for (Map.Entry<String, Integer> e : attention(call).entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty("uid", e.getKey());
                o.addProperty("conversationType", e.getValue());
                list.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("version", call.store.revision());
        o.add("list", list);
        return o;
    }

    /** {uid, conversationType}: a colleague (1), or a group the caller is in (3). */
    private static JsonElement attentionAdd(Call call) {
        String uid = call.bodyString("uid");
        synchronized (call.store) {
            if (call.bodyInt("conversationType", 1) == 3) {
                Store.Group g = call.store.group(uid);
                if (g == null || g.status == Store.GROUP_DISMISSED) {
                    throw ApiError.groupNotFound();
                }
                if (!call.store.isMember(g, call.session.userId)) {
                    throw ApiError.notPermitted();
                }
            } else {
                Store.Staff s = call.store.staff(uid);
                if (s == null || s.state == Store.STATE_DELETED) {
                    throw ApiError.staffNotFound();
                }
            }
            attention(call).put(uid, call.bodyInt("conversationType", 1));
            call.store.nextRev();
        }
        attentionChanged(uid, call.bodyInt("conversationType", 1), 0);
        return null;
    }

    private static JsonElement attentionCancel(Call call) {
        synchronized (call.store) {
            Integer type = attention(call).remove(call.bodyString("uid"));
            if (type == null) {
                throw ApiError.invalidParameter();
            }
            call.store.nextRev();
            attentionChanged(call.bodyString("uid"), type, 1);
        }
        return null;
    }

    /**
     * The user's connected client is told its attention list changed (RCE:UpdateStatus, updateType 29 "sync special
     * attention status", operationType 0 added / 1 removed), as its clients fetch the list again on it.
     */
    private static void attentionChanged(String uid, int conversationType, int operationType) {
        JsonObject command = new JsonObject();
        command.addProperty("uid", uid);
        command.addProperty("version", 1);
        command.addProperty("extra", String.valueOf(conversationType));
        command.addProperty("updateType", 29);
        command.addProperty("operationType", operationType);
        standin.im.ImServer.deliver("__system__", 6, "__system__", "RCE:UpdateStatus", command.toString());
    }
}
