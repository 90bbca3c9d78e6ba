package io.rong.imkit.model;

/**
 * Reply of sending an SMS verification code.
 */
public class VerifyCodeInfo {

    private String code;

    public String getCode() {
        return code;
    }
}
