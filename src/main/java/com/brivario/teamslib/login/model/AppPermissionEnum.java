/*
 * Client permissions, each carrying a string key; getName returns that key, such as "client:task",
 * not the constant name Enum.name() gives.
 */
package com.brivario.teamslib.login.model;

public enum AppPermissionEnum {

    TEAMS_TEAM("client:team"),  // 团队
    TEAMS_TASK("client:task"),  // 任务
    TEAMS_DOC("client:doc"),  // 文件
    TEAMS_EXPLORE("client:explore"),  // 发现
    TEAMS_APPROVAL("client:approval"),  // 审批
    TEAMS_CALENDAR("client:calendar");  // 日历

    private final String name;

    AppPermissionEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
