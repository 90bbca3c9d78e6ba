/*
 * Generic envelope pairing a status code and message with a typed payload.
 */
package com.quavetia.vpnclient.sdk.common;

import lombok.Data;
import lombok.ToString;

/**
 * 通用返回对象
 */
@Data
@ToString
public class ResponseModel<T> {

    private Integer code;

    private String msg;

    private T data;

}
