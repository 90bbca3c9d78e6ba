/*
 * Group ownership kind with an integer wire value. getCompanyType maps a value back to a constant
 * and returns NORMAL_COMPANY for anything unmatched, so both 5 and -1 read as NORMAL_COMPANY.
 */
package io.rong.imkit.model.imenum;

/**
 * 群归属类型
 */
public enum CompanyType {

    /**
     * 归属于主公司
     */
    NORMAL_COMPANY(0),

    /**
     * 独立/母子团队
     */
    INDEPENDENT(1),
    ;

    int value;

    CompanyType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static CompanyType getCompanyType(int value) {
        for (CompanyType type : CompanyType.values()) {
            if (value == type.value) {
                return type;
            }
        }
        return NORMAL_COMPANY;
    }
}
