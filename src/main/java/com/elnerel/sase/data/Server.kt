/*
 * Describes a server by host, region and sni strings, filled from JSON by Gson and parceled as
 * three strings in declaration order.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Server(
    @SerializedName("host")
    val host: String = "",
    @SerializedName("region")
    val region: String = "",
    @SerializedName("sni")
    val sni: String = ""
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<Server> {
        override fun createFromParcel(parcel: Parcel): Server {
            // Kotlin evaluates arguments left to right, so the three reads land in host, region,
            // sni order, matching writeToParcel.
            return Server(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Server?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(host)
        dest.writeString(region)
        dest.writeString(sni)
    }

    override fun describeContents(): Int {
        return 0
    }
}
