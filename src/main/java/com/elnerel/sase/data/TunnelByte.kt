/*
 * Carries send and receive byte counts for the pa and ga sides, read by Gson and passed as a
 * Parcelable. Only the two send counts are var, so only they can be changed after creation.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class TunnelByte(
    @SerializedName("pa_send_byte")
    var paSendByte: Long = 0L,
    @SerializedName("pa_recv_byte")
    val paRecvByte: Long = 0L,
    @SerializedName("ga_send_byte")
    var gaSendByte: Long = 0L,
    @SerializedName("ga_recv_byte")
    val gaRecvByte: Long = 0L
) : Parcelable {

    /**
     * Reads the four longs in exactly the order writeToParcel writes them; changing the order on
     * either side would put values into the wrong counters without any error.
     */
    constructor(parcel: Parcel) : this(
        paSendByte = parcel.readLong(),
        paRecvByte = parcel.readLong(),
        gaSendByte = parcel.readLong(),
        gaRecvByte = parcel.readLong()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(paSendByte)
        parcel.writeLong(paRecvByte)
        parcel.writeLong(gaSendByte)
        parcel.writeLong(gaRecvByte)
    }

    override fun describeContents(): Int 
    {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TunnelByte> {
        override fun createFromParcel(parcel: Parcel): TunnelByte 
        {
            return TunnelByte(parcel)
        }

        override fun newArray(size: Int): Array<TunnelByte?> 
        {
            return arrayOfNulls(size)
        }
    }



}
