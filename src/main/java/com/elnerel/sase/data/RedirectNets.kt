/*
 * Pairs AccApps and PaApps, mapped from JSON by Gson, into one Parcelable whose parcel holds
 * AccApps' data immediately followed by PaApps' data, with no marker between them.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class RedirectNets(
    @SerializedName("acc_apps")
    val accApps: AccApps = AccApps(),
    @SerializedName("pa_apps")
    val paApps: PaApps = PaApps()
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RedirectNets> = object : Parcelable.Creator<RedirectNets> {
            override fun createFromParcel(parcel: Parcel): RedirectNets {
                // The two parts must be read in the order written, since each consumes its own
                // bytes and nothing records where AccApps ends.
                return RedirectNets(
                    AccApps.CREATOR.createFromParcel(parcel),
                    PaApps.CREATOR.createFromParcel(parcel)
                )
            }

            override fun newArray(size: Int): Array<RedirectNets?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        accApps.writeToParcel(dest, flags)
        paApps.writeToParcel(dest, flags)
    }
}
