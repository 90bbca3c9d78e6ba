/*
 * Holds a user's access settings, filled by Gson from the JSON keys in the SerializedName
 * annotations and passed between Android components as a Parcelable. writeToParcel writes the
 * employee ID, the two flags as ints, then each list as a count followed by its elements. CREATOR
 * reads the values back in that same order, so a change to one side must be mirrored in the other.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class UserParam(
  @SerializedName("employee_id")
  var employeeID: String = "",
  @SerializedName("pa_enable")
  var paEnable: Boolean = false,
  @SerializedName("ga_enable")
  var gaEnable: Boolean = false,
  @SerializedName("pa_pop_clusters")
  var paPopClusters: List<PopCluster> = listOf(),
  @SerializedName("pa_conn_groups")
  var paConnGroups: List<ConnGroup> = listOf(),
  @SerializedName("ga_conn_groups")
  var gaConnGroups: List<ConnGroup> = listOf()
) : Parcelable {
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(employeeID)
    // Booleans go out as 1 or 0, and the reader treats any nonzero int as true.
    dest.writeInt(if (paEnable) 1 else 0)
    dest.writeInt(if (gaEnable) 1 else 0)

    // The size prefix tells the reader how many parcelables follow; for example, two clusters
    // write 2 and then two entries.
    dest.writeInt(paPopClusters.size)
    paPopClusters.forEach { dest.writeParcelable(it, flags) }

    dest.writeInt(paConnGroups.size)
    paConnGroups.forEach { dest.writeParcelable(it, flags) }

    dest.writeInt(gaConnGroups.size)
    gaConnGroups.forEach { dest.writeParcelable(it, flags) }
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<UserParam> = object : Parcelable.Creator<UserParam> {
      // Elements are kept exactly as read from the parcel.
      @Suppress("UNCHECKED_CAST")
      override fun createFromParcel(source: Parcel): UserParam {
        // The !! holds for parcels from writeToParcel, which always writes the non-null
        // employeeID; a null string here throws.
        val id = source.readString()!!
        val isPaEnabled = source.readInt() != 0
        val isGaEnabled = source.readInt() != 0

        // Lists are read in writer order (pop clusters, then PA groups, then GA groups), and
        // UserParam's class loader resolves the element classes.
        val popNum = source.readInt()
        val popList = ArrayList<PopCluster?>(popNum)
        for (i in 0 until popNum) {
          popList.add(source.readParcelable(UserParam::class.java.classLoader))
        }

        val paNum = source.readInt()
        val paList = ArrayList<ConnGroup?>(paNum)
        for (j in 0 until paNum) {
          paList.add(source.readParcelable(UserParam::class.java.classLoader))
        }

        val gaNum = source.readInt()
        val gaList = ArrayList<ConnGroup?>(gaNum)
        for (k in 0 until gaNum) {
          gaList.add(source.readParcelable(UserParam::class.java.classLoader))
        }

        return UserParam(
          id,
          isPaEnabled,
          isGaEnabled,
          popList as List<PopCluster>,
          paList as List<ConnGroup>,
          gaList as List<ConnGroup>
        )
      }

      override fun newArray(size: Int) = arrayOfNulls<UserParam>(size)
    }
  }
}
