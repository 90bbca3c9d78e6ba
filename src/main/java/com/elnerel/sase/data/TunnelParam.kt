/*
 * Holds a tunnel request's optional user and anonymous parameter objects plus an integer mode.
 * Gson maps the fields to JSON keys through the annotations, and Parcelable carries them between
 * Android components. CREATOR reads the parcel back in the same order that writeToParcel writes
 * it, so the two must change together.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class TunnelParam(
    @SerializedName("user_param")
    var userParam: UserParam? = null,
    @SerializedName("anonymous_param")
    var anonymousParam: AnonymousParam? = null,
    @SerializedName("mode")
    var mode: Int = 0
) : Parcelable {

    /**
     * Writes a 1 or 0 presence flag before each nullable parameter. For example, a null user
     * parameter and a set anonymous one become 0, 1, the anonymous fields, then mode.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        userParam?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, flags)
        } ?: dest.writeInt(0)
        anonymousParam?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, flags)
        } ?: dest.writeInt(0)
        dest.writeInt(mode)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TunnelParam> {
            override fun createFromParcel(parcel: Parcel): TunnelParam {
                // Each nullable field is preceded by a presence flag
                return TunnelParam(
                    if (parcel.readInt() == 0) null else UserParam.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else AnonymousParam.CREATOR.createFromParcel(parcel),
                    parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<TunnelParam?> {
                return arrayOfNulls(size)
            }
        }
    }
}
