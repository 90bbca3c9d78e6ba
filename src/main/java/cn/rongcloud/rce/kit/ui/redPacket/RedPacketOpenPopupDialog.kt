/*
 * Shows a popup for one red packet message and lays out its views from a detail info object
 * fetched from the server. onCreate inflates the layout and calls configViewStatus. That method
 * wires the click handlers, loads the sender's avatar and name asynchronously, and picks one
 * display state from the info flags. Taps on the detail and open views go to listeners that the
 * caller sets after show. startAnimate and stopAnimate run the open button's frame animation while
 * an open request is pending, and onRedPacketOpenedRender swaps in new info and rebuilds the
 * views.
 */
package cn.rongcloud.rce.kit.ui.redPacket

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.rongcloud.common.util.TimeUtil
import cn.rongcloud.radar.RadarUtils
import cn.rongcloud.rce.kit.R
import cn.rongcloud.widget.NoDoubleClickListener
import com.bumptech.glide.Glide
import io.rong.imkit.GlideKitImageEngine
import io.rong.imkit.message.RedPacketMessage
import io.rong.imkit.model.StaffInfo
import io.rong.imkit.model.redpacket.PayErrorCode
import io.rong.imkit.model.redpacket.RedPacketDetailInfo
import io.rong.imkit.rcelib.SimpleResultCallback
import io.rong.imkit.userinfo.cache.UserDataCacheManager
import io.rong.imlib.model.Message
import java.util.Date

/**
 * contentInfo is a var so that onRedPacketOpenedRender can replace it; message supplies the sender
 * id, the packet content and the cover.
 */
class RedPacketOpenPopupDialog(
    context: Context,
    val message: Message,
    var contentInfo: RedPacketDetailInfo
) : Dialog(context, R.style.sk_redpacket_window) {

    /**
     * Both listeners stay null until the caller sets them, so a tap before that only logs the
     * radar event.
     */
    var onDetailClickListener: OnDetailClickListener? = null
    var onOpenRedPacketClickListener: OnOpenRedPacketClickListener? = null

    /**
     * configViewStatus looks up views in the inflated layout, so it has to run after
     * setContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_redpacket_open_popup)
        configViewStatus()
    }

    /**
     * Can run more than once: each call finds the views again, registers the listeners again and
     * sets the visibilities for the chosen state.
     */
    fun configViewStatus() = with(this){
        // These views are cast with as?, so a view that is missing or of another type becomes null
        // and the later ?. calls skip it.
        val ivAvatar = this.findViewById<View>(R.id.iv_avatar) as? ImageView
        val tvTitle = this.findViewById<View>(R.id.tv_title) as? TextView
        val llyMoneyContent = this.findViewById<View>(R.id.lly_money_content) as? LinearLayout
        val tvMoney = this.findViewById<View>(R.id.tv_money) as? TextView
        val tvBlessing = this.findViewById<View>(R.id.tv_blessing) as? TextView
        val ivOpen = this.findViewById<View>(R.id.iv_open)
        val tvDetail = this.findViewById<View>(R.id.tv_detail)
        val ivCover = this.findViewById<ImageView>(R.id.iv_cover)
        tvDetail.setOnClickListener(
            NoDoubleClickListener {
                RadarUtils.getInstance().onEvent("click_redpacket_popup_detail")
                onDetailClickListener?.onDetailClick(this@RedPacketOpenPopupDialog)
            })
        ivOpen.setOnClickListener(
            NoDoubleClickListener {
                RadarUtils.getInstance().onEvent("click_redpacket_popup_open")
                onOpenRedPacketClickListener?.onOpenRedPacketClick(this@RedPacketOpenPopupDialog)
            })

        // The sender's staff info arrives later on the UI thread. Avatar and title are filled only
        // when both the info and the avatar view exist; otherwise the title keeps its layout text.
        UserDataCacheManager.getInstance().getStaffInfo(
            message.senderUserId,
            object : SimpleResultCallback<StaffInfo?>() {
                override fun onSuccessOnUiThread(s: StaffInfo?) {
                    if (s != null && ivAvatar != null) {
                        GlideKitImageEngine.getInstance()
                            .loadCirclePortraitImage(ivAvatar.context, s.portraitUrl, ivAvatar)
                        tvTitle?.setText(
                            String.format(
                                context.getString(R.string.qf_txt_redpacket_send_user),
                                s.name
                            )
                        )
                    }
                }
            })

        // Non-RedPacketMessage content leaves redPacketMessage null and shows no cover, and later
        // makes the final branch show the open button without wishes.
        val content = message.content
        var redPacketMessage: RedPacketMessage? = null
        if (content is RedPacketMessage) {
            redPacketMessage = content
            if (redPacketMessage.packetCoverImage != null) {
                Glide.with(context)
                    .load(redPacketMessage.packetCoverImage)
                    .into(ivCover)
            }
        }
        // Compares the packet's receiverId with the current user's id; when the content is not a
        // RedPacketMessage, the left side is null.
        val isTransfer =
            redPacketMessage?.receiverId == UserDataCacheManager.getInstance().currentUserInfo.userId
        val isSelf =
            message.senderUserId == UserDataCacheManager.getInstance().currentUserInfo.userId //是否是自己发出的红包
        // The flags are tested in order and the first true one wins, so an expired packet shows as
        // expired even if isOpened is also set.
        if (contentInfo.isOutOfDate) {
            //过期
            llyMoneyContent?.visibility = View.GONE
            // Once a packet has expired, only its sender sees the detail view.
            if (isSelf) {
                tvDetail.visibility = View.VISIBLE
            } else {
                tvDetail.visibility = View.GONE
            }
            tvBlessing?.visibility = View.VISIBLE
            ivOpen.visibility = View.GONE
            // The tip string takes one format argument. An expireTime at 15:30 today gives
            // "今天15:30"; other days give the MM-dd form. With a null expireTime the blessing text
            // is left as it was.
            var str = context.getString(R.string.qf_txt_redpacket_tips_out_of_data)
            contentInfo.expireTime?.let {
                if (TimeUtil.isSameDay(Date(it), Date())) {
                    str = String.format(
                        str,
                        "今天" + TimeUtil.formatTimeSimpleToString(it, "HH:mm")
                    )
                    tvBlessing?.text = str
                } else {
                    str = String.format(
                        str,
                        TimeUtil.formatTimeSimpleToString(it, "MM-dd")
                    )
                    tvBlessing?.text = str
                }
            }

        } else if (contentInfo.isOpened) {
            //已领取
            llyMoneyContent?.visibility = View.VISIBLE
            tvDetail.visibility = View.VISIBLE
            tvBlessing?.visibility = View.GONE
            ivOpen.visibility = View.GONE
            // Only the opened state shows an amount, and grabAmount is shown exactly as the server
            // sent it.
            tvMoney?.text = contentInfo.grabAmount
        } else if (contentInfo.isNoMore) {
            //已抢光
            llyMoneyContent?.visibility = View.GONE
            tvDetail.visibility = View.VISIBLE
            tvBlessing?.visibility = View.VISIBLE
            ivOpen.visibility = View.GONE
            tvBlessing?.setText(R.string.qf_txt_redpacket_up)
        } else if (contentInfo.isOutOfTargetUserCount) {
            //领取人数超过指定人数
            llyMoneyContent?.visibility = View.GONE
            // Unlike the used-up state, the two count-limit states hide the detail view.
            tvDetail.visibility = View.GONE
            tvBlessing?.visibility = View.VISIBLE
            ivOpen.visibility = View.GONE
            tvBlessing?.setText(R.string.qf_txt_redpacket_out_of_target_count)
        } else if (contentInfo.isOutOfCount) {
            //群已领完
            llyMoneyContent?.visibility = View.GONE
            tvDetail.visibility = View.GONE
            tvBlessing?.visibility = View.VISIBLE
            ivOpen.visibility = View.GONE
            tvBlessing?.setText(R.string.qf_txt_redpacket_out_of_count)
        } else {
            val type = redPacketMessage?.type
            // True only for type 4 when the current user is not the receiver. A null message or
            // null type gives false and falls through to the openable state.
            if (redPacketMessage?.let { it -> type?.let { it == 4 && !isTransfer } } == true) {
                //专属红包且自己不是指定领取人时，仅发送人可查看详情
                if (isSelf) {
                    tvDetail.visibility = View.VISIBLE
                } else {
                    tvDetail.visibility = View.GONE
                }
                // When the receiver has already claimed, everyone gets the detail view, which
                // overrides the sender-only rule just above.
                if (contentInfo.subCode == PayErrorCode.RED_PACKET_RECEIVER_ALREADY_CLAIMED.code) {
                    tvDetail.visibility = View.VISIBLE
                    // Both lookups fill the blessing with the receiver's name only after it loads;
                    // until then the blessing keeps its previous text.
                    UserDataCacheManager.getInstance().getStaffInfo(
                        redPacketMessage.receiverId,
                        object : SimpleResultCallback<StaffInfo?>() {
                            override fun onSuccessOnUiThread(s: StaffInfo?) {
                                if (s != null) {
                                    tvBlessing?.setText(
                                        String.format(
                                            context.getString(R.string.qf_txt_redpacket_msg_already_exclusive),
                                            s.name
                                        )
                                    )
                                }
                            }
                        })
                } else {
                    UserDataCacheManager.getInstance().getStaffInfo(
                        redPacketMessage.receiverId,
                        object : SimpleResultCallback<StaffInfo?>() {
                            override fun onSuccessOnUiThread(s: StaffInfo?) {
                                if (s != null) {
                                    tvBlessing?.setText(
                                        String.format(
                                            context.getString(R.string.qf_txt_redpacket_msg_exclusive_dialog),
                                            s.name
                                        )
                                    )
                                }
                            }
                        })
                }
                tvBlessing?.visibility = View.VISIBLE
                ivOpen.visibility = View.GONE
            } else {
                // Openable state: only the blessing with the sender's wishes and the open button
                // are shown.
                llyMoneyContent?.visibility = View.GONE
                tvDetail.visibility = View.GONE
                tvBlessing?.visibility = View.VISIBLE
                ivOpen.visibility = View.VISIBLE
                if (redPacketMessage != null) {
                    tvBlessing?.setText(redPacketMessage.wishes)
                }
            }
        }


        // The close view is bound on every configViewStatus call; it logs an event and dismisses
        // the dialog.
        this@RedPacketOpenPopupDialog.findViewById<View>(R.id.iv_close).setOnClickListener(NoDoubleClickListener {
            RadarUtils.getInstance()
                .onEvent("click_redpacket_popup_close")
            dismiss()
        })

    }

    /**
     * Replaces the open button's image with the opening animation resource and starts it if that
     * drawable is an AnimationDrawable. The manager calls this just before it sends the open
     * request.
     */
    public fun startAnimate() = with(this) {

        val imageView = this.findViewById<View>(R.id.iv_open) as? ImageView
        imageView?.setImageResource(R.drawable.opening_animate)
        val animationDrawable: AnimationDrawable? = imageView?.getDrawable() as? AnimationDrawable
        animationDrawable?.start()
    }

    /**
     * Stops whatever animation the open button currently holds and leaves that image in place. The
     * manager calls this when the open request fails.
     */
    public fun stopAnimate() = with(this) {

        val imageView = this.findViewById<View>(R.id.iv_open) as? ImageView
        val animationDrawable: AnimationDrawable? = imageView?.getDrawable() as? AnimationDrawable
        animationDrawable?.stop()
    }

    /**
     * Replaces the info and runs configViewStatus again; the listener fields keep their values, so
     * the rebound click handlers still reach them.
     */
    public fun onRedPacketOpenedRender(redPacketDetailInfo: RedPacketDetailInfo) {
        this.contentInfo = redPacketDetailInfo
        configViewStatus()
    }

}
