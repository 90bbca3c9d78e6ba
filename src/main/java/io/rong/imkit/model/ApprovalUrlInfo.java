package io.rong.imkit.model;

/**
 * 审批URL绑定信息
 */
public class ApprovalUrlInfo {
    /**
     * 菜单编码 ： alarm_config
     */
    public String code;
    /**
     * 菜单目录
     */
    public String label;
    /**
     * 根据编码获取所对应的 H5 网页地址
     */
    public String url;
}
