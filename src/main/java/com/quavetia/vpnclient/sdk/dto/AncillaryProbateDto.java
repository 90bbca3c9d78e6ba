/*
 * Holds a named entry with an enabled flag and a priority weight.
 */
package com.quavetia.vpnclient.sdk.dto;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class AncillaryProbateDto {


    private String name;

    private Boolean enabled;

    /**
     * 权重
     */
    private Integer priority;

}
