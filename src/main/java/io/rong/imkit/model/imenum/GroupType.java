/*
 * Organisation-structure kinds of a group, decoded from an integer position.
 */
package io.rong.imkit.model.imenum;

/**
 * 组织结构类型
 */
public enum GroupType {
    CUSTOM, //自定义
    DEPARTMENT,//部门
    COMPANY,//公司
    CONFERENCE, //会议群
    ALL; //公司和部门

    /**
     * Matches against ordinal(), so declaration order is the wire code, from CUSTOM 0 to ALL 4.
     * Reordering or inserting constants changes the mapping. Unmatched codes yield CUSTOM.
     */
    public static GroupType valueOf(int value) {
        for (GroupType type : GroupType.values()) {
            if (value == type.ordinal()) {
                return type;
            }
        }
        return GroupType.CUSTOM;
    }
}
