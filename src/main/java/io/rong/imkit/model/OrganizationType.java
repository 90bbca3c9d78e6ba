/*
 * Lists the organization node kinds, each with a numeric value equal to its declaration position.
 */
package io.rong.imkit.model;

/**
 * 组织架构类型，不同的类型，会展示不同的UI，以更方便用户分辨
 *
 */
public enum OrganizationType {
    /**
     * 员工
     */
    STAFF(0),
    /**
     * 部门
     */
    DEPARTMENT(1),
    /**
     * 普通的公司
     */
    NORMAL_COMPANY(2),
    /**
     * 独立账号组织
     */
    INDEPENDENT_COMPANY(3);

    OrganizationType(int value) {
        this.value = value;
    }

    int value;


    public int getValue() {
        return value;
    }

    /**
     * Searches the constants linearly for a matching value and falls back to STAFF, so
     * getOrganizationType(7) returns STAFF.
     */
    public static OrganizationType getOrganizationType(int value) {
        for (OrganizationType type : OrganizationType.values()) {
            if (value == type.value) {
                return type;
            }
        }

        return STAFF;
    }
}
