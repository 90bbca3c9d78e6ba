/*
 * The Parcel form is three strings in the order username, password, displayName, and
 * createFromParcel reads them back in that order.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The employee's Wi-Fi (802.1X) account of the NAC config: user name, password and the name shown
 * for the identity.
 */
data class Account(
    @SerializedName("username")
    val username: String = "",
    @SerializedName("password")
    val password: String = "",
    @SerializedName("display_name")
    val displayName: String = "",
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(username)
        parcel.writeString(password)
        parcel.writeString(displayName)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Account> = object : Parcelable.Creator<Account> {
            // A null string read from the parcel becomes empty, the same as the defaults, so no
            // field is ever null.
            override fun createFromParcel(parcel: Parcel): Account =
                Account(parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString() ?: "")

            override fun newArray(size: Int): Array<Account?> = arrayOfNulls(size)
        }
    }
}
