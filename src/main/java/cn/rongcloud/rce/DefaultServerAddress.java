/*
 * Production values for the IServerAddress settings the app reads: service base addresses, the
 * meeting host, a rules document page, the Sentry DSN, the version name and code, and a debug flag
 * set to false. The other address classes extend this one and override its getters. The host
 * getters call the address getters instead of holding fixed strings, so a subclass's addresses
 * flow into them without redefining them.
 */
package cn.rongcloud.rce;

import android.net.Uri;

import cn.rongcloud.common.net.service.IServerAddress;

/**
 * 默认线上地址
 */
public class DefaultServerAddress implements IServerAddress {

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

    /**
     * Same URL that IMockService builds from getIntranetServer() plus the mock login path.
     */
    @Override
    public String getMockServer() {
        return "https://sk.app.example/api/token/account/login/mock";
    }

    @Override
    public String getDocServer() {
        return "https://doc.app.example";
    }

    @Override
    public String getMeetingServer() {
        // A bare host name, not a full URL, unlike the other address getters.
        return "cmeeting.app.example";
    }

    @Override
    public String getRulesServer() {
        return "https://doc.app.example/space/NJkbEl8R5LUJRrqR";
    }

    /**
     * The host of each server, read from its address, so a subclass that overrides the address gets its host too.
     */
    @Override
    public String getBaseServerHost() {
        // Uri.getHost drops the scheme, port and path, and returns null when the string has no
        // host part.
        return Uri.parse(getBaseServer()).getHost();
    }

    @Override
    public String getSkServerHost() {
        return Uri.parse(getSkServer()).getHost();
    }

    @Override
    public String getRceServerHost() {
        return Uri.parse(getRceServer()).getHost();
    }

    @Override
    public String getSentryDsn() {
        return "https://SENTRY_PUBLIC_KEY@arms.sk.monitor.example/11";
    }

    @Override
    public String getVersionName() {
        return "3.9.5";
    }

    @Override
    public int getVersionCode() {
        return 2112302227;
    }

    @Override
    public boolean isDebug() {
        return false;
    }
}
