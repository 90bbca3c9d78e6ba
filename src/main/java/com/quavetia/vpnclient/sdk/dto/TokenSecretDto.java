/*
 * Holds a secret key, user name and a nullable Integer status.
 */
package com.quavetia.vpnclient.sdk.dto;

import lombok.Data;

@Data
public class TokenSecretDto {
    private String secretKey;
    private String userName;
    private Integer status;
}
