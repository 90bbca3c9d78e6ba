/*
 * Wraps an optional RootCertConfig and makes it Parcelable by writing an int presence flag,
 * followed by the config's own two strings when the flag is 1.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable

data class RootCertResponse(
    val data: RootCertConfig? = null
) : HttpResponse(), Parcelable {
    companion object CREATOR : Parcelable.Creator<RootCertResponse> {
        override fun createFromParcel(parcel: Parcel): RootCertResponse {
            return RootCertResponse(parcel)
        }

        override fun newArray(size: Int): Array<RootCertResponse?> {
            return arrayOfNulls(size)
        }
    }

    // A leading 0 marks a missing config, as written by writeToParcel
    private constructor(parcel: Parcel) : this(
        parcel.let {
            // Any nonzero flag counts as present, so the nested config is read right after the
            // int.
            if (it.readInt() != 0) {
                RootCertConfig.CREATOR.createFromParcel(it)
            } else {
                null
            }
        }
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val currData = data

        if (currData == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // Delegating keeps the nested layout identical to what RootCertConfig.createFromParcel
            // reads back.
            currData.writeToParcel(dest, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }
}
