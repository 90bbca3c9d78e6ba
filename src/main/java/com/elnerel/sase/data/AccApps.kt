/*
 * The Parcel form is a count followed by each Domain, then a count followed by each Ip.
 * createFromParcel reads them back in the same order through the element types' CREATORs.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Accelerated applications: the domains and IP ranges whose traffic goes through the tunnel for
 * speed, in the same form as PaApps.
 */
data class AccApps(
    @SerializedName("domains")
    val domains: List<Domain> = listOf(),
    @SerializedName("ips")
    val ips: List<Ip> = listOf()
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AccApps> = object : Parcelable.Creator<AccApps> {
            override fun createFromParcel(parcel: Parcel): AccApps {
                val domains = mutableListOf<Domain>()
                // The count is read once when the range is built, so exactly that many elements
                // are read. An empty list writes 0 and reads back empty.
                for (i in 0 until parcel.readInt()) {
                    domains.add(Domain.CREATOR.createFromParcel(parcel))
                }
                val ips = mutableListOf<Ip>()
                for (i in 0 until parcel.readInt()) {
                    ips.add(Ip.CREATOR.createFromParcel(parcel))
                }
                return AccApps(domains, ips)
            }

            override fun newArray(size: Int): Array<AccApps?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    /**
     * The order here must match createFromParcel. Writing ips before domains would read each list
     * as the other type.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(domains.size)
        domains.forEach { it.writeToParcel(dest, flags) }
        dest.writeInt(ips.size)
        ips.forEach { it.writeToParcel(dest, flags) }
    }
}
