/*
 * Describes one authentication source read from JSON, where every text field defaults to an empty
 * string. The same ten fields also pass through an Android Parcel. writeToParcel and
 * CREATOR.createFromParcel depend on one shared field order and on every string being non-null.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ThirdAuthSourceInfo(
    @SerializedName("ak")
    val ak: String = "",
    @SerializedName("auth_id")
    val authId: String = "",
    @SerializedName("auto_login")
    val autoLogin: Boolean = false,
    @SerializedName("auto_login_times")
    val autoLoginTimes: Int = 0,
    @SerializedName("corp_id")
    val corpId: String = "",
    @SerializedName("mobile_schema")
    val mobileSchema: String = "",
    @SerializedName("name_cn")
    val nameCn: String = "",
    @SerializedName("priority")
    val priority: Int = 0,
    @SerializedName("type")
    val type: String = "",
    @SerializedName("version")
    val version: String = "",
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ak)
        parcel.writeString(authId)
        // autoLogin is written as 1 or 0, and the reader treats any non-zero int as true.
        parcel.writeInt(if (autoLogin) 1 else 0)
        parcel.writeInt(autoLoginTimes)
        parcel.writeString(corpId)
        parcel.writeString(mobileSchema)
        parcel.writeString(nameCn)
        parcel.writeInt(priority)
        parcel.writeString(type)
        parcel.writeString(version)
    }

    companion object CREATOR : Parcelable.Creator<ThirdAuthSourceInfo> {
        override fun createFromParcel(parcel: Parcel): ThirdAuthSourceInfo {
            return ThirdAuthSourceInfo(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
            )
        }

        /**
         * Returns a null-filled array of the requested size for the platform to fill.
         */
        override fun newArray(size: Int): Array<ThirdAuthSourceInfo?> = arrayOfNulls(size)
    }
}
