/*
 * Stand-in for the app's backend (not served; it can't be had here): one request as a handler sees it, with the
 * path parameters, the query, the JSON body (or a multipart upload's parts), the caller's session and the cookies the
 * answer sets.
 */
package standin.appserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Call {

    final Store store;
    final List<String> params;
    final Map<String, String> query;
    final JsonObject body;
    /** The session of the caller's credential (gateway token or RCE session cookie), or null. */
    final Store.Session session;
    final List<String> setCookies = new ArrayList<>();
    /** The request's body as sent, and its content type (a multipart upload's parts are read from them). */
    byte[] raw;
    String contentType;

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

    /** One part of a multipart/form-data body: the file name it carries (null for a plain field) and its bytes. */
    static final class Part {
        final String filename;
        final byte[] bytes;

        Part(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    /** The parts of a multipart/form-data body by name; none for any other body. */
    Map<String, Part> parts() {
        Map<String, Part> parts = new HashMap<>();
        if (raw == null || contentType == null || !contentType.contains("boundary=")) {
            return parts;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String all = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            String head = split < 0 ? "" : part.substring(0, split);
            Matcher name = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            parts.put(name.group(1), new Part(file.find() ? file.group(1) : null,
                    content.getBytes(StandardCharsets.ISO_8859_1)));
        }
        return parts;
    }

    /** The logged-in staff of this call. */
    Store.Staff me() {
        return store.staff(session.userId);
    }
}
