/*
 * Holds connection groups, a flag, sets of ignored and redirected networks, and a list of pop
 * clusters, with Gson field names for JSON and Parcelable support for passing between Android
 * components. writeToParcel writes the fields in a fixed order, putting each list's size before
 * its items, and createFromParcel reads them back in exactly that order. Any change to one method
 * must be mirrored in the other.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class DefaultConfig(
    @SerializedName("conn_groups")
    var connGroups: List<ConnGroup> = listOf(),
    @SerializedName("ga_enabled")
    val gaEnabled: Boolean = false,
    @SerializedName("ignore_nets")
    val ignoreNets: IgnoreNets = IgnoreNets(),
    @SerializedName("pop_clusters")
    var popClusters: List<PopCluster> = listOf(),
    @SerializedName("redirect_nets")
    val redirectNets: RedirectNets = RedirectNets(),
): Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The count tells the reader how many records follow. For example, two groups write 2 and
        // then two ConnGroup records.
        parcel.writeInt(connGroups.size)
        connGroups.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeInt(if (gaEnabled) 1 else 0)
        ignoreNets.writeToParcel(parcel, flags)
        parcel.writeInt(popClusters.size)
        popClusters.forEach { it.writeToParcel(parcel, flags) }
        redirectNets.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int { return 0 }

    companion object CREATOR : Parcelable.Creator<DefaultConfig> {
        override fun createFromParcel(parcel: Parcel): DefaultConfig {
            val connGroupsSize = parcel.readInt()
            // MutableList runs the lambda size times in index order, and each call consumes the
            // next record. A size of 0 gives an empty list.
            val connGroupsList = MutableList(connGroupsSize) { ConnGroup.CREATOR.createFromParcel(parcel) }
            val gaEnabled = parcel.readInt() != 0
            val ignoreNets = IgnoreNets.createFromParcel(parcel)
            val popClustersSize = parcel.readInt()
            val popClustersList = MutableList(popClustersSize) { PopCluster.CREATOR.createFromParcel(parcel) }
            val redirectNets = RedirectNets.CREATOR.createFromParcel(parcel)


            // The arguments are positional, so their order must follow the constructor.
            return DefaultConfig(
                connGroupsList,
                gaEnabled,
                ignoreNets,
                popClustersList,
                redirectNets,
            )
        }
        override fun newArray(size: Int): Array<DefaultConfig?> { return arrayOfNulls(size) }
    }
}
