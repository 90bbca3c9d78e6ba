/*
 * Carries an optional NacConfig as the data of an HttpResponse and makes it Parcelable.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable

data class NacResponse(
    val data: NacConfig? = null
) : HttpResponse(), Parcelable {
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else NacConfig.CREATOR.createFromParcel(parcel)
    )

    /**
     * Writes a 0/1 presence flag, then the NacConfig record only when the flag is 1. The Parcel
     * constructor reads them in that order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (data == null) 0 else 1)
        data?.writeToParcel(parcel, flags)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<NacResponse> {
        override fun createFromParcel(parcel: Parcel) = NacResponse(parcel)
        override fun newArray(size: Int) = arrayOfNulls<NacResponse?>(size)
    }
}
