/*
 * Wraps an optional GlobalConfig and makes it Parcelable by writing a presence flag ahead of the
 * config.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable

data class GlobalResponse(
    val data: GlobalConfig? = null
) : HttpResponse(), Parcelable {

    override fun describeContents() = 0

    /**
     * A 0 flag means null and nothing follows; a 1 flag means a GlobalConfig record comes next.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (data == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            data.writeToParcel(dest, flags)
        }
    }

    class Creator : Parcelable.Creator<GlobalResponse> {
        /**
         * Reads the flag first, then reads the config only when the flag is non-zero.
         */
        override fun createFromParcel(parcel: Parcel): GlobalResponse =
            GlobalResponse(if (0 == parcel.readInt()) null else GlobalConfig.CREATOR.createFromParcel(parcel))

        override fun newArray(size: Int): Array<GlobalResponse?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GlobalResponse> = Creator()
    }
}
