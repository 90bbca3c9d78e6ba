/*
 * Renders a favorited reply message that quotes another message. bindView rebuilds a Message from
 * the favorite's stored fields and decodes the stored content bytes into a ReferenceMessage. It
 * shows the reply text, loads the sender's name and avatar asynchronously, and fills a preview of
 * the quoted content chosen by its type. newView stores the child views in fields, and bindView
 * and every helper write to those fields. So bindView must run after newView on the same instance,
 * and it always targets the most recently inflated view. Tapping the item decodes the message
 * again and opens the zoom screen.
 */
package com.brivario.teams.favorites.provider;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesUtils;
import com.brivario.teams.favorites.UIFavoritesInfo;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.feature.emoticon.AndroidTextEmotionController;
import io.rong.imkit.message.DeltaContentMessage;
import io.rong.imkit.message.EmotionMessage;
import io.rong.imkit.message.OGUrlParserContentMessage;
import io.rong.imkit.message.QWorkSessionMessage;
import io.rong.imkit.message.ReferenceMessage;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.FileMessage;
import io.rong.message.GIFMessage;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;

public class ReferenceMessageFavoritesProvider extends SimpleFavoritesDetailProvider {

    /**
     * These view fields are set by the latest newView call; bindView and the helpers write to
     * them, not to the view passed in.
     */
    private TextView tvStaffName;
    private TextView tvSendMessage;
    private TextView tvReferenceName;
    private TextView tvReferenceFileName;
    private TextView tvReferenceMessage;
    private ImageView ivReference;
    /**
     * Kept from the constructor and used for string and color resources and the QWork digest;
     * setContext can replace it.
     */
    private Context context;
    /**
     * Sender avatar view, written by the staff info callback.
     */
    private ImageView imageView;

    public ReferenceMessageFavoritesProvider(Context c) {
        context = c;
    }

    @Override
    public View newView(Context context, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Every child view is looked up once here, so a later bind needs no findViewById calls.
        View view = inflater.inflate(R.layout.rce_favorites_detail_reference_message, null);
        imageView  = view.findViewById(R.id.rc_img);

        tvStaffName = view.findViewById(R.id.tv_staff_name);
        tvSendMessage = view.findViewById(R.id.tv_send_message);
        tvReferenceName = view.findViewById(R.id.rce_msg_tv_reference_name);
        tvReferenceFileName = view.findViewById(R.id.rce_msg_tv_reference_file_name);
        tvReferenceMessage = view.findViewById(R.id.rce_msg_tv_reference_content);
        ivReference = view.findViewById(R.id.rce_msg_iv_reference);
        return view;
    }

    @Override
    public void bindView(View view, UIFavoritesInfo data) {
        // The rebuilt message carries ids, conversation type and time, but no content until the
        // next steps.
        Message message = renderMessage(data);
        // The stored content string is turned into bytes with the platform default charset, then
        // decoded using the favorite's type; the cast assumes the result is a ReferenceMessage.
        ReferenceMessage content = (ReferenceMessage) FavoritesUtils.renderByteToMessageContent(view.getContext(), message, data.getFavoritesInfo().getType(), data.getFavoritesInfo().getFavoritesContentInfo().getContent().getBytes());
        message.setContent(content);
        // The decoded message is written back into data, so later readers of data.getMessage see
        // the content.
        data.setMessage(message);
        String senderId = data.getFavoritesInfo().getFavoritesContentInfo().getSenderId();
        // Staff info arrives asynchronously; the callback runs on the UI thread and writes to
        // whatever views the fields hold at that moment.
        UserTask.getInstance().getStaffInfo(senderId, new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo model) {
                String portraitUri = model.getPortraitUrl();
                // A missing or empty portrait URL is replaced by a generated default avatar for
                // that staff member.
                if (TextUtils.isEmpty(portraitUri)) {
                    portraitUri = DefaultPortraitGenerate.generateDefaultAvatar(model);
                }
                GlideKitImageEngine.getInstance().loadImage(imageView.getContext(), portraitUri, imageView);
                tvStaffName.setText(model.getName());
            }
        });
        // The reply text is set right away, before the sender's details arrive.
        tvSendMessage.setText(content.getEditSendText());
        setReferenceContent(content);
    }

    /**
     * Copies uid, sender, target and source type from the favorite. Sent time is taken from the
     * favorite's create date, not from any original send time. Content is left unset for the
     * caller to fill.
     */
    protected Message renderMessage(UIFavoritesInfo data) {
        Message message = new Message();
        message.setUId(data.getFavoritesInfo().getUid());
        message.setSenderUserId(data.getFavoritesInfo().getFavoritesContentInfo().getSenderId());
        message.setTargetId(data.getFavoritesInfo().getFavoritesContentInfo().getTargetId());
        message.setConversationType(getConversationType(FavoritesTask.FavoritesSourceType.setValue(data.getFavoritesInfo().getFavoritesContentInfo().getSourceType())));
        message.setSentTime(data.getFavoritesInfo().getCreateDate());
        return message;
    }

    /**
     * Maps the favorite's source to a conversation type. Moment sources map to PRIVATE like
     * private chats, and any source not listed returns null, which renderMessage passes on
     * unchanged.
     */
    public Conversation.ConversationType getConversationType(FavoritesTask.FavoritesSourceType favoritesSourceType) {
        switch (favoritesSourceType) {
            case SOURCE_TYPE_PRIVATE:
                return Conversation.ConversationType.PRIVATE;
            case SOURCE_TYPE_GROUP:
                return Conversation.ConversationType.GROUP;
            case SOURCE_TYPE_PUBLIC_SERVICE:
                return Conversation.ConversationType.APP_PUBLIC_SERVICE;
            case SOURCE_TYPE_MOMENT:
                return Conversation.ConversationType.PRIVATE;
            default:
                return null;
        }
    }

    /**
     * Builds a fresh message from data rather than reusing bindView's result, so it works even if
     * bindView never ran for this item.
     */
    @Override
    public void onItemClick(View view, UIFavoritesInfo data) {
        Message message = renderMessage(data);
        ReferenceMessage content = (ReferenceMessage) FavoritesUtils.renderByteToMessageContent(view.getContext(), message, data.getFavoritesInfo().getType(), data.getFavoritesInfo().getFavoritesContentInfo().getContent().getBytes());
        message.setContent(content);

        RouteUtils.routeToMessageZoomActivity(view.getContext(), message);
    }

    @Override
    public void onItemLongClick(View view, UIFavoritesInfo data) {

    }

    /**
     * Each matched content type shows exactly one of three widgets: text, image or file name. A
     * null or unmatched quoted content matches no branch, so visibility stays as the layout or the
     * previous bind left it.
     */
    private void setReferenceContent(ReferenceMessage content) {
        MessageContent messageContent = content.getReferenceContent();
        if (messageContent instanceof TextMessage) {
            setTextType((TextMessage) messageContent);
            tvReferenceMessage.setVisibility(View.VISIBLE);
            ivReference.setVisibility(View.GONE);
            tvReferenceFileName.setVisibility(View.GONE);
        } else if (messageContent instanceof ImageMessage) {
            setImageType((ImageMessage) messageContent);
            tvReferenceMessage.setVisibility(View.GONE);
            ivReference.setVisibility(View.VISIBLE);
            tvReferenceFileName.setVisibility(View.GONE);
        } else if (messageContent instanceof GIFMessage) {
            setGIFImageType((GIFMessage) messageContent);
            tvReferenceMessage.setVisibility(View.GONE);
            ivReference.setVisibility(View.VISIBLE);
            tvReferenceFileName.setVisibility(View.GONE);
        } else if (messageContent instanceof EmotionMessage) {
            setEmotionType((EmotionMessage) messageContent);
            tvReferenceMessage.setVisibility(View.GONE);
            ivReference.setVisibility(View.VISIBLE);
            tvReferenceFileName.setVisibility(View.GONE);
        } else if (messageContent instanceof FileMessage) {
            setFileType((FileMessage) messageContent);
            tvReferenceMessage.setVisibility(View.GONE);
            ivReference.setVisibility(View.GONE);
            tvReferenceFileName.setVisibility(View.VISIBLE);
        } else if (messageContent instanceof RichContentMessage) {
            setRichType((RichContentMessage) messageContent);
            tvReferenceMessage.setVisibility(View.VISIBLE);
            ivReference.setVisibility(View.GONE);
            tvReferenceFileName.setVisibility(View.GONE);
        } else if (messageContent instanceof OGUrlParserContentMessage) {
            setOGUrlType((OGUrlParserContentMessage) messageContent);
            tvReferenceMessage.setVisibility(View.VISIBLE);
            ivReference.setVisibility(View.GONE);
            tvReferenceFileName.setVisibility(View.GONE);
        } else if (messageContent instanceof DeltaContentMessage) {
            setDeltaType((DeltaContentMessage) messageContent);
            tvReferenceMessage.setVisibility(View.VISIBLE);
            ivReference.setVisibility(View.GONE);
            tvReferenceFileName.setVisibility(View.GONE);
        } else if (messageContent instanceof QWorkSessionMessage) {
            setQWorkType((QWorkSessionMessage) messageContent);
            tvReferenceMessage.setVisibility(View.VISIBLE);
            ivReference.setVisibility(View.GONE);
            tvReferenceFileName.setVisibility(View.GONE);
        }
    }

    private void setQWorkType(QWorkSessionMessage messageContent) {
        // Uses the stored context, not the view's, to build the digest, and passes it through the
        // same emoticon handling as plain text.
        SpannableStringBuilder ssp = createSpan(messageContent.conversationDigest(context), tvReferenceMessage.getTextSize());
        tvReferenceMessage.setText(ssp);
    }

    private void setRichType(RichContentMessage content) {
        // Gives "label title", e.g. label L and title T yield "L T".
        String text = getContext().getString(R.string.rc_reference_link) + " " + content.getTitle();
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        ForegroundColorSpan span = new ForegroundColorSpan(getContext().getResources().getColor(R.color.qf_color_text_link));
        // The link color span covers the whole string, label included.
        ssb.setSpan(span, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Emoticon handling runs after coloring, at the quote view's text size.
        AndroidTextEmotionController.ensure(ssb, tvReferenceMessage.getTextSize());
        tvReferenceMessage.setText(ssb);
    }

    private void setFileType(FileMessage content) {
        // The prefix and file name are colored as a link but, unlike text previews, get no
        // emoticon handling.
        String prefix = getContext().getString(R.string.rce_search_file_prefix) + " ";
        String str = prefix + content.getName();
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
        ForegroundColorSpan span = new ForegroundColorSpan(getContext().getResources().getColor(R.color.qf_color_text_link));
        ssb.setSpan(span, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvReferenceFileName.setText(ssb);
    }

    private void setImageType(ImageMessage content) {
        Uri imageUri = null;
        // A null media URL skips loading, so the image view keeps whatever it showed before.
        if(content.getMediaUrl() != null) {
            imageUri = content.getMediaUrl();
        }
        if(imageUri != null) {
            GlideKitImageEngine.getInstance().loadImage(ivReference.getContext(), imageUri, ivReference);
        }
    }

    private void setGIFImageType(GIFMessage content) {
        Uri imageUri = null;
        // Loads through the same image engine as still images; a null media URL leaves the view
        // unchanged.
        if(content.getMediaUrl() != null) {
            imageUri = content.getMediaUrl();
        }
        if(imageUri != null) {
            GlideKitImageEngine.getInstance().loadImage(ivReference.getContext(), imageUri, ivReference);
        }
    }

    private void setEmotionType(EmotionMessage content) {
        Uri imageUri = null;
        // The emotion's URL string is parsed into a Uri; a null URL skips the load.
        String url = content.getUrl();
        if (url != null) {
            imageUri = Uri.parse(url);
        }
        if (imageUri != null) {
            GlideKitImageEngine.getInstance().loadImage(ivReference.getContext(), imageUri, ivReference);
        }
    }

    private void setTextType(TextMessage content) {
        // Text size comes from the quote view so emoticons match the surrounding text.
        SpannableStringBuilder ssb = createSpan(content.getContent(), tvReferenceMessage.getTextSize());
        tvReferenceMessage.setText(ssb);
    }

    private void setOGUrlType(OGUrlParserContentMessage content) {
        SpannableStringBuilder ssb = createSpan(content.getContent(), tvReferenceMessage.getTextSize());
        tvReferenceMessage.setText(ssb);
    }

    private void setDeltaType(DeltaContentMessage content) {
        // Only the Delta message's digest is shown, not its formatted body.
        SpannableStringBuilder ssb = createSpan(content.getDigest(), tvReferenceMessage.getTextSize());
        tvReferenceMessage.setText(ssb);
    }

    /**
     * Wraps the text in a builder and applies emoticon handling sized to textSize; shared by the
     * text, link-preview, Delta and QWork previews.
     */
    private SpannableStringBuilder createSpan(String content, float textSize) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(content);
        AndroidTextEmotionController.ensure(ssb, textSize);
        return ssb;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Replacing the context changes which context later resource lookups and digests use.
     */
    public void setContext(Context context) {
        this.context = context;
    }
}
