/*
 * Describes a cluster's id, name, priority, servers and type, mapped from JSON by Gson and written
 * to a Parcel in field order, with the servers as a count followed by each Server's own data.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PopCluster(
    @SerializedName("cluster_id")
    val clusterId: String = "",
    @SerializedName("name")
    val name: String = "",
    @SerializedName("priority")
    val priority: Int = 0,
    @SerializedName("servers")
    val servers: List<Server> = listOf(),
    @SerializedName("type")
    val type: String = ""
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PopCluster> = object : Parcelable.Creator<PopCluster> {
            override fun createFromParcel(parcel: Parcel): PopCluster {
                val clusterId = parcel.readString()!!
                val name = parcel.readString()!!
                val priority = parcel.readInt()
                
                // Servers sit between priority and type, so the count must be read here; for
                // example a cluster with two servers is read as id, name, priority, 2, two Server
                // records, then type.
                val serverCount = parcel.readInt()
                val servers = mutableListOf<Server>()
                for (i in 0 until serverCount) {
                    servers.add(Server.CREATOR.createFromParcel(parcel))
                }
                
                // The type is read last, after every Server has consumed its bytes.
                val type = parcel.readString()!!
                return PopCluster(clusterId, name, priority, servers, type)
            }

            override fun newArray(size: Int): Array<PopCluster?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(clusterId)
        dest.writeString(name)
        dest.writeInt(priority)
        dest.writeInt(servers.size)
        servers.forEach { it.writeToParcel(dest, flags) }
        dest.writeString(type)
    }
}
