/*
 * Holds a Wi-Fi connection state read from JSON through Gson keys, and passes it as a Parcelable
 * whose fields are written and read in the same order.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Wifi(
    @SerializedName("is_connected")
    var isConnected: Boolean,
    @SerializedName("ssid")
    var ssid: String
)  : Parcelable {
    /**
     * The boolean comes back as true for any nonzero int, and the SSID is asserted non-null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (isConnected) 1 else 0)
        parcel.writeString(ssid)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Wifi> {
        override fun createFromParcel(parcel: Parcel): Wifi {
            return Wifi(parcel)
        }

        override fun newArray(size: Int): Array<Wifi?> {
            return arrayOfNulls(size)
        }
    }
}
