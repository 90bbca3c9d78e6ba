/*
 * Lets a user choose how a group notice is pinned before publishing it, with the group id and
 * notice text taken from the launching intent. initView wires the pin switch, the three-option
 * radio group and the deadline row so that they update two fields, topStrategy and deadLineTime,
 * alongside what is shown. The publish button opens a confirmation dialog, and only its positive
 * button calls publishNotice, which reads those fields. publishNotice checks the network and, for
 * a deadline strategy, that the deadline is not in the past. It then hands the request to
 * GroupTask, whose callback finishes the screen with RESULT_OK on success.
 */
package cn.rongcloud.group;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.contact.R;
import cn.rongcloud.util.Utils;
import cn.rongcloud.widget.ListItemSwitchButton;
import cn.rongcloud.widget.ListItemTextView;
import cn.rongcloud.widget.PromptDialog;
import cn.rongcloud.widget.timepicker.BottomDateAndTimeSelectDialog;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.GroupNoticeInfo;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.GroupTask;

import java.util.Calendar;

public class GroupNoticePublishSetActivity extends BaseActivity {
    private String                                         groupId;            //群组id
    private String                                         groupNoticeContent; //群公告内容

    private ListItemSwitchButton                           liswbSendToConversation;
    private ListItemSwitchButton                           liswbSetTop;
    private RadioGroup                                     rgSetTop;
    private Button                                         btnGroupNoticePublish;
    private ListItemTextView                               litvSetTopDeadline;
    private Group                                          groupSetTop;
    /**
     * Starts as CLICK_CANCEL to match the radio button preselected in initView; the switch handler
     * sets NO_SET when pinning is turned off, and the radio listener sets the other three values.
     */
    private GroupNoticeInfo.GroupNoticetoppingStrategy     topStrategy   = GroupNoticeInfo.GroupNoticetoppingStrategy.CLICK_CANCEL;
    /**
     * Epoch milliseconds sent with the notice; the radio listener resets it to 0 for the
     * cancel-on-click and always choices, and fills it for the deadline choice and from the
     * picker.
     */
    private long                                           deadLineTime  = 0; //置顶时间点

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_group_notice_publish_set);
        // getStringExtra returns null when the key is absent; both values are passed on to
        // publishGroupNotice exactly as read.
        groupId = getIntent().getStringExtra(CommonConstant.ContactConst.GROUP_ID);
        groupNoticeContent = getIntent().getStringExtra(CommonConstant.ContactConst.GROUP_NOTICE);
        initView();
    }

    private void initView() {

        liswbSendToConversation = findViewById(R.id.liswb_send_to_conversation);
        // Forced on and disabled, so the user sees that the notice goes to the conversation but
        // cannot switch it off.
        liswbSendToConversation.setChecked(true);
        liswbSendToConversation.setEnabled(false);
        liswbSetTop = findViewById(R.id.liswb_set_top);
        // Pinning starts on, which matches the CLICK_CANCEL default held in topStrategy.
        liswbSetTop.setChecked(true);
        rgSetTop = findViewById(R.id.rg_set_top);
        groupSetTop = findViewById(R.id.group_set_top);
        btnGroupNoticePublish = findViewById(R.id.btn_group_notice_publish);
        btnGroupNoticePublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is empty; only the positive button publishes, and the negative button
                // does nothing, so the screen stays open.
                DialogUtils.confirm(
                        GroupNoticePublishSetActivity.this,
                        "",
                        getString(R.string.rce_group_notice_publish_confirm),
                        getString(R.string.rce_group_notice_publish),
                        getString(R.string.rce_group_notice_cancel),
                        new PromptDialog.OnPromptButtonClickedListener() {
                            @Override
                            public void onPositiveButtonClicked() {
                                publishNotice();
                            }

                            @Override
                            public void onNegativeButtonClicked() {

                            }
                        }
                ).show();
            }
        });

        litvSetTopDeadline = findViewById(R.id.litv_set_top_deadline);
        litvSetTopDeadline.setVisibility(View.GONE);

        liswbSetTop.setSwitchButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the switch is on, the strategy group is shown and the first radio button is
                // re-selected so the radio listener sets topStrategy; when it is off, the group
                // and the deadline row are hidden and NO_SET is sent.
                if (liswbSetTop.isChecked()) {//选中置顶按钮
                    groupSetTop.setVisibility(View.VISIBLE);
                    // Relies on the layout putting a RadioButton first in the group; any other
                    // first child would fail this cast.
                    RadioButton rbSetTopCancel = (RadioButton)rgSetTop.getChildAt(0);
                    rbSetTopCancel.setChecked(true);
                } else  {//未选中置顶按钮
                    groupSetTop.setVisibility(View.GONE);
                    litvSetTopDeadline.setVisibility(View.GONE);
                    topStrategy = GroupNoticeInfo.GroupNoticetoppingStrategy.NO_SET;
                }
            }
        });

        // Default deadline is 18:00:00 today, or tomorrow when the hour is 18 or later. For example,
        // 14:30 gives today 18:00 and 19:10 gives tomorrow 18:00. Milliseconds are left as the
        // current value.
        Calendar defaultCalendar = Calendar.getInstance();
        int hour = defaultCalendar.get(Calendar.HOUR_OF_DAY);
        //如果超过18点，选中的默认时间为下一天的18点
        if (hour >= 18) {
            // Calendar.add rolls month and year over, so 31 Dec at 19:00 becomes 1 Jan of the next
            // year, then 18:00 once the hour is set.
            defaultCalendar.add(Calendar.DATE, 1);
        }
        defaultCalendar.set(Calendar.HOUR_OF_DAY, 18);
        defaultCalendar.set(Calendar.MINUTE, 0);
        defaultCalendar.set(Calendar.SECOND, 0);

        //监听RadioButton选中变化事件
        rgSetTop.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                 // Each branch sets the strategy, the deadline row's visibility and deadLineTime
                 // together, so publishNotice always reads a matching pair.
                 if (checkedId == R.id.rb_set_top_cancel) {
                     topStrategy = GroupNoticeInfo.GroupNoticetoppingStrategy.CLICK_CANCEL;
                     litvSetTopDeadline.setVisibility(View.GONE);
                     deadLineTime = 0L;

                 } else if (checkedId == R.id.rb_set_top_always) {
                     topStrategy = GroupNoticeInfo.GroupNoticetoppingStrategy.ALWAYS;
                     litvSetTopDeadline.setVisibility(View.GONE);
                     deadLineTime = 0L;

                 } else if (checkedId == R.id.rb_set_top_deadline) {
                     topStrategy = GroupNoticeInfo.GroupNoticetoppingStrategy.DEAD_LINE;
                     litvSetTopDeadline.setVisibility(View.VISIBLE);
                     // Uses defaultCalendar as fixed when the screen was built, not the current
                     // time; if the screen stays open past that moment, publishNotice rejects the
                     // deadline.
                     deadLineTime = defaultCalendar.getTimeInMillis();
                     litvSetTopDeadline.setDetail(formatCalendar(defaultCalendar));
                 }

            }
        });

        //默认选中第一个RadioButton
        RadioButton rbSetTopCancel = (RadioButton)rgSetTop.getChildAt(0);
        // Checking it after the listener is attached runs onCheckedChanged (when it was not
        // already checked), which sets CLICK_CANCEL and a deadline of 0.
        rbSetTopCancel.setChecked(true);
        // Hidden again whether or not the listener ran.
        litvSetTopDeadline.setVisibility(View.GONE);
        litvSetTopDeadline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new dialog; its selection callback updates only deadLineTime
                // and the shown text, and topStrategy stays DEAD_LINE because this row is made
                // visible only for that choice.
                BottomDateAndTimeSelectDialog bottomDateAndTimeSelectDialog = new BottomDateAndTimeSelectDialog(GroupNoticePublishSetActivity.this, false);
                bottomDateAndTimeSelectDialog.setTimeNotifyListener(new BottomDateAndTimeSelectDialog.TimeNotifyListener() {
                    @Override
                    public void onSelected(Calendar c,String timeTag) {
                        deadLineTime = c.getTimeInMillis();
                        litvSetTopDeadline.setDetail(formatCalendar(c));
                    }
                });
                bottomDateAndTimeSelectDialog.show();
                // These setters run after show(); the picker opens at the current time with now as
                // its earliest start, not at the deadline already chosen.
                bottomDateAndTimeSelectDialog.setSelectedTime(Calendar.getInstance());
                bottomDateAndTimeSelectDialog.setStartCalendar(Calendar.getInstance());
                bottomDateAndTimeSelectDialog.setSupportNextYear(true);
            }
        });

    }

    private String formatCalendar(Calendar calendar) {
        // The date pattern comes from a string resource, so the shown format follows the app's
        // localized resources.
        return TimeUtil.formatTimeSimpleToStringByDefaultLocal(calendar.getTimeInMillis(), getString(R.string.rce_year_month_day_hour_seconds));
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(R.string.rce_group_notice_publish_set);
        // Only the title is shown; the action bar's option item is hidden on this screen.
        actionBar.setOptionVisible(View.GONE);
    }

    private void publishNotice() {
        // Checked before anything else, so no request is made while offline; the screen stays open
        // after the toast.
        if (!Utils.isNetWorkAvailable(this)) {
            Toast.makeText(this, R.string.rce_tips_net_work_error, Toast.LENGTH_SHORT).show();
            return;
        }

        //判断截止日期是否小于当前时间，截止日期不能小于当前日期
        if (topStrategy == GroupNoticeInfo.GroupNoticetoppingStrategy.DEAD_LINE) {
            long systemCurrentTime = System.currentTimeMillis();
            // The comparison is strict, so a deadline equal to the current millisecond passes: a
            // deadline of 18:00:00.000 checked at 18:00:00.001 is rejected.
            if (systemCurrentTime > deadLineTime) {
                ToastUtil.showToast(R.string.rce_deadline_can_not_less_than_current_time_reset);
                return;
            }
        }

        //这里设置置顶相关参数
        GroupTask.getInstance().publishGroupNotice(groupId,
                null,
                groupNoticeContent,
                topStrategy,
                deadLineTime,
                new BooleanResultCallback() {

                    @Override
                    public void onTrueOnUiThread() {
                        ToastUtil.showToast(getString(R.string.rce_group_notice_publish_success));
                        // The result is set before finish() so that an activity that started this
                        // screen for a result receives RESULT_OK.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFalseOnUiThread(RceErrorCode code) {
                        // The base handler runs first, then this screen shows its own message.
                        super.onFalseOnUiThread(code);
                        // The manager-only error closes the screen; any other error shows a
                        // generic failure toast and leaves the screen open for another attempt.
                        if (RceErrorCode.GROUP_OPERATION_MANAGER_ONLY.equals(code)) {
                            String tip = getString(R.string.rce_group_manager_only_operate_notice);
                            Toast.makeText(GroupNoticePublishSetActivity.this, tip, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(GroupNoticePublishSetActivity.this, getString(R.string.rce_group_notice_publish_fail), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    /**
     * With an empty body, the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }
}
