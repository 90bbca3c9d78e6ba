/*
 * Wraps an optional PAV3Config as an HttpResponse that can cross Android components as a
 * Parcelable, writing a leading int that marks whether the config is present.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable

data class PAConfigResponse(
    val data: PAV3Config? // 后端v3版本配置
) : HttpResponse(), Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PAConfigResponse> =
            object : Parcelable.Creator<PAConfigResponse> {
                override fun createFromParcel(parcel: Parcel): PAConfigResponse {
                    // A leading 0 means no config was written, so nothing more is read; any other
                    // value makes PAV3Config read its own fields next.
                    return PAConfigResponse(
                        if (parcel.readInt() == 0) null else
                            PAV3Config.CREATOR.createFromParcel(parcel)
                    )
                }

                override fun newArray(size: Int): Array<PAConfigResponse?> =
                    arrayOfNulls(size)
            }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        data?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, flags)
        } ?: dest.writeInt(0)
    }
}
