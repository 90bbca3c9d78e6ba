/*
 * Call settings: a conference display number and two separate switches, one for staff and one for
 * visitors. Both booleans are false when their keys are absent.
 */
package io.rong.imkit.rcelib.config.model;

import com.google.gson.annotations.SerializedName;

public class Call {
    @SerializedName("conference_display_number")
    private String displayNum;
    /**
     * The JSON key "enable" fills staff_enable, while visitor_enable has no annotation and is
     * matched by its field name.
     */
    @SerializedName("enable")
    private boolean staff_enable;

    private boolean visitor_enable;


    public boolean getVisitorEnable() {
        return visitor_enable;
    }

    public void setVisitorEnable(boolean visitor_enable) {
            this.visitor_enable = visitor_enable;
    }

    public boolean getStaffEnable() {
        return staff_enable;
    }

    public void setStaffEnable(boolean staff_enable) {
        this.staff_enable = staff_enable;
    }

    public String getDisplayNum() {
        return displayNum;
    }

    public void setDisplayNum(String displayNum) {
        this.displayNum = displayNum;
    }
}
