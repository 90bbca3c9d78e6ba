/*
 * Renders a red packet chat message as a list row whose look depends on the packet's stored claim
 * status, and routes taps on it to a popup manager. bindMessageContentViewHolder checks its inputs
 * and then calls configItemContent. That method reads the status by message uId, picks the
 * background, icon, colours, title views and status text, and attaches a tap listener. A tap
 * prepares the popup and registers two callbacks with RedPacketPopupManager. One callback opens
 * the packet detail screen. The other repaints the same row and then reports it to the list
 * listener.
 */
package cn.rongcloud.rce.kit.provider

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.ui.redPacket.RedPacketPopupManager
import cn.rongcloud.rce.kit.ui.redPacket.RedPacketTask

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder

import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider
import io.rong.imkit.message.RedPacketMessage
import io.rong.imkit.model.UiMessage
import io.rong.imkit.model.StaffInfo
import io.rong.imkit.model.redpacket.PayErrorCode
import io.rong.imkit.rcelib.SimpleResultCallback
import io.rong.imkit.userinfo.cache.UserDataCacheManager
import io.rong.imkit.widget.adapter.IViewProviderListener
import io.rong.imlib.model.MessageContent

class RedPacketItemProvider : BaseMessageItemProvider<RedPacketMessage>() {

    companion object {
        private const val TAG = "SKDeltaItemProvider"
    }

    init {
        // These flags are set once, at construction, on the config inherited from
        // BaseMessageItemProvider: read state on, the standard content bubble off, and content not
        // centred horizontally.
        mConfig.showReadState = true
        mConfig.showContentBubble = false
        //内容居左显示
        mConfig.centerInHorizontal = false
    }

    override fun getSummarySpannable(context: Context, msg: RedPacketMessage?): Spannable {
        // The summary text is exactly the message's conversationDigest().
        return SpannableString(msg?.conversationDigest())
    }

    override fun getItemLayoutId(viewType: Int): Int {
        return R.layout.sk_item_redpacket_base_message
    }



    override fun bindMessageContentViewHolder(
        mainHolder: RecyclerViewHolder?,
        parentHolder: RecyclerViewHolder?,
        content: RedPacketMessage?,
        message: UiMessage?,
        position: Int,
        list: MutableList<UiMessage>?,
        listener: IViewProviderListener<UiMessage>?
    ) {
        // Binding stops here, leaving the row untouched, if the holder's context, the parent
        // holder, the content or the message is null.
        if (mainHolder?.context == null || parentHolder == null || content == null || message == null) {
            return
        }
        val context = mainHolder.context
        configItemContent(mainHolder, context!!, message, listener)
    }

    private fun configItemContent(
        holder: RecyclerViewHolder,
        context: Context,
        uiMessage: UiMessage,
        listener: IViewProviderListener<UiMessage>?
    ) {
        val rlyContent = holder.getView(R.id.rly_redpacked_content) as? RelativeLayout

        val tvStatus = holder.getView(R.id.tv_status) as? TextView
        // The row's tvStatus is tagged with the message uId. The asynchronous staff lookups below
        // compare this tag before writing, so a recycled row that now shows another message keeps
        // its own text.
        tvStatus?.tag = uiMessage.uId
        val tvTitle = holder.getView(R.id.tv_title) as? TextView
        val llyTitleMuti = holder.getView(R.id.lly_title_muti) as? LinearLayout
        val tvTitleMuti = holder.getView(R.id.tv_title_muti) as? TextView
        val tvDesc = holder.getView(R.id.tv_desc) as? TextView
        val lineSep: View? = holder.getView(R.id.line_sep) as? View
        val logo: View? = holder.getView(R.id.img_icon)

         // The status stored for this uId decides which branch below styles the row. The same
         // value is read again on every repaint triggered from the popup.
         val payErrorCode =
            RedPacketTask.getInstance().getRedPacketDetailInfoFromDB(uiMessage.uId)

        // The content is cast again here instead of using the bound content. If the cast fails,
        // wishes and desc are not set and no type 4 branch can match.
        val redPacketMsg: RedPacketMessage? = uiMessage.content as? RedPacketMessage

        if (redPacketMsg != null) {
            tvTitleMuti?.text = redPacketMsg.wishes
            tvTitle?.text = redPacketMsg.wishes
            tvDesc?.text = redPacketMsg.desc
        }
        // The open look (open separator colour and open icon) is applied first. The final else
        // branch replaces both for a packet that can still be claimed.
        lineSep?.setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.qf_color_redpacket_sep_open
            )
        )
        logo!!.setBackgroundResource(R.drawable.qf_icon_redpacket_open)

        //已经领取了 专属红包的
        if (payErrorCode == PayErrorCode.RED_PACKET_RECEIVER_ALREADY_CLAIMED
            && redPacketMsg != null && redPacketMsg.type == 4
        ) {
            // Claimed exclusive packet: this branch needs both the receiver-already-claimed status
            // and type 4. With that status and type 2, no branch matches before the final else, so
            // the row is drawn as claimable.
            rlyContent?.setBackgroundResource(R.drawable.qf_bg_itemprovider_redpacket_open)
            tvTitle?.visibility = View.GONE
            llyTitleMuti?.visibility = View.VISIBLE
            tvDesc?.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.qf_color_comm_bg_white
                )
            )
            //查询当前的领取人的名字
            UserDataCacheManager.getInstance()
                .getStaffInfo(redPacketMsg.receiverId, object : SimpleResultCallback<StaffInfo?>() {
                    // The receiver name arrives asynchronously. When no StaffInfo comes back, or
                    // the row shows another message by then, tvStatus is left as it is.
                    override fun onSuccessOnUiThread(staffInfo: StaffInfo?) {
                        if (staffInfo != null && tvStatus?.tag == uiMessage.uId) {
                            val txt = String.format(
                                context.getString(R.string.qf_txt_redpacket_msg_already_exclusive),
                                staffInfo.name
                            )
                            tvStatus?.text = txt
                        }
                    }
                }
                )
        } else if (payErrorCode == PayErrorCode.RED_PACKET_ALREADY_CLAIMED) {
            // Claimed packet: the status line is filled at once from a string resource, with no
            // lookup.
            rlyContent?.setBackgroundResource(R.drawable.qf_bg_itemprovider_redpacket_open)
            tvTitle?.visibility = View.GONE
            llyTitleMuti?.visibility = View.VISIBLE
            tvStatus?.text = context.getText(R.string.qf_txt_redpacket_msg_already)
            tvDesc?.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.qf_color_comm_bg_white
                )
            )
        } else if (payErrorCode == PayErrorCode.RED_PACKET_EXPIRED) { //已经过期
            // Expired packet: same open styling as the claimed case, with the out-of-date text.
            rlyContent?.setBackgroundResource(R.drawable.qf_bg_itemprovider_redpacket_open)
            tvTitle?.visibility = View.GONE
            llyTitleMuti?.visibility = View.VISIBLE
            tvStatus?.text = context.getText(R.string.qf_txt_redpacket_msg_out_of_date)
            tvDesc?.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.qf_color_comm_bg_white
                )
            )
        } else if (payErrorCode == PayErrorCode.RED_PACKET_USED_UP) { //已领完
            // Used-up packet: same open styling, with the all-claimed text.
            rlyContent?.setBackgroundResource(R.drawable.qf_bg_itemprovider_redpacket_open)
            tvTitle?.visibility = View.GONE
            llyTitleMuti?.visibility = View.VISIBLE
            tvStatus?.text = context.getText(R.string.qf_txt_redpacket_msg_out)
            tvDesc?.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.qf_color_comm_bg_white
                )
            )
        } else {
            // Any other status, including none stored, falls here and gets the normal icon,
            // background and separator.
            logo.setBackgroundResource(R.drawable.qf_icon_redpacket_normal)
            lineSep?.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.qf_color_redpacket_desc
                )
            )
            rlyContent?.setBackgroundResource(R.drawable.qf_bg_itemprovider_redpacket_normal)
            lineSep?.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.qf_color_redpacket_sep
                )
            )
            //可以进行领取
            //未领取的话 根据类型 显示
            if (redPacketMsg != null && redPacketMsg.type == 4) { //专属红包
                // For an exclusive packet the status line shows the receiver's name once it is
                // fetched. tvDesc gets the claimable colour.
                tvTitle?.visibility = View.GONE
                llyTitleMuti?.visibility = View.VISIBLE
                tvDesc?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.qf_color_redpacket_desc
                    )
                )
                UserDataCacheManager.getInstance()
                    .getStaffInfo(
                        redPacketMsg.receiverId,
                        object : SimpleResultCallback<StaffInfo?>() {
                            override fun onSuccessOnUiThread(staffInfo: StaffInfo?) {
                                if (staffInfo != null && tvStatus?.tag == uiMessage.uId) {
                                    val txt = String.format(
                                        context.getString(R.string.qf_txt_redpacket_msg_exclusive),
                                        staffInfo.name
                                    )
                                    tvStatus?.text = txt
                                }
                            }
                        }
                    )
            } else { //默认的，或者口令红包的
                // Any type other than 4 shows the single-line tvTitle and hides the multi-line
                // title block. tvStatus is not written in this branch.
                tvTitle?.visibility = View.VISIBLE
                llyTitleMuti?.visibility = View.GONE
                tvDesc?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.qf_color_redpacket_desc
                    )
                )
            }
        }
        //生成item的点击事件
        rlyContent?.setOnClickListener {
            // Each tap prepares the popup for this message and then calls configItemHandle, which
            // registers this row's detail and refresh handlers for the popup.
            RedPacketPopupManager.prepareRedPacket(context, uiMessage.message)
            configItemHandle(holder, holder.context, uiMessage, listener)
        }
    }

    /**
     * 配置item点击后的处理函数
     * @param holder
     * @param uiMessage
     */
    private fun configItemHandle(
        holder: RecyclerViewHolder,
        context: Context,
        uiMessage: UiMessage,
        listener: IViewProviderListener<UiMessage>?
    ) {
        //红包点击后操作
        RedPacketPopupManager.onClickToDetail {
            // Runs when the popup asks for details. It receives the holder, message and listener
            // captured when the row was tapped.
            gotoRedPacketDetail(
                holder,
                uiMessage,
                listener
            )
        }
        //重新刷新
        RedPacketPopupManager.onRefreshMessage {
            // Repainting calls configItemContent again, which re-reads the stored status, so a
            // claim made in the popup changes the branch. Only after that is the listener told
            // through refreshItem.
            configItemContent(holder, context, uiMessage, listener)
            refreshItem(holder, uiMessage, listener)
        }
    }

    /**
     * 跳转到红包详情
     * @param holder
     * @param uiMessage
     */
    private fun gotoRedPacketDetail(
        holder: RecyclerViewHolder,
        uiMessage: UiMessage,
        listener: IViewProviderListener<UiMessage>?
    ) {
        // Nothing opens unless the content is a RedPacketMessage with a non-null redPacketCode.
        val redPacketMsg = uiMessage.content as? RedPacketMessage
        if (redPacketMsg != null) {
            val redPacketCode = redPacketMsg.redPacketCode
            if (redPacketCode != null) {
                // The third argument is true only when the message has a coverId. The fourth
                // argument is always false.
                RedPacketPopupManager.gotoRedPacketDetail(
                    holder.context,
                    redPacketCode,
                    redPacketMsg.coverId != null,
                    false
                )
            }
        }
    }

    /**
     * 刷新消息
     * @param holder
     * @param uiMessage
     */
    private fun refreshItem(
        holder: RecyclerViewHolder,
        uiMessage: UiMessage,
        listener: IViewProviderListener<UiMessage>?
    ) {
        // The view is looked up again from the holder rather than reused, so it is whichever
        // content view the holder has when the refresh runs.
        val contentView: View? = holder.getView(R.id.rly_redpacked_content)
        if (contentView != null && listener != null) {
            // Sends the content view and message to the list listener with code -11. Nothing is
            // sent if either the view or the listener is null.
            listener.onViewClick(-11, contentView, uiMessage, null)
        }
    }

    override fun isMessageViewType(messageContent: MessageContent?): Boolean {
        // Only RedPacketMessage content is handled by this provider.
        return messageContent is RedPacketMessage
    }

    private fun isPortraitINVisible(): Boolean {
        return mConfig.showPortrait
    }

    override fun onItemClick(
        mainHolder: RecyclerViewHolder?,
        content: RedPacketMessage?,
        message: UiMessage?,
        position: Int,
        list: MutableList<UiMessage>?,
        listener: IViewProviderListener<UiMessage>?
    ): Boolean {
        // Returns false for every item click. The row's own tap handling is the listener set on
        // rlyContent in configItemContent.
        return false
    }


    private enum class StatusType(var value: Int) {
        DEFAULT(0),
        URGENT(1),
        WARN(2),
        INFO(3),
        DEBUG(4)
    }
}
