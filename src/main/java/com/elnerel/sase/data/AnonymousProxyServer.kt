/*
 * Holds a server address and SNI string, which Gson reads from JSON under their snake_case keys
 * and which Android passes between components as a Parcelable. writeToParcel and Creator must use
 * the same field order.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class AnonymousProxyServer(
    @SerializedName("server_address")
    val serverAddress: String = "",

    @SerializedName("sni")
    val sni: String = "",
) : Parcelable {

    /**
     * The fields are written as serverAddress and then sni, and the Creator reads them back in
     * exactly that sequence.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(serverAddress)
        parcel.writeString(sni)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<AnonymousProxyServer> {
        override fun createFromParcel(parcel: Parcel): AnonymousProxyServer = AnonymousProxyServer(
            parcel.readString()!!,
            parcel.readString()!!,
        )

        override fun newArray(size: Int): Array<AnonymousProxyServer?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AnonymousProxyServer> = Creator()
    }
}
