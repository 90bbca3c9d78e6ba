/*
 * Wraps an optional ThirdInfoResult in an HttpResponse that can be passed through a Parcel.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable

data class ThirdInfoResonse (
    val data: ThirdInfoResult?
): HttpResponse(), Parcelable{
    constructor(parcel: Parcel) : this(
        // a leading 0 marks a missing result
        if (parcel.readInt() == 0) null else ThirdInfoResult.CREATOR.createFromParcel(parcel)
    ) {
    }

    /**
     * Writes a presence flag before the result so the Parcel constructor knows whether to read
     * one; the flag must come first to match that constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (data == null) {
            parcel.writeInt(0)
            return
        }
        parcel.writeInt(1)
        data.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android can find it when unparceling.
     */
    companion object CREATOR : Parcelable.Creator<ThirdInfoResonse> {
        override fun createFromParcel(parcel: Parcel): ThirdInfoResonse {
            return ThirdInfoResonse(parcel)
        }

        override fun newArray(size: Int): Array<ThirdInfoResonse?> {
            return arrayOfNulls(size)
        }
    }
}
