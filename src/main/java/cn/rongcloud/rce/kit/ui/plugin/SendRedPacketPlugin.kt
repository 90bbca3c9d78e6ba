/*
 * Adds a chat-extension plugin that starts the red-packet payment flow for the current
 * conversation. On click it ignores fast repeats and a missing extension or target id. It then
 * chooses the participant count passed to RedPacketPopupManager.gotoRedPacketPay. For groups it
 * asks UserDataCacheManager for the group info asynchronously and uses the member count. For every
 * other conversation type it passes 1. Both branches open the payment flow from the extension's
 * context.
 */
package cn.rongcloud.rce.kit.ui.plugin

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import cn.rongcloud.common.util.KeyBoardUtil
import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.ui.redPacket.RedPacketPopupManager

import io.rong.imkit.conversation.extension.RongExtension
import io.rong.imkit.conversation.extension.component.plugin.IPluginModule
import io.rong.imkit.model.GroupInfo
import io.rong.imkit.rcelib.SimpleResultCallback
import io.rong.imkit.userinfo.cache.UserDataCacheManager
import io.rong.imlib.model.Conversation

class SendRedPacketPlugin : IPluginModule {
    override fun obtainDrawable(context: Context): Drawable {
        return ContextCompat.getDrawable(context, R.drawable.ic_send_redpacket)!!
    }

    override fun obtainTitle(context: Context): String {
        return context.getString(R.string.rc_redpacket_send)
    }

    override fun onClick(currentFragment: Fragment?, extension: RongExtension?, index: Int) {
        // Taps repeated too quickly, keyed on the plugin index, are ignored.
        if (KeyBoardUtil.isFastDoubleClick("" + index)) return
        if (extension == null) return
        if (extension.targetId == null) return
        if (extension.conversationType == Conversation.ConversationType.GROUP) {
            // The group lookup is asynchronous, so the payment flow opens later on the UI thread.
            // If the callback delivers null, nothing opens.
            UserDataCacheManager.getInstance().getGroupInfo(extension.targetId,
                object : SimpleResultCallback<GroupInfo>() {
                    override fun onSuccessOnUiThread(groupInfo: GroupInfo?) {
                        if (groupInfo != null) {
                            RedPacketPopupManager.gotoRedPacketPay(
                                extension.context,
                                extension.targetId,
                                extension.conversationType,
                                groupInfo.memberCnt?.toInt()!!
                            )
                        }
                    }
                })
        } else {
            // Non-group conversations, such as a private chat, pass a fixed count of 1.
            RedPacketPopupManager.gotoRedPacketPay(
                extension.context,
                extension.targetId,
                extension.conversationType,
                1
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }
}
