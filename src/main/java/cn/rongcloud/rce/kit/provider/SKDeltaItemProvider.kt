/*
 * Renders rich-text delta messages in a conversation list, without a content bubble and with read
 * state shown, and gives a list summary from the message digest. Binding passes non-null arguments
 * to processText. It turns the delta into a span with DeltaParser and sets it on tv_text. The
 * parser gets a width cap and two callbacks: one picks a read or unread drawable for a mentioned
 * user from the message's read receipts, and one opens a tapped image URL in a preview activity.
 * Long presses on the text are passed on to the parent holder's rc_content view.
 */
package cn.rongcloud.rce.kit.provider

import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.rongcloud.common.CommonConstant
import cn.rongcloud.common.util.log.SLog
import cn.rongcloud.rce.kit.R
import cn.rongcloud.web.SingleImagePreviewByUrlActivity
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider
import io.rong.imkit.delta.DeltaParser
import io.rong.imkit.message.DeltaContentMessage
import io.rong.imkit.model.UiMessage
import io.rong.imkit.utils.RongUtils
import io.rong.imkit.widget.adapter.IViewProviderListener
import io.rong.imlib.model.Message
import io.rong.imlib.model.MessageContent

class SKDeltaItemProvider : BaseMessageItemProvider<DeltaContentMessage>() {


    companion object {
        private const val TAG = "SKDeltaItemProvider"
    }

    /**
     * These mConfig flags are set on the base class config when the provider is built, so they
     * hold for every message it binds.
     */
    init {
        mConfig.showReadState = true
        mConfig.showContentBubble = false
        mConfig.centerInHorizontal = false
    }

    override fun getSummarySpannable(context: Context, t: DeltaContentMessage?): Spannable {
        // A null message or an empty digest both fall back to the fixed placeholder text.
        return if (t != null && !TextUtils.isEmpty(t.digest)) {
            SpannableString(t.digest)
        } else {
            SpannableString("富文本消息")
        }
    }

    override fun getItemLayoutId(viewType: Int): Int {
        return R.layout.sk_item_delta_base_message
    }

    override fun bindMessageContentViewHolder(
        holder: RecyclerViewHolder?,
        parentHolder: RecyclerViewHolder?,
        t: DeltaContentMessage?,
        uiMessage: UiMessage?,
        position: Int,
        list: MutableList<UiMessage>?,
        listener: IViewProviderListener<UiMessage>?
    ) {
        // If any argument is null, nothing is bound and the holder's views keep whatever they
        // showed before.
        if (holder != null && parentHolder != null && t != null && uiMessage != null) {
            val message = uiMessage.message
            processText(holder, parentHolder, message, t)
        }
    }

    override fun isMessageViewType(messageContent: MessageContent): Boolean {
        return messageContent is DeltaContentMessage
    }

    private fun processText(
        holder: RecyclerViewHolder,
        parentViewHolder: RecyclerViewHolder,
        message: Message,
        t: DeltaContentMessage
    ) {



        val view: TextView = holder.findViewById(R.id.tv_text)
        val delta = t.delta

        // 富文本中 @人需要回调判断该人是否已读
        val iReadByAtIndex =
            { userId: String ->
                if (t.mentionedInfo != null &&
                    message.readReceiptInfo != null &&
                    message.readReceiptInfo.respondUserIdList != null
                ) {
                    // A user counts as read when their id is a key of respondUserIdList. If there
                    // is no mention info or no receipt list, the lambda yields -1 instead of a
                    // drawable id.
                    if (message.readReceiptInfo.respondUserIdList.containsKey(userId)) {
                        R.drawable.at_message_read
                    } else {
                        R.drawable.at_message_unread
                    }
                } else {
                    -1
                }
            }
        // 点击图片回调
        val clickImageCallback =
            { url: String ->
                // 进行页面的跳转
                try {
                    val intent =
                        Intent(holder.context, SingleImagePreviewByUrlActivity::class.java)
                    // This flag allows the activity to start from a context that is not an
                    // Activity. Any failure is only logged, and the callback still returns 1.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra(CommonConstant.ConversationConst.URL, url)
                    holder.context.startActivity(intent)

                } catch (e: Exception) {
                    SLog.e("Teams-Log", TAG, "图片预览失败")
                }
                1
            }
        //富文本宽度计算
        val screenWidth = RongUtils.getScreenWidth() - RongUtils.dip2px(160f)
        val paddingLeft = view.paddingLeft
        val paddingRight = view.paddingRight
        // If the layout params are not MarginLayoutParams, the margins count as 0.
        val marginStart = (view.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
        val marginRight = (view.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
        Log.d(TAG,"$paddingLeft $paddingRight $marginStart $marginRight")
        // Example: a 1080px screen at density 3 gives 1080 - 480 = 600. With 12px padding on each
        // side and no margins, maxWidth is 576.
        val maxWidth = (screenWidth - paddingLeft - paddingRight - marginStart -marginRight)
        // 绑定数据
        val deltaParser = DeltaParser(
            view,
            view.context.resources.getDimension(com.brivario.teams.R.dimen.qf_dimen_delta_body).toInt(),
            maxWidth,
            iReadByAtIndex,
            clickImageCallback
        )
        // The source message is attached before deltaToSpan is called.
        deltaParser.linkMessage = message
        // 设置文本
        if (delta != null) {
            // When the delta is null, setText is skipped, so the view keeps its earlier text.
            val spannable = deltaParser.deltaToSpan(delta)
            SLog.e("Teams-Log", TAG, "富文本：${t.digest}")
            view.setText(spannable)
        }

        // 绑定事件 - 绑定长按事件
        view.setOnLongClickListener {
            return@setOnLongClickListener holder.itemView.performLongClick()
        }

        view.setOnLongClickListener {
            // Returns the parent rc_content view's long-click result, or false (not consumed) when
            // the parent holder has no such view.
            parentViewHolder.getView<View>(R.id.rc_content)?.let {
                return@setOnLongClickListener it.performLongClick()
            }
            return@setOnLongClickListener false
        }

    }

    private fun isPortraitINVisible(): Boolean {
        return mConfig.showPortrait
    }

    override fun onItemClick(
        holder: RecyclerViewHolder?,
        t: DeltaContentMessage?,
        uiMessage: UiMessage?,
        position: Int,
        list: MutableList<UiMessage?>?,
        listener: IViewProviderListener<UiMessage?>?
    ): Boolean {
        // Returns false, so item clicks are not consumed here.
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
