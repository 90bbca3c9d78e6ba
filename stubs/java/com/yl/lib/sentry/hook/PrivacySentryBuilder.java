// Stand-in for PrivacySentry's com.yl.lib.sentry.hook.PrivacySentryBuilder (not served): what is recorded, where
// and when it is reported.
package com.yl.lib.sentry.hook;

public class PrivacySentryBuilder {

    String resultFileName = "privacy_result";
    boolean debug = true;
    boolean enableFileResult = true;
    long watchTime = 60 * 60 * 1000L;
    PrivacyResultCallBack resultCallBack;

    /**
     * Name of the result file (without extension).
     */
    public PrivacySentryBuilder configResultFileName(String name) {
        resultFileName = name;
        return this;
    }

    /**
     * Whether each recorded call is also written to the log.
     */
    public PrivacySentryBuilder syncDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /**
     * Whether recorded calls are written to the result file.
     */
    public PrivacySentryBuilder enableFileResult(boolean enable) {
        enableFileResult = enable;
        return this;
    }

    /**
     * How long after the first recorded call the result file is reported, in milliseconds.
     */
    public PrivacySentryBuilder configWatchTime(long watchTime) {
        this.watchTime = watchTime;
        return this;
    }

    public PrivacySentryBuilder configResultCallBack(PrivacyResultCallBack callBack) {
        resultCallBack = callBack;
        return this;
    }
}
