/*
 * Drives the red packet flow for a chat. prepareRedPacket fetches a packet's detail info.
 * handleRedPacketInfo then uses the message direction, packet type and error code to decide
 * whether to show the popup, jump to the detail page or report an error. onOpenRedPacket sends the
 * open request from the dialog. Only one packet is handled at a time, through shared singleton
 * state: the current message, its detail info, the shown dialog and two handlers set by the
 * caller. onClickDetail and a successful open clear that state through resetAll. The rest of the
 * object builds wallet, payment and detail page URLs on the server host and routes to a web view.
 */
package cn.rongcloud.rce.kit.ui.redPacket

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.widget.Toast
import cn.rongcloud.common.manager.ServerAddressManager
import cn.rongcloud.common.net.client.ErrorCodeResult
import cn.rongcloud.common.net.client.ResultCallBack
import cn.rongcloud.common.net.client.RetrofitClient
import cn.rongcloud.common.util.DialogUtils
import cn.rongcloud.common.util.ToastUtil
import cn.rongcloud.common.util.log.SLog
import cn.rongcloud.rce.kit.R
import cn.rongcloud.sentry.SentryReportUtil
import cn.rongcloud.widget.LoadingDialog
import cn.rongcloud.widget.PromptDialog
import com.brivario.teamslib.pay.PayManager
import io.rong.imkit.message.RedPacketMessage
import io.rong.imkit.model.redpacket.PayErrorCode
import io.rong.imkit.model.redpacket.PayErrorCode.NO_ERROR
import io.rong.imkit.model.redpacket.PayErrorCode.RED_PACKET_ALREADY_CLAIMED
import io.rong.imkit.model.redpacket.PayErrorCode.RED_PACKET_EXPIRED
import io.rong.imkit.model.redpacket.PayErrorCode.RED_PACKET_RECEIVER_ALREADY_CLAIMED
import io.rong.imkit.model.redpacket.PayErrorCode.RED_PACKET_USED_UP
import io.rong.imkit.model.redpacket.PayErrorCode.USER_NOT_RED_PACKET_RECEIVER
import io.rong.imkit.model.redpacket.RedPacketDetailInfo
import io.rong.imkit.utils.RouteUtils
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.imlib.model.MessageContent

object RedPacketPopupManager {
    val TAG = RedPacketPopupManager::class.java.simpleName
    /**
     * resetAll clears both handlers, so callers have to register them again for each packet flow.
     */
    var onClickDetailHandle: (() -> Unit)? = null
    var onRefreshMessageHandle: (() -> Unit)? = null
    /**
     * Created when the object is first used, and shared by every request the manager sends.
     */
    private val iRedPacketService = RetrofitClient.newInstance().createService(
        IRedPacketService::class.java
    )
    private var message: Message? = null
    /**
     * Set by a successful detail fetch. It is read when the dialog is built and when the open
     * request needs its token.
     */
    internal var redPacketDetailInfo: RedPacketDetailInfo? = null
    internal var dialog: RedPacketOpenPopupDialog? = null
    private const val lk_meta =
        "%7B%22loadingType%22%3A%22top%22%2C%22navTitle%22%3A%22%22%2C%22full%22%3A1%7D"

    /**
     * Stops a second detail fetch while one is in flight. It is set before the request and cleared
     * in both callbacks.
     */
    var isLoading = false

    fun onClickToDetail(handler: () -> Unit) {
        onClickDetailHandle = handler
    }

    fun onRefreshMessage(handler: () -> Unit) {
        onRefreshMessageHandle = handler
    }

    /**
     * Tells the user that a payment account has to be bound, with different text when the payment
     * app is not installed. Confirming starts the binding, and a toast appears only on success. If
     * no Activity sits behind the context, nothing happens.
     */
    private fun noticeBindAliPay(context: Context) {
        val activity = context.getActivity() ?: return
        val payManager = PayManager(activity)
        var errorMsg = context.getString(R.string.qf_txt_pay_alipay_not_bind)
        if (!payManager.isAlipayInstalled(context)) {
            errorMsg = context.getString(R.string.qf_txt_pay_alipay_not_install)
        }
        DialogUtils.confirm(context, "", errorMsg, object : PromptDialog.OnPromptButtonClickedListener {
            override fun onPositiveButtonClicked() {
                payManager.bindAlipay { success, code, msg ->
                    if (success) {
                        DialogUtils.toast(context, context.getString(R.string.qf_txt_binding_successful))
                    }
                    SLog.i(TAG, "绑定成功", "拆红包时没绑定支付宝")
                }
            }

            override fun onNegativeButtonClicked() {}
        }).show()
    }

    /**
     * Order matters here. The unbound-account, refund or forward, and count-limit codes are
     * handled first, for every type and direction, before the per-type rules. Each per-type rule
     * combines some of these steps: save the code against the message uid, refresh the message UI,
     * show the popup, or go to the detail page.
     */
    fun handleRedPacketInfo(context: Context, message: Message, errorCode: PayErrorCode) {
        if (errorCode == PayErrorCode.USER_NOT_BOUND_ALIPAY) {
            noticeBindAliPay(context)
            return
        }
        if (errorCode == PayErrorCode.RED_PACKET_REFUND || errorCode == PayErrorCode.RED_PACKET_FORWARD) {
            ToastUtil.showToast(R.string.qf_txt_claim_failed)
            return
        }
        if (errorCode == PayErrorCode.USER_OUT_OF_RED_PACKET_COUNT
            || errorCode == PayErrorCode.USER_OUT_OF_TARGET_USER_RED_PACKET_COUNT) {
            handleShowRedPacketlDialogByMessage(context, message)
            return
        }

        (message.content as? RedPacketMessage)?.let { redPacketContent ->
            if (message.messageDirection == Message.MessageDirection.SEND) {
                // For packets the user sent, types 1 and 3 always save the code and go straight to
                // detail. Types other than 1 to 4 do nothing.
                when(redPacketContent.type){
                    1,
                    3,
                    -> {
                        RedPacketTask.getInstance().saveRedPacketDetailInfoToDB(message.uId, errorCode.code)
                        onRefreshMessageUI()
                        onClickDetail()
                    }
                    2 -> {
                        // Example: a sent type 2 packet with NO_ERROR only shows the popup and
                        // saves nothing, while RED_PACKET_USED_UP also stores the code and
                        // refreshes.
                        when (errorCode) {
                            NO_ERROR ->{
                               handleShowRedPacketlDialogByMessage(context, message)
                            }
                            RED_PACKET_USED_UP ->{
                                RedPacketTask.getInstance().saveRedPacketDetailInfoToDB(message.uId, errorCode.code)
                                handleShowRedPacketlDialogByMessage(context, message)
                                onRefreshMessageUI()
                            }
                            else -> {
                                RedPacketTask.getInstance().saveRedPacketDetailInfoToDB(message.uId, errorCode.code)
                                onRefreshMessageUI()
                                onClickDetail()
                            }
                        }
                    }
                    4 -> {
                        RedPacketTask.getInstance().saveRedPacketDetailInfoToDB(message.uId, errorCode.code)
                        handleShowRedPacketlDialogByMessage(context, message)
                        onRefreshMessageUI()
                    }
                }
            } else {
                // For received packets, a fetch with NO_ERROR always shows the popup so the user
                // can open it, whatever the type.
                if (errorCode == NO_ERROR) {
                    handleShowRedPacketlDialogByMessage(context, message)
                    return
                }

                // Codes outside the listed cases for types 3 and 4 are only reported, with no UI.
                // Types other than 1 to 4 are ignored.
                when (redPacketContent.type) {
                    1,
                    2,
                    -> {
                        RedPacketTask.getInstance().saveRedPacketDetailInfoToDB(message.uId, errorCode.code)
                        handleShowRedPacketlDialogByMessage(context, message)
                        onRefreshMessageUI()
                    }
                    3 -> {
                        when (errorCode) {
                            RED_PACKET_ALREADY_CLAIMED, RED_PACKET_EXPIRED -> {
                                RedPacketTask.getInstance().saveRedPacketDetailInfoToDB(message.uId, errorCode.code)
                                onRefreshMessageUI()
                                onClickDetail()
                            }
                            RED_PACKET_USED_UP -> {
                                RedPacketTask.getInstance().saveRedPacketDetailInfoToDB(message.uId, errorCode.code)
                                handleShowRedPacketlDialogByMessage(context, message)
                                onRefreshMessageUI()
                            }
                            else -> {
                                reportError(context, errorCode.code.toString())
                            }
                        }
                    }
                    4 -> {
                        when (errorCode) {
                            RED_PACKET_ALREADY_CLAIMED -> {
                                RedPacketTask.getInstance().saveRedPacketDetailInfoToDB(message.uId, errorCode.code)
                                onRefreshMessageUI()
                                onClickDetail()
                            }
                            RED_PACKET_RECEIVER_ALREADY_CLAIMED, RED_PACKET_EXPIRED,
                            USER_NOT_RED_PACKET_RECEIVER -> {
                                RedPacketTask.getInstance().saveRedPacketDetailInfoToDB(message.uId, errorCode.code)
                                handleShowRedPacketlDialogByMessage(context, message)
                                onRefreshMessageUI()
                            }
                            else -> {
                                reportError(context, errorCode.code.toString())
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取 Activity 对象
     */
    fun Context.getActivity(): Activity? {
        // Unwraps ContextWrapper layers until it finds an Activity; any other kind of context ends
        // the walk with null.
        var context: Context? = this
        while (context != null) {
            if (context is Activity) {
                return context
            } else if (context is ContextWrapper) {
                context = context.baseContext
            } else {
                return null
            }
        }

        return null
    }

    /**
     * Ignored while a fetch is running. Sends the packet code under a loading dialog, leaving the
     * code out if it is null. The stored message is replaced before the request, so reportError
     * and openSuccess refer to this message.
     */
    fun prepareRedPacket(context: Context, message: Message) {
        if (isLoading) {
            return
        }
        isLoading = true;
        val loadingDialog = LoadingDialog.create(context)
        loadingDialog.show()
        val params = mutableMapOf<String, String>()
        if ((message.content as? RedPacketMessage)?.redPacketCode != null) {
            params["redPacketCode"] = (message.content as? RedPacketMessage)?.redPacketCode!!
        }
        RedPacketPopupManager.message = message
        iRedPacketService.requsetRedDetailInfo(IRedPacketService.RED_PACKET_INFO_GET, params)?.enqueue(object : ResultCallBack<RedPacketDetailInfo>() {
            override fun onResponse(result: RedPacketDetailInfo?) {
                if (result != null) {
                    // Only a subCode known to PayErrorCode stores the info and continues; an
                    // unknown code only closes the loading dialog.
                    PayErrorCode.fromCode(result.subCode)?.also {
                        redPacketDetailInfo = result
                        handleRedPacketInfo(context, message, it)
                    }
                }
                isLoading = false
                loadingDialog.dismiss()
            }

            override fun onError(errorCodeResult: ErrorCodeResult?) {
                errorCodeResult?.also {
                    SLog.e(TAG, "", it.errorMsg)
                }
                if (errorCodeResult != null) {
                    // A server error with a known PayErrorCode goes through the same handler as a
                    // subCode but does not update redPacketDetailInfo. The dialog is therefore
                    // built only if info is already stored.
                    if (PayErrorCode.fromCode(errorCodeResult.errorCode) == null) {
                        reportError(context, errorCodeResult.errorCode.toString())
                    } else {
                        PayErrorCode.fromCode(errorCodeResult.errorCode)?.also {
                            handleRedPacketInfo(context, message, it)
                        }
                    }
                }
                isLoading = false
                loadingDialog.dismiss()
            }
        })
    }

    /**
     * Sends the code to the business error reporter. When a message is stored, it also sends the
     * packet code (an empty string if null) and the sender id.
     */
    internal fun reportError(context: Context, code: String) {
        val extra = hashMapOf( "errorCode" to code)
        (message?.content as? RedPacketMessage)?.also {
            extra.put("redPacketCode", if (it.redPacketCode == null)  "" else it.redPacketCode!!)
        }
        message?.senderUserId?.also {
            extra.put("senderUserId", it)
        }
        SentryReportUtil.getInstance().reportBussinessError(context.getString(R.string.qf_txt_payment), extra)
    }

    /**
     * Adds the stored detail info's token, if there is one, and starts the dialog's animation
     * before posting the open request.
     */
    internal fun onOpenRedPacket(context: Context, message: Message) {
        val params = mutableMapOf<String, String>()
        val redPacketContent = message.content as? RedPacketMessage
        // A RedPacketMessage without a code shows a toast and sends nothing.
        if (redPacketContent != null && redPacketContent.redPacketCode == null) {
            Toast.makeText(context, "红包无效", Toast.LENGTH_SHORT).show()
            return
        }
        params["redPacketCode"] = redPacketContent!!.redPacketCode!!
        redPacketDetailInfo?.apply {
            token?.also {
                params["token"] = it
            }
        }
        dialog?.startAnimate()
        iRedPacketService.requsetOpenRedPacket(IRedPacketService.RED_PACKET_OPEN, params)?.enqueue(object : ResultCallBack<String>() {
            override fun onResponse(result: String?) {
                // Any non-null result body counts as a successful open.
                if (result != null) {
                    openSuccess(context)
                }
            }

            override fun onError(errorCodeResult: ErrorCodeResult?) {
                dialog?.stopAnimate()
                errorCodeResult?.also {
                    SLog.e(TAG, "", it.errorMsg)
                }
                if (errorCodeResult != null) {
                    if (PayErrorCode.fromCode(errorCodeResult.errorCode) == null) {
                        reportError(context, errorCodeResult.errorCode.toString())
                    } else {
                        PayErrorCode.fromCode(errorCodeResult.errorCode)?.also {
                            // The code is written into the stored info first, so a popup rebuilt
                            // by handleRedPacketInfo checks the new subCode.
                            redPacketDetailInfo?.subCode = it.code
                            handleRedPacketInfo(context, message, it)
                        }
                    }
                }
            }

        })
    }

    /**
     * Records the claim for the stored message. When the packet has a code, it opens the received
     * detail page, with customTheme set if the packet has a coverId, and then clears all state.
     */
    fun openSuccess(context: Context) {
        message?.also { message ->
            RedPacketTask.getInstance().saveRedPacketDetailInfoToDB(message.uId, PayErrorCode.RED_PACKET_ALREADY_CLAIMED.code)
            (message.content as? RedPacketMessage)?.redPacketCode?.also {
                gotoRedPacketDetail(context, it, (message.content as? RedPacketMessage)?.coverId != null, true)
                resetAll()
            }
        }
        onRefreshMessageUI()
    }

    private fun handleShowRedPacketlDialogByMessage(
        context: Context,
        message: Message?,
    ) {
        // Any earlier dialog is cancelled first so that only one popup is tracked. Nothing is
        // shown unless both the message and the detail info are present.
        if (dialog != null) resetDialog()
        message?.let {
            redPacketDetailInfo?.let {  info ->
                RedPacketOpenPopupDialog(context, message, info).also { dialog ->
                    dialog.show()
                    // The listeners are attached after show. A detail tap runs onClickDetail,
                    // which also closes this dialog and resets all state.
                    dialog.onDetailClickListener = (object : OnDetailClickListener {
                        override fun onDetailClick(dialog: RedPacketOpenPopupDialog) {
                            onClickDetail()
                        }
                    })
                    dialog.onOpenRedPacketClickListener = (object : OnOpenRedPacketClickListener {
                        override fun onOpenRedPacketClick(dialog: RedPacketOpenPopupDialog) {
                            onOpenRedPacket(context, message)
                        }
                    })

                }.also {
                    RedPacketPopupManager.dialog = it
                }
            }
        }
    }

    private fun onRefreshMessageUI(){
        onRefreshMessageHandle?.invoke()
    }

    /**
     * Runs the caller's handler, then resetAll closes the dialog and drops the handlers, so detail
     * navigation fires at most once per registration.
     */
    internal fun onClickDetail(){
        onClickDetailHandle?.invoke()
        resetAll()
    }

    /**
     * Worked out again on each access from the base server's host, always over https; the base
     * URL's path and port are dropped.
     */
    private val extranetHost: String
        get() {
            return "https://${Uri.parse(ServerAddressManager.getInstance().serverAddress.baseServer).host}"
        }

    fun gotoWallet(context: Context) {
        val url = "${extranetHost}/miniapps/qifupay/account?lk_meta=${lk_meta}"
        RouteUtils.routeToWebActivity(context, url)
    }

    fun gotoRedPacketPay(context: Context, targetId: String, conversationType: Conversation.ConversationType, count: Int) {
        // Example: a group with count 5 gives
        // …/fund/send?targetId=…&conversationType=<value>&count=5&lk_meta=…; other conversation
        // types leave out count.
        val url = "${extranetHost}/miniapps/qifupay/fund/send?targetId=$targetId&conversationType=${conversationType.value}"
        val urlWithCount = if (conversationType == Conversation.ConversationType.GROUP) url + "&count=$count" else url
        val urlWithMeta = "$urlWithCount&lk_meta=${lk_meta}"
        RouteUtils.routeToWebActivity(context, urlWithMeta)
    }

    /**
     * Example: code abc with customTheme true and isReceived true gives
     * host/miniapps/qifupay/fund/detail/abc?customTheme=true&isReceived=1&lk_meta=….
     */
    private fun getRedPacketDetailLink(context: Context, packetCode: String, customTheme: Boolean, isReceived: Boolean): String {
        // 拼接出红包详情页地址
        var urlWithoutArgs: String = extranetHost + "/miniapps/qifupay/fund/detail/" + packetCode + "?" + "customTheme=" + customTheme.toString().lowercase()
        if (isReceived) {
            urlWithoutArgs += "&isReceived=1"
        }
        return "$urlWithoutArgs&lk_meta=${lk_meta}"
    }

    fun gotoRedPacketDetail(
        context: Context,
        packetCode: String,
        customTheme: Boolean = false,/* 显示封面 */
        isReceived: Boolean = false, /* 是否是抢到的红包 */
    ) {
        val url = getRedPacketDetailLink(context, packetCode, customTheme, isReceived)
        RouteUtils.routeToWebActivity(context, url)
    }

    /**
     * Cancels the dialog only if it is still showing, but always drops the reference.
     */
    private fun resetDialog() {
        dialog?.apply {
            if (isShowing) {
                cancel()
            }
        }
        dialog = null
    }

    /**
     * Clears the handlers, message and detail info along with the dialog; isLoading is left
     * unchanged.
     */
    fun resetAll() {
        resetDialog()
        onClickDetailHandle = null
        onRefreshMessageHandle = null
        message = null
        redPacketDetailInfo = null
    }
}
