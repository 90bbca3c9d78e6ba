/*
 * Groups address strings with TCP and UDP port strings, which JSON gives under "list", "tcp_ports"
 * and "udp_ports", and parcels them as three string lists.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Ip(
    @SerializedName("list")
    val list: List<String> = emptyList(),
    @SerializedName("tcp_ports")
    val tcpPorts: List<String> = emptyList(),
    @SerializedName("udp_ports")
    val udpPorts: List<String> = emptyList()
): Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The lists go out in a fixed order: addresses, TCP ports, then UDP ports.
        // createFromParcel reads by position, so swapping lines here would swap ports between
        // protocols.
        parcel.writeStringList(list)
        parcel.writeStringList(tcpPorts)
        parcel.writeStringList(udpPorts)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Ip> {
        override fun createFromParcel(parcel: Parcel): Ip {
            return Ip(
                parcel.createStringArrayList()!!,
                parcel.createStringArrayList()!!,
                parcel.createStringArrayList()!!
            )
        }

        override fun newArray(size: Int): Array<Ip?> {
            return arrayOfNulls(size)
        }
    }
}
