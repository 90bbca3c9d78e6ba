/*
 * Address-book and login settings: an enable switch, a compatibility switch, a flag choosing
 * external user ids, flags for whether staff number, mobile and email are required, and a
 * username-binding code. Every boolean is false when its key is missing, and the binding code is
 * null.
 */
package io.rong.imkit.rcelib.config.model;

import com.google.gson.annotations.SerializedName;

public class EAB{
    private boolean enable; // 通讯录是否启用

    @SerializedName("staff_user_compatibility_on")
    private boolean isCompatibility;

    @SerializedName("use_external_uid")
    private boolean useExternalUid;//用户账号登录显示账号还是用户名 是否启用userId登录，而不是又mdmCode登录

    @SerializedName("staff_no_required")
    private boolean staffNoRequired;


    @SerializedName("mobile_required")
    private boolean mobileRequired;//手机是否必填

    @SerializedName("email_required")
    private boolean emailRequired;//邮箱是否必填

    @SerializedName("username_binding")
    private String usernameBinding;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isCompatibility() {
        return isCompatibility;
    }

    public void setCompatibility(boolean compatibility) {
        isCompatibility = compatibility;
    }

    public boolean isUseExternalUid() {
        return useExternalUid;
    }

    public void setUseExternalUid(boolean useExternalUid) {
        this.useExternalUid = useExternalUid;
    }

    public boolean isStaffNoRequired() {
        return staffNoRequired;
    }

    public void setStaffNoRequired(boolean staffNoRequired) {
        this.staffNoRequired = staffNoRequired;
    }

    public boolean isMobileRequired() {
        return mobileRequired;
    }

    public void setMobileRequired(boolean mobileRequired) {
        this.mobileRequired = mobileRequired;
    }

    public boolean isEmailRequired() {
        return emailRequired;
    }

    public void setEmailRequired(boolean emailRequired) {
        this.emailRequired = emailRequired;
    }

    public String getUsernameBinding() {
        return usernameBinding;
    }

    public void setUsernameBinding(String usernameBinding) {
        this.usernameBinding = usernameBinding;
    }
}
