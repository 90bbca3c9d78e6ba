/*
 * Renders periodic assessment work notices that arrive as text messages whose JSON extra has the
 * source "CYCLE_ASSESS". isMessageViewType checks that source, and bindMessageContentViewHolder
 * sizes the card, blocks long presses and calls processText. processText parses the extra into the
 * private Extra type and shows the title, a formatted end time and a body. The body comes from
 * getContentSpannable, which joins the extra's message array. The button routes to the extra's
 * link. getSummarySpannable reuses the typeId-to-title map for the list summary.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 工作通知会话中的周期工作通知
 */
public class RceOldWorkNoticeCycleItemProvider extends BaseMessageItemProvider<TextMessage> {
    private static final String TAG = "RceOldWorkNoticeCycleItemProvider";

    /**
     * Shows the read state, centres the item horizontally and draws no bubble, so the layout's
     * card is the whole visual.
     */
    public RceOldWorkNoticeCycleItemProvider() {
        mConfig.showReadState = true;
        mConfig.centerInHorizontal = true;
        mConfig.showContentBubble = false;
    }

    @Override
    public int getItemLayoutId(int i) {
        return R.layout.rce_item_worknotice_cycle_text_message;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder messageContentViewHolder, TextMessage message, UiMessage uiMessage, int i, List<UiMessage> list, IViewProviderListener<UiMessage> iViewProviderListener) {
        LinearLayout mContentView = holder.findViewById(R.id.lly_content);
        if (mContentView != null) {
            // Portraits are off in a private chat, so the card spans the screen width minus 48dp.
            // Otherwise it is fixed at 250dp, the same rule the cloud-document provider uses.
            if (uiMessage.getConversationType() == Conversation.ConversationType.PRIVATE && !mConfig.showPortrait) {//关闭头像时样式
                int padding = RongUtils.getScreenWidth() - RongUtils.dip2px(48);
                FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(padding, ViewGroup.LayoutParams.WRAP_CONTENT);
                mContentView.setLayoutParams(rl);
            } else {
                int padding = RongUtils.dip2px(250);
                FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(padding, ViewGroup.LayoutParams.WRAP_CONTENT);
                mContentView.setLayoutParams(rl);
            }
        }
        // Returning true consumes every long press on the content view, so no further long-click
        // handling runs for these notices.
        messageContentViewHolder.findViewById(io.rong.imkit.R.id.rc_content).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        processText(holder.getContext(), i, message, holder);
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {

        if (messageContent instanceof TextMessage) {
            TextMessage textMessage = (TextMessage) messageContent;
            String extra = textMessage.getExtra();
            if (!TextUtils.isEmpty(extra)) {
                try {
                    WorkNoticeInfo workNoticeInfo = new Gson().fromJson(extra, WorkNoticeInfo.class);
                    return TextUtils.equals(workNoticeInfo.source, "CYCLE_ASSESS");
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
        } catch (Exception e) {
            SLog.e(TAG, "Gson to WorkNoticeInfo", e.getMessage());
        }
        return new SpannableString("");
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder recyclerViewHolder, TextMessage textMessage, UiMessage uiMessage, int i, List<UiMessage> list, IViewProviderListener<UiMessage> iViewProviderListener) {
        return false;
    }

    /**
     * Only JsonSyntaxException and NullPointerException are caught; in either case the views are
     * not updated. A non-numeric endTime raises NumberFormatException, which propagates out of
     * this method.
     */
    private void processText(final Context context, int pos, TextMessage message, final RecyclerViewHolder holder) {
        TextView tv_title = holder.findViewById(R.id.tv_title);
        TextView tv_text = holder.findViewById(R.id.tv_text);
        TextView tv_time = holder.findViewById(R.id.tv_time);
        ListItemTextView liv_submit = holder.findViewById(R.id.liv_submit);
        String extra = message.getExtra();
        try {
            Extra extraInfo = new Gson().fromJson(extra, Extra.class);
            String typeId = extraInfo.typeId;
            String title = extraInfo.title;
            String[] contents = extraInfo.message;
            String endTiime = extraInfo.endTime;
            // Final so the click listener can capture the link at bind time and route to it when
            // tapped.
            final String link = extraInfo.link;
            // endTime is epoch milliseconds held as a string. If it is empty, tv_time is
            // cleared. The result is formatted in the device's default time zone.
            if (!TextUtils.isEmpty(endTiime)) {
                long longTime = Long.parseLong(endTiime);
                // Formats as year/month/day with 24-hour time to the second, then inserts the
                // result into the end-time resource string.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                tv_time.setText(String.format(context.getString(R.string.rce_worknotice_cycle_endtime), sdf.format(longTime)));
            } else {
                tv_time.setText("");
            }
            tv_title.setText(title);
            tv_text.setText(getContentSpannable(context, typeId, contents));
            liv_submit.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    RouteUtils.routeToActionView(context, link, "");
                }
            });
        } catch (JsonSyntaxException e) {
            SLog.e("Teams-Log", "RceOldWorkNoticeCycleItemProvider", e.getMessage());
        } catch (NullPointerException e) {
            SLog.e("Teams-Log", "RceOldWorkNoticeCycleItemProvider", e.getMessage());
        }
    }

    /**
     * Chooses a layout by typeId together with the exact array length, and joins the parts with
     * single spaces. Any unknown typeId or length mismatch yields an empty string. A null array
     * throws a NullPointerException only when typeId matches, and processText catches it.
     */
    private Spannable getContentSpannable(Context context, String typeId, String[] contentArray) {
        Resources resources = context.getResources();
        if (TextUtils.equals(typeId, "CycleSelf") && contentArray.length == 2) {
            String person = contentArray[0];
            String task = contentArray[1];
            String showStr = person + " " + task;
            SpannableString spannableString = new SpannableString(showStr);
            // The span starts at person.length(), so it covers the joining space and the task. For
            // "Wang" and "Review" the text is "Wang Review", length 11, coloured from 4 to 11.
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), person.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;
        } else if (TextUtils.equals(typeId, "CycleSubmit") && contentArray.length == 3) {
            String person = contentArray[0];
            String task = contentArray[1];
            String cycle = contentArray[2];
            String showStr = person + " " + task + " " + cycle;
            SpannableString spannableString = new SpannableString(showStr);
            // Colours the person at the start and the cycle at the end and leaves the task plain.
            // For "Wang", "submitted" and "Q1" the text is 17 characters, with spans from 0 to 4
            // and from 15 to 17.
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), 0, person.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), spannableString.length() - cycle.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;
        } else if (TextUtils.equals(typeId, "CycleUrge") && contentArray.length == 2) {
            String person = contentArray[0];
            String task = contentArray[1];
            String showStr = person + " " + task;
            SpannableString spannableString = new SpannableString(showStr);
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), person.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;
        } else if (TextUtils.equals(typeId, "CycleSelfDo") && contentArray.length == 2) {
            String person = contentArray[0];
            String task = contentArray[1];
            String showStr = person + " " + task;
            SpannableString spannableString = new SpannableString(showStr);
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), person.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;
        } else if (TextUtils.equals(typeId, "CycleHeDo") && contentArray.length == 2) {
            String person = contentArray[0];
            String task = contentArray[1];
            String showStr = person + " " + task;
            SpannableString spannableString = new SpannableString(showStr);
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), person.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;
        }
        return new SpannableString("");
    }

    /**
     * Gson maps the JSON keys onto these fields by name. message must be a JSON array of strings,
     * and endTime must be a string of epoch milliseconds.
     */
    private static class Extra {
        String source;
        String title;
        String endTime;
        String link;
        String typeId;
        String[] message;
        String publishTime;

    }

}
