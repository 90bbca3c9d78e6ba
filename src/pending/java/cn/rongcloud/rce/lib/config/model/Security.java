/*
 * Holds two Gson-mapped security settings: the string under password_public_key_rsa and the
 * boolean under file_isolation_enable, which reads false on an instance where it was never set, as
 * a primitive default.
 */
package cn.rongcloud.rce.lib.config.model;

import com.google.gson.annotations.SerializedName;

public class Security {

    @SerializedName("password_public_key_rsa")
    private String passwordPublicKeyRsa;

    @SerializedName("file_isolation_enable")
    private boolean fileIsolationEnable;

    public String getPasswordPublicKeyRsa() {
        return passwordPublicKeyRsa;
    }

    public void setPasswordPublicKeyRsa(String key) {
        this.passwordPublicKeyRsa = key;
    }

    public boolean isFileIsolationEnable() {
        return fileIsolationEnable;
    }

    public void setFileIsolationEnable(boolean fileIsolationEnable) {
        this.fileIsolationEnable = fileIsolationEnable;
    }
}
