/*
 * Describes one network interface through its gateway, IPv4 address, MAC address and netmask, read
 * from JSON by SerializedName keys and passed on as a Parcelable.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NetInterface(
    @SerializedName("gateway")
    val gateway: String,

    @SerializedName("ipv4_addr")
    val ipv4Addr: String,

    @SerializedName("mac_addr")
    val macAddr: String,

    @SerializedName("netmask")
    val netmask: String
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    )

    /**
     * The four strings go in this fixed order, and the Parcel constructor reads them back the same
     * way. Its !! holds because the properties are non-null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(gateway)
        parcel.writeString(ipv4Addr)
        parcel.writeString(macAddr)
        parcel.writeString(netmask)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<NetInterface> {
        override fun createFromParcel(parcel: Parcel) = NetInterface(parcel)
        override fun newArray(size: Int) = arrayOfNulls<NetInterface>(size)
    }
}
