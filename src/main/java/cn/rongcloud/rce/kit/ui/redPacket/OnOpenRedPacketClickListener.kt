/*
 * Callback that the popup dialog invokes when its open button is tapped.
 */
package cn.rongcloud.rce.kit.ui.redPacket

interface OnOpenRedPacketClickListener {
    fun onOpenRedPacketClick(dialog: RedPacketOpenPopupDialog)
}
