/*
 * Contract for one environment's configuration: server addresses, hosts, the Sentry DSN and build
 * version and debug information. EnvCode lists four environment codes. Implementations supply only
 * the values. The default print method reads every getter except the three host getters and writes
 * them as a single debug log entry.
 */
package cn.rongcloud.common.net.service;

import android.util.Log;

public interface IServerAddress {

    public enum EnvCode {
        sit, dev, uat, prod
    }

    String getRceServer();
    String getBaseServer();

    String getSkServer();
    String getApprovalServer();
    String getIntranetServer();
    String getDocServer();
    String getMeetingServer();
    String getMockServer();
    String getRulesServer();



    /**
     * Host-only variants; print leaves these three out of its log.
     */
    String getBaseServerHost();
    String getSkServerHost();
    String getRceServerHost();
    String getSentryDsn();

    String getVersionName();
    int getVersionCode();
    boolean isDebug();

    default void print() {
        // Built as one string so the whole configuration lands in a single Log.d entry; each
        // getter is read at the moment print runs.
        String LOG_INFO = "========================================\n"
                + "RceServer：" + getRceServer() + "\n"
                + "BaseServer：" + getBaseServer() + "\n"
                + "SkServer：" + getSkServer() + "\n"
                + "ApprovalServer：" + getApprovalServer() + "\n"
                + "IntranetServer：" + getIntranetServer() + "\n"
                + "DocServer：" + getDocServer() + "\n"
                + "MeetingServer：" + getMeetingServer() + "\n"
                + "MockServer：" + getMockServer() + "\n"
                + "RulesServer：" + getRulesServer() + "\n"
                + "SentryDsn：" + getSentryDsn() + "\n"
                + "VersionName：" + getVersionName() + "\n"
                + "VersionCode：" + getVersionCode() + "\n"
                + "isDebug：" + isDebug()
                + "========================================";
        Log.d("输出服务配置信息", LOG_INFO);
    }
}
