/*
 * Group invite setting: the "need_join_permit" integer is bound to needJoniPermit and exposed
 * unchanged through its getter and setter.
 */
package io.rong.imkit.model.internal;

import com.google.gson.annotations.SerializedName;

public class InternalGroupInviteInfo {
    @SerializedName(value = "need_join_permit")
    private int needJoniPermit;

    public void setNeedJoniPermit(int needJoniPermit) {
        this.needJoniPermit = needJoniPermit;
    }

    public int getNeedJoniPermit() {
        return needJoniPermit;
    }
}
