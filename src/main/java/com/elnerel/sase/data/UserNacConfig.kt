/*
 * Describes a network-access configuration that Gson maps by the annotated names and that can
 * travel as a Parcelable. The parcel holds code, then enabled as an int, then a count-prefixed
 * WifiConfig list, then the account, then the certificate. The Parcel constructor must read in
 * exactly that order.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class UserNacConfig(
    @SerializedName("code")
    var code: Int = 0,
    @SerializedName("enabled")
    var enabled: Boolean = false,
    @SerializedName("wifi_list")
    val wifiList: List<WifiConfig> = emptyList(),
    @SerializedName("account")
    val account: Account? = null,
    @SerializedName("certificate")
    val certificate: String = ""
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt() != 0,
        ArrayList<WifiConfig>().apply {
            // The count says how many entries follow, so two networks write 2 and then two
            // parcelables.
            val size = parcel.readInt()
            for (i in 0 until size) {
                add(parcel.readParcelable(UserNacConfig::class.java.classLoader)!!)
            }
        },
        parcel.readParcelable(UserNacConfig::class.java.classLoader),
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        parcel.writeInt(if (enabled) 1 else 0)
        parcel.writeInt(wifiList.size)
        wifiList.forEach { parcel.writeParcelable(it, flags) }
        // A null account writes a null marker, which reads back as null.
        parcel.writeParcelable(account, flags)
        parcel.writeString(certificate)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserNacConfig> {
        override fun createFromParcel(parcel: Parcel): UserNacConfig {
            return UserNacConfig(parcel)
        }

        override fun newArray(size: Int): Array<UserNacConfig?> {
            return arrayOfNulls(size)
        }
    }
}
