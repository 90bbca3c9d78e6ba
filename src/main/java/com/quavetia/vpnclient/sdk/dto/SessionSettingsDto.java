/*
 * Holds two validity settings, both kept as strings, not numbers.
 */
package com.quavetia.vpnclient.sdk.dto;

import lombok.Data;

@Data
public class SessionSettingsDto {
    private String browser_refresh_validity;
    private String token_validity;
}
