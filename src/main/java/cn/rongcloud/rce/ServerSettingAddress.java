package cn.rongcloud.rce;

import android.net.Uri;
import android.text.TextUtils;

import cn.rongcloud.common.net.service.IServerAddress;

/**
 * The chosen server address with the server setting applied. The setting is the Java system property
 * {@value #SETTING}, e.g. "http://127.0.0.1:8080"; when it is set, every server keeps its own path and query but is
 * reached at the setting's scheme, host and port (the meeting server, a bare host, becomes host:port), and the host
 * getters give that host:port. Without the setting the chosen address is used as it is.
 */
public class ServerSettingAddress implements IServerAddress {

    public static final String SETTING = "rce.server";

    private final IServerAddress address;
    private final Uri server;

    private ServerSettingAddress(IServerAddress address, Uri server) {
        this.address = address;
        this.server = server;
    }

    public static IServerAddress apply(IServerAddress address) {
        String setting = System.getProperty(SETTING);
        return TextUtils.isEmpty(setting) ? address : new ServerSettingAddress(address, Uri.parse(setting));
    }

    /** A url outside the address (the usage collector's) with the setting applied as to the address's servers. */
    public static String apply(String url) {
        String setting = System.getProperty(SETTING);
        return TextUtils.isEmpty(setting) ? url : new ServerSettingAddress(null, Uri.parse(setting)).local(url);
    }

    /** The url with its scheme, host and port taken from the setting; a user part (a DSN's key) stays. */
    private String local(String url) {
        Uri uri = Uri.parse(url);
        String userInfo = uri.getEncodedUserInfo();
        return uri.buildUpon()
                .scheme(server.getScheme())
                .encodedAuthority(userInfo == null ? server.getEncodedAuthority()
                        : userInfo + "@" + server.getEncodedAuthority())
                .build().toString();
    }

    @Override
    public String getRceServer() {
        return local(address.getRceServer());
    }

    @Override
    public String getBaseServer() {
        return local(address.getBaseServer());
    }

    @Override
    public String getSkServer() {
        return local(address.getSkServer());
    }

    @Override
    public String getApprovalServer() {
        return local(address.getApprovalServer());
    }

    @Override
    public String getIntranetServer() {
        return local(address.getIntranetServer());
    }

    @Override
    public String getDocServer() {
        return local(address.getDocServer());
    }

    @Override
    public String getMeetingServer() {
        return server.getEncodedAuthority();
    }

    @Override
    public String getMockServer() {
        return local(address.getMockServer());
    }

    @Override
    public String getRulesServer() {
        return local(address.getRulesServer());
    }

    @Override
    public String getBaseServerHost() {
        return server.getEncodedAuthority();
    }

    @Override
    public String getSkServerHost() {
        return server.getEncodedAuthority();
    }

    @Override
    public String getRceServerHost() {
        return server.getEncodedAuthority();
    }

    @Override
    public String getSentryDsn() {
        return local(address.getSentryDsn());
    }

    @Override
    public String getVersionName() {
        return address.getVersionName();
    }

    @Override
    public int getVersionCode() {
        return address.getVersionCode();
    }

    @Override
    public boolean isDebug() {
        return address.isDebug();
    }
}
