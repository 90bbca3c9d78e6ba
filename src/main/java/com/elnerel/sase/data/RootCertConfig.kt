/*
 * Holds a certificate string and a public key string, mapped from JSON keys by Gson and passed
 * between Android components as a Parcelable; both fields default to empty strings.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class RootCertConfig(
    @SerializedName("cert")
    val cert: String = "",
    @SerializedName("public_key")
    val publicKey: String = "",
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<RootCertConfig> {
        override fun createFromParcel(parcel: Parcel): RootCertConfig {
            // Reads must follow the order writeToParcel writes, cert then publicKey.
            return RootCertConfig(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<RootCertConfig?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(cert)
        dest.writeString(publicKey)
    }

    override fun describeContents(): Int {
        return 0
    }
}
