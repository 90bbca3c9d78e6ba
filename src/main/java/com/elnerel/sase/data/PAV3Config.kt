/*
 * Holds a nested DefaultConfig, an authed flag, an auth mode string, a CIDR merge threshold and a
 * user attribute. writeToParcel and createFromParcel must keep the same field order, starting with
 * DefaultConfig's own fields, so a new field has to be added at the same position in both.
 * enableGA reports the gaEnabled value of the nested default config.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PAV3Config(
    @SerializedName("default_config")
    val defaultConfig: DefaultConfig = DefaultConfig(),
    @SerializedName("is_authed")
    val isAuthed: Boolean = false,
    @SerializedName("m_auth_mode")
    val mAuthMode: String = "",
    @SerializedName("merge_cidr_threshold")
    val mergeCidrThreshold: Int = 0,
    @SerializedName("user_attr")
    var userAttr: String = ""
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PAV3Config> =
            object : Parcelable.Creator<PAV3Config> {
                override fun createFromParcel(parcel: Parcel): PAV3Config {
                    return PAV3Config(
                        DefaultConfig.CREATOR.createFromParcel(parcel),
                        parcel.readInt() != 0,
                        parcel.readString()!!,
                        parcel.readInt(),
                        parcel.readString()!!
                    )
                }

                override fun newArray(size: Int): Array<PAV3Config?> = arrayOfNulls(size)
            }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        defaultConfig.writeToParcel(dest, flags)
        dest.writeInt(if (isAuthed) 1 else 0)
        dest.writeString(mAuthMode)
        dest.writeInt(mergeCidrThreshold)
        dest.writeString(userAttr)
    }

    fun enableGA(): Boolean {
        return defaultConfig.gaEnabled
    }
}
