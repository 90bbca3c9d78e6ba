/*
 * Extends HttpResponse with an optional LogFileConfig payload, parcelable through the Parcelize
 * plugin.
 */
package com.elnerel.sase.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class LogFileResponse(
    val data: LogFileConfig? = null
): HttpResponse(), Parcelable
