/*
 * Stand-in for the app's backend (not served; it can't be had here): staff, departments, the organisation tree and
 * the company, with their diff sync by version, and each user's star contacts and friends.
 */
package standin.appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

final class ContactsApi {

    private ContactsApi() {
    }

    static void register(AppServer.Routes r) {
        r.classic("GET", "/staffs/diff/(-?\\d+)", false, ContactsApi::staffDiff);
        r.classic("POST", "/staffs/batch", false, ContactsApi::staffBatch);
        r.classic("PUT", "/staffs/([^/]+)/portrait", false, ContactsApi::updatePortrait);
        r.classic("GET", "/staffs/([^/]+)", false, ContactsApi::staffInfo);
        r.classic("GET", "/departments/diff/(-?\\d+)", false, ContactsApi::departmentDiff);
        r.classic("GET", "/departments/([^/]+)", false, ContactsApi::departmentInfo);
        r.classic("GET", "/organization/diff/(-?\\d+)", false, ContactsApi::organizationDiff);
        r.classic("GET", "/companies/diff/(-?\\d+)", false, ContactsApi::companyDiff);
        r.classic("GET", "/companies/([^/]+)", false, ContactsApi::companyInfo);
        r.classic("GET", "/userrelation/starcontacts", false, ContactsApi::starContacts);
        r.classic("POST", "/userrelation/starcontacts", false, ContactsApi::addStarContacts);
        r.classic("DELETE", "/userrelation/starcontacts/([^/]+)", false, ContactsApi::deleteStarContact);
        r.classic("GET", "/friends", false, ContactsApi::friends);
    }

    private static long version(Call call) {
        try {
            return Long.parseLong(call.param(0));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** {timestamp, data} as the diff lists carry them; the timestamp is the version to ask from next time. */
    private static JsonObject diffList(Call call, JsonArray data) {
        JsonObject o = new JsonObject();
        o.addProperty("timestamp", call.store.revision());
        o.add("data", data);
        return o;
    }

    /** InternalStaffList: the staff changed after the version (deleted ones with state 2). */
    private static JsonElement staffDiff(Call call) {
        JsonArray data = new JsonArray();
        for (Store.Staff s : call.store.staffChangedSince(version(call))) {
            data.add(call.store.staffJson(s));
        }
        return diffList(call, data);
    }

    /** {ids} -> InternalStaffList of the known ones, deleted ones included. */
    private static JsonElement staffBatch(Call call) {
        JsonArray data = new JsonArray();
        for (String id : call.bodyStrings("ids")) {
            Store.Staff s = call.store.staff(id);
            if (s != null) {
                data.add(call.store.staffJson(s));
            }
        }
        return diffList(call, data);
    }

    private static JsonElement staffInfo(Call call) {
        // by id, or by the MDM code the app keeps as the login account
        Store.Staff s = call.store.staff(call.param(0));
        if (s == null) {
            s = call.store.staffByCode(call.param(0));
        }
        if (s == null || s.state == Store.STATE_DELETED) {
            throw ApiError.staffNotFound();
        }
        return call.store.staffJson(s);
    }

    /** {portrait_url, portrait_big_url} on the caller's own staff -> InternalUpdateResultInfo {version, id}. */
    private static JsonElement updatePortrait(Call call) {
        Store.Staff s = call.store.staff(call.param(0));
        if (s == null) {
            throw ApiError.staffNotFound();
        }
        if (!s.id.equals(call.session.userId)) {
            throw ApiError.notPermitted();
        }
        int version = call.store.updatePortrait(s, call.bodyString("portrait_url"),
                call.bodyString("portrait_big_url"));
        JsonObject o = new JsonObject();
        o.addProperty("version", version);
        o.addProperty("id", s.id);
        return o;
    }

    /** InternalDepartmentList: the departments changed after the version. */
    private static JsonElement departmentDiff(Call call) {
        JsonArray data = new JsonArray();
        for (Store.Department d : call.store.departmentsChangedSince(version(call))) {
            data.add(call.store.departmentJson(d));
        }
        return diffList(call, data);
    }

    private static JsonElement departmentInfo(Call call) {
        Store.Department d = call.store.department(call.param(0));
        if (d == null || d.state == Store.STATE_DELETED) {
            throw new ApiError(10200, "department not found");
        }
        return call.store.departmentJson(d);
    }

    /** InternalDiffOrganizationList: the tree nodes changed after the version. */
    private static JsonElement organizationDiff(Call call) {
        return diffList(call, call.store.organizationChangedSince(version(call)));
    }

    /** InternalCompanyList {data, version, timestamp}. */
    private static JsonElement companyDiff(Call call) {
        JsonArray data = new JsonArray();
        if (call.store.companyChangedSince(version(call))) {
            data.add(call.store.companyJson());
        }
        JsonObject o = diffList(call, data);
        o.addProperty("version", call.store.revision());
        return o;
    }

    private static JsonElement companyInfo(Call call) {
        if (call.store.company(call.param(0)) == null) {
            throw new ApiError(10700, "company not found");
        }
        return call.store.companyJson();
    }

    /** ?version -> InternalFavContactListInfo {version, data}: all star contacts, as the app replaces its list. */
    private static JsonElement starContacts(Call call) {
        String me = call.session.userId;
        JsonObject o = new JsonObject();
        o.addProperty("version", call.store.relationVersion("star", me));
        o.add("data", call.store.starContactsJson(me));
        return o;
    }

    /** {ids} -> nothing. */
    private static JsonElement addStarContacts(Call call) {
        List<String> ids = call.bodyStrings("ids");
        if (ids.isEmpty()) {
            throw ApiError.invalidParameter();
        }
        for (String id : ids) {
            Store.Staff s = call.store.staff(id);
            if (s == null || s.state == Store.STATE_DELETED) {
                throw ApiError.staffNotFound();
            }
        }
        call.store.addStarContacts(call.session.userId, ids);
        return null;
    }

    private static JsonElement deleteStarContact(Call call) {
        if (!call.store.removeStarContact(call.session.userId, call.param(0))) {
            throw new ApiError(10400, "contact not found");
        }
        return null;
    }

    /** ?version -> InternalFriendsInfo {version, data}: all friends, as the app replaces its list. */
    private static JsonElement friends(Call call) {
        String me = call.session.userId;
        JsonObject o = new JsonObject();
        o.addProperty("version", call.store.relationVersion("friend", me));
        o.add("data", call.store.friendsJson(me));
        return o;
    }
}
