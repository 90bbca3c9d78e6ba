/*
 * Binds a favorited reply, stored as a ReferenceMessage. The content is decoded, attached to the
 * Message from renderMessage and saved into the UIFavoritesInfo. The sender's portrait and name
 * are fetched asynchronously through UserTask and applied only while the holder is still bound to
 * that sender. The reply text and a preview of the quoted content are set immediately.
 * setReferenceContent chooses a per-type setter for the quoted content and shows exactly one of
 * three preview views: the text line, the preview image, or the file-name line.
 */
package com.brivario.teams.favorites.viewholder;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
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
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.userinfo.model.GroupUserInfo;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.FileMessage;
import io.rong.message.GIFMessage;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;

public class ReferenceFavoritesViewHolder extends BaseFeedViewHolder {

    /**
     * Holds the sender's circular portrait. It is cleared on each update and filled only by the
     * staff-info callback.
     */
    private ImageView imageView;

    private TextView tvStaffName;
    private TextView tvSendMessage;
    private TextView tvReferenceName;
    private TextView tvReferenceFileName;
    private TextView tvReferenceMessage;
    private ImageView ivReference;
    /**
     * Sender id from the most recent update. The staff-info callback compares its own captured id
     * against this field to drop replies meant for an earlier bind.
     */
    private String boundSenderId;

    public ReferenceFavoritesViewHolder(Context context, View itemView) {
        super(context, itemView);
        imageView = itemView.findViewById(R.id.rc_img);
        tvStaffName = itemView.findViewById(R.id.tv_staff_name);
        tvSendMessage = itemView.findViewById(R.id.tv_send_message);
        tvReferenceName = itemView.findViewById(R.id.rce_msg_tv_reference_name);
        tvReferenceFileName = itemView.findViewById(R.id.rce_msg_tv_reference_file_name);
        tvReferenceMessage = itemView.findViewById(R.id.rce_msg_tv_reference_content);
        ivReference = itemView.findViewById(R.id.rce_msg_iv_reference);
    }

    @Override
    public void update(UIFavoritesInfo info) {
        super.update(info);
        Message message = renderMessage(info);
        // The favorite must decode as a ReferenceMessage; content of any other class throws
        // ClassCastException before any view is touched.
        ReferenceMessage referenceMessage =
                (ReferenceMessage)
                        FavoritesUtils.renderByteToMessageContent(
                                getContext(),
                                message,
                                info.getFavoritesInfo().getType(),
                                info.getFavoritesInfo().getFavoritesContentInfo().getContent()
                                        .getBytes());
        message.setContent(referenceMessage);
        info.setMessage(message);

        // Portrait and name are cleared, then written only in the success callback for the sender
        // currently bound. If it never succeeds, those views stay empty.
        final String senderId = info.getFavoritesInfo().getFavoritesContentInfo().getSenderId();
        // The field is set before the request starts. If update runs again for another item before
        // the reply arrives, the field then holds the new sender, and the old callback's check
        // rejects its result.
        boundSenderId = senderId;
        // Clearing first stops a reused row from showing the previous item's portrait and name
        // while the lookup is pending.
        imageView.setImageDrawable(null);
        tvStaffName.setText(null);
        UserTask.getInstance()
                .getStaffInfo(
                        senderId,
                        new SimpleResultCallback<StaffInfo>() {
                            @Override
                            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                                // TextUtils.equals also treats two nulls as equal. A null sender
                                // id therefore passes this check when the bound id is null too.
                                if (!TextUtils.equals(senderId, boundSenderId)) {
                                    return;
                                }
                                String url = staffInfo.getPortraitUrl();
                                // fall back to a generated avatar when the staff has no portrait
                                if (TextUtils.isEmpty(url)) {
                                    url = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
                                }
                                GlideKitImageEngine.getInstance()
                                        .loadCirclePortraitImage(
                                                imageView.getContext(), url, imageView);
                                tvStaffName.setText(staffInfo.getName());
                            }
                        });

        // The reply's edit-send text is set independently of the staff lookup, so it appears even
        // when that lookup never succeeds.
        tvSendMessage.setText(referenceMessage.getEditSendText());
        setReferenceContent(referenceMessage);
    }

    /**
     * Dispatches on the quoted content's runtime class. Text, RichContent, OGUrlParser,
     * DeltaContent and QWorkSession fill the text line. Image, GIF and Emotion load into the
     * preview image. File fills the file-name line. Each branch makes exactly one of the three
     * views visible. Content of any other class, or null, matches no branch and leaves all three
     * views' visibility and contents unchanged.
     */
    private void setReferenceContent(ReferenceMessage referenceMessage) {
        MessageContent message = referenceMessage.getReferenceContent();
        if (message instanceof TextMessage) {
            setTextType((TextMessage) message);
            tvReferenceMessage.setVisibility(View.VISIBLE);
            ivReference.setVisibility(View.GONE);
            tvReferenceFileName.setVisibility(View.GONE);
        } else if (message instanceof ImageMessage) {
            setImageType((ImageMessage) message);
            tvReferenceMessage.setVisibility(View.GONE);
            ivReference.setVisibility(View.VISIBLE);
            tvReferenceFileName.setVisibility(View.GONE);
        } else if (message instanceof GIFMessage) {
            setGIFImageType((GIFMessage) message);
            tvReferenceMessage.setVisibility(View.GONE);
            ivReference.setVisibility(View.VISIBLE);
            tvReferenceFileName.setVisibility(View.GONE);
        } else if (message instanceof EmotionMessage) {
            setEmotionType((EmotionMessage) message);
            tvReferenceMessage.setVisibility(View.GONE);
            ivReference.setVisibility(View.VISIBLE);
            tvReferenceFileName.setVisibility(View.GONE);
        } else if (message instanceof FileMessage){
            setFileType((FileMessage) message);
            tvReferenceMessage.setVisibility(View.GONE);
            ivReference.setVisibility(View.GONE);
            tvReferenceFileName.setVisibility(View.VISIBLE);
        } else if (message instanceof RichContentMessage){
            setRichType((RichContentMessage) message);
            tvReferenceMessage.setVisibility(View.VISIBLE);
            ivReference.setVisibility(View.GONE);
            tvReferenceFileName.setVisibility(View.GONE);
        } else if (message instanceof OGUrlParserContentMessage){
            setOGUrlType((OGUrlParserContentMessage) message);
            tvReferenceMessage.setVisibility(View.VISIBLE);
            ivReference.setVisibility(View.GONE);
            tvReferenceFileName.setVisibility(View.GONE);
        } else if (message instanceof DeltaContentMessage){
            setDeltaType((DeltaContentMessage) message);
            tvReferenceMessage.setVisibility(View.VISIBLE);
            ivReference.setVisibility(View.GONE);
            tvReferenceFileName.setVisibility(View.GONE);
        } else if (message instanceof QWorkSessionMessage) {
            setQWorkType((QWorkSessionMessage) message);
            tvReferenceMessage.setVisibility(View.VISIBLE);
            ivReference.setVisibility(View.GONE);
            tvReferenceFileName.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the QWork conversation digest in the text line, passed through createSpan at that
     * line's text size.
     */
    private void setQWorkType(QWorkSessionMessage message) {
        SpannableStringBuilder spannableStringBuilder =
                createSpan(
                        message.conversationDigest(getContext()),
                        tvReferenceMessage.getTextSize());
        tvReferenceMessage.setText(spannableStringBuilder);
    }

    /**
     * Builds the link label, a space and the title, for example label "L" and title "T" give "L
     * T". The whole string is coloured with the link colour, then run through
     * AndroidTextEmotionController.ensure at the text line's size.
     */
    private void setRichType(RichContentMessage message) {
        String name = getContext().getString(R.string.rc_reference_link) + " " + message.getTitle();
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(name);
        spanBuilder.setSpan(
                new ForegroundColorSpan(
                        getContext().getResources().getColor(R.color.qf_color_text_link)),
                0,
                name.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        AndroidTextEmotionController.ensure(spanBuilder, tvReferenceMessage.getTextSize());
        tvReferenceMessage.setText(spanBuilder);
    }

    /**
     * Builds the file prefix string, a space and the file name, and colours the whole string with
     * the link colour. The result goes to the file-name line, with no emoticon pass.
     */
    private void setFileType(FileMessage message) {
        String name = getContext().getString(R.string.rce_search_file_prefix) + " " + message.getName();
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(name);
        spanBuilder.setSpan(
                new ForegroundColorSpan(
                        getContext().getResources().getColor(R.color.qf_color_text_link)),
                0,
                name.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvReferenceFileName.setText(spanBuilder);
    }

    /**
     * Loads the quoted image's full media URL, not its thumbnail, into the preview image. When the
     * URL is null, no load is started.
     */
    private void setImageType(ImageMessage message) {
        Uri imageUri = message.getMediaUrl() != null ? message.getMediaUrl() : null;
        if (imageUri != null) {
            GlideKitImageEngine.getInstance()
                    .loadImage(ivReference.getContext(), imageUri, ivReference);
        }
    }

    /**
     * Same as the image case but for a GIFMessage's media URL. A null URL starts no load.
     */
    private void setGIFImageType(GIFMessage message) {
        Uri gifUri = message.getMediaUrl() != null ? message.getMediaUrl() : null;
        if (gifUri != null) {
            GlideKitImageEngine.getInstance()
                    .loadImage(ivReference.getContext(), gifUri, ivReference);
        }
    }

    /**
     * The emotion URL is a string, so it is parsed into a Uri before loading. A null URL skips the
     * load.
     */
    private void setEmotionType(EmotionMessage message) {
        Uri gifUri = message.getUrl() != null ? Uri.parse(message.getUrl()) : null;
        if (gifUri != null) {
            GlideKitImageEngine.getInstance()
                    .loadImage(ivReference.getContext(), gifUri, ivReference);
        }
    }

    /**
     * Quoted plain text goes through createSpan at the text line's size.
     */
    private void setTextType(TextMessage message) {
        SpannableStringBuilder spannableStringBuilder =
                createSpan(message.getContent(), tvReferenceMessage.getTextSize());
        tvReferenceMessage.setText(spannableStringBuilder);
    }

    /**
     * For a quoted link, the raw content string is shown rather than any parsed title.
     */
    private void setOGUrlType(OGUrlParserContentMessage message) {
        SpannableStringBuilder spannableStringBuilder =
                createSpan(message.getContent(), tvReferenceMessage.getTextSize());
        tvReferenceMessage.setText(spannableStringBuilder);
    }

    /**
     * For delta content, only getDigest is shown, via createSpan.
     */
    private void setDeltaType(DeltaContentMessage message) {
        SpannableStringBuilder spannableStringBuilder =
                createSpan(message.getDigest(), tvReferenceMessage.getTextSize());
        tvReferenceMessage.setText(spannableStringBuilder);
    }

    /**
     * Shared by the text-line previews. It wraps the string in a builder and runs
     * AndroidTextEmotionController.ensure with the given size. Every call site passes
     * tvReferenceMessage's current text size.
     */
    private SpannableStringBuilder createSpan(String content, float textSize) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(content);
        AndroidTextEmotionController.ensure(spannableStringBuilder, textSize);
        return spannableStringBuilder;
    }

    /**
     * Resolves a name from UserDataCacheManager. In group conversations, a cached group nickname
     * for senderId in the message's target group wins. Otherwise, or when no group entry is
     * cached, the cached user name is used. It returns null when uiMessage has no sender id or
     * neither cache has an entry. The guard tests uiMessage's sender, while both lookups use the
     * senderId parameter.
     */
    private String getDisplayName(UiMessage uiMessage, String senderId) {
        if (uiMessage.getSenderUserId() != null) {
            if (uiMessage.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                GroupUserInfo groupUserInfo =
                        UserDataCacheManager.getInstance()
                                .getGroupUserInfo(uiMessage.getTargetId(), senderId);

                if (groupUserInfo != null) {
                    return groupUserInfo.getNickname();
                }
            }

            UserInfo userInfo = UserDataCacheManager.getInstance().getUserInfo(senderId);
            if (userInfo != null) {
                return userInfo.getName();
            }
        }
        return null;
    }
}
