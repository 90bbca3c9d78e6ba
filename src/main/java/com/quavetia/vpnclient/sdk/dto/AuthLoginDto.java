/*
 * Carries app credentials, agent and corporation ids, a state value and callback, schema and login
 * URLs. Lombok derives accessors such as getApp_id from these names.
 */
package com.quavetia.vpnclient.sdk.dto;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class AuthLoginDto {

    /**
     * app account
     */
    private String app_id;

    /**
     * app key
     */
    private String app_key;

    /**
     * 代理商id
     */
    private String agent_id;

    /**
     * 企业代码
     */
    private String corp_id;

    /**
     * 状态
     */
    private String state;

    private String call_back_url;

    private String schema;

    private String login_url;

}
