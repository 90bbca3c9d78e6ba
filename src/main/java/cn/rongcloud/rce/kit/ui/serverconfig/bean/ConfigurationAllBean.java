package cn.rongcloud.rce.kit.ui.serverconfig.bean;

/**
 * The part of a server's /configuration/all answer the server-address screen reads: the result
 * code and the IM app key ({"code":…,"result":{"features":{"im":{"app_key":…}}}}).
 */
public class ConfigurationAllBean {

    private int code;
    private Result result;

    public int getCode() {
        return code;
    }

    public Result getResult() {
        return result;
    }

    public static class Result {
        private Features features;

        public Features getFeatures() {
            return features;
        }
    }

    public static class Features {
        private Im im;

        public Im getIm() {
            return im;
        }
    }

    public static class Im {
        private String app_key;

        public String getApp_key() {
            return app_key;
        }
    }
}
