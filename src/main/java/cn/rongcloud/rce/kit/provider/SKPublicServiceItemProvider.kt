/*
 * Shows public-account article messages as centered cards with no portrait. Only the first content
 * item is used, for the summary, the card and the click action. The content view is inflated
 * straight from the layout. Binding then gives the card a background and a fixed width before
 * filling in the title, the digest and a Glide-loaded image. A click passes the item to
 * PublicServiceItemActionUtil.
 */
package cn.rongcloud.rce.kit.provider

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.rongcloud.rce.kit.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider
import io.rong.imkit.message.PublicArticleMessage
import io.rong.imkit.model.UiMessage
import io.rong.imkit.utils.RongUtils
import io.rong.imkit.widget.adapter.IViewProviderListener
import io.rong.imlib.model.MessageContent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * description：公众号图文消息ItemProvider 类 <br></br>
 */
class SKPublicServiceItemProvider : BaseMessageItemProvider<PublicArticleMessage>() {
    /**
     * Taken from the runtime class, so a subclass would log under its own name.
     */
    private val TAG = this.javaClass.simpleName

    init {
        // This config hides the sender name in summaries, hides portraits and centers the card.
        mConfig.showSummaryWithName = false
        mConfig.centerInHorizontal = true
        mConfig.showPortrait = false
    }

    override fun getSummarySpannable(context: Context, content: PublicArticleMessage): Spannable {
        // Only the first item's title is used. An empty item list gives an empty summary.
        val msg = content.contentItems.firstOrNull()
        return if (msg == null) {
            SpannableString("")
        } else {
            SpannableString(msg.title)
        }
    }

    override fun getItemLayoutId(viewType: Int): Int {
        return R.layout.rc_item_public_service_rich_content_message
    }

    override fun onCreateMessageContentViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerViewHolder {
        // attachToRoot is false because the list attaches the view itself.
        val view = LayoutInflater.from(parent.context).inflate(getItemLayoutId(viewType), parent, false)
        return RecyclerViewHolder(view)
    }

    override fun bindMessageContentViewHolder(
        holder: RecyclerViewHolder,
        parentHolder: RecyclerViewHolder,
        message: PublicArticleMessage,
        uiMessage: UiMessage,
        position: Int,
        list: MutableList<out UiMessage>,
        listener: IViewProviderListener<UiMessage>,
    ) {
        // If the view is missing, nothing is done. FrameLayout params are used, so llyContent's
        // parent must be a FrameLayout.
        holder.findViewById<LinearLayout?>(R.id.llyContent)?.also {
            it.setBackgroundResource(R.drawable.qf_bg_comm_itemprovider_inner)
            // Example: a 1080px screen at density 3 gives 1080 - 96 = 984px wide, with wrapped
            // height.
            val width = RongUtils.getScreenWidth() - RongUtils.dip2px(32f)
            it.layoutParams = FrameLayout.LayoutParams(width,ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        processText(holder, message, uiMessage)

    }

    private fun processText(holder: RecyclerViewHolder, message: PublicArticleMessage, uiMessage: UiMessage) {
        // With no items, the method returns early and the title, digest and image keep their
        // previous values.
        val publicArticleItem = message.contentItems.firstOrNull() ?: return
        holder.text(R.id.rc_title, publicArticleItem.title)
        val content = holder.getView<TextView>(R.id.rc_content)
        // An empty digest hides the view with GONE, so it takes up no space.
        if (publicArticleItem.digest.isNotEmpty()) {
            content.text = publicArticleItem.digest
            content.visibility = View.VISIBLE
        } else {
            content.visibility = View.GONE
        }

        // RESOURCE caches the decoded and transformed image on disk, not the original download.
        val builder = Glide.with(holder.context)
            .load(publicArticleItem.imageURL)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        val image = holder.getView<ImageView>(R.id.rc_img)
        builder.into(image)
    }

    override fun onItemClick(
        holder: RecyclerViewHolder,
        content: PublicArticleMessage,
        uiMessage: UiMessage,
        position: Int,
        list: MutableList<out UiMessage>,
        listener: IViewProviderListener<UiMessage>,
    ): Boolean {
        // With no items, the click is not handled and false lets other handling proceed.
        val msg = content.contentItems.firstOrNull() ?: return false
        PublicServiceItemActionUtil.startPublicServiceMessageItemView(
            holder.itemView, uiMessage.message, msg
        )
        // Returns true to mark the click as consumed once the item view has been started.
        return true
    }

    override fun isMessageViewType(messageContent: MessageContent): Boolean {
        return messageContent is PublicArticleMessage
    }

    /**
     * The timestamp is in epoch milliseconds, formatted in the default locale. A new
     * SimpleDateFormat is made on each call.
     */
    private fun formatDate(timestamp: Long, pattern: String): String {
        val date = Date(timestamp)
        val dateFormat = SimpleDateFormat(pattern, Locale.getDefault())
        return dateFormat.format(date)
    }
}
