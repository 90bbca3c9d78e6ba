/*
 * Pairs current and previous IP, location and time as strings, with Lombok-generated accessors.
 */
package com.quavetia.vpnclient.sdk.dto;

import lombok.Data;

@Data
public class LocationDto {
    private String remote_ip;
    private String location;
    private String latest_time;
    private String last_ip;
    private String last_location;
    private String last_time;
}
