/*
 * Settings for testing against production. Every address, DSN and version getter returns the same
 * value as DefaultServerAddress, so the only behavioral difference is that isDebug returns true.
 * Code that branches on isDebug can turn on debug behavior while still talking to the live
 * servers.
 */
package cn.rongcloud.rce;

/**
 * 线上包做测试使用
 */
public class ReleaseDebugServerAddress extends DefaultServerAddress {

    @Override
    public String getRceServer() {
        return "https://im.app.example/api/qfin-api";
    }

    @Override
    public String getBaseServer() {
        return "https://im.app.example/api";
    }

    @Override
    public String getSkServer() {
        return "https://sk.app.example/api";
    }


    @Override
    public String getApprovalServer() {
        return "https://approval.sk.portal.example";
    }

    @Override
    public String getIntranetServer() {
        return "https://sk.app.example";
    }

    @Override
    public String getDocServer() {
        return "https://doc.app.example";
    }

    @Override
    public String getMeetingServer() {
        return "cmeeting.app.example";
    }

    @Override
    public String getRulesServer() {
        return "https://doc.app.example/space/NJkbEl8R5LUJRrqR";
    }

    @Override
    public String getSentryDsn() {
        return "https://SENTRY_PUBLIC_KEY@arms.sk.monitor.example/11";
    }

    @Override
    public String getVersionName() {
        return super.getVersionName();
    }

    @Override
    public boolean isDebug() {
        return true;
    }
}
