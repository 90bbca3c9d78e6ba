/*
 * Adapts Sentry's ILogger to Android Log under the tag "Sentry", so the SDK's own diagnostics
 * reach logcat. Each overload first checks the server address's debug flag and prints nothing when
 * it is off. The varargs forms format the text with String.format before printing.
 */
package cn.rongcloud.common.util.log;

import android.util.Log;

import cn.rongcloud.common.manager.ServerAddressManager;

import io.sentry.ILogger;
import io.sentry.SentryLevel;

public class SentryLog implements ILogger {

    private final static String tag = "Sentry";

    /**
     * The varargs are formatted into s before it is logged.
     */
    @Override
    public void log(
            SentryLevel sentryLevel,
            String s,
            Object... objects
    ) {
        // 如果是打包环境，则不输出log
        if (!ServerAddressManager.getInstance().getServerAddress().isDebug()) return;
        s = String.format(s, objects);
        // FATAL and ERROR both go to Log.e; DEBUG and any level not listed fall through to Log.d.
        switch (sentryLevel) {
            case WARNING:
                Log.w(tag, s);
                break;
            case FATAL:
                Log.e(tag, s);
                break;
            case INFO:
                Log.i(tag, s);
                break;
            case ERROR:
                Log.e(tag, s);
                break;
            case DEBUG:
            default:
                Log.d(tag, s);
                break;
        }
    }

    @Override
    public void log(
            SentryLevel sentryLevel,
            String s,
            Throwable throwable
    ) {
        if (!ServerAddressManager.getInstance().getServerAddress().isDebug()) return;
        switch (sentryLevel) {
            case WARNING:
                Log.w(tag, s, throwable);
                break;
            case FATAL:
                Log.e(tag, s, throwable);
                break;
            case INFO:
                Log.i(tag, s, throwable);
                break;
            case ERROR:
                Log.e(tag, s, throwable);
                break;
            case DEBUG:
            default:
                Log.d(tag, s, throwable);
                break;
        }
    }

    @Override
    public void log(
            SentryLevel sentryLevel,
            Throwable throwable,
            String s,
            Object... objects
    ) {
        // Formats first, then reuses the Throwable overload, so the debug check and the level
        // mapping live in one place.
        log(sentryLevel, String.format(s, objects), throwable);
    }

    @Override
    public boolean isEnabled(SentryLevel sentryLevel) {
        // Reports every level as enabled, which leaves the debug check inside log as the only
        // filter.
        return true;
    }

}
