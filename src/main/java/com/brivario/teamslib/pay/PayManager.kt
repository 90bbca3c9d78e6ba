/*
 * Runs two Alipay flows for an Activity, binding an account and paying for a red packet, each as a
 * chain of server calls and Alipay SDK calls. To bind, it fetches auth info through IPayService,
 * runs AuthTask on a worker thread, hands the result to mHandler, uploads the auth code and
 * reports through onBindResult. To pay, it merges the caller's params into redPacketParams,
 * fetches a sign, runs PayTask on a worker thread, lets mHandler check the SDK status, asks the
 * server for the final status and, on success, sends a RongIM red-packet message. Each flow keeps
 * its caller callback in a field that is cleared once a result is reported, so a new bindAlipay or
 * pay call replaces any callback still pending for that flow.
 */
package com.brivario.teamslib.pay

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.widget.Toast

import cn.rongcloud.common.net.client.ErrorCodeResult
import cn.rongcloud.common.net.client.ResultCallBack
import cn.rongcloud.common.net.client.RetrofitClient
import cn.rongcloud.common.util.ToastUtil
import cn.rongcloud.common.util.log.SLog
import cn.rongcloud.sentry.SentryReportUtil

import com.alipay.sdk.app.AuthTask
import com.alipay.sdk.app.PayTask
import com.brivario.teamslib.R

import io.rong.imkit.RongIM
import io.rong.imkit.message.RedPacketMessage
import io.rong.imkit.model.redpacket.PayErrorCode
import io.rong.imlib.model.Conversation

import java.util.HashMap

/**
 * The activity is used to build the Alipay SDK tasks, to look up the installed package and to read
 * string resources.
 */
class PayManager(private var activity : Activity) {
    val TAG = "PayManager"

    /**
     * The service is created once per PayManager and shared by every request in both flows.
     */
    private val iPayService = RetrofitClient.newInstance().createService(IPayService::class.java)
    //SDK 支付 标记
    private val SDK_PAY_FLAG = 1
    //SDK 授权 标记
    private val SDK_AUTH_FLAG = 2

    /**开始支付的参数*/
    private var redPacketParams: MutableMap<String, Any> = HashMap()
    //绑定支付宝
    private var bindInfo: SKBindInfo ?= null
    //支付宝绑定完成回调
    private var bindResult : ((success : Boolean , payErrorCode : Int, msg : String) -> Unit) ?= null
    //支付宝支付完成回调
    private var payResult : ((success : Boolean , payErrorCode : Int, msg : String) -> Unit) ?= null

    /**
     * 绑定支付宝
     */
    fun bindAlipay(complete : ((success : Boolean , payErrorCode : Int, msg : String) -> Unit)) {
        // The callback is stored before the install check so that even the missing-Alipay case
        // reaches it through onBindResult.
        bindResult = complete
        if (!isAlipayInstalled(activity)) {
            onBindResult(false , PayErrorCode.USER_NOT_INSTALL_ALIPAY.code , "")
            return
        }

        var call = iPayService.requsetAuthInfo()
        call?.enqueue(object : ResultCallBack<SKBindInfo>(){
            override fun onError(errorCodeResult: ErrorCodeResult?) {
                errorCodeResult?.let {
                    var errorCode = it.errorCode
                    SLog.e(TAG , "请求绑定信息失败", it.errorMsg)
                    onBindResult(false , errorCode , it.errorMsg)
                }
            }

            override fun onResponse(result: SKBindInfo?) {
                result?.run {
                    // The auth info is kept because uploadAuthCode later reads its orderNo after
                    // the SDK step finishes.
                    bindInfo = this
                    authV2(this)
                }
            }
        })
    }



    /**上传授权码*/
    private fun uploadAuthCode(authCode : String) {
        // The upload runs only when bindInfo still holds an orderNo; with none, nothing is sent
        // and no result is reported.
        bindInfo?.orderNo?.run {
            val map = HashMap<String, String>()
            map["orderNo"] = this
            map["authCode"] = authCode
            iPayService.uploadAuthCode(IPayService.AUTH_SIGN_UPLOAD , map)?.run {
                enqueue(object : ResultCallBack<Any>(){
                    override fun onError(errorCodeResult: ErrorCodeResult?) {
                        errorCodeResult?.run {
                            errorCode.let {
                                SLog.e(TAG , "上传绑定信息失败", this.errorMsg)
                                onBindResult(false , it , this.errorMsg)
                            }

                        }
                    }

                    override fun onResponse(result: Any?) {
                        // Any response counts as a successful bind, and its body is ignored.
                        onBindResult(true , PayErrorCode.NO_ERROR.code , "")
                    }
                })
            }
        }
    }


    /**
     * Reports the bind result to the caller and then clears the bind state, so later results
     * arrive with no callback until bindAlipay is called again; an ALIPAY_BIND_OTHER code also
     * shows a toast.
     */
    private fun onBindResult(success: Boolean , payErrorCode : Int, msg : String) {
        if (payErrorCode == PayErrorCode.ALIPAY_BIND_OTHER.code) {
            ToastUtil.showToast(R.string.qf_txt_alipay_account_already_bound)
        }
        bindResult?.invoke(success,payErrorCode,msg)
        resetBindContext()
    }

    private fun resetBindContext() {
        bindResult = null
        bindInfo = null
    }

    /**
     * Builds a one-recipient packet of amount 0.01 and pays it. Type is 1 when the conversation
     * type value is 1 and 4 otherwise; for example, value 3 gives type 4.
     */
    fun testPay(targetId :String, conversationType: Conversation.ConversationType, count: Int) {
        val params = mutableMapOf(
            "wishes" to "恭喜发财，大吉大利！",
            "amount" to "0.01",
            "msgCoverImage" to "",
            "packetCoverImage" to "",
            "coverImage" to "",
            "num" to 1,
            "conversationType" to conversationType.value,
            "targetId" to targetId,
            "type" to if (conversationType.value == 1) 1 else 4,
            "receiverId" to "TEST000001"
        )

        pay(params){ success , payErrorCode ,msg ->
            println("支付--== "+ if (success)"成功" else "失败")
        }
    }

    /**
     * 开始支付
     */
    fun pay(params: Map<String, Any>, complete : ((success : Boolean , payErrorCode : Int, msg : String) -> Unit)) {
        // The callback is stored first so the missing-Alipay case below is also reported to it.
        payResult = complete

        if (!isAlipayInstalled(activity)) {
            onPayResult(false , PayErrorCode.USER_NOT_INSTALL_ALIPAY.code , "")
            return
        }
        // The params are copied so they can later be sent as the red-packet message together with
        // the server's redPacketCode.
        redPacketParams.putAll(params)

        // The server receives the caller's params as given; the redPacketCode is added only to the
        // local copy.
        val call = iPayService.requsetPayInfo(IPayService.PAY_SIGN_GET, params)
        call?.enqueue(object : ResultCallBack<SKPayInfo>(){
            override fun onError(errorCodeResult: ErrorCodeResult?) {
                errorCodeResult?.let {
                    var errorCode = it.errorCode
                    SLog.e(TAG , "请求支付信息失败", it.errorMsg)
                    onPayResult(false , errorCode , it.errorMsg)
                }
            }

            override fun onResponse(result: SKPayInfo?) {
                // The redPacketCode is required both for the status check and for the message, so
                // a response without one is reported as PARAMETER_ERROR.
                if (result?.redPacketCode != null) {
                    redPacketParams.put("redPacketCode", result?.redPacketCode!!)
                    SLog.i(TAG,"redPacketCode",result?.redPacketCode!!)
                    payV2(result!!)
                } else {
                    onPayResult(false ,  PayErrorCode.PARAMETER_ERROR.code, "")
                }
            }

        })
    }


    /**
     * 检测支付状态
     * @param [redPacketCode]
     */
    private fun authPayStatus(redPacketCode : String) {
        // The server's answer here decides the outcome, because the SDK's own status only says
        // that payment ended.
        val map = HashMap<String, String>()
        map["redPacketCode"] = redPacketCode
        iPayService.authPayStatus(IPayService.PAY_STATUS, map)
            .enqueue(object : ResultCallBack<String>(){
                override fun onError(errorCodeResult: ErrorCodeResult?) {
                    errorCodeResult?.let {
                        var errorCode = it.errorCode
                        SLog.e(TAG , "支付状态查询失败", it.errorMsg)
                        onPayResult(false , errorCode , it.errorMsg)
                    }
                }

                override fun onResponse(result: String?) {
                    result?.let { SLog.e(TAG , "支付状态", it) }
                    // Only the exact string SUCCESS counts as paid. Any other value, including
                    // null, is reported as ALIPAY_ORDER_CHECK_ERROR and sent to Sentry with the
                    // code and status.
                    if (result == "SUCCESS") {
                        //支付成功
                        onPayResult(true , PayErrorCode.NO_ERROR.code)
                    } else {
                      onPayResult(false , PayErrorCode.ALIPAY_ORDER_CHECK_ERROR.code)
                        SentryReportUtil.getInstance().reportBussinessError(
                            activity.getString(R.string.qf_txt_payment), hashMapOf(
                                Pair("redPacketCode", redPacketCode),
                                Pair("payStatus",result)
                            )
                        )
                    }
                }
            })

    }

    /**
     * The caller is notified first, then the message is sent, then the context is cleared;
     * clearing must come last because sendRedPacketMassage reads redPacketParams.
     */
    private fun onPayResult(success : Boolean , errorCode: Int, msg: String = "") {
        payResult?.invoke(success , errorCode , msg)
        //成功之后 发送消息
        if (success) {
            sendRedPacketMassage(redPacketParams)
        }
        resetPayContext()
    }

    /**
     * 发送红包消息
     */
    fun sendRedPacketMassage(params : Map<String, Any>) {
        val messageContent = RedPacketMessage(params)
        // The message is dropped silently when conversationType is missing or not an Int, as in a
        // map without that key.
        val conversationTypeValue: Int  = params["conversationType"] as? Int ?: return
        val conversationType: Conversation.ConversationType = Conversation.ConversationType.setValue(conversationTypeValue)
        val message = io.rong.imlib.model.Message.obtain(params["targetId"] as String?, conversationType, messageContent)
        // The message's pushDigest is used as the push text.
        RongIM.getInstance().sendMessage(message, messageContent.pushDigest(), null, null)
    }

    private fun resetPayContext() {
        payResult = null
        redPacketParams.clear()
    }

    /**
     * 支付宝支付业务
     *
     * @param orderInfo 支付参数
     */
    private fun payV2(orderInfo: SKPayInfo) {
        // PayTask.payV2 blocks until the payment UI finishes, so it runs on a new thread and its
        // result map returns through mHandler tagged SDK_PAY_FLAG.
        val payRunnable = Runnable {
            val alipay = PayTask(activity)
            val result = alipay.payV2(orderInfo.sign, true)
            SLog.i("msp", "开始支付参数",result.toString())
            val msg = Message()
            msg.what = SDK_PAY_FLAG
            msg.obj = result
            mHandler.sendMessage(msg)
        }
        // 必须异步调用
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    /**
     * This Handler has no looper argument, so it binds to the looper of the thread that creates
     * this PayManager, and SDK results are handled there rather than on the worker threads.
     */
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    @Suppress("UNCHECKED_CAST")
                    val payResult = PayResult(msg.obj as Map<String,String>)
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    val resultStatus = payResult.resultStatus
                    //如果resultStatus 代表支付成功,9000 代表执行成功
                    if (!TextUtils.equals(resultStatus, "9000")) {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        SLog.e(TAG,"支付不成功", "resultStatus")
                        // Any status other than success ends the payment flow here, without asking
                        // the server.
                        onPayResult(false , PayErrorCode.ALIPAY_ORDER_ERROR.code)
                        return
                    }
                    SLog.e(TAG,"支付成功", "")
                    // The code saved in pay is read back from redPacketParams; if it is absent,
                    // the handler returns without reporting a result.
                    authPayStatus(redPacketParams["redPacketCode"] as?String ?:return)
                }
                SDK_AUTH_FLAG -> {
                    @Suppress("UNCHECKED_CAST")
                    val authResult = AuthResult(msg.obj as Map<String,String>, true)
                    // The SDK result map is wrapped in AuthResult to read its status, result code
                    // and auth code.
                    val resultStatus = authResult.getResultStatus()
                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功，具体状态码代表含义可参考授权接口文档
                    if (TextUtils.equals(resultStatus, "9000") &&
                        TextUtils.equals(authResult.getResultCode(), "200")
                    ) {
                        // 授权成功后上传授权码
                        SLog.e(TAG,"授权完成", "")
                        if (authResult.authCode  != null) {
                            uploadAuthCode(authResult.authCode!!)
                        } else {
                            // A success status without an auth code is still reported as
                            // ALIPAY_AUTH_ERROR, because there is nothing to upload.
                            onBindResult(false,PayErrorCode.ALIPAY_AUTH_ERROR.code , "")
                        }
                    } else {
                        // 其他状态值则为授权失败
                        SLog.e(TAG,"授权失败", "")
                        onBindResult(false,PayErrorCode.ALIPAY_AUTH_ERROR.code , "")
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * 支付宝antoken授权业务
     *
     * @param authInfo 授权业务信息
     */
    private fun authV2(authInfo: SKBindInfo) {
        val authRunnable = Runnable {
            // 将授权参数传递给 SDK，并获取返回结果
            val alipay = AuthTask(activity)
            // The request string comes from the server's bind info; authV2 blocks, which is why it
            // runs off the calling thread.
            val result = alipay.authV2(authInfo.requestParam, true)
            val msg = Message()
            msg.what = SDK_AUTH_FLAG
            msg.obj = result
            mHandler.sendMessage(msg)
        }

        // 必须异步调用
        val authThread = Thread(authRunnable)
        authThread.start()
    }

    /**
     * 获取SDK版本号信息
     *
     */
    fun getSdkVersion(): String {
        // A PayTask is built only to read the SDK version.
        val payTask = PayTask(activity)
        return payTask.version
    }

    private fun showToast(ctx : Context,msg : String) {
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Alipay counts as installed when the package manager knows its package name;
     * NameNotFoundException means it is not installed.
     */
    fun isAlipayInstalled(context: Context): Boolean {
        val packageManager = context.packageManager
        return try {
            packageManager.getPackageInfo("com.eg.android.AlipayGphone", PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

}
