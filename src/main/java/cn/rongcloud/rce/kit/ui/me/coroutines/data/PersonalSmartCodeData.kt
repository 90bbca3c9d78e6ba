/*
 * Value holder for a token, vendor, expiry, refresh duration and warning text; omitted numbers
 * default to 0.
 */
package cn.rongcloud.rce.kit.ui.me.coroutines.data

data class PersonalSmartCodeData(
    val token: String?= null,
    val vendor: String?= null,
    val expiresAt: Long? = 0,
    val refreshDuration: Long ?=0,
    val screenshotWarningContent: String ?=null,
)
