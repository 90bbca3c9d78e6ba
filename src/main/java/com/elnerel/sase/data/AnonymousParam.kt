/*
 * Both fields are var, so the corp can be changed in place. The Parcel form is two strings,
 * apiDomain then corpCode.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The corp whose anonymous tunnel is wanted: its API domain and corp code.
 */
data class AnonymousParam(
    @SerializedName("api_domain")
    var apiDomain: String = "",
    @SerializedName("corp_code")
    var corpCode: String = "",
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(apiDomain)
        dest.writeString(corpCode)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AnonymousParam> = object : Parcelable.Creator<AnonymousParam> {
            override fun createFromParcel(parcel: Parcel): AnonymousParam {
                // Reads in the order writeToParcel writes, and a null string comes back empty,
                // matching the defaults.
                return AnonymousParam(parcel.readString() ?: "", parcel.readString() ?: "")
            }

            override fun newArray(size: Int): Array<AnonymousParam?> = arrayOfNulls(size)
        }
    }
}
