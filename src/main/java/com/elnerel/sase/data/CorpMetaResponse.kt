/*
 * Carries an optional CorpMetaData as the payload of an HttpResponse and makes it Parcelable. A
 * leading int flag tells the reader whether a CorpMetaData record follows.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable

data class CorpMetaResponse(
    val data: CorpMetaData? = null
) : HttpResponse(), Parcelable {
    /**
     * A flag of 0 yields null data without reading further. Any other value reads a full
     * CorpMetaData.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else CorpMetaData.CREATOR.createFromParcel(parcel)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The local copy gives a value that stays non-null after the check below, so it can be
        // written directly.
        val data = data
        if (data == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            data.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CorpMetaResponse> {
            override fun createFromParcel(parcel: Parcel): CorpMetaResponse {
                return CorpMetaResponse(parcel)
            }

            override fun newArray(size: Int): Array<CorpMetaResponse?> {
                return arrayOfNulls(size)
            }
        }
    }
}
