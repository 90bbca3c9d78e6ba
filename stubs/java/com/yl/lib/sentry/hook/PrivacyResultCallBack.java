// Stand-in for PrivacySentry's com.yl.lib.sentry.hook.PrivacyResultCallBack (not served).
package com.yl.lib.sentry.hook;

public interface PrivacyResultCallBack {
    /**
     * The path of the file the recorded calls were written to.
     */
    void onResultCallBack(String filePath);
}
