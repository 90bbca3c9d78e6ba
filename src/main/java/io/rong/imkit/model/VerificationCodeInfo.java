package io.rong.imkit.model;

/**
 * Reply of checking an SMS verification code: the token that proves it.
 */
public class VerificationCodeInfo {

    private String code;

    public String getCode() {
        return code;
    }
}
