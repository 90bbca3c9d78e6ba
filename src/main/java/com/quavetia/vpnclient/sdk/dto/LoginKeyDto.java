/*
 * Holds two string values, pub and key, with Lombok accessors.
 */
package com.quavetia.vpnclient.sdk.dto;

import lombok.Data;

@Data
public class LoginKeyDto {
    private String pub;
    private String key;
}
