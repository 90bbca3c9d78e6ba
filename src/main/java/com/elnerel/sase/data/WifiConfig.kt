/*
 * Holds Wi-Fi settings mapped from JSON through Gson keys, with defaults for missing values, and
 * passes them as a Parcelable. The SSID string comes first, then the two flags, each stored as 1
 * or 0.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class WifiConfig(
    @SerializedName("ss_id")
    val ssid: String="",
    @SerializedName("is_auto")
    val isAuto: Boolean=false,
    @SerializedName("is_hidden")
    val isHidden: Boolean=false,
) : Parcelable {
    /**
     * The read order must match writeToParcel, or the flags would be read from the string's
     * position.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(ssid)
        dest.writeInt(if (isAuto) 1 else 0)
        dest.writeInt(if (isHidden) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WifiConfig> {
        override fun createFromParcel(parcel: Parcel): WifiConfig {
            return WifiConfig(parcel)
        }

        override fun newArray(size: Int): Array<WifiConfig?> {
            return arrayOfNulls(size)
        }
    }
}
