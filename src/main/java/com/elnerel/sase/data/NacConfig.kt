/*
 * Holds the NAC settings that Gson reads from JSON, and lets them pass between Android components
 * as a Parcelable. The JSON keys come from the SerializedName annotations, and dev_sn and
 * account_v2 are also accepted for teId and account. The Parcel constructor must read fields in
 * the same order that writeToParcel writes them.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and keys
 * missing from the JSON keep their defaults.
 */
data class NacConfig(
    // 基础 NAC 开关
    @SerializedName("nac_enabled")
    val nacEnabled: Boolean = false,

    @SerializedName(value = "te_id", alternate = ["dev_sn"])
    val teId: String = "",

    @SerializedName("wifi_list")
    val wifiList: List<WifiConfig> = emptyList(),

    @SerializedName("connect_type")
    val connectType: String = "",

    @SerializedName(value = "account", alternate = ["account_v2"])
    val account: Account? = null,

    @SerializedName("account_enabled")
    val accountEnabled: Boolean = false,

    @SerializedName("white_ssids")
    val whiteSsids: List<String> = emptyList(),

    @SerializedName("apply_enabled")
    val applyEnabled: Boolean = false,

    @SerializedName("qr_code_enabled")
    val qrCodeEnabled: Boolean = false,

    @SerializedName("disconnect_on_logout")
    val disconnectOnLogout: String = "",

    @SerializedName("disconnect_on_exit")
    val disconnectOnExit: String = "",

    @SerializedName("device_enabled")
    val deviceEnabled: String = "",

    @SerializedName("account_type")
    val accountType: String = "",

    @SerializedName("check_compliance")
    val checkCompliance: Boolean = false,

    @SerializedName("dhcp_enable")
    val dhcpEnable: Boolean = false,

    @SerializedName("account_version")
    val accountVersion: String = ""
) : Parcelable {
    /**
     * Each Boolean comes back from an int, and any nonzero value means true. The !! on each string
     * holds because every String property is non-null, so no null is written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        parcel.readString()!!,
        mutableListOf<WifiConfig>().apply {
            // The count written first says how many WifiConfig records follow. For a two-entry
            // list the reader gets 2, then parses two records back to back.
            val size = parcel.readInt()
            repeat(size) { add(WifiConfig.CREATOR.createFromParcel(parcel)) }
        },
        parcel.readString()!!,
        if (parcel.readInt() == 0) null else Account.CREATOR.createFromParcel(parcel),
        parcel.readInt() != 0,
        parcel.createStringArrayList()!!,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString()!!
    )

    /**
     * If you add, remove or reorder a property, change the Parcel constructor to match, or every
     * later field is read from the wrong position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (nacEnabled) 1 else 0)
        parcel.writeString(teId)
        parcel.writeInt(wifiList.size)
        wifiList.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeString(connectType)

        // A 0/1 flag comes before the optional account so the reader knows whether an Account body
        // follows. For null, only the 0 is written.
        parcel.writeInt(if (account == null) 0 else 1)
        account?.writeToParcel(parcel, flags)

        parcel.writeInt(if (accountEnabled) 1 else 0)
        // Read back by createStringArrayList in the Parcel constructor.
        parcel.writeStringList(whiteSsids)

        parcel.writeInt(if (applyEnabled) 1 else 0)
        parcel.writeInt(if (qrCodeEnabled) 1 else 0)
        parcel.writeString(disconnectOnLogout)
        parcel.writeString(disconnectOnExit)
        parcel.writeString(deviceEnabled)
        parcel.writeString(accountType)
        parcel.writeInt(if (checkCompliance) 1 else 0)
        parcel.writeInt(if (dhcpEnable) 1 else 0)
        parcel.writeString(accountVersion)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<NacConfig> {
        override fun createFromParcel(parcel: Parcel) = NacConfig(parcel)
        override fun newArray(size: Int) = arrayOfNulls<NacConfig>(size)
    }
}
