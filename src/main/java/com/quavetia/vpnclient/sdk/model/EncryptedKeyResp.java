package com.quavetia.vpnclient.sdk.model;

/**
 * The server's key for encrypting the login password: pub is the RSA public key (Base64) the
 * password is encrypted with, key identifies that key pair and is sent back with the login.
 */
public class EncryptedKeyResp {
    public String pub;
    public String key;
}
