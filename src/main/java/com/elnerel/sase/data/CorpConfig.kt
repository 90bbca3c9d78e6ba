/*
 * Holds a corporate config code and a flag that Gson loads from code and an_enabled. Both are
 * mutable, and Android Parcels carry them as two ints.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CorpConfig(
    @SerializedName("code") var code: Int = 0,
    @SerializedName("an_enabled") var anEnabled: Boolean = false,
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        // The flag is stored as 1 or 0, and the Creator turns any nonzero int back into true.
        parcel.writeInt(if (anEnabled) 1 else 0)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<CorpConfig> {
        override fun createFromParcel(parcel: Parcel): CorpConfig = CorpConfig(
            parcel.readInt(),
            parcel.readInt() != 0
        )

        override fun newArray(size: Int): Array<CorpConfig?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CorpConfig> = Creator()
    }
}
