package io.rong.imkit.model;

/**
 * 反馈信息分类
 * monitor        监控置信分
 * user           呼叫结束反馈按钮
 */
public enum CategoryEnum {
    /**
     * 监控置信分反馈
     */
    CATEGORY_MONITOR("monitor"),
    /**
     * 呼叫结束反馈评价
     */
    CATEGORY_USER("user");

    /**
     * Holds the text value for each constant, monitor or user.
     */
    public String category;

    CategoryEnum(String category) {
        this.category = category;
    }
}
