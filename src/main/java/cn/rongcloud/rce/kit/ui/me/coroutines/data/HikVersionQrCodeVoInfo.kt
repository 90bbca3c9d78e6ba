/*
 * Serializable holder of a bar code with its expiry, refresh duration, a permission flag and
 * texts; omitted numbers default to 0.
 */
package cn.rongcloud.rce.kit.ui.me.coroutines.data

import java.io.Serializable

data class HikVersionQrCodeVoInfo(
    val barCode: String?=null,
    val expiresAt: Long ?=0,
    val hikVersionPerm: Boolean ?= false,
    val screenshotWarningContent: String ?= null,
    val bottomContent: String ?= null,
    val refreshDuration: Long ?= 0
):Serializable
