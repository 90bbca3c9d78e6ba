/*
 * Holds a tunnel configuration whose fields are filled from JSON keys named by Gson annotations,
 * and carries it between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must keep the same order: three ints, one string, then three lists, each stored as a
 * count followed by that many nested parcelables.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a no-argument constructor exists and absent values start as
 * zero, false, an empty string or an empty list.
 */
data class UserTunnelConfig(
    @SerializedName("code")
    var code: Int = 0,
    @SerializedName("pa_enabled")
    var paEnabled: Boolean = false,
    @SerializedName("ga_enabled")
    var gaEnabled: Boolean = false,
    @SerializedName("m_auth_mode")
    val authMode: String="",
    @SerializedName("pa_pop_clusters")
    var paPopClusters: List<PopCluster> = listOf(),
    @SerializedName("pa_conn_groups")
    var paConnGroups: List<ConnGroup> = listOf(),
    @SerializedName("ga_conn_groups")
    var gaConnGroups: List<ConnGroup> = listOf()
) : Parcelable {
    // Null entries read from the parcel are kept as they are
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString()!!,
        mutableListOf<PopCluster?>().apply {
            // The count written by writeToParcel sets how many entries are read: a list of two
            // clusters is stored as 2 followed by two entries, so repeat runs twice.
            val size = parcel.readInt()
            repeat(size) {
                add(parcel.readParcelable(UserTunnelConfig::class.java.classLoader))
            }
        } as List<PopCluster>,
        mutableListOf<ConnGroup?>().apply {
            val size = parcel.readInt()
            repeat(size) {
                add(parcel.readParcelable(UserTunnelConfig::class.java.classLoader))
            }
        } as List<ConnGroup>,
        mutableListOf<ConnGroup?>().apply {
            val size = parcel.readInt()
            repeat(size) {
                add(parcel.readParcelable(UserTunnelConfig::class.java.classLoader))
            }
        } as List<ConnGroup>
    )

    /**
     * Booleans go out as 1 or 0 because the constructor reads any nonzero int back as true.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        parcel.writeInt(if (paEnabled) 1 else 0)
        parcel.writeInt(if (gaEnabled) 1 else 0)
        // The constructor asserts this string is non-null on read, which holds because authMode is
        // a non-null String.
        parcel.writeString(authMode)
        
        // Write paPopClusters
        parcel.writeInt(paPopClusters.size)
        // Each element is written with its class name, so readParcelable can rebuild it using this
        // class's loader.
        paPopClusters.forEach { parcel.writeParcelable(it, flags) }
        
        // Write paConnGroups
        parcel.writeInt(paConnGroups.size)
        paConnGroups.forEach { parcel.writeParcelable(it, flags) }
        
        // Write gaConnGroups
        parcel.writeInt(gaConnGroups.size)
        gaConnGroups.forEach { parcel.writeParcelable(it, flags) }
    }

    override fun describeContents(): Int = 0

    /**
     * Android rebuilds instances through the static CREATOR, and createFromParcel hands the parcel
     * to the secondary constructor.
     */
    companion object CREATOR : Parcelable.Creator<UserTunnelConfig> {
        override fun createFromParcel(parcel: Parcel): UserTunnelConfig {
            return UserTunnelConfig(parcel)
        }

        override fun newArray(size: Int): Array<UserTunnelConfig?> {
            return arrayOfNulls(size)
        }
    }
}
