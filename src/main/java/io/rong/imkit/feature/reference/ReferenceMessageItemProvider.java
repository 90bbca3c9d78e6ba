package io.rong.imkit.feature.reference;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.R;
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.conversation.messgelist.provider.MessageProviderManager;
import io.rong.imkit.message.EmotionMessage;
import io.rong.imkit.message.ReferenceMessage;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.FileMessage;
import io.rong.message.GIFMessage;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * A reply that quotes an earlier message: the reply's text in the bubble, and under it the quoted
 * author and content (text, picture or file name). A tap on the quote jumps to the quoted message
 * in the list; a quoted picture, GIF or sticker opens large, a quoted file opens its preview, a
 * quoted link card opens its page.
 */
public class ReferenceMessageItemProvider extends BaseMessageItemProvider<ReferenceMessage> {

    public ReferenceMessageItemProvider() {
        // The layout draws its own bubble around the reply text.
        mConfig.showContentBubble = false;
        mConfig.showReadState = true;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.rce_message_reference;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof ReferenceMessage;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder parentHolder,
                                                final ReferenceMessage content, final UiMessage uiMessage,
                                                int position, List<UiMessage> list,
                                                IViewProviderListener<UiMessage> listener) {
        Context context = holder.getContext();
        boolean send = uiMessage.getMessageDirection() == Message.MessageDirection.SEND;
        LinearLayout sendLayout = holder.findViewById(R.id.lly_msg_send);
        LinearLayout referenceLayout = holder.findViewById(R.id.lly_msg_reference);
        if (sendLayout != null) {
            sendLayout.setBackgroundResource(send ? R.drawable.comm_ic_bubble_right : R.drawable.comm_ic_bubble_left);
            setGravity(sendLayout, send);
        }
        if (referenceLayout != null) {
            setGravity(referenceLayout, send);
        }
        holder.text(R.id.rce_msg_tv_reference_sendcontent, content.getEditSendText() == null ? "" : content.getEditSendText());
        holder.text(R.id.rce_msg_tv_reference_name, authorName(content.getUserId()) + "：");

        TextView quotedText = holder.findViewById(R.id.rce_msg_tv_reference_content);
        ImageView quotedImage = holder.findViewById(R.id.rce_msg_iv_reference);
        TextView quotedFile = holder.findViewById(R.id.rce_msg_tv_reference_file_name);
        MessageContent quoted = content.getReferenceContent();
        Uri picture = pictureOf(quoted);
        show(quotedText, picture == null && !(quoted instanceof FileMessage));
        show(quotedImage, picture != null);
        show(quotedFile, quoted instanceof FileMessage);
        if (picture != null && quotedImage != null) {
            Glide.with(quotedImage).load(picture).into(quotedImage);
        } else if (quoted instanceof FileMessage && quotedFile != null) {
            quotedFile.setText(((FileMessage) quoted).getName());
        } else if (quotedText != null) {
            CharSequence summary = quoted == null ? "" : MessageProviderManager.getInstance().getMessageSummary(context, quoted);
            quotedText.setText(summary);
        }
        if (referenceLayout != null) {
            referenceLayout.setOnClickListener(v -> onQuoteClick(v.getContext(), content, uiMessage));
        }
    }

    private static void setGravity(View view, boolean send) {
        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) view.getLayoutParams()).gravity = send ? Gravity.END : Gravity.START;
        }
    }

    private static void show(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private static Uri pictureOf(MessageContent quoted) {
        if (quoted instanceof ImageMessage) {
            ImageMessage image = (ImageMessage) quoted;
            if (image.getThumUri() != null) {
                return image.getThumUri();
            }
            return image.getMediaUrl() != null ? image.getMediaUrl() : image.getLocalUri();
        }
        if (quoted instanceof GIFMessage) {
            GIFMessage gif = (GIFMessage) quoted;
            return gif.getRemoteUri() != null ? gif.getRemoteUri() : gif.getLocalUri();
        }
        if (quoted instanceof EmotionMessage && ((EmotionMessage) quoted).getUrl() != null) {
            return Uri.parse(((EmotionMessage) quoted).getUrl());
        }
        return null;
    }

    private static String authorName(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return "";
        }
        UserInfo userInfo = UserDataCacheManager.getInstance().getUserInfo(userId);
        if (userInfo == null || TextUtils.isEmpty(userInfo.getName())) {
            return userId;
        }
        return !TextUtils.isEmpty(userInfo.getAlias()) ? userInfo.getAlias() : userInfo.getName();
    }

    private void onQuoteClick(Context context, ReferenceMessage content, UiMessage uiMessage) {
        MessageContent quoted = content.getReferenceContent();
        if (quoted instanceof GIFMessage || quoted instanceof EmotionMessage) {
            Intent intent = new Intent(context, ReferenceGIFPreviewActivity.class);
            intent.putExtra("message", uiMessage.getMessage());
            context.startActivity(intent);
            return;
        }
        if (quoted instanceof ImageMessage) {
            Message preview = Message.obtain(uiMessage.getTargetId(), uiMessage.getConversationType(), quoted);
            RouteUtils.routeToSinglePicturePreviewActivity(context, preview, false, false);
            return;
        }
        if (quoted instanceof FileMessage) {
            Message file = Message.obtain(uiMessage.getTargetId(), uiMessage.getConversationType(), quoted);
            RouteUtils.routeToFilePreviewActivity(context, file, (FileMessage) quoted, ((FileMessage) quoted).progress);
            return;
        }
        if (quoted instanceof RichContentMessage && !TextUtils.isEmpty(((RichContentMessage) quoted).getUrl())) {
            RouteUtils.routeToWebActivity(context, ((RichContentMessage) quoted).getUrl());
            return;
        }
        focusQuotedMessage(content.getReferMessageUid());
    }

    /** Scrolls the list to the quoted message, when this client has it. */
    private static void focusQuotedMessage(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        RongIMClient.getInstance().getMessageByUid(uid, new RongIMClient.ResultCallback<Message>() {
            @Override
            public void onSuccess(Message message) {
                if (message != null) {
                    EventBus.getDefault().post(new RouterEvent.FocusToMessageEvent(message));
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
            }
        });
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, ReferenceMessage content, UiMessage uiMessage,
                                  int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        return false;
    }

    @Override
    public Spannable getSummarySpannable(Context context, ReferenceMessage content) {
        return new SpannableString(content.getEditSendText() == null ? "" : content.getEditSendText());
    }
}
