package com.brivario.pushperm.perm;

/**
 * Permissions whose state the push-permission helper checks. The value names the permission in the
 * helper's callbacks.
 */
public enum PermissionType {
    /** 通知权限 */
    PERM_NOTIFICATION("notification"),
    /** 自启动权限 */
    PERM_AUTO_START("autoStart");

    private final String value;

    PermissionType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
