/*
 * Holds the SDK settings: a debug flag, SDK and app version strings, and two token strings, all as
 * public mutable fields. Because the constructor is private, a Config can only be made through the
 * nested Builder. The Builder collects the debug flag and version strings through chained setters.
 * Its build method takes both tokens as arguments and copies everything into a fresh instance.
 */
package com.brivario.microapplication.sdk;

public class Config {
    /**
     * 是否开启开发者模式
     */
    public boolean isDebug;


    public String sdkVersion;
    public String appVersionCode;
    public String appVersionName;
    public String skToken;
    public String imToken;

    /**
     * Private so that Builder.build is the only way to create one; the public fields and setters
     * still let values change after building.
     */
    private Config() {
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setAppVersionCode(String appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public void setSkToken(String skToken) {
        this.skToken = skToken;
    }

    public void setImToken(String imToken) {
        this.imToken = imToken;
    }

    public static class Builder {
        /**
         * 是否开启开发者模式
         */
        private boolean isDebug;
        private String sdkVersion;
        private String appVersionCode;
        private String appVersionName;


        /**
         * Each setter returns the same Builder, so calls chain; anything never set stays false or
         * null in the built Config.
         */
        public Builder setDebugMode(boolean isDebug) {
            this.isDebug = isDebug;
            return this;
        }

        public Builder setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Builder setAppVersionCode(String appVersionCode) {
            this.appVersionCode = appVersionCode;
            return this;
        }

        public Builder setAppVersionName(String appVersionName) {
            this.appVersionName = appVersionName;
            return this;
        }

        /**
         * Every call makes a new Config, and the tokens come in as arguments here rather than
         * through setters, so one Builder can produce configs for different token pairs.
         */
        public Config build(String skToken, String imToken) {
            Config config = new Config();
            config.setDebug(this.isDebug);
            config.setSkToken(skToken);
            config.setImToken(imToken);
            config.setSdkVersion(this.sdkVersion);
            config.setAppVersionCode(this.appVersionCode);
            config.setAppVersionName(this.appVersionName);
            return config;
        }
    }


}
