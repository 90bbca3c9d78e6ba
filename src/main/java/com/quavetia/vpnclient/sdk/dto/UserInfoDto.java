/*
 * Holds a user's name, department and contact details as strings.
 */
package com.quavetia.vpnclient.sdk.dto;

import lombok.Data;

@Data
public class UserInfoDto {
    private String username;
    private String full_name;
    private String department;
    private String mobile;
    private String email;
}
