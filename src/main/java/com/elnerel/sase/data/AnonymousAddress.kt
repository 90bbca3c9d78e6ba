package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * One address reachable through a corp's anonymous tunnel: a domain, an IPv4 address or an IPv4
 * range (CIDR).
 */
data class AnonymousAddress(
    @SerializedName("address")
    val address: String = "",
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(address)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AnonymousAddress> = object : Parcelable.Creator<AnonymousAddress> {
            override fun createFromParcel(parcel: Parcel): AnonymousAddress = AnonymousAddress(parcel.readString() ?: "")

            override fun newArray(size: Int): Array<AnonymousAddress?> = arrayOfNulls(size)
        }
    }
}
