/*
 * Immutable holder for three string settings, assembled through a fluent Builder. Each Builder
 * setter returns the same builder so calls can be chained, and build() copies the collected values
 * into a new EABConfig. The only normalization is on the app server value.
 */
package io.rong.imkit.rcelib.config;

import android.text.TextUtils;

public class EABConfig {
    private String appServer;
    private String blinkCmp;
    private String blinkSniffer;

    public String getAppServer() {
        return this.appServer;
    }

    public String getBlinkCmp() {
        return this.blinkCmp;
    }

    public String getBlinkSniffer() {
        return this.blinkSniffer;
    }

    public static class Builder {
        private String appServer;
        private String blinkCmp;
        private String blinkSniffer;

        /**
         * Strips exactly one trailing slash. "server/api/" becomes "server/api", but
         * "server/api//" becomes "server/api/". Null or empty input is stored unchanged, because
         * TextUtils.isEmpty short-circuits the endsWith call.
         */
        public Builder setAppServer(String serverUrl) {
            if (!TextUtils.isEmpty(serverUrl) && serverUrl.endsWith("/")) {
                serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
            }

            this.appServer = serverUrl;
            return this;
        }

        public Builder setBlinkCmp(String blinkCmp) {
            this.blinkCmp = blinkCmp;
            return this;
        }

        public Builder setBlinkSniffer(String sniffer) {
            this.blinkSniffer = sniffer;
            return this;
        }

        /**
         * Copies the builder's current values into a fresh instance. The builder can be reused,
         * and later setter calls do not affect configs already built, since EABConfig has no
         * setters.
         */
        public EABConfig build() {
            EABConfig config = new EABConfig();
            config.appServer = this.appServer;
            config.blinkCmp = this.blinkCmp;
            config.blinkSniffer = this.blinkSniffer;
            return config;
        }
    }
}
