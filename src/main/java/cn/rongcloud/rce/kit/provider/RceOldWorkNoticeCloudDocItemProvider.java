/*
 * Renders cloud-document work notices that arrive as text messages whose JSON extra has the source
 * "SHIMO". isMessageViewType checks that source, and bindMessageContentViewHolder sizes the card
 * and hands off to processText. processText parses the extra again into the private Extra type,
 * fills the title and body views, and wires the button to open the document's URL.
 * getContentSpannable builds the body from a string resource chosen by typeId, colouring the
 * sender name and the bracketed document name. getSummarySpannable uses the same typeId-to-title
 * lookup for the conversation-list summary.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.provider.model.WorkNoticeConst;
import cn.rongcloud.rce.kit.provider.model.WorkNoticeInfo;
import cn.rongcloud.widget.ListItemTextView;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.utils.RongUtils;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.List;

/**
 * 工作通知会话中的云文档工作通知
 */
public class RceOldWorkNoticeCloudDocItemProvider extends BaseMessageItemProvider<TextMessage> {
    private static final String TAG = "RceOldWorkNoticeCloudDocItemProvider";

    /**
     * Shows the read state, centres the item horizontally and draws no bubble, so the layout's own
     * card supplies the look.
     */
    public RceOldWorkNoticeCloudDocItemProvider() {
        mConfig.showReadState = true;
        mConfig.centerInHorizontal = true;
        mConfig.showContentBubble = false;
    }

    @Override
    public int getItemLayoutId(int i) {
        return R.layout.rce_item_worknotice_clouddoc_text_message;
    }

    /**
     * Sets the card width before filling in the text, so each rebinding resets it for the current
     * conversation type.
     */
    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder messageContentViewHolder, TextMessage message, UiMessage uiMessage, int i, List<UiMessage> list, IViewProviderListener<UiMessage> iViewProviderListener) {
        LinearLayout lly_content = holder.findViewById(R.id.lly_content);
        Log.d(TAG, "1122bindMessageContentViewHolder: RceOldWorkNoticeCloudDocItemProvider");
        if (lly_content != null) {
            // Portraits are off in a private chat, so the card takes the screen width minus 48dp;
            // on a 1080px screen at density 3 that is 1080 - 144 = 936px. Every other case uses a
            // fixed 250dp.
            if (uiMessage.getConversationType() == Conversation.ConversationType.PRIVATE && !mConfig.showPortrait) {  //关闭头像时样式
                int padding = RongUtils.getScreenWidth() - RongUtils.dip2px(48);
                FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(padding, ViewGroup.LayoutParams.WRAP_CONTENT);
                lly_content.setLayoutParams(rl);
            } else {
                int padding = RongUtils.dip2px(250);
                FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(padding, ViewGroup.LayoutParams.WRAP_CONTENT);
                lly_content.setLayoutParams(rl);
            }
        }
        processText(holder, i, message);
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {

        if (messageContent instanceof TextMessage) {
            TextMessage textMessage = (TextMessage) messageContent;
            String extra = textMessage.getExtra();
            if (!TextUtils.isEmpty(extra)) {
                try {
                    WorkNoticeInfo workNoticeInfo = new Gson().fromJson(extra, WorkNoticeInfo.class);
                    return TextUtils.equals(workNoticeInfo.source, "SHIMO");
                } catch (Exception e) {
                    SLog.e(TAG, "Gson to WorkNoticeInfo", e.getMessage());
                }
            }
        }

        return false;
    }

    @Override
    public Spannable getSummarySpannable(Context context, TextMessage message) {
        String extra = message.getExtra();
        try {
            Extra extraInfo = new Gson().fromJson(extra, Extra.class);
            String typeId = extraInfo.typeId;
            String strTypeName = WorkNoticeConst.titleNameMap.get(typeId);
            if (!TextUtils.isEmpty(strTypeName)) {
                return new SpannableString(strTypeName);
            }
        } catch (JsonSyntaxException e) {
            SLog.e("Teams-Log", TAG, e.getMessage());
        } catch (NullPointerException e) {
            SLog.e("Teams-Log", TAG, e.getMessage());
        }
        return new SpannableString("");
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder recyclerViewHolder, TextMessage textMessage, UiMessage uiMessage, int i, List<UiMessage> list, IViewProviderListener<UiMessage> iViewProviderListener) {
        return false;
    }

    /**
     * If parsing fails or a field read throws a NullPointerException, the method logs and returns,
     * leaving the three views as they were.
     */
    private void processText(final RecyclerViewHolder holder, int pos, TextMessage message) {
        TextView tv_title = holder.findViewById(R.id.tv_title);
        TextView tv_text = holder.findViewById(R.id.tv_text);
        final ListItemTextView liv_submit = holder.findViewById(R.id.liv_submit);
        String extra = message.getExtra();
        try {
            // Declared final because the click listener below captures it and builds the URL when
            // the button is tapped, not when the item is bound.
            final Extra extraInfo = new Gson().fromJson(extra, Extra.class);
            String typeId = extraInfo.typeId;
            String fromName = extraInfo.fromName == null ? "" : extraInfo.fromName;
            String docName = extraInfo.docName;
            // An unmapped or empty title falls back to the generic cloud-document title resource.
            String strTypeName = WorkNoticeConst.titleNameMap.get(typeId);
            if (!TextUtils.isEmpty(strTypeName)) {
                tv_title.setText(WorkNoticeConst.titleNameMap.get(typeId));
            } else {
                tv_title.setText(holder.getContext().getString(R.string.qf_txt_cloud_doc_title));
            }
            tv_text.setText(getContentSpannable(holder.getContext(), typeId, fromName, docName));
            liv_submit.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    // The full address is baseUrl followed by link, joined with no separator. A
                    // null part becomes the text "null" through string concatenation.
                    String actionDefault = extraInfo.baseUrl + extraInfo.link;
                    RouteUtils.routeToCloudDocWebActivity(holder.getContext(), actionDefault, "", "cloud_doc", true, true);
                }
            });
        } catch (JsonSyntaxException e) {
            SLog.e("Teams-Log", "RceOldWorkNoticeCloudDocItemProvider", e.getMessage());
        } catch (NullPointerException e) {
            SLog.e("Teams-Log", "RceOldWorkNoticeCloudDocItemProvider", e.getMessage());
        }
    }

    /**
     * Returns an empty string for any typeId other than the three handled below. Each branch
     * formats its resource with fromName and the bracketed name, then finds the bracketed name by
     * indexOf to colour it.
     */
    private Spanned getContentSpannable(Context context, String typeId, String fromName, String docName) {
        Resources resources = context.getResources();
        // Brackets are added around the name and then searched for in the formatted text. For
        // docName "Plan.txt" the token is "[Plan.txt]", ten characters long, so the second span
        // runs from its index to that index plus 10.
        String docNameNew = "[" + docName + "]";
        if (TextUtils.equals(typeId, "ShimoAT")) { //：文档@你了-“XXXX.txt”
            String strContent = String.format(resources.getString(R.string.rce_worknotice_cloud_doc_at), fromName, docNameNew);
            SpannableString spannableString = new SpannableString(strContent);
            String strTotal = spannableString.toString();
            int imIndexStart = strTotal.indexOf(docNameNew);
            int imIndexEnd = imIndexStart + docNameNew.length();
            // The span from 0 to fromName.length() assumes the string resource begins with
            // fromName. If a translation reorders the arguments, this colours the wrong
            // characters. processText passes an empty fromName when the extra has none.
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), 0, fromName.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), imIndexStart, imIndexEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;
        } else if (TextUtils.equals(typeId, "ShimoAddCooperation")) {//：向你分享了一个团队-“XXXX.txt”
            String strContent = String.format(resources.getString(R.string.rce_worknotice_cloud_doc_team), fromName, docNameNew);
            SpannableString spannableString = new SpannableString(strContent);
            String strTotal = spannableString.toString();
            int imIndexStart = strTotal.indexOf(docNameNew);
            int imIndexEnd = imIndexStart + docNameNew.length();
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), 0, fromName.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), imIndexStart, imIndexEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;
        } else if (TextUtils.equals(typeId, "ShimoComment")) { //：“XXXX.txt”有了新评论；：等人“XXXX.txt”有了新评论；
            String strContent;
            // A comma in fromName marks several commenters, which selects the plural resource. A
            // single name or an empty one uses the singular resource.
            if (!TextUtils.isEmpty(fromName) && fromName.contains(",")) {
                strContent = String.format(resources.getString(R.string.rce_worknotice_cloud_doc_comment_people), fromName, docNameNew);
                SpannableString spannableString = new SpannableString(strContent);
                String strTotal = spannableString.toString();
                int imIndexStart = strTotal.indexOf(docNameNew);
                int imIndexEnd = imIndexStart + docNameNew.length();
                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), 0, fromName.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), imIndexStart, imIndexEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                return spannableString;
            } else {
                strContent = String.format(resources.getString(R.string.rce_worknotice_cloud_doc_comment), fromName, docNameNew);
                SpannableString spannableString = new SpannableString(strContent);
                String strTotal = spannableString.toString();
                int imIndexStart = strTotal.indexOf(docNameNew);
                int imIndexEnd = imIndexStart + docNameNew.length();
                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), 0, fromName.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), imIndexStart, imIndexEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                return spannableString;
            }
        }
        return new SpannableString("");
    }

    /**
     * Gson fills these fields by matching JSON keys to the field names, and any key missing from
     * the extra leaves its field null.
     */
    private static class Extra {
        String baseUrl;
        String link;
        String typeId;
        String fromName;
        String docName;

    }

}
