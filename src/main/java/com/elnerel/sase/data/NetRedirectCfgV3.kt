/*
 * Carries a redirect-net setting, an update interval and a URL, mapped from JSON keys by Gson and
 * sent across Android components as a Parcelable whose field order is fixed by writeToParcel.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NetRedirectCfgV3(
    @SerializedName("update_interval")
    val updateInterval: Int = 0,
    @SerializedName("url")
    val url: String = ""
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NetRedirectCfgV3> = object : Parcelable.Creator<NetRedirectCfgV3> {
            override fun createFromParcel(parcel: Parcel): NetRedirectCfgV3 {
                // Fields are read in the order they were written, int then string; the !! holds
                // because url is non-null when written.
                return NetRedirectCfgV3(
                    parcel.readInt(),
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<NetRedirectCfgV3?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(updateInterval)
        dest.writeString(url)
    }
}
