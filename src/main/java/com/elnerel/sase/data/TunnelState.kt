/*
 * Records an employee ID and three SASE states, which are compared with Stopped to tell whether
 * everything is idle. The record passes through JSON via Gson keys and through Android parcels.
 * Each state travels as its enum name and is turned back into an enum with valueOf, in the order
 * it was written.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class TunnelState(
    @SerializedName("employee_id")
    var employeeID: String = "",
    @SerializedName("pa_state")
    val paState: SaseStateEnum = SaseStateEnum.Stopped,
    @SerializedName("ga_state")
    val gaState: SaseStateEnum = SaseStateEnum.Stopped,
    @SerializedName("an_state")
    val anState: SaseStateEnum = SaseStateEnum.Stopped
) : Parcelable {

    /**
     * True only when the ID is empty and all three states are Stopped, so a default-constructed
     * instance counts as stopped.
     */
    fun isStopped(): Boolean {
        return employeeID == "" &&
                paState == SaseStateEnum.Stopped &&
                gaState == SaseStateEnum.Stopped &&
                anState == SaseStateEnum.Stopped
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(employeeID)
        dest.writeString(paState.name)
        dest.writeString(gaState.name)
        dest.writeString(anState.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TunnelState> {
            // A null string fails at !!, and an unknown state name makes valueOf throw, so the
            // sender and receiver need the same enum constants.
            override fun createFromParcel(parcel: Parcel): TunnelState {
                return TunnelState(
                    parcel.readString()!!,
                    SaseStateEnum.valueOf(parcel.readString()!!),
                    SaseStateEnum.valueOf(parcel.readString()!!),
                    SaseStateEnum.valueOf(parcel.readString()!!)
                )
            }

            override fun newArray(size: Int): Array<TunnelState?> {
                return arrayOfNulls(size)
            }
        }
    }
}
