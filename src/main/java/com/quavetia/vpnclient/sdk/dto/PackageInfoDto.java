/*
 * Fields keep snake_case names, so Lombok generates accessors such as getIs_force and setIs_force.
 */
package com.quavetia.vpnclient.sdk.dto;

import lombok.Data;

/**
 * 包信息
 */
@Data
public class PackageInfoDto {

    private Integer is_force;
    private String link;
    private String platform;
    private String description;
    private String version;
    private String rule;
}
