/*
 * Renders OKR work-notice text messages as a chat bubble with a title line and a body whose key
 * parts are colored. newView inflates the item layout, caches its child views in a ViewHolder
 * stored as the root view's tag, and consumes every touch on that root. bindView reads the holder
 * back, styles and sizes the bubble, then calls processText. processText parses the message's JSON
 * extra into Extra, sets the title, and passes the fields to getContentSpannable.
 * getContentSpannable picks a string resource or raw text by typeId and colors the sender name and
 * the bracketed period.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.provider.model.WorkNoticeConst;
import io.rong.imkit.rcelib.FeatureConfigManager;
import cn.rongcloud.widget.ListItemTextView;

import com.google.gson.Gson;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.utilities.RongUtils;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

@ProviderTag(messageContent = TextMessage.class, showReadState = true)
public class RceWorkNoticeOKRItemProvider extends IContainerItemProvider.MessageProvider<TextMessage> {

    private static final String TAG = "RceWorkNoticeOKRItemProvider";
    /**
     * Both summary overloads return null, so this provider supplies no summary text for the
     * message.
     */
    @Override
    public Spannable getContentSummary(TextMessage data) {
        return null;
    }

    @Override
    public Spannable getContentSummary(Context context, TextMessage data) {
        return null;
    }

    /**
     * Taps do nothing here, and the touch listener set in newView already consumes every event on
     * the item's root view.
     */
    @Override
    public void onItemClick(View view, int position, TextMessage content, UIMessage message) {

    }

    @Override
    public View newView(Context context, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(R.layout.rce_item_worknotice_okr_text_message, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.llyContent = view.findViewById(R.id.lly_content);
        viewHolder.tvTitle = view.findViewById(R.id.tv_title);
        viewHolder.tvText = view.findViewById(R.id.tv_text);
        viewHolder.livSubmit = view.findViewById(R.id.liv_submit);
        // bindView casts getTag() back to ViewHolder, so every view it binds must have come from
        // this newView.
        view.setTag(viewHolder);
        // Returning true marks each touch event on the root view as handled, so no gesture on it
        // is passed on to other handling.
        view.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        return true;
                    }
                }
        );
        return view;
    }

    /**
     * 当只有人像GONE的时, 所以要设置气泡
     */
    @Override
    public void bindView(View view, int i, TextMessage textMessage, UIMessage uiMessage) {
        // The cast holds only for views created by newView, which stores the holder as the tag.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // The bubble background and width are applied only when the layout has lly_content, but
        // text is still processed below.
        if(viewHolder.llyContent != null){
            viewHolder.llyContent.setBackgroundResource(R.drawable.comm_ic_bubble_work_notice);
            // 若在单聊, 工作通知头像不存在的情况下, 宽度变大
            if (uiMessage.getConversationType() == Conversation.ConversationType.PRIVATE && isPortraitINVisible(uiMessage.getSenderUserId())) {
                // Width is the screen width minus a fixed margin: at 3 px per dp on a 1080 px
                // screen this is 1080 - 96 = 984 px, against 1080 - 294 = 786 px in the else
                // branch.
                int contentWidth = RongUtils.getScreenWidth() - RongUtils.dip2px(32F);
                viewHolder.llyContent.setLayoutParams(new FrameLayout.LayoutParams(contentWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                int contentWidth = RongUtils.getScreenWidth() - RongUtils.dip2px(98F);
                viewHolder.llyContent.setLayoutParams(new FrameLayout.LayoutParams(contentWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
        processText(view.getContext(), i, textMessage, viewHolder);
    }

    /**
     * True when the sender id appears in the configured list of robot ids shown without an avatar.
     */
    private boolean isPortraitINVisible(String senderId) {
        return FeatureConfigManager.getInstance().getRobotNoAvatarUids().contains(senderId);
    }

    private void processText(Context context, int position, TextMessage textMessage, ViewHolder viewHolder){
        // The extra must hold JSON shaped like Extra, because all the notice fields come from it
        // rather than from the message text.
        String json = textMessage.getExtra();

        Gson gson = new Gson();
        // Gson fills Extra fields whose names match the JSON keys, and any key that is absent
        // leaves its field null.
        Extra extra = gson.fromJson(json, Extra.class);

        String typeId = extra.typeId;
        String fromName = extra.fromName;
        String keyTime = extra.period;
        String tips = extra.tips;
        // msgDetail is read from extra.tips, so the msgDetail and tips arguments passed on below
        // always carry the same string.
        String msgDetail = extra.tips;

        // A missing or empty title mapping for typeId falls back to the fixed OKR reminder title.
        if(!TextUtils.isEmpty(WorkNoticeConst.titleNameMap.get(typeId))){
            viewHolder.tvTitle.setText(WorkNoticeConst.titleNameMap.get(typeId));
        } else {
            viewHolder.tvTitle.setText("OKR提醒");
        }

        Spannable spannable = getContentSpannable(context, typeId, fromName, msgDetail, keyTime, tips);
        viewHolder.tvText.setText(spannable);
    }

    /**
     * Every branch assigns spannable, so the result is either a formatted string resource or the
     * raw detail text, with any color spans laid over it.
     */
    private Spannable getContentSpannable(Context context, String typeId, String fromName,
                                          String msgDetail, String keyTime, String tips){
        Spannable spannable = null;

        Resources resources = context.getResources();
        // The period is wrapped in brackets before it is formatted into the text, e.g. period "Q1"
        // gives "[Q1]", length 4.
        String keyColorText = "[" + keyTime + "]";
        if (TextUtils.equals(typeId, "OKRPeriodFillIn")) {
            spannable = new SpannableString(
                    String.format(resources.getString(R.string.rce_worknotice_okr_period_fillin), keyColorText)
            );
            ForegroundColorSpan keyColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
            // Starting the span at 0 requires the resource to begin with its %s placeholder; with
            // "[Q1]" it colors characters 0 to 3.
            spannable.setSpan(keyColorSpan, 0, keyColorText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        else if (TextUtils.equals(typeId, "OKRPeriodReplay")) {
            spannable = new SpannableString(
                    String.format(resources.getString(R.string.rce_worknotice_okr_period_replay), keyColorText)
            );
            ForegroundColorSpan keyColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
            spannable.setSpan(keyColorSpan, 0, keyColorText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        else if (TextUtils.equals(typeId, "OKRAlignRemind")) {
            spannable = new SpannableString(
                    String.format(resources.getString(R.string.rce_worknotice_okr_align), fromName, keyColorText)
            );
            // The period's position depends on fromName's length, so it is found after formatting;
            // the resource must contain it, or start is -1 and setSpan rejects the range.
            int start = spannable.toString().indexOf(keyColorText);
            int end = start + keyColorText.length();
            ForegroundColorSpan keyColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
            // Coloring 0 to fromName.length() requires the resource to begin with the name and
            // fromName to be non-null; only the comment and like branches guard an empty name.
            spannable.setSpan(keyColorSpan, 0, fromName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            ForegroundColorSpan timeColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
            spannable.setSpan(timeColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        else if (TextUtils.equals(typeId, "OKRATRemind")) {
            spannable = new SpannableString(
                    String.format(resources.getString(R.string.rce_worknotice_okr_at), fromName, keyColorText)
            );
            int start = spannable.toString().indexOf(keyColorText);
            int end = start + keyColorText.length();
            ForegroundColorSpan keyColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
            spannable.setSpan(keyColorSpan, 0, fromName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            ForegroundColorSpan timeColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
            spannable.setSpan(timeColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        else if (TextUtils.equals(typeId, "OKRAttentionRemind")) {
            spannable = new SpannableString(
                    String.format(resources.getString(R.string.rce_worknotice_okr_attention), fromName, keyColorText)
            );
            int start = spannable.toString().indexOf(keyColorText);
            int end = start + keyColorText.length();
            ForegroundColorSpan keyColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
            spannable.setSpan(keyColorSpan, 0, fromName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            ForegroundColorSpan timeColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
            spannable.setSpan(timeColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        else if (TextUtils.equals(typeId, "OKRObjectRiskChangeRemind")) {
            spannable = new SpannableString(
                    String.format(resources.getString(R.string.rce_worknotice_okr_object_risk_change), keyColorText)
            );
            ForegroundColorSpan keyColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
            // The fixed offset 2 requires exactly two characters in the resource before the
            // placeholder, e.g. "[Q1]" is colored from 2 to 6.
            spannable.setSpan(keyColorSpan, 2, 2 + keyColorText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        else if (TextUtils.equals(typeId, "OKRObjectCompleteRemind")) {
            spannable = new SpannableString(
                    String.format(resources.getString(R.string.rce_worknotice_okr_object_complete), keyColorText)
            );
            ForegroundColorSpan keyColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
            spannable.setSpan(keyColorSpan, 2, 2 + keyColorText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        else if (TextUtils.equals(typeId, "OKRKRCompleteRemind")) {
            spannable = new SpannableString(
                    String.format(resources.getString(R.string.rce_worknotice_okr_kr_complete), keyColorText)
            );
            ForegroundColorSpan keyColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
            spannable.setSpan(keyColorSpan, 2, 2 + keyColorText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        else if (TextUtils.equals(typeId, "OKRCommentRemind")) {
            // A comma in fromName marks several senders and selects the plural-people resource; a
            // single or empty name uses the singular one.
            if(!TextUtils.isEmpty(fromName) && fromName.contains(",")){
                spannable = new SpannableString(
                        String.format(resources.getString(R.string.rce_worknotice_okr_comment_people), fromName, keyColorText)
                );

                int start = spannable.toString().indexOf(keyColorText);
                int end = start + keyColorText.length();
                ForegroundColorSpan keyColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
                spannable.setSpan(keyColorSpan, 0, fromName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                ForegroundColorSpan timeColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
                spannable.setSpan(timeColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            } else {
                spannable = new SpannableString(
                        String.format(resources.getString(R.string.rce_worknotice_okr_comment), fromName, keyColorText)
                );
                int start = spannable.toString().indexOf(keyColorText);
                int end = start + keyColorText.length();
                ForegroundColorSpan keyColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
                // When fromName is empty the name span collapses to 0..0, so only the period is
                // colored.
                spannable.setSpan(keyColorSpan, 0, TextUtils.isEmpty(fromName) ? 0 : fromName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                ForegroundColorSpan timeColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
                spannable.setSpan(timeColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
        else if (TextUtils.equals(typeId, "OKRLikeRemind")) {
            // Same split as the comment case: a comma in fromName selects the plural resource.
            if(!TextUtils.isEmpty(fromName) && fromName.contains(",")){
                spannable = new SpannableString(
                        String.format(resources.getString(R.string.rce_worknotice_okr_like_people), fromName, keyColorText)
                );

                int start = spannable.toString().indexOf(keyColorText);
                int end = start + keyColorText.length();
                ForegroundColorSpan keyColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
                spannable.setSpan(keyColorSpan, 0, fromName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                ForegroundColorSpan timeColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
                spannable.setSpan(timeColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            } else {
                spannable = new SpannableString(
                        String.format(resources.getString(R.string.rce_worknotice_okr_like), fromName, keyColorText)
                );
                int start = spannable.toString().indexOf(keyColorText);
                int end = start + keyColorText.length();
                ForegroundColorSpan keyColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
                // As in the comment case, an empty name gives a zero-length span at 0.
                spannable.setSpan(keyColorSpan, 0, TextUtils.isEmpty(fromName) ? 0 : fromName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                ForegroundColorSpan timeColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
                spannable.setSpan(timeColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
        else if (TextUtils.equals(typeId, "OKRAlignUrgeRemind")) {
            spannable = new SpannableString(
                    String.format(resources.getString(R.string.rce_worknotice_okr_align_urge), keyColorText)
            );
            ForegroundColorSpan keyColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
            spannable.setSpan(keyColorSpan, 0, keyColorText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        else {
            // 其余类型均先计算周期在正文中的结束位置
            int end = (msgDetail == null || keyTime == null) ? 0 : msgDetail.indexOf(keyTime) + keyTime.length();
            // These branches color the raw period inside the detail text itself, not a bracketed
            // copy; e.g. detail "Fill in Q1 now" with period "Q1" gives start 8 and end 10 from
            // the computation above.
            if (TextUtils.equals(typeId, "OKRUpdateUrgeRemind")) {
                spannable = new SpannableString(
                        msgDetail
                );
                // The period must occur in msgDetail; otherwise start is -1 and end is -1 + its
                // length, which is not a valid span range.
                int start = msgDetail.indexOf(keyTime);
                ForegroundColorSpan keyColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
                spannable.setSpan(keyColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            else if (TextUtils.equals(typeId, "OKRPeriodLeaderFillIn")) {
                spannable = new SpannableString(
                        msgDetail
                );
                int start = msgDetail.indexOf(keyTime);
                ForegroundColorSpan keyColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
                spannable.setSpan(keyColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            else if (TextUtils.equals(typeId, "OKRPeriodHRBPFillIn")) {
                spannable = new SpannableString(
                        String.format(resources.getString(R.string.rce_worknotice_okr_hrbp_fill_in), keyColorText)
                );
                ForegroundColorSpan keyColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
                // The fixed offset 7 requires exactly seven characters in the HRBP resource before
                // its placeholder.
                spannable.setSpan(keyColorSpan, 7, 7 + keyColorText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            else if (TextUtils.equals(typeId, "OKRRemindManual")) {
                spannable = new SpannableString(
                        String.format(resources.getString(R.string.rce_worknotice_okr_remind_manual), fromName, keyColorText)
                );
                // keyEnd keeps the bracketed period's end apart from the end computed above for
                // the raw detail text.
                int start = spannable.toString().indexOf(keyColorText);
                int keyEnd = start + keyColorText.length();
                ForegroundColorSpan keyColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
                spannable.setSpan(keyColorSpan, 0, fromName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                ForegroundColorSpan timeColorSpan = new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black));
                spannable.setSpan(timeColorSpan, start, keyEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            else if (TextUtils.equals(typeId, "OKRDeleteRemind")) {
                // Uses tips when it has text and msgDetail otherwise; processText fills both from
                // extra.tips.
                if(!TextUtils.isEmpty(tips)){
                    spannable = new SpannableString(tips);
                } else {
                    spannable = new SpannableString(msgDetail);
                }
            }
            else if (TextUtils.equals(typeId, "OKRPeriodUrgeFillIn")) {
                // Urge fill-in notices show the detail text unchanged, with no spans.
                spannable = new SpannableString(msgDetail);
            }
            else {
                // Any other typeId also shows the plain detail text, so new types render without
                // color rather than failing.
                spannable = new SpannableString(msgDetail);
            }
        }

        return spannable;
    }

    /**
     * Caches the child views found in newView so bindView does not look them up on every bind.
     */
    private static class ViewHolder {
        LinearLayout llyContent;
        TextView tvTitle;
        TextView tvText;
        ListItemTextView livSubmit;
    }

    /**
     * Gson target for the message extra; processText reads only typeId, fromName, period and tips.
     */
    private static class Extra {
        String typeId;
        String bizId;
        String fromName;
        String from;
        String period;//周期
        String publishTime;
        String msgDetail;//消息正文
        String source;
        String tips;
    }
}
