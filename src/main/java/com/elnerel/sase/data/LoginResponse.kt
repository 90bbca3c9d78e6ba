/*
 * Parcelable login result whose defaults (code -1, success false, null data) describe an unset
 * response.
 */
package com.elnerel.sase.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class LoginResponse(
    var code: Int = -1,
    var message: String = "",
    var success: Boolean = false,
    val data: EmployeeInfo? = null
): Parcelable
