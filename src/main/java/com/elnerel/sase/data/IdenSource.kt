/*
 * Describes an authentication source with its key, names, auto-login settings and a list of
 * third-party source entries. Gson decodes it from JSON, and it travels between components as a
 * Parcelable. writeToParcel flattens the eight scalar fields in declaration order, then writes a
 * count followed by each nested entry. createFromParcel reads back that exact sequence, so both
 * methods must change together when a field is added or reordered.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class IdenSource(
    @SerializedName("app_key")
    val appKey: String = "",
    @SerializedName("auth_name")
    val authName: String = "",
    @SerializedName("auth_type")
    val authType: String = "",
    @SerializedName("auto_login")
    val autoLogin: Int = 0,
    @SerializedName("auto_login_times")
    val autoLoginTimes: Int = 0,
    @SerializedName("org_object_class")
    val orgObjectClass: String = "",
    @SerializedName("scenes_used")
    val scenesUsed: String = "",
    @SerializedName("source_id")
    val sourceId: String = "",
    @SerializedName("third_auth_source_info_list")
    val thirdAuthSourceInfoList: List<ThirdAuthSourceInfo> = listOf()
): Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(appKey)
        parcel.writeString(authName)
        parcel.writeString(authType)
        parcel.writeInt(autoLogin)
        parcel.writeInt(autoLoginTimes)
        parcel.writeString(orgObjectClass)
        parcel.writeString(scenesUsed)
        parcel.writeString(sourceId)
        // The count tells createFromParcel how many nested entries follow; a list of 2 writes 2
        // and then the two entries back to back.
        parcel.writeInt(thirdAuthSourceInfoList.size)

        // Each entry writes its own fields straight into this parcel with no marker between
        // entries, so its reader must consume exactly what it wrote.
        thirdAuthSourceInfoList.forEach {
            it.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IdenSource> {
        override fun createFromParcel(parcel: Parcel): IdenSource {
            val appKey = parcel.readString()!!
            val authName = parcel.readString()!!
            val authType = parcel.readString()!!
            val autoLogin = parcel.readInt()
            val autoLoginTimes = parcel.readInt()
            val orgObjectClass = parcel.readString()!!
            val scenesUsed = parcel.readString()!!
            val sourceId = parcel.readString()!!
            // An empty list was written as 0, so the loop below runs no times and yields an empty
            // list.
            val listSize = parcel.readInt()

            val thirdAuthSourceInfoList = mutableListOf<ThirdAuthSourceInfo>().apply {
                for (i in 0 until listSize) {
                    add(ThirdAuthSourceInfo.CREATOR.createFromParcel(parcel))
                }
            }

            return IdenSource(
                appKey,
                authName,
                authType,
                autoLogin,
                autoLoginTimes,
                orgObjectClass,
                scenesUsed,
                sourceId,
                thirdAuthSourceInfoList
            )
        }

        override fun newArray(size: Int): Array<IdenSource?> {
            return arrayOfNulls(size)
        }
    }
}
