package io.rong.imkit.model;

/**
 * The gateway's answer to a request for an e-mail login code: the address the code was sent to.
 */
public class EmailMsgCodeInfo {
    private String email;
}
