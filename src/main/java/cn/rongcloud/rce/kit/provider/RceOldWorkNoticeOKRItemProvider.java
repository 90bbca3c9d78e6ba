/*
 * Renders OKR work-notice cards for text messages whose JSON extra has source "OKR".
 * isMessageViewType claims such messages, and bindMessageContentViewHolder sizes the card and
 * blocks long presses. It then calls processText, which parses the extra into Extra and asks
 * getContentSpannable for the body. getContentSpannable picks a string resource by typeId, formats
 * it with the sender name and a bracketed period, and colors those parts; some types show the raw
 * tips text instead. getSummarySpannable reuses the same Extra parse for the conversation-list
 * summary. Each call parses the extra afresh with a new Gson, so nothing is shared between
 * messages except the inherited mConfig.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.provider.model.WorkNoticeConst;
import cn.rongcloud.rce.kit.provider.model.WorkNoticeInfo;
import cn.rongcloud.widget.ListItemTextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.utils.RongUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.List;

/**
 * OKR 订阅消息
 */
public class RceOldWorkNoticeOKRItemProvider extends BaseMessageItemProvider<TextMessage> {

    private static final String TAG = "RceOldWorkNoticeOKRItemProvider";

    /**
     * The flags live in the inherited mConfig, so they apply to every message this provider binds.
     */
    public RceOldWorkNoticeOKRItemProvider() {
        // 需要显示已读状态
        mConfig.showReadState = true;
        // 将消息体居中显示
        mConfig.centerInHorizontal = true;
        // 是否显示消息气泡
        mConfig.showContentBubble = false;
    }

    /**
     * Gson target for the message extra: fields are filled by name from matching JSON keys and
     * stay null when a key is absent. Only typeId, fromName, period and tips are read in this
     * class.
     */
    private static class Extra {
        String from;
        String fromName;
        /**
         * 卡片类型ID
         */
        String typeId;
        String period;
        String source;
        String bizId;
        String msgDetail;
        String publishTime;
        String tips;
    }

    /**
     * Fills the card title and body from the message extra. A parse error, or a null field reached
     * while building the text, is logged. Both views are cleared first, so no earlier text is shown.
     */
    private void processText(Context context, int position, TextMessage messageContent, RecyclerViewHolder holder) {

        TextView tvTitle = (TextView) holder.findViewById(R.id.tv_title);
        TextView tvContent = (TextView) holder.findViewById(R.id.tv_text);
        ListItemTextView livDetail = (ListItemTextView) holder.findViewById(R.id.liv_submit);

        String extra = messageContent.getExtra();
        tvTitle.setText("");
        tvContent.setText("");

        try {
            Gson gson = new Gson();
            // Gson returns null for a null or empty extra, so the field reads below throw
            // NullPointerException, which the second catch logs with title and body left blank.
            Extra infoObj = gson.fromJson(extra, Extra.class);

            String typeId = infoObj.typeId;
            String fromName = infoObj.fromName;
            String period = infoObj.period;
            String tips = infoObj.tips;
            String otherWeb = infoObj.tips;

            // A typeId with a non-empty entry in WorkNoticeConst.titleNameMap gets that title; a
            // missing or empty entry, including any unknown type, falls back to the generic OKR
            // reminder string.
            if(!TextUtils.isEmpty(WorkNoticeConst.titleNameMap.get(typeId))){
                tvTitle.setText(WorkNoticeConst.titleNameMap.get(typeId));
            }else {
                tvTitle.setText(context.getString(R.string.rce_okr_reminder));
            }


            Spannable sp = getContentSpannable(context, typeId, fromName, tips, period, otherWeb);
            tvContent.setText(sp);

        } catch (JsonSyntaxException e) {
            // Only these two exception types are caught here; anything else thrown while building
            // the body passes on to the caller.
            SLog.e("Teams-Log", TAG, e.getMessage());
        }catch (NullPointerException e){
            SLog.e("Teams-Log",TAG,e.getMessage());
        }
    }

    /**
     * Builds the body for one card. The first group of branches formats a string resource with
     * periodText, which is the period wrapped in brackets, and sometimes with fromName, then
     * colors those parts with rce_change_text_black. Worked example: period "Q1" gives periodText
     * "[Q1]" of length 4, and a null period gives "[null]" because string concatenation prints
     * null. The later branches color the raw period inside tips instead, and unknown types return
     * tips uncolored.
     */
    private Spannable getContentSpannable(Context context, String typeId, String fromName, String tips, String period, String otherWeb){
        Resources resources = context.getResources();
        String periodText = "[" + period + "]";
        if(TextUtils.equals(typeId, "OKRPeriodFillIn")){//期周期启动填写OKR提醒
            // Coloring from index 0 relies on the resource placing its %s argument first, so the
            // bracketed period opens the text; with "[Q1]" the span covers 0 to 4.
            SpannableString spannableString = new SpannableString(String.format(resources.getString(R.string.rce_worknotice_okr_period_fillin), periodText));
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),0,periodText.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;
        }else if(TextUtils.equals(typeId, "OKRPeriodReplay")){//周期周期启动填写OKR提醒回复
            SpannableString spannableString = new SpannableString(String.format(resources.getString(R.string.rce_worknotice_okr_period_replay), periodText));
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),0,periodText.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;
        }else if(TextUtils.equals(typeId,"OKRAlignRemind")){//对齐别人你的OKR提醒
            // The sender name is colored from index 0, which presumes the resource begins with it,
            // while the period is found by indexOf and may sit anywhere after. A null fromName
            // formats as "null", but fromName.length() then throws NullPointerException, which
            // processText logs.
            SpannableString spannableString = new SpannableString(String.format(resources.getString(R.string.rce_worknotice_okr_align), fromName, periodText));
            // indexOf finds the first match, so a fromName that itself contains periodText would
            // move this span onto the name.
            int startOfPeriod = spannableString.toString().indexOf(periodText);
            int endOfPeriod = startOfPeriod + periodText.length();

            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),0,fromName.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),startOfPeriod,endOfPeriod,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;

        }else if(TextUtils.equals(typeId,"OKRATRemind")){//@别人你的OKR
            SpannableString spannableString = new SpannableString(String.format(resources.getString(R.string.rce_worknotice_okr_at), fromName, periodText));
            int startOfPeriod = spannableString.toString().indexOf(periodText);
            int endOfPeriod = startOfPeriod + periodText.length();

            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),0,fromName.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),startOfPeriod,endOfPeriod,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;
        }else if(TextUtils.equals(typeId,"OKRAttentionRemind")){//关注别人的OKR消息提醒
            SpannableString spannableString = new SpannableString(String.format(resources.getString(R.string.rce_worknotice_okr_attention), fromName, periodText));
            int startOfPeriod = spannableString.toString().indexOf(periodText);
            int endOfPeriod = startOfPeriod + periodText.length();

            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),0,fromName.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),startOfPeriod,endOfPeriod,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;
        }else if(TextUtils.equals(typeId,"OKRObjectRiskChangeRemind")){//目标风险等级变化提醒
            SpannableString spannableString = new SpannableString(String.format(resources.getString(R.string.rce_worknotice_okr_object_risk_change), periodText));
            // The fixed start of 2 presumes the resource has exactly two characters before %s; for
            // "[Q1]" the span runs from 2 to 6.
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),2,2 + periodText.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;
        }else if(TextUtils.equals(typeId,"OKRObjectCompleteRemind")){//目标更新进度提醒
            SpannableString spannableString = new SpannableString(String.format(resources.getString(R.string.rce_worknotice_okr_object_complete), periodText));
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),2,2 + periodText.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;
        }else if(TextUtils.equals(typeId,"OKRKRCompleteRemind")){//关键结果更新进度提醒
            SpannableString spannableString = new SpannableString(String.format(resources.getString(R.string.rce_worknotice_okr_kr_complete), periodText));
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),2,2 + periodText.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;
        }else if(TextUtils.equals(typeId,"OKRCommentRemind")){//提醒你的OKR有新评论

            // A comma in fromName marks several senders and selects the plural _people resource:
            // "A,B" uses comment_people, while "A", an empty name or null uses comment.
            if(!TextUtils.isEmpty(fromName) && fromName.contains(",")){
                SpannableString spannableString = new SpannableString(String.format(resources.getString(R.string.rce_worknotice_okr_comment_people), fromName, periodText));
                int startOfPeriod = spannableString.toString().indexOf(periodText);
                int endOfPeriod = startOfPeriod + periodText.length();

                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),0,fromName.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),startOfPeriod,endOfPeriod,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                return spannableString;
            }else{
                SpannableString spannableString = new SpannableString(String.format(resources.getString(R.string.rce_worknotice_okr_comment), fromName, periodText));
                int startOfPeriod = spannableString.toString().indexOf(periodText);
                int endOfPeriod = startOfPeriod + periodText.length();

                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),0,fromName.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),startOfPeriod,endOfPeriod,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                return spannableString;
            }
        }else if(TextUtils.equals(typeId,"OKRLikeRemind")){//提醒你的OKR有新点赞
            // Same comma rule as the comment branch, choosing like_people when several senders are
            // listed.
            if(!TextUtils.isEmpty(fromName) && fromName.contains(",")){
                SpannableString spannableString = new SpannableString(String.format(resources.getString(R.string.rce_worknotice_okr_like_people), fromName, periodText));
                int startOfPeriod = spannableString.toString().indexOf(periodText);
                int endOfPeriod = startOfPeriod + periodText.length();

                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),0,fromName.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),startOfPeriod,endOfPeriod,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                return spannableString;
            }else{
                SpannableString spannableString = new SpannableString(String.format(resources.getString(R.string.rce_worknotice_okr_like), fromName, periodText));
                int startOfPeriod = spannableString.toString().indexOf(periodText);
                int endOfPeriod = startOfPeriod + periodText.length();

                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),0,fromName.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),startOfPeriod,endOfPeriod,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                return spannableString;
            }

        }else if(TextUtils.equals(typeId,"OKRAlignUrgeRemind")){
            // As in the period fill-in branch, the period is assumed to open the formatted string,
            // so its span starts at 0.
            SpannableString spannableString = new SpannableString(String.format(resources.getString(R.string.rce_worknotice_okr_align_urge), periodText));
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),0,periodText.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;
        }
        // 其余类型都先在 tips 中定位周期文本
        int endOfTipsPeriod = period == null ? -1 : tips.indexOf(period) + period.length();
        // endOfTipsPeriod is computed before any of the remaining branches. A null period leaves it
        // at -1, so OKRPeriodUrgeFillIn and unknown types still set the body. A null tips throws,
        // and processText then logs it.
        if(TextUtils.equals(typeId,"OKRUpdateUrgeRemind")){
            // startOfPeriod repeats the same indexOf, so the span covers the first occurrence of
            // period inside tips, 14 to 16 in the example above.
            int startOfPeriod = tips.indexOf(period);

            SpannableString spannableString = new SpannableString(tips);
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),startOfPeriod,endOfTipsPeriod,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;
        }else if(TextUtils.equals(typeId,"OKRPeriodLeaderFillIn")){
            // Same tips-based coloring as the update-urge branch.
            int startOfPeriod = tips.indexOf(period);

            SpannableString spannableString = new SpannableString(tips);
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)),startOfPeriod,endOfTipsPeriod,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;
        }else if(TextUtils.equals(typeId,"OKRPeriodHRBPFillIn")) {
            SpannableString spannableString = new SpannableString(String.format(resources.getString(R.string.rce_worknotice_okr_hrbp_fill_in), periodText));
            // The fixed start of 7 presumes seven characters of resource text come before %s;
            // "[Q1]" then spans 7 to 11.
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), 7, 7 + periodText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;
        }else if(TextUtils.equals(typeId,"OKRRemindManual")) {
            // Formats like the align branch: the sender name is colored from 0 and the period is
            // located by indexOf.
            SpannableString spannableString = new SpannableString(String.format(resources.getString(R.string.rce_worknotice_okr_remind_manual), fromName, periodText));
            int startOfPeriod = spannableString.toString().indexOf(periodText);
            int endOfPeriod = startOfPeriod + periodText.length();

            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), 0, fromName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), startOfPeriod, endOfPeriod, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;
        }else if(TextUtils.equals(typeId,"OKRDeleteRemind")) {//删除OKR提醒
            // An empty otherWeb skips this return and falls through to the final return of tips.
            if(!TextUtils.isEmpty(otherWeb)){
                return new SpannableString(otherWeb);
            }
        }else if(TextUtils.equals(typeId,"OKRPeriodUrgeFillIn")) {
            return new SpannableString(tips);
        }
        // Unknown typeIds, null included, end here and show tips unchanged.
        return new SpannableString(tips);
    }

    @Override
    public int getItemLayoutId(int i) {
        // One layout serves every OKR type; the branches differ only in the text they set.
        return R.layout.rce_item_worknotice_okr_text_message;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder parentHolder, RecyclerViewHolder messageContentViewHolder, TextMessage messageContent, UiMessage currentUiMessage, int position, List<UiMessage> uiMessages, IViewProviderListener<UiMessage> listener) {

        // lly_content is looked up on the parent holder and may be absent, hence the null check.
        LinearLayout linearLayout = (LinearLayout) parentHolder.findViewById(R.id.lly_content);
        if (linearLayout != null) {
            // Private chats without portraits stretch the card to screen width minus 48dp, and
            // every other case uses a fixed 250dp. On a 1080px screen at density 3 that is 1080 -
            // 144 = 936px.
            if (currentUiMessage.getConversationType() == Conversation.ConversationType.PRIVATE &&
                    this.mConfig.showPortrait == false) {
                int width = RongUtils.getScreenWidth() - RongUtils.dip2px(48.0F);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
                linearLayout.setLayoutParams(layoutParams);
            } else {
                int width = RongUtils.dip2px(250.0F);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
                linearLayout.setLayoutParams(layoutParams);
            }
        }

        // Returning true consumes the long press on rc_content, so it is handled no further.
        messageContentViewHolder.findViewById(io.rong.imkit.R.id.rc_content).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // processText looks up tv_title and tv_text on parentHolder, so it is given the parent
        // holder rather than messageContentViewHolder.
        this.processText(parentHolder.getContext(), position, messageContent, parentHolder);
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, TextMessage content, UiMessage message, int position, List<UiMessage> messages, IViewProviderListener<UiMessage> listener) {
        // Returning false leaves clicks unhandled by this provider.
        return false;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {

        // Claims a message only when it is a TextMessage whose non-empty extra parses as
        // WorkNoticeInfo with source exactly "OKR". Malformed JSON, or a null parse result that
        // makes info.source throw, lands in the catch and returns false.
        if (messageContent instanceof TextMessage) {
            String extra = ((TextMessage) messageContent).getExtra();
            if (!TextUtils.isEmpty(extra)) {
                try {
                    Gson gson = new Gson();
                    WorkNoticeInfo info = gson.fromJson(extra, WorkNoticeInfo.class);
                    return TextUtils.equals(info.source, "OKR");
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;

    }

    @Override
    public Spannable getSummarySpannable(Context context, TextMessage message) {

        // Unlike processText, any exception here yields an empty summary with no log entry. A
        // typeId with no title mapping also gives an empty string, not the generic reminder text.
        String extra = message.getExtra();
        try {
            Gson gson = new Gson();
            Extra infoObj = gson.fromJson(extra, Extra.class);
            String typeId = infoObj.typeId;
            String title = WorkNoticeConst.titleNameMap.get(typeId);
            if (!TextUtils.isEmpty(title)) {
                return new SpannableString(title);
            }
        }catch (Exception e) {
            return new SpannableString("");
        }
        return new SpannableString("");
    }
}
