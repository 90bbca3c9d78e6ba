/*
 * Holds four strings for media access: target, token, domain and server. It exposes getters only
 * and has no setters.
 */
package io.rong.imkit.model;

public class MediaTokenInfo {
    private String target;
    private String token;
    private String domain;
    private String server;

    public String getTarget() {
        return target;
    }

    public String getToken() {
        return token;
    }

    public String getDomain() {
        return domain;
    }

    public String getServer() {
        return server;
    }
}
