/*
 * Wraps an optional TerminalStatus as an HttpResponse that can also be parcelled, writing the
 * status fields only when a status is present.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable

data class TerminalStatusResponse(
    val data: TerminalStatus?,
) : HttpResponse(), Parcelable {

    override fun describeContents(): Int = 0

    // A leading int marks whether data follows.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (data == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            data.writeToParcel(dest, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<TerminalStatusResponse> {
        override fun createFromParcel(parcel: Parcel): TerminalStatusResponse {
            return TerminalStatusResponse(
                if (parcel.readInt() == 0) null else TerminalStatus.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<TerminalStatusResponse?> {
            return arrayOfNulls(size)
        }
    }

}
