/*
 * Renders a chat row for a reference (quote) message: the user's new text shown with a quoted part
 * that may be text, an image, a file or a rich link. newView inflates the layout and caches its
 * views in a ViewHolder tag. bindView resets that recycled state, aligns the bubble by direction,
 * shows the quoted author's name and passes each part to a type-specific setter. Text goes through
 * setTextContent, which may defer rendering and then calls dealAt to colour @mentions, using the
 * shared userIds list and the helpers requestUserInfoSetData, filterAll and
 * getChildIndexFromString. Taps open a zoom, web, file-preview or picture-pager screen, and long
 * presses go to onItemLongClick.
 */
package cn.rongcloud.rce.kit.reference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.provider.utils.UnreadImageSpan;
import cn.rongcloud.rce.kit.ui.chat.MessageZoomActivity;
import cn.rongcloud.rce.kit.ui.chat.mentioned.MentionedInfoBean;
import cn.rongcloud.rce.kit.ui.chat.provider.spannable.CustomClickableSpan;
import cn.rongcloud.rce.kit.ui.util.Const;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.model.GroupMemberInfo;
import com.google.gson.Gson;

import io.rong.imkit.emoticon.AndroidTextEmotionController;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.tools.RongWebviewActivity;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 引用消息ItemProvider
 */
@ProviderTag(messageContent = ReferenceMessage.class, showReadState = true, showProgress = false)
public class ReferenceMessageItemProvider extends IContainerItemProvider.MessageProvider<ReferenceMessage> {
    /**
     * Marks mentions: dealAt only searches for mentions when the text contains this symbol, and
     * requestUserInfoSetData puts it in front of member names before matching.
     */
    private final String CALL_TARGET_USER_SYMBOL = "@";
    /**
     * Shared by every bind this provider performs; dealAt creates it on first use and clears it on
     * later calls, so it only holds the ids for the row being processed now.
     */
    private List<String> userIds;

    @Override
    public View newView(Context context, ViewGroup group) {
        // Inflated with a null parent, so the root view gets no layout params from group at this
        // point.
        View view = LayoutInflater.from(context).inflate(R.layout.rce_message_reference, null);

        // The holder is filled once per inflated view so that binds never repeat these lookups.
        ViewHolder holder = new ViewHolder();
        holder.referenceLlyMsgSend = (LinearLayout) view.findViewById(R.id.lly_msg_send);
        holder.referenceLlyMsgReference = (LinearLayout) view.findViewById(R.id.lly_msg_reference);
        holder.referenceName = (TextView) view.findViewById(R.id.rce_msg_tv_reference_name);
        holder.referenceFileName = (TextView) view.findViewById(R.id.rce_msg_tv_reference_file_name);
        holder.referenceContent = (ReferenceAutoLinkTextView) view.findViewById(R.id.rce_msg_tv_reference_content);
        holder.referenceSendContent = (ReferenceAutoLinkTextView) view.findViewById(R.id.rce_msg_tv_reference_sendcontent);
        holder.referenceImg = (AsyncImageView) view.findViewById(R.id.rce_msg_iv_reference);

        // bindView reads this holder back from the tag on every bind.
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View v, int position, ReferenceMessage content, UIMessage message) {

        ViewHolder viewHolder = (ViewHolder) v.getTag();
        // Recycled rows may still show an earlier message, so all three texts are cleared before
        // anything is filled.
        viewHolder.referenceName.setText("");
        viewHolder.referenceContent.setText("");
        viewHolder.referenceSendContent.setText("");
        // Clearing these tags also makes any deferred render that setTextContent posted for the
        // old message drop out, because its runnable checks that the tag still holds its own
        // builder.
        viewHolder.referenceContent.setTag(R.id.rce_msg_tv_reference_content, null);
        viewHolder.referenceSendContent.setTag(R.id.rce_msg_tv_reference_content, null);

        // Sent messages put both the new-text bubble and the quoted block on the right, with the
        // right bubble and the sent title colour; received messages mirror this on the left.
        if (message.getMessageDirection() == Message.MessageDirection.SEND) {
            ((LinearLayout.LayoutParams) viewHolder.referenceLlyMsgSend.getLayoutParams()).gravity = Gravity.RIGHT;
            ((LinearLayout.LayoutParams) viewHolder.referenceLlyMsgReference.getLayoutParams()).gravity = Gravity.RIGHT;
            viewHolder.referenceLlyMsgSend.setBackgroundResource(R.drawable.comm_ic_bubble_right);
            viewHolder.referenceName.setTextColor(ContextCompat.getColor(v.getContext(), R.color.rce_reference_sent_title));
        } else {
            ((LinearLayout.LayoutParams) viewHolder.referenceLlyMsgSend.getLayoutParams()).gravity = Gravity.LEFT;
            ((LinearLayout.LayoutParams) viewHolder.referenceLlyMsgReference.getLayoutParams()).gravity = Gravity.LEFT;
            viewHolder.referenceLlyMsgSend.setBackgroundResource(R.drawable.comm_ic_bubble_left);
            viewHolder.referenceName.setTextColor(ContextCompat.getColor(v.getContext(), R.color.rce_reference_received_title));
        }

        // The name falls back to the raw user id when getDisplayName finds nothing, and is
        // followed by a full-width colon.
        if (content.getUserId() != null) {
            String displayName = getDisplayName(message, content.getUserId());
            viewHolder.referenceName.setText((displayName != null ? displayName : content.getUserId()) + "：");
        }

        // The user's own new text takes the same path as quoted text, so it also gets the emoticon
        // pass, the long-text deferral and @mention colouring.
        if (content.getEditSendText() != null) {
            viewHolder.referenceSendContent.setText(content.getEditSendText());
            SpannableStringBuilder spannable = createSpan(content.getEditSendText());
            setTextContent(viewHolder.referenceSendContent, content, message, spannable);
        }

        // With no quoted content only the name and the new text are filled, and the quoted views
        // keep their current visibility.
        if (content.getReferenceContent() == null) return;

        // Each branch fills its part and then shows only the view that part uses: the text view
        // for text and rich links, the image view for images, and the file-name view for files.
        if (content.getReferenceContent() instanceof TextMessage) {

            setTextType(v, viewHolder, position, content, message);

            viewHolder.referenceContent.setVisibility(View.VISIBLE);
            viewHolder.referenceImg.setVisibility(View.GONE);
            viewHolder.referenceFileName.setVisibility(View.GONE);

        } else if (content.getReferenceContent() instanceof ImageMessage) {
            setImageType(viewHolder, position, content, message);

            viewHolder.referenceContent.setVisibility(View.GONE);
            viewHolder.referenceImg.setVisibility(View.VISIBLE);
            viewHolder.referenceFileName.setVisibility(View.GONE);
        } else if (content.getReferenceContent() instanceof FileMessage) {
            setFileType(v, viewHolder, position, content, message);

            viewHolder.referenceContent.setVisibility(View.GONE);
            viewHolder.referenceImg.setVisibility(View.GONE);
            viewHolder.referenceFileName.setVisibility(View.VISIBLE);
        } else if (content.getReferenceContent() instanceof RichContentMessage) {

            setRichType(v, viewHolder, position, content, message);

            viewHolder.referenceContent.setVisibility(View.VISIBLE);
            viewHolder.referenceImg.setVisibility(View.GONE);
            viewHolder.referenceFileName.setVisibility(View.GONE);
        }
    }

    private void dealAt(TextView contentText, ReferenceMessage content, UIMessage message, SpannableStringBuilder spannable) {
        String contentString = spannable.toString();
        MentionedInfo mentionedInfo = content.getMentionedInfo();
        if (contentString.contains(CALL_TARGET_USER_SYMBOL) && mentionedInfo != null && mentionedInfo.getType() != null) {
            String extraStr = content.getExtra();
            // isNoType is true when the extra field is null or empty, and it decides where the
            // mentioned ids come from.
            boolean isNoType = extraStr == null || extraStr.isEmpty();
            if (userIds == null) {
                userIds = new ArrayList<>();
            } else {
                // The same list object is reused, so ids left over from an earlier row are removed
                // here.
                userIds.clear();
            }
            // An ALL mention with a non-empty extra takes its ids from the JSON userIdList in the
            // extra, parsed by Gson into MentionedInfoBean; a null or empty list adds nothing.
            if (extraStr != null && !extraStr.isEmpty() && mentionedInfo.getType() == MentionedInfo.MentionedType.ALL) {
                Gson gson = new Gson();
                MentionedInfoBean mentionedInfoBean = gson.fromJson(extraStr, MentionedInfoBean.class);
                if (mentionedInfoBean != null) {
                    List<String> mentionedList = mentionedInfoBean.getUserIdList();
                    if (mentionedList != null && mentionedList.size() > 0) {
                        userIds.addAll(mentionedList);
                    }
                }
                //有NOTYPE不正常的Extra字段就解析群成员，没有就AT所有人
            } else if (!(!isNoType && mentionedInfo.getType() == MentionedInfo.MentionedType.ALL)) {
                // A PART mention with no extra uses the ids carried in the mention info. A PART
                // mention with an extra, or an ALL mention without one, adds no ids and so ends up
                // in filterAll.
                if (isNoType && mentionedInfo.getType() == MentionedInfo.MentionedType.PART) {
                    if (mentionedInfo.getMentionedUserIdList() != null)
                        userIds.addAll(mentionedInfo.getMentionedUserIdList());
                }
            }
            // With ids, each one is looked up and coloured in turn on the same spannable; with
            // none, only the all-members tokens are coloured before the text is set.
            if (userIds != null && !userIds.isEmpty()) {
                for (String str : userIds)
                    requestUserInfoSetData(contentText, spannable, contentString, message, str);
            } else {
                filterAll(spannable, contentString);
                contentText.setText(spannable);
            }
        } else {
            contentText.setText(spannable);
        }
    }

    /**
     * Colours every occurrence of the symbol plus one group member's stored name and sets the text
     * again; dealAt calls it once per mentioned id.
     */
    private void requestUserInfoSetData(TextView contentText, SpannableStringBuilder spannable, String contentString, UIMessage message, String userId) {
        // The member is read from the local database for the conversation's target id, so only
        // members stored there can match.
        GroupMemberInfo groupMemberInfo = GroupTask.getInstance().getGroupMemberFromDb(message.getTargetId(), userId);
        String name = groupMemberInfo.getName();
        String mentionedName = CALL_TARGET_USER_SYMBOL + name;
        // An empty name would turn mentionedName into a bare symbol, so the name must also be
        // non-empty before any span is added.
        if (contentString.contains(mentionedName) && !TextUtils.isEmpty(name)) {
            List<Integer> getTwoIntegers = getChildIndexFromString(contentString, mentionedName);
            HashMap<String, Long> respondUserIds = null;
            // respondUserIds lists the users who responded to the read receipt; it stays null when
            // the message carries no receipt info.
            if (message.getReadReceiptInfo() != null) {
                respondUserIds = message.getReadReceiptInfo().getRespondUserIdList();
            }
            // The same colour, click and receipt spans are applied at each index where the mention
            // occurs.
            for (Integer i : getTwoIntegers) {

                // g is the index just past the mention: for the text "@ab hi" and the name "ab",
                // the mention covers 0 to 3 and g is 3.
                int g = i + mentionedName.length();
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MultiDexApp.getContext(), R.color.rce_change_text_blue))
                        , i, (i + mentionedName.length()), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // The clickable span carries the member id, so tapping the mention acts on that
                // member.
                spannable.setSpan(new CustomClickableSpan(groupMemberInfo.getMemberId()),
                        i, i + mentionedName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                // Only for sent messages, and only when a character follows the mention, an
                // UnreadImageSpan covers that one character (g to g+1) and is told whether this
                // user is in the receipt map; in the example it covers the space at index 3.
                if (message.getMessageDirection() == Message.MessageDirection.SEND && g + 1 <= spannable.length()) {
                    spannable.setSpan(new UnreadImageSpan(respondUserIds != null ? respondUserIds.containsKey(userId) : false),
                            g, g + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        }
        // The text is set whether or not the name matched, so the latest spans show after each id.
        contentText.setText(spannable);
    }

    /**
     * Colours every occurrence of r; only when r does not occur at all are the occurrences of r1
     * coloured, so if both appear only r is coloured.
     */
    private void filterAll(SpannableStringBuilder spannable, String contentString) {
        String r = "@所有人";
        String r1 = "@ALL";
        if (contentString.contains(r)) {
            int aLen = r.length();
            List<Integer> getTwoIntegers = getChildIndexFromString(contentString, r);
            for (int i = 0; i < getTwoIntegers.size(); i++) {
                Integer startIndex = getTwoIntegers.get(i);
                // startIndex is already the start of an occurrence, so indexOf returns it
                // unchanged and the span starts there.
                int endIndex = contentString.indexOf(r, startIndex);
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MultiDexApp.getContext(), R.color.rce_change_text_blue)),
                        endIndex,
                        endIndex + aLen,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        } else if (contentString.contains(r1)) {
            int aLen2 = r1.length();
            List<Integer> getTwoIntegers = getChildIndexFromString(contentString, r1);
            for (int i = 0; i < getTwoIntegers.size(); i++) {
                Integer startIndex = getTwoIntegers.get(i);
                int endIndex = contentString.indexOf(r1, startIndex);
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MultiDexApp.getContext(), R.color.rce_change_text_blue)),
                        endIndex,
                        endIndex + aLen2,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private List<Integer> getChildIndexFromString(String contentString, String key) {
        List<Integer> progressList = new ArrayList<>();
        int startIndex = 0;
        while (contentString.indexOf(key, startIndex) != -1) {
            int index = contentString.indexOf(key, startIndex);
            progressList.add(index);
            startIndex = index + key.length();
        }
        return progressList;
    }

    /**
     * Shows a rich-link quote as its title in the link colour, after the link prefix string and a
     * space; a tap opens the link in the web view.
     */
    private void setRichType(final View v, ViewHolder viewHolder, final int position, final ReferenceMessage content, final UIMessage message) {
        viewHolder.referenceContent.setOnClickListener(null);

        if (content != null && content.getReferenceContent() != null) {
            viewHolder.referenceContent.setOnClickListener(null);

            final RichContentMessage richContentMessage = (RichContentMessage) content.getReferenceContent();
            // The prefix string comes from resources, so the label changes with the device
            // language.
            String src = v.getContext().getString(R.string.rce_reference_link);
            String title = src + " " + richContentMessage.getTitle();

            SpannableStringBuilder builder = new SpannableStringBuilder(title);
            // The link colour covers the whole title.
            builder.setSpan(new ForegroundColorSpan(v.getContext().getResources().getColor(R.color.color_text_link)), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            AndroidTextEmotionController.ensure(builder);

            // setTextContent is given the builder that already has the link colour, and then adds
            // mention handling on top.
            setTextContent(viewHolder.referenceContent, content, message, builder);

            // The listener captures richContentMessage, so a tap opens the URL of the message
            // bound here, passed under the "url" key.
            viewHolder.referenceContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(v.getContext(), RongWebviewActivity.class);
                        intent.setPackage(v.getContext().getPackageName());
                        intent.putExtra("url", richContentMessage.getUrl());
                        v.getContext().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Long presses go to the provider's shared long-click handling and return true, so no
            // click follows them.
            viewHolder.referenceContent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemLongClick(v, position, content, message);
                    return true;
                }
            });
        }
    }

    /**
     * Shows a file quote as the file prefix string plus the file name on the file-name view; a tap
     * opens ReferenceFilePreviewActivity.
     */
    private void setFileType(View v, ViewHolder viewHolder, final int position, final ReferenceMessage content, final UIMessage message) {
        viewHolder.referenceContent.setOnClickListener(null);

        if (content != null && content.getReferenceContent() != null) {
            viewHolder.referenceContent.setOnClickListener(null);

            final FileMessage fileMessage = (FileMessage) content.getReferenceContent();
            String src = v.getContext().getString(R.string.rce_search_file_prefix);
            String title = src + " " + fileMessage.getName();

            SpannableStringBuilder builder = new SpannableStringBuilder(title);
            // 33 is the value of Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, the same flag setRichType
            // names.
            builder.setSpan(new ForegroundColorSpan(v.getContext().getResources().getColor(R.color.color_text_link)), 0, title.length(), 33);

            // File names go straight onto their own view, with no emoticon pass and no mention
            // handling.
            viewHolder.referenceFileName.setText(builder);

            viewHolder.referenceFileName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent();
                        intent.setClass(v.getContext(), ReferenceFilePreviewActivity.class);
                        intent.setPackage(v.getContext().getPackageName());
                        // The file is read again from the bound message's content instead of using
                        // the captured fileMessage. The whole message and its current progress are
                        // sent as well, under the "Message" and "Progress" keys.
                        intent.putExtra("FileMessage", (FileMessage) ((ReferenceMessage) message.getMessage().getContent()).getReferenceContent());
                        intent.putExtra("Message", message.getMessage());
                        intent.putExtra("Progress", message.getProgress());
                        v.getContext().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            viewHolder.referenceFileName.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemLongClick(v, position, content, message);
                    return true;
                }
            });
        }
    }

    /**
     * Shows the quoted image's thumbnail; a tap opens ReferencePicturePagerActivity.
     */
    private void setImageType(ViewHolder viewHolder, final int position, final ReferenceMessage content, final UIMessage message) {
        viewHolder.referenceContent.setOnClickListener(null);

        if (content != null && content.getReferenceContent() != null) {
            ImageMessage im = (ImageMessage) content.getReferenceContent();
            Uri thumbUri = null;

            // The first non-null source wins: the thumbnail, then the local path, then the media
            // URL. If all three are null, setResource is not called.
            if (im.getThumUri() != null)
                thumbUri = im.getThumUri();
            else if (im.getLocalPath() != null)
                thumbUri = im.getLocalPath();
            else if (im.getMediaUrl() != null)
                thumbUri = im.getMediaUrl();

            if (thumbUri != null) {
                viewHolder.referenceImg.setResource(thumbUri);
            }

            // Taps go to the image view itself, since the text view is hidden for image quotes.
            viewHolder.referenceImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(v.getContext(), ReferencePicturePagerActivity.class);
                        intent.setPackage(v.getContext().getPackageName());
                        // The whole reference message is passed, and ReferencePicturePagerActivity
                        // unwraps the quoted ImageMessage from it under the same Const.MESSAGE
                        // key.
                        intent.putExtra(Const.MESSAGE, message.getMessage());
                        v.getContext().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            viewHolder.referenceImg.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemLongClick(v, position, content, message);
                    return true;
                }
            });
        }
    }

    /**
     * Renders quoted text with the same deferral and mention handling as the user's new text; a
     * tap opens MessageZoomActivity.
     */
    private void setTextType(View v, ViewHolder viewHolder, final int position, final ReferenceMessage content, final UIMessage message) {
        if (content != null && content.getReferenceContent() != null) {
            TextMessage referenceTextMessage = (TextMessage) content.getReferenceContent();
            // The quoted text gets its own builder, which goes into setTextContent in the same way
            // the new text does.
            SpannableStringBuilder builder = createSpan(referenceTextMessage.getContent());

            setTextContent(viewHolder.referenceContent, content, message, builder);

            viewHolder.referenceContent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemLongClick(v, position, content, message);
                    return true;
                }
            });
            viewHolder.referenceContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), MessageZoomActivity.class);
                    // The full bound message goes under the "MessageAmplification" key, not just
                    // the quoted text.
                    intent.putExtra("MessageAmplification", message.getMessage());
                    v.getContext().startActivity(intent);
                    // overridePendingTransition exists only on Activity, so the fade applies only
                    // when the view's context is one.
                    if (v.getContext() instanceof Activity) {
                        ((Activity) v.getContext()).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                }
            });
        }
    }

    /**
     * Taps are handled by the listeners that the type setters attach to each part, so the
     * row-level click does nothing.
     */
    @Override
    public void onItemClick(View view, int position, ReferenceMessage content, UIMessage message) {

    }

    @Override
    public Spannable getContentSummary(ReferenceMessage data) {
        // The summary uses only the user's new text and leaves out the quoted part.
        return new SpannableString(AndroidTextEmotionController.ensure(data.getEditSendText()));
    }

    /**
     * Holds the views that newView looks up once, so bindView can reuse them on every bind.
     */
    private static class ViewHolder {
        TextView referenceName;
        TextView referenceFileName;
        ReferenceAutoLinkTextView referenceContent;
        ReferenceAutoLinkTextView referenceSendContent;
        LinearLayout referenceLlyMsgSend;
        LinearLayout referenceLlyMsgReference;
        AsyncImageView referenceImg;
    }

    /**
     * Used for both the user's new text and quoted text, so both get the same emoticon pass before
     * they are rendered.
     */
    private SpannableStringBuilder createSpan(String editSendText) {
        SpannableStringBuilder builder = new SpannableStringBuilder(editSendText);
        AndroidTextEmotionController.ensure(builder);
        return builder;
    }

    /**
     * Tags view with builder, renders it, and then runs dealAt to add the mention spans.
     */
    private void setTextContent(final TextView view, final ReferenceMessage content, final UIMessage message, final SpannableStringBuilder builder) {
        int contentLength = builder.length();
        view.setTag(R.id.rce_msg_tv_reference_content, builder);
        // Text longer than 0x1F4 (500) characters on a view that has a Handler is rendered 50 ms
        // later; shorter text, or a view with no handler, renders at once. A 600-character quote
        // is therefore deferred.
        if (view.getHandler() != null && contentLength > 0x1F4) {
            view.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If bindView or a later setTextContent call has replaced the tag since this
                    // was posted, the render belongs to an older bind and is skipped.
                    if (view.getTag(R.id.rce_msg_tv_reference_content) != builder) return;
                    view.setText(builder);
                    dealAt(view, content, message, builder);
                }
            }, 50);
        } else {
            view.setText(builder);
            dealAt(view, content, message, builder);
        }
    }


    /**
     * Returns the group nickname in group conversations when group info exists, otherwise the
     * user's name, otherwise null. A group entry returns its nickname as it is, even when null,
     * without falling back to the user's name, and nothing is looked up when the message has no
     * sender id.
     */
    private String getDisplayName(UIMessage mData, String userId) {
        if (mData.getSenderUserId() != null) {
            if (mData.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                GroupUserInfo info = RongUserInfoManager.getInstance().getGroupUserInfo(mData.getTargetId(), userId);
                if (info != null) {
                    return info.getNickname();
                }
            }
            UserInfo user = RongUserInfoManager.getInstance().getUserInfo(userId);
            if (user != null) {
                return user.getName();
            }
        }
        return null;
    }
}
