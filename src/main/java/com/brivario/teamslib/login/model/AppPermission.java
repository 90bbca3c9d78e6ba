package com.brivario.teamslib.login.model;

/**
 * One entry of the permission lists the app server sends (menu permissions and the app
 * pay-permission menu): {id, permitCode, permitName, menuOrder}. permitCode is the permission key
 * (for a micro-app, its appKey); entries may come without id and menuOrder.
 */
public class AppPermission {
    private long id;
    private String permitCode;
    private String permitName;
    private int menuOrder;

    public long getId() {
        return id;
    }

    public String getPermitCode() {
        return permitCode;
    }

    public String getPermitName() {
        return permitName;
    }

    public int getMenuOrder() {
        return menuOrder;
    }
}
