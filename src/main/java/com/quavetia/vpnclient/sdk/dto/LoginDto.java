/*
 * Holds a token, refresh token and a nullable otp_bind_blocked flag.
 */
package com.quavetia.vpnclient.sdk.dto;

import lombok.Data;

@Data
public class LoginDto {
    private String token;
    private String refresh_token;
    private Boolean otp_bind_blocked;
}
