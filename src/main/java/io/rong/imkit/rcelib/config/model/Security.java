/*
 * Holds security settings: the RSA public key string used for passwords, and a flag for file
 * isolation. Each is mapped from its snake_case JSON key.
 */
package io.rong.imkit.rcelib.config.model;

import com.google.gson.annotations.SerializedName;

public class Security {

    /**
     * 密码公钥
     */

    @SerializedName("password_public_key_rsa")
    private String passwordPublicKeyRsa;


    /**
     * A missing file_isolation_enable key leaves this primitive at false.
     */
    @SerializedName("file_isolation_enable")
    private boolean fileIsolationEnable;

    public String getPasswordPublicKeyRsa() {
        return passwordPublicKeyRsa;
    }

    public void setPasswordPublicKeyRsa(String passwordPublicKeyRsa) {
        this.passwordPublicKeyRsa = passwordPublicKeyRsa;
    }

    public boolean isFileIsolationEnable() {
        return fileIsolationEnable;
    }

    public void setFileIsolationEnable(boolean fileIsolationEnable) {
        this.fileIsolationEnable = fileIsolationEnable;
    }
}
