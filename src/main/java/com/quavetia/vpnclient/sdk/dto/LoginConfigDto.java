/*
 * Login option settings; access_method and enable are boxed Integers, so unset values stay null.
 */
package com.quavetia.vpnclient.sdk.dto;

import lombok.Data;

@Data
public class LoginConfigDto {
    private String id;
    private Integer access_method;
    private String app_id;
    private Integer enable;
    private String coin_link;
    private String display_name;
    private String name;
}
