/*
 * Immutable holder of dining-hall fields; when omitted, diningHallAccBal becomes 0, diningHallAuth
 * false and the rest null.
 */
package cn.rongcloud.rce.kit.ui.me.coroutines.data

data class CustomOneQrCodeUserData(
    val diningHallAccBal: Int?=0,
    val diningHallAuth: Boolean?=false,
    val diningHallPsnType: Int? = null,
    val diningHallQuota: Int? = null,
    val diningHallRedEnvelope: Int? = null,
    val diningHallSubsidyBal: Int? = null,
    val diningHallWalletBal: Int? = null,
)
