/*
 * Describes a connection group made of an id, a name, a region, a type and an integer usage. Gson
 * maps it from snake_case JSON, and Android Parcels can carry it.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ConnGroup(
    @SerializedName("group_id")
    val groupId: String = "",

    @SerializedName("name")
    val name: String = "",

    @SerializedName("region")
    val region: String = "",

    @SerializedName("type")
    val type: String = "",

    @SerializedName("usage")
    val usage: Int = 0,
) : Parcelable {

    /**
     * This order is the parcel layout: four strings, then one int. createFromParcel must read in
     * the same sequence, or values land in the wrong fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(groupId)
        parcel.writeString(name)
        parcel.writeString(region)
        parcel.writeString(type)
        parcel.writeInt(usage)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<ConnGroup> {
        /**
         * Each !! throws NullPointerException if the parcel holds a null string at that position.
         */
        override fun createFromParcel(parcel: Parcel): ConnGroup = ConnGroup(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt()
        )

        override fun newArray(size: Int): Array<ConnGroup?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ConnGroup> = Creator()
    }
}
