/*
 * Renders a work-notice chat message as a card in the conversation list and wires up every
 * interaction on it. bindMessageContentViewHolder sizes the card, decides whether the like/roast
 * row appears and colors the header by status type. processText then fills the image, icon, title,
 * body, customer card, trigger-action tags and bottom buttons, and setViewLayout sets margins from
 * the visibilities those steps leave. The body goes through a Delta parser or a markdown AST
 * renderer, and plain markdown is the fallback; receipt data read from local storage can replace
 * the body and the buttons. The provider also acts as the renderer's formula-cache and toolbar
 * delegate, and keeps the context of the latest bind for dialogs, the clipboard and new
 * conversations.
 */
package cn.rongcloud.rce.kit.provider

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ImageSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.collection.LruCache
import androidx.core.content.ContextCompat

import cn.rongcloud.ScreenUtil
import cn.rongcloud.common.CommonConstant
import cn.rongcloud.common.bean.Extra
import cn.rongcloud.common.manager.CacheManager
import cn.rongcloud.common.net.client.ResultCallBack
import cn.rongcloud.common.util.CommStorageUtils
import cn.rongcloud.common.util.SpanUtils
import cn.rongcloud.common.util.ToastUtil
import cn.rongcloud.common.util.log.SLog
import cn.rongcloud.radar.RadarUtils
import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.dialog.BottomDaFuMenuDialog
import cn.rongcloud.rce.kit.dialog.RoastDialog
import cn.rongcloud.rce.kit.ui.chat.ChatActivity
import cn.rongcloud.rce.kit.ui.task.TaskModuleManager
import cn.rongcloud.rce.kit.ui.widget.VerticalAlignTextSpan
import cn.rongcloud.utils.FilterStringUtils
import cn.rongcloud.utils.GsonUtil
import cn.rongcloud.web.SingleImagePreviewByUrlActivity
import cn.rongcloud.widget.NoDoubleClickListener

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.imparse.core.IMParseCore
import com.imparse.models.ImageNode
import com.imparse.models.RootNode
import com.imparse.renderers.AndroidRenderContext
import com.imparse.renderers.AndroidTheme
import com.imparse.renderers.AndroidViewRenderer
import com.brivario.teamslib.extension.markwon.MarkdownUtil
import com.brivario.teamsui.kit.CustomerAvatarTitleBar
import com.brivario.teamsui.layout.AutoSizeFlowTagLayout
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder
import com.xuexiang.xui.utils.DensityUtils
import com.xuexiang.xui.utils.ResUtils

import io.rong.imkit.GlideKitImageEngine
import io.rong.imkit.IMCenter
import io.rong.imkit.RongIM
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider
import io.rong.imkit.delta.DeltaParser
import io.rong.imkit.feature.forward.ForwardManager
import io.rong.imkit.message.AppReceiptMessage
import io.rong.imkit.message.MarkDownContentMessage
import io.rong.imkit.message.UpdateStatusMessage
import io.rong.imkit.message.WorkNoticeContentMessage
import io.rong.imkit.model.AppNotificationStatus
import io.rong.imkit.model.UiMessage
import io.rong.imkit.model.WorkNoticeMessageActionInfo
import io.rong.imkit.model.WorkNoticeMessageDataSourceConverter
import io.rong.imkit.model.WorkNoticeMessageRelatedArticle
import io.rong.imkit.rcelib.AppNotificationTask
import io.rong.imkit.rcelib.AppReceiptTask
import io.rong.imkit.rcelib.FavoritesTask
import io.rong.imkit.rcelib.IMTask
import io.rong.imkit.userinfo.cache.UserDataCacheManager
import io.rong.imkit.utils.RongUtils
import io.rong.imkit.utils.RouteUtils
import io.rong.imkit.widget.adapter.IViewProviderListener
import io.rong.imlib.MessageTag
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.imlib.model.MessageContent
import io.rong.message.ImageMessage

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * One instance renders every work-notice row, so mContext, imageCache, sizeCache, messageList and
 * consultForwarding are shared by all bound messages. Per-row state, such as the current
 * trigger-action page, is stored on the row's own views instead.
 */
class SKWorkNoticeItemProvider :
    BaseMessageItemProvider<WorkNoticeContentMessage>(),
    AndroidRenderContext.FormulaSizeCacheDelegate,
    AndroidRenderContext.ToolbarActionDelegate {
    companion object {
        private const val TAG = "SKWorkNoticeItemProvider"
        /** 咨询上下文：取当前消息之前 15 分钟内的消息。 */
        private const val CONSULT_CONTEXT_MINUTES = 15
        /**
         * Upper bound on how many messages before the current one are requested when building
         * consult context. forwardRecentContextThenOpenChat passes it to the history query
         * together with the start and end of the 15-minute window, which are handed to
         * ConsultHistoryCallback.
         */
        private const val CONSULT_HISTORY_FETCH_COUNT = 30
        /** 触发操作标签每页展示的数量。 */
        private const val TRIGGER_ACTION_PAGE_SIZE = 3
    }

    /**
     * Overwritten on every bind with the bound row's context. Handlers that run later (dialogs,
     * clipboard copy, downloads, opening conversations) use whichever context was set last. The !!
     * uses in click handlers rely on at least one bind having happened.
     */
    var mContext: Context? = null
    val TAG = "SKWorkNoticeItemProvider"
    // 会议邀请的receiptId
    val MEETING_INVITATION_RECEIPT = "MeetingInvitationReceipt"

    // 回执指令
    val APP_REQUEST = "app-request"

    /**
     * isAppLinkLink counts a URL as an app link only if the whole string contains this text and
     * the path also satisfies the LINK checks below.
     */
    val APP_LINK = "applink"

    /**
     * Must appear among the URL's path segments and must also be the last segment for
     * isAppLinkLink to return true.
     */
    val LINK = "link"

    /**
     * Evaluation value for a like. It is compared with uiMessage.intelligenceEvaluateStatus, sent
     * as the feedback type and written into the sync message content.
     */
    val LIKE = "1"

    /**
     * Evaluation value for a roast, used in the same three places as LIKE.
     */
    val ROAST = "0"

    /**
     * Result of the receipt and button setters. processText only checks for NoneReceipt from both
     * receipt handlers; the other three values all mean that some receipt handled the button area.
     */
    private enum class ReceiptState {
        NoneReceipt, ReceiptAndNoneActions, ReceiptAndNoneActionsError, ReceiptAndActions
    }

    /**
     * The integer values are matched against content.statusType. Any other number, including 0,
     * falls through to the default styling in setMessagePriority and setActionButton.
     */
    private enum class StatusType(var value: Int) {
        DEFAULT(0), URGENT(1), WARN(2), INFO(3), DEBUG(4)
    }

    // LRU缓存，使用内存的1/16作为缓存大小
    private var imageCache: LruCache<String, Bitmap>?

    init {
        // The maximum heap is converted to kilobytes so the cache limit and sizeOf use the same
        // unit. Example: a 256 MB heap gives 262144 KB, so cacheSize is 16384 KB.
        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        val cacheSize = maxMemory / 16
        imageCache = object : LruCache<String, Bitmap>(cacheSize) {
            override fun sizeOf(key: String, value: Bitmap): Int {
                // Each entry is weighed in KB. A 1000x1000 ARGB_8888 bitmap is 4,000,000 bytes, so
                // it counts as 3906 toward the limit, and the least recently used formula images
                // are evicted first.
                return value.byteCount / 1024
            }
        }
        // These base-config switches apply to every row this provider renders: no read state, no
        // send progress, no content bubble, and horizontal centering.
        mConfig.showReadState = false
        mConfig.showProgress = false
        mConfig.centerInHorizontal = true
        mConfig.showContentBubble = false
    }

    override fun getItemLayoutId(viewType: Int): Int {
        return R.layout.sk_item_worknotice_base_message
    }

    override fun bindMessageContentViewHolder(
        holder: RecyclerViewHolder,
        parentHolder: RecyclerViewHolder,
        content: WorkNoticeContentMessage,
        uiMessage: UiMessage,
        position: Int,
        list: List<UiMessage?>?,
        listener: IViewProviderListener<UiMessage?>?,
    ) {
        // Refreshed on each bind, so later callbacks see the context of the most recently bound
        // row rather than necessarily this one.
        this.mContext = holder.itemView.context

        val rc_layout = parentHolder.findViewById<LinearLayout>(io.rong.imkit.R.id.rc_layout)

        val llyContent = holder.findViewById<LinearLayout>(R.id.llyContent)
        if (llyContent != null) {
            // The 250dp default is only replaced in the private-chat branch. The other branch
            // ignores it and lets the card fill the parent.
            var maxWidth = RongUtils.dip2px(250f)
            // 单聊会话 设置卡片最大宽度
            if (uiMessage.conversationType == Conversation.ConversationType.PRIVATE && !mConfig.showPortrait) {
                // Private chats without portraits use the screen width minus 48dp. Example: a 1080
                // px screen at density 3 gives 1080 − 144 = 936 px.
                maxWidth = RongUtils.getScreenWidth() - RongUtils.dip2px(48f)
                llyContent.setLayoutParams(FrameLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT))
            } else {
                // Outside that case the card spans the parent, and the outer rc_layout is aligned
                // to the end for sent messages and to the start for received ones.
                llyContent.setLayoutParams(FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

                if (uiMessage.messageDirection == Message.MessageDirection.SEND) {
                    rc_layout.gravity = Gravity.END
                } else {
                    rc_layout.gravity = Gravity.START
                }
            }
        }

        // 是否显示评价入口
        showEvaluateContainer(holder, parentHolder, content, uiMessage)

        //根据消息紧急程度，设置不同的topContainer背景
        setMessagePriority(holder,content)

        // processText must run before setViewLayout, because the margins are chosen from the
        // visibilities that processText and its helpers leave on each section.
        processText(holder, parentHolder, content, uiMessage, listener)

        setViewLayout(holder)
    }


    /**
     * 根据消息紧急程度设置顶部背景：紧急、预警、通知、调试，其他为默认样式
     */
    private fun setMessagePriority(
        holder: RecyclerViewHolder,
        content: WorkNoticeContentMessage
    ) {
        // Only the header background and the title bar are touched here; the title text itself is
        // set in processText.
        val llyTopContent = holder.findViewById<LinearLayout>(R.id.llyTopContent)
        val title_bar = holder.findViewById<LinearLayout>(R.id.title_bar)
        val tv_title = holder.findViewById<TextView>(R.id.tv_title)

        // Status 1–4 each pick their own header drawable; any other value, such as 0 or 7, uses
        // the default drawable.
        val stateType = content.statusType
        if (stateType == StatusType.URGENT.value) {
            llyTopContent.setBackgroundResource(R.drawable.qf_bg_worknotice_status_urgent_new)
        } else if (stateType == StatusType.WARN.value) {
            llyTopContent.setBackgroundResource(R.drawable.qf_bg_worknotice_status_warn_new)
        } else if (stateType == StatusType.INFO.value) {
            llyTopContent.setBackgroundResource(R.drawable.qf_bg_worknotice_status_info_new)
        } else if (stateType == StatusType.DEBUG.value) {
            llyTopContent.setBackgroundResource(R.drawable.qf_bg_worknotice_status_debug_new)
        } else {
            llyTopContent.setBackgroundResource(R.drawable.qf_bg_worknotice_status_default_new)
        }
        // The title bar is hidden when the title is null or empty. setViewLayout later reads this
        // visibility to decide the top margins of the sections below it.
        if (!TextUtils.isEmpty(content.title)) {
            title_bar.visibility = View.VISIBLE
            tv_title.setTextColor(ResUtils.getColor(R.color.qf_color_2c2c2e))
        } else {
            title_bar.visibility = View.GONE
        }
    }

    @Override
    override fun isMessageViewType(messageContent: MessageContent?): Boolean {
        return messageContent is WorkNoticeContentMessage
    }

    @Override
    override fun getSummarySpannable(
        context: Context?,
        workNoticeContentMessage: WorkNoticeContentMessage,
    ): Spannable? {
        // Picks the conversation-list summary in a fixed order: title, then digest for Delta
        // messages, then plain content, then an image placeholder. Example: a message with no
        // title, non-Delta, empty content and an image set yields the image string, or "[图片]" when
        // no context is given.
        if (!TextUtils.isEmpty(workNoticeContentMessage.title)) {
            return SpannableString(workNoticeContentMessage.title)
        } else if (workNoticeContentMessage.isDeltaContent) {
            return SpannableString(workNoticeContentMessage.digest)
        } else if (!TextUtils.isEmpty(workNoticeContentMessage.content)) {
            return SpannableString(workNoticeContentMessage.content)
        } else if (!TextUtils.isEmpty(workNoticeContentMessage.image)) {
            return SpannableString(context?.getString(R.string.rce_reference_image) ?: "[图片]")
        } else {
            return SpannableString("")
        }
    }

    /**
     * 处理标题、图片、正文、客户卡片及按钮
     * @param content WorkNoticeContentMessage
     */
    private fun processText(
        holder: RecyclerViewHolder,
        parentViewHolder: RecyclerViewHolder,
        content: WorkNoticeContentMessage,
        data: UiMessage,
        listener: IViewProviderListener<UiMessage?>?,
    ) {
        // All views are looked up again on every bind because the holder may be a recycled row
        // from another message; each branch below sets both visibility and content so nothing
        // stale remains.
        val tvTitle = holder.findViewById<TextView>(R.id.tv_title)
        val ivCon = holder.findViewById<ImageView>(R.id.iv_icon)
        val ivBig = holder.findViewById<ImageView>(R.id.iv_big_picture)
        val tvContent = holder.findViewById<TextView>(R.id.tv_content)
        val markdownContainer = holder.findViewById<FrameLayout>(R.id.sk_markdown_container)

        if (!TextUtils.isEmpty(content.image)) {
            ivBig.visibility = View.VISIBLE
            GlideKitImageEngine.getInstance().loadImage(holder.context, content.image, ivBig)
        } else {
            ivBig.visibility = View.GONE
        }
        // The big-picture listener is attached even when the image is hidden; a GONE view receives
        // no taps, so it only matters when an image is shown.
        ivBig.setOnClickListener(BigPictureClickListener(content, this,holder))
        if (!TextUtils.isEmpty(content.icon)) {
            ivCon.visibility = View.VISIBLE
            GlideKitImageEngine.getInstance().loadImage(holder.context, content.icon, ivCon)
        } else {
            ivCon.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(content.title)) {
            tvTitle.visibility = View.VISIBLE
            tvTitle.setText(content.title)
        } else {
            tvTitle.visibility = View.GONE
        }
        // Precomputed AST JSON carried on the UiMessage. When it is non-empty, rootNode uses it
        // instead of parsing the markdown text.
        val astJson = data.asJson
        setTvContent(holder, parentViewHolder, data, content, tvContent, markdownContainer, astJson)
        setCustomerCard(holder, content, data)
        setTriggerActionButton(holder, content.dataSourceList, content.triggerAction, data, listener)
        // The old meeting-invitation receipt is handled first and the newer receipt second. Each
        // clears lly_action before drawing, so when both exist the newer receipt's buttons are
        // what remain. handleReceiptNotice may also replace the body drawn by setTvContent.
        val handleOldMessageReceipt = handleOldMessageReceipt(holder, data, content, listener)
        val handleReceiptNotice = handleReceiptNotice(holder, parentViewHolder, data, astJson, tvContent, markdownContainer, listener)
        // The message's own buttons are drawn only when neither receipt exists. invokeAction is
        // preferred, and action is used only when invokeAction is null or empty.
        if (handleOldMessageReceipt == ReceiptState.NoneReceipt && handleReceiptNotice == ReceiptState.NoneReceipt) {
            val workNoticeInvokeActions = content.invokeAction
            val actionList = mutableListOf<WorkNoticeMessageActionInfo>()
            if (!workNoticeInvokeActions.isNullOrEmpty()) {
                actionList.addAll(workNoticeInvokeActions)
            } else {
                val workNoticeActions = content.action
                actionList.addAll(workNoticeActions)
            }
            setActionButton(
                holder, AppNotificationStatus.NONE, actionList, data, content, false, listener
            )
        }
        // A long press on the body is forwarded to the parent row's rc_content, so the usual
        // message long-press handling also starts from the card text.
        tvContent.setOnLongClickListener{
            parentViewHolder.getView<View>(R.id.rc_content)?.performLongClick() ?: false
        }
        // 设置markdownContainer的长按事件
        markdownContainer.setOnLongClickListener {
            parentViewHolder.getView<View>(R.id.rc_content)?.performLongClick() ?: false
        }
    }

    /**
     * Shows a customer card for the first entry of customerInfoList only; a null or empty list
     * hides the container.
     */
    private fun setCustomerCard(
        holder: RecyclerViewHolder,
        content: WorkNoticeContentMessage,
        data: UiMessage,
    ) {
        val llCustomerContainer = holder.findViewById<LinearLayout>(R.id.ll_customer_container)
        val customerInfo = content.customerInfoList?.firstOrNull()
        if (customerInfo == null) {
            llCustomerContainer.visibility = View.GONE
            return
        }
        llCustomerContainer.visibility = View.VISIBLE
        // A sex value of exactly "1" selects the woman background; every other value, including
        // null, selects the man background.
        llCustomerContainer.setBackgroundResource(if (customerInfo.sex == "1") R.drawable.rce_shape_bg_user_datail_woman_16 else R.drawable.rce_shape_bg_user_datail_man_16)
        val customerAvatarTitleBar = holder.findViewById<CustomerAvatarTitleBar>(R.id.customer_information)
        val tvConsultNow = holder.findViewById<TextView>(R.id.tv_consult_now)
        customerAvatarTitleBar.setCustomerObject(customerInfo)
        tvConsultNow.setOnClickListener {
            val customerMdmCode = customerInfo.mdmCode
            if (customerMdmCode.isNullOrEmpty()) {
                return@setOnClickListener
            }
            // 防止重复点击，重复会话, 先锁定
            if (!consultForwarding.compareAndSet(false, true)) {
                return@setOnClickListener
            }
            tvConsultNow.isEnabled = false

            // The conversation below is started right after this call, without waiting for
            // onFinished. onFinished releases the lock and re-enables the button.
            forwardRecentContextThenOpenChat(data, customerInfo.mdmCode) {
                consultForwarding.set(false)
                // Re-enabling is posted to the view so it runs on the UI thread, whichever thread
                // invokes onFinished.
                tvConsultNow.post { tvConsultNow.isEnabled = true }
            }

            // The conversation title falls back to an empty string when no cached user info exists
            // for the mdmCode.
            val userInfo = UserDataCacheManager.getInstance().getUserInfo(customerInfo.mdmCode)
            RongIM.getInstance().startConversation(
                mContext,
                Conversation.ConversationType.PRIVATE,
                customerInfo.mdmCode, if (userInfo != null) userInfo.name else ""
            )
        }
    }

    /**
     *  触发按钮显示
     * @param holder RecyclerViewHolder
     * @param dataSourceList List<WorkNoticeMessageRelatedArticle>?
     * @param triggerAction List<WorkNoticeMessageActionInfo>?
     * @param data UiMessage
     * @param listener IViewProviderListener<UiMessage?>?
     */
    private fun setTriggerActionButton(
        holder: RecyclerViewHolder,
        dataSourceList: List<WorkNoticeMessageRelatedArticle>?,
        triggerAction: List<WorkNoticeMessageActionInfo>?,
        data: UiMessage,
        listener: IViewProviderListener<UiMessage?>?
    ) {
        // 数据来源
        val llRelateArticles = holder.findViewById<LinearLayout>(R.id.ll_relate_articles)
        // 数据来源
        val tvDataSource = holder.findViewById<TextView>(R.id.tv_data_source)
        // 大富数据弹框
        val tvArticle = holder.findViewById<TextView>(R.id.tv_relate_article)
        val tvNewBatch = holder.findViewById<TextView>(R.id.tv_new_batch)
        val tagLayout = holder.findViewById<AutoSizeFlowTagLayout>(R.id.tagLayout_data)
        val rlBatch = holder.findViewById<RelativeLayout>(R.id.rl_batch)
        // 你想问
        val tvMayAsk = holder.findViewById<TextView>(R.id.tv_may_ask)
        // The whole related area is hidden only when both the data sources and the trigger actions
        // are null or empty; either one alone keeps it visible.
        if (dataSourceList.isNullOrEmpty() && triggerAction.isNullOrEmpty()) {
            llRelateArticles.visibility = View.GONE
            return
        }
        llRelateArticles.visibility = View.VISIBLE

        Log.d(TAG,"大富setTriggerActionButton: "+GsonUtil.getInstance().objToJson(dataSourceList))
        // 第一个有名称的数据来源
        val dataArticle = dataSourceList?.firstOrNull { !TextUtils.isEmpty(it.getName()) }
        val dataTitle = dataArticle?.getName() ?: ""
        if (dataTitle.isNotEmpty()) {
            val dataType = dataArticle?.type ?: ""
            val dataUrl = dataArticle?.url ?: ""
            val isKnowledge = TextUtils.equals(dataType, "knowledge")
            tvDataSource.visibility = View.VISIBLE
            SpanUtils.with(tvDataSource)
                .append(tvDataSource.context.getString(R.string.rce_from_origin))
                .setForegroundColor(Color.parseColor("#ADADAD"))
                .append(dataTitle)
                .setForegroundColor(if (isKnowledge) Color.parseColor("#ADADAD") else Color.parseColor("#0088ff"))
                .create()
            tvDataSource.setOnClickListener {
                if (!isKnowledge) {
                    if (!TextUtils.isEmpty(dataUrl)) {
                        RouteUtils.routeToActionView(mContext!!, dataUrl, "")
                    }
                }
            }
        } else {
            tvDataSource.visibility = View.GONE
        }
        // The extra-sources entry appears only with more than one source. Example: two sources
        // show it, and a tap converts the list and opens the bottom menu dialog.
        val hasMultiple = (dataSourceList?.size ?: 0) > 1
        tvArticle.visibility = if (hasMultiple) View.VISIBLE else View.GONE
        tvArticle.setOnClickListener {
            if (hasMultiple) {
                val dataSourceList = WorkNoticeMessageDataSourceConverter.convert(dataSourceList)
                if(!dataSourceList.isNullOrEmpty()){
                    val dialog = BottomDaFuMenuDialog(mContext!!,dataSourceList,MenuDialogListener())
                    if (!dialog.isShowing) {
                        dialog.show()
                    }
                }
            }
        }

        // No trigger actions: old tags are removed so a recycled row shows none. The source line
        // above can still stay visible.
        if (triggerAction.isNullOrEmpty()) {
            tagLayout.removeAllViews()
            tagLayout.visibility = View.GONE
            rlBatch.visibility = View.GONE
            tvNewBatch.visibility = View.GONE
            return
        }
        rlBatch.visibility = View.VISIBLE
        tagLayout.visibility = View.VISIBLE

        val messageUid = data.uId
        // Paging is needed only with more than three actions. Example: seven actions show the
        // new-batch button, while three or fewer show all tags with no button.
        val needPagination = (triggerAction?.size ?: 0) > TRIGGER_ACTION_PAGE_SIZE
        tvNewBatch.visibility = if (needPagination) View.VISIBLE else View.GONE
        // The page is stored on tagLayout.tag as a (message uid, page) pair because the layout is
        // reused across messages. A missing tag or a tag for another uid resets the page to 0 and
        // writes the new pair, so each message starts on its first batch.
        var currentPage = getTriggerActionPage(tagLayout, messageUid)
        if (tagLayout.tag != null) {
            // 缓存的页码属于其他消息，重置为0
            val cachePagePair = tagLayout.tag as? Pair<*, *>
            val cacheMessageUid = cachePagePair?.first
            if (cacheMessageUid != messageUid) {
                currentPage = 0
                setTriggerActionPage(tagLayout, messageUid, currentPage)
            }
        } else {
            currentPage = 0
            setTriggerActionPage(tagLayout, messageUid, currentPage)
        }
        bindTriggerActionTags(holder, tagLayout, triggerAction, currentPage, data, listener)
        tvNewBatch.setOnClickListener(NoDoubleClickListener {
            if (!needPagination) {
                return@NoDoubleClickListener
            }
            // Ceiling division gives the page count, and the modulo wraps around. Example: seven
            // actions give (7 + 2) / 3 = 3 pages, and taps cycle 0 → 1 → 2 → 0, with page 2
            // holding only the seventh action.
            val pageCount =
                (triggerAction!!.size + TRIGGER_ACTION_PAGE_SIZE - 1) / TRIGGER_ACTION_PAGE_SIZE
            val nextPage = (getTriggerActionPage(tagLayout, messageUid) + 1) % pageCount
            setTriggerActionPage(tagLayout, messageUid, nextPage)
            bindTriggerActionTags(holder, tagLayout, triggerAction, nextPage, data, listener)
        })
    }


    /**
     *  绑定触发操作区域的标签按钮。
     * @param holder RecyclerViewHolder 卡片根 ViewHolder。
     * @param tagLayout AutoSizeFlowTagLayout 标签布局容器。
     * @param actionList List<WorkNoticeMessageActionInfo> 完整触发操作列表。
     * @param page Int 当前展示页。
     * @param data UiMessage 当前消息实体，用于点击回调。
     * @param listener IViewProviderListener<UiMessage?>? 点击事件回传监听。
     */
    private fun bindTriggerActionTags(
        holder: RecyclerViewHolder,
        tagLayout: AutoSizeFlowTagLayout,
        actionList: List<WorkNoticeMessageActionInfo>,
        page: Int,
        data: UiMessage,
        listener: IViewProviderListener<UiMessage?>?
    ) {
        // Tags are rebuilt from scratch on every bind and every page switch, so nothing from the
        // previous page or message remains.
        tagLayout.removeAllViews()

        // The page slice applies only when there are more than three actions. Example: page 1 of
        // seven actions drops 3 and takes 3, giving actions 4–6. With three or fewer, the whole
        // list is shown whatever the page value.
        val pageActions = if (actionList.size > TRIGGER_ACTION_PAGE_SIZE) {
            actionList.drop(page * TRIGGER_ACTION_PAGE_SIZE).take(TRIGGER_ACTION_PAGE_SIZE)
        } else {
            actionList
        }

        pageActions.forEach { action ->
            val actionLp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Each tag gets 8dp of space above and to its right, so tags in the flow layout stay
            // separated on both axes.
            actionLp.setMargins(
                0, ScreenUtil.dip2px(holder.context, 8f),
                ScreenUtil.dip2px(holder.context, 8f), 0
            )
            // Each tag is a plain single-line TextView capped at 15 ems and ellipsized at the end,
            // so long action names never wrap the flow layout.
            val actionText = TextView(holder.context).apply {
                setBackgroundResource(R.drawable.rce_bg_search_history)
                setTextColor(ContextCompat.getColor(context, R.color.qf_color_48484a))
                text = action.name
                maxLines = 1
                maxEms = 15
                ellipsize = TextUtils.TruncateAt.END
                textSize = 12f
                layoutParams = actionLp
                setOnClickListener(NoDoubleClickListener {
                    try {
                        Log.d(TAG,"猜你想问bindTriggerActionTags: ")

                        // The tap hands the action's JSON to the list listener with the click code
                        // -12. Any exception from toJson or the listener is caught and logged, so
                        // a bad action does not crash the row.
                        listener?.onViewClick(
                            -12,
                            this,
                            data,
                            action.toJson()
                        )
                    } catch (e: Exception) {
                        SLog.e("Teams-Log", TAG, "triggerAction toJson error", e)
                    }
                })
            }
            tagLayout.addView(actionText)
        }
    }

    /**
     * 获取标签按钮当前所在的页码。
     * @param tagLayout View 标签布局容器。
     * @param messageUid String 当前消息唯一标识。
     * @return Int 当前消息对应的页码。
     */
    private fun getTriggerActionPage(tagLayout: View, messageUid: String): Int {
        // Returns 0 when the tag is not a pair, belongs to another message uid, or holds a non-Int
        // page.
        val pagePair = tagLayout.tag as? Pair<*, *> ?: return 0
        return if (pagePair.first == messageUid) pagePair.second as? Int ?: 0 else 0
    }

    /**
     * 记录标签按钮当前所在的页码。
     * @param tagLayout View 标签布局容器。
     * @param messageUid String 当前消息唯一标识。
     * @param page Int 当前消息对应的页码。
     */
    private fun setTriggerActionPage(tagLayout: View, messageUid: String, page: Int) {
        tagLayout.tag = Pair(messageUid, page)
    }

    /**
     * 设置卡片内各区域的间距
     * @param holder RecyclerViewHolder
     */
    private fun setViewLayout(holder: RecyclerViewHolder) {
        // Margins are derived only from current visibilities. A section that is visible with
        // something shown above it gets 6dp, and one that is first in the card gets 12dp. Example:
        // no title but an image gives the image 12dp and the text below it 6dp.
        val llyTopContent = holder.findViewById<LinearLayout>(R.id.llyTopContent)
        val titleBar = holder.findViewById<LinearLayout>(R.id.title_bar) // 标题
        val ivBackground = holder.findViewById<ImageView>(R.id.iv_big_picture) // 配图
        val tvContent = holder.findViewById<TextView>(R.id.tv_content) // 传统markdown文字
        val markdownContainer = holder.findViewById<FrameLayout>(R.id.sk_markdown_container) // SRN富文本
        val lyAction = holder.findViewById<LinearLayout>(R.id.lly_trigger_action) // 触发操作
        val line = holder.getView<View>(R.id.line) // 分割线
        val actionLayout = holder.findViewById<LinearLayout>(R.id.lly_action) // 底部按钮
        val titleBarLayoutParam = titleBar.layoutParams as? ViewGroup.MarginLayoutParams
        val ivBackgroundLayoutParams = ivBackground.layoutParams as? ViewGroup.MarginLayoutParams
        val tvContentLayoutParams = tvContent.layoutParams as? ViewGroup.MarginLayoutParams
        val markdownContainerLayoutParams =
            markdownContainer.layoutParams as? ViewGroup.MarginLayoutParams
        val lyActionLayoutParams = lyAction.layoutParams as? ViewGroup.MarginLayoutParams
        val lineLayoutParams = line.layoutParams as? ViewGroup.MarginLayoutParams
        val actionLayoutParams = actionLayout.layoutParams as? ViewGroup.MarginLayoutParams
        // title显示时去掉底部间距
        if (titleBar.visibility == View.VISIBLE) {
            // Margins are only written for visible sections, and the layout params are mutated in
            // place.
            titleBarLayoutParam?.bottomMargin = DensityUtils.dp2px(0f)
        }
        if (ivBackground.visibility == View.VISIBLE) {
            // title显示
            if (titleBar.visibility == View.VISIBLE) {
                ivBackgroundLayoutParams?.topMargin = DensityUtils.dp2px(6f)
            } else {
                ivBackgroundLayoutParams?.topMargin = DensityUtils.dp2px(12f)
            }
        }
        if (tvContent.visibility == View.VISIBLE) {
            // title或配图显示
            if (titleBar.visibility == View.VISIBLE || ivBackground.visibility == View.VISIBLE) {
                tvContentLayoutParams?.topMargin = DensityUtils.dp2px(6f)
            } else {
                tvContentLayoutParams?.topMargin = DensityUtils.dp2px(12f)
            }
        }
        if (markdownContainer.visibility == View.VISIBLE) {
            // title或配图显示
            if (titleBar.visibility == View.VISIBLE || ivBackground.visibility == View.VISIBLE) {
                markdownContainerLayoutParams?.topMargin = DensityUtils.dp2px(6f)
            } else {
                markdownContainerLayoutParams?.topMargin = DensityUtils.dp2px(12f)
            }
        }
        // Either body container counts as body for the spacing of the trigger-action area and the
        // divider below.
        val markdownVisible = tvContent.visibility == View.VISIBLE
                || markdownContainer.visibility == View.VISIBLE
        if (lyAction.visibility == View.VISIBLE) {
            if (titleBar.visibility == View.VISIBLE
                || ivBackground.visibility == View.VISIBLE || markdownVisible
            ) {
                lyActionLayoutParams?.topMargin = DensityUtils.dp2px(6f)
            } else {
                lyActionLayoutParams?.topMargin = DensityUtils.dp2px(12f)
            }
        }
        // With bottom buttons present, the divider gets 6dp when anything sits above it and 0dp
        // when the buttons are the only content. The button row itself always gets no top margin.
        if (actionLayout.visibility == View.VISIBLE) {
            if (titleBar.visibility == View.VISIBLE
                || ivBackground.visibility == View.VISIBLE || markdownVisible || lyAction.visibility == View.VISIBLE
            ) {
                lineLayoutParams?.topMargin = DensityUtils.dp2px(6f)
            } else {
                lineLayoutParams?.topMargin = DensityUtils.dp2px(0f)
            }
            actionLayoutParams?.topMargin = DensityUtils.dp2px(0f)
        }
        // The top section gets 12dp of bottom padding only when there are no bottom buttons; with
        // buttons, all padding is zero.
        if (actionLayout.visibility == View.VISIBLE) {
            // 留出底部操作按钮的上下空间
            llyTopContent.setPadding(
                DensityUtils.dp2px(0f),
                DensityUtils.dp2px(0f),
                DensityUtils.dp2px(0f),
                DensityUtils.dp2px(0f)
            )
        } else {
            llyTopContent.setPadding(
                DensityUtils.dp2px(0f),
                DensityUtils.dp2px(0f),
                DensityUtils.dp2px(0f),
                DensityUtils.dp2px(12f)
            )
        }
    }


    private fun setTvContent(
        holder: RecyclerViewHolder,
        parentViewHolder: RecyclerViewHolder,
        data: UiMessage,
        content: WorkNoticeContentMessage,
        tvContent: TextView,
        markdownContainer: FrameLayout,
        astJson: String?,
    ) {
        // 默认隐藏两个容器
        tvContent.visibility = View.GONE
        // Both containers are hidden first, so a recycled row never keeps the previous message's
        // body when this message has none.
        markdownContainer.visibility = View.GONE
        
        if (!content.isDeltaContent) {
            // A non-null content goes to the markdown path even when it is an empty string; only a
            // null content leaves both containers hidden.
            if (content.content != null) {
                Log.d(TAG, "setTvContent: content支持markdown文本")
                setMarkdownContent(holder, parentViewHolder, data, markdownContainer, tvContent, astJson, content.content)
            }
        } else {
            if (content.deltaContent != null) {
                // Image taps inside Delta content open the full-screen preview; the lambda returns
                // 1 to the parser.
                val onImageClick = { url: String ->
                    previewImage(holder.context, url)
                    1
                }
                // The Delta width is the screen width minus 160dp, minus the text view's padding
                // and margins. Example: a 1080 px screen at density 3 gives 1080 − 480 = 600 px
                // before padding and margins are subtracted.
                val screenWidth = RongUtils.getScreenWidth() - RongUtils.dip2px(160f)
                val parser = DeltaParser(
                    tvContent,
                    tvContent.context.resources.getDimension(com.brivario.teams.R.dimen.qf_dimen_work_notice_body).toInt(),
                    screenWidth - tvContent.paddingLeft - tvContent.paddingRight - ((tvContent.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0) - ((tvContent.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0),
                    null,
                    onImageClick
                )
                // The parsed spans replace the text, and the TextView is shown only after a
                // non-null deltaContent was parsed.
                tvContent.text = parser.deltaToSpan(content.deltaContent)
                tvContent.visibility = View.VISIBLE
            }
        }
    }

    /**
     * 预览图
     */
    internal fun previewImage(context: Context,url: String){
        // NEW_TASK lets the preview start from a non-Activity context. Any failure to start it is
        // only logged.
        try {
            val intent = Intent(context, SingleImagePreviewByUrlActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra(CommonConstant.ConversationConst.URL, url)
            context.startActivity(intent)
        } catch (e: Exception) {
            SLog.e("Teams-Log", TAG, "图片预览失败")
        }
    }

    /**
     * 设置操作按钮
     *
     * @param holder RecyclerViewHolder
     * @param content WorkNoticeContentMessage
     * @param data UiMessage
     */
    private fun setActionButton(
        holder: RecyclerViewHolder,
        appNotificationStatus: AppNotificationStatus,
        actions: MutableList<WorkNoticeMessageActionInfo>?,
        data: UiMessage,
        content: WorkNoticeContentMessage,
        isUpdate: Boolean,
        listener: IViewProviderListener<UiMessage?>?,
    ): ReceiptState {
        // Returns ReceiptAndActions when at least one action has a link,
        // ReceiptAndNoneActionsError when every action lacked one, and ReceiptAndNoneActions for a
        // null or empty list. Old buttons are always cleared first.
        val actionLayout = holder.findViewById<LinearLayout>(R.id.lly_action)
        val line = holder.getView<View>(R.id.line)
        actionLayout.removeAllViews()
        if (actions != null && actions.size > 0) {
            line.visibility = View.GONE
            actionLayout.visibility = View.VISIBLE
            // 去掉没有点击链接的按钮
            val iterator = actions.iterator()
            while (iterator.hasNext()) {
                val action = iterator.next()
                if (TextUtils.isEmpty(action.link)) {
                    iterator.remove()
                }
            }
            val countButton = actions.size
            if (countButton == 0) {
                actionLayout.visibility = View.GONE
                return ReceiptState.ReceiptAndNoneActionsError
            }
            val stateType = content.statusType
            // Every button is 44dp high. One button gets weight 1; two get weight 1 side by side
            // with a 10dp gap after the first; three or more are stacked vertically with 12dp
            // above each after the first.
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                RongUtils.dip2px(44f)
            )
            if (countButton == 1) {
                params.weight = 1f
            } else if (countButton == 2) {
                // 设置按钮平分宽度
                params.weight = 1f
                actionLayout.orientation = LinearLayout.HORIZONTAL
            } else if (countButton > 2) {
                // 换成垂直方向排列
                actionLayout.orientation = LinearLayout.VERTICAL
            }
            if (countButton > 0) {
                for (i in 0 until countButton) {
                    val btnParams = LinearLayout.LayoutParams(params)
                    val action = actions[i]
                    if (i > 0 && countButton > 2) {
                        btnParams.topMargin = DensityUtils.dp2px(12f)
                    }
                    // 设置按钮平分宽度
                    if (countButton == 2) {
                        if (i == 0) {
                            btnParams.rightMargin = DensityUtils.dp2px(10f)
                        } else {
                            btnParams.rightMargin = DensityUtils.dp2px(0f)
                        }
                    }
                    val btn = TextView(holder.context)
                    btn.gravity = Gravity.CENTER
                    btn.setBackgroundResource(R.color.color_transparent)
                    btn.setTextColor(holder.context.resources.getColor(R.color.rce_change_text_blue))
                    // Button background and text color follow the same status mapping as the
                    // header: urgent, warn and info have their own pair, while debug and unknown
                    // values share the default pair.
                    if (stateType == StatusType.URGENT.value) {
                        btn.setBackgroundResource((R.drawable.qf_bg_action_button_worknotice_status_urgent))
                        btn.setTextColor(holder.context.resources.getColor(R.color.color_FF383C))
                    } else if (stateType == StatusType.WARN.value) {
                        btn.setBackgroundResource((R.drawable.qf_bg_action_button_worknotice_status_warn))
                        btn.setTextColor(holder.context.resources.getColor(R.color.qf_color_comm_FF8D1A))
                    } else if (stateType == StatusType.INFO.value) {
                        btn.setBackgroundResource((R.drawable.qf_bg_action_button_worknotice_status_info))
                        btn.setTextColor(holder.context.resources.getColor(R.color.qf_color_comm_43CF7C))
                    } else if (stateType == StatusType.DEBUG.value) {
                        btn.setBackgroundResource((R.drawable.qf_bg_action_button_worknotice_status_default))
                        btn.setTextColor(holder.context.resources.getColor(R.color.color_0088FF))
                    } else {
                        btn.setBackgroundResource((R.drawable.qf_bg_action_button_worknotice_status_default))
                        btn.setTextColor(holder.context.resources.getColor(R.color.color_0088FF))
                    }
                    btn.textSize = 16f
                    btn.height = RongUtils.dip2px(44f)
                    btn.text = action.name
                    val isSplice = action.isSplice
                    // A link containing "app-request" is routed with the message uid. Other links
                    // are routed without it and, when isSplice is set and the link is not an app
                    // link, with the message and source ids appended first. Any non-empty link is
                    // also reported as a quick-entrance click.
                    btn.setOnClickListener(NoDoubleClickListener { v ->
                        var link = action.link
                        val linkSendContent = action.linkSendContent
                        if (!TextUtils.isEmpty(link)) {
                            if (link!!.contains(APP_REQUEST)) {
                                RouteUtils.routeToActionView(v.context, link, data.uId)
                            } else {
                                SLog.d(
                                    "Teams-Log", TAG,
                                    "Action Link==isSplice==" + isSplice + " "
                                )
                                if (isSplice) {
                                    if (!isAppLinkLink(link)) {
                                        link = appendParamsToUrl(link, data, content)
                                        SLog.d("Teams-Log", TAG,
                                            "Action Link拼接之后的====" + link + " "
                                        )
                                        RouteUtils.routeToActionView(v.context, link, "")

                                    } else {
                                        RouteUtils.routeToActionView(v.context, link, "")
                                    }
                                } else {
                                    RouteUtils.routeToActionView(v.context, link, "")
                                }
                            }
                            reportBuryingPointQuickEntrance(link)
                        }
                        // linkSendContent is handled independently of the link: when present it is
                        // sent as a markdown message into the same conversation, so one tap can
                        // both navigate and send.
                        if (!TextUtils.isEmpty(linkSendContent)) {
                            val mdmsg = MarkDownContentMessage.obtain("",linkSendContent,4,"",null,null)
                            val message =
                                Message.obtain(data.targetId, data.conversationType, mdmsg)
                            IMCenter.getInstance().sendMessage(message, null, null, null)
                        }
                        SLog.d("Teams-Log", TAG,
                            "Action Link====" + link + " linkSendContent:"+linkSendContent
                        )
                    })
                    actionLayout.addView(btn, btnParams)
                    // When isUpdate is true, which is how handleOldMessageReceipt calls this, the
                    // click listener is removed, so those buttons are display-only. Both branches
                    // behave the same.
                    if (countButton == 1) {
                        if (isUpdate) {
                            btn.setOnClickListener(null)
                        }
                    } else {
                        if (isUpdate) {
                            btn.setOnClickListener(null)
                        }
                    }
                }
            }
            return ReceiptState.ReceiptAndActions
        } else {
            line.visibility = View.GONE
            actionLayout.visibility = View.GONE
            return ReceiptState.ReceiptAndNoneActions
        }
    }


    /**
     * link 添加参数：_mUid、_tId、_sId
     */
    private fun appendParamsToUrl(  url: String, data: UiMessage?, content: WorkNoticeContentMessage?,) : String{
        // Each parameter is appended only when its value is non-empty. Example: "page?a=1" with
        // uid "U1", typeId "T" and an empty sourceId becomes "page?a=1&_mUid=U1&_tId=T".
        val builder = Uri.parse(url).buildUpon()
        // 消息 uid
        if (!TextUtils.isEmpty(data?.uId)) {
            builder.appendQueryParameter("_mUid", data?.uId)
        }
        // 消息类型 typeId
        if (!TextUtils.isEmpty(content?.typeId)) {
            builder.appendQueryParameter("_tId", content?.typeId)
        }
        // 消息来源标识 sourceId
        if (!TextUtils.isEmpty(content?.sourceId)) {
            builder.appendQueryParameter("_sId", content?.sourceId)
        }
        // 重新构建URI并转换为字符串
        return builder.build().toString()
    }


    /**
     * 快捷入口打点
     */
    private fun reportBuryingPointQuickEntrance( link: String) {
        // Missing scenarioName or bizScenarioType query parameters are passed on as null.
        // Uri.getQueryParameter throws on opaque URIs, which is caught and printed, so the button
        // tap still completes.
        try {
            val uri = Uri.parse(link)
            val scenarioName = uri.getQueryParameter("scenarioName")
            val menuId = uri.getQueryParameter("bizScenarioType")
            RadarUtils.getInstance().onQuickEntranceEvent(
                "click_quick_entrance_auto_reply",
                menuId,
                scenarioName
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * 通过回执中的按钮，设置按钮
     *
     * @param holder RecyclerViewHolder
     * @param actionShowDirection 按钮排列方向
     * @param actions 回执中的按钮
     * @param data UiMessage
     */
    private fun setActionButtonByReceiptInfo(
        holder: RecyclerViewHolder,
        actionShowDirection: Int,
        actions: MutableList<AppReceiptMessage.ActionInfo>?,
        data: UiMessage,
        listener: IViewProviderListener<UiMessage?>?,
    ): ReceiptState {
        // Returns ReceiptAndActions whenever the receipt lists any action, and
        // ReceiptAndNoneActions for a null or empty list; old buttons are cleared first in both
        // cases.
        val actionLayout = holder.findViewById<LinearLayout>(R.id.lly_action)
        val line = holder.getView<View>(R.id.line)
        actionLayout.removeAllViews()
        if (actions != null && actions.size != 0) {
            // 去掉没有点击链接的按钮
            val iterator = actions.iterator()
            // Only enabled actions without a link are dropped. Disabled actions stay even without
            // a link, so they can still be shown grayed out.
            while (iterator.hasNext()) {
                val action = iterator.next()
                if (TextUtils.isEmpty(action.link) && !action.isDisabled) {
                    iterator.remove()
                }
            }
            val countButton = actions.size
            line.visibility = View.GONE
            actionLayout.visibility = View.VISIBLE
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Direction 1 stacks the buttons vertically and 2 lays them out side by side at equal
            // width; any other value leaves whatever orientation the reused layout already had.
            if (actionShowDirection == 1) {
                // 换成垂直方向排列
                actionLayout.orientation = LinearLayout.VERTICAL
            } else if (actionShowDirection == 2) {
                // 设置按钮平分宽度
                params.weight = 1f
                actionLayout.orientation = LinearLayout.HORIZONTAL
            }
            if (countButton > 0) {
                for (i in 0 until countButton) {
                    val action = actions[i]
                    val btnParams = LinearLayout.LayoutParams(params)
                    if (countButton == 2) {
                        // Each button gets its own copy of params. With exactly two buttons each
                        // gets a 10dp left margin. With three or more, buttons after the first get
                        // a 10dp top margin.
                        btnParams.leftMargin = DensityUtils.dp2px(10f)
                    } else if (i > 0 && countButton > 2) {
                        btnParams.topMargin = DensityUtils.dp2px(10f)
                    }
                    // Receipt buttons are Buttons with raw pixel padding of 10 and 5. Their text
                    // and icon are set by setButtonLeftIconByReceiptNotice before layout.
                    val btn = Button(holder.context)
                    btn.setBackgroundResource(R.color.color_transparent)
                    btn.setPadding(10, 5, 10, 5)
                    btn.setTextColor(holder.context.resources.getColor(R.color.rce_change_text_blue))
                    btn.textSize = 15f
                    setButtonLeftIconByReceiptNotice(btn, action)
                    // Taps route the link with the message uid; an empty link only logs.
                    btn.setOnClickListener(NoDoubleClickListener { v ->
                        val link = action.link
                        if (!TextUtils.isEmpty(link)) {
                            RouteUtils.routeToActionView(v.context, link, data.uId)
                        }
                        SLog.d("Teams-Log", TAG,
                            "Action Link====" + link
                        )
                    })

                    // 只有一个按钮时的样式
                    if (countButton == 1) {
                        if (action.isDisabled) {
                            btn.gravity = Gravity.CENTER
                            //禁用样式
                            btn.setTextColor(btn.context.resources.getColor(R.color.rce_change_text_hint))
                            btn.setOnClickListener(null)
                        } else {
                            btn.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
                            // 按钮右侧箭头图标
                            val drawable =
                                holder.context.resources.getDrawable(R.drawable.comm_ic_right_arrow)
                            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                            btn.setCompoundDrawables(null, null, drawable, null)
                        }
                    }
                    actionLayout.addView(btn, btnParams)
                }
            }
            return ReceiptState.ReceiptAndActions
        } else {
            actionLayout.visibility = View.GONE
            return ReceiptState.ReceiptAndNoneActions
        }
    }

    private fun setButtonLeftIcon(
        btn: TextView, status: AppNotificationStatus, action: WorkNoticeMessageActionInfo,
    ) {
        // A leading space is added so character 0 can later be covered by the ImageSpan without
        // hiding any of the name.
        val spaceName = " ${action.name}"
        val name = SpannableString(spaceName)
        var drawable: Drawable? = null
        // ACCEPT gives green text with the accept icon and REFUSE gives red text with the refuse
        // icon; any other status leaves the spaced name unstyled with no icon.
        if (status == AppNotificationStatus.ACCEPT) {
            name.setSpan(VerticalAlignTextSpan(
                15,
                ContextCompat.getColor(
                    btn.context,
                    R.color.rce_change_text_green
                )
            ), 0, spaceName.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            drawable = ContextCompat.getDrawable(btn.context, R.drawable.rce_ic_meeting_invite_accept)
        } else if (status == AppNotificationStatus.REFUSE) {
            name.setSpan(VerticalAlignTextSpan(
                15,
                ContextCompat.getColor(
                    btn.context, R.color.rce_change_text_red
                )
            ), 0, spaceName.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            drawable = ContextCompat.getDrawable(btn.context, R.drawable.rce_ic_meeting_invite_refuse)
        }
        if (drawable != null) {
            // The icon is sized to 15dp by 15dp before being attached, because ImageSpan draws the
            // drawable at its current bounds.
            drawable.setBounds(
                0, 0, DensityUtils.dp2px(15f), DensityUtils.dp2px(
                    15f
                )
            )
            name.setSpan(ImageSpan(drawable), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        btn.text = name
    }

    /**
     * 处理老版本兼容字段当新版本追加回执的情况
     * @param holder
     * @param content
     * @param data
     * @param listener
     */
    private fun handleOldMessageReceipt(
        holder: RecyclerViewHolder,
        data: UiMessage,
        content: WorkNoticeContentMessage,
        listener: IViewProviderListener<UiMessage?>?,
    ): ReceiptState {
        // 处理回执状态 老版本兼容
        val messageUId = data.uId
        // Looks up an old-style meeting-invitation receipt by message uid. No stored receipt, or
        // no stored button info for it, yields NoneReceipt and leaves the buttons to later steps.
        val appNotificationInfoFromDB = AppNotificationTask.getInstance().getAppNotificationInfoFromDB(
            messageUId, MEETING_INVITATION_RECEIPT
        )
            ?: return ReceiptState.NoneReceipt

        val messageInfo = AppNotificationTask.getInstance().getAppNotificationButtonInfoFromDB(appNotificationInfoFromDB.uid, appNotificationInfoFromDB.appSign)
            ?: return ReceiptState.NoneReceipt
        var status: AppNotificationStatus
        val code = messageInfo.status
        // Stored status codes map as 0 refuse, 1 accept, 2 over and 3 cancel; any other code maps
        // to NONE.
        status = when (code) {
            0 -> AppNotificationStatus.REFUSE
            1 -> AppNotificationStatus.ACCEPT
            2 -> AppNotificationStatus.OVER
            3 -> AppNotificationStatus.CANCEL
            else -> AppNotificationStatus.NONE
        }
        val actions = messageInfo.action
        Log.d(TAG,"handleOldMessageReceipt: "+GsonUtil.getInstance().objToJson(actions))
        // isUpdate is true here, so the redrawn buttons carry no click handling.
        return setActionButton(holder, status, actions, data, content, true, listener)
    }

    private fun handleReceiptNotice(
        holder: RecyclerViewHolder,
        parentViewHolder: RecyclerViewHolder,
        data: UiMessage,
        astJson: String?,
        tvContent: TextView,
        markdownContainer: FrameLayout,
        listener: IViewProviderListener<UiMessage?>?
    ): ReceiptState {
        // Looks up the newer receipt by message uid. When none exists, nothing is changed and
        // NoneReceipt lets processText draw the message's own buttons.
        val messageUId = data.uId
        val appReceiptInfoFromDB =
            AppReceiptTask.getInstance().getAppReceiptInfoFromDB(messageUId)

        if (appReceiptInfoFromDB == null) {
            return ReceiptState.NoneReceipt
        }
        // A non-empty receipt content is rendered into the same body containers, replacing what
        // setTvContent drew. The message's astJson is still passed along and takes precedence in
        // rootNode when it is non-empty.
        if (!TextUtils.isEmpty(appReceiptInfoFromDB.content)) {
            Log.d(TAG, "handleReceiptNotice: content支持markdown文本")
            setMarkdownContent(holder, parentViewHolder, data, markdownContainer, tvContent, astJson, appReceiptInfoFromDB.content)
        }
        return setActionButtonByReceiptInfo(
            holder, appReceiptInfoFromDB.actionShowDirection,
            appReceiptInfoFromDB.action, data, listener
        )
    }

    private fun setButtonLeftIconByReceiptNotice(
        btn: Button, action: AppReceiptMessage.ActionInfo,
    ) {
        // The enabled state follows the disabled flag. The presence of an icon URL decides between
        // the plain-text path and the async icon path.
        btn.setEnabled(!action.isDisabled())
        if (TextUtils.isEmpty(action.getIcon())) {
            setButtonNoIcon(btn, action)
        } else {
            setButtonHasIcon(btn, action)
        }
    }

    private fun setButtonNoIcon(btn: Button, action: AppReceiptMessage.ActionInfo) {
        val actionName = action.getName()
        // Disabled actions get the hint color and enabled ones blue, both at 15sp, so a plain
        // button matches one whose icon failed to load.
        if (action.isDisabled()) {
            btn.setTextColor(ContextCompat.getColor(btn.context, R.color.rce_change_text_hint))
        } else {
            btn.setTextColor(ContextCompat.getColor(btn.context, R.color.rce_change_text_blue))
        }
        btn.textSize = 15f
        btn.setText(actionName)
    }

    private fun setButtonHasIcon(btn: Button, action: AppReceiptMessage.ActionInfo) {
        // submit() loads the icon without a target view, so the listener callbacks can run off the
        // UI thread; that is why each text change is posted to the button. Until the load ends,
        // the button keeps whatever text it had.
        Glide.with(btn.context)
            .load(action.getIcon())
            .listener(object : RequestListener<Drawable?> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable?>,
                    isFirstResource: Boolean,
                ): Boolean {
                    // On failure the button falls back to the plain-text styling; returning false
                    // lets Glide finish its normal failure handling.
                    btn.post { setButtonNoIcon(btn, action) }
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable?>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean,
                ): Boolean {
                    // The name is prefixed with a space whose first character is then replaced by
                    // the 15dp icon. The text color follows the disabled flag as in
                    // setButtonNoIcon.
                    val spaceName = " ${action.getName()}"
                    val name = SpannableString(spaceName)
                    if (action.isDisabled()) {
                        name.setSpan(VerticalAlignTextSpan(
                            15,
                            ContextCompat.getColor(
                                btn.context,
                                R.color.rce_change_text_hint
                            )
                        ), 0, spaceName.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    } else {
                        name.setSpan(VerticalAlignTextSpan(
                            15,
                            ContextCompat.getColor(
                                btn.context,
                                R.color.rce_change_text_blue
                            )
                        ), 0, spaceName.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                    resource.setBounds(0, 0, DensityUtils.dp2px(15f), DensityUtils.dp2px(15f))
                    name.setSpan(ImageSpan(resource), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    btn.post { btn.text = name }
                    return false
                }
            })
            .submit()
    }

    override fun onItemClick(
        holder: RecyclerViewHolder?,
        workNoticeContentMessage: WorkNoticeContentMessage?,
        uiMessage: UiMessage?,
        position: Int,
        list: List<UiMessage?>?,
        listener: IViewProviderListener<UiMessage?>?,
    ): Boolean {
        // Returning false leaves taps on the card unconsumed, so the base provider's default
        // item-click handling still applies.
        return false
    }

    
    /**
     * 动态设置反馈容器是否显示
     * @param holder
     * @param content
     */
    private fun showEvaluateContainer(
        holder: RecyclerViewHolder,
        parentHolder: RecyclerViewHolder,
        content: WorkNoticeContentMessage,
        uiMessage : UiMessage,
    ) {
        var imageRoast = holder.findViewById<ImageView>(R.id.iv_work_notice_roast)
        var imageLike = holder.findViewById<ImageView>(R.id.iv_work_notice_like)
        val llEvaluateContainer = holder.findViewById<RelativeLayout>(R.id.rl_evaluate_container)
        var extra: Extra? = null
        // feedbackInfo is parsed into Extra; its requestUrl decides whether feedback can be sent
        // at all.
        extra = GsonUtil.getInstance().fromJson<Extra?>(content.feedbackInfo, Extra::class.java)
        // 只有会话详情页展示智能助手消息才展示点赞点踩，其他地方默认不展示
        if (llEvaluateContainer.context !is ChatActivity) {
            llEvaluateContainer.visibility = View.GONE
            return
        }
        // 消息转发隐藏点赞点踩
        if (content.isForwarded == true) {
            llEvaluateContainer.visibility = View.GONE
            return
        }
        if (extra == null || extra.requestUrl == null || extra.requestUrl.isEmpty()) {
            // extra 或 requestUrl 为空时不展示
            llEvaluateContainer.visibility = View.GONE
            return
        }
        llEvaluateContainer.visibility = View.VISIBLE
        val messageUid = uiMessage.uId
        val evaluateResult : String? = uiMessage.intelligenceEvaluateStatus
        Log.d(TAG,"吐槽showEvaluateContainer: evaluateResult："+evaluateResult)
        // A recorded evaluation disables both icons. "1" shows like as checked and "0" shows roast
        // as checked; any other non-empty value disables both and leaves their images as they
        // were.
        if (!TextUtils.isEmpty(evaluateResult)) {
            imageRoast.setEnabled(false)
            imageLike.setEnabled(false)
            if (LIKE.equals(evaluateResult)) {
                imageLike.setImageResource(R.drawable.rce_intelligent_assistant_like_check)
                imageRoast.setImageResource(R.drawable.rce_intelligent_assistant_roast_no_check)
            } else if (ROAST.equals(evaluateResult)) {
                imageRoast.setImageResource(R.drawable.rce_intelligent_assistant_roast_check)
                imageLike.setImageResource(R.drawable.rce_intelligent_assistant_like_no_check)
            }
        } else {
            imageRoast.setEnabled(true)
            imageLike.setEnabled(true)
            imageLike.setImageResource(R.drawable.rce_intelligent_assistant_like_no_check)
            imageRoast.setImageResource(R.drawable.rce_intelligent_assistant_roast_no_check)
        }

        // 点赞
        val finalExtra = extra
        val finalImageRoast = imageRoast
        val finalImageLike = imageLike
        // A like is sent at once with empty feedback text, and only while the like icon is still
        // enabled.
        imageLike.setOnClickListener(NoDoubleClickListener {
            if (finalImageLike.isEnabled && finalExtra != null && !finalExtra.requestUrl.isNullOrEmpty()) {
                feedBackSave(content, messageUid, finalExtra, finalImageRoast, finalImageLike, "", LIKE, it)
            }
        })
        // 吐槽
        imageRoast.setOnClickListener(NoDoubleClickListener {
            Log.d(TAG,"吐槽showEvaluateContainer: imageRoast.isEnabled："+finalImageRoast.isEnabled)
            // A roast first opens a dialog; only a confirmed dialog sends the typed text with the
            // ROAST tag, while cancelling sends nothing.
            if (finalImageRoast.isEnabled && finalExtra != null && !finalExtra.requestUrl.isNullOrEmpty()) {
                val roastDialog = RoastDialog(mContext!!)
                roastDialog.setPromptButtonClickedListener(object :
                    RoastDialog.OnPromptButtonClickedListener {
                    override fun onNegativeButtonClicked() {
                    }

                    override fun onPositiveButtonClicked(feedbackText: String) {
                        feedBackSave(content, messageUid, finalExtra, finalImageRoast, finalImageLike, feedbackText, ROAST, it)
                    }
                })
                if (!roastDialog.isShowing) {
                    roastDialog.show()
                }
            }
        })

    }

    /**
     * 智能助手消息反馈
     * @param content WorkNoticeContentMessage
     * @param messageUid String
     * @param extra Extra?
     * @param imageRoast ImageView
     * @param imageLike ImageView
     * @param feedbackText String
     * @param feedbackTag String
     * @param v View
     */
    internal fun feedBackSave(
        content: WorkNoticeContentMessage,
        messageUid: String,
        extra: Extra?,
        imageRoast: ImageView,
        imageLike: ImageView,
        feedbackText: String,
        feedbackTag: String,
        v: View,
    ) {
        // Sends the message's typeId, question, content, subCategory and questionCategory together
        // with the evaluation tag. FeedBackSaveCallback receives the provider, both icons, the
        // tapped view and the uid.
        requestIntelligenceAssistantFeedBackSave(
            feedbackText,
            content.typeId,
            content.question,
            content.content,
            content.subCategory,
            content.questionCategory,
            messageUid,
            feedbackTag,
            extra,FeedBackSaveCallback(feedbackTag,this@SKWorkNoticeItemProvider,imageRoast,imageLike,v,messageUid) as ResultCallBack<Boolean?>
        )
    }


    /**
     * Locks the tapped icon, shows the chosen image and plays the pop animation, then stores the
     * evaluation locally before syncing it to the user's other clients.
     */
    internal fun updateUiAndSyncData(
        imageView: ImageView,
        v: View,
        messageUid: String,
        resId: Int,
        type: String,
    ) {
        imageView.setEnabled(false)
        imageView.setImageResource(resId)
        startAnimator(imageView)
        // 更新数据库
        FavoritesTask.getInstance().saveEvaluateForIntelligenceAssistant(messageUid, type)
        // 通知其他端
        synchronousMessage(messageUid, type)
    }

    /**
     * 上报智能助手反馈消息
     * @param feedbackContent String
     * @param typeId String?
     * @param question String?
     * @param answer String?
     * @param subCategory String?
     * @param questionCategory String?
     * @param messageUid String
     * @param feedbackType String
     * @param extra Extra?
     * @param callback ResultCallBack<Boolean?>
     */
    private fun requestIntelligenceAssistantFeedBackSave(
        feedbackContent: String?,
        typeId: String?,
        question: String?,
        answer: String?,
        subCategory: String?,
        questionCategory: String?,
        messageUid: String,
        feedbackType: String,
        extra: Extra?,
        callback: ResultCallBack<Boolean?>,
    ) {
        // A null extra sends null requestUrl and bizCustomize values to the task manager.
        TaskModuleManager.getInstance().requestIntelligenceAssistantFeedBackSave(
            feedbackContent,
            typeId,
            question,
            answer,
            subCategory,
            questionCategory,
            messageUid,
            feedbackType,
            extra?.requestUrl, extra?.bizCustomize, callback
        )
    }

    private fun startAnimator(v: View) {
        // Both axes scale 1 → 1.8 → 1 together over 500 ms. The listener is added right after
        // start.
        val animatorX = ObjectAnimator.ofFloat(v, "scaleX", 1.0f, 1.8f, 1.0f)
        val animatorY = ObjectAnimator.ofFloat(v, "scaleY", 1.0f, 1.8f, 1.0f)
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(animatorX, animatorY)
        animatorSet.duration = 500
        animatorSet.start()
        animatorSet.addListener(StartAnimatorListener(animatorSet))
    }

    /**
     * Example: a URL whose path segments are "applink" then "link" returns true; a path
     * "link/other" returns false because "link" is not the last segment.
     */
    private fun isAppLinkLink(url: String): Boolean {
        if (TextUtils.isEmpty(url)) {
            return false
        }
        val uri = Uri.parse(url)
        val pathSegmentList = uri.pathSegments
        val link = uri.lastPathSegment
        return url.contains(APP_LINK) && pathSegmentList.contains(LINK) && TextUtils.equals(link, LINK)
    }


    private fun synchronousMessage(targetId: String, content: String) {
        // The sync message carries the evaluated message uid as its id and LIKE or ROAST as its
        // content.
        val updateMessage = UpdateStatusMessage(
            UpdateStatusMessage.CommandType.APP_SYNC_MESSAGE_ABOUT_INTELLIGENCE_ASSISTANT_EVALUATE,
            UpdateStatusMessage.OperationType.UNKNOWN
        )
        updateMessage.setId(targetId)
        updateMessage.setContent(content)
        updateMessage.setUpdateType(28)
        updateMessage.setVersion(1)
        // It is addressed to the current user's own private conversation, so the evaluation
        // reaches that user's other clients. The object name is read from the MessageTag
        // annotation on UpdateStatusMessage, which must be present for !! to pass.
        val message = Message.obtain(
            CacheManager.getInstance().userId, Conversation.ConversationType.PRIVATE,
            updateMessage
        )
        val messageTag = UpdateStatusMessage::class.java.getAnnotation(MessageTag::class.java)
        message.setObjectName(messageTag!!.value)
        RongIM.getInstance().sendMessage(message, "", "", null)
    }


    /**
     * 设置markdown内容，支持SRN渲染
     * @param data 消息数据
     * @param markdownContainer markdown容器
     * @param tvContent 备用文本视图
     * @param content markdown内容
     */
    private fun setMarkdownContent(holder: RecyclerViewHolder?, parentViewHolder: RecyclerViewHolder, data: UiMessage, markdownContainer: FrameLayout, tvContent: TextView, astJson: String?, content: String) {
        // The AST container is shown and the text view hidden before rendering; renderMarkdown may
        // switch back to the text view if no tree can be built.
        markdownContainer.visibility = View.VISIBLE
        tvContent.visibility = View.GONE
        markdownContainer.removeAllViews()
        renderMarkdown(holder,parentViewHolder,data, markdownContainer, tvContent, astJson, content)
    }

    private fun renderMarkdown(holder: RecyclerViewHolder?, parentViewHolder: RecyclerViewHolder, data: UiMessage, container: FrameLayout, tvText: TextView, parseJSON: String?, contentStr: String) {
        // A null tree, from bad JSON, a failed parse or empty input, sends the content to the
        // plain markdown renderer instead.
        val rootNode = this.rootNode(parseJSON, contentStr)
        if (rootNode != null) {
            this.createAndroidRenderContext(container,holder,parentViewHolder, rootNode, data)
        } else {
            this.renderFallMarkdown(container, tvText, contentStr)
        }
    }

    private fun renderFallMarkdown(container: FrameLayout, tvText: TextView, contentStr: String) {
        container.visibility = View.GONE
        tvText.visibility = View.VISIBLE
        // The fallback sanitizes the text before markdown parsing and shows the result in the
        // TextView.
        MarkdownUtil.parseMarkdown(tvText, FilterStringUtils.sanitizeUnicode(contentStr))
    }

    // 图片加载器实现
    private val imageLoader by lazy { WorkNoticeImageLoader(this) }


    /**
     * 创建AndroidRenderContext
     * @param rootNode 根节点
     */
    private fun createAndroidRenderContext(container: FrameLayout, holder: RecyclerViewHolder?, parentViewHolder: RecyclerViewHolder, rootNode: RootNode, data: UiMessage) {
        // Font and toolbar sizes are set on the theme before the render context is built. The
        // context receives the link and image tap handlers, the shared imageLoader, the provider
        // itself as a delegate and the container-width provider.
        val theme = AndroidTheme.Companion.getDefault()
        theme.fontSize = 15f
        theme.codeFontSize = 12f
        theme.toolbarButtonSize = 24
        theme.toolbarSwitcherButtonWidth = 40
        theme.toolbarPadding = 4
        var context =  AndroidRenderContext(
            container.context,
            theme,
            0,
            { url -> this.handleLinkTap(holder, url) },
            { node ->
                Log.d(TAG,"loadImage点击createAndroidRenderContext: ")
                val conversationType:Conversation.ConversationType = data.conversationType
                this.handleImageClick(holder,node,conversationType)
            },
            null,
            null,
            null,
            null,
            imageLoader,
            null,
            this,
            null,
            { getWidthFromContainer(container) }
        )
        // Any earlier rendering is removed before the new view is added. The long-press pass must
        // follow addView so it reaches the new view tree.
        val androidView = AndroidViewRenderer().render(rootNode, context)
        container.removeAllViews()
        container.addView(androidView)
        // 给 SRN 内部 View 层级递归绑定长按，确保所有子节点都支持长按事件
        attachWorkNoticeLongPress(container, parentViewHolder)
    }


    /**
     * 处理图片点击事件
     * @param imageNode 图片节点
     * @param conversationType 会话类型
     */
    private fun handleImageClick(holder: RecyclerViewHolder?,imageNode: ImageNode?, conversationType: Conversation.ConversationType) {
        // Returns early on a missing node, holder or context, or an empty URL. Otherwise the URL
        // is wrapped in an ImageMessage inside a bare Message with the conversation type and
        // opened in the single-picture preview.
        if(imageNode == null || holder == null) return
        var context = holder.context
        if(context == null) return
        var imageURL = imageNode.url
        if(imageURL.isNullOrEmpty()) return
        val imageMessage = ImageMessage.obtain()
        imageMessage.setRemoteUri(Uri.parse(imageURL))
        var message = Message()
        message.setContent(imageMessage)
        message.setConversationType(conversationType)
        RouteUtils.routeToSinglePicturePreviewActivity(context, message, false, false)
    }

    private fun handleLinkTap(holder: RecyclerViewHolder?,url: String?) {
        if (url.isNullOrEmpty() || holder == null) return
        val context = holder.context ?: return
        // Non-empty URLs are routed without a message uid. Routing exceptions are logged so a bad
        // link cannot crash the list.
        try {
            Log.d(TAG, "handleLinkTap: $url")
            RouteUtils.routeToActionView(context, url, "")
        } catch (e: Exception) {
            Log.e(TAG, "handleLinkTap failed: $url", e)
        }
    }

    /**
     * 递归为 SRN 渲染出来的子 View 绑定长按事件
     * @param view 渲染出来的子 View
     * @param parentViewHolder 会话页 ViewHolder
     */
    private fun attachWorkNoticeLongPress(view: View, parentViewHolder: RecyclerViewHolder) {
        // Every view in the tree, the container included, forwards long presses to the row's
        // rc_content. The walk is depth-first and replaces any long-click listener the renderer
        // had set.
        view.setOnLongClickListener {
            parentViewHolder.getView<View>(R.id.rc_content)?.performLongClick() ?: false
        }
        if (view is ViewGroup) {
            val group = view as ViewGroup
            for (i in 0 until group.childCount) {
                val child = group.getChildAt(i)
                if (child != null) {
                    attachWorkNoticeLongPress(child, parentViewHolder)
                }
            }
        }
    }

    // 获取宽度提供者函数
    private fun getWidthFromContainer(container: FrameLayout): Int? {
        // Before the first layout pass the container width is 0, so the parent's width is tried
        // next. Example: a first bind before measuring returns the parent's 936 px; null is
        // returned when neither is known.
        val containerWidth = container.width
        if (containerWidth > 0) {
            Log.d(TAG, "widthProvider: container width = $containerWidth")
            return containerWidth
        }
        val parentWidth = (container.parent as? View)?.width
        if (parentWidth != null && parentWidth > 0) {
            Log.d(TAG, "widthProvider: parent width = $parentWidth")
            return parentWidth
        }
        Log.d(TAG, "widthProvider: unable to get width, returning null")
        return null
    }

    private fun rootNode(parseJSON: String?, contentStr: String?): RootNode? {
        var rootNodes:RootNode? = null
         try {
             // Ready AST JSON takes precedence over the markdown text. Example: empty astJson with
             // content "**a**" is parsed here, and a successful parse with AST JSON yields the
             // tree.
             if(!TextUtils.isEmpty(parseJSON)){
                 val jsonObject = JSONObject(parseJSON!!)
                 val rootNode = RootNode.fromJSON(jsonObject)
                 rootNodes = rootNode
             }else{
                 if (!contentStr.isNullOrEmpty()) {
                     val parseResult = IMParseCore.parseMarkdownToResult(contentStr!!)
                     if (parseResult.success && parseResult.astJSON != null) {
                         var astJson = parseResult.astJSON
                         val jsonObject = JSONObject(astJson!!)
                         val rootNode = RootNode.fromJSON(jsonObject)
                         rootNodes = rootNode
                     }
                 }
             }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse markdown", e)
        }

        return rootNodes
    }

    override fun getFormulaImage(cacheKey: String): Bitmap? {
        // Formula bitmaps are served from the size-limited LRU cache filled by saveFormulaImage; a
        // miss returns null.
        return imageCache!!.get(cacheKey)
    }

    override fun saveFormulaImage(image: Bitmap, cacheKey: String) {
        imageCache!!.put(cacheKey, image)
    }

    // 公式尺寸缓存
    private val sizeCache = ConcurrentHashMap<String, PointF>()

    /**
     * Formula sizes live in a ConcurrentHashMap with no size limit, so lookups and stores can come
     * from any thread.
     */
    override fun getCachedSize(cacheKey: String): PointF? {
        return sizeCache[cacheKey]
    }

    override fun setCachedSize(size: PointF, cacheKey: String) {
        sizeCache[cacheKey] = size
    }


    /**
     * Does nothing when no row has been bound yet. The clip label embeds the type, and the toast
     * names code, Mermaid, math or table, or a generic label for other types.
     */
    override fun copyContent(content: String, type: String) {
        if (mContext != null) {
            val clipboard = mContext!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("${type} content", content)
            clipboard.setPrimaryClip(clip)
            val typeText = when (type) {
                "code" -> "代码"
                "mermaid" -> "Mermaid 图表"
                "math" -> "数学公式"
                "table" -> "表格"
                else -> "内容"
            }
            ToastUtil.showToast("$typeText 已复制到剪贴板")
        }
    }

    /**
     * Only a bitmap can be saved; a missing context or image returns silently. The text content
     * and type are ignored, and the save result picks the success or failure toast.
     */
    override fun downloadContent(content: String, type: String, image: Bitmap?) {
        val context = mContext ?: return
        val bitmap = image ?: return
        val ok = CommStorageUtils.savePicBitMapToPublicDir(context, bitmap)
        if (ok) {
            ToastUtil.showToast(R.string.comm_text_save_success)
        } else {
            ToastUtil.showToast(R.string.comm_text_save_failure)
        }
    }

    override fun showFullscreen(content: String, type: String, image: Bitmap?) {
        // No branch does anything, so fullscreen requests of any type have no effect here.
        when (type) {
            "code" -> {
            }
            "mermaid" -> {
            }
            "table" -> {
            }
        }
    }

    private fun getHistoryMessages(data: UiMessage) {
        val sendTime= data.sentTime
        val receiveTime = data.receivedTime
        Log.d(TAG,"大富getHistoryMessages: sendTime："+sendTime+"  receiveTime:"+receiveTime)
        // The window ends at the receive time and starts 15 minutes earlier. Example: received at
        // 1,000,000,000 ms gives a start of 999,100,000 ms.
        val startTime = receiveTime - CONSULT_CONTEXT_MINUTES * 60 * 1000L

        // Errors are ignored. On success, null entries are dropped and only messages received
        // inside the window are kept, then filtered for forwarding and used to replace the shared
        // messageList.
        IMTask.IMKitApi.getHistoryMessages(data.conversationType, data.targetId,data.messageId, CONSULT_CONTEXT_MINUTES, object : RongIMClient.ResultCallback<List<Message?>>(){
            override fun onError(e: RongIMClient.ErrorCode) {

            }

            override fun onSuccess(messages: List<Message?>?) {
                if (messages.isNullOrEmpty()) {
                    return
                }
                val filteredMessages = messages.filterNotNull().filter {
                    it.receivedTime in startTime..receiveTime
                }
                if (filteredMessages.isNullOrEmpty()) {
                    return
                }
                val contextMessages = ForwardManager.filterMessagesList(mContext!!,filteredMessages,1)
                messageList.clear()
                messageList.addAll(contextMessages!!)

            }

        })
    }

    // 拉取到的上下文消息
    private val messageList = mutableListOf<Message>()

    /**
     * 防重锁：转发上下文的异步操作进行中时，拒绝重复点击。
     */
    private val consultForwarding = AtomicBoolean(false)

    /**
     * 拉取当前消息之前一段时间内的历史消息作为上下文转发，完成后回调 onFinished。
     */
    private fun forwardRecentContextThenOpenChat(
        data: UiMessage,
        mdmCode: String,
        onFinished: () -> Unit,
    ) {
        // Without a bound context, onFinished runs at once so the consult lock is released and the
        // button re-enabled.
        val context = mContext
        if (context == null) {
            onFinished()
            return
        }
        // 以当前消息为起点拉取历史
        val baseMessageId = data.messageId

        // A zero receivedTime falls back to sentTime, so the 15-minute window still has a valid
        // end.
        val receiveTime = if (data.receivedTime > 0) data.receivedTime else data.sentTime
        val startTime = receiveTime - CONSULT_CONTEXT_MINUTES * 60 * 1000L

        // Fetches up to 30 messages before the current one; the callback receives the window
        // bounds, the target mdmCode, the provider and onFinished.
        IMTask.IMKitApi.getHistoryMessages(
            data.conversationType, data.targetId, baseMessageId, CONSULT_HISTORY_FETCH_COUNT,
            ConsultHistoryCallback(context,mdmCode,this, onFinished, startTime, receiveTime)
        )
    }

    /**
     * 打开与目标客户的会话，昵称缺失时使用空字符串。
     */
    internal fun openCustomerConversation(mdmCode: String) {
        // The conversation title is the cached user name, or an empty string when no user info is
        // cached for the mdmCode.
        val userInfo = UserDataCacheManager.getInstance().getUserInfo(mdmCode)
        RongIM.getInstance().startConversation(
            mContext,
            Conversation.ConversationType.PRIVATE,
            mdmCode,
            userInfo?.name ?: ""
        )
    }
}
