package cn.rongcloud.rce.kit.ui.login.model;

import java.io.Serializable;

/**
 * 国家区号
 */
public class MobileAreaCodeInfo implements Serializable {
    /**
     * 地区码，如86
     */
    public String regionCode;

    /**
     * 中文名称
     */
    public String chineseShowName;

    /**
     * 英文名称
     */
    public String enShowName;



}
