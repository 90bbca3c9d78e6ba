/*
 * Stand-in for the app's backend (not served; it can't be had here): groups (create, info, members, rename,
 * portrait, invite, remove, quit, dismiss) and each user's groups saved to the contacts.
 */
package standin.appserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

final class GroupsApi {

    private GroupsApi() {
    }

    static void register(AppServer.Routes r) {
        r.classic("POST", "/groups", false, GroupsApi::create);
        r.classic("GET", "/groups/([^/]+)", false, GroupsApi::info);
        r.classic("DELETE", "/groups/([^/]+)", false, GroupsApi::dismiss);
        r.classic("POST", "/groups/([^/]+)/quit", false, GroupsApi::quit);
        r.classic("PUT", "/groups/([^/]+)/name", false, GroupsApi::rename);
        r.classic("PUT", "/groups/([^/]+)/portrait", false, GroupsApi::portrait);
        r.classic("POST", "/groups/([^/]+)/invite", false, GroupsApi::invite);
        r.classic("POST", "/groups/([^/]+)/remove", false, GroupsApi::remove);
        r.classic("GET", "/groups/([^/]+)/members/([^/]+)", false, GroupsApi::member);
        r.gateway("GET", "/rce-app/app/groups/info/([^/]+)", false, GroupsApi::infoWithoutMembers);
        r.gateway("GET", "/rce-app/app/groups/members/([^/]+)", false, GroupsApi::members);
        r.classic("GET", "/favgroups", false, GroupsApi::favGroups);
        r.classic("POST", "/favgroups", false, GroupsApi::addFavGroups);
        r.classic("DELETE", "/favgroups/([^/]+)", false, GroupsApi::deleteFavGroup);
    }

    private static Store.Group group(Call call) {
        Store.Group g = call.store.group(call.param(0));
        if (g == null) {
            throw ApiError.groupNotFound();
        }
        return g;
    }

    /** The group, alive, with the caller in it. */
    private static Store.Group myGroup(Call call) {
        Store.Group g = group(call);
        if (g.status == Store.GROUP_DISMISSED) {
            throw new ApiError(10641, "group has deleted");
        }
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

    private static void checkStaff(Call call, List<String> ids) {
        for (String id : ids) {
            Store.Staff s = call.store.staff(id);
            if (s == null || s.state == Store.STATE_DELETED) {
                throw new ApiError(10608, "invalid group member id");
            }
        }
    }

    private static String name(Call call) {
        String name = call.bodyString("name");
        if (name == null || name.trim().isEmpty()) {
            throw new ApiError(10601, "group name cannot be empty");
        }
        if (name.length() > 64) {
            throw new ApiError(10602, "group name too long");
        }
        return name.trim();
    }

    /** {name, portrait_url, member_ids, type} -> CreateGroupResultInfo {id}; the caller creates and manages it. */
    private static JsonElement create(Call call) {
        String name = name(call);
        List<String> memberIds = call.bodyStrings("member_ids");
        checkStaff(call, memberIds);
        Store.Group g = call.store.createGroup(call.session.userId, name, call.bodyString("portrait_url"),
                call.bodyInt("type", 0), memberIds);
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        return o;
    }

    /** ?version&with_members -> GroupInfo with its members. */
    private static JsonElement info(Call call) {
        return call.store.groupJson(group(call), true);
    }

    private static JsonElement infoWithoutMembers(Call call) {
        return call.store.groupJson(group(call), false);
    }

    /** ?pageNum(1-based)&pageSize -> list of GroupMemberInfo. */
    private static JsonElement members(Call call) {
        Store.Group g = group(call);
        int size = Math.max(1, call.queryInt("pageSize", 5000));
        int page = Math.max(1, call.queryInt("pageNum", 1));
        return call.store.membersJson(g, (int) Math.min(Integer.MAX_VALUE, (long) (page - 1) * size), size);
    }

    /** GroupSingleMemberInfo {mid, gid, status, ...}. */
    private static JsonElement member(Call call) {
        JsonObject o = call.store.memberJson(group(call), call.param(1));
        if (o == null) {
            throw new ApiError(10605, "group member not found");
        }
        return o;
    }

    private static JsonElement dismiss(Call call) {
        call.store.dismissGroup(managedGroup(call));
        return null;
    }

    private static JsonElement quit(Call call) {
        call.store.removeMembers(myGroup(call), List.of(call.session.userId));
        return null;
    }

    /** {name} -> nothing. */
    private static JsonElement rename(Call call) {
        Store.Group g = myGroup(call);
        call.store.renameGroup(g, name(call));
        return null;
    }

    /** {portrait_url} -> InternalUpdateResultInfo {version, id}. */
    private static JsonElement portrait(Call call) {
        Store.Group g = myGroup(call);
        call.store.setGroupPortrait(g, call.bodyString("portrait_url"));
        JsonObject o = new JsonObject();
        o.addProperty("version", g.rev);
        o.addProperty("id", g.id);
        return o;
    }

    /** {ids} -> InternalGroupInviteInfo {need_join_permit}: members join at once. */
    private static JsonElement invite(Call call) {
        Store.Group g = myGroup(call);
        List<String> ids = call.bodyStrings("ids");
        if (ids.isEmpty()) {
            throw ApiError.invalidParameter();
        }
        checkStaff(call, ids);
        if (g.members.size() + ids.size() > 500) {
            throw new ApiError(10603, "member up to maximum");
        }
        call.store.addMembers(g, ids);
        JsonObject o = new JsonObject();
        o.addProperty("need_join_permit", 0);
        return o;
    }

    /** {ids} -> nothing; the manager removes members. */
    private static JsonElement remove(Call call) {
        Store.Group g = managedGroup(call);
        List<String> ids = call.bodyStrings("ids");
        if (ids.isEmpty() || ids.contains(g.managerId)) {
            throw ApiError.invalidParameter();
        }
        for (String id : ids) {
            if (!call.store.isMember(g, id)) {
                throw new ApiError(10605, "group member not found");
            }
        }
        call.store.removeMembers(g, ids);
        return null;
    }

    /** ?version -> InternalFavGroupListInfo {version, data}: the saved groups added after the version. */
    private static JsonElement favGroups(Call call) {
        String me = call.session.userId;
        JsonObject o = new JsonObject();
        o.addProperty("version", call.store.relationVersion("fav", me));
        o.add("data", call.store.favGroupsChangedSince(me, call.queryLong("version", -1)));
        return o;
    }

    /** {ids} -> nothing. */
    private static JsonElement addFavGroups(Call call) {
        List<String> ids = call.bodyStrings("ids");
        if (ids.isEmpty()) {
            throw new ApiError(10800, "invalid favorite group id");
        }
        for (String id : ids) {
            Store.Group g = call.store.group(id);
            if (g == null || g.status == Store.GROUP_DISMISSED) {
                throw new ApiError(10801, "mapping group not found");
            }
        }
        for (String id : ids) {
            call.store.addFavGroup(call.session.userId, id);
        }
        return null;
    }

    private static JsonElement deleteFavGroup(Call call) {
        if (!call.store.removeFavGroup(call.session.userId, call.param(0))) {
            throw new ApiError(10800, "invalid favorite group id");
        }
        return null;
    }
}
