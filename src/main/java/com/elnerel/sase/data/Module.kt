/*
 * Parcelable pairing of a module name with its Services, whose Gson keys match the field names.
 */
package com.elnerel.sase.data

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Module (
    @SerializedName("module")
    val module: String = "",
    @SerializedName("services")
    val services: Services = Services()
): Parcelable
