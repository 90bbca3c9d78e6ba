/*
 * Describes the device for a user attribute request: OS type, serial number, DNS servers, network
 * interfaces, timezone and Wi-Fi entries. Gson annotations name the JSON keys, and the class is
 * Parcelable for Android IPC. Nested interface and Wi-Fi objects write their own fields. CREATOR
 * must read the fields back in exactly the order that writeToParcel emits them.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class UserAttrRequest(
    @SerializedName("os_type")
    val osType: String,
    @SerializedName("dev_serial_number")
    val devSerialNumber: String,
    @SerializedName("dns_servers")
    val dnsServers: List<String> = listOf(),
    @SerializedName("net_interfaces")
    val netInterfaces: List<NetInterface> = listOf(),
    @SerializedName("timezone")
    val timezone: String,
    @SerializedName("wifi")
    val wifi: List<Wifi> = listOf()
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(osType)
        dest.writeString(devSerialNumber)
        dest.writeStringList(dnsServers)
        // Lists of custom objects are written as a count followed by each element. For example,
        // two interfaces produce 2, then the first interface's data, then the second's.
        dest.writeInt(netInterfaces.size)
        netInterfaces.forEach { it.writeToParcel(dest, flags) }
        dest.writeString(timezone)
        dest.writeInt(wifi.size)
        wifi.forEach { it.writeToParcel(dest, flags) }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UserAttrRequest> {
            override fun createFromParcel(parcel: Parcel): UserAttrRequest {
                return UserAttrRequest(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.createStringArrayList()!!,
                    mutableListOf<NetInterface>().apply {
                        // repeat reads the count first, then reads that many NetInterface records.
                        // A count of zero gives an empty list.
                        repeat(parcel.readInt()) { add(NetInterface.CREATOR.createFromParcel(parcel)) }
                    },
                    parcel.readString()!!,
                    mutableListOf<Wifi>().apply {
                        repeat(parcel.readInt()) { add(Wifi.CREATOR.createFromParcel(parcel)) }
                    }
                )
            }

            override fun newArray(size: Int): Array<UserAttrRequest?> {
                return arrayOfNulls(size)
            }
        }
    }
}
