/*
 * Stand-in for the app's backend (not served; it can't be had here): one request as a handler sees it, with the
 * path parameters, the query, the JSON body, the caller's session and the cookies the answer sets.
 */
package standin.appserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Call {

    final Store store;
    final List<String> params;
    final Map<String, String> query;
    final JsonObject body;
    /** The session of the caller's credential (gateway token or RCE session cookie), or null. */
    final Store.Session session;
    final List<String> setCookies = new ArrayList<>();

    Call(Store store, List<String> params, Map<String, String> query, JsonObject body, Store.Session session) {
        this.store = store;
        this.params = params;
        this.query = query;
        this.body = body;
        this.session = session;
    }

    String param(int index) {
        return params.get(index);
    }

    String query(String name) {
        return query.get(name);
    }

    long queryLong(String name, long fallback) {
        try {
            String value = query.get(name);
            return value == null ? fallback : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    int queryInt(String name, int fallback) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, queryLong(name, fallback)));
    }

    String bodyString(String name) {
        JsonElement e = body.get(name);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    int bodyInt(String name, int fallback) {
        try {
            String value = bodyString(name);
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    List<String> bodyStrings(String name) {
        return Store.strings(body.get(name));
    }

    /** The logged-in staff of this call. */
    Store.Staff me() {
        return store.staff(session.userId);
    }
}
