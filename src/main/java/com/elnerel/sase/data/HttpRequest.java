package com.elnerel.sase.data;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * One SDK request as the request functions build it: full URL, query parameters, headers, and a
 * body (JSON text or a file; no request function sets form fields). time is when it was made, in ms.
 */
public class HttpRequest {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private String fullUrl = "";
    private final Map<String, String> query = new LinkedHashMap<>();
    private final Map<String, String> header = new LinkedHashMap<>();
    private final Map<String, String> param = new LinkedHashMap<>();
    private RequestBody jsonBody = RequestBody.create(JSON, "{}");
    private RequestBody bodyFile = RequestBody.create(OCTET_STREAM, new byte[0]);
    private final long time = System.currentTimeMillis();

    public String getFullUrl() {
        return fullUrl;
    }

    public void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl == null ? "" : fullUrl;
    }

    public void putQuery(String key, String value) {
        query.put(key, value == null ? "" : value);
    }

    public void putHeader(String key, String value) {
        header.put(key, value == null ? "" : value);
    }

    public void putJsonBody(String json) {
        jsonBody = RequestBody.create(JSON, json == null ? "" : json);
    }

    public void putBodyFile(File file) {
        bodyFile = RequestBody.create(OCTET_STREAM, file);
    }

    /** The full URL with the query parameters added. */
    public String getRequestUrl() {
        if (query.isEmpty()) {
            return fullUrl;
        }
        HttpUrl url = HttpUrl.parse(fullUrl);
        if (url == null) {
            return fullUrl;
        }
        HttpUrl.Builder builder = url.newBuilder();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public Map<String, String> getParam() {
        return param;
    }

    public RequestBody getJsonBody() {
        return jsonBody;
    }

    public RequestBody getBodyFile() {
        return bodyFile;
    }

    /** No request function builds multipart parts, so a form request has no body. */
    public MultipartBody getMultipartBody() {
        return null;
    }

    public long getTime() {
        return time;
    }
}
