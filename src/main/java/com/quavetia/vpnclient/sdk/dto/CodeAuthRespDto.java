/*
 * Describes a verification code reply: a nested Result with its effective duration and resend
 * interval, plus the email, masked phone and target device.
 */
package com.quavetia.vpnclient.sdk.dto;

import lombok.Data;
import lombok.ToString;

/**
 * verification code return DTO
 */
@Data
@ToString
public class CodeAuthRespDto {

    private Result result;

    /**
     * 邮箱
     */
    private String email;

    /**
     * 隐式手机号
     */
    private String phone;

    /**
     * 发送到的设备
     */
    private String send_to;

    /**
     * Its boxed Integer fields stay null when no value is set.
     */
    @Data
    @ToString
    public static class Result {

        /**
         * effective duration
         */
        private Integer effective_duration;

        /**
         * resend interval
         */
        private Integer resend_interval;

    }

}
