package com.brivario.pushperm.perm;

public enum PermissionStatus {
    OPENED, // 权限已开启

    CLOSED, // 权限已关闭

    /**
     * Reported when the state cannot be checked, which is different from CLOSED.
     */
    NO_SUPPORT  //不支持检测
}
