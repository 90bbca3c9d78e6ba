/*
 * Holds a terminal's status as read from snake_case JSON keys, each mapped by @SerializedName. It
 * also passes between Android components as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel must handle the eleven fields in the same order and with the same
 * types, because a parcel carries no field names.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class TerminalStatus(
    @SerializedName("is_authed")
    var isAuthed: Boolean = false,
    @SerializedName("is_pa_denied")
    val isPaDenied: Boolean = false,
    @SerializedName("is_diag")
    val isDiag: Boolean = false,
    @SerializedName("is_need_mfa")
    val isNeedMfa: Boolean = false,
    @SerializedName("is_refresh_comp_data")
    val isRefreshCompData: Boolean = false,
    @SerializedName("user_name")
    val userName: String? = null,
    @SerializedName("reg_days")
    val regDays: Int = 0,
    @SerializedName("terminal_status")
    val terminalStatus: String? = null,
    @SerializedName("pa_failed_desc_cn")
    val paFailedDescCn: String? = null,
    @SerializedName("auth_failed_desc_cn")
    val authFailedDescCn: String? = null,
    @SerializedName("department_list")
    val departmentList: List<String> = emptyList()
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Each Boolean is written as 1 for true or 0 for false, and createFromParcel reads any
        // non-zero int as true.
        dest.writeInt(if (isAuthed) 1 else 0)
        dest.writeInt(if (isPaDenied) 1 else 0)
        dest.writeInt(if (isDiag) 1 else 0)
        dest.writeInt(if (isNeedMfa) 1 else 0)
        dest.writeInt(if (isRefreshCompData) 1 else 0)
        dest.writeString(userName)
        dest.writeInt(regDays)
        dest.writeString(terminalStatus)
        dest.writeString(paFailedDescCn)
        dest.writeString(authFailedDescCn)
        // departmentList cannot be null, so a list is always written here, and the !! in
        // createFromParcel depends on that.
        dest.writeStringList(departmentList)
    }

    companion object CREATOR : Parcelable.Creator<TerminalStatus> {
        override fun createFromParcel(parcel: Parcel): TerminalStatus {
            // Values are read by position, so the sixth value read is userName, after the five
            // flag ints.
            return TerminalStatus(
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.createStringArrayList()!!,
            )
        }

        override fun newArray(size: Int): Array<TerminalStatus?> {
            return arrayOfNulls(size)
        }
    }

}
