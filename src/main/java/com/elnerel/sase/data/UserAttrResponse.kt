/*
 * Holds a response payload as one nullable string and makes it Parcelable so it can pass between
 * Android components.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable

data class UserAttrResponse(
    val data: String?
) : HttpResponse(), Parcelable {
    /**
     * Reads back the single string that writeToParcel writes, so both sides must change together.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(data)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserAttrResponse> {
        override fun createFromParcel(parcel: Parcel): UserAttrResponse {
            return UserAttrResponse(parcel)
        }

        override fun newArray(size: Int): Array<UserAttrResponse?> {
            return arrayOfNulls(size)
        }
    }
}
