package cn.rongcloud.rce.kit.provider

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView

import cn.rongcloud.common.net.client.ErrorCodeResult
import cn.rongcloud.common.net.client.ResultCallBack
import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.dialog.BottomDaFuMenuDialog

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.imparse.renderers.AndroidRenderContext

import io.rong.imkit.feature.forward.ForwardManager
import io.rong.imkit.message.WorkNoticeContentMessage
import io.rong.imkit.model.WorkNoticeMessageDataSourceInfo
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder

/**
 * A tap on the work notice's picture previews it full screen.
 */
internal class BigPictureClickListener(
    private val content: WorkNoticeContentMessage,
    private val provider: SKWorkNoticeItemProvider,
    private val holder: RecyclerViewHolder,
) : View.OnClickListener {
    override fun onClick(v: View) {
        val url = content.image
        if (!TextUtils.isEmpty(url)) {
            provider.previewImage(holder.context, url)
        }
    }
}

/**
 * The data-source sheet opens each row's link by itself; nothing is confirmed back to the card.
 */
internal class MenuDialogListener : BottomDaFuMenuDialog.BottomDialogListener {
    override fun onConfirm(source: List<WorkNoticeMessageDataSourceInfo>) {
    }

    override fun dismiss() {
    }
}

/**
 * Result of saving a like ("1") or roast ("0"): once saved, the chosen icon turns checked, both
 * are locked, and the evaluation is stored and synced to the user's other clients.
 */
internal class FeedBackSaveCallback(
    private val feedbackTag: String,
    private val provider: SKWorkNoticeItemProvider,
    private val imageRoast: ImageView,
    private val imageLike: ImageView,
    private val v: View,
    private val messageUid: String,
) : ResultCallBack<Boolean?>() {
    override fun onResponse(result: Boolean?) {
        if (result != true) {
            return
        }
        if (feedbackTag == provider.LIKE) {
            imageRoast.isEnabled = false
            provider.updateUiAndSyncData(imageLike, v, messageUid, R.drawable.rce_intelligent_assistant_like_check, feedbackTag)
        } else {
            imageLike.isEnabled = false
            provider.updateUiAndSyncData(imageRoast, v, messageUid, R.drawable.rce_intelligent_assistant_roast_check, feedbackTag)
        }
    }

    override fun onError(errorCodeResult: ErrorCodeResult?) {
        Log.d("SKWorkNoticeItemProvider", "feedback not saved: " + errorCodeResult?.errorMsg)
    }
}

/**
 * Drops the pulse animation's listeners once it has run.
 */
internal class StartAnimatorListener(private val animatorSet: AnimatorSet) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        animatorSet.removeAllListeners()
    }
}

/**
 * Loads the markdown's images: a block image straight into its view (reported true once the load
 * starts), an inline one as a Bitmap (null on failure); an empty url reports false or null.
 */
internal class WorkNoticeImageLoader(private val provider: SKWorkNoticeItemProvider) : AndroidRenderContext.ImageLoader {
    override fun loadImage(url: String, imageView: ImageView?, callback: (Any?) -> Unit) {
        val context = imageView?.context ?: provider.mContext
        if (TextUtils.isEmpty(url) || context == null) {
            callback(if (imageView != null) false else null)
            return
        }
        if (imageView != null) {
            Glide.with(context).load(url).into(imageView)
            callback(true)
        } else {
            Glide.with(context).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    callback(resource)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    callback(null)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
        }
    }
}

/**
 * The messages before a work notice, kept when received within [startTime, receiveTime], are
 * forwarded as one combined chat record to the customer's private chat; onFinished runs in every
 * case.
 */
internal class ConsultHistoryCallback(
    private val context: Context,
    private val mdmCode: String,
    private val provider: SKWorkNoticeItemProvider,
    private val onFinished: () -> Unit,
    private val startTime: Long,
    private val receiveTime: Long,
) : RongIMClient.ResultCallback<List<Message>>() {
    override fun onSuccess(messages: List<Message>?) {
        val inWindow = messages.orEmpty().filter { it.receivedTime in startTime..receiveTime }
        val contextMessages = ForwardManager.filterMessagesList(context, inWindow, ForwardManager.INDEX_COMBINE)
        if (!contextMessages.isNullOrEmpty()) {
            ForwardManager.getInstance().forwardMessages(
                ForwardManager.INDEX_COMBINE, mdmCode, Conversation.ConversationType.PRIVATE, contextMessages
            )
        }
        onFinished()
    }

    override fun onError(e: RongIMClient.ErrorCode?) {
        onFinished()
    }
}
