/*
 * Turns an SKTipsMessage into the one-line tip text shown in a conversation, choosing the wording
 * by its type string. getSummaryString and getDescSpannable both branch on the same type values
 * and call the same per-type builders. The summary path returns plain text. The bound row gets a
 * Spannable, and for red packets it adds an icon and a blue clickable phrase that opens the packet
 * detail by order number. The builders read user names from UserDataCacheManager and return an
 * empty string when data is missing, and an empty result hides the row.
 */
package cn.rongcloud.rce.kit.provider

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.view.View

import cn.rongcloud.ScreenUtil
import cn.rongcloud.common.util.log.SLog
import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.ui.redPacket.RedPacketPopupManager

import com.brivario.teamslib.widget.SpannableTextView
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder

import io.rong.imkit.conversation.messgelist.provider.BaseNotificationMessageItemProvider
import io.rong.imkit.message.SKTipsMessage
import io.rong.imkit.model.UiMessage
import io.rong.imkit.userinfo.cache.UserDataCacheManager
import io.rong.imkit.widget.adapter.IViewProviderListener
import io.rong.imlib.model.MessageContent

/**
 * 所有消息统一用SKTipsMessage，按type区分，
 * 每种type在此类里面有相应的展示方法
 */
class SKTipsMessageItemProvider : BaseNotificationMessageItemProvider<SKTipsMessage>() {
    /**
     * Wraps the plain summary text in a builder with no spans, so summaries carry no icon, colour
     * or link.
     */
    override fun getSummarySpannable(context: Context?, t: SKTipsMessage?): Spannable {
        val data = SpannableStringBuilder("")
        data.append(SpannableString(getSummaryString(context, t)))
        return data
    }

    /**
     * A null context or message, and the types GroupMsg, OAAIJump or any unknown type, all give an
     * empty string.
     */
    fun getSummaryString(context: Context?, t: SKTipsMessage?): String {
        if (context == null || t == null) return ""
        return when (t.type) {
            "RedPacket" -> redPacketDesc(context, t)
            "CloudMeeting" -> cloudMeeting(context, t)
            "StaffAutoReply" -> autoReply(context, t)
            "GroupPortrait" -> modifyGroupPortrait(context, t)
            "GroupRobot" -> groupRobotControl(context, t)
            "GroupMsg" -> ""
            "OAAIJump" -> ""
            else -> ""
        }
    }

    /**
     * fromUid is treated as the envelope's owner and toUid as the claimer; an unknown current
     * user, a missing name or a missing fromUid all give an empty string.
     */
    fun redPacketDesc(context: Context, t: SKTipsMessage?): String {
        if (t == null) return ""
        // Compared against fromUid to decide whether the text is written from the owner's side.
        val currentToken = UserDataCacheManager.getInstance().currentUserInfo?.userId ?: return ""
        val fromUid: String? = t.fromUid
        val toUid: String? = t.toUid
        var desc = ""
        // Owner's view: either the owner claimed their own envelope, or the claimer's name is
        // shown before the "claimed your red envelope" text.
        if (currentToken == fromUid) {
            if (fromUid == toUid) {
                desc = context.getString(R.string.rce_you_claimed_own_red_envelope)
            } else {
                val toName = UserDataCacheManager.getInstance().getUserInfo(toUid)?.name
                if (toName.isNullOrEmpty().not()) {
                    desc = "$toName${context.getString(R.string.rce_claimed_your_red_envelope)}"
                }
            }

            // The "fully claimed" note is added only when finishFlag is true and there is already
            // some text; a missing claimer name leaves the result empty.
            if (desc.isNotEmpty() && t.finishFlag == true) {
                //领完了
                desc = "${desc}," + context.getString(R.string.rce_your_red_envelope_fully_claimed)
            }
            return desc
        }

        // Viewer is not the owner: the text needs the owner's name, and toUid is not compared with
        // the current user here.
        if (fromUid.isNullOrEmpty()) return ""

        val fromName = UserDataCacheManager.getInstance().getUserInfo(fromUid)?.name
        if (fromName.isNullOrEmpty()) return ""

        return if (fromUid == toUid) {
            "$fromName${context.getString(R.string.rce_claimed_own_red_envelope)}"
        } else {
            // The owner's name is passed as a format argument to the "you claimed whose" resource.
            context.getString(R.string.rce_you_claimed_whose_red_envelope, fromName)
        }
    }

    /**
     * Produces text only for operateType "end", with fromContent used as the name inserted into
     * the format string.
     */
    private fun cloudMeeting(context: Context, t: SKTipsMessage): String {
        val tips = context.getString(R.string.rce_end_cloud_meeting)
        val type: String? = t.operateType
        val name: String = t.fromContent

        if (name.isNotEmpty() && tips.isNotEmpty() && "end" == type) {
            return String.format(tips, name)
        }
        return ""
    }

    /**
     * fromContent is appended after the formatted prefix. formatTo is used without its own
     * emptiness check, because only formatFrom is tested.
     */
    private fun autoReply(context: Context, t: SKTipsMessage): String {
        val currentToken = UserDataCacheManager.getInstance().currentUserInfo?.userId ?: return ""
        val fromName = UserDataCacheManager.getInstance().getUserInfo(t.fromUid)?.name
        val toName = UserDataCacheManager.getInstance().getUserInfo(t.toUid)?.name
        val formatFrom = context.getString(R.string.rce_auto_reply_content_from)
        val formatTo = context.getString(R.string.rce_auto_reply_content_to)
        if (formatFrom.isNotEmpty()) {
            // The current user sent the reply, so the text names the recipient; otherwise it names
            // the sender.
            if (currentToken == t.fromUid) {
                if (toName.isNullOrEmpty()) return ""
                return String.format(formatFrom, toName) + t.fromContent
            }
            if (fromName.isNullOrEmpty()) return ""
            return String.format(formatTo, fromName) + t.fromContent
        }
        return ""
    }

    /**
     * Produces text only when operateType is "update" and the sender's name is known.
     */
    private fun modifyGroupPortrait(context: Context, t: SKTipsMessage): String {
        val fromName = UserDataCacheManager.getInstance().getUserInfo(t.fromUid)?.name
        val tips = context.getString(R.string.rce_modify_group_portrait)
        val type: String? = t.operateType

        if (fromName.isNullOrEmpty().not() && tips.isNotEmpty() && "update" == type) {
            return String.format(tips, fromName)
        }
        return ""
    }

    /**
     * fromContent supplies the robot's name. operateType "add" or "del" picks the resource, and
     * any other value gives an empty string.
     */
    private fun groupRobotControl(context: Context, t: SKTipsMessage): String {
        val fromName = UserDataCacheManager.getInstance().getUserInfo(t.fromUid)?.name
        val type: String? = t.operateType
        if (fromName.isNullOrEmpty().not() && t.fromContent.isNotEmpty()) {
            if (type == "add") {
                val tips = context.getString(R.string.rce_add_group_robot)

                // The format string takes two arguments: the operator's name first, then the
                // robot's name.
                return String.format(tips, fromName, t.fromContent)
            } else if (type == "del") {
                val tips = context.getString(R.string.rce_delete_group_robot)

                return String.format(tips, fromName, t.fromContent)
            }
        }
        return ""
    }

    /**
     * 对红包支持特殊显示
     * @return 红包文字所在范围，找不到时为null
     */
    fun hilightRange(t: SKTipsMessage?, redPacketMessage: String?): IntRange? {
        // The message parameter is not read; only the text decides the range.
        if (redPacketMessage.isNullOrEmpty()) return null

        // The returned range's last value is used as an exclusive end, so for "x红包" the index is
        // 1, the range is 1..3, and the span covers the two characters at 1 and 2.
        var index = redPacketMessage.indexOf("红包", ignoreCase = false)
        if (index >= 0) {
            return IntRange(index, index + 2)
        }

        // The search runs on a lowercased copy, so any capitalisation matches. For "You claimed
        // X's red envelope" the index is 16 and the range is 16..28, which reaches the end of the
        // string.
        index = redPacketMessage.lowercase()
            .indexOf("red envelope", ignoreCase = false)
        if (index >= 0) {
            return IntRange(index, index + "red envelope".length)
        }
        return null
    }

    override fun getItemChildLayoutId(viewType: Int): Int {
        return R.layout.rce_item_group_notify_message
    }

    /**
     * Only SKTipsMessage content is rendered by this provider.
     */
    override fun isMessageViewType(messageContent: MessageContent?): Boolean {
        return messageContent is SKTipsMessage
    }

    override fun bindMessageContentViewHolder(
        childHolder: RecyclerViewHolder?,
        holder: RecyclerViewHolder?,
        t: SKTipsMessage?,
        message: UiMessage?,
        position: Int,
        list: List<UiMessage>?,
        listener: IViewProviderListener<UiMessage>?
    ) {


        val contentTextView = childHolder?.findViewById<SpannableTextView>(R.id.rce_msg)

        // LinkMovementMethod is what delivers taps to the ClickableSpan set on the red packet
        // phrase.
        contentTextView?.movementMethod = LinkMovementMethod.getInstance()

        if (contentTextView == null) {
            SLog.e("Teams-Log", javaClass.simpleName, "contentTextView is null")
            return
        }

        //获取显示的Spannable
        val urlSpannable =
            getDescSpannable(childHolder?.context, t)

        // An empty result hides the view so that no blank row takes space. This also stops a
        // recycled view from showing its earlier text.
        if (urlSpannable.toString().isEmpty()) {
            contentTextView.visibility = View.GONE
        } else {
            contentTextView.visibility = View.VISIBLE
            contentTextView.text = urlSpannable
        }
    }


    /**
     * The width is scaled to keep the drawable's aspect ratio at the requested height. For
     * example, a 40x32 image at height 48 becomes 48/32*40 = 60 pixels wide.
     */
    private fun createImageSpan(drawable: Drawable, height: Int): ImageSpan {
        val intrinsicWidth = drawable.intrinsicWidth
        val width = (height.toFloat() / drawable.intrinsicHeight * intrinsicWidth).toInt()
        drawable.setBounds(0, 0, width, height)
        return ImageSpan(drawable, DynamicDrawableSpan.ALIGN_CENTER)
    }


    /**
     * Builds the display text, with the same type dispatch as getSummaryString. A null context or
     * message returns an empty builder.
     */
    private fun getDescSpannable(context: Context?, t: SKTipsMessage?): Spannable =
        SpannableStringBuilder("")
            .apply {
                if (context == null || t == null) {
                    return@apply
                }

                when (t.type) {
                    "RedPacket" -> {
                        //添加一个图片span
                        val icon = context.getDrawable(R.drawable.qf_icon_redpacket_normal)
                        // The icon is added only when there is red packet text, so an empty
                        // message stays empty and the row is hidden.
                        if (icon != null && redPacketDesc(context, t).isNotEmpty()) {
                            // The image span covers only the first of the four spaces; the
                            // remaining spaces separate the icon from the text.
                            val iconSpan = SpannableStringBuilder("    ")
                            iconSpan.setSpan(
                                createImageSpan(icon, ScreenUtil.dip2px(16F)),
                                0,
                                1,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            append(iconSpan)
                        }

                        val span: ClickableSpan = object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                // A tap does nothing when orderNo is null.
                                t.orderNo?.let { orderId ->
                                    RedPacketPopupManager.gotoRedPacketDetail(
                                        context,
                                        orderId
                                    )
                                }
                            }

                            // Drops the default link underline and draws the clickable phrase in
                            // the same blue as the colour span.
                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                ds.isUnderlineText = false
                                ds.color =
                                    context.getColor(R.color.qf_color_teams_blue)
                            }
                        }

                        val redPacketDesc =
                            redPacketDesc(context, t)
                        val spannableString = SpannableString(redPacketDesc)
                        val range = hilightRange(t, redPacketDesc)
                        // Colour and click are both applied to the same highlighted range, so only
                        // the red envelope words react to taps. Without a match, the text is added
                        // without any spans.
                        if (range != null) {
                            spannableString.setSpan(
                                ForegroundColorSpan(
                                    context.getColor(R.color.qf_color_teams_blue)
                                ),
                                range.first,
                                range.last,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            spannableString.setSpan(
                                span,
                                range.first,
                                range.last,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                        append(spannableString)
                    }
                    "CloudMeeting" -> {
                        // The remaining types add their builder's plain text without spans. An
                        // empty result leaves the builder empty.
                        val des = cloudMeeting(context, t)
                        append(SpannableString(des))
                    }
                    "StaffAutoReply" -> {
                        val des = autoReply(context, t)
                        append(SpannableString(des))
                    }
                    "GroupRobot" -> {
                        val des = groupRobotControl(context, t)
                        append(SpannableString(des))
                    }

                    "GroupPortrait" -> {
                        val des = modifyGroupPortrait(context, t)
                        append(SpannableString(des))
                    }
                    else -> {}
                }

            }

}
