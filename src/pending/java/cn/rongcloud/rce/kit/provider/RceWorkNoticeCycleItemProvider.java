/*
 * Renders review-cycle work-notice text messages as a fixed-width card with a title, a deadline
 * line, a partly highlighted sentence and a control that opens the notice link in the in-app web
 * page. newView inflates the card and stores a ViewHolder as the view tag; bindView sizes the
 * bubble and calls processText, which parses the message extra into Extra. A blank extra gives an
 * Extra with every field null, so title, time and body all come out empty. getContentSpannable
 * picks the sentence layout from typeId together with the number of message parts.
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

import java.text.SimpleDateFormat;

@ProviderTag(
        messageContent = TextMessage.class,
        showReadState = true
)
public class RceWorkNoticeCycleItemProvider extends IContainerItemProvider.MessageProvider<TextMessage> {
    private static final String TAG = "RceWorkNoticeCycleItemProvider";

    public RceWorkNoticeCycleItemProvider() {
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
        // A null parent leaves the XML root's layout params unapplied; bindView sets llyContent's
        // params directly.
        View view = LayoutInflater.from(context).inflate(R.layout.rce_item_worknotice_cycle_text_message, (ViewGroup) null);
        RceWorkNoticeCycleItemProvider.ViewHolder holder = new RceWorkNoticeCycleItemProvider.ViewHolder();
        holder.llyContent = view.findViewById(R.id.lly_content);
        holder.tvTitle = view.findViewById(R.id.tv_title);
        holder.tvText = view.findViewById(R.id.tv_text);
        holder.tvTime = view.findViewById(R.id.tv_time);
        holder.livSubmit = view.findViewById(R.id.liv_submit);
        // bindView casts this tag back, so it only accepts views built here.
        view.setTag(holder);

        // Returning true claims touches the children leave unhandled, so only livSubmit reacts;
        // onItemClick stays empty.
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
        RceWorkNoticeCycleItemProvider.ViewHolder holder = (RceWorkNoticeCycleItemProvider.ViewHolder) v.getTag();
        if (holder.llyContent != null) {
            holder.llyContent.setBackgroundResource(R.drawable.comm_ic_bubble_work_notice);
            // Private chats with a sender listed in getRobotNoAvatarUids get screen width less
            // dip2px(32), others less dip2px(98); with a 720 screen and margins of 64 and 196 that
            // is 656 versus 524. Params are set on every bind so a rebound view cannot keep the
            // other width.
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

    private void processText(Context context, int position, TextMessage data, RceWorkNoticeCycleItemProvider.ViewHolder holder) {
        String extra = data.getExtra();
        Gson gson = new Gson();
        // TextUtils.isEmpty catches both null and "", skipping Gson; an extra of "null" parses to
        // null and is also replaced by the empty Extra on the next line.
        Extra parsed = TextUtils.isEmpty(extra) ? null : gson.fromJson(extra, Extra.class);
        final Extra extraInfo = parsed != null ? parsed : new Extra();
        String typeId = extraInfo.typeId;
        String title = extraInfo.title;
        String[] message = extraInfo.message;
        String endTime = extraInfo.endTime;
        final String link = extraInfo.link;

        // set time
        if (!TextUtils.isEmpty(endTime)) {
            // endTime must be decimal text of milliseconds since the epoch; Long.parseLong rejects
            // anything else with NumberFormatException.
            long time = Long.parseLong(endTime);
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // format with a Long treats it as epoch milliseconds in the device's default time
            // zone; 86400000 prints as 1970/01/02 00:00:00 when that zone is UTC.
            String dueTime = format.format(time);
            holder.tvTime.setText(String.format(context.getString(R.string.rce_worknotice_cycle_endtime), dueTime));
        } else {
            // Clearing matters because a view bound again would otherwise keep the previous
            // message's deadline.
            holder.tvTime.setText("");
        }

        // set title
        holder.tvTitle.setText(title);

        // set text body
        Spannable spannable = getContentSpannable(context, typeId, message);
        holder.tvText.setText(spannable);

        // set submit
        holder.livSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When isFastDoubleClick reports true for the "cycle" key the tap is dropped, so a
                // quick second tap opens no second page.
                if (KeyBoardUtil.isFastDoubleClick("cycle")) {
                    return;
                }
                // link is passed unchanged, with no base address joined to it.
                RceWebBridgeActivity.startActivity(context, RceWebBridgeActivity.class, "cycle", "360环评系统", link, false);
            }
        });
    }

    /**
     * Each known typeId needs an exact number of message parts, joined with single spaces. An
     * unknown typeId or a wrong count returns empty text. typeId is compared first, so with a null
     * typeId, as from a blank extra, message.length is never read.
     */
    private Spannable getContentSpannable(Context context, String typeId, String[] message) {
        Resources resources = context.getResources();
        SpannableString spannableString = null;

        if (TextUtils.equals(typeId, "CycleSelf") && message.length == 2) {
            // cycle-CycleSelf
            String str1 = message[0];
            String str2 = message[1];
            spannableString = new SpannableString(str1 + " " + str2);
            // The span starts at the end of str1, so the joining space is colored too: "Ann" and
            // "review" give "Ann review" with the span 3 to 10.
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), str1.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;

        } else if (TextUtils.equals(typeId, "CycleSubmit") && message.length == 3) {
            // cycle-CycleSubmit
            String str1 = message[0];
            String str2 = message[1];
            String str3 = message[2];
            spannableString = new SpannableString(str1 + " " + str2 + " " + str3);
            // Both outer parts are colored and the middle is plain: "Ann", "sent", "Q3" give "Ann
            // sent Q3", length 11, with spans 0 to 3 and 9 to 11.
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), 0, str1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), spannableString.length() - str3.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;

        } else if (TextUtils.equals(typeId, "CycleUrge") && message.length == 2) {
            // cycle-CycleUrge
            String str1 = message[0];
            String str2 = message[1];
            spannableString = new SpannableString(str1 + " " + str2);
            // Same two-part layout as CycleSelf: the second part and its leading space take the
            // color.
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), str1.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;

        } else if (TextUtils.equals(typeId, "CycleSelfDo") && message.length == 2) {
            // cycle-CycleSelfDo
            String str1 = message[0];
            String str2 = message[1];
            spannableString = new SpannableString(str1 + " " + str2);
            // Same two-part coloring as CycleSelf.
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), str1.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;

        } else if (TextUtils.equals(typeId, "CycleHeDo") && message.length == 2) {
            // cycle-CycleHeDo
            String str1 = message[0];
            String str2 = message[1];
            spannableString = new SpannableString(str1 + " " + str2);
            // Same two-part coloring as CycleSelf.
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), str1.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;

        } else {
            // unknown type: show nothing
            spannableString = new SpannableString("");
            return spannableString;
        }
    }

    /**
     * Filled once in newView and read back from the view tag on each bind.
     */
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
        /**
         * 时间
         */
        TextView tvTime;

    }

    /**
     * Gson fills these by field name, leaving absent keys null; message arrives as a JSON array of
     * strings, and processText reads typeId, title, message, endTime and link.
     */
    private static class Extra {
        String endTime;
        String link;
        String[] message;
        String publishTime;
        String source;
        String title;
        String typeId;
    }

}
