/*
 * Holds a numeric binding state and a boolean result, either of which may be null.
 */
package com.quavetia.vpnclient.sdk.dto;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class BindingStateDto {

    private Integer state;

    private Boolean result;

}
