// Stand-in for PrivacySentry's com.yl.lib.sentry.hook.util.PrivacyProxyUtil (not served): where the app's privacy
// proxies report the calls they pass on.
package com.yl.lib.sentry.hook.util;

import com.yl.lib.sentry.hook.PrivacySentry;

public class PrivacyProxyUtil {

    public static final class Util {
        private Util() {
        }

        /**
         * Records a call with PrivacySentry (see there for what is kept).
         */
        public static void doFilePrinter(String funName, String msg) {
            PrivacySentry.Privacy.INSTANCE.record(funName, msg);
        }
    }
}
