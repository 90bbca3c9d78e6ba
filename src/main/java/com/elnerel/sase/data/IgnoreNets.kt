/*
 * Holds lists of IP strings and domain names, read from the JSON keys "ips" and "domains", and
 * moves them between components as a Parcelable, with ips first and then domains.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class IgnoreNets(
    @SerializedName("ips")
    val ips: List<String> = emptyList(),
    @SerializedName("domains")
    val domains: List<String> = emptyList()
): Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeStringList writes the element count and then each string, and createStringArrayList
        // reads that back as a new ArrayList.
        parcel.writeStringList(ips)
        parcel.writeStringList(domains)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IgnoreNets> {
        override fun createFromParcel(parcel: Parcel): IgnoreNets {
            return IgnoreNets(
                parcel.createStringArrayList()!!,
                parcel.createStringArrayList()!!
            )
        }

        override fun newArray(size: Int): Array<IgnoreNets?> {
            return arrayOfNulls(size)
        }
    }
}
