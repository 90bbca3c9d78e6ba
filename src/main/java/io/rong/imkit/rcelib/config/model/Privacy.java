/*
 * Holds whether mobile numbers are shown, read from display_mobile; the field is public, so direct
 * access and the accessors reach the same value.
 */
package io.rong.imkit.rcelib.config.model;

import com.google.gson.annotations.SerializedName;

public class Privacy {

    /**
     * 是否显示手机号码
     */
    @SerializedName("display_mobile")
    public boolean displayMobile;

    public boolean isDisplayMobile() {
        return displayMobile;
    }

    public void setDisplayMobile(boolean displayMobile) {
        this.displayMobile = displayMobile;
    }
}
