/*
 * Server settings for a test environment. Each address getter is overridden with test-environment
 * values, and isDebug reports true. Getters not overridden here come from DefaultServerAddress:
 * the host getters, the mock login URL and the version code. The host getters read the overridden
 * addresses, so they return the test hosts.
 */
package cn.rongcloud.rce;

public class DebugServerAddress extends DefaultServerAddress {

    @Override
    public String getRceServer() {
        return "https://sit-im.app.example/api/qfin-api";
    }

    @Override
    public String getBaseServer() {
        return "https://sit-im.app.example/api";
    }

    @Override
    public String getSkServer() {
        return "https://sit-app.sk.portal.example/api";
    }

    @Override
    public String getApprovalServer() {
        return "https://sit-approval.sk.portal.example";
    }

    @Override
    public String getIntranetServer() {
        return "https://sit-app.sk.portal.example";
    }

    @Override
    public String getDocServer() {
        return "https://sit-doc.sk.portal.example";
    }

    @Override
    public String getMeetingServer() {
        // Unlike the other getters, this returns a bare host name with no scheme.
        return "api.51vmr.cn";
    }

    @Override
    public String getRulesServer() {
        return "https://sit-doc.sk.portal.example/space/pmkxQYlZBJfgv0AN";
    }

    @Override
    public String getSentryDsn() {
        return "https://SENTRY_PUBLIC_KEY@arms.sk.monitor.example/3";
    }

    /**
     * Only delegates to the parent, so this build reports the same version name.
     */
    @Override
    public String getVersionName() {
        return super.getVersionName();
    }

    @Override
    public boolean isDebug() {
        return true;
    }
}
