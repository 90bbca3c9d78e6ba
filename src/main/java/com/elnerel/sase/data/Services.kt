/*
 * Wraps a single NetRedirectCfgV3, read from the JSON key net_redirect_cfg_v3, and parcels it by
 * delegating wholly to that class's own write and create methods.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Services(
    @SerializedName("net_redirect_cfg_v3")
    val netRedirectCfgV3: NetRedirectCfgV3 = NetRedirectCfgV3()
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<Services> {
        override fun createFromParcel(parcel: Parcel): Services {
            // No marker precedes the nested value, so this parcel's layout is exactly that of
            // NetRedirectCfgV3.
            return Services(NetRedirectCfgV3.CREATOR.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<Services?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        netRedirectCfgV3.writeToParcel(dest, flags)
    }

    override fun describeContents(): Int {
        return 0
    }
}
