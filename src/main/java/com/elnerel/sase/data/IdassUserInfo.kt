/*
 * Carries an employee's ID and name, which Gson maps from the snake_case JSON keys, and passes
 * them between Android components as a Parcelable. writeToParcel and CREATOR.createFromParcel must
 * handle the two strings in the same order, with the ID first.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class IdassUserInfo(
    @SerializedName("employee_id")
    val employeeID: String = "",
    @SerializedName("employee_name")
    val employeeName: String = "",
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(employeeID)
        parcel.writeString(employeeName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IdassUserInfo> {
        override fun createFromParcel(parcel: Parcel): IdassUserInfo {
            // Reads the strings back in the order they were written; each !! throws if a null
            // string is read.
            return IdassUserInfo(
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<IdassUserInfo?> {
            return arrayOfNulls(size)
        }
    }
}
