/*
 * Holds three string lists (entries, TCP ports and UDP ports) under their JSON names. They are
 * parceled as three string lists in declaration order and read back in the same order.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Domain(
    @SerializedName("list")
    val list: List<String> = listOf(),
    @SerializedName("tcp_ports")
    val tcpPorts: List<String> = listOf(),
    @SerializedName("udp_ports")
    val udpPorts: List<String> = listOf(),
): Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(list)
        parcel.writeStringList(tcpPorts)
        parcel.writeStringList(udpPorts)
    }

    override fun describeContents(): Int { return 0 }

    companion object CREATOR : Parcelable.Creator<Domain> {
        override fun createFromParcel(parcel: Parcel): Domain {
            // The three reads are positional, matching list, tcpPorts and udpPorts as written. The
            // !! turns a null list read from the parcel into an exception rather than a null
            // field.
            return Domain(
                parcel.createStringArrayList()!!,
                parcel.createStringArrayList()!!,
                parcel.createStringArrayList()!!,
            )
        }

        override fun newArray(size: Int): Array<Domain?> { return arrayOfNulls(size) }
    }
}
