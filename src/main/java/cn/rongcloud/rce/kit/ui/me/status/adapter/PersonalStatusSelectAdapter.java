/*
 * Renders selectable personal-status cards and works out the end time of the status the user
 * picks. bindData fills each card from its PersonalStatusModel. The icon comes from a URL for
 * inner statuses or from an emoji code otherwise, and the title comes from the template id or the
 * item's own title. The subtitle shows either an end time or a duration label, and colours follow
 * the checked flag. setSelectModel is the entry point for a selection: it walks mData, marks the
 * matching item checked, fills in its end time and time type (and those of the passed model)
 * through calculateEndTimeMillis, and then hands the index to setSelectPosition. The "more" button
 * on an editable card opens PersonalStatusCreateActivity in change mode, carrying that item and
 * its adapter position.
 */
package cn.rongcloud.rce.kit.ui.me.status.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.me.status.PersonalStatusCreateActivity;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;
import com.xuexiang.xui.utils.DensityUtils;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.feature.emoticon.AndroidTextEmotionController;
import io.rong.imkit.model.PersonalStatusModel;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.rcelib.PersonalStatusTask;

import java.util.Calendar;
import java.util.Collection;

public class PersonalStatusSelectAdapter extends BaseRecyclerAdapter<PersonalStatusModel> {

    /**
     * Template ids that updateTvStatusTitle maps to localized strings; any other template id falls
     * back to the item's own title.
     */
    private static final int TEMPLATE_ID_LEAVE = 3;//请假
    private static final int TEMPLATE_ID_TRIP = 2;//出差中
    private static final int TEMPLATE_ID_MEETING = 4;//忙碌中
    private static final int TEMPLATE_ID_NONE = 1;//无状态
    private final Activity activity;
    /**
     * Position of the card whose "more" button was tapped last; it is written just before being
     * put into the launch intent.
     */
    private int selectedPostition;
    /**
     * One hour in milliseconds, 3,600,000, used by calculateEndTimeMillis for the one-hour,
     * four-hour and custom cases.
     */
    private final long oneHour = 1 * 60 * 60 * 1000;

    public PersonalStatusSelectAdapter(Activity activity, Collection<PersonalStatusModel> data) {
        super(data);
        this.activity = activity;
    }

    @Override protected int getItemLayoutId(int viewType) {
        return R.layout.adapter_item_personal_status_model;
    }

    /**
     * Rebuilds every visual piece of the card on each bind, because recycled holders keep whatever
     * state the previous item left on their views.
     */
    @Override protected void bindData(RecyclerViewHolder holder, final int position,
        final PersonalStatusModel item) {

        LinearLayout lllContainer = holder.findViewById(R.id.lly_container);
        ImageView ivEmojiIcon = holder.findViewById(R.id.iv_status_icon);
        ImageView ivEmojiIconUrl = holder.findViewById(R.id.iv_status_icon_url);
        TextView tvStatusOvertime = holder.getTextView(R.id.tv_status_overtime);
        TextView tvStatusTitle = holder.getTextView(R.id.tv_status_title);
        ImageView ivOpStatus = holder.getImageView(R.id.iv_status_more);

        // Two image views share the icon slot; exactly one is made visible per bind so a recycled
        // holder never shows both.
        if (item.isInnerStatus()) {
            GlideKitImageEngine.getInstance()
                .loadImage(holder.getContext(), item.getIconUrl(),
                    R.drawable.rce_ic_personal_status_default, ivEmojiIconUrl);
            ivEmojiIconUrl.setVisibility(View.VISIBLE);
            ivEmojiIcon.setVisibility(View.GONE);
        } else {
            // An unknown emoji code yields null, so the default status drawable is used instead.
            AndroidTextEmotionController.EmojiInfo emojiByCode =
                AndroidTextEmotionController.getEmojiByCode(item.getIconText());
            int resId = R.drawable.rce_ic_personal_status_default;
            if (null != emojiByCode) {
                resId = emojiByCode.resId;
            }

            // The drawable is resized to a 32dp square before fitting, so every emoji icon renders
            // at the same size.
            Glide.with(holder.getContext()).load(resId)
                .apply(new RequestOptions().override(DensityUtils.dp2px(32))).fitCenter()
                .into(ivEmojiIcon);

            ivEmojiIcon.setVisibility(View.VISIBLE);
            ivEmojiIconUrl.setVisibility(View.GONE);
        }

        updateTvStatusTitle(holder, tvStatusTitle, item);


        long overDuration = item.getOverDuration();
        String timeType = item.getTimeType();
        // The checked card shows "continue until" plus the absolute end time; unchecked cards show
        // either a custom end time (OTHERS) or the duration label looked up from the time-type
        // code.
        if (item.isChecked()) {
            String content =
                String.format(holder.getContext().getString(R.string.rce_continue_until),
                    TimeUtil.formatTimeSimpleToStringByDefaultLocal(overDuration,
                        holder.getContext()
                            .getString(R.string.rc_favorites_time_format_this_year_calendar_other)));
            tvStatusOvertime.setText(content);
        } else {
            System.out.println("==========="+item.getTimeType());
            if(TextUtils.equals(timeType,PersonalStatusTask.Duration.OTHERS.getCode())){
                tvStatusOvertime.setText(TimeUtil.formatTimeSimpleToStringByDefaultLocal(overDuration,
                    holder.getContext().getString(R.string.rc_favorites_time_format_this_year_calendar)));

            }else{
                tvStatusOvertime.setText(PersonalStatusTask.Duration.getValueByCode(timeType));
            }
        }

        // Items with id 1 have no end-time line at all, whatever their time type.
        if (item.getId() == 1) {
            tvStatusOvertime.setVisibility(View.GONE);
        } else {
            tvStatusOvertime.setVisibility(View.VISIBLE);
        }

        // The "more" button only exists for editable statuses, so non-editable cards can't open
        // the edit screen.
        ivOpStatus.setVisibility(item.isEditable() ? View.VISIBLE : View.GONE);

        // The checked card gets a blue background with a white icon and white text; other cards
        // get the plain background with dark title and hint-coloured subtitle.
        if (item.isChecked()) {
            lllContainer.setBackground(
                holder.getContext().getResources().getDrawable(R.drawable.layout_round_bg12_blue));
            ivOpStatus.setImageResource(R.drawable.comm_ic_opt_more_white);
            tvStatusTitle.setTextColor(
                holder.getContext().getResources().getColor(R.color.color_white));
            tvStatusOvertime.setTextColor(
                holder.getContext().getResources().getColor(R.color.color_white));
        } else {
            lllContainer.setBackground(
                holder.getContext().getResources().getDrawable(R.drawable.layout_round_bg12));
            ivOpStatus.setImageResource(R.drawable.comm_ic_opt_more_black);
            tvStatusTitle.setTextColor(
                holder.getContext().getResources().getColor(R.color.rce_change_text_black));
            tvStatusOvertime.setTextColor(
                holder.getContext().getResources().getColor(R.color.rce_change_text_hint));
        }

        // position and item are captured when the card is bound, so the intent carries the values
        // from that bind.
        ivOpStatus.setOnClickListener(new NoDoubleClickListener() {
            @Override public void onNoDoubleClick(View v) {
                selectedPostition = position;
                Intent intent =
                    new Intent(activity, PersonalStatusCreateActivity.class);
                intent.putExtra(CommonConstant.PersonalStatusConst.PERSONAL_STATUS_SELECTED_POSITION,
                    selectedPostition);
                intent.putExtra(CommonConstant.PersonalStatusConst.PERSONAL_STATUS_MODEL, item);
                intent.putExtra(CommonConstant.PersonalStatusConst.PERSONAL_STATUS_OPERATE,
                    RouterEvent.UpdatePersonalStatusEvent.STATUS.CHANGE);
                activity.startActivity(intent);
                // Passing -1 as the exit animation leaves the current screen without its own
                // animation while the new one slides in from the bottom.
                activity.overridePendingTransition(R.anim.pickerview_slide_in_bottom, -1);
            }
        });
    }

    /**
     * Does nothing when the TextView is null. Templates 1–4 get fixed localized titles, and custom
     * statuses keep item.getTitle().
     */
    private void updateTvStatusTitle(RecyclerViewHolder holder, TextView textview,
        PersonalStatusModel item) {

        int templateId = item.getTemplateId();
        if (null != textview) {
            if (TEMPLATE_ID_NONE == templateId) {
                textview.setText(
                    holder.getContext().getString(R.string.rce_personal_status_none));
            } else if (TEMPLATE_ID_TRIP == templateId) {
                textview.setText(holder.getContext()
                    .getString(R.string.rce_personal_status_on_business_trip));
            } else if (TEMPLATE_ID_LEAVE == templateId) {
                textview.setText(
                    holder.getContext().getString(R.string.rce_personal_status_on_leave));
            } else if (TEMPLATE_ID_MEETING == templateId) {
                textview.setText(
                    holder.getContext().getString(R.string.rce_personal_status_in_meeting));
            } else {
                textview.setText(item.getTitle());
            }
        }
    }

    /**
     * Treats model as the user's selection and changes both the list items and model in place.
     * Afterwards model carries the matched item's id, time type and computed end time.
     */
    public void setSelectModel(PersonalStatusModel model) {
        if (null == model) {
            return;
        }
        // An id of 0 is treated as no selection, so the list is left untouched.
        if (model.getId() == 0) {
            return;
        }
        // Stays 0 when nothing matches, so the first position is selected by default; when several
        // items match, the last one's index wins.
        int selectPosition = 0;
        for (int index = 0; index < mData.size(); index++) {
            PersonalStatusModel item = mData.get(index);
            long overDuration = item.getOverDuration();
            String timeType = item.getTimeType();

            boolean isActive = item.isActive();
            boolean isInnerStatus = item.isInnerStatus();

            // Custom statuses match on id, while inner statuses match on template id instead.
            boolean isCustomSelect = model.getId() == item.getId() ? true : false;
            boolean isInnerSelect = model.getTemplateId() == item.getTemplateId() ? true : false;
            if (isInnerStatus) {
                isCustomSelect = isInnerSelect;
            }

            if (isCustomSelect) {
                // The matched item's time type and id overwrite the model's, so later steps and
                // callers see the list's values.
                model.setTimeType(item.getTimeType());
                model.setId(item.getId());
                selectPosition = index;
                item.setChecked(true);
                item.setTimeType(item.getTimeType());
                // An active status whose end is still in the future keeps its stored end time, for
                // both item and model.
                if (isActive && (overDuration > System.currentTimeMillis())) {
                    item.setOverDuration(overDuration);
                    model.setOverDuration(overDuration);
                } else if (TextUtils.equals(timeType,
                    PersonalStatusTask.Duration.OTHERS.getCode())) {
                    // A custom (OTHERS) end time that has already passed is replaced by one hour
                    // from now, and the time type is switched to ONE_HOUR.
                    if (overDuration > System.currentTimeMillis()) {
                        item.setOverDuration(overDuration);
                        model.setOverDuration(overDuration);
                    } else {
                        // calculateEndTimeMillis is called separately for item and model, so the
                        // two end times can differ by a few milliseconds.
                        item.setOverDuration(
                            calculateEndTimeMillis(PersonalStatusTask.Duration.ONE_HOUR.getValue()));
                        item.setTimeType(PersonalStatusTask.Duration.ONE_HOUR.getCode());
                        model.setOverDuration(
                            calculateEndTimeMillis(PersonalStatusTask.Duration.ONE_HOUR.getValue()));
                        model.setTimeType(PersonalStatusTask.Duration.ONE_HOUR.getCode());
                    }

                } else {

                    // Converts the stored code to its Duration value, which calculateEndTimeMillis
                    // expects. For example, a FOUR_HOURS code at 10:00 gives an end of 14:00 (now
                    // + 14,400,000 ms).
                    String value = PersonalStatusTask.Duration.getValueByCode(timeType);
                    // When the value matches ONE_HOUR, the time type on both objects is normalised
                    // to the ONE_HOUR code.
                    if(TextUtils.equals(value, PersonalStatusTask.Duration.ONE_HOUR.getValue())){
                        item.setTimeType(PersonalStatusTask.Duration.ONE_HOUR.getCode());
                        model.setTimeType(PersonalStatusTask.Duration.ONE_HOUR.getCode());
                    }

                    item.setOverDuration(calculateEndTimeMillis(value));
                    model.setOverDuration(calculateEndTimeMillis(value));
                }
            } else {
                // Every non-matching item is unchecked, so only matched items render in the
                // checked style.
                item.setChecked(false);
                item.setOverDuration(overDuration);
            }
        }
        // The selection index is handed to the base adapter only after all items have been
        // updated.
        setSelectPosition(selectPosition);
    }

    /**
     * Formats a millisecond timestamp using the year-month-day-hour-seconds pattern from the
     * activity's resources.
     */
    private String formatTime(long timeMillis) {
        return TimeUtil.formatTimeSimpleToStringByDefaultLocal(timeMillis,
            activity.getString(R.string.rce_year_month_day_hour_seconds));
    }

    /**
     * Takes a Duration value string (not a code) and returns an absolute end time in epoch
     * milliseconds, measured from the current moment.
     */
    private long calculateEndTimeMillis(String timeType) {
        Calendar calendar = Calendar.getInstance();
        long million = calendar.getTimeInMillis();

        // THIRTY_MINUTES adds 1,800,000 ms to now.
        if (TextUtils.equals(timeType, PersonalStatusTask.Duration.THIRTY_MINUTES.getValue())) {
            return million + 30 * 60 * 1000;
        }
        if (TextUtils.equals(timeType, PersonalStatusTask.Duration.ONE_HOUR.getValue())) {
            return million + 1 * oneHour;
        }
        if (TextUtils.equals(timeType, PersonalStatusTask.Duration.FOUR_HOURS.getValue())) {
            return million + 4 * oneHour;
        }
        // Only the hour, minute and second fields are set, and the millisecond field keeps its
        // current value. For example, now 14:20:05.123 gives 23:59:59.123 on the same day.
        if (TextUtils.equals(timeType, PersonalStatusTask.Duration.TODAY.getValue())) {
            // 将小时、分钟、秒设置为23:59:59
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            return calendar.getTimeInMillis();
        }

        // OTHERS gets the same default as ONE_HOUR, one hour from now.
        if (TextUtils.equals(timeType, PersonalStatusTask.Duration.OTHERS.getValue())) {
            return million + 1 * oneHour;
        }

        // An unmatched or null value returns the current time, which makes the status end
        // immediately.
        return million;
    }
}
