/*
 * Holds the byte array that BiometricViewModel saves as JSON to mark fingerprint unlock as on.
 */
package com.brivario.biometric;

public class CipherTextWrapper {

    private byte[] cipherText;

    public CipherTextWrapper(byte[] cipherText) {
        this.cipherText = cipherText;
    }

    public byte[] getCipherText() {
        return cipherText;
    }
}
