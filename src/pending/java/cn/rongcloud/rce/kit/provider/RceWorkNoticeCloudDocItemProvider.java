/*
 * Renders cloud-document work-notice text messages as a fixed-width card with a title, a partly
 * highlighted sentence and a control that opens the document in the in-app web page. newView
 * inflates the card and stores a ViewHolder as the view tag. bindView, which must run on a view
 * made by newView, sizes the bubble and calls processText. processText parses the message extra as
 * JSON into Extra, picks the title from WorkNoticeConst.titleNameMap, builds the sentence through
 * getContentSpannable by typeId, and binds a click that joins baseUrl and link into the page
 * address.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.provider.model.WorkNoticeConst;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import io.rong.imkit.rcelib.FeatureConfigManager;
import cn.rongcloud.widget.ListItemTextView;

import com.google.gson.Gson;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.utilities.RongUtils;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

@ProviderTag(
        messageContent = TextMessage.class,
        showReadState = true
)
public class RceWorkNoticeCloudDocItemProvider extends IContainerItemProvider.MessageProvider<TextMessage> {
    private static final String TAG = "RceWorkNoticeCloudDocItemProvider";

    public RceWorkNoticeCloudDocItemProvider() {
    }

    public Spannable getContentSummary(TextMessage data) {
        return null;
    }

    public Spannable getContentSummary(Context context, TextMessage data) {
        return null;
    }

    public void onItemClick(View view, int position, TextMessage content, UIMessage message) {
    }

    public View newView(Context context, ViewGroup group) {
        // With a null parent the XML root's layout params are not applied, which is why bindView
        // sets FrameLayout params on llyContent itself.
        View view = LayoutInflater.from(context).inflate(R.layout.rce_item_worknotice_clouddoc_text_message, (ViewGroup) null);
        RceWorkNoticeCloudDocItemProvider.ViewHolder holder = new RceWorkNoticeCloudDocItemProvider.ViewHolder();
        holder.llyContent = view.findViewById(R.id.lly_content);
        holder.tvTitle = view.findViewById(R.id.tv_title);
        holder.tvText = view.findViewById(R.id.tv_text);
        holder.livSubmit = view.findViewById(R.id.liv_submit);
        // bindView casts this tag back, so every view it receives must have come from newView.
        view.setTag(holder);

        // Returning true claims every touch the card's children leave unhandled, so only livSubmit
        // reacts to taps; onItemClick is empty to match.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 消费触摸事件
                return true;
            }
        });
        
        return view;
    }

    public void bindView(View v, int position, TextMessage data, UIMessage message) {
        RceWorkNoticeCloudDocItemProvider.ViewHolder holder = (RceWorkNoticeCloudDocItemProvider.ViewHolder) v.getTag();
        if (holder.llyContent != null) {
            holder.llyContent.setBackgroundResource(R.drawable.comm_ic_bubble_work_notice);
            // Private chats whose sender is in getRobotNoAvatarUids get screen width less
            // dip2px(32), all others less dip2px(98); with a 1080 screen and margins of 96 and 294
            // that is 984 versus 786. Params are set on every bind so a view bound again never
            // keeps the other case's width.
            if (message.getConversationType() == Conversation.ConversationType.PRIVATE && isPortraitINVisible(message.getSenderUserId())) {
                int width = RongUtils.getScreenWidth() - RongUtils.dip2px(32);
                holder.llyContent.setLayoutParams(new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                int width = RongUtils.getScreenWidth() - RongUtils.dip2px(98);
                holder.llyContent.setLayoutParams(new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        processText(v.getContext(), position, data, holder);
    }

    private boolean isPortraitINVisible(String userId) {
        return FeatureConfigManager.getInstance().getRobotNoAvatarUids().contains(userId);
    }

    private void processText(Context context, int position, TextMessage data, RceWorkNoticeCloudDocItemProvider.ViewHolder holder) {
        final String extra = data.getExtra();
        Gson gson = new Gson();
        // Gson fills Extra by field name; keys absent from the extra leave their fields null.
        final Extra extraInfo = gson.fromJson(extra, Extra.class);

        String typeId = extraInfo.typeId;
        String fromName = extraInfo.fromName;
        String docName = extraInfo.docName;

        // set title
        if (!TextUtils.isEmpty(WorkNoticeConst.titleNameMap.get(typeId ))) {
            holder.tvTitle.setText(WorkNoticeConst.titleNameMap.get(typeId ));
        } else {
            holder.tvTitle.setText("云文档");  // default title
        }

        // set text body
        Spanned spannable = getContentSpannable(context, typeId, fromName, docName);
        holder.tvText.setText(spannable);

        // set submit
        holder.livSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When isFastDoubleClick reports true for the "clouddoc" key the tap is dropped,
                // so a quick second tap opens no second page.
                if (KeyBoardUtil.isFastDoubleClick("clouddoc")) {
                    return;
                }
                // Plain concatenation adds no separator, so baseUrl must end where link begins:
                // "A/" and "d/1" give "A/d/1".
                String webUrl = extraInfo.baseUrl + extraInfo.link;
                String source = "cloud_doc";
                RceWebBridgeActivity.startActivity(context, RceWebBridgeActivity.class, source, "", webUrl, true, true);
            }
        });
    }

    /**
     * Formats a string resource with the sender name and the bracketed document name for the three
     * known types, then colors both names; any other typeId returns empty text with no spans.
     */
    private Spanned getContentSpannable(Context context, String typeId, String fromName, String docName) {
        Resources resources = context.getResources();
        SpannableString spannableString = null;
        int start = 0, end = 0;

        // The brackets are part of the searched and colored text; "Plan" becomes "[Plan]", length
        // 6.
        String newDocName = "[" + docName + "]";

        if (TextUtils.equals(typeId, "ShimoAT")) {
            // cloudDoc-ShimoAT: [@]了你
            spannableString = new SpannableString(String.format(resources.getString(R.string.rce_worknotice_cloud_doc_at), fromName, newDocName));
            // indexOf takes the first match: if "[Plan]" starts at 20 the span runs 20 to 26, and
            // an identical earlier run, such as inside fromName, would take the highlight.
            start = spannableString.toString().indexOf(newDocName);
            end = start + newDocName.length();

        } else if (TextUtils.equals(typeId, "ShimoAddCooperation")) {
            // cloudDoc-ShimoAddCooperation: 邀请你协作
            spannableString = new SpannableString(String.format(resources.getString(R.string.rce_worknotice_cloud_doc_team), fromName, newDocName));
            start = spannableString.toString().indexOf(newDocName);
            end = start + newDocName.length();

        } else if (TextUtils.equals(typeId, "ShimoComment")) {
            // cloudDoc-ShimoComment
            if (TextUtils.isEmpty(fromName) || !fromName.contains(",")) {
                spannableString = new SpannableString(String.format(resources.getString(R.string.rce_worknotice_cloud_doc_comment), fromName, newDocName));
                start = spannableString.toString().indexOf(newDocName);
                end = start + newDocName.length();
            } else {    // several commenters, separated by ","
                spannableString = new SpannableString(String.format(resources.getString(R.string.rce_worknotice_cloud_doc_comment_people), fromName, newDocName));
                start = spannableString.toString().indexOf(newDocName);
                end = start + newDocName.length();
            }
        } else {
            // unknown type: show nothing
            spannableString = new SpannableString("");
            return spannableString;
        }

        if (!TextUtils.isEmpty(fromName)) {
            // Colors the leading fromName.length() characters, which line up with the sender name
            // when the format string puts it first; an empty name adds no span.
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), 0, fromName.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        // SPAN_EXCLUSIVE_INCLUSIVE lets text added right at the span's end take the color, while
        // text inserted at its start does not.
        spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        return spannableString;
    }

    private static class ViewHolder {
        /**
         * 整体
         */
        LinearLayout llyContent;
        /**
         * 标题
         */
        TextView tvTitle;
        /**
         * 文本
         */
        TextView tvText;
        /**
         * 提交
         */
        ListItemTextView livSubmit;

    }

    /**
     * processText reads typeId, fromName, docName, baseUrl and link from this shape.
     */
    private static class Extra {
        String baseUrl;
        String docName;
        String docType;
        String from;
        String fromName;
        String link;
        String source;
        String targetId;
        String typeId;
    }

}
