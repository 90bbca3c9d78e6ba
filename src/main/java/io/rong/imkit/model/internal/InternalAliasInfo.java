/*
 * Wraps a staff alias list response. The JSON keys version, total_count and data map to version,
 * totalCount and staffAliasInfoList. version has no setter, so it keeps whatever deserialization
 * put there, or 0.
 */
package io.rong.imkit.model.internal;

import com.google.gson.annotations.SerializedName;

import io.rong.imkit.model.StaffAliasInfo;

import java.util.List;

public class InternalAliasInfo {
    @SerializedName(value = "version")
    private int version;

    @SerializedName(value = "total_count")
    private int totalCount;


    /**
     * The JSON key is data but the field has a different name, so this annotation is what binds
     * the two.
     */
    @SerializedName(value = "data")
    private List<StaffAliasInfo> staffAliasInfoList;


    public List<StaffAliasInfo> getStaffAliasInfoList() {
        return staffAliasInfoList;
    }

    public void setStaffAliasInfoList(List<StaffAliasInfo> staffAliasInfoList) {
        this.staffAliasInfoList = staffAliasInfoList;
    }

    public int getVersion() {
        return version;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
