/*
 * Hosts web pages in a bridged web view, picking for each page type how to get the first URL and
 * attaching a login ticket before showing it. needVpnTelnetSuccess and noVpnInterceptor map the
 * page type either to a fixed URL passed straight to getTicket or to an asynchronous request whose
 * answer comes back as an event-bus event. Each event handler acts only on replies whose mUuid
 * matches the uuidString made in loadDataPre. For the cloud document types the entry page loads
 * hidden, and tryJumpAfterCloudDocSso, called from both shouldOverrideUrlLoading and
 * onPageStarted, switches to the target page on the first navigation that is neither page. Two
 * script objects, approval and jsBridge, let pages drive the navigation bar, windows, meetings and
 * image saving.
 */
package com.brivario.microapplication.sdk.web

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import cn.rongcloud.common.CommonConstant
import cn.rongcloud.common.manager.ServerAddressManager
import cn.rongcloud.common.util.ToastUtil
import cn.rongcloud.common.util.log.SLog
import cn.rongcloud.web.BaseJsBridgeInterface
import cn.rongcloud.web.BaseWebNaviAction
import cn.rongcloud.web.BaseWebView
import cn.rongcloud.web.WebNaviActionConfig
import cn.rongcloud.web.WebViewHeaderDealUtil
import com.google.gson.Gson
import com.brivario.microapplication.sdk.openapi.calljs.BrowserActiveCallMethod
import com.brivario.microapplication.sdk.openapi.calljs.SubscribeMethod
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import io.rong.imkit.RceErrorCode
import io.rong.imkit.model.RouterEvent
import io.rong.imkit.rcelib.Callback
import io.rong.imkit.rcelib.GetWayTask
import io.rong.imkit.rcelib.VpnTask
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Collections
import java.util.UUID
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RceBridgeWebFragment : BaseBridgeWebFragment() {

    private var mObject: Any? = null
    /**
     * Set from the approval reply: TAG_BOTH when more than one entry came back, the first entry's
     * code when exactly one did, and TAG_LISTED when the list is empty.
     */
    private var isListedTag: String? = null

    /** 云文档入口页地址（已附加语言参数）。 */
    private var cloudDocRedirectUrl: String? = null

    /** SSO 已经跳到二级页，避免重复 getTicket 或重复 setVisibility/show。 */
    private var cloudDocSsoDecided = false

    /**
     * Window soft input mode captured in onResume and put back in onPause, so the host's own
     * setting returns when this page is left.
     */
    private var savedSoftInputMode = 0
    /**
     * Fresh per loadDataPre; passed with each request and compared with the reply's mUuid, so
     * answers meant for another instance or an earlier load are ignored.
     */
    private var uuidString: String? = null
    private var subscribeMethod: SubscribeMethod? = null



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must stay paired with the unregister in onDestroy; without it the MAIN-thread handlers
        // below never fire and every request leaves loading shown.
        EventBus.getDefault().register(this)
    }

    /**
     * Interfaces are added before the page loads so its scripts see them under the global names
     * "approval" and "jsBridge"; making a new uuid here discards any reply still pending from a
     * previous load.
     */
    override fun loadDataPre(webView: BaseWebView) {
        super.loadDataPre(webView)
        webView.addJavascriptInterface(ApprovalJsBridgeInterface(requireActivity()), "approval")
        webView.addJavascriptInterface(JsBridgeInterface(requireActivity()), "jsBridge")
        uuidString = UUID.randomUUID().toString()
        Log.d(TAG, "createApp: uuidString:" + uuidString)
    }

    /**
     * Tells the page it was navigated back to, but only when the view is a JSBridgeWebView that
     * can run the call.
     */
    override fun backToPreCallback(webView: BaseWebView?) {
        super.backToPreCallback(webView)
        if (webView is JSBridgeWebView) {
            BrowserActiveCallMethod(webView).pageGoback(null)
        }
    }

    /**
     * The local webUrl shadows the property; only the weekly and user_home_page branches change
     * it, and every branch that does not return ends at getTicket with it.
     */
    override fun needVpnTelnetSuccess(webPageType: String?) {
        var webUrl = webUrl
        if (TextUtils.equals(webPageType, "cloud_doc")) {
            requestCloudDocEnterUrl()
            return
        } else if (TextUtils.equals(webPageType, "rules")) {
            requestCloudDocEnterUrl()
            return
        } else if (TextUtils.equals(webPageType, "meeting_doc")) {
            requestCloudDocEnterUrl()
            return
        } else if (TextUtils.equals(webPageType, "weekly")) {
            if (TextUtils.isEmpty(webUrl)) {
                val webPageId = webPageId
                if (TextUtils.isEmpty(webPageId)) {
                    // No URL and no page id opens the weekly list; with id "42" the detail URL
                    // ends in "weeklyDetail?id=42".
                    webUrl = WEEKLY_URL
                } else {
                    webUrl = String.format(WEEKLY_DETAIL_URL, webPageId)
                }
            }
        } else if (TextUtils.equals(webPageType, "user_home_page")) {
            // Overrides any given webUrl, unlike the weekly branch.
            webUrl = String.format(USER_HOME_PAGE_URL, mdmCode)
        } else if (TextUtils.equals(webPageType, "approval_center_todo")) {
            Log.d(TAG, "needVpnTelnetSuccess:  工作台-先获取审批中心上市or非上市urluuidString：$uuidString")
            requestApprovalCenterUrl()
            return
        } else if (TextUtils.equals(webPageType, "approval_center_apply")) {
            requestApprovalCenterUrl()
            return
        }
        getTicket(webUrl)
    }

    /**
     * Returns true when the page type was handled here without a VPN; false leaves the page to the
     * caller's default handling.
     */
    override fun noVpnInterceptor(webPageType: String?): Boolean {
        if (TextUtils.equals(webPageType, "meeting_details")) {
            val format = String.format(MEETING_DETAILS_URL, meetingId)
            getTicket(format)
            return true
        } else if (TextUtils.equals(webPageType, "meeting_subscribe")) {
            getTicket(MEETING_SUBSCRIBE_URL)
            return true
        } else if (TextUtils.equals(webPageType, "moxueyuan")) {
            requestMoxueyuanH5Sso()
            return true
        } else if (TextUtils.equals(webPageType, "cycle")) {
            // Unlike the other branches, cycle keeps the caller's webUrl as is.
            getTicket(webUrl)
            return true
        } else if (TextUtils.equals(webPageType, "invoice")) {
            getTicket(WORKSPACE_INVOICE_URL)
            return true
        } else if (TextUtils.equals(webPageType, "public_service")) {
            getTicket(WORKSPACE_PUBLIC_SERVICE_URL)
            return true
        } else if (TextUtils.equals(webPageType, "service_hotline")) {
            getTicket(WORKSPACE_SERVICE_HOTLINE_URL)
            return true
        } else {
            return false
        }
    }

    /**
     * Clears the previous redirect and decision first so a stale entry URL cannot satisfy the jump
     * check; the answer arrives as GetCloudDocUrlEvent.
     */
    private fun requestCloudDocEnterUrl() {
        showLoading()
        cloudDocRedirectUrl = null
        cloudDocSsoDecided = false
        VpnTask.getInstance().getCloudDocUrl(uuidString)
    }

    private fun isCloudDocSsoFlow(): Boolean {
        return TextUtils.equals(webPageType, "cloud_doc") ||
                TextUtils.equals(webPageType, "rules") ||
                TextUtils.equals(webPageType, "meeting_doc")
    }

    /**
     * rules always goes to the fixed rules address and ignores webUrl; cloud_doc and meeting_doc
     * use webUrl; any other type yields null, which stops tryJumpAfterCloudDocSso.
     */
    private fun resolveCloudDocTargetUrl(): String? {
        return when {
            TextUtils.equals(webPageType, "rules") -> WORKSPACE_RULES_URL
            TextUtils.equals(webPageType, "cloud_doc") ||
                    TextUtils.equals(webPageType, "meeting_doc") -> webUrl
            else -> null
        }
    }

    private fun currentWebView(): BaseWebView? {
        return if (webViewStack.isEmpty()) null else webViewStack.peek()
    }

    /**
     * 将语言标识附加到云文档 URL（替换已有的 lang 参数）。
     */
    private fun withCloudDocLang(url: String?): String? {
        // Empty or null input comes back unchanged. Both the target and the redirect pass through
        // here, so the equality checks in tryJumpAfterCloudDocSso compare URLs built the same way.
        if (TextUtils.isEmpty(url)) return url

        val lang = WebViewHeaderDealUtil.getLanguageTag()
        return try {
            val uri = Uri.parse(url)
            val builder = uri.buildUpon().clearQuery()
            // Other parameters keep their first-seen order and repeated values; a query
            // "a=1&LANG=en&b=2" becomes "a=1&b=2&lang=" followed by the current language tag.
            for (name in uri.queryParameterNames) {
                if (name.equals("lang", ignoreCase = true)) continue
                for (value in uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value)
                }
            }
            builder.appendQueryParameter("lang", lang).build().toString()
        } catch (e: Exception) {
            android.util.Log.w(TAG, "withCloudDocLang failed: $url", e)
            url
        }
    }

    /**
     * 判断当前一级页 URL 是否已经到达 SSO 后的二级页。
     */
    private fun tryJumpAfterCloudDocSso(url: String?): Boolean {
        // Returns true only on the call that starts the jump; callers use that to stop the page
        // that was loading.
        if (!isCloudDocSsoFlow()) return false

        val target = withCloudDocLang(resolveCloudDocTargetUrl())
        if (TextUtils.isEmpty(target)) return false

        // After the decision, later navigations just reveal the view and proceed normally, so the
        // jump happens at most once per entry request.
        if (cloudDocSsoDecided) {
            currentWebView()?.visibility = View.VISIBLE
            return false
        }

        // Landing on the target itself or on the entry page is not the post-SSO page, so nothing
        // is decided yet.
        if (TextUtils.equals(url, target) || TextUtils.equals(url, cloudDocRedirectUrl)) {
            return false
        }

        // Set before getTicket so the target's own load, seen again by these callbacks, does not
        // start a second jump.
        cloudDocSsoDecided = true
        currentWebView()?.visibility = View.VISIBLE
        SLog.d("Teams-Log", TAG, "cloudDoc SSO decided, from=$url target=$target", true)
        getTicket(target)
        return true
    }

    /**
     * 获取审批中心不同类型的URL
     */
    private fun requestApprovalCenterUrl() {
        showLoading()
        // The result comes back as GetApprovalUrlEvent and is matched by uuidString.
        VpnTask.getInstance().getApprovalUrl(uuidString)
    }

    private fun requestMoxueyuanH5Sso() {
        showLoading()
        // The result comes back as GetMoxueyuanUrlEvent.
        GetWayTask.getInstance().getMoxueyuanH5Sso(uuidString)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RouterEvent.GetMoxueyuanUrlEvent) {
        cancelLoading()
        if (event.isSuccess) {
            val preUrl = event.url
            val mUuid = event.mUuid
            if (uuidString == mUuid) {
                getTicket(preUrl)
            }
        } else if (event.rceErrorCode != null) { // 失败
            Log.d(TAG, "1234onEventMainThread:加载魔学院页面失败 ：" + event.rceErrorCode.value)
            ToastUtil.showToast(event.rceErrorCode.value)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RouterEvent.GetCloudDocUrlEvent) {
        cancelLoading()
        if (event.isSuccess) {
            val redirectUrl = event.cloudDocUrlInfo.redirectUrl
            Log.d(TAG, "shouldOverrideUrlLoading onEventMainThread: 云文档入口页面Url：$redirectUrl")
            val mUuid = event.mUuid
            if (uuidString != mUuid) return

            Log.d(TAG, "shouldOverrideUrlLoading onEventMainThread: 云文档入口页面Url11：$redirectUrl")
            cloudDocRedirectUrl = withCloudDocLang(redirectUrl)
            cloudDocSsoDecided = false

            // Hide current web content while waiting for the redirected second-level page.
            if (!TextUtils.isEmpty(resolveCloudDocTargetUrl())) {
                currentWebView()?.visibility = View.INVISIBLE
            } else {
                currentWebView()?.visibility = View.VISIBLE
            }

            getTicket(cloudDocRedirectUrl)
        } else { //Failed
             Log.d(TAG, "1234onEventMainThread: 云文档入口页面Url失败："+ event.rceErrorCode.message)
            currentWebView()?.visibility = View.VISIBLE
            ToastUtil.showToast(event.rceErrorCode.message)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RouterEvent.GetApprovalUrlEvent) {
        cancelLoading()
        if (event.isSuccess) {
            val prePageType = webPageType
            val approvalUrlInfos = event.approvalUrlInfos
            isListedTag = TAG_LISTED
            val mUuid = event.mUuid
            // Two or more entries give "2", one entry with code "0" gives "0", and an empty list
            // gives "1".
            isListedTag = if (approvalUrlInfos.size > 1) {
                TAG_BOTH
            } else if (approvalUrlInfos.isNotEmpty()) {
                approvalUrlInfos[0].code
            } else {
                TAG_LISTED
            }
            loadApprovalCenterUrl(prePageType, isListedTag, mUuid!!)
        } else { //加载审批中心上市or非上市url失败
             Log.d(TAG, "1234onEventMainThread: 审批中心上市or非上市url失败："+ event.rceErrorCode.message)
            ToastUtil.showToast(event.rceErrorCode.message)
        }
    }

    //根据code加载审批中心上市or非上市url
    private fun loadApprovalCenterUrl(prePageType: String?, code: String?, uuid: String) {
        var status = code ?: ""
        if (TextUtils.equals(code, TAG_BOTH)) {
            status = "1"
        }
        var preUrl = webUrl
        if (TextUtils.equals(prePageType, "approval_center_todo")) {
            if (TextUtils.isEmpty(preUrl)) {
                if (!TextUtils.isEmpty(status)) {
                    preUrl = String.format(APPROVAL_URL_TODO, status)
                }
            }
            //控制显示菜单
            if (webViewRelatedListener != null) {
                webViewRelatedListener.showActionMenu("0")
            }
        } else if (TextUtils.equals(prePageType, "approval_center_apply")) {
            if (TextUtils.isEmpty(preUrl)) {
                preUrl = String.format(APPROVAL_URL_APPLY, code)
            }
            //控制显示菜单
            if (webViewRelatedListener != null) {
                webViewRelatedListener.showActionMenu("1")
            }
        }
        // Only the instance that made the request loads the page.
        if (uuidString == uuid) {
            getTicket(preUrl)
        }
    }


    /**
     * The ticket is fetched here only when the host activity's class name ends in
     * ".RceWebBridgeActivity" and the URL asks for auto_auth; every other case goes to the base
     * getTicket.
     */
    override fun getTicket(preUrl: String?) {
        if (isGeneralWebBridgeHost() && shouldAutoAuth(preUrl)) {
            // A URL that already carries app_secret is shown as is, with no ticket request.
            if (!TextUtils.isEmpty(preUrl) && preUrl!!.contains("app_secret")) {
                showWebView(0, preUrl)
                return
            }
            GetWayTask.getInstance().loginGetWayTicket(preUrl, object : Callback<String> {
                override fun onSuccess(temEncrypt: String?) {
                    if (temEncrypt.isNullOrEmpty()) {
                        SLog.e("Teams-Log", TAG, "auto_auth: temEncrypt ticket empty", true)
                        // An empty ticket or an empty joined URL calls showWebView with 2 and no
                        // URL, the same as a failed request.
                        showWebView(2, null)
                        return
                    }
                    val url = GetWayTask.getInstance().concatTiketUrl(preUrl, temEncrypt)
                    if (url.isNullOrEmpty()) {
                        showWebView(2, null)
                        return
                    }
                    showWebView(0, url)
                }

                override fun onFail(errorCode: RceErrorCode?) {
                    SLog.e("Teams-Log", TAG, "auto_auth: temEncrypt fail ${errorCode?.getMessage() ?: ""}", true)
                    showWebView(2, null)
                    // The toast is posted to uiHandler, and only a non-empty message is shown.
                    uiHandler.post {
                        val msg = errorCode?.getMessage()
                        if (!msg.isNullOrEmpty()) ToastUtil.showToast(msg)
                    }
                }
            })
            return
        }
        super.getTicket(preUrl)
    }

    private fun isGeneralWebBridgeHost(): Boolean {
        // With no attached activity the check fails and the base ticket path is used.
        val hostName = activity?.javaClass?.name ?: return false
        return hostName.endsWith(".RceWebBridgeActivity")
    }

    /**
     * Matches the value of auto_auth case-insensitively against 1, true, yes and y:
     * "?auto_auth=TRUE" is true, while "?auto_auth=0", an absent parameter or a parse error are
     * false.
     */
    private fun shouldAutoAuth(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        return try {
            val value = Uri.parse(url).getQueryParameter("auto_auth") ?: return false
            value.equals("1", ignoreCase = true) ||
                    value.equals("true", ignoreCase = true) ||
                    value.equals("yes", ignoreCase = true) ||
                    value.equals("y", ignoreCase = true)
        } catch (e: Exception) {
            false
        }
    }
    protected fun saveImageDataToAlbum(activity: Activity, pic: String?) {
        // Empty image data or no listener means nothing is saved.
        if (!pic.isNullOrEmpty() && webViewRelatedListener != null) {
            webViewRelatedListener.saveImageDataToAlbum(activity, pic)
        }
    }


    override fun dealShouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        Log.d(TAG, "shouldOverrideUrlLoading: webPageType:$webPageType")
        Log.d(TAG, "shouldOverrideUrlLoading: target:${resolveCloudDocTargetUrl()}")
        Log.d(TAG, "shouldOverrideUrlLoading: redirect:$cloudDocRedirectUrl")
        Log.d(TAG, "shouldOverrideUrlLoading: url:$url")
        // Returns true only when the cloud document jump was just started.
        return tryJumpAfterCloudDocSso(url)
    }


    override fun createWebViewClient(): WebViewClient? {
        return object : BaseWebViewClient() {
            /**
             * The token is injected before the base handling; when the jump starts, the page being
             * loaded is stopped because getTicket has already started loading the target.
             */
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                view?.let { injectToken(it) }
                super.onPageStarted(view, url, favicon)
                if (view == null || url.isNullOrEmpty()) return
                // 已决定跳转到云文档目标地址时，停止当前页面的加载
                if (tryJumpAfterCloudDocSso(url)) {
                    view.stopLoading()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "T5T onResume:11 ")
        // Saves the current mode before overwriting it, so onPause restores the host's value
        // rather than this one.
        activity?.window?.let { window ->
            savedSoftInputMode = window.attributes.softInputMode
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
            )
        }
    }

    override fun onPause() {
        super.onPause()
        activity?.window?.setSoftInputMode(savedSoftInputMode)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Exposed as "approval". Its showNaviActions and showNaviActionsConfig do nothing, so approval
     * pages cannot change the navigation bar through this object.
     */
    inner class ApprovalJsBridgeInterface(activity: Activity) :
        BaseJsBridgeInterface(activity) {

        @JavascriptInterface
        override fun openVpnTips() {
            // Without the trusted VPN enabled the page only gets the tips; otherwise a connection
            // is started.
            if (!isOpenTrustVpn) {
                openAppVpnTips()
            } else {
                startConnectTrustVpn()
            }
        }

        @JavascriptInterface
        override fun openNewWindow(url: String?, title: String?) = openNewWebWindow(url, title)

        @JavascriptInterface
        override fun closeWindow(callBackName: String?) = super.closeWindow(callBackName)

        @JavascriptInterface
        override fun closeWindow() = super.closeWindow()

        /**
         * 显示NaviAction一级展示时的取值
         */
        @JavascriptInterface
        fun showMenu(visible: String?) {
            //控制显示菜单
            if (webViewRelatedListener != null) {
                webViewRelatedListener.showActionMenu(visible)
            }
        }

        @JavascriptInterface
        fun updateMessageCount(count: String?) {
            // A non-numeric or null count is sent as 0, and a negative number such as "-3" is not
            // sent.
            val updateCount = count?.toIntOrNull() ?: 0
            if (updateCount >= 0) {
                EventBus.getDefault().post(RouterEvent.UpdateTodoMessageEvent(updateCount))
            }
        }

        @JavascriptInterface
        override fun showNaviActions(str: String?) = Unit

        override fun showNaviActionsConfig(config: String?) = Unit
    }

    /**
     * Exposed as "jsBridge"; unlike the approval object, openVpnTips here always shows the tips.
     */
    inner class JsBridgeInterface(mActivity: Activity) : BaseJsBridgeInterface(mActivity) {
        @JavascriptInterface
        override fun openVpnTips() {
            openAppVpnTips()
        }

        /**
         * 更新导航栏NaviAction
         * @param str 每个字符为一个NaviAction的actionId
         */
        @JavascriptInterface
        override fun showNaviActions(str: String?) {
            val webNaviActionList = ArrayList<BaseWebNaviAction>()
            // Work is posted to uiHandler so button changes happen on the UI thread rather than
            // the bridge thread. An empty or null string only clears the right-hand buttons.
            uiHandler.post {
                val charArray = str?.toCharArray()
                webNaviActionList.clear()
                if (webViewRelatedListener != null) {
                    webViewRelatedListener.removeRightActionButtonViews()
                }
                if (charArray == null || charArray.isEmpty()) {
                    if (webViewRelatedListener != null) {
                        webViewRelatedListener.removeRightActionButtonViews()
                    }
                    webNaviActionList.clear()
                    return@post
                }
                // Each character is matched against the actionId of six actions; unknown
                // characters are skipped and order is kept, so "ab" adds the matching actions in
                // that order.
                for (index in charArray.indices) {
                    val actionId = charArray[index]
                    if (actionId == BaseWebNaviAction.TEXT_IMPORT.actionId) {
                        webNaviActionList.add(BaseWebNaviAction.TEXT_IMPORT)
                    } else if (actionId == BaseWebNaviAction.ICON_SEARCH.actionId) {
                        webNaviActionList.add(BaseWebNaviAction.ICON_SEARCH)
                    } else if (actionId == BaseWebNaviAction.ICON_CALENDAR.actionId) {
                        webNaviActionList.add(BaseWebNaviAction.ICON_CALENDAR)
                    } else if (actionId == BaseWebNaviAction.TEXT_WRITE.actionId) {
                        webNaviActionList.add(BaseWebNaviAction.TEXT_WRITE)
                    } else if (actionId == BaseWebNaviAction.T5T_WRITE.actionId) {
                        webNaviActionList.add(BaseWebNaviAction.T5T_WRITE)
                    } else if (actionId == BaseWebNaviAction.IMPORT_T5T.actionId) {
                        webNaviActionList.add(BaseWebNaviAction.IMPORT_T5T)
                    }
                }
                if (webViewRelatedListener != null) {
                    webViewRelatedListener.addButtonsDynamicallyWithNaviActions(
                        webNaviActionList
                    )
                }
            }
        }


        // 新的支持对左侧展示按钮和右侧展示按钮的区分设置
        @JavascriptInterface
        public override fun showNaviActionsConfig(config: String?) {
            if (config.isNullOrEmpty()) return
            try {
                // The config arrives URL-encoded; after decoding it must start with "{" and end
                // with "}" before Gson parses it, and any decoding or parsing error is caught and
                // printed.
                val content = URLDecoder.decode(config, "utf8")
                if (TextUtils.isEmpty(content)) {
                    SLog.e("Teams-Log", TAG, "showNaviActionsConfig====参数为空")
                    return
                }
                // 判断json的合法性
                if (!content.startsWith("{") || !content.endsWith("}")) {
                    SLog.e("Teams-Log", TAG, "showNaviActionsConfig====不是json格式")
                    return
                }
                val config: WebNaviActionConfig = Gson().fromJson<WebNaviActionConfig>(
                    content,
                    WebNaviActionConfig::class.java
                )
                // 左侧按钮
                val left_action: List<WebNaviActionConfig.ActionConfig>? = config.getLeftAction()
                // 右侧按钮
                val right_action: MutableList<WebNaviActionConfig.ActionConfig>? = config.getRightAction()
                // The right-hand list is reversed before handing it over, so [A, B, C] is passed
                // as [C, B, A].
                right_action?.let { Collections.reverse(it) }

                // Both sides are cleared before the new buttons are added, so each call replaces
                // the whole bar.
                uiHandler.post {
                    if (webViewRelatedListener != null) {
                        webViewRelatedListener.removeRightActionButtonViews()
                    }
                    if (webViewRelatedListener != null) {
                        webViewRelatedListener.removeLeftActionButtonViews()
                    }
                    // 动态添加按钮
                    if (webViewRelatedListener != null) {
                        webViewRelatedListener.addButtonsDynamicallyWithNaviActionsConfig(
                            left_action.orEmpty(),
                            right_action.orEmpty()
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * 加入会议
         * @param meetingId 会议id
         */
        @JavascriptInterface
        fun onJoinMeeting(meetingId: String?) {
            // An empty meeting id is ignored.
            if (!TextUtils.isEmpty(meetingId) && webViewRelatedListener != null) {
                webViewRelatedListener.onJoinMeeting(meetingId)
            }
        }

        /**
         * 打开会议纪要
         * @param summaryUrl 会议纪要URL
         */
        @JavascriptInterface
        fun onMeetingSummary(summaryUrl: String?) {
            // Switches this fragment to a meeting_doc page that needs a VPN, with summaryUrl as
            // the SSO target, and resets the SSO state before a new web view is pushed and loaded.
            uiHandler.post {
                webPageType = "meeting_doc"
                isNeedVpn = true
                webUrl = summaryUrl
                cloudDocRedirectUrl = null
                cloudDocSsoDecided = false
                addNewWebView()
                loadWebUrl()
            }
        }

        @JavascriptInterface
        override fun openNewWindow(url: String?, title: String?) = openNewWebWindow(url, title)

        @JavascriptInterface
        override fun closeWindow(callBackName: String?) = super.closeWindow(callBackName)

        @JavascriptInterface
        override fun closeWindow() = super.closeWindow()

        @JavascriptInterface
        fun saveWebDataToAlbum(imageUrl: String?) {
            saveImageDataToAlbum(requireActivity(), imageUrl)
        }
    }

    /**
     * The URL values are computed once from the server address when the companion is first used,
     * so later address changes are not seen; replace("/api", "") removes every "/api", so a server
     * "x/api" gives "x/explore/weekly".
     */
    companion object {
        const val TAG = "RceBridgeWebFragment"
        const val TAG_LISTED = "1"// 1：上市
        const val TAG_NON_LISTED = "0"// 0：非上市
        const val TAG_BOTH = "2" // 2：上市和非上市都有
        //周报
        val WEEKLY_URL =
            ServerAddressManager.getInstance().serverAddress.skServer.replace("/api", "") + "/explore/weekly"
        val WEEKLY_DETAIL_URL =
            ServerAddressManager.getInstance().serverAddress.skServer.replace("/api", "") + "/explore/weekly/weeklyDetail?id=%s"

        //个人主页
        val USER_HOME_PAGE_URL =
            ServerAddressManager.getInstance().serverAddress.intranetServer + "/staff/info?mdmCode=%1\$s"

        //发票
        val WORKSPACE_INVOICE_URL =
            ServerAddressManager.getInstance().serverAddress.baseServer.replace("/api", "") + "/explore/invoice"

        //公共服务
        val WORKSPACE_PUBLIC_SERVICE_URL =
            ServerAddressManager.getInstance().serverAddress.baseServer.replace("/api", "") + "/explore/publicService"

        //服务热线
        val WORKSPACE_SERVICE_HOTLINE_URL =
            ServerAddressManager.getInstance().serverAddress.baseServer.replace("/api", "") + "/explore/serviceHotline"

        //会议详情
        val MEETING_DETAILS_URL =
            ServerAddressManager.getInstance().serverAddress.baseServer.replace("/api","") + "/explore/mobileMeeting/meetingDetail?id=%1\$s"

        val MEETING_SUBSCRIBE_URL =
            ServerAddressManager.getInstance().serverAddress.baseServer.replace("/api","") + "/explore/mobileMeeting/subscribeMeeting"

        //审批中心
        val APPROVAL_URL_TODO =
            ServerAddressManager.getInstance().serverAddress.approvalServer + "/hub?status=toDealt&code=%1\$s"
        val APPROVAL_URL_APPLY =
            ServerAddressManager.getInstance().serverAddress.approvalServer + "/initiate?code=%1\$s"

        //规章制度
        val WORKSPACE_RULES_URL: String =
            ServerAddressManager.getInstance().serverAddress.rulesServer
        /**
         * 新建Web页面
         * @param webUrl 页面Url地址
         * @param webPageType 页面类型
         * @param needVpn 是否需要VPN
         * @param webPageName 页面名称
         * @param meetingId 会议Id
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(
            webUrl: String? = null,
            webPageType: String? = null,
            needVpn: Boolean = false,
            webPageName: String? = null,
            title: String? = null,
            pageId: String? = null,
            mdmCode: String? = null,
            meetingId: String? = null
        ): RceBridgeWebFragment {
            // Arguments are stored under fixed keys; pageId goes under "web_page_id", which weekly
            // pages read as their id.
            val fragment = RceBridgeWebFragment()
            val bundle = Bundle().apply {
                putString("web_url", webUrl)
                putString("web_page_type", webPageType)
                putBoolean("need_vpn", needVpn)
                putString("web_page_name", webPageName)
                putString("web_page_id", pageId)
                putString(CommonConstant.ConversationConst.TITLE, title)
                putString(CommonConstant.ContactConst.USER_MDMCODE, mdmCode)
                putString("meetingId", meetingId)
            }
            fragment.arguments = bundle
            return fragment
        }
    }


}
