/*
 * Gson-mapped holder for a JSON response, pairing a list of public service entries with a long
 * update value, exposed through plain getters and setters.
 */
package io.rong.imkit.model.internal;

import com.google.gson.annotations.SerializedName;

import io.rong.imkit.model.PublicServiceInfo;

import java.util.List;

public class InternalPublicServiceSubscriptionsList {
    /**
     * The JSON key "apps" fills this field despite the different Java name.
     */
    @SerializedName("apps")
    private List<PublicServiceInfo> publicServiceInfoList;

    /**
     * With no annotation, Gson's default naming matches the JSON key "update_dt" exactly; if that
     * key is absent it stays 0.
     */
    private long update_dt;

    public List<PublicServiceInfo> getPublicServiceInfoList() {
        return publicServiceInfoList;
    }

    public long getUpdateDt() {
        return update_dt;
    }

    public void setPublicServiceInfoList(List<PublicServiceInfo> publicServiceInfoList) {
        this.publicServiceInfoList = publicServiceInfoList;
    }

    public void setUpdateDt(long update_dt) {
        this.update_dt = update_dt;
    }

}
