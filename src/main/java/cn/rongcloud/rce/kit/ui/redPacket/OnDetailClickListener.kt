/*
 * Callback that the popup dialog invokes when its detail view is tapped.
 */
package cn.rongcloud.rce.kit.ui.redPacket

interface OnDetailClickListener {
    fun onDetailClick(dialog: RedPacketOpenPopupDialog)
}
