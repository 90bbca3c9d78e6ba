/*
 * Carries two strings, an upload URL and an upload key, which Gson reads from JSON, and passes
 * them between components as a Parcelable, URL first.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class LogFileConfig(
    @SerializedName("upload_url")
    val uploadUrl: String = "",
    @SerializedName("upload_key")
    val uploadKey: String = ""
): Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uploadUrl)
        parcel.writeString(uploadKey)
    }

    /**
     * Returns 0 because no field holds a file descriptor, so the parcel needs no special content
     * flags.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LogFileConfig> {
        override fun createFromParcel(parcel: Parcel): LogFileConfig {
            return LogFileConfig(
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        /**
         * Lets the framework build a typed array of the given size; its slots start null until
         * filled.
         */
        override fun newArray(size: Int): Array<LogFileConfig?> {
            return arrayOfNulls(size)
        }
    }
}
