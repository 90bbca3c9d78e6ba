/*
 * Groups the domain and IP lists read from JSON by Gson, and flattens them into a Parcel as two
 * count-prefixed runs: domain count, domains, IP count, IPs.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PaApps(
    @SerializedName("domains")
    val domains: List<Domain> = listOf(),
    @SerializedName("ips")
    val ips: List<Ip> = listOf()
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PaApps> = object : Parcelable.Creator<PaApps> {
            override fun createFromParcel(parcel: Parcel): PaApps {
                val domains = mutableListOf<Domain>()
                // The count written by writeToParcel decides how many Domain records to read; a
                // count of 0 reads none and yields an empty list.
                val domainSize = parcel.readInt()
                for (i in 0 until domainSize) {
                    domains.add(Domain.CREATOR.createFromParcel(parcel))
                }
                
                val ips = mutableListOf<Ip>()
                // The IP count is read only after every domain is consumed, so the two runs must
                // stay in this order.
                val ipSize = parcel.readInt()
                for (i in 0 until ipSize) {
                    ips.add(Ip.CREATOR.createFromParcel(parcel))
                }
                
                return PaApps(domains, ips)
            }

            override fun newArray(size: Int): Array<PaApps?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(domains.size)
        domains.forEach { it.writeToParcel(dest, flags) }
        
        dest.writeInt(ips.size)
        ips.forEach { it.writeToParcel(dest, flags) }
    }
}
