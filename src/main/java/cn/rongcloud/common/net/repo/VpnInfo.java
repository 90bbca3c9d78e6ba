package cn.rongcloud.common.net.repo;

/**
 * Payload of the VPN token response; every field, including status, is a string.
 */
public class VpnInfo {
    /**
     * token值
     */
    public String tokenValue;

    /**
     * 账号
     */
    public String serial;

    /**
     * 状态
     */
    public String status;

    /**
     * VPN 重置提示
     */
    public String resetWarn;

    /**
     * VPN 状态
     */
    public String vpnState;
}
