/*
 * Static entry point that forwards every call to one shared ISLog, a SimpleDebugSLog. Each logging
 * call takes a file tag plus a tagName. The tagName is folded into the message as a bracketed
 * prefix, so the implementation only sees a tag and a text. The shared instance is built on first
 * use, not when SLog itself loads.
 */
package cn.rongcloud.common.util.log;

import android.content.Context;

import cn.rongcloud.common.manager.ServerAddressManager;

public class SLog {

    public static void init(Context context) {
        SLogCreator.LOG_INSTANCE.init(context);
    }

    /**
     * Example: tag TAG_TEAMS_LOG, tagName "Login" and msg "ok" pass the text "[Login] ok" under
     * the tag "Teams-Log"; this three-argument form does not ask for a file write.
     */
    public static void i(String tag, String tagName, String msg) {
        SLogCreator.LOG_INSTANCE.i(tag, "[" + tagName + "] " + msg);
    }

    public static void i(String tag, String tagName, String msg, boolean save) {
        SLogCreator.LOG_INSTANCE.i(tag, "[" + tagName + "] " + msg, save);
    }

    public static void v(String tag, String tagName, String msg) {
        SLogCreator.LOG_INSTANCE.v(tag, "[" + tagName + "] " + msg);
    }


    public static void v(String tag, String tagName, String msg, boolean save) {
        SLogCreator.LOG_INSTANCE.v(tag, "[" + tagName + "] " + msg, save);
    }

    public static void d(String tag, String tagName, String msg) {
        SLogCreator.LOG_INSTANCE.d(tag, "[" + tagName + "] " + msg);
    }

    public static void d(
            String tag,
            String tagName,
            String msg,
            boolean save) {
        SLogCreator.LOG_INSTANCE.d(tag, "[" + tagName + "] " + msg, save);
    }

    public static void w(String tag, String tagName, String msg) {
        SLogCreator.LOG_INSTANCE.w(tag, "[" + tagName + "] " + msg);
    }

    public static void w(String tag, String tagName, String msg, boolean save) {
        SLogCreator.LOG_INSTANCE.w(tag, "[" + tagName + "] " + msg, save);
    }

    public static void e(String tag, String tagName, String msg) {
        SLogCreator.LOG_INSTANCE.e(tag, "[" + tagName + "] " + msg);
    }

    public static void e(String tag, String tagName, String msg, boolean save) {
        SLogCreator.LOG_INSTANCE.e(tag, "[" + tagName + "] " + msg, save);
    }

    /**
     * The only overload here that carries a Throwable. SimpleDebugSLog writes it to file in every
     * build, but only the message text goes to the file, not the stack.
     */
    public static void e(String tag, String tagName, String msg, Throwable throwable) {
        SLogCreator.LOG_INSTANCE.e(tag, "[" + tagName + "] " + msg, throwable);
    }

    public static void clearLog() {
        SLogCreator.LOG_INSTANCE.clearLogRecord();
    }

    public static String getLog(String flag) {
        return SLogCreator.LOG_INSTANCE.getLogRecord(flag);
    }

    public static boolean isOpenDebugTerminal() {
        return SLogCreator.LOG_INSTANCE.isDebugTerminal();
    }

    public static void setDebugTerminal(boolean bOpen) {
        SLogCreator.LOG_INSTANCE.setDebugTerminal(bOpen);
    }

    public static void setLogListener(
            String flag,
            LogListener logInterface
    ) {
        SLogCreator.LOG_INSTANCE.setLogListener(flag, logInterface);
    }

    public static void removeLogListener() {
        SLogCreator.LOG_INSTANCE.removeLogListener();
    }

    /**
     * Holder class: the JVM initialises it on the first read of LOG_INSTANCE, so
     * ServerAddressManager is queried then and the debug flag stays fixed for the rest of the
     * process. Only the five listed tags get file writers.
     */
    private static class SLogCreator {
        public static final ISLog LOG_INSTANCE = new SimpleDebugSLog(ServerAddressManager.getInstance().getServerAddress().isDebug(),
                new String[]{
                        ISLog.TAG_TEAMS_LOG,
                        ISLog.TAG_TEAMS_MESSAGE,
                        ISLog.TAG_TEAMS_VPN,
                        ISLog.TAG_HTTP_REQUEST,
                        ISLog.TAG_VIDEO_MEETING
                });
    }
}
