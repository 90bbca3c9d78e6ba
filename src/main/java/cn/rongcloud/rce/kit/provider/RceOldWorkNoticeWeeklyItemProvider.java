/*
 * Renders weekly-report work notices, which arrive as TextMessages whose JSON extra has source
 * "WEEKLY", as a centered card with no bubble. isMessageViewType claims these messages.
 * bindMessageContentViewHolder sizes the card and calls processText, which parses the extra into
 * the private Extra holder, sets the title, builds highlighted body text through
 * getContentSpannable, and wires the view button to open a web page for the report's bizId.
 * getSummarySpannable parses the same extra on its own to give the conversation-list summary. Each
 * parse logs and swallows JsonSyntaxException and NullPointerException, so bad input leaves empty
 * text or unset views instead of failing the bind.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RceOldWorkNoticeWeeklyItemProvider extends BaseMessageItemProvider<TextMessage> {
    private static final String TAG = "RceOldWorkNoticeWeeklyItemProvider";

    /**
     * mConfig is the base provider's display config, so these settings apply to every weekly
     * notice this instance renders.
     */
    public RceOldWorkNoticeWeeklyItemProvider() {
        //显示已读状态
        mConfig.showReadState = true;
        // true 表示通知消息内容居中显示
        mConfig.centerInHorizontal = true;
        // 不显示内容背景
        mConfig.showContentBubble = false;
    }

    /*重写父类方法，使item的layout布局引用为周报通知卡片*/
    @Override
    public int getItemLayoutId(int i) {
        // The layout must hold lly_content, tv_title, tv_text and liv_submit. lly_content is
        // null-checked. A missing tv_title, tv_text or liv_submit raises NullPointerException,
        // which processText catches and logs.
        return R.layout.rce_item_worknotice_weekly_text_message;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder base, RecyclerViewHolder old, TextMessage messageContent, UiMessage message, int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        LinearLayout lly_content = base.findViewById(R.id.lly_content);
        if (lly_content != null) {
            // Example: on a 1080 px wide screen with density 3, a private chat without portraits
            // gets 1080 - 144 = 936 px. Every other case gets a fixed 250 dp, which is 750 px.
            if (message.getConversationType() == Conversation.ConversationType.PRIVATE && !mConfig.showPortrait) {
                ViewGroup.LayoutParams layoutParam = new FrameLayout.LayoutParams(RongUtils.getScreenWidth() - RongUtils.dip2px(48), ViewGroup.LayoutParams.WRAP_CONTENT);
                lly_content.setLayoutParams(layoutParam);
            } else {
                ViewGroup.LayoutParams layoutParam = new FrameLayout.LayoutParams(RongUtils.dip2px(250), ViewGroup.LayoutParams.WRAP_CONTENT);
                lly_content.setLayoutParams(layoutParam);
            }
        }
        // Returning true marks the long press on rc_content as handled, so the card takes no
        // long-click action.
        old.findViewById(io.rong.imkit.R.id.rc_content).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // 处理卡片内容及点击逻辑
        processText(base.getContext(), position, messageContent, base);
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        // Stays false for a non-TextMessage, an empty extra, a parse failure or any source other
        // than "WEEKLY".
        boolean isWorkNotice = false;
        if (messageContent instanceof TextMessage) {
            String extra = ((TextMessage) messageContent).getExtra();
            if (TextUtils.isEmpty(extra)) {
                isWorkNotice = false;
            }else {
                try {
                    Gson gson = new Gson();
                    WorkNoticeInfo workNoticeInfo = gson.fromJson(extra, WorkNoticeInfo.class);
                    // If the extra parses to JSON null, workNoticeInfo is null and this line
                    // throws NullPointerException, which is caught below.
                    String source = workNoticeInfo.source;
                    // RceTextMessageItemProvider refuses "WEEKLY" messages, so only this provider
                    // claims them.
                    if (TextUtils.equals(source, "WEEKLY")) {
                        isWorkNotice = true;
                    }
                } catch (JsonSyntaxException e) {
                    SLog.e("Teams-Log", "isWorkNotice", e.getMessage());
                } catch (NullPointerException e) {
                    SLog.e("Teams-Log", "isWorkNotice", e.getMessage());
                }
            }
        }
        return isWorkNotice;
    }

    @Override
    public Spannable getSummarySpannable(Context context, TextMessage messageContent) {
        // Starting empty means a parse failure or an unmapped typeId yields an empty summary. This
        // differs from processText, which falls back to a default title.
        Spannable spannable = new SpannableString("");
        String extra = messageContent.getExtra();
        try {
            Gson gson = new Gson();
            Extra ext = gson.fromJson(extra, Extra.class);
            String typeId = ext.typeId;
            // titleNameMap returns null for an unknown or null typeId, and TextUtils.isEmpty
            // treats that as empty.
            String title = WorkNoticeConst.titleNameMap.get(typeId);
            if (!TextUtils.isEmpty(title)) {
                spannable = new SpannableString(title);
            }
        } catch (JsonSyntaxException e) {
            SLog.e("Teams-Log", "isWorkNotice", e.getMessage());
        } catch (NullPointerException e) {
            SLog.e("Teams-Log", "isWorkNotice", e.getMessage());
        }
        return spannable;
    }

    private void processText(Context context, int position, TextMessage messageContent, RecyclerViewHolder old) {
        // 工作通知卡片内容处理
        final TextView tv_title = (TextView) old.findViewById(R.id.tv_title);
        final TextView tv_text = (TextView) old.findViewById(R.id.tv_text);
        //点击查看
        ListItemTextView liv_submit = old.findViewById(R.id.liv_submit);

        String extra = messageContent.getExtra();
        try {
            Gson gson = new Gson();
            Extra ext = gson.fromJson(extra, Extra.class);
            final String typeId = ext.typeId;
            final String bizId = ext.bizId;
            // Only fromName is defaulted to "". typeId, bizId and period can still be null here.
            final String fromName = ext.fromName == null ? "" : ext.fromName;
            final String period = ext.period;

            // An unmapped typeId falls back to the generic weekly-report reminder title.
            if (!TextUtils.isEmpty(WorkNoticeConst.titleNameMap.get(typeId))) {
                tv_title.setText(WorkNoticeConst.titleNameMap.get(typeId));
            }else {
                tv_title.setText(context.getString(R.string.rce_weekly_report_reminder));
            }

            //设置内容
            tv_text.setText(getContentSpannable(context, typeId, fromName, period));

            //点击查看
            liv_submit.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    // The title is read when the click happens. bizId was captured when the card
                    // was bound.
                    String title = context.getResources().getString(R.string.rce_oa_work_week);
                    Map<String,String> map = new HashMap<>();
                    map.put("web_page_type","weekly");
                    map.put("web_page_id",bizId);
                    // The URL argument is empty, so the web page is identified only by the
                    // web_page_type and web_page_id map entries.
                    RouteUtils.routeToWebActivity(context, "", title,true,true,map);
                }
            });
        }catch (JsonSyntaxException e){
            SLog.e("Teams-Log", "isWorkNotice", e.getMessage());
        }catch (NullPointerException e) {
            SLog.e("Teams-Log", "isWorkNotice", e.getMessage());
        }
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder recyclerViewHolder, TextMessage textMessage, UiMessage uiMessage, int i, List<UiMessage> list, IViewProviderListener<UiMessage> iViewProviderListener) {
        // Returning false leaves item clicks to the caller. The card's own action is the
        // liv_submit listener set in processText.
        return false;
    }

    /**
     * 根据内容类型，填充不同的内容
     * 1、@我   2、未填写周报 3、评论 4、点赞 5、新增周报
     * @param context
     * @param typeId
     * @param fromName
     * @param period
     * @return 带高亮的内容文字
     */
    private Spanned getContentSpannable(Context context,String typeId,String fromName, String period) {
        // Each branch formats a string resource with the name and the bracketed period. It then
        // colors the first fromName.length() characters and the period text with
        // rce_change_text_black.
        Resources resources = context.getResources();
        SpannableString spannableString = null;
        int start = 0;
        int end = 0;

        // Example: period "W5" gives periodTips "[W5]". If indexOf finds it at 10, the period span
        // covers 10 to 14. With SPAN_EXCLUSIVE_INCLUSIVE, text inserted at a span's end is
        // included in that span.
        String periodTips = "[" + period + "]";
        if (TextUtils.equals(typeId, "WEEKLYATRemind")) {//@我
            String tips = String.format(resources.getString(R.string.rce_worknotice_weekly_at),fromName, periodTips);

            spannableString = new SpannableString(tips);
            start = spannableString.toString().indexOf(periodTips);
            end = start + periodTips.length();
            // processText passes an empty fromName when the extra has none.
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),
                    0, fromName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),
                    start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;
        }else if (TextUtils.equals(typeId, "WEEKLYFillInRemind")) {//未填写周报
            String tips = String.format(resources.getString(R.string.rce_worknotice_weekly_fill_in),
                    periodTips);

            spannableString = new SpannableString(tips);
            start = spannableString.toString().indexOf(periodTips);
            end = start + periodTips.length();
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),
                    start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;
        }else if (TextUtils.equals(typeId, "WEEKLYCommentRemind")) {//评论周报
            // A comma in fromName marks more than one person and selects the "_people" resource. A
            // single name or an empty one takes the else branch.
            if (!TextUtils.isEmpty(fromName) && fromName.contains(",")) {
                String tips = String.format(resources.getString(R.string.rce_worknotice_weekly_comment_people),
                        fromName, periodTips);

                spannableString = new SpannableString(tips);
                start = spannableString.toString().indexOf(periodTips);
                end = start + periodTips.length();
                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),
                        0, fromName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),
                        start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                return spannableString;
            }else {//评论：单人
                String tips = String.format(resources.getString(R.string.rce_worknotice_weekly_comment),
                        fromName, periodTips);

                spannableString = new SpannableString(tips);
                start = spannableString.toString().indexOf(periodTips);
                end = start + periodTips.length();
                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),
                        0, fromName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),
                        start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                return spannableString;
            }
        }else if (TextUtils.equals(typeId, "WEEKLYLikeRemind")) {//点赞周报
            // Same rule as the comment branch: a comma-separated fromName selects the multi-person
            // like text.
            if (!TextUtils.isEmpty(fromName) && fromName.contains(",")) {
                String tips = String.format(resources.getString(R.string.rce_worknotice_weekly_like_people),
                        fromName, periodTips);

                spannableString = new SpannableString(tips);
                start = spannableString.toString().indexOf(periodTips);
                end = start + periodTips.length();
                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), 0,
                        fromName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),
                        start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                return spannableString;
            }else {//点赞：单人
                String tips = String.format(resources.getString(R.string.rce_worknotice_weekly_like),
                        fromName, periodTips);

                spannableString = new SpannableString(tips);
                start = spannableString.toString().indexOf(periodTips);
                end = start + periodTips.length();
                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),
                        0, fromName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),
                        start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                return spannableString;
            }
        }else if (TextUtils.equals(typeId, "WEEKLYSubmitRemind")) {//新增周报
            if (!TextUtils.isEmpty(fromName) && fromName.contains(",")) {
                // Example: "Ann,Bob,Cy" splits into 3 names. The count 3 is the second format
                // argument, and the whole joined string is the first.
                String[] split = fromName.split(",");
                String tips = String.format(resources.getString(R.string.rce_worknotice_weekly_submit_people),
                        fromName, split.length, periodTips);

                spannableString = new SpannableString(tips);
                start = spannableString.toString().indexOf(periodTips);
                end = start + periodTips.length();
                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),
                        0, fromName.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),
                        start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                return spannableString;
            }else {//新增周报：单人
                String tips = String.format(resources.getString(R.string.rce_worknotice_weekly_submit),
                        fromName, periodTips);

                spannableString = new SpannableString(tips);
                start = spannableString.toString().indexOf(periodTips);
                end = start + periodTips.length();
                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),
                        0, fromName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),
                        start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                return spannableString;
            }
        }
        // An unrecognized typeId returns empty text, so the card body is blank.
        return new SpannableString("");
    }

    /**
     * Gson fills these fields by matching JSON key names. Keys missing from the extra leave their
     * fields null.
     */
    private static class Extra {
        String typeId;
        String bizId;
        String fromName;
        String from;
        String source;
        String period;
        String publishTime;
    }
}
