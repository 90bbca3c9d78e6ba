/*
 * Declares the app's logging contract. It has level methods (v, d, i, w, e) that take a tag and a
 * message. It also has calls to read or clear an in-memory record per level, and a debug-terminal
 * flag to set and query.
 */
package cn.rongcloud.common.util.log;

import android.content.Context;

public interface ISLog {
    String TAG_TEAMS_LOG = "Teams-Log";
    String TAG_TEAMS_MESSAGE = "Teams-Message";
    String TAG_TEAMS_VPN = "Teams-Vpn";
    String TAG_HTTP_REQUEST = "Teams-HttpRequest";
    String TAG_VIDEO_MEETING = "Teams-VideoMeeting";

    void init(Context context);

    void i(String tag, String s);

    void i(String tag, String s, Throwable tr);

    /**
     * In SimpleDebugSLog, save decides whether the line is also appended to the tag's file; the
     * Throwable overloads write to file regardless.
     */
    void i(String tag, String s, boolean save);

    void v(String tag, String s);

    void v(String tag, String s, boolean save);

    void v(String tag, String s, Throwable tr);

    void d(String tag, String s);

    void d(String tag, String s, Throwable tr);

    void d(String tag, String s, boolean save);

    void e(String tag, String s);

    void e(String tag, String s, Throwable tr);

    void e(String tag, String s, boolean save);

    void w(String tag, String s);

    void w(String tag, String s, Throwable tr);

    void w(String tag, String s, boolean save);

    void setLogListener(String logLevel, LogListener logInterface);

    void removeLogListener();

    void clearLogRecord();

    String getLogRecord(String flag);

    void setDebugTerminal(boolean isOpen);

    boolean isDebugTerminal();
}
