package io.rong.imkit.model;

/**
 * A workspace app found by the workbench search: its name and icon, the app code a micro-app
 * opens with, the address the Android client opens and whether it needs the VPN.
 */
public class WorkspaceAppInfo {
    private String name;
    private String icon;
    private String appCode;
    private String androidUrl;
    private boolean vpnFlag;

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getAppCode() {
        return appCode;
    }

    public String getAndroidUrl() {
        return androidUrl;
    }

    public boolean getVpnFlag() {
        return vpnFlag;
    }
}
