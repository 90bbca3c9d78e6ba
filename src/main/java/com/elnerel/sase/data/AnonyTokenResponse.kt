package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable

/**
 * Answer of the anonymous-token request: data is the token. It is cached as a Parcelable, data
 * only.
 */
data class AnonyTokenResponse(
    val data: String? = null
) : HttpResponse(), Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(data)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AnonyTokenResponse> = object : Parcelable.Creator<AnonyTokenResponse> {
            override fun createFromParcel(parcel: Parcel): AnonyTokenResponse = AnonyTokenResponse(parcel.readString())

            override fun newArray(size: Int): Array<AnonyTokenResponse?> = arrayOfNulls(size)
        }
    }
}
